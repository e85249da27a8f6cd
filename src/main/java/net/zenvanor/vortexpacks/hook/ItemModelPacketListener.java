/*
 * Rewrites item stacks and glyph placeholder text in Minecraft packets for each player, through
 * ProtocolLib on both outbound and inbound traffic. Outbound item packets pass every stack to
 * rewriteStackForWire, which runs handleItem on it. handleItem first substitutes glyphs in the
 * name and lore. Then, for clients whose protocol needs it, it converts between custom model data,
 * item_model keys and equippable leather armor, using ItemModelCache tables built from the
 * registry. Most outbound rewrites swap a modified deep clone into the event, while merchant and
 * advancement packets are edited in place. Inbound click and creative-slot packets are sanitized
 * so model components tagged by ClientModelWireOverlay are removed again.
 */
package net.zenvanor.vortexpacks.hook;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;
import com.comphenix.protocol.wrappers.nbt.NbtCompound;
import com.comphenix.protocol.wrappers.nbt.NbtFactory;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.zenvanor.vortexpacks.api.armor.ArmorManager;
import net.zenvanor.vortexpacks.api.armor.PackArmor;
import net.zenvanor.vortexpacks.api.block.BlockManager;
import net.zenvanor.vortexpacks.api.furniture.FurnitureManager;
import net.zenvanor.vortexpacks.api.glyph.GlyphManager;
import net.zenvanor.vortexpacks.api.item.ItemManager;
import net.zenvanor.vortexpacks.api.item.ItemRegistry;
import net.zenvanor.vortexpacks.api.item.PackItem;
import net.zenvanor.vortexpacks.config.PackItemImpl;
import net.zenvanor.vortexpacks.config.VortexPacksConfig;
import net.zenvanor.vortexpacks.item.ItemModelKeyResolver;
import net.zenvanor.vortexpacks.pack.VersionManager;
import net.zenvanor.vortexpacks.util.ArmorTexturePrefixUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.plugin.Plugin;

/**
 * Serves both as a ProtocolLib packet adapter and as a Bukkit listener. The Bukkit side only drops
 * a player's cached protocol data on quit. Model lookups go to itemModelCache before any registry
 * scan, so rebuildCache is what refreshes those mappings after the registry changes.
 */
public class ItemModelPacketListener extends PacketAdapter implements org.bukkit.event.Listener, ItemModelPacketHook {
    private final ItemRegistry itemRegistry;
    private final ItemManager itemManager;
    private final ArmorManager armorManager;
    private final BlockManager blockManager;
    private final FurnitureManager furnitureManager;
    private final VersionManager versionManager;
    private final Logger logger;
    /**
     * Evaluated once at class load: true on servers at 1.21.4 or newer. It gates every Paper
     * data-component branch below and is also handed to PlayerVersionCache.
     */
    private static final boolean IS_MODERN_SERVER = MinecraftVersion.getCurrentVersion().isAtLeast(new MinecraftVersion(1, 21, 4));

    /**
     * Per-player protocol decisions: whether rewriting is needed at all and which model features
     * the client understands. Entries are dropped in onPlayerQuit.
     */
    private final PlayerVersionCache playerVersionCache;
    /**
     * Maps material plus model data, item_model keys and leather colors to pack items, blocks,
     * furniture and armor ids. It is filled only by rebuildCache.
     */
    private final ItemModelCache itemModelCache;

    /**
     * Fixed at construction. The glyph and armor switches, by contrast, are read from settings on
     * every call. When this is false, only glyph text handling runs in both directions.
     */
    private final boolean itemPacketRewriterEnabled;

    private final GlyphManager glyphManager;
    /**
     * May be null; the switch helpers then treat glyph placeholders and the armor rewriter as
     * disabled.
     */
    private final VortexPacksConfig vortexPacksConfig;

    public ItemModelPacketListener(
        Plugin plugin,
        ItemRegistry itemRegistry,
        ItemManager itemManager,
        ArmorManager armorManager,
        BlockManager blockManager,
        VersionManager versionManager,
        FurnitureManager furnitureManager,
            boolean itemPacketRewriterEnabled,
            GlyphManager glyphManager,
            VortexPacksConfig vortexPacksConfig
    ) {
        // Registers at HIGHEST priority for the types from buildPacketTypes. That helper is static
        // because it runs before any field of this instance is assigned.
        super(plugin, ListenerPriority.HIGHEST, buildPacketTypes());
        this.itemRegistry = itemRegistry;
        this.itemManager = itemManager;
        this.armorManager = armorManager;
        this.blockManager = blockManager;
        this.furnitureManager = furnitureManager;
        this.versionManager = versionManager;
        this.logger = plugin.getLogger();
        this.playerVersionCache = new PlayerVersionCache(IS_MODERN_SERVER);
        this.itemModelCache = new ItemModelCache();
        this.itemPacketRewriterEnabled = itemPacketRewriterEnabled;
        this.glyphManager = glyphManager;
        this.vortexPacksConfig = vortexPacksConfig;

        // Runs last because buildCache needs itemModelCache, and the log line needs logger, to be
        // assigned already.
        rebuildCache();
    }

    /**
     * Any null in the chain disables the feature instead of throwing, so a listener built without
     * a glyph manager or config skips placeholder work.
     */
    private boolean glyphPlaceholdersEnabled() {
        return glyphManager != null
                && vortexPacksConfig != null
                && vortexPacksConfig.getSettings() != null
                && vortexPacksConfig.getSettings().isEnableGlyphPacketPlaceholders();
    }

    /**
     * Reads the settings each time, so the result follows whatever the config object currently
     * holds; a missing config means off.
     */
    private boolean armorPacketRewriterEnabled() {
        return vortexPacksConfig != null
                && vortexPacksConfig.getSettings() != null
                && vortexPacksConfig.getSettings().isEnableArmorPacketRewriter();
    }

    /**
     * Only enables the FINE log lines in logArmorRewriteFine; it never changes what is sent.
     */
    private boolean armorRewriteDebugLogging() {
        return vortexPacksConfig != null
                && vortexPacksConfig.getSettings() != null
                && vortexPacksConfig.getSettings().isEnableArmorRewriteDebugLogging();
    }

    /**
     * Protocol window slot (0–45) targeted by a {@code SET_CREATIVE_SLOT} packet.
     * Reads the integer fields first, then falls back to unsigned shorts; returns -1 when no value fits.
     */
    private int readSetCreativeSlotProtocolIndex(PacketContainer packet) {
        // Integer fields are scanned first, and the first one in the 0 to 45 range is taken as the
        // slot.
        try {
            StructureModifier<Integer> ints = packet.getIntegers();
            for (int i = 0; i < ints.size(); i++) {
                int v = ints.read(i);
                if (v >= 0 && v <= 45) return v;
            }
        } catch (Throwable ignored) {
        }
        // Shorts are read unsigned, so a stored -1 becomes 65535 and fails the range test, while
        // 36 is returned as 36.
        try {
            StructureModifier<Short> shorts = packet.getShorts();
            for (int i = 0; i < shorts.size(); i++) {
                int v = Short.toUnsignedInt(shorts.read(i));
                if (v <= 45) return v;
            }
        } catch (Throwable ignored) {
        }
        // -1 makes applyCreativeServerTooltipMerge return without merging.
        return -1;
    }

    /**
     * Only for {@code SET_CREATIVE_SLOT}: after wire sanitization, copies tooltip-suppression flags from the
     * stack the server holds in the same player inventory slot.
     */
    private void applyCreativeServerTooltipMerge(Player player, boolean creativeSlotSync, int protocolSlot, ItemStack cleaned) {
        // WINDOW_CLICK sanitization passes false and -1, so for those packets this always returns
        // here. Air results are also skipped, because there is nothing to merge into.
        if (!creativeSlotSync || protocolSlot < 0 || player == null || cleaned == null || cleaned.getType().isAir()) {
            return;
        }
        // Protocol slot numbers and Bukkit inventory indexes differ, so the slot is translated. A
        // negative result means the slot has no Bukkit counterpart, and nothing is merged.
        int bukkitSlot = PacketHelper.protocolPlayerContainerSlotToBukkit(protocolSlot);
        if (bukkitSlot < 0) return;
        // The server's own stack is the source of the suppression flags; an empty server slot
        // leaves the cleaned stack as is.
        ItemStack onServer = player.getInventory().getItem(bukkitSlot);
        if (onServer == null || onServer.getType().isAir()) return;
        PacketHelper.mergeTooltipSuppressionFromCanonical(cleaned, onServer);
    }

    private java.io.File mergedPackScanRoot() {
        // Falls back to the Packs directory when settings are missing or the configured directory
        // is null or blank.
        String packDir = "Packs";
        if (vortexPacksConfig != null && vortexPacksConfig.getSettings() != null) {
            String d = vortexPacksConfig.getSettings().getPackDirectory();
            if (d != null && !d.isBlank()) packDir = d;
        }
        // The result is the root that qualifyTexturePathWithDiskDiscover scans when it resolves
        // armor layer textures.
        return ArmorTexturePrefixUtil.latestMergedPackRootForPlugin(getPlugin(), packDir);
    }

    private void logArmorRewriteFine(
            Player player,
            int clientProtocol,
            String branch,
            Material material,
            int cmd,
            Integer rgb,
            String armorId,
            NamespacedKey equipmentKey,
            NamespacedKey itemModelKey
    ) {
        // Returns before any string is built unless both the settings flag and FINE logging are
        // on.
        if (!armorRewriteDebugLogging() || !logger.isLoggable(Level.FINE)) return;
        // Masks to 24 bits and prints six hex digits, so 10511680 becomes 0xa06540. A null color
        // prints as n/a.
        String rgbStr = rgb != null ? String.format("0x%06x", rgb & 0xFFFFFF) : "n/a";
        logger.log(Level.FINE,
                "[ArmorRewrite] player=" + (player != null ? player.getName() : "?")
                        + " proto=" + clientProtocol
                        + " branch=" + branch
                        + " mat=" + material
                        + " cmd=" + cmd
                        + " rgb=" + rgbStr
                        + " armorId=" + armorId
                        + " equipment=" + (equipmentKey != null ? equipmentKey : "n/a")
                        + " itemModel=" + (itemModelKey != null ? itemModelKey : "n/a"));
    }

