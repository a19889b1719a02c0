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
        analyzer = new MLMiningAnalyzer(new Server().loadPlugin(pluginsFolder.toFile()));
    }

    @Test
    void freshModelScoresTheWeightedAverageOfTheNineFeatures() {
        UUID player = UUID.randomUUID();
        Deque<BlockBreakRecord> breaks = StatsManager.getRecentBreaks(player);
        for (int i = 0; i < 100; i++) {
            // Along x at y = 12 with one jump of 3 blocks after x = 49; an iron ore every 10th break;
            // the yaw swings across north (350 and 10); break i at i * i ms.
            Material type = i % 10 == 9 ? Material.IRON_ORE : Material.STONE;
            breaks.add(new BlockBreakRecord(type, i < 50 ? i : i + 2, 12, 0, i % 2 == 0 ? 350 : 10, 30, (long) i * i));
        }

        double avgDistanceBetweenOres = 92.0 / 9; // eight gaps of 10 and one of 12
        double straightness = 1.0;                // 101 blocks apart, 101 blocks walked
        double avgTimeBetweenOres = 1080;         // gaps of 280, 480, ..., 1880 ms
        double timeVariance = 800000.0 / 3;       // 200² × (9² − 1) / 12
        double blockTypeRatio = 0.02;             // 2 types in 100 breaks
        double oreDiscoveryRate = 0.1;
        double avgOrientationChange = 10;         // (0 + 20) / 2 each step
        double nonAdjacentRatio = 1.0 / 99;
        double averageDepth = 12;
        double expected = (2.0 * avgDistanceBetweenOres + 3.0 * straightness + 1.0 * avgTimeBetweenOres
                + 1.5 * timeVariance + 2.0 * blockTypeRatio + 2.5 * oreDiscoveryRate
                + 1.0 * avgOrientationChange + 2.0 * nonAdjacentRatio + 0.5 * averageDepth) / 15.5;
        assertEquals(expected, analyzer.analyzePlayer(player), 1e-6);
    }

    /** A straight tunnel at y = -50 with an ore every oreEvery blocks and msPerBlock between breaks. */
    private UUID miner(int oreEvery, long msPerBlock) {
        UUID player = UUID.randomUUID();
        for (int i = 0; i < 100; i++) {
            Material type = i % oreEvery == 0 ? Material.DIAMOND_ORE : Material.DEEPSLATE;
            StatsManager.getRecentBreaks(player).add(new BlockBreakRecord(type, i, -50, 0, 0, 0, i * msPerBlock));
        }
        analyzer.analyzePlayer(player);
        return player;
    }

    @Test
    void afterFlagsAPlayerMiningLikeTheCheatersScoresHigher() {
        for (int i = 0; i < 3; i++) {
            analyzer.flagPlayer(miner(3 + i, 100), true);
            analyzer.flagPlayer(miner(25 + i, 1000), false);
        }

        double cheaterLike = analyzer.analyzePlayer(miner(4, 110));
        double honestLike = analyzer.analyzePlayer(miner(26, 1100));
        assertTrue(cheaterLike > honestLike, cheaterLike + " <= " + honestLike);
    }
}
