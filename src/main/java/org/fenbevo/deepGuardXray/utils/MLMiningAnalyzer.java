/*
 * Scores a player's recent mining pattern between 0 and 1 and learns from verdicts passed in
 * later. analyzePlayer pulls the player's recent block breaks from StatsManager, turns them into
 * nine numeric features, caches them per player and asks the model for a score. flagPlayer takes
 * the cached features with a verdict, stores them in the model as a labelled example and writes
 * the whole model to ml_model.ser in the plugin data folder. Until the model holds any example it
 * scores by a weighted heuristic; after that it scores by a vote among the nearest stored
 * examples.
 */
package org.fenbevo.deepGuardXray.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;
import org.fenbevo.deepGuardXray.managers.StatsManager;
import org.fenbevo.deepGuardXray.managers.StatsManager.BlockBreakRecord;

public class MLMiningAnalyzer {
    private final JavaPlugin plugin;
    /**
     * Holds the latest features per player, replaced on every analysis that has enough breaks;
     * flagPlayer reads only from here, so a player must have been analysed before a verdict has
     * any effect.
     */
    private final Map<UUID, PlayerFeatures> playerFeaturesMap;
    private final String MODEL_FILE = "ml_model.ser";
    private MLModel model;
    private final int FEATURE_WINDOW_SIZE = 100;
    private final double CHEATING_THRESHOLD = 0.75;

