/*
 * Keeps one version record per player UUID in a concurrent map and answers protocol threshold
 * checks for a client. needsRewriting fills the cache and then returns false only when the client
 * protocol is from 757 to 768 and the server flag is false; every other case returns true.
 * removePlayer and clear drop entries.
 */
package net.zenvanor.vortexpacks.hook;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Caches protocol versions by player UUID and decides whether item-model rewriting
 * is needed for a client.
 */
public class PlayerVersionCache {

    private final Map<UUID, PlayerVersionInfo> playerCache = new ConcurrentHashMap<>();
    private final boolean serverIs1214OrNewer;

    static final int ITEM_MODEL_PROTOCOL = 769;
    private static final int EQUIPPABLE_MIN_PROTOCOL = 768;
    private static final int CUSTOM_MODEL_DATA_PROTOCOL = 757;

    public PlayerVersionCache(boolean serverIs1214OrNewer) {
        this.serverIs1214OrNewer = serverIs1214OrNewer;
    }

    public PlayerVersionInfo getVersionInfo(Player player, int clientProtocol) {
        // computeIfAbsent keeps the first protocol stored for a UUID, so a later call with a
        // different clientProtocol returns the old record unchanged.
        return playerCache.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerVersionInfo(clientProtocol));
    }

    /**
     * Whether the server should rewrite item models for this client.
     */
    public boolean needsRewriting(Player player, int clientProtocol) {
        getVersionInfo(player, clientProtocol); // Populate cache

        boolean clientSupportsItemModel = clientProtocol >= ITEM_MODEL_PROTOCOL;
        boolean clientSupportsCustomModelData = clientProtocol >= CUSTOM_MODEL_DATA_PROTOCOL;

        if (clientSupportsItemModel) {
            return true;
        }

        // Reached only below 769, so the item-model check always holds here; for example, protocol
        // 768 with the server flag false gives false, while 700 falls through.
        if (clientSupportsCustomModelData && !clientSupportsItemModel && !serverIs1214OrNewer) {
            return false;
        }

        // Clients below 757, and any client below 769 when the server flag is true, land here.
        return true;
    }

    public boolean clientSupportsItemModel(int clientProtocol) {
        return clientProtocol >= ITEM_MODEL_PROTOCOL;
    }

    public boolean clientSupportsCustomModelData(int clientProtocol) {
        return clientProtocol >= CUSTOM_MODEL_DATA_PROTOCOL;
    }

    /**
     * Whether the client protocol is at least 768, the minimum for equippable handling.
     */
    public boolean clientSupportsEquippable(int clientProtocol) {
        return clientProtocol >= EQUIPPABLE_MIN_PROTOCOL;
    }

    public void removePlayer(Player player) {
        playerCache.remove(player.getUniqueId());
    }

    public void clear() {
        playerCache.clear();
    }

    /**
     * Immutable holder for the protocol number captured when the entry was first created.
     */
    public static class PlayerVersionInfo {
        private final int protocolVersion;

        public PlayerVersionInfo(int protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public int getProtocolVersion() {
            return protocolVersion;
        }
    }
}
