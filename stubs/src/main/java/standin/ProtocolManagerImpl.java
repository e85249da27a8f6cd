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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the packet listeners; packets are never sent or received. Never calls toString() on a listener or a
 * PacketType (that needs NMS).
 */
public final class ProtocolManagerImpl implements ProtocolManager {
    private static final int DEFAULT_PROTOCOL = 769; // 1.21.4

    private final StandInServer server;
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    ProtocolManagerImpl(StandInServer server) {
        this.server = server;
    }

    void close() {
        closed = true;
        listeners.clear();
    }

    // ---- listeners ----

    @Override
    public ImmutableSet<PacketListener> getPacketListeners() {
        return ImmutableSet.copyOf(listeners);
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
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
        return collectTypes(PacketListener::getSendingWhitelist);
    }

    @Override
    public Set<PacketType> getReceivingFilterTypes() {
        return collectTypes(PacketListener::getReceivingWhitelist);
    }

    private Set<PacketType> collectTypes(Function<PacketListener, ListeningWhitelist> side) {
        Set<PacketType> types = new HashSet<>();
        for (PacketListener listener : listeners) {
            ListeningWhitelist whitelist = side.apply(listener);
            if (whitelist != null && whitelist.getTypes() != null) {
                types.addAll(whitelist.getTypes());
            }
        }
        return types;
    }

    @Override
    public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) {
    }

    // ---- players and entities ----

    @Override
    public int getProtocolVersion(Player player) {
        return player instanceof PlayerImpl impl ? impl.getProtocolVersion() : DEFAULT_PROTOCOL;
    }

    @Override
    public Entity getEntityFromID(World world, int entityId) {
        if (!(world instanceof WorldImpl impl)) {
            return null;
        }
        for (Entity entity : impl.getEntities()) {
            if (entity.getEntityId() == entityId) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<Player> getEntityTrackers(Entity entity) {
        List<Player> trackers = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player != entity && entity.getWorld() == player.getWorld()) {
                trackers.add(player);
            }
        }
        return trackers;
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
        return closed;
    }

    @Override
    public AsynchronousManager getAsynchronousManager() {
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
