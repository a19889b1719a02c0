/*
 * Starts the plugin the way a server does and feeds it breaks as events. Server.loadPlugin reads
 * plugin.yml, creates the main class, gives it the data folder pluginsFolder/DeepGuardXray and
 * enables it. From then on, each breakBlock call reaches StatsManager through the plugin manager,
 * and the test reads results back through MiningPatternAnalyzer's static methods. The plugin's log
 * is captured by name so that model loading and saving can be checked. The recorded breaks and the
 * analysis state are static and outlive each test, so every test uses its own random player and
 * loads the plugin again before acting.
 */
package org.fenbevo.deepGuardXray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.fenbevo.deepGuardXray.managers.StatsManager;
import org.fenbevo.deepGuardXray.managers.StatsManager.BlockBreakRecord;
import org.fenbevo.deepGuardXray.utils.MiningPatternAnalyzer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the server loads it from plugin.yml, with breaks delivered as events. */
class DeepGuardXrayTest {
    @TempDir
    Path pluginsFolder;

    /**
     * JavaPlugin.init names the plugin logger after the data folder, which is "DeepGuardXray"
     * here, so a handler on this name sees everything the plugin logs.
     */
    private final Logger pluginLogger = Logger.getLogger("DeepGuardXray");
    private final List<String> logMessages = new ArrayList<>();
    /**
     * Only the raw message text is kept, so the assertions compare against the unformatted strings
     * the plugin passes to its logger.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logMessages.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Each test gets its own Server, so its plugin manager holds only the listener registered by
     * this test's load, and each break is recorded once.
     */
    private final Server server = new Server();
    /**
     * StatsManager keeps breaks in a static map that survives across tests, so a fresh id keeps
     * other tests' breaks out of this player's history.
     */
    private final UUID player = UUID.randomUUID();

    @BeforeEach
    void listenToPluginLog() {
        // The logger is shared by every test, so the handler is attached per test and removed in
        // stopListening; otherwise earlier tests' lists would keep collecting messages.
        pluginLogger.addHandler(logHandler);
    }

    @AfterEach
    void stopListening() {
        pluginLogger.removeHandler(logHandler);
    }

    private void breakBlock(Material type, int x, int y, int z, float yaw, float pitch) {
        // StatsManager takes yaw and pitch from the player's Location, so these arguments become
        // the record's camera angles.
        Player breaker = new Player(player, new Location(yaw, pitch));
        server.getPluginManager().callEvent(new BlockBreakEvent(new Block(type, x, y, z), breaker));
    }

    /** A straight tunnel along x at y = 30 with a diamond ore every 20 blocks, each above y = 16. */
    private void digTunnel(int from, int to) {
        for (int i = from; i < to; i++) {
            // Diamonds land at x = 19, 39, 59, 79 and 99, and every block sits at y = 30. Split
            // calls such as (0, 9) then (9, 100) continue the same tunnel without repeating a
            // block.
            breakBlock(i % 20 == 19 ? Material.DIAMOND_ORE : Material.STONE, i, 30, 0, 0, 0);
        }
    }

    @Test
    void startCreatesDataFolderAndModelAndRecordsBreaks() throws Exception {
        JavaPlugin plugin = server.loadPlugin(pluginsFolder.toFile());

        assertInstanceOf(DeepGuardXray.class, plugin);
        assertTrue(plugin.getDataFolder().isDirectory());
        // The temporary folder starts empty, so no saved model exists and a new one is created.
        assertTrue(logMessages.contains("Created new ML model"));
        breakBlock(Material.STONE, 1, 2, 3, 0, 0);
        // One break delivered as an event gives exactly one record.
        assertEquals(1, StatsManager.getRecentBreaks(player).size());
    }

    @Test
    void startFallsBackToFreshModelWhenSavedModelIsCorrupt() throws Exception {
        File dataFolder = pluginsFolder.resolve("DeepGuardXray").toFile();
        dataFolder.mkdirs();
        // A file that is not a serialized model is written where the plugin looks for its saved
        // model, before the plugin starts.
        Files.writeString(new File(dataFolder, "ml_model.ser").toPath(), "not a model");

        server.loadPlugin(pluginsFolder.toFile());

        // The test fixes only the start of this message.
        assertTrue(logMessages.stream().anyMatch(m -> m.startsWith("Failed to load ML model")));
        digTunnel(0, 100);
        // Even after the fallback, the fresh model still scores a full 100-break tunnel.
        assertEquals("Highly Suspicious", MiningPatternAnalyzer.analyzeMiningPattern(player));
    }

    @Test
    void breaksAreRecordedOldestFirstAndOnlyTheLastHundredKept() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        long before = System.currentTimeMillis();
        // This loop makes 101 breaks, i = 0 to 100; the 100-record cap drops the first one, at x =
        // 0.
        for (int i = 0; i <= 100; i++) {
            breakBlock(i == 100 ? Material.DIAMOND_ORE : Material.STONE, i, -12, -i, 90f + i, -10f);
        }
        long after = System.currentTimeMillis();