    public MLMiningAnalyzer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playerFeaturesMap = new ConcurrentHashMap<>();
        // Every path in loadOrCreateModel assigns a model, so model is never null once
        // construction finishes.
        loadOrCreateModel();
    }

    public double analyzePlayer(UUID playerId) {
        Deque<BlockBreakRecord> breaks = StatsManager.getRecentBreaks(playerId);
        // With fewer than 100 recent breaks the method returns 0.0 and leaves the cache and model
        // untouched; it also guarantees that the per-break ratios below never divide by zero.
        if (breaks.size() < FEATURE_WINDOW_SIZE) return 0.0;

        PlayerFeatures features = extractFeatures(playerId, breaks);
        playerFeaturesMap.put(playerId, features);

        return model.predict(features);
    }

    private PlayerFeatures extractFeatures(UUID playerId, Deque<BlockBreakRecord> breaks) {
        // Each feature method reads this one indexed snapshot.
        List<BlockBreakRecord> breaksList = new ArrayList<>(breaks);
        // A fresh object is built on every analysis, so a training example that already holds an
        // earlier instance keeps its values.
        PlayerFeatures features = new PlayerFeatures();

        features.avgDistanceBetweenOres = calculateAvgDistanceBetweenOres(breaksList);
        features.straightnessScore = calculateStraightnessScore(breaksList);
        features.avgTimeBetweenOres = calculateAvgTimeBetweenOres(breaksList);
        features.timeVariance = calculateTimeVariance(breaksList);
        features.blockTypeRatio = calculateBlockTypeRatio(breaksList);
        features.oreDiscoveryRate = calculateOreDiscoveryRate(breaksList);
        features.avgOrientationChange = calculateAvgOrientationChange(breaksList);
        features.nonAdjacentRatio = calculateNonAdjacentRatio(breaksList);
        features.averageDepth = calculateAverageDepth(breaksList);

        return features;
    }

    public void flagPlayer(UUID playerId, boolean isCheating) {
        PlayerFeatures features = playerFeaturesMap.get(playerId);
        if (features == null) return;

        model.learn(features, isCheating);
        saveModel();
    }

    private void loadOrCreateModel() {
        File modelFile = new File(plugin.getDataFolder(), MODEL_FILE);
        if (modelFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(
                    new FileInputStream(modelFile))) {
                // A wrong class or an unreadable file also lands in the catch below, and the fresh
                // in-memory model then replaces the old file's contents at the next save.
                model = (MLModel) in.readObject();
                plugin.getLogger().info("Loaded ML model from file");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load ML model: " + e.getMessage());
                model = new MLModel();
            }
        } else {
            model = new MLModel();
            plugin.getLogger().info("Created new ML model");
        }
    }

    private void saveModel() {
        File modelFile = new File(plugin.getDataFolder(), MODEL_FILE);
        // Rewrites the whole file, including every training example, after each verdict.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(modelFile))) {
            out.writeObject(model);
            plugin.getLogger().info("Saved ML model to file");
        } catch (IOException e) {
            // On failure the new example lives only in memory until the plugin stops.
            plugin.getLogger().warning("Failed to save ML model: " + e.getMessage());
        }
    }

    // Feature calculation methods
    private double calculateAvgDistanceBetweenOres(List<BlockBreakRecord> breaks) {
        // Distances are taken between consecutive ores in break order; ores at (0,10,0), (3,10,4)
        // and (3,10,4) give steps of 5 and 0, so the average is 2.5.
        List<BlockBreakRecord> ores = getOreBreaks(breaks);
        if (ores.size() < 2) return 0.0;

        double totalDistance = 0.0;
        for (int i = 1; i < ores.size(); i++) {
            BlockBreakRecord prev = ores.get(i - 1);
            BlockBreakRecord curr = ores.get(i);
            double dx = curr.x - prev.x;
            double dy = curr.y - prev.y;
            double dz = curr.z - prev.z;
            totalDistance += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return totalDistance / (ores.size() - 1);
    }

    private double calculateStraightnessScore(List<BlockBreakRecord> breaks) {
        return MiningPatternAnalyzer.computeOverallStraightness(breaks);
    }

    private double calculateAvgTimeBetweenOres(List<BlockBreakRecord> breaks) {
        return getOreTimeIntervals(breaks).stream()
                .mapToLong(Long::longValue)
                .average()
                .orElse(0.0);
    }

    private double calculateTimeVariance(List<BlockBreakRecord> breaks) {
        List<Long> intervals = getOreTimeIntervals(breaks);
        // This is the population variance of the gaps: intervals 100 and 300 give mean 200 and
        // variance 10000; fewer than two ores leaves the list empty and yields 0.0.
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);
        return intervals.stream()
                .mapToDouble(interval -> Math.pow(interval - mean, 2))
                .average()
                .orElse(0.0);
    }

    private double calculateBlockTypeRatio(List<BlockBreakRecord> breaks) {
        return MiningPatternAnalyzer.calculateBlockTypeVariety(breaks);
    }

    private double calculateOreDiscoveryRate(List<BlockBreakRecord> breaks) {
        // Falls between 0 and 1; 5 ores among 100 breaks give 0.05.
        return (double) getOreBreaks(breaks).size() / breaks.size();
    }

    private double calculateAvgOrientationChange(List<BlockBreakRecord> breaks) {
        double totalDelta = 0.0;
        for (int i = 1; i < breaks.size(); i++) {
            double deltaPitch = Math.abs(breaks.get(i).pitch - breaks.get(i - 1).pitch);
            double deltaYaw = Math.abs(breaks.get(i).yaw - breaks.get(i - 1).yaw);
            // Yaw wraps at 360 degrees: 350 to 10 is a turn of 20.
            if (deltaYaw > 180) deltaYaw = 360 - deltaYaw;
            // Pitch 10 to 30 and yaw 350 to 10 each count as 20, adding (20 + 20) / 2 = 20 for
            // that step.
            totalDelta += (deltaPitch + deltaYaw) / 2.0;
        }
        return totalDelta / (breaks.size() - 1);
    }

    private double calculateNonAdjacentRatio(List<BlockBreakRecord> breaks) {
        int nonAdjacentCount = 0;
        for (int i = 1; i < breaks.size(); i++) {
            BlockBreakRecord prev = breaks.get(i - 1);
            BlockBreakRecord curr = breaks.get(i);
            // Face-adjacent blocks are one step apart in Manhattan distance.
            int manhattanDist = Math.abs(curr.x - prev.x) +
                                Math.abs(curr.y - prev.y) +
                                Math.abs(curr.z - prev.z);
            // Breaking the same coordinate twice (distance 0) and a diagonal step such as (1,1,0)
            // (distance 2) both count as non-adjacent.
            if (manhattanDist != 1) nonAdjacentCount++;
        }
        return (double) nonAdjacentCount / (breaks.size() - 1);
    }

    private List<BlockBreakRecord> getOreBreaks(List<BlockBreakRecord> breaks) {
        return breaks.stream()
                .filter(b -> StatsManager.trackedOres.contains(b.type))
                .collect(Collectors.toList());
    }

    private List<Long> getOreTimeIntervals(List<BlockBreakRecord> breaks) {
        List<BlockBreakRecord> ores = getOreBreaks(breaks);
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < ores.size(); i++) {
            // Gaps keep the sign and unit of the recorded timestamps, in deque order.
            intervals.add(ores.get(i).timestamp - ores.get(i - 1).timestamp);
        }
        return intervals;
    }

    private double calculateAverageDepth(List<BlockBreakRecord> breaks) {
        // Averages the Y coordinate over every break, not only ores.
        return breaks.stream()
                .mapToInt(b -> b.y)
                .average()
                .orElse(0.0);
    }

    public static class PlayerFeatures implements Serializable {
        private static final long serialVersionUID = 1L;
        public double avgDistanceBetweenOres;
        public double straightnessScore;
        public double avgTimeBetweenOres;
        public double timeVariance;
        public double blockTypeRatio;
        public double oreDiscoveryRate;
        public double avgOrientationChange;
        public double nonAdjacentRatio;
        public double averageDepth;

        /**
         * The order here sets the dimensions that distance compares index by index; both sides
         * always come from this method, so they line up.
         */
        public double[] toArray() {
            return new double[]{
                    avgDistanceBetweenOres,
                    straightnessScore,
                    avgTimeBetweenOres,
                    timeVariance,
                    blockTypeRatio,
                    oreDiscoveryRate,
                    avgOrientationChange,
                    nonAdjacentRatio,
                    averageDepth
            };
        }
    }

    public static class MLModel implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<TrainingExample> trainingExamples;
        private Map<String, Double> featureWeights;

        public MLModel() {
            this.trainingExamples = new ArrayList<>();
            this.featureWeights = new HashMap<>();
            // Only predictWithHeuristics reads these, matching keys to field names by exact
            // spelling; a field without a key gets weight 1.0.
            featureWeights.put("avgDistanceBetweenOres", 2.0);
            featureWeights.put("straightnessScore", 3.0);
            featureWeights.put("avgTimeBetweenOres", 1.0);
            featureWeights.put("timeVariance", 1.5);
            featureWeights.put("blockTypeRatio", 2.0);
            featureWeights.put("oreDiscoveryRate", 2.5);
            featureWeights.put("avgOrientationChange", 1.0);
            featureWeights.put("nonAdjacentRatio", 2.0);
            featureWeights.put("averageDepth", 0.5);
        }

        public double predict(PlayerFeatures features) {
            if (trainingExamples.isEmpty()) return predictWithHeuristics(features);

            // With 3 examples of which 2 are cheating the score is 2/3; once 5 or more exist the
            // score moves in steps of 0.2.
            int k = Math.min(5, trainingExamples.size());
            List<TrainingExample> nearest = findNearestNeighbors(features, k);

            long cheatingCount = nearest.stream()
                    .filter(e -> e.isCheating)
                    .count();

            return (double) cheatingCount / k;
        }

        private double predictWithHeuristics(PlayerFeatures features) {
            double score = 0.0;
            double weightSum = 0.0;

            // Reflection picks up only the double-typed fields, so the long serialVersionUID is
            // skipped; field order does not matter because the result is a sum.
            Field[] fields = PlayerFeatures.class.getDeclaredFields();
            for (Field field : fields) {
                if (field.getType() == double.class) {
                    try {
                        double value = Math.min(1.0, Math.max(0.0, field.getDouble(features)));
                        Double weight = featureWeights.getOrDefault(field.getName(), 1.0);
                        score += value * weight;
                        weightSum += weight;
                    } catch (IllegalAccessException ignored) {}
                }
            }

            // Each feature value is clamped to 0 to 1, so the weighted average is a probability. With
            // the default weights the divisor is 15.5, so if every feature is 0 except averageDepth =
            // 64, the score is 1 × 0.5 / 15.5 ≈ 0.03.
            return score / weightSum;
        }

        private List<TrainingExample> findNearestNeighbors(PlayerFeatures features, int k) {
            // Every prediction sorts all stored examples by distance; the sort is stable, so ties
            // keep insertion order. Raw values are compared, so features with large magnitudes
            // such as averageDepth or timeVariance outweigh ratios bounded by 1.
            return trainingExamples.stream()
                    .sorted(Comparator.comparingDouble(e -> distance(e.features, features)))
                    .limit(k)
                    .collect(Collectors.toList());
        }

        private double distance(PlayerFeatures a, PlayerFeatures b) {
            double[] aArray = a.toArray();
            double[] bArray = b.toArray();

            double sum = 0.0;
            for (int i = 0; i < aArray.length; i++) {
                sum += Math.pow(aArray[i] - bArray[i], 2);
            }
            return Math.sqrt(sum);
        }

        public void learn(PlayerFeatures features, boolean isCheating) {
            // Nothing is deduplicated: flagging a player twice without a new analysis adds two
            // identical examples, doubling their weight in the vote.
            trainingExamples.add(new TrainingExample(features, isCheating));
        }

        private static class TrainingExample implements Serializable {
            private static final long serialVersionUID = 1L;
            /**
             * This is the same instance that playerFeaturesMap held when the verdict was given.
             */
            public final PlayerFeatures features;
            public final boolean isCheating;

            public TrainingExample(PlayerFeatures features, boolean isCheating) {
                this.features = features;
                this.isCheating = isCheating;
            }
        }
    }
}
