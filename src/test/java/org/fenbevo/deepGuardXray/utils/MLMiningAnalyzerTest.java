/*
 * Tests MLMiningAnalyzer on its own. The analyzer is built on a plugin freshly loaded into an
 * empty temporary folder, so each test starts with a new model. Breaks are added straight to
 * StatsManager's deque, without events. One test checks the untrained score against a
 * hand-computed weighted average of nine features; the other flags example miners and compares two
 * players by relative score.
 */
package org.fenbevo.deepGuardXray.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Deque;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.fenbevo.deepGuardXray.managers.StatsManager;
import org.fenbevo.deepGuardXray.managers.StatsManager.BlockBreakRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MLMiningAnalyzerTest {
    @TempDir
    Path pluginsFolder;

    private MLMiningAnalyzer analyzer;

    @BeforeEach
    void freshModel() throws Exception {
        // Loading the plugin also runs the plugin's own initialization; the analyzer under test is
        // a separate instance on the same plugin.
        analyzer = new MLMiningAnalyzer(new Server().loadPlugin(pluginsFolder.toFile()));
    }

    @Test
    void freshModelScoresTheWeightedAverageOfTheNineFeaturesClampedToOne() {
        UUID player = UUID.randomUUID();
        Deque<BlockBreakRecord> breaks = StatsManager.getRecentBreaks(player);
        for (int i = 0; i < 100; i++) {
            // Along x at y = 64 with one jump of 3 blocks after x = 49; an iron ore every 10th break;
            // the yaw swings across north (359.5 and 0.5); break i at i / 20 ms.
            Material type = i % 10 == 9 ? Material.IRON_ORE : Material.STONE;
            // The timestamp i / 20 is integer division, so break i gets 0 to 4 ms.
            breaks.add(new BlockBreakRecord(type, i < 50 ? i : i + 2, 64, 0, i % 2 == 0 ? 359.5f : 0.5f, 30, i / 20));
        }

        double avgDistanceBetweenOres = 1.0;      // 92 / 9 blocks, clamped to 1
        double straightness = 1.0;                // 101 blocks apart, 101 blocks walked
        double avgTimeBetweenOres = 4.0 / 9;      // gaps of 0, 1, 0, 1, 0, 1, 0, 1, 0 ms
        double timeVariance = 20.0 / 81;          // (5 × (4/9)² + 4 × (5/9)²) / 9
        double blockTypeRatio = 0.02;             // 2 types in 100 breaks
        double oreDiscoveryRate = 0.1;
        double avgOrientationChange = 0.5;        // (0 + 1) / 2 each step
        double nonAdjacentRatio = 1.0 / 99;
        double averageDepth = 1.0;                // 64, clamped to 1
        // The weights 2 + 3 + 1 + 1.5 + 2 + 2.5 + 1 + 2 + 0.5 add up to 15.5, so with every
        // feature at most 1 the result is at most 1. Here it comes to 7.125 / 15.5 ≈ 0.4597.
        double expected = (2.0 * avgDistanceBetweenOres + 3.0 * straightness + 1.0 * avgTimeBetweenOres
                + 1.5 * timeVariance + 2.0 * blockTypeRatio + 2.5 * oreDiscoveryRate
                + 1.0 * avgOrientationChange + 2.0 * nonAdjacentRatio + 0.5 * averageDepth) / 15.5;
        assertEquals(expected, analyzer.analyzePlayer(player), 1e-6);
    }

    /** A straight tunnel at y = -50 with an ore every oreEvery blocks and msPerBlock between breaks. */
    private UUID miner(int oreEvery, long msPerBlock) {
        UUID player = UUID.randomUUID();
        for (int i = 0; i < 100; i++) {
            // i = 0 is always an ore, so with oreEvery 3 there are 34 diamonds and with 25 there
            // are 4.
            Material type = i % oreEvery == 0 ? Material.DIAMOND_ORE : Material.DEEPSLATE;
            StatsManager.getRecentBreaks(player).add(new BlockBreakRecord(type, i, -50, 0, 0, 0, i * msPerBlock));
        }
        // Each miner is analyzed once before being returned, so every player passed to flagPlayer
        // has already been analyzed.
        analyzer.analyzePlayer(player);
        return player;
    }

    @Test
    void afterFlagsAPlayerMiningLikeTheCheatersScoresHigher() {
        for (int i = 0; i < 3; i++) {
            // The cheaters find an ore every 3 to 5 blocks at 100 ms per block; the honest miners
            // find one every 25 to 27 blocks at 1000 ms per block.
            analyzer.flagPlayer(miner(3 + i, 100), true);
            analyzer.flagPlayer(miner(25 + i, 1000), false);
        }

        // Both test players sit between the flagged examples (ore every 4 at 110 ms and every 26
        // at 1100 ms), so only their order is asserted, not their values.
        double cheaterLike = analyzer.analyzePlayer(miner(4, 110));
        double honestLike = analyzer.analyzePlayer(miner(26, 1100));
        assertTrue(cheaterLike > honestLike, cheaterLike + " <= " + honestLike);
    }
}