        Deque<BlockBreakRecord> breaks = StatsManager.getRecentBreaks(player);
        assertEquals(100, breaks.size());
        assertEquals(1, breaks.getFirst().x);
        BlockBreakRecord last = breaks.getLast();
        assertEquals(Material.DIAMOND_ORE, last.type);
        assertEquals(List.of(100, -12, -100), List.of(last.x, last.y, last.z));
        // The yaw of the last break is 90 + 100.
        assertEquals(190f, last.yaw);
        assertEquals(-10f, last.pitch);
        // The timestamp is taken when the event is handled, so it must fall between the two clock
        // readings.
        assertTrue(last.timestamp >= before && last.timestamp <= after);
    }

    @Test
    void analyzeMiningPatternLabelsAPlayerAndKeepsTheTrend() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        digTunnel(0, 9);
        // With only 9 breaks the player is still labelled "Normal"; detailedAnalysis below shows
        // that 9 breaks counts as not enough data.
        assertEquals("Normal", MiningPatternAnalyzer.analyzeMiningPattern(player));

        digTunnel(9, 100);
        assertEquals("Highly Suspicious", MiningPatternAnalyzer.analyzeMiningPattern(player));
        // Both analyses went into the history.
        assertEquals(2, ((List<?>) MiningPatternAnalyzer.getDetailedAnalysis(player).get("suspicionHistory")).size());
    }

    @Test
    void suspicionHistoryKeepsTheLastTenScores() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        digTunnel(0, 100);
        // 100 breaks plus 12 analyses make 12 scores, of which only the newest 10 are kept.
        for (int i = 0; i < 12; i++) {
            MiningPatternAnalyzer.analyzeMiningPattern(player);
        }

        assertEquals(10, ((List<?>) MiningPatternAnalyzer.getDetailedAnalysis(player).get("suspicionHistory")).size());
    }

    @Test
    void diamondsAboveY16ScoreHighlySuspicious() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        // Every fourth of 20 blocks at y = 30 is a diamond ore: each adds 5 to the score.
        for (int i = 0; i < 20; i++) {
            // Diamonds fall at i = 3, 7, 11, 15 and 19, which gives 5 × 5 = 25, above the 20 that
            // separates "Highly Suspicious".
            breakBlock(i % 4 == 3 ? Material.DIAMOND_ORE : Material.STONE, i, 30, 0, 0, 0);
        }

        double score = MiningPatternAnalyzer.calculateSuspicionScore(player);
        assertTrue(score >= 25, "score " + score);
        assertEquals("Highly Suspicious", MiningPatternAnalyzer.classifySuspicion(score));
    }

    @Test
    void detailedAnalysisGivesEveryScoreOrNotEnoughData() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        digTunnel(0, 9);
        // 9 breaks are one short of a report, while 20 below are enough.
        assertEquals(Map.of("error", "Not enough mining data"), MiningPatternAnalyzer.getDetailedAnalysis(player));

        digTunnel(9, 20);
        Map<String, Object> report = MiningPatternAnalyzer.getDetailedAnalysis(player);
        // The key set must match exactly, and it has no suspicionHistory. This player was never
        // passed to analyzeMiningPattern, while the trend tests above read that key after such
        // calls.
        assertEquals("Branch Mining", report.get("miningStyle"));
        assertEquals(Set.of("miningStyle", "straightnessScore", "oreDistanceScore", "blockVarietyScore",
                "timeVarianceScore", "adjacencyScore", "orientationScore", "heuristicTotalScore",
                "mlProbability", "combinedScore"), report.keySet());
    }

    @Test
    void switchedOffAnalysisAnswersDisabled() throws Exception {
        server.loadPlugin(pluginsFolder.toFile());
        digTunnel(0, 20);
        // The switch is static and shared by all tests, so the finally block turns it back on
        // whatever the assertions do.
        MiningPatternAnalyzer.setMLAnalysisEnabled(false);
        try {
            assertEquals(false, MiningPatternAnalyzer.isMLAnalysisEnabled());
            assertEquals("Analysis Disabled", MiningPatternAnalyzer.analyzeMiningPattern(player));
            assertEquals(Map.of("mlDisabled", true, "miningStyle", "Analysis Disabled"),
                    MiningPatternAnalyzer.getDetailedAnalysis(player));
        } finally {
            MiningPatternAnalyzer.setMLAnalysisEnabled(true);
        }
        // Once switched on again, the same player gets a real label.
        assertNotEquals("Analysis Disabled", MiningPatternAnalyzer.analyzeMiningPattern(player));
    }

    @Test
    void flaggedPlayerIsSavedAndLearnedAgainOnNextStart() throws Exception {
        JavaPlugin plugin = server.loadPlugin(pluginsFolder.toFile());
        digTunnel(0, 100);
        // The player is analyzed before being flagged, and the flag writes ml_model.ser into the
        // data folder.
        MiningPatternAnalyzer.analyzeMiningPattern(player);
        MiningPatternAnalyzer.flagPlayerForLearning(player, true);
        assertTrue(new File(plugin.getDataFolder(), "ml_model.ser").isFile());

        // Loading on a second Server stands for a restart: a new plugin instance on the same data
        // folder.
        new Server().loadPlugin(pluginsFolder.toFile());

        assertTrue(logMessages.contains("Loaded ML model from file"));
        // The one learned example, labelled cheating, is the player's only neighbour.
        assertEquals(1.0, MiningPatternAnalyzer.getDetailedAnalysis(player).get("mlProbability"));
    }
}