    @Override
    public void rebuildCache() {
        // Without a registry the cache keeps its previous contents and nothing is logged.
        if (itemRegistry != null) {
            itemModelCache.buildCache(
                    itemRegistry.getAllItems(),
                    blockManager,
                    armorManager,
                    furnitureManager
            );
            // Reports both table sizes so an empty mapping after a reload shows up in the log.
            logger.info("Rebuilt item model cache: " + itemModelCache.getItemModelCacheSize() + " itemModels, "
                    + itemModelCache.getMaterialModelDataCacheSize() + " material+modelData entries");
        }
    }

    @org.bukkit.event.EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Keeps PlayerVersionCache from holding entries for players who have left.
        playerVersionCache.removePlayer(event.getPlayer());
    }

    /**
     * The server types are handled in onPacketSending, the two client types in onPacketReceiving.
     */
    private static PacketType[] buildPacketTypes() {
        List<PacketType> types = new ArrayList<>();

        types.add(PacketType.Play.Server.SET_SLOT);
        types.add(PacketType.Play.Server.WINDOW_ITEMS);
        types.add(PacketType.Play.Server.ENTITY_EQUIPMENT);
        types.add(PacketType.Play.Server.ENTITY_METADATA);
        types.add(PacketType.Play.Server.OPEN_WINDOW_MERCHANT);
        // Looked up by name because these constants may be absent from the ProtocolLib build on
        // the classpath. Absent ones are left out without error.
        addPacketIfExists(types, "MERCHANT_OFFERS");
        addPacketIfExists(types, "SET_CURSOR_ITEM");
        addPacketIfExists(types, "SET_PLAYER_INVENTORY");
        addPacketIfExists(types, "BUNDLE_ITEM_INFO");
        addPacketIfExists(types, "SPAWN_ENTITY");
        addPacketIfExists(types, "SPAWN_LIVING_ENTITY");
        addPacketIfExists(types, "ADVANCEMENTS");

        // Text-bearing packets that are requested only for glyph replacement;
        // isOutboundGlyphTextPacket lists the same names.
        addPacketIfExists(types, "SET_ACTION_BAR_TEXT");
        addPacketIfExists(types, "SET_TITLE_TEXT");
        addPacketIfExists(types, "SET_SUBTITLE_TEXT");
        addPacketIfExists(types, "SCOREBOARD_OBJECTIVE");
        addPacketIfExists(types, "SCOREBOARD_TEAM");
        addPacketIfExists(types, "SCOREBOARD_SCORE");
        addPacketIfExists(types, "BOSS");
        addPacketIfExists(types, "OPEN_WINDOW");

        // Inbound types: creative-mode slot sets and window clicks, both carrying stacks the
        // client may have received rewritten.
        types.add(PacketType.Play.Client.SET_CREATIVE_SLOT);
        types.add(PacketType.Play.Client.WINDOW_CLICK);

        return types.toArray(new PacketType[0]);
    }

    private static void addPacketIfExists(List<PacketType> types, String name) {
        try {
            // Reads the public static field of that name. A missing field throws, which is
            // ignored, and a null value is not added.
            PacketType type = (PacketType) PacketType.Play.Server.class.getField(name).get(null);
            if (type != null) types.add(type);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        PacketContainer packet = event.getPacket();
        Player player = event.getPlayer();

        // Per-player protocol decisions need a player, so packets without one pass through
        // unchanged.
        if (player == null) return;

        PacketType type = event.getPacketType();

        // Glyph text runs before the item-rewriter switch, so placeholders in titles, scoreboards,
        // boss bars and window titles are replaced even with item rewriting off.
        if (glyphPlaceholdersEnabled() && isOutboundGlyphTextPacket(type)) {
            rewriteGlyphPlaceholdersInPacket(packet);
        }

        // Everything below rewrites item stacks and is skipped entirely when the item rewriter is
        // disabled.
        if (!itemPacketRewriterEnabled) return;

        // The optional types are compared by name because they may not exist as constants in every
        // ProtocolLib build.
        if (type == PacketType.Play.Server.SET_SLOT || type.name().equals("SET_CURSOR_ITEM")) {
            cancelAndRebuildSingleSlot(event, player, packet);
            return;
        }
        
        // Both full-inventory packet shapes share the list, array and carried-item rebuild.
        if (type == PacketType.Play.Server.WINDOW_ITEMS || type.name().equals("SET_PLAYER_INVENTORY")) {
            cancelAndRebuildWindowItems(event, player, packet);
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            cancelAndRebuildEntityEquipment(event, player, packet);
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_METADATA) {
            cancelAndRebuildEntityMetadata(event, player, packet);
            return;
        }
        
        // Matches both OPEN_WINDOW_MERCHANT and MERCHANT_OFFERS. These packets are edited in place
        // rather than replaced by a clone.
        if (type.name().contains("MERCHANT")) {
            handleMerchantOffers(player, packet);
            return;
        }

        // Bundle contents travel in the single-item fields, so they reuse the single-slot path.
        if (type.name().equals("BUNDLE_ITEM_INFO")) {
            cancelAndRebuildSingleSlot(event, player, packet);
            return;
        }

        if (type.name().equals("ADVANCEMENTS")) {
            // Advancement display items are rewritten directly in the event's packet.
            handleAdvancements(player, packet);
        }
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        PacketContainer packet = event.getPacket();
        Player player = event.getPlayer();

        if (player == null) return;

        PacketType type = event.getPacketType();

        // Glyphs are applied to the creative stack first, so the sanitizer below sees, and writes
        // back, the already-substituted stack.
        if (glyphPlaceholdersEnabled() && type == PacketType.Play.Client.SET_CREATIVE_SLOT) {
            applyGlyphsToItemSlotsInPacket(packet);
        }

        if (!itemPacketRewriterEnabled) return;

        // WINDOW_CLICK passes false, which keeps only the overlay and pack-managed item_model
        // strips. SET_CREATIVE_SLOT also enables the custom_model_data strip and the tooltip
        // merge.
        if (type == PacketType.Play.Client.WINDOW_CLICK) {
            sanitizeInboundItemStacksInPacket(player, packet, false);
        } else if (type == PacketType.Play.Client.SET_CREATIVE_SLOT) {
            sanitizeInboundItemStacksInPacket(player, packet, true);
        }
    }

    /**
     * Returns the same instance when nothing is stripped; callers compare identity to decide
     * whether to write back.
     */
    private ItemStack sanitizeInboundItemStack(Player player, ItemStack original, boolean creativeSlotSync, int creativeProtocolSlot) {
        // Air, null and every stack on older servers pass through unchanged, because there are no
        // data components to strip.
        if (original == null || original.getType() == Material.AIR) return original;
        if (!IS_MODERN_SERVER) return original;

        try {
            // VersionManager supplies the protocol when present; otherwise ProtocolLib's
            // per-player protocol version is used.
            int clientProtocol = versionManager != null
                    ? versionManager.getPlayerProtocol(player)
                    : ProtocolLibrary.getProtocolManager().getProtocolVersion(player);
            boolean clientSupportsItemModel = playerVersionCache.clientSupportsItemModel(clientProtocol);

            // The overlay tag marks components that outbound conversion added. A stack coming back
            // with the tag has those components removed before the server keeps it.
            ClientModelWireOverlay overlay = ClientModelWireOverlay.fromItem(original);
            // An item_model added by outbound conversion is removed together with the tag,
            // whatever the client's protocol.
            if (overlay == ClientModelWireOverlay.SYNTHETIC_ITEM_MODEL) {
                ItemStack cleaned = PacketHelper.copyStrippingItemModelOnly(original);
                ClientModelWireOverlay.clearFromItem(cleaned);
                applyCreativeServerTooltipMerge(player, creativeSlotSync, creativeProtocolSlot, cleaned);
                return cleaned;
            }
            // Custom model data added by outbound conversion is stripped only when
            // PlayerVersionCache says this client's protocol supports item_model.
            if (overlay == ClientModelWireOverlay.SYNTHETIC_CUSTOM_MODEL_DATA && clientSupportsItemModel) {
                ItemStack cleaned = PacketHelper.copyForPacketRewrite(original);
                PacketHelper.clearCustomModelDataFromStack(cleaned);
                ClientModelWireOverlay.clearFromItem(cleaned);
                applyCreativeServerTooltipMerge(player, creativeSlotSync, creativeProtocolSlot, cleaned);
                return cleaned;
            }

            ItemMeta meta = original.getItemMeta();
            NamespacedKey itemModel = PacketHelper.resolveItemModelForRewrite(original, meta);
            // Even without a tag, an item_model key owned by pack content is removed from the
            // returned stack.
            if (isPackManagedItemModel(itemModel)) {
                ItemStack cleaned = PacketHelper.copyStrippingItemModelOnly(original);
                applyCreativeServerTooltipMerge(player, creativeSlotSync, creativeProtocolSlot, cleaned);
                return cleaned;
            }

            // Beyond this point only creative-slot stacks carrying a custom_model_data component are stripped.
            if (!creativeSlotSync || !PacketHelper.hasCustomModelDataComponent(original)) {
                return original;
            }

            // A missing component type or API throws, which counts as no component.
            boolean itemModelComponentPresent = false;
            try {
                itemModelComponentPresent = original.getData(DataComponentTypes.ITEM_MODEL) != null;
            } catch (Throwable ignored) {
            }

            NamespacedKey wireKey = PacketHelper.resolveItemModelForRewrite(original, original.getItemMeta());
            // Nothing to strip when there is neither an item_model component nor a resolvable key.
            if (!itemModelComponentPresent && wireKey == null) {
                return original;
            }

            ItemStack cleaned = PacketHelper.copyStrippingItemModelOnly(original);
            applyCreativeServerTooltipMerge(player, creativeSlotSync, creativeProtocolSlot, cleaned);
            return cleaned;
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Error sanitizing inbound item stack", ex);
            }
            return original;
        }
    }

    private void sanitizeInboundItemStacksInPacket(Player player, PacketContainer packet, boolean creativeSlotSync) {
        // Older servers get no inbound sanitization at all, matching sanitizeInboundItemStack.
        if (!IS_MODERN_SERVER) return;

        // The slot is read once per packet. WINDOW_CLICK always uses -1, which disables the
        // tooltip merge.
        int creativeProtocolSlot = creativeSlotSync ? readSetCreativeSlotProtocolIndex(packet) : -1;

        try {
            StructureModifier<ItemStack> itemMod = packet.getItemModifier();
            // Only slots whose stack identity changed are written back, so an untouched packet
            // stays exactly as it arrived.
            for (int i = 0; i < itemMod.size(); i++) {
                ItemStack original = itemMod.read(i);
                ItemStack next = sanitizeInboundItemStack(player, original, creativeSlotSync, creativeProtocolSlot);
                if (next != original) {
                    itemMod.write(i, next);
                }
            }

            // List fields are rebuilt into a new list and written only when at least one element
            // was replaced. Null lists are skipped.
            StructureModifier<List<ItemStack>> listMod = packet.getItemListModifier();
            for (int i = 0; i < listMod.size(); i++) {
                List<ItemStack> list = listMod.read(i);
                if (list == null) continue;
                List<ItemStack> newList = new ArrayList<>(list.size());
                boolean changed = false;
                for (ItemStack stack : list) {
                    ItemStack next = sanitizeInboundItemStack(player, stack, creativeSlotSync, creativeProtocolSlot);
                    newList.add(next);
                    if (next != stack) changed = true;
                }
                if (changed) {
                    listMod.write(i, newList);
                }
            }

            // Array fields follow the same rule as lists: a new array is written only when some
            // element changed.
            StructureModifier<ItemStack[]> arrayMod = packet.getItemArrayModifier();
            for (int i = 0; i < arrayMod.size(); i++) {
                ItemStack[] array = arrayMod.read(i);
                if (array == null) continue;
                ItemStack[] out = new ItemStack[array.length];
                boolean changed = false;
                for (int j = 0; j < array.length; j++) {
                    ItemStack stack = array[j];
                    ItemStack next = sanitizeInboundItemStack(player, stack, creativeSlotSync, creativeProtocolSlot);
                    out[j] = next;
                    if (next != stack) changed = true;
                }
                if (changed) {
                    arrayMod.write(i, out);
                }
            }
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Error sanitizing inbound packet items", ex);
            }
        }
    }

    /**
     * Only the single-item fields are handled, which is where SET_CREATIVE_SLOT carries its stack.
     */
    private void applyGlyphsToItemSlotsInPacket(PacketContainer packet) {
        try {
            StructureModifier<ItemStack> itemModifier = packet.getItemModifier();
            for (int i = 0; i < itemModifier.size(); i++) {
                ItemStack original = itemModifier.read(i);
                if (original == null || original.getType() == Material.AIR) continue;
                // applyGlyphPlaceholdersToItemStack returns its argument when nothing matched, so
                // comparing identity tells whether to write.
                ItemStack safe = PacketHelper.copyForPacketRewrite(original);
                ItemStack modified = applyGlyphPlaceholdersToItemStack(safe);
                if (safe != modified) {
                    itemModifier.write(i, modified);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Copy-for-wire plus optional full pack rewrites ({@link #handleItem}). */
    private static final class WireRewrite {
        /**
         * The stack to put on the wire: the rewritten one, the copyForPacketRewrite result when
         * nothing changed, or the original for null and air.
         */
        final ItemStack stack;
        /**
         * Whether handleItem returned a different instance. Callers clone or write the packet only
         * when some entry has this set.
         */
        final boolean changed;

        WireRewrite(ItemStack stack, boolean changed) {
            this.stack = stack;
            this.changed = changed;
        }
    }

    /**
     * Central entry point for outbound stacks; every rebuild and in-place path calls it once per
     * stack.
     */
    private WireRewrite rewriteStackForWire(Player player, ItemStack original) {
        // Null and air come back as-is with changed false, so empty slots never force a packet
        // rebuild.
        if (original == null || original.getType() == Material.AIR) {
            return new WireRewrite(original, false);
        }
        // handleItem works on the copyForPacketRewrite result rather than on the stack held by the
        // packet.
        ItemStack safe = PacketHelper.copyForPacketRewrite(original);
        ItemStack modified = handleItem(player, safe);
        boolean changed = safe != modified;
        // Even when unchanged, the prepared copy is returned. The changed flag, not the instance,
        // tells callers whether anything happened.
        return new WireRewrite(changed ? modified : safe, changed);
    }

    private void handleAdvancements(Player player, PacketContainer packet) {
        // Single item fields are handled first, then list and array fields, each written into the
        // event's packet directly.
        rewriteItemsInPlace(player, packet);
        rewriteItemListsInPlace(player, packet);
    }

    private void cancelAndRebuildSingleSlot(PacketEvent event, Player player, PacketContainer original) {
        try {
            StructureModifier<ItemStack> itemMod = original.getItemModifier();
            boolean anyChanged = false;
            // All rewrites are computed before any packet is touched, so a packet with nothing to
            // change is sent exactly as delivered.
            ItemStack[] rewrittenItems = new ItemStack[itemMod.size()];
            for (int i = 0; i < itemMod.size(); i++) {
                ItemStack orig = itemMod.read(i);
                WireRewrite rw = rewriteStackForWire(player, orig);
                rewrittenItems[i] = rw.stack;
                if (rw.changed) {
                    anyChanged = true;
                }
            }
            // No stack changed, so no clone is made and the event keeps its packet.
            if (!anyChanged) return;

            // The replacement is a deep clone of the original with the rewritten stacks written
            // into it. The container ProtocolLib passed in is not written to.
            PacketContainer fresh = original.deepClone();
            StructureModifier<ItemStack> freshItems = fresh.getItemModifier();
            // Bounded by both sizes in case the clone exposes fewer item fields than were read.
            for (int i = 0; i < rewrittenItems.length && i < freshItems.size(); i++) {
                freshItems.writeSafely(i, rewrittenItems[i]);
            }
            event.setPacket(fresh);
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Error replacing single-slot packet (clone/write)", ex);
            }
        }
    }

    private void cancelAndRebuildWindowItems(PacketEvent event, Player player, PacketContainer original) {
        try {
            boolean anyChanged = false;

            StructureModifier<ItemStack> singleItems = original.getItemModifier();
            // Field 0 of the single-item fields is treated as the carried (cursor) stack. It is
            // null when the packet has no such field, and rewriteStackForWire passes that through.
            ItemStack carriedItem = singleItems.size() > 0 ? singleItems.readSafely(0) : null;
            WireRewrite carriedRw = rewriteStackForWire(player, carriedItem);
            ItemStack rewrittenCarried = carriedRw.stack;
            if (carriedRw.changed) anyChanged = true;

            StructureModifier<List<ItemStack>> listMod = original.getItemListModifier();
            List<List<ItemStack>> rewrittenLists = new ArrayList<>();
            for (int i = 0; i < listMod.size(); i++) {
                List<ItemStack> list = listMod.read(i);
                // Nulls are kept as placeholders, so list indexes stay aligned with the clone's
                // fields during write-back.
                if (list == null) {
                    rewrittenLists.add(null);
                    continue;
                }
                List<ItemStack> newList = new ArrayList<>(list.size());
                for (ItemStack item : list) {
                    WireRewrite rw = rewriteStackForWire(player, item);
                    newList.add(rw.stack);
                    if (rw.changed) anyChanged = true;
                }
                rewrittenLists.add(newList);
            }

            StructureModifier<ItemStack[]> arrayMod = original.getItemArrayModifier();
            List<ItemStack[]> rewrittenArrays = new ArrayList<>();
            for (int i = 0; i < arrayMod.size(); i++) {
                ItemStack[] array = arrayMod.read(i);
                // Null arrays are likewise kept in place to preserve index alignment.
                if (array == null) {
                    rewrittenArrays.add(null);
                    continue;
                }
                ItemStack[] out = new ItemStack[array.length];
                for (int j = 0; j < array.length; j++) {
                    WireRewrite rw = rewriteStackForWire(player, array[j]);
                    out[j] = rw.stack;
                    if (rw.changed) anyChanged = true;
                }
                rewrittenArrays.add(out);
            }

            // Lists and arrays were rebuilt, but if nothing changed the original packet is left in
            // the event.
            if (!anyChanged) return;

            PacketContainer fresh = original.deepClone();
            StructureModifier<List<ItemStack>> freshListMod = fresh.getItemListModifier();
            for (int i = 0; i < rewrittenLists.size() && i < freshListMod.size(); i++) {
                freshListMod.writeSafely(i, rewrittenLists.get(i));
            }
            StructureModifier<ItemStack[]> freshArrayMod = fresh.getItemArrayModifier();
            for (int i = 0; i < rewrittenArrays.size() && i < freshArrayMod.size(); i++) {
                freshArrayMod.writeSafely(i, rewrittenArrays.get(i));
            }
            StructureModifier<ItemStack> freshSingleItems = fresh.getItemModifier();
            if (freshSingleItems.size() > 0) {
                freshSingleItems.writeSafely(0, rewrittenCarried);
            }

            event.setPacket(fresh);
        } catch (Throwable ex) {
            // Logged at WARNING because an exception here leaves the original, unrewritten packet
            // in the event.
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Failed to replace WINDOW_ITEMS packet (clone/write)", ex);
            }
        }
    }

    /**
     * Rebuilds one metadata entry with the same serializer, wrapping the rewritten stack in an
     * {@link Optional} when the entry was optional. Air in an optional entry becomes {@code Optional.empty()}.
     */
    private WrappedDataValue rewriteItemInMetadataEntry(
            Player player,
            int entityId,
            int index,
            WrappedDataWatcher.Serializer serializer,
            ItemStack original,
            boolean wrapOptional,
            AtomicBoolean anyItemRewritten) {
        // Air needs no rewrite. Optional entries encode it as an empty Optional, while plain
        // entries keep the air stack.
        if (original.getType() == Material.AIR) {
            return wrapOptional
                    ? WrappedDataValue.fromWrappedValue(index, serializer, Optional.empty())
                    : WrappedDataValue.fromWrappedValue(index, serializer, original);
        }
        // Sets the shared flag that cancelAndRebuildEntityMetadata checks before swapping the
        // packet.
        WireRewrite rw = rewriteStackForWire(player, original);
        if (rw.changed) {
            anyItemRewritten.set(true);
        }
        // The entry keeps its index and serializer; only the stack, wrapped or not, is replaced.
        return wrapOptional
                ? WrappedDataValue.fromWrappedValue(index, serializer, Optional.of(rw.stack))
                : WrappedDataValue.fromWrappedValue(index, serializer, rw.stack);
    }

    private WrappedDataValue rewriteOneWrappedDataValue(
            Player player,
            int entityId,
            WrappedDataValue dataValue,
            AtomicBoolean anyItemRewritten) {
        int index = dataValue.getIndex();
        WrappedDataWatcher.Serializer serializer = dataValue.getSerializer();
        Object raw = dataValue.getRawValue();
        Object val = dataValue.getValue();

        // Probes in a fixed order: raw Optional, raw value convertible to an ItemStack,
        // wrapped-value Optional, then wrapped ItemStack. The first that yields a stack wins;
        // anything else is rebuilt with its original raw value, index and serializer.
        if (raw instanceof Optional<?> ro) {
            // An empty raw Optional is passed on unchanged.
            if (ro.isEmpty()) return new WrappedDataValue(index, serializer, raw);
            ItemStack inner = PacketHelper.toBukkitItemStack(ro.get());
            if (inner != null) {
                return rewriteItemInMetadataEntry(player, entityId, index, serializer, inner, true, anyItemRewritten);
            }
            return new WrappedDataValue(index, serializer, raw);
        }

        ItemStack directRaw = PacketHelper.toBukkitItemStack(raw);
        if (directRaw != null) {
            return rewriteItemInMetadataEntry(player, entityId, index, serializer, directRaw, false, anyItemRewritten);
        }

        // The wrapped value is checked only when the raw value was neither an Optional nor
        // convertible to a stack.
        if (val instanceof Optional<?> vo) {
            if (vo.isEmpty()) return new WrappedDataValue(index, serializer, raw);
            Object in = vo.get();
            ItemStack inner = in instanceof ItemStack is ? is : PacketHelper.toBukkitItemStack(in);
            if (inner != null) {
                return rewriteItemInMetadataEntry(player, entityId, index, serializer, inner, true, anyItemRewritten);
            }
            return new WrappedDataValue(index, serializer, raw);
        }
        if (val instanceof ItemStack is) {
            return rewriteItemInMetadataEntry(player, entityId, index, serializer, is, false, anyItemRewritten);
        }
        return new WrappedDataValue(index, serializer, raw);
    }

    private List<WrappedDataValue> rewriteMetadataDataValuesList(
            Player player,
            int entityId,
            List<WrappedDataValue> dataValues,
            AtomicBoolean anyItemRewritten) {
        // Every entry is rebuilt, including non-item ones, so the outgoing list has the same size
        // and order as the input.
        List<WrappedDataValue> outgoing = new ArrayList<>(dataValues.size());
        for (WrappedDataValue dv : dataValues) {
            outgoing.add(rewriteOneWrappedDataValue(player, entityId, dv, anyItemRewritten));
        }
        return outgoing;
    }

    private void cancelAndRebuildEntityMetadata(PacketEvent event, Player player, PacketContainer original) {
        try {
            StructureModifier<List<WrappedDataValue>> mod = original.getDataValueCollectionModifier();
            // Only the first data-value collection is examined; without one, nothing is done.
            if (mod.size() == 0) return;

            List<WrappedDataValue> dataValues = mod.read(0);
            if (dataValues == null || dataValues.isEmpty()) return;

            // Stays -1 when the integer field cannot be read.
            int entityId = -1;
            try {
                entityId = original.getIntegers().readSafely(0);
            } catch (Throwable ignored) {
            }

            // Skips rebuilding entirely when no entry involves an item stack.
            if (!PacketHelper.metadataListTouchesItemStack(dataValues)) return;

            AtomicBoolean anyItemRewritten = new AtomicBoolean(false);
            List<WrappedDataValue> outgoing = rewriteMetadataDataValuesList(player, entityId, dataValues, anyItemRewritten);
            // Entries were rebuilt, but if no item actually changed, the original packet is kept.
            if (!anyItemRewritten.get()) return;

            PacketContainer fresh = original.deepClone();
            // Only the data-value list is replaced in the clone; all other fields keep their
            // cloned values.
            fresh.getDataValueCollectionModifier().writeSafely(0, outgoing);
            event.setPacket(fresh);
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "ENTITY_METADATA rewrite dropped (clone failed)", ex);
            }
        }
    }

    /** Result of rebuilding slot/stack pairs; {@link #changed} is true if any item was wire-rewritten. */
    private static final class EquipmentWireResult {
        /**
         * Pairs in input order; empty-slot entries are the original Pair objects.
         */
        final List<Pair<EnumWrappers.ItemSlot, ItemStack>> out;
        final boolean changed;

        EquipmentWireResult(List<Pair<EnumWrappers.ItemSlot, ItemStack>> out, boolean changed) {
            this.out = out;
            this.changed = changed;
        }
    }

    private EquipmentWireResult buildEquipmentWirePairs(Player player, List<Pair<EnumWrappers.ItemSlot, ItemStack>> pairList) {
        List<Pair<EnumWrappers.ItemSlot, ItemStack>> out = new ArrayList<>(pairList.size());
        boolean changed = false;
        for (Pair<EnumWrappers.ItemSlot, ItemStack> pair : pairList) {
            ItemStack orig = pair.getSecond();
            // Empty slots keep their original pair. Other slots get a new pair with the same slot
            // and the wire stack, even when that stack is unchanged.
            if (orig == null || orig.getType() == Material.AIR) {
                out.add(pair);
                continue;
            }
            WireRewrite rw = rewriteStackForWire(player, orig);
            if (rw.changed) changed = true;
            out.add(new Pair<>(pair.getFirst(), rw.stack));
        }
        return new EquipmentWireResult(out, changed);
    }

    /**
     * Rewrites {@code ENTITY_EQUIPMENT} by replacing the event's packet with a modified deep clone
     * instead of mutating the original container.
     */
    @SuppressWarnings("unchecked")
    private void cancelAndRebuildEntityEquipment(PacketEvent event, Player player, PacketContainer original) {
        try {
            // The typed slot/stack list modifier is tried first. The first list that needs a
            // change triggers the swap and the method returns, so at most one list field is
            // rewritten.
            StructureModifier<List<Pair<EnumWrappers.ItemSlot, ItemStack>>> sm = original.getSlotStackPairLists();
            for (int i = 0; i < sm.size(); i++) {
                List<Pair<EnumWrappers.ItemSlot, ItemStack>> pairList = sm.read(i);
                if (pairList == null) continue;

                EquipmentWireResult wr = buildEquipmentWirePairs(player, pairList);
                if (!wr.changed) continue;

                try {
                    PacketContainer fresh = original.deepClone();
                    fresh.getSlotStackPairLists().writeSafely(i, wr.out);
                    event.setPacket(fresh);
                } catch (Throwable cloneEx) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "ENTITY_EQUIPMENT clone failed", cloneEx);
                    }
                }
                // Returns even when cloning failed, so the generic scan below never runs after the
                // typed path found a change.
                return;
            }

            // Fallback over every List field, reached when the typed modifier exposed no list
            // needing a change. A list counts as equipment when its first element is a Pair.
            StructureModifier<List> lists = original.getSpecificModifier(List.class);
            for (int i = 0; i < lists.size(); i++) {
                List<?> raw = lists.read(i);
                // Empty lists are skipped because their element type cannot be checked.
                if (raw == null || raw.isEmpty() || !(raw.get(0) instanceof Pair)) continue;
                List<Pair<EnumWrappers.ItemSlot, ItemStack>> typed = (List<Pair<EnumWrappers.ItemSlot, ItemStack>>) raw;
                EquipmentWireResult wr = buildEquipmentWirePairs(player, typed);
                if (!wr.changed) continue;

                try {
                    PacketContainer fresh = original.deepClone();
                    fresh.getSpecificModifier(List.class).writeSafely(i, wr.out);
                    event.setPacket(fresh);
                } catch (Throwable cloneEx) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "ENTITY_EQUIPMENT clone failed (generic path)", cloneEx);
                    }
                }
                return;
            }
        } catch (Throwable ex) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "cancel+rebuild ENTITY_EQUIPMENT failed", ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void handleMerchantOffers(Player player, PacketContainer packet) {
        try {
            // Every offer list is read as Bukkit recipes; elements that are not MerchantRecipe, or
            // whose recipe did not change, are kept as they were.
            StructureModifier<List<MerchantRecipe>> modifier = packet.getMerchantRecipeLists();
            for (int i = 0; i < modifier.size(); i++) {
                Object obj = modifier.read(i);
                // Only lists whose recipes changed are written back, into this same packet rather
                // than a clone.
                if (obj instanceof List) {
                    List<Object> rawList = (List<Object>) obj;
                    List<Object> next = new ArrayList<>(rawList.size());
                    boolean changed = false;
                    for (Object offer : rawList) {
                        if (offer instanceof MerchantRecipe) {
                            MerchantRecipe mr = (MerchantRecipe) offer;
                            MerchantRecipe rewritten = rewriteMerchantRecipeIfNeeded(player, mr);
                            // A null result means the recipe needed no change, so the original
                            // object is kept.
                            if (rewritten != null) {
                                next.add(rewritten);
                                changed = true;
                                continue;
                            }
                        }
                        next.add(offer);
                    }
                    if (changed) {
                        modifier.write(i, (List) next);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private MerchantRecipe rewriteMerchantRecipeIfNeeded(Player player, MerchantRecipe recipe) {
        // Works on a new list of the ingredients; only changed entries are replaced.
        List<ItemStack> ingredients = new ArrayList<>(recipe.getIngredients());
        boolean changed = false;
        for (int j = 0; j < ingredients.size(); j++) {
            ItemStack stack = ingredients.get(j);
            WireRewrite rw = rewriteStackForWire(player, stack);
            if (rw.changed) {
                ingredients.set(j, rw.stack);
                changed = true;
            }
        }

        ItemStack result = recipe.getResult();
        // The result stack goes through the same wire rewrite as the ingredients.
        WireRewrite resultRw = rewriteStackForWire(player, result);
        ItemStack newResult = resultRw.stack;
        if (resultRw.changed) changed = true;

        // Returning null lets the caller keep the original recipe object untouched.
        if (!changed) return null;

        // The new recipe copies uses, limits, experience reward, villager experience, price
        // multiplier, demand, special price and the discount flag, so only the stacks differ.
        MerchantRecipe nr = new MerchantRecipe(
                newResult,
                recipe.getUses(),
                recipe.getMaxUses(),
                recipe.hasExperienceReward(),
                recipe.getVillagerExperience(),
                recipe.getPriceMultiplier(),
                recipe.getDemand(),
                recipe.getSpecialPrice(),
                recipe.shouldIgnoreDiscounts()
        );
        // Ingredients are set afterwards because the constructor takes only the result.
        nr.setIngredients(ingredients);
        return nr;
    }

    private void rewriteItemsInPlace(Player player, PacketContainer packet) {
        try {
            StructureModifier<ItemStack> itemMod = packet.getItemModifier();
            for (int i = 0; i < itemMod.size(); i++) {
                ItemStack original = itemMod.read(i);
                WireRewrite rw = rewriteStackForWire(player, original);
                if (rw.changed) {
                    // Written in place: the packet the event already holds is changed directly.
                    itemMod.write(i, rw.stack);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void rewriteItemListsInPlace(Player player, PacketContainer packet) {
        try {
            StructureModifier<List<ItemStack>> listMod = packet.getItemListModifier();
            for (int i = 0; i < listMod.size(); i++) {
                List<ItemStack> list = listMod.read(i);
                if (list == null) continue;
                List<ItemStack> newList = new ArrayList<>(list.size());
                boolean changed = false;
                for (ItemStack original : list) {
                    WireRewrite rw = rewriteStackForWire(player, original);
                    newList.add(rw.stack);
                    if (rw.changed) changed = true;
                }
                if (changed) {
                    // Only list and array fields with at least one changed element are written
                    // back.
                    listMod.write(i, newList);
                }
            }

            StructureModifier<ItemStack[]> arrayMod = packet.getItemArrayModifier();
            for (int i = 0; i < arrayMod.size(); i++) {
                ItemStack[] array = arrayMod.read(i);
                if (array == null) continue;
                ItemStack[] out = new ItemStack[array.length];
                boolean changed = false;
                for (int j = 0; j < array.length; j++) {
                    WireRewrite rw = rewriteStackForWire(player, array[j]);
                    out[j] = rw.stack;
                    if (rw.changed) changed = true;
                }
                if (changed) {
                    arrayMod.write(i, out);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private ItemStack handleItem(Player player, ItemStack item) {
        // Null and air are returned as the same instance, which rewriteStackForWire reads as
        // unchanged.
        if (item == null || item.getType() == Material.AIR) {
            return item;
        }

        ItemStack current = item;
        // Glyph substitution runs for every client and before the version check, so clients that
        // need no model rewriting still get translated names and lore.
        if (glyphPlaceholdersEnabled()) {
            ItemStack withGlyphs = applyGlyphPlaceholdersToItemStack(current);
            if (withGlyphs != current) {
                current = withGlyphs;
            }
        }

        // The protocol is resolved the same way as in the inbound sanitizer, so both directions
        // agree on the client's features.
        int clientProtocol = versionManager != null
            ? versionManager.getPlayerProtocol(player)
            : ProtocolLibrary.getProtocolManager().getProtocolVersion(player);

        // Clients whose protocol needs no model rewriting return here, carrying only glyph
        // changes, if any.
        if (!playerVersionCache.needsRewriting(player, clientProtocol)) {
            return current;
        }

        ItemMeta meta = current.getItemMeta();
        
        // Without both registry and manager, no model mapping is attempted.
        if (itemRegistry != null && itemManager != null) {
            if (IS_MODERN_SERVER) {
                // 1.21.4+: a stack without meta is still rewritten when it carries a
                // custom_model_data or item_model component.
                if (meta != null
                        || PacketHelper.optionalIntCustomModelDataFromComponent(current).isPresent()
                        || PacketHelper.hasItemModelDataComponent(current)) {
                    return handleItemNewSystem(player, current, meta, clientProtocol);
                }
            } else {
                // On older servers the rewrite needs ItemMeta, since there are no components to
                // read.
                if (meta != null) {
                    return handleItemNewSystem(player, current, meta, clientProtocol);
                }
            }
        }
        
        return current;
    }

    /**
     * Replaces glyph placeholders in custom name and lore.
     * Called before client version rewriting; returns a copy only when text changed.
     */
    private ItemStack applyGlyphPlaceholdersToItemStack(ItemStack item) {
        // Returns the argument itself whenever nothing is replaced; callers rely on that identity.
        if (glyphManager == null || item == null || item.getType() == Material.AIR) {
            return item;
        }
        // Bukkit's getItemMeta returns a fresh copy on each call. This one is only read by the
        // pre-check.
        ItemMeta probe = item.getItemMeta();
        if (probe == null || !itemMetaAppearsToContainGlyphPlaceholders(probe)) {
            return item;
        }

        // A second copy is the one edited and later set on the result, so the input stack is never
        // modified.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        boolean changed = false;

        if (meta.hasDisplayName()) {
            Component displayName = meta.displayName();
            if (adventureJsonContainsGlyphPlaceholder(displayName)) {
                Component next = GlyphPlaceholderTranslator.replaceComponent(displayName, glyphManager);
                // Compared as JSON, so a translator that returns an equal but new component does
                // not count as a change.
                if (adventureJsonNotEquals(displayName, next)) {
                    meta.displayName(next);
                    changed = true;
                }
            }
        }

        if (meta.hasLore()) {
            List<Component> lore = meta.lore();
            if (lore != null && !lore.isEmpty()) {
                List<Component> newLore = new ArrayList<>(lore.size());
                boolean loreChanged = false;
                for (Component line : lore) {
                    // Lines without placeholders are reused as-is, and the new lore keeps the
                    // original line order.
                    if (!adventureJsonContainsGlyphPlaceholder(line)) {
                        newLore.add(line);
                        continue;
                    }
                    Component nl = GlyphPlaceholderTranslator.replaceComponent(line, glyphManager);
                    newLore.add(nl);
                    if (adventureJsonNotEquals(line, nl)) {
                        loreChanged = true;
                    }
                }
                if (loreChanged) {
                    meta.lore(newLore);
                    changed = true;
                }
            }
        }

        // Nothing actually changed after translation, so the caller gets its own instance back.
        if (!changed) {
            return item;
        }

        // The edited meta goes onto a copyForPacketRewrite result rather than onto the argument.
        ItemStack result = PacketHelper.copyForPacketRewrite(item);
        result.setItemMeta(meta);
        return result;
    }

    /** Cheap pre-check before cloning ItemMeta or running full component walks. */
    private static boolean itemMetaAppearsToContainGlyphPlaceholders(ItemMeta meta) {
        // Returns at the first name or lore line that contains a placeholder, so translation work
        // starts only when needed.
        if (meta.hasDisplayName()) {
            Component dn = meta.displayName();
            if (adventureJsonContainsGlyphPlaceholder(dn)) {
                return true;
            }
        }
        if (meta.hasLore()) {
            List<Component> lore = meta.lore();
            if (lore != null) {
                for (Component line : lore) {
                    if (adventureJsonContainsGlyphPlaceholder(line)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Serializes the component with Adventure's Gson serializer and searches that JSON, so
     * placeholders in child components are also found. A serialization error counts as no
     * placeholder.
     */
    private static boolean adventureJsonContainsGlyphPlaceholder(Component component) {
        if (component == null) {
            return false;
        }
        try {
            return GlyphPlaceholderTranslator.containsGlyphPlaceholder(
                    GsonComponentSerializer.gson().serialize(component));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Two nulls are equal and a single null differs. When serialization fails, the components' own
     * equals decides.
     */
    private static boolean adventureJsonNotEquals(Component a, Component b) {
        if (a == null && b == null) {
            return false;
        }
        if (a == null || b == null) {
            return true;
        }
        try {
            return !GsonComponentSerializer.gson().serialize(a)
                    .equals(GsonComponentSerializer.gson().serialize(b));
        } catch (Throwable ignored) {
            return !a.equals(b);
        }
    }

    /**
     * Server to client packets whose text may contain glyph placeholders.
     */
    private static boolean isOutboundGlyphTextPacket(PacketType type) {
        // Every name here is requested through addPacketIfExists, so a type missing from
        // ProtocolLib is never seen by this check.
        switch (type.name()) {
            case "SET_ACTION_BAR_TEXT":
            case "SET_TITLE_TEXT":
            case "SET_SUBTITLE_TEXT":
            case "SCOREBOARD_OBJECTIVE":
            case "SCOREBOARD_TEAM":
            case "SCOREBOARD_SCORE":
            case "BOSS":
            case "OPEN_WINDOW":
                return true;
            default:
                return false;
        }
    }

    /**
     * Chat components first, then plain string fields. Each pass swallows its own failures, so one
     * cannot stop the other.
     */
    private void rewriteGlyphPlaceholdersInPacket(PacketContainer packet) {
        rewriteGlyphChatComponents(packet);
        rewriteGlyphStrings(packet);
    }

    private void rewriteGlyphChatComponents(PacketContainer packet) {
        try {
            StructureModifier<WrappedChatComponent> chat = packet.getChatComponents();
            for (int i = 0; i < chat.size(); i++) {
                WrappedChatComponent w = chat.read(i);
                if (w == null) {
                    continue;
                }
                // The translator returns the same instance when nothing changed; only a different
                // instance is written back.
                WrappedChatComponent replaced = GlyphPlaceholderTranslator.replaceWrappedChat(w, glyphManager);
                if (replaced != w) {
                    chat.write(i, replaced);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void rewriteGlyphStrings(PacketContainer packet) {
        try {
            StructureModifier<String> strings = packet.getStrings();
            for (int i = 0; i < strings.size(); i++) {
                String s = strings.read(i);
                // Only strings that contain a placeholder are translated and compared.
                if (!GlyphPlaceholderTranslator.containsGlyphPlaceholder(s)) {
                    continue;
                }
                String out = GlyphPlaceholderTranslator.replacePlain(s, glyphManager);
                if (!out.equals(s)) {
                    strings.write(i, out);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Numeric custom model data from the meta, or empty when absent or not readable as a number.
     */
    private static OptionalInt numericCustomModelDataIfPresent(ItemMeta meta) {
        if (!meta.hasCustomModelData()) {
            return OptionalInt.empty();
        }
        try {
            // An IllegalStateException from the getter is treated as no numeric value.
            return OptionalInt.of(meta.getCustomModelData());
        } catch (IllegalStateException ignored) {
            return OptionalInt.empty();
        }
    }

    /**
     * The meta value takes precedence; the component is consulted only when meta is null or has no
     * numeric value.
     */
    private static OptionalInt numericCustomModelDataForRewrite(ItemStack item, ItemMeta meta) {
        if (meta != null) {
            OptionalInt fromMeta = numericCustomModelDataIfPresent(meta);
            if (fromMeta.isPresent()) {
                return fromMeta;
            }
        }
        return PacketHelper.optionalIntCustomModelDataFromComponent(item);
    }

    /**
     * True when {@code (material, cmd)} maps to a cached pack item, block or furniture entry,
     * or to an item in the registry.
     */
    private boolean materialAndCmdMatchPackContent(Material material, int cmd) {
        // Cache lookups come first. The registry scan is linear in the number of registered items
        // and runs only on a cache miss.
        if (itemModelCache.getByMaterialAndModelData(material, cmd) != null) {
            return true;
        }
        if (itemModelCache.getBlockIdByMaterialAndModelData(material, cmd) != null) {
            return true;
        }
        if (itemModelCache.getFurnitureItemModelByMaterialAndModelData(material, cmd) != null) {
            return true;
        }
        if (itemRegistry != null) {
            for (PackItem registryItem : itemRegistry.getAllItems().values()) {
                Integer regCmd = PackItemImpl.resolveCustomModelData(registryItem);
                // Material names compare case-insensitively, so a registry material of
                // diamond_sword matches DIAMOND_SWORD. Items without a material or resolvable
                // model data are skipped.
                if (registryItem.getMaterial() == null
                        || !registryItem.getMaterial().equalsIgnoreCase(material.name())
                        || regCmd == null || regCmd.intValue() != cmd) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean stackHasResolvableItemModel(ItemStack item, ItemMeta meta) {
        try {
            // A present component is enough. A missing API or failure falls back to resolving a
            // key through PacketHelper.
            if (item.getData(DataComponentTypes.ITEM_MODEL) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return PacketHelper.resolveItemModelForRewrite(item, meta) != null;
    }

    /**
     * Applies the first matching conversion in this order: strip a stray item_model for clients
     * that read only custom model data, dyed leather to equippable, custom model data to
     * item_model for newer clients, an item_model strip for older clients, then item_model to
     * custom model data or equippable. A stack that matches none is returned unchanged.
     */
    private ItemStack handleItemNewSystem(Player player, ItemStack item, ItemMeta meta, int clientProtocol) {
        boolean clientSupportsItemModel = playerVersionCache.clientSupportsItemModel(clientProtocol);
        boolean clientSupportsCustomModelData = playerVersionCache.clientSupportsCustomModelData(clientProtocol);
        Material material = item.getType();

        // Only for a client that reads custom model data but not item_model, on a server that can
        // hold the component.
        if (IS_MODERN_SERVER && !clientSupportsItemModel && clientSupportsCustomModelData) {
            try {
                boolean itemModelComponentPresent = false;
                try {
                    itemModelComponentPresent = item.getData(DataComponentTypes.ITEM_MODEL) != null;
                } catch (Throwable ignored) {
                }
                NamespacedKey wireKey = PacketHelper.resolveItemModelForRewrite(item, meta);
                // Strip item_model keys the packs don't manage, and item_model components that resolve to no key.
                boolean stripStrayItemModel = wireKey != null && !isPackManagedItemModel(wireKey)
                        || (wireKey == null && itemModelComponentPresent);
                if (stripStrayItemModel) {
                    item = PacketHelper.copyWithoutItemModelComponent(item);
                    // Meta is re-read because the stack instance changed and later checks read it.
                    meta = item.getItemMeta();
                }
            } catch (Throwable ignored) {
            }
        }

        // Captured only for the debug log lines of later branches.
        Integer leatherRgb = null;
        if (meta instanceof LeatherArmorMeta lam) {
            leatherRgb = lam.getColor().asRGB();
        }

        // The dye color is the key here. The cache maps material plus RGB to an armor id, and only
        // wearable leather pieces for clients that support equippable qualify.
        if (armorPacketRewriterEnabled()
                && isWearableLeatherArmorMaterial(material)
                && meta instanceof LeatherArmorMeta leatherMeta
                && playerVersionCache.clientSupportsEquippable(clientProtocol)) {
            int rgb = leatherMeta.getColor().asRGB();
            String armorId = itemModelCache.getArmorIdByMaterialAndColor(material, rgb);
            if (armorId != null) {
                ItemStack out = convertLeatherArmorToEquippable(item, armorId, clientSupportsItemModel);
                logArmorRewriteFine(player, clientProtocol, "armor_dye", material,
                        numericCustomModelDataForRewrite(item, meta).orElse(0), rgb, armorId,
                        resolveLeatherArmorEquipmentAssetKey(item, armorId),
                        clientSupportsItemModel ? armorItemModelKeyForRewrite(armorId) : null);
                return out;
            }
        }

        // Example: custom model data 1001 on a PAPER stack for a newer client tries the cache
        // entry for PAPER with 1001 first, then a block id, then a furniture model, then a
        // registry scan.
        OptionalInt numericCmd = numericCustomModelDataForRewrite(item, meta);
        if (numericCmd.isPresent() && clientSupportsItemModel) {
            int customModelData = numericCmd.getAsInt();

            PackItem packItem = itemModelCache.getByMaterialAndModelData(material, customModelData);
            if (packItem != null) {
                return convertCmdMatchToItemModel(player, item, clientProtocol, material, leatherRgb, customModelData, packItem);
            }

            // Block id to item model
            String blockId = itemModelCache.getBlockIdByMaterialAndModelData(material, customModelData);
            if (blockId != null) {
                return convertBlockCustomModelDataToItemModel(item, blockId);
            }

            // Furniture
            NamespacedKey furnitureItemModel = itemModelCache.getFurnitureItemModelByMaterialAndModelData(material, customModelData);
            // Furniture conversion runs only on modern servers; older servers move on to the
            // registry scan.
            if (furnitureItemModel != null && IS_MODERN_SERVER) {
                return convertFurnitureCustomModelDataToItemModel(item, furnitureItemModel);
            }

            // Fallback: full registry scan; the first match is rewritten only on modern servers
            if (itemRegistry != null) {
                for (PackItem registryItem : itemRegistry.getAllItems().values()) {
                    Integer regCmd = PackItemImpl.resolveCustomModelData(registryItem);
                    if (registryItem.getMaterial() == null
                            || !registryItem.getMaterial().equalsIgnoreCase(material.name())
                            || regCmd == null || regCmd.intValue() != customModelData) {
                        continue;
                    }
                    // On older servers the first match stops the scan without rewriting, and
                    // control moves to the checks below.
                    if (IS_MODERN_SERVER) {
                        return convertCmdMatchToItemModel(player, item, clientProtocol, material, leatherRgb, customModelData, registryItem);
                    }
                    break;
                }
            }
        }

        // The reverse case: an older client on a modern server, where a stack with pack model data
        // may also carry an item_model.
        if (numericCmd.isPresent() && IS_MODERN_SERVER && !clientSupportsItemModel && clientSupportsCustomModelData) {
            int cmd = numericCmd.getAsInt();
            // Strip item_model only when cmd matches pack content and the stack has a resolvable model;
            // leather armor with layer textures keeps it.
            if (materialAndCmdMatchPackContent(material, cmd) && stackHasResolvableItemModel(item, meta)) {
                // Looked up only to test for layered leather armor. Matches found through blocks,
                // furniture or the registry have no cache entry here and are stripped.
                PackItem cachedByCmd = itemModelCache.getByMaterialAndModelData(material, cmd);
                if (cachedByCmd == null || !isLeatherArmorWithLayerTextures(cachedByCmd, material)) {
                    return PacketHelper.copyStrippingItemModelOnly(item);
                }
            }
        }

        if (IS_MODERN_SERVER) {
            try {
                NamespacedKey itemModel = PacketHelper.resolveItemModelForRewrite(item, meta);
                if (itemModel != null) {
                    // Keys the packs do not own are left alone for every client.
                    if (!isPackManagedItemModel(itemModel)) {
                        return item;
                    }

                    if (!clientSupportsItemModel && clientSupportsCustomModelData) {
                        // item_model to custom_model_data for clients that support CMD but not item_model
                        PackItem packItem = itemModelCache.getByItemModel(itemModel);
                        if (packItem != null) {
                            Integer cmd = PackItemImpl.resolveCustomModelData(packItem);
                            if (cmd != null) {
                                return convertItemModelToCustomModelData(item, cmd);
                            }
                        }
                        // The registry is the second source when the cache has no model data for
                        // this key; furniture comes last.
                        packItem = itemRegistry.getByModel(itemModel);
                        if (packItem != null) {
                            Integer cmd = PackItemImpl.resolveCustomModelData(packItem);
                            if (cmd != null) {
                                return convertItemModelToCustomModelData(item, cmd);
                            }
                        }
                        Integer furnitureCmd = itemModelCache.getFurnitureCmdByItemModel(itemModel);
                        if (furnitureCmd != null) {
                            return convertItemModelToCustomModelData(item, furnitureCmd);
                        }
                    }

                    // Reached for newer clients, or when no custom model data could be found.
                    // Layered leather pieces are then given an equippable.
                    PackItem leatherPackItem = itemModelCache.getByItemModel(itemModel);
                    if (leatherPackItem == null && itemRegistry != null) {
                        leatherPackItem = itemRegistry.getByModel(itemModel);
                    }
                    if (leatherPackItem != null
                            && armorPacketRewriterEnabled()
                            && playerVersionCache.clientSupportsEquippable(clientProtocol)
                            && isLeatherArmorWithLayerTextures(leatherPackItem, material)) {
                        String armorId = leatherPackItem.getId();
                        ItemStack out = convertLeatherArmorToEquippable(item, armorId, clientSupportsItemModel);
                        logArmorRewriteFine(player, clientProtocol, "item_model+equippable", material,
                                numericCustomModelDataForRewrite(item, meta).orElse(0), leatherRgb, armorId,
                                resolveLeatherArmorEquipmentAssetKey(item, armorId),
                                clientSupportsItemModel ? armorItemModelKeyForRewrite(armorId) : null);
                        return out;
                    }
                }

                return item;
            } catch (Exception e) {
                // Failures are logged at INFO and the stack as it stands is returned.
                logger.log(Level.INFO,"Exception checking itemModel",e);
            }
        }

        return item;
    }

    private ItemStack convertCmdMatchToItemModel(Player player, ItemStack item, int clientProtocol, Material material, Integer leatherRgb, int customModelData, PackItem packItem) {
        // Layered leather armor always gets an item_model as well, since this path is only taken
        // for clients that support it.
        if (isLeatherArmorWithLayerTextures(packItem, material)) {
            String armorId = packItem.getId();
            ItemStack out = convertLeatherArmorToEquippable(item, armorId, true);
            logArmorRewriteFine(player, clientProtocol, "cmd_item_model+equippable", material, customModelData,
                    leatherRgb, armorId,
                    resolveLeatherArmorEquipmentAssetKey(item, armorId),
                    armorItemModelKeyForRewrite(armorId));
            return out;
        }
        // Any other pack item gets its item_model key with the overlay tag set.
        ItemStack out = convertCustomModelDataToItemModel(item, packItem);
        logArmorRewriteFine(player, clientProtocol, "cmd_item_model", material, customModelData,
                leatherRgb, packItem.getId(), null,
                ItemModelKeyResolver.resolveItemModelKey(packItem));
        return out;
    }

    /**
     * Namespace for the armor's item_model key: the part before a colon, else the registry item's
     * namespace, else vortexpacks. For mypack:ruby it is mypack; for ruby the registry decides.
     */
    private String resolveArmorAssetNamespace(String armorId) {
        if (armorId == null || armorId.isEmpty()) {
            return "vortexpacks";
        }
        int colon = armorId.indexOf(':');
        if (colon >= 0) {
            return armorId.substring(0, colon);
        }
        if (itemRegistry != null) {
            PackItem pi = itemRegistry.getById(armorId);
            if (pi != null) {
                return ItemModelKeyResolver.resolveNamespace(pi);
            }
        }
        return "vortexpacks";
    }

    /**
     * mypack:ruby yields ruby. Ids without a colon are returned whole, and null gives the empty
     * string.
     */
    private static String armorIdPathWithoutNamespace(String armorId) {
        if (armorId == null) {
            return "";
        }
        int c = armorId.indexOf(':');
        return c >= 0 ? armorId.substring(c + 1) : armorId;
    }

    private NamespacedKey armorItemModelKeyForRewrite(String armorId) {
        String ns = resolveArmorAssetNamespace(armorId);
        String path = armorIdPathWithoutNamespace(armorId);
        // The constructor throws on invalid characters. fromString is then tried on the joined
        // string and may yield null.
        try {
            return new NamespacedKey(ns, path);
        } catch (Throwable ignored) {
            return NamespacedKey.fromString(ns + ":" + path);
        }
    }

    /**
     * Resolves the equipment asset key for a leather armor piece from the layer textures of the
     * {@link PackArmor} or {@link PackItem}, falling back to the armor id path.
     */
    private NamespacedKey resolveLeatherArmorEquipmentAssetKey(ItemStack item, String armorId) {
        Material pieceMaterial = item.getType();
        String prefix = null;
        String layer1 = null;
        String layer2 = null;
        String equipmentNsFallback = "vortexpacks";
        // Root used to discover texture files on disk when qualifying layer paths.
        java.io.File mergedScan = mergedPackScanRoot();

        // PackArmor definitions are tried first. The fallback namespace comes from the armor id
        // before its colon, or vortexpacks.
        if (armorManager != null) {
            PackArmor packArmor = armorManager.getById(armorId);
            if (packArmor != null) {
                String fallNs = packArmor.getId() != null && packArmor.getId().contains(":")
                        ? packArmor.getId().split(":", 2)[0] : "vortexpacks";
                equipmentNsFallback = fallNs;
                layer1 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(
                        mergedScan, packArmor.getLayer1Texture(), fallNs);
                layer2 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(
                        mergedScan, packArmor.getLayer2Texture(), fallNs);
                prefix = pickArmorTexturePathForPieceQualified(layer1, layer2, pieceMaterial);
            }
        }
        // Registry items are consulted only when the armor definition gave no prefix.
        if ((prefix == null || prefix.isEmpty()) && itemRegistry != null) {
            PackItem pi = itemRegistry.getById(armorId);
            if (pi != null && pi.getPack() != null) {
                String itemNs = ItemModelKeyResolver.resolveNamespace(pi);
                equipmentNsFallback = itemNs;
                layer1 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(
                        mergedScan, pi.getPack().getLayer1Texture(), itemNs);
                layer2 = ArmorTexturePrefixUtil.qualifyTexturePathWithDiskDiscover(
                        mergedScan, pi.getPack().getLayer2Texture(), itemNs);
                prefix = pickArmorTexturePathForPieceQualified(layer1, layer2, pieceMaterial);
            }
        }
        // The last resort is the armor id path, so mypack:ruby with no textures yields the path
        // ruby.
        if (prefix == null || prefix.isEmpty()) {
            prefix = armorIdPathWithoutNamespace(armorId);
        }
        // The namespace comes from the qualified layer paths when they carry one, else from the
        // fallback chosen above.
        String equipmentNs = ArmorTexturePrefixUtil.deriveEquipmentNamespace(layer1, layer2, equipmentNsFallback);
        try {
            return new NamespacedKey(equipmentNs, prefix);
        } catch (Throwable ignored) {
            return NamespacedKey.fromString(equipmentNs + ":" + prefix);
        }
    }

    /**
     * Uses layer 2 for leggings (when present) and layer 1 otherwise to derive the equipment path;
     * falls back to a prefix derived from both layers.
     */
    private static String pickArmorTexturePathForPieceQualified(String ql1, String ql2, Material pieceMaterial) {
        // Example: LEATHER_LEGGINGS with both layers picks layer 2, while LEATHER_HELMET, or
        // leggings without layer 2, picks layer 1.
        boolean leggings = pieceMaterial.name().endsWith("LEGGINGS");
        String tex = (leggings && ql2 != null) ? ql2 : ql1;
        String p = ArmorTexturePrefixUtil.deriveFromPath(tex);
        if (p == null || p.isEmpty()) {
            p = ArmorTexturePrefixUtil.deriveEquipmentPrefix(ql1, ql2);
        }
        return p;
    }

    /**
     * Requires a layer-1 texture and a leather helmet, chestplate, leggings or boots.
     * LEATHER_HORSE_ARMOR fails the suffix test.
     */
    private static boolean isLeatherArmorWithLayerTextures(PackItem packItem, Material material) {
        if (packItem == null || packItem.getPack() == null || material == null) {
            return false;
        }
        if (packItem.getPack().getLayer1Texture() == null) {
            return false;
        }
        String m = material.name();
        if (!m.startsWith("LEATHER_")) {
            return false;
        }
        return m.endsWith("HELMET") || m.endsWith("CHESTPLATE") || m.endsWith("LEGGINGS") || m.endsWith("BOOTS");
    }

    /**
     * Same material test as isLeatherArmorWithLayerTextures, without the texture requirement; used
     * for the dye-color branch.
     */
    private static boolean isWearableLeatherArmorMaterial(Material material) {
        if (material == null) {
            return false;
        }
        String m = material.name();
        if (!m.startsWith("LEATHER_")) {
            return false;
        }
        return m.endsWith("HELMET") || m.endsWith("CHESTPLATE") || m.endsWith("LEGGINGS") || m.endsWith("BOOTS");
    }

    private ItemStack convertLeatherArmorToEquippable(ItemStack item, String armorId, boolean applyItemModelComponent) {
        // Resolved before the try, so every fallback below reuses the same namespace and path.
        NamespacedKey equipmentAssetKey = resolveLeatherArmorEquipmentAssetKey(item, armorId);
        NamespacedKey itemModelKey = applyItemModelComponent
                ? armorItemModelKeyForRewrite(armorId)
                : null;
        String equipNs = equipmentAssetKey.getNamespace();
        String equipPath = equipmentAssetKey.getKey();

        EquipmentSlot slot = determineSlot(item.getType());
        Key assetKey = Key.key(equipNs, equipPath);

        try {
            ItemStack result = PacketHelper.copyForPacketRewrite(item);
            // An existing equippable keeps all its settings and only gets the new asset id.
            // Otherwise a new one is built for the slot derived from the material.
            Equippable existingEq = result.getData(DataComponentTypes.EQUIPPABLE);
            Equippable builtEq = (existingEq != null
                    ? existingEq.toBuilder().assetId(assetKey)
                    : Equippable.equippable(slot).assetId(assetKey)).build();
            result.setData(DataComponentTypes.EQUIPPABLE, builtEq);
            // The item_model is tagged with the overlay, so the inbound sanitizer removes it when
            // the client sends the stack back.
            if (applyItemModelComponent && itemModelKey != null) {
                result.setData(DataComponentTypes.ITEM_MODEL, itemModelKey);
                ClientModelWireOverlay.setOnItem(result, ClientModelWireOverlay.SYNTHETIC_ITEM_MODEL);
            }
            return result;
        } catch (Throwable e) {
            ItemMeta sourceMeta = item.getItemMeta();
            if (sourceMeta != null) {
                try {
                    // ItemMeta fallback, applied to a copy of the stack.
                    ItemStack result = PacketHelper.copyForPacketRewrite(item);
                    ItemMeta wm = result.getItemMeta();
                    if (wm == null) {
                        return PacketHelper.copyForPacketRewrite(item);
                    }
                    EquippableComponent eq = wm.getEquippable();
                    eq.setModel(equipmentAssetKey);
                    eq.setSlot(slot);
                    wm.setEquippable(eq);
                    if (applyItemModelComponent && itemModelKey != null) {
                        try {
                            wm.setItemModel(itemModelKey);
                        } catch (Throwable ignored) {}
                    }
                    result.setItemMeta(wm);
                    if (applyItemModelComponent && itemModelKey != null) {
                        ClientModelWireOverlay.setOnItem(result, ClientModelWireOverlay.SYNTHETIC_ITEM_MODEL);
                    }
                    return result;
                } catch (Throwable ignored) {}
            }

            if (!MinecraftVersion.getCurrentVersion().isAtLeast(new MinecraftVersion(1, 20, 5))) {
                ItemStack cloned = PacketHelper.copyForPacketRewrite(item);
                return convertLeatherArmorToEquippableLegacyNbt(cloned, equipNs + ":" + equipPath);
            }
            return PacketHelper.copyForPacketRewrite(item);
        }
    }

    /**
     * Non-armor materials fall back to CHEST.
     */
    private EquipmentSlot determineSlot(Material material) {
        String name = material.name();
        if (name.endsWith("HELMET")) return EquipmentSlot.HEAD;
        if (name.endsWith("CHESTPLATE")) return EquipmentSlot.CHEST;
        if (name.endsWith("LEGGINGS")) return EquipmentSlot.LEGS;
        if (name.endsWith("BOOTS")) return EquipmentSlot.FEET;
        return EquipmentSlot.CHEST;
    }

    private ItemStack convertLeatherArmorToEquippableLegacyNbt(ItemStack cloned, String armorId) {
        // Ids without a namespace get vortexpacks:, so ruby becomes vortexpacks:ruby. The same id
        // is written to both model and asset_id.
        String assetId = armorId.contains(":") ? armorId : "vortexpacks:" + armorId;
        String materialName = cloned.getType().name();

        String slot = "chest";
        if (materialName.endsWith("HELMET")) slot = "head";
        else if (materialName.endsWith("LEGGINGS")) slot = "legs";
        else if (materialName.endsWith("BOOTS")) slot = "feet";

        try {
            // The equippable compound goes under a components compound, which is created when
            // absent. NBT failures leave the copy as it was.
            NbtCompound compound = NbtFactory.asCompound(NbtFactory.fromItemTag(cloned));
            NbtCompound components = compound.getCompound("components");
            if (components == null) {
                components = NbtFactory.ofCompound("components");
                compound.put("components", components);
            }
            NbtCompound equippable = NbtFactory.ofCompound("minecraft:equippable");
            equippable.put("model", assetId);
            equippable.put("asset_id", assetId);
            equippable.put("slot", slot);

            components.put("minecraft:equippable", equippable);
            NbtFactory.setItemTag(cloned, compound);
        } catch (Exception ignored) {
        }

        return cloned;
    }

    private ItemStack convertItemModelToCustomModelData(ItemStack item, Integer modelData) {
        // Sets custom model data on a new stack, removes item_model so only the model data
        // describes the model, and tags the overlay for inbound stripping.
        ItemStack result = PacketHelper.buildWithModifiedMeta(item, meta -> {
            try {
                meta.setCustomModelData(modelData);
            } catch (Throwable ignored) {}
        });
        result = PacketHelper.copyWithoutItemModelComponent(result);
        ClientModelWireOverlay.setOnItem(result, ClientModelWireOverlay.SYNTHETIC_CUSTOM_MODEL_DATA);
        return result;
    }

    /**
     * True when this {@code item_model} key belongs to a cached pack item, furniture entry or registry item.
     */
    private boolean isPackManagedItemModel(NamespacedKey itemModel) {
        // A key counts as pack-managed if any of three sources knows it: cached pack items, cached
        // furniture, or the registry.
        if (itemModel == null) {
            return false;
        }
        if (itemModelCache.getByItemModel(itemModel) != null) {
            return true;
        }
        if (itemModelCache.getFurnitureCmdByItemModel(itemModel) != null) {
            return true;
        }
        return itemRegistry != null && itemRegistry.getByModel(itemModel) != null;
    }

    /**
     * Sets {@link ItemMeta#setItemModel} on a wire clone and tags or clears the wire overlay.
     */
    private ItemStack applyItemModelKey(ItemStack item, NamespacedKey key, boolean tagWireOverlay) {
        // A null key, as fromString may return, yields a plain copy whose overlay state stays as
        // the copy had it.
        if (key == null) {
            return PacketHelper.copyForPacketRewrite(item);
        }
        ItemStack result = PacketHelper.buildWithModifiedMeta(item, meta -> {
            try {
                meta.setItemModel(key);
            } catch (Throwable ignored) {}
        });
        // Tagging lets sanitizeInboundItemStack strip the key later; clearing keeps a stale tag
        // from surviving on a re-rewritten stack.
        if (tagWireOverlay) {
            ClientModelWireOverlay.setOnItem(result, ClientModelWireOverlay.SYNTHETIC_ITEM_MODEL);
        } else {
            ClientModelWireOverlay.clearFromItem(result);
        }
        return result;
    }

    private ItemStack convertCustomModelDataToItemModel(ItemStack item, PackItem packItem) {
        return convertCustomModelDataToItemModel(item, packItem, true);
    }

    /**
     * @param tagWireOverlay set {@link ClientModelWireOverlay} on the result; if false, clears it.
     */
    private ItemStack convertCustomModelDataToItemModel(ItemStack item, PackItem packItem, boolean tagWireOverlay) {
        String modelKeyStr = ItemModelKeyResolver.resolveItemModelKeyString(packItem);
        if (modelKeyStr == null) {
            return PacketHelper.copyForPacketRewrite(item);
        }
        // Keys without a namespace are treated as minecraft:, so ruby_sword becomes
        // minecraft:ruby_sword.
        String namespaced = modelKeyStr.contains(":") ? modelKeyStr : "minecraft:" + modelKeyStr;
        return applyItemModelKey(item, NamespacedKey.fromString(namespaced), tagWireOverlay);
    }

    private ItemStack convertBlockCustomModelDataToItemModel(ItemStack item, String blockId) {
        return convertBlockCustomModelDataToItemModel(item, blockId, true);
    }

    private ItemStack convertBlockCustomModelDataToItemModel(ItemStack item, String blockId, boolean tagWireOverlay) {
        // Block ids without a namespace get vortexpacks:, so ruby_ore becomes
        // vortexpacks:ruby_ore.
        String namespaced = blockId.contains(":") ? blockId : "vortexpacks:" + blockId;
        return applyItemModelKey(item, NamespacedKey.fromString(namespaced), tagWireOverlay);
    }

    private ItemStack convertFurnitureCustomModelDataToItemModel(ItemStack item, NamespacedKey furnitureItemModel) {
        return convertFurnitureCustomModelDataToItemModel(item, furnitureItemModel, true);
    }

    private ItemStack convertFurnitureCustomModelDataToItemModel(ItemStack item, NamespacedKey furnitureItemModel, boolean tagWireOverlay) {
        // Round-trips the key through its string form before applying it; a null from fromString
        // leads to a plain copy.
        NamespacedKey key = NamespacedKey.fromString(furnitureItemModel.getNamespace() + ":" + furnitureItemModel.getKey());
        return applyItemModelKey(item, key, tagWireOverlay);
    }
}
