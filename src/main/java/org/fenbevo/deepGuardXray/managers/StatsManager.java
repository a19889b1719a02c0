package org.fenbevo.deepGuardXray.managers;

import java.util.Deque;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Records each player's recent block breaks for the mining analysis.
 */
public class StatsManager implements Listener {

    // The ML analysis reads a window of the last 100 breaks; nothing reads further back.
    private static final int MAX_RECENT_BREAKS = 100;

    public static final Set<Material> trackedOres = EnumSet.of(
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE,
            Material.ANCIENT_DEBRIS
    );

    private static final Map<UUID, Deque<BlockBreakRecord>> recentBreaks = new ConcurrentHashMap<>();

    /**
     * Gets a player's most recent block breaks, oldest first.
     *
     * @param playerId UUID of the player.
     * @return The player's breaks; empty if the player has broken none.
     */
    public static Deque<BlockBreakRecord> getRecentBreaks(UUID playerId) {
        return recentBreaks.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Location location = event.getPlayer().getLocation();
        Deque<BlockBreakRecord> breaks = getRecentBreaks(event.getPlayer().getUniqueId());

        breaks.addLast(new BlockBreakRecord(block.getType(), block.getX(), block.getY(), block.getZ(),
                location.getYaw(), location.getPitch(), System.currentTimeMillis()));
        while (breaks.size() > MAX_RECENT_BREAKS) {
            breaks.pollFirst();
        }
    }

    /**
     * One broken block: its type and position, where the player looked, and when (milliseconds).
     */
    public static class BlockBreakRecord {
        public final Material type;
        public final int x;
        public final int y;
        public final int z;
        public final float yaw;
        public final float pitch;
        public final long timestamp;

        public BlockBreakRecord(Material type, int x, int y, int z, float yaw, float pitch, long timestamp) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.timestamp = timestamp;
        }
    }
}
