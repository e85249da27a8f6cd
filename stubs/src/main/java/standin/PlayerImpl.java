// Stand-in implementation of the Paper API org.bukkit.entity.Player.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

// Inventory, game mode, sneaking, a settable target block, and recorders for chat messages, sounds and the
// resource pack request (there is no client behind it).
public class PlayerImpl extends LivingEntityImpl implements Player {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private final List<String> playedSounds = new ArrayList<>();
    private final long firstPlayed = System.currentTimeMillis();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Block targetBlock;
    private int protocolVersion = 769; // 1.21.4
    private String resourcePackUrl;
    private byte[] resourcePackHash;

    public PlayerImpl(String name, UUID uuid, WorldImpl world) {
        super(EntityType.PLAYER, uuid, new Location(world, 0.5, 64, 0.5));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    // ---- messages

    @Override
    public void sendMessage(String message) {
        record(message);
    }

    /** Every Adventure sendMessage variant ends here. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        record(PlainTextComponentSerializer.plainText().serialize(message));
    }

    private synchronized void record(String text) {
        messages.add(text);
        System.out.println("[-> " + name + "] " + text);
    }

    /** Plain text of every message sent to this player, in order. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    // ---- sounds

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only the sound name is recorded; location, volume and pitch are ignored and nothing is
        // played, unlike Bukkit, which sends the sound to the client.
        playedSounds.add(sound);
    }

    @Override
    public void playSound(Sound sound) {
        playedSounds.add(sound.name().asString());
    }

    /** Every sound name played to this player, in order. */
    public List<String> getPlayedSounds() {
        return playedSounds;
    }

    // ---- resource pack

    @Override
    public void setResourcePack(UUID id, String url, byte[] hash, Component prompt, boolean force) {
        // Only the URL and hash are kept; the id, prompt and force flag are ignored and no request
        // is sent, unlike Paper, which pushes the pack to the client.
        resourcePackUrl = url;
        resourcePackHash = hash;
    }

    public String getResourcePackUrl() {
        return resourcePackUrl;
    }

    public byte[] getResourcePackHash() {
        return resourcePackHash;
    }

    // ---- state

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    /** What getTargetBlockExact returns (whatever the distance); null for none. */
    public void setTargetBlock(Block block) {
        targetBlock = block;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return targetBlock;
    }

    /** The client protocol version ProtocolManagerImpl reports (default 769 = 1.21.4). */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public InetSocketAddress getAddress() {
        // This is a made-up loopback address whose port is 40000 plus the entity id mod 20000 (id
        // 25003 gives 45003), where Bukkit gives the client's real address.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000 + getEntityId() % 20000);
    }

    // ---- OfflinePlayer

    @Override
    public boolean isOnline() {
        return isValid();
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean isBanned() {
        return false;
    }

    @Override
    public boolean isWhitelisted() {
        return true;
    }

    @Override
    public boolean isOp() {
        return false;
    }
}
