/*
 * Checks the heuristic score and its labels without loading the plugin. Breaks are written
 * straight into StatsManager's static deques under random ids. Then calculateSuspicionScore and
 * classifySuspicion are called statically: once to rank a straight ore tunnel above a winding cave
 * path, and once to pin the label boundaries.
 */
package org.fenbevo.deepGuardXray.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Material;
import org.fenbevo.deepGuardXray.managers.StatsManager;
import org.fenbevo.deepGuardXray.managers.StatsManager.BlockBreakRecord;
import org.junit.jupiter.api.Test;

class MiningPatternAnalyzerTest {
    private static final Material[] CAVE_BLOCKS = {
            Material.STONE, Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF, Material.DEEPSLATE
    };

    @Test
    void straightTunnelFromOreToOreScoresAboveWindingCavePath() {
        UUID tunneller = UUID.randomUUID();
        UUID caver = UUID.randomUUID();
        int x = 0, y = 20, z = 0;
        for (int i = 0; i < 100; i++) {
            // A diamond every 20 blocks of a straight tunnel, one break a second.
            Material ore = i % 20 == 19 ? Material.DEEPSLATE_DIAMOND_ORE : Material.DEEPSLATE;
            // Diamonds fall at i = 19, 39, 59, 79 and 99, all at y = -50, with a constant yaw of
            // 90.
            StatsManager.getRecentBreaks(tunneller).add(new BlockBreakRecord(ore, i, -50, 0, 90, 0, i * 1000L));
            // Neighbouring blocks that turn and step up and down, an iron ore now and then.
            if (i % 8 < 4) x++;
            else if (i % 8 == 4) y += (i / 8) % 2 == 0 ? 1 : -1;
            else z += (i / 16) % 2 == 0 ? 1 : -1;
            // Iron ore falls at i = 16, 33, 50, 67 and 84; the other blocks cycle through the six
            // cave types by i % 6.
            Material block = i % 17 == 16 ? Material.IRON_ORE : CAVE_BLOCKS[i % CAVE_BLOCKS.length];
            // The yaw turns 3 degrees per break, and the gap between breaks i and i + 1 is 1000 +
            // 2i + 1 ms, so the pace keeps slowing, from 1001 to 1197 ms.
            StatsManager.getRecentBreaks(caver).add(new BlockBreakRecord(block, x, y, z, i * 3, 10, i * 1000L + i * i));
        }

        double tunnelScore = MiningPatternAnalyzer.calculateSuspicionScore(tunneller);
        double caveScore = MiningPatternAnalyzer.calculateSuspicionScore(caver);
        // Both scores go into the failure message so that a wrong order can be read.
        assertTrue(tunnelScore > caveScore, tunnelScore + " <= " + caveScore);
        assertEquals("Highly Suspicious", MiningPatternAnalyzer.classifySuspicion(tunnelScore));
        assertEquals("Normal", MiningPatternAnalyzer.classifySuspicion(caveScore));
    }

    @Test
    void classificationThresholdsAreExclusive() {
        // Both boundaries are exclusive: 10.0 is still "Normal", 20.0 is still "Suspicious", and
        // anything above 20 is "Highly Suspicious".
        assertEquals("Normal", MiningPatternAnalyzer.classifySuspicion(10.0));
        assertEquals("Suspicious", MiningPatternAnalyzer.classifySuspicion(10.01));
        assertEquals("Suspicious", MiningPatternAnalyzer.classifySuspicion(20.0));
        assertEquals("Highly Suspicious", MiningPatternAnalyzer.classifySuspicion(20.01));
    }
}
