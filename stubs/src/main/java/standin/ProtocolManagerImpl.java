// Stand-in host: ProtocolLib's ProtocolManager for a server without network.
package standin;

import com.comphenix.protocol.AsynchronousManager;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

// Keeps the packet listeners; no packets flow. Never calls toString() on a PacketType (that needs NMS).
public final class ProtocolManagerImpl implements ProtocolManager {
    private final CopyOnWriteArrayList<PacketListener> listeners = new CopyOnWriteArrayList<>();

    // ---- listeners ----

    @Override
    public ImmutableSet<PacketListener> getPacketListeners() {
        return ImmutableSet.copyOf(listeners);
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    @Override
    public Set<PacketType> getSendingFilterTypes() {
        // This is empty whatever listeners are added; ProtocolLib reports the packet types they
        // listen for.
        return Set.of();
    }

    @Override
    public Set<PacketType> getReceivingFilterTypes() {
        return Set.of();
    }

    @Override
    public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) {
    }

    // ---- players and entities ----

    @Override
    public int getProtocolVersion(Player player) {
        // Any Player that is not a PlayerImpl fails this cast; ProtocolLib answers for any player.
        return ((PlayerImpl) player).getProtocolVersion();
    }

    @Override
    public Entity getEntityFromID(World world, int entityId) {
        // This is null even for existing entities; ProtocolLib finds the entity by its id in the
        // world.
        return null;
    }

    @Override
    public List<Player> getEntityTrackers(Entity entity) {
        // This is always empty here; ProtocolLib lists the players tracking the entity.
        return List.of();
    }

    @Override
    public void updateEntity(Entity entity, List<Player> observers) {
    }

    @Override
    public MinecraftVersion getMinecraftVersion() {
        return MinecraftVersion.getCurrentVersion();
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public AsynchronousManager getAsynchronousManager() {
        // This is null here; ProtocolLib returns its manager for asynchronous listeners.
        return null;
    }

    // ---- packets: there is no network, so nothing is sent or received ----

    @Override
    public PacketContainer createPacket(PacketType type) {
        throw new UnsupportedOperationException("The stand-in server has no Minecraft internals to build packets");
    }

    @Override
    public PacketContainer createPacket(PacketType type, boolean forceDefaults) {
        return createPacket(type);
    }

    @Override
    public PacketConstructor createPacketConstructor(PacketType type, Object... arguments) {
        throw new UnsupportedOperationException("The stand-in server has no Minecraft internals to build packets");
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet, boolean filters) {
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet, NetworkMarker marker, boolean filters) {
    }

    @Override
    public void sendWirePacket(Player receiver, int id, byte[] bytes) {
    }

    @Override
    public void sendWirePacket(Player receiver, WirePacket packet) {
    }

    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet) {
    }

    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet, boolean filters) {
    }

    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet, NetworkMarker marker, boolean filters) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Entity entity, boolean includeTracker) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Location origin, int maxObserverDistance) {
    }

    @Override
    public void broadcastServerPacket(PacketContainer packet, Collection<? extends Player> targetPlayers) {
    }
}
