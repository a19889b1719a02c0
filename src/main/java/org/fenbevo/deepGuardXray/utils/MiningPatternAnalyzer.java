package org.fenbevo.deepGuardXray.utils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.fenbevo.deepGuardXray.managers.StatsManager;

/**
 * Analyzes mining patterns to detect potential X-ray users and cheaters.
 * Uses both heuristic analysis and machine learning classification.
 */
public class MiningPatternAnalyzer {

    // Configuration flags
    private static boolean mlAnalysisEnabled = true; // Default to enabled
    
    // Thresholds for analysis
    private static final double STRAIGHTNESS_THRESHOLD = 0.75; // Path straightness threshold
    private static final int MIN_SEGMENT_LENGTH = 15; // Minimum length to consider for straightness
    private static final double MIN_DIVERSITY = 0.10; // Min ratio of unique blocks
    private static final double ADJACENCY_THRESHOLD = 0.55;  // Threshold for adjacency analysis
    private static final double ORIENTATION_HIGH_THRESHOLD = 10.0;   // High threshold for orientation changes
    private static final double ORIENTATION_MEDIUM_THRESHOLD = 5.0;  // Medium threshold for orientation changes
    private static final int SUSPICIOUS_ORE_DISTANCE = 10; // Distance for suspicious ore proximity
    private static final int MIN_ORE_SAMPLES = 4; // Minimum ore samples needed for analysis
    
    // Combined score weighting
    private static final double ML_WEIGHT = 0.7; // Weight for ML prediction in combined score
    private static final double HEURISTIC_WEIGHT = 0.3; // Weight for heuristic score in combined score
    
    // Suspicion levels
    private static final double HIGH_SUSPICION_THRESHOLD = 0.8; // Threshold for highly suspicious
    private static final double MEDIUM_SUSPICION_THRESHOLD = 0.5; // Threshold for suspicious
    
    // Weights for different analysis factors
    private static final Map<String, Double> ANALYSIS_WEIGHTS = Map.of(
        "straightness", 2.0,
        "oreDistance", 2.5,
        "blockVariety", 0.5,
        "timeVariance", 1.5, 
        "adjacency", 0.5,
        "orientation", 1.5
    );
    
    private static MLMiningAnalyzer mlAnalyzer;
    
    // Store historical suspicion scores for trend analysis
    private static final Map<UUID, List<Double>> playerSuspicionHistory = new ConcurrentHashMap<>();
    private static final int HISTORY_SIZE = 10; // Number of historical scores to keep

    // Getters and setters for configuration
    public static boolean isMLAnalysisEnabled() {
        return mlAnalysisEnabled;
    }
    
    public static void setMLAnalysisEnabled(boolean enabled) {
        mlAnalysisEnabled = enabled;
    }

    /**
     * Initializes the analyzer with a plugin instance.
     *
     * @param plugin Plugin instance needed for the ML system initialization.
     */
    public static void initialize(JavaPlugin plugin) {
        mlAnalyzer = new MLMiningAnalyzer(plugin);
    }

    /**
     * Analyzes a player's mining data and classifies it as normal, suspicious, or highly suspicious.
     *
     * @param playerId UUID of the player.
     * @return Classification of the mining behavior as "Normal", "Suspicious", or "Highly Suspicious".
     */
    public static String analyzeMiningPattern(UUID playerId) {
        // Check if ML analysis is disabled
        if (!mlAnalysisEnabled) {
            // Callers can get this fourth label as well as the three listed in the doc comment.
            return "Analysis Disabled";
        }
        
        // Without an ML analyzer, the raw heuristic score is classified on its own 10/20 scale,
        // and nothing is added to the suspicion history.
        if (mlAnalyzer == null) {
            // If ML analyzer not initialized, fall back to heuristic scoring
            double suspicionScore = calculateSuspicionScore(playerId);
            return classifySuspicion(suspicionScore);
        }
        
        // Use both heuristic and ML analysis with weighted average
        double heuristicScore = calculateSuspicionScore(playerId);
        // Both weights sum to 1.0, so the combined score stays in 0 to 1 only while the heuristic
        // stays at or below 25; a heuristic of 20 becomes 0.8, times 0.3 gives 0.24, and an ML
        // probability of 0.9 times 0.7 gives 0.63, for a combined 0.87.
        double mlProbability = mlAnalyzer.analyzePlayer(playerId);
        
        // Normalize heuristic score to 0-1 range for fair comparison
        double normalizedHeuristicScore = heuristicScore / 25.0;
        
        // Combine scores with weighting
        double combinedScore = (normalizedHeuristicScore * HEURISTIC_WEIGHT) + (mlProbability * ML_WEIGHT);
        
        // Store this score in history for trend analysis
        updateSuspicionHistory(playerId, combinedScore);
        
        // Adjust score based on historical trend (if available)
        double adjustedScore = adjustForTrends(playerId, combinedScore);
        
        // The current combined score is added to history before the trend check, so the trend
        // includes it. A 1.2 boost can lift 0.7 to 0.84, which crosses the 0.8 line.
        if (adjustedScore > HIGH_SUSPICION_THRESHOLD) {
            return "Highly Suspicious";
        } else if (adjustedScore > MEDIUM_SUSPICION_THRESHOLD) {
            return "Suspicious";
        } else {
            return "Normal";
        }
    }

    /**
     * Calculates a suspicion score based on block break records using multiple weighted analysis factors.
     *
     * @param playerId UUID of the player.
     * @return Suspicion score based on mining behavior.
     */
    public static double calculateSuspicionScore(UUID playerId) {
        Deque<StatsManager.BlockBreakRecord> breaksDeque = StatsManager.getRecentBreaks(playerId);
        // Fewer than 10 records scores 0.0, which always classifies as Normal.
        if (breaksDeque.size() < 10) {
            return 0.0; // Not enough data for meaningful analysis
        }

        // Copied into a list because the analyzers index into the records and take sublists.
        List<StatsManager.BlockBreakRecord> breaks = new ArrayList<>(breaksDeque);
        
        // Detection of cave mining patterns (legitimate mining)
        boolean isCaveMining = isCaveMiningPattern(breaks);
        
        // Create dynamic weights based on player behavior
        Map<String, Double> dynamicWeights = new HashMap<>(ANALYSIS_WEIGHTS);
        
        // Adjust weights based on mining style
        if (isCaveMining) {
            // Reduce impact of certain metrics for cave mining which naturally has different patterns
            dynamicWeights.put("blockVariety", 0.3);
            // Only these two weights change for cave mining, from 0.5 to 0.3. All six keys exist
            // in ANALYSIS_WEIGHTS, so the 1.0 fallbacks below are never used.
            dynamicWeights.put("adjacency", 0.3);
        }
        
        double suspicionScore = 0.0;
        
        // Apply core analysis methods with weights
        suspicionScore += analyzeStraightnessToOres(breaks) * dynamicWeights.getOrDefault("straightness", 1.0);
        suspicionScore += analyzeOreDistances(breaks) * dynamicWeights.getOrDefault("oreDistance", 1.0);
        suspicionScore += analyzeBlockVariety(breaks, isCaveMining) * dynamicWeights.getOrDefault("blockVariety", 1.0);
        suspicionScore += analyzeOreTimeVariance(breaks) * dynamicWeights.getOrDefault("timeVariance", 1.0);
        suspicionScore += analyzeAdjacency(breaks) * dynamicWeights.getOrDefault("adjacency", 1.0);
        suspicionScore += analyzeOrientation(breaks) * dynamicWeights.getOrDefault("orientation", 1.0);
        
        // Additional advanced checks
        suspicionScore += analyzeDepthAndOreType(breaks);
        // These two terms are added without weights. The session term reads history built from
        // combined scores on the 0 to 1 scale.
        suspicionScore += analyzeSessionConsistency(playerId, breaks);
        
        return suspicionScore;
    }

    /**
     * Classifies a suspicion score into "Normal", "Suspicious", or "Highly Suspicious".
     *
     * @param score Suspicion score.
     * @return Classification of the mining behavior.
     */
    public static String classifySuspicion(double score) {
        // These compare raw heuristic totals. Divided by 25, the value 20 maps to 0.8 (the high
        // threshold on the combined path) and 10 maps to 0.4, below the 0.5 medium threshold used
        // there.
        if (score > 20) { // Thresholds for heuristic scores
            return "Highly Suspicious";
        } else if (score > 10) {
            return "Suspicious";
        } else {
            return "Normal";
        }
    }

    /**
     * Manual flagging of players for ML training
     * Use this to flag players when they're confirmed to be cheating or not
     *
     * @param playerId UUID of the player
     * @param isCheating true if player is cheating, false if legitimate
     */
    public static void flagPlayerForLearning(UUID playerId, boolean isCheating) {
        // Flags are dropped silently until initialize has run.
        if (mlAnalyzer != null) {
            mlAnalyzer.flagPlayer(playerId, isCheating);
        }
    }
    
    /**
     * Gets detailed analysis data for a player more comprehensive than just a label
     * Use this for debugging or detailed reports
     *
     * @param playerId UUID of the player
     * @return Map containing various analysis metrics and their values
     */
    public static Map<String, Object> getDetailedAnalysis(UUID playerId) {
        // Return a marker map if ML analysis is disabled
        if (!mlAnalysisEnabled) {
            Map<String, Object> disabledResult = new HashMap<>();
            disabledResult.put("mlDisabled", true);
            disabledResult.put("miningStyle", "Analysis Disabled");
            return disabledResult;
        }
        
        Deque<StatsManager.BlockBreakRecord> breaksDeque = StatsManager.getRecentBreaks(playerId);
        if (breaksDeque.size() < 10) {
            // This is an immutable map, while the other return paths give mutable HashMaps.
            return Map.of("error", "Not enough mining data");
        }
        
        List<StatsManager.BlockBreakRecord> breaks = new ArrayList<>(breaksDeque);
        boolean isCaveMining = isCaveMiningPattern(breaks);
        
        Map<String, Object> analysis = new HashMap<>();
        analysis.put("miningStyle", isCaveMining ? "Cave Mining" : "Branch Mining");
        
        // Collect all individual analysis scores
        analysis.put("straightnessScore", analyzeStraightnessToOres(breaks));
        analysis.put("oreDistanceScore", analyzeOreDistances(breaks));
        analysis.put("blockVarietyScore", analyzeBlockVariety(breaks, isCaveMining));
        analysis.put("timeVarianceScore", analyzeOreTimeVariance(breaks));
        analysis.put("adjacencyScore", analyzeAdjacency(breaks));
        analysis.put("orientationScore", analyzeOrientation(breaks));
        // This reloads the breaks and runs every analyzer again. getCombinedScore below does the
        // same and also calls the ML model a second time. None of these calls adds to the
        // suspicion history.
        analysis.put("heuristicTotalScore", calculateSuspicionScore(playerId));
        
        if (mlAnalyzer != null) {
            analysis.put("mlProbability", mlAnalyzer.analyzePlayer(playerId));
            analysis.put("combinedScore", getCombinedScore(playerId));
        }
        
        // Add historical data if available
        if (playerSuspicionHistory.containsKey(playerId)) {
            analysis.put("suspicionHistory", playerSuspicionHistory.get(playerId));
        }
        
        return analysis;
    }

    /**
     * Analyzes if a player travels in a straight line towards ores.
     *
     * @param breaks List of block break records.
     * @return Score representing straightness to ore patterns.
     */
    private static double analyzeStraightnessToOres(List<StatsManager.BlockBreakRecord> breaks) {
        List<Integer> oreIndices = new ArrayList<>();
        for (int i = 0; i < breaks.size(); i++) {
            if (StatsManager.trackedOres.contains(breaks.get(i).type)) {
                oreIndices.add(i);
            }
        }

        if (oreIndices.size() < 2) return 0.0; // Need at least 2 ores to check for patterns

        double score = 0.0;

        for (int j = 0; j < oreIndices.size() - 1; j++) {
            int start = oreIndices.get(j);
            int end = oreIndices.get(j + 1);

            // Detect straight paths with some tolerance
            if (end - start >= MIN_SEGMENT_LENGTH) {
                // The end index is inclusive, so both bounding ores are in the segment: end -
                // start + 1 records and end - start steps.
                List<StatsManager.BlockBreakRecord> segment = breaks.subList(start, end + 1);
                // The path length is taken as one block per step. A 16-record segment whose
                // endpoints are 15 blocks apart gives 1.0, and steps longer than one block can
                // push the ratio above 1.
                double ratio = computeStraightness(segment); // 1.0 = perfectly straight line
                
                // Only count it as suspicious if it's straight AND long
                if (ratio > STRAIGHTNESS_THRESHOLD) {
                    score += (end - start) * 0.1; // Scale by distance
                    
                    // If it's extremely long and perfectly straight, increase suspicion
                    if (ratio > 0.95 && (end - start) > 30) {
                        // This multiplies the running total, including earlier segments. For
                        // segments of 20 and 35 steps, both above 0.95: 2.0 after the first, 2.0 +
                        // 3.5 = 5.5, then times 1.5 gives 8.25.
                        score *= 1.5; // 50% bonus for suspiciously perfect straightness over long distance
                    }
                }
            }
        }

        return score;
    }

    /**
     * Analyzes block data to measure proximity of ores with weighted scoring.
     *
     * @param breaks List of block break records.
     * @return Score representing ore proximity patterns.
     */
    private static double analyzeOreDistances(List<StatsManager.BlockBreakRecord> breaks) {
        List<StatsManager.BlockBreakRecord> oreBreaks = breaks.stream()
                .filter(b -> StatsManager.trackedOres.contains(b.type))
                .collect(Collectors.toList());

        // Four ores give at least three gaps, which also keeps the avgDistance divisor above zero.
        if (oreBreaks.size() < MIN_ORE_SAMPLES) return 0.0;

        int closeOreFinds = 0;
        double totalDistance = 0.0;
        
        // Calculate distances between consecutive ores
        for (int i = 1; i < oreBreaks.size(); i++) {
            StatsManager.BlockBreakRecord prev = oreBreaks.get(i - 1);
            StatsManager.BlockBreakRecord curr = oreBreaks.get(i);
            
            double dx = curr.x - prev.x;
            double dy = curr.y - prev.y;
            double dz = curr.z - prev.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            
            totalDistance += distance;
            
            if (distance < SUSPICIOUS_ORE_DISTANCE) {
                // Weight rare ores more heavily
                if (isRareOre(curr.type)) {
                    // Each close pair counts toward the later ore of the two; a rare later ore
                    // counts 2.
                    closeOreFinds += 2; // Count rare ores more heavily
                } else {
                    closeOreFinds++;
                }
            }
        }
        
        double avgDistance = totalDistance / (oreBreaks.size() - 1);
        double score = 0.0;
        
        // Lower average distances between ores = higher suspicion
        if (avgDistance < SUSPICIOUS_ORE_DISTANCE) {
            // An average gap of 4 blocks adds (10 - 4) * 0.5 = 3.0.
            score += (SUSPICIOUS_ORE_DISTANCE - avgDistance) * 0.5;
        }
        
        // Add bonus for consistently finding ores close together
        if (closeOreFinds > 1) {
            // A single close find adds nothing; a count of 2 adds 1.4.
            score += closeOreFinds * 0.7;
        }
        
        return score;
    }
    
    /**
     * Checks if an ore is considered "rare" (high value in the game).
     *
     * @param material The material to check.
     * @return true if the material is a rare ore.
     */
    private static boolean isRareOre(Material material) {
        return material == Material.DIAMOND_ORE ||
               material == Material.DEEPSLATE_DIAMOND_ORE ||
               material == Material.ANCIENT_DEBRIS;
    }

    /**
     * Computes how "straight" a given block path is.
     *
     * @param segment List of block break records.
     * @return Ratio of direct distance to path length.
     */
    private static double computeStraightness(List<StatsManager.BlockBreakRecord> segment) {
        // Guards the division by pathLength, which would otherwise be zero.
        if (segment.size() < 2) return 0.0;

        StatsManager.BlockBreakRecord first = segment.get(0);
        StatsManager.BlockBreakRecord last = segment.get(segment.size() - 1);

        double dx = last.x - first.x;
        double dy = last.y - first.y;
        double dz = last.z - first.z;
        double straightDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        int pathLength = segment.size() - 1;
        return straightDistance / pathLength;
    }

    /**
     * Analyzes the variety of block types, context-aware for cave mining.
     *
     * @param breaks List of block break records.
     * @param isCaveMining Whether the mining pattern is likely from cave mining.
     * @return Score based on block type diversity and ore patterns.
     */
    private static double analyzeBlockVariety(List<StatsManager.BlockBreakRecord> breaks, boolean isCaveMining) {
        Set<Material> uniqueTypes = new HashSet<>();
        Map<Material, Integer> blockCounts = new HashMap<>();
        
        // Count both unique types and quantity of each type
        for (StatsManager.BlockBreakRecord record : breaks) {
            uniqueTypes.add(record.type);
            blockCounts.put(record.type, blockCounts.getOrDefault(record.type, 0) + 1);
        }
        
        long stoneBlocks = breaks.stream()
                .filter(r -> isStoneType(r.type))
                .count();
        
        long oreCount = breaks.stream()
                .filter(r -> StatsManager.trackedOres.contains(r.type))
                .count();
        
        // Calculate metrics for analysis
        double diversity = (double) uniqueTypes.size() / breaks.size();
        double oreRatio = (double) oreCount / breaks.size();
        // With no ores this is 0, but the cave check below also needs more than 3 ores, so that 0
        // never scores.
        double stoneToOreRatio = oreCount > 0 ? (double) stoneBlocks / oreCount : 0;
        
        double score = 0.0;
        
        // Very low diversity is suspicious in any case (prioritizing only ores)
        if (diversity < MIN_DIVERSITY) {
            // The caller guarantees at least 10 records, so the ratios above never divide by zero.
            score += 5.0;
        }
        
        // Context-aware analysis based on mining style
        if (isCaveMining) {
            // In caves, we expect more diverse blocks but still ore concentration
            // A high percentage of ores in caves is suspicious
            if (oreRatio > 0.3) { // More than 30% of caves being ores is suspicious
                // For example, an ore ratio of 0.4 adds 6.0.
                score += oreRatio * 15.0;
            }
            
            // Legitimate miners avoid breaking extra stone/diorite/etc
            // A high stone-to-ore ratio can indicate legitimate mining
            if (stoneToOreRatio < 2.0 && oreCount > 3) { // Suspicious if almost no wasted stone
                // For example, 2 stone blocks for 4 ores gives a ratio of 0.5 and adds 4.5.
                score += 3.0 * (2.0 - stoneToOreRatio);
            }
        } else {
            // Branch mining (not in caves) has very different characteristics
            // In branch mining, we naturally expect to mostly see stone
            // Extremely high ore ratio in branch mining is very suspicious
            if (oreRatio > 0.2) { // More than 20% ores in a branch mine is VERY suspicious
                // For example, an ore ratio of 0.25 adds 5.0.
                score += oreRatio * 20.0;
            }
        }
        
        return score;
    }
    
    /**
     * Checks if a material is a type of stone.
     *
     * @param material The material to check.
     * @return true if the material is a stone type.
     */
    private static boolean isStoneType(Material material) {
        return material == Material.STONE ||
               material == Material.DEEPSLATE ||
               material == Material.ANDESITE ||
               material == Material.DIORITE ||
               material == Material.GRANITE ||
               material == Material.TUFF;
    }

    /**
     * Evaluates if ore break times show unnatural intervals.
     *
     * @param breaks List of block break records.
     * @return Score based on variance in ore discovery times.
     */
    private static double analyzeOreTimeVariance(List<StatsManager.BlockBreakRecord> breaks) {
        List<Long> oreTimes = new ArrayList<>();
        for (StatsManager.BlockBreakRecord record : breaks) {
            if (StatsManager.trackedOres.contains(record.type)) {
                oreTimes.add(record.timestamp);
            }
        }

        // Three ore times give two intervals. Fewer than that gives no meaningful variance.
        if (oreTimes.size() < 3) return 0.0; // Need sufficient ore samples

        // Calculate time intervals between ores
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < oreTimes.size(); i++) {
            // Intervals are positive only if the records are in time order.
            intervals.add(oreTimes.get(i) - oreTimes.get(i - 1));
        }

        // Calculate statistics
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double variance = intervals.stream()
                .mapToDouble(interval -> Math.pow(interval - mean, 2))
                .average()
                .orElse(0);
        
        double score = 0.0;
        
        // Low variance in time between ore finds is suspicious
        if (variance < 10000) {
            // Timestamps are treated as milliseconds, so the variance is in squared milliseconds.
            // A value of 10000 means a standard deviation of 100 ms.
            score += 5.0; // Significant suspicion for very consistent timing
        }
        
        // Short average times are suspicious
        if (mean < 3000 && oreTimes.size() > 5) { // < 3 seconds on average after more than 5 ores
            // More than 5 ores means at least 5 intervals in the mean.
            score += 8.0; // Very suspicious - finding ores within 3 seconds consistently
        }
        
        // Check for consecutive fast finds of high-tier ores
        List<Long> rareOreTimes = new ArrayList<>();
        // Rare ores are matched by isRareOre alone, whether or not they are in trackedOres.
        for (int i = 0; i < breaks.size(); i++) {
            if (isRareOre(breaks.get(i).type)) {
                rareOreTimes.add(breaks.get(i).timestamp);
            }
        }
        
        // Check rare ore timing patterns
        if (rareOreTimes.size() >= 3) {
            List<Long> rareIntervals = new ArrayList<>();
            for (int i = 1; i < rareOreTimes.size(); i++) {
                rareIntervals.add(rareOreTimes.get(i) - rareOreTimes.get(i - 1));
            }
            
            double rareMean = rareIntervals.stream().mapToLong(Long::longValue).average().orElse(0);
            
            // If rare ores show up suspiciously close in time
            if (rareMean < 30000) { // Less than 30 seconds between rare ores on average
                // The three bonuses stack, so this method can return up to 5 + 8 + 10 = 23.
                score += 10.0; // Extremely suspicious - this is very unusual
            }
        }
        
        return score;
    }

    /**
     * Measures how often the player mines adjacent blocks.
     *
     * @param breaks List of block break records.
     * @return Score based on block adjacency patterns.
     */
    private static double analyzeAdjacency(List<StatsManager.BlockBreakRecord> breaks) {
        if (breaks.size() < 2) return 0.0;
        
        // Count how many consecutive breaks are adjacent
        int adjacentCount = 0;
        int smallJumpCount = 0;   // Jumps of 2-3 blocks
        int mediumJumpCount = 0;  // Jumps of 4-6 blocks
        int longJumpCount = 0;    // Jumps > 6 blocks - highly suspicious

        for (int i = 1; i < breaks.size(); i++) {
            StatsManager.BlockBreakRecord prev = breaks.get(i - 1);
            StatsManager.BlockBreakRecord curr = breaks.get(i);
            
            // Calculate Manhattan distance (sum of absolute differences)
            int manhattanDist = Math.abs(curr.x - prev.x) + 
                                Math.abs(curr.y - prev.y) + 
                                Math.abs(curr.z - prev.z);
            
            // A distance of 1 means face-adjacent only. Edge and corner neighbours have a distance
            // of 2 or 3 and count as small jumps.
            if (manhattanDist == 1) {
                adjacentCount++;
            } else if (manhattanDist <= 3) {
                smallJumpCount++;
            } else if (manhattanDist <= 6) {
                mediumJumpCount++;
            } else {
                longJumpCount++;
            }
        }

        // Calculate relative percentages
        double adjacencyRatio = (double) adjacentCount / (breaks.size() - 1);
        double score = 0.0;
        
        // Context-aware analysis based on mining style
        boolean isCaveMining = isCaveMiningPattern(breaks);
        
        // Adjust threshold based on mining style
        double adjacencyThreshold = isCaveMining ? 0.45 : 0.65;
        
        // Convert lower adjacency to higher score with scaling
        if (adjacencyRatio < adjacencyThreshold) {
            // In branch mining, an adjacency ratio of 0.35 adds (0.65 - 0.35) * 10 = 3.0. The cave
            // check is recomputed here rather than passed in by the caller.
            score += (adjacencyThreshold - adjacencyRatio) * 10.0;
        }
        
        // In branch mining, having medium jumps (skipping some blocks) is more suspicious than cave mining
        if (!isCaveMining && mediumJumpCount > 3) {
            // For example, 5 medium jumps add 0.6.
            score += (mediumJumpCount - 3) * 0.3;
        }
        
        // Long jumps are very suspicious in all mining types
        if (longJumpCount > 2) { // Allow for some error/lag
            // For example, 5 long jumps add 4.5 in a branch mine and 2.4 in a cave.
            score += (longJumpCount - 2) * (isCaveMining ? 0.8 : 1.5); // Weighted higher for branch mining
        }
        
        return score;
    }

    /**
     * Studies direction changes to identify unnatural camera movements.
     *
     * @param breaks List of block break records with player orientation data.
     * @return Score based on unnatural movement patterns.
     */
    private static double analyzeOrientation(List<StatsManager.BlockBreakRecord> breaks) {
        if (breaks.size() < 2) return 0.0;
        
        double totalDelta = 0.0;
        int count = 0;
        int rapidChanges = 0;
        int extremeChanges = 0;

        for (int i = 1; i < breaks.size(); i++) {
            // Look at both pitch and yaw changes
            double deltaPitch = Math.abs(breaks.get(i).pitch - breaks.get(i - 1).pitch);
            double deltaYaw = Math.abs(breaks.get(i).yaw - breaks.get(i - 1).yaw);
            
            // Handle yaw wraparound (360 degrees)
            if (deltaYaw > 180) {
                // For example, yaw 350 to 10 gives a raw difference of 340, which folds to 20.
                deltaYaw = 360 - deltaYaw;
            }
            
            // Average the two metrics
            double combinedDelta = (deltaPitch + deltaYaw) / 2.0;
            totalDelta += combinedDelta;
            count++;
            
            // Check for rapid camera movements in a short time period
            long timeDiff = breaks.get(i).timestamp - breaks.get(i - 1).timestamp;
            
            // An extreme change is always also a rapid change, so it adds both the rapid and the
            // extreme weights.
            if (combinedDelta > 45.0 && timeDiff < 500) { // 45+ degree change in less than 0.5 seconds
                rapidChanges++;
                
                // Extreme camera movements (90+ degrees in <0.3s) are very suspicious
                if (combinedDelta > 90.0 && timeDiff < 300) {
                    extremeChanges++;
                }
            }
        }

        if (count == 0) return 0.0;
        
        double avgDelta = totalDelta / count;
        double score = 0.0;
        
        // Higher average changes = more suspicious
        if (avgDelta > ORIENTATION_HIGH_THRESHOLD) {
            score += 5.0;
        } else if (avgDelta > ORIENTATION_MEDIUM_THRESHOLD) {
            score += 2.0;
        }
        
        // Rapid camera movements are suspicious
        if (rapidChanges > 2) {
            // Two rapid changes add nothing; three add 3.0.
            score += rapidChanges * 1.0;
        }
        
        // Extremely erratic camera movements are very suspicious
        if (extremeChanges > 0) {
            score += extremeChanges * 2.5;
        }
        
        return score;
    }
    
    /**
     * Analyzes depth and ore type patterns to detect impossible finds.
     *
     * @param breaks List of block break records.
     * @return Score based on depth-specific ore anomalies.
     */
    private static double analyzeDepthAndOreType(List<StatsManager.BlockBreakRecord> breaks) {
        // Group blocks by y-level to identify depth-specific patterns
        Map<Integer, List<Material>> oresByLevel = new HashMap<>();
        
        for (StatsManager.BlockBreakRecord record : breaks) {
            if (StatsManager.trackedOres.contains(record.type)) {
                // Ores are keyed by exact y, so several ores on the same level share one list.
                oresByLevel.computeIfAbsent(record.y, k -> new ArrayList<>()).add(record.type);
            }
        }
        
        double score = 0.0;
        
        // Check for impossible ore patterns based on y-level
        // Diamond ore appearing at y-levels above y=16 is very suspicious
        long suspiciousDiamonds = oresByLevel.entrySet().stream()
                .filter(e -> e.getKey() > 16) // Above y=16
                .flatMap(e -> e.getValue().stream())
                .filter(m -> m == Material.DIAMOND_ORE || 
                             m == Material.DEEPSLATE_DIAMOND_ORE)
                .count();
        
        if (suspiciousDiamonds > 0) {
            // Each diamond ore above y = 16 adds 5.0, so three such breaks add 15.0.
            score += suspiciousDiamonds * 5.0; // Very suspicious
        }
        
        // Ancient debris above y=16 or below y=-64 is treated as suspicious
        long suspiciousDebris = oresByLevel.entrySet().stream()
                .filter(e -> e.getKey() > 16 || e.getKey() < -64)
                .flatMap(e -> e.getValue().stream())
                .filter(m -> m == Material.ANCIENT_DEBRIS)
                .count();
        
        if (suspiciousDebris > 0) {
            score += suspiciousDebris * 6.0; // Extremely suspicious
        }
        
        return score;
    }
    
    /**
     * Checks if the player's suspicion is escalating across recorded history.
     *
     * @param playerId UUID of the player.
     * @param breaks Current session's block breaks.
     * @return Score based on consistency over time.
     */
    private static double analyzeSessionConsistency(UUID playerId, List<StatsManager.BlockBreakRecord> breaks) {
        if (playerSuspicionHistory.containsKey(playerId) && 
            playerSuspicionHistory.get(playerId).size() >= 3) {
            
            List<Double> history = playerSuspicionHistory.get(playerId);
            int historySize = history.size();
            
            // Safe index checking
            if (historySize < 4) {
                return 0.0;
            }
            
            // Get the current suspicion trend - safely handle list indices
            int recentCount = Math.min(3, historySize);
            // Compares the mean of the last three entries with the mean of all earlier ones. For
            // history [0.1, 0.1, 0.5, 0.5, 0.5]: 0.5 > 2 * 0.1 and 0.5 > 0.4, so this returns 5.0.
            double currentAvg = history.subList(historySize - recentCount, historySize).stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(0.0);
            
            // When the history size is at least 4 this is already at least 1, so the earlier
            // window is never empty.
            int previousCount = Math.max(1, historySize - recentCount);
            double previousAvg = history.subList(0, previousCount).stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(0.0);
            
            // If suspicion is strongly trending upward
            if (currentAvg > previousAvg * 2.0 && currentAvg > 0.4) {
                // The 0.4 floor is on the combined 0 to 1 scale, so small early scores that merely
                // double do not trigger it.
                return 5.0; // Add suspicion for escalating behavior
            }
        }
        
        return 0.0;
    }
    
    /**
     * Updates the suspicion history for a player.
     *
     * @param playerId UUID of the player.
     * @param score The new suspicion score.
     */
    private static void updateSuspicionHistory(UUID playerId, double score) {
        // Only the latest HISTORY_SIZE scores are kept. Once the limit is exceeded, the map entry
        // is replaced by the trailing entries.
        List<Double> history = playerSuspicionHistory.computeIfAbsent(playerId, k -> new ArrayList<>());
        
        // Add new score
        history.add(score);
        
        // Keep history within size limit
        if (history.size() > HISTORY_SIZE) {
            history = new ArrayList<>(history.subList(history.size() - HISTORY_SIZE, history.size()));
            playerSuspicionHistory.put(playerId, history);
        }
    }
    
    /**
     * Adjusts current score based on historical trends.
     *
     * @param playerId UUID of the player.
     * @param currentScore Current suspicion score.
     * @return Adjusted score based on trend analysis.
     */
    private static double adjustForTrends(UUID playerId, double currentScore) {
        if (!playerSuspicionHistory.containsKey(playerId) || 
            playerSuspicionHistory.get(playerId).size() < 3) {
            return currentScore;
        }
        
        List<Double> history = playerSuspicionHistory.get(playerId);
        int historySize = history.size();
        
        if (historySize < 3) {
            return currentScore;
        }
        
        // Check if suspicion is trending upward consistently
        boolean increasingTrend = true;
        // With i = 1 and i = 2 this checks that the last entry is at least the one before it, and
        // that one is at least the one before it. Ties count as increasing.
        for (int i = 1; i < Math.min(3, historySize); i++) {
            if (history.get(historySize - i) < history.get(historySize - i - 1)) {
                increasingTrend = false;
                break;
            }
        }
        
        // If trending up and already suspicious, boost slightly
        if (increasingTrend && currentScore > 0.3) {
            // For example, 0.7 becomes 0.84.
            return currentScore * 1.2; // 20% boost for escalating suspicion
        }
        
        // Otherwise return unchanged
        return currentScore;
    }

    /**
     * Retrieves the combined suspicion score from both heuristic and ML analysis.
     *
     * @param playerId UUID of the player.
     * @return Combined suspicion score (0.0 to 1.0 range).
     */
    private static double getCombinedScore(UUID playerId) {
        // This score is neither trend-adjusted nor stored, so it can differ from the score
        // analyzeMiningPattern classifies.
        double heuristicScore = calculateSuspicionScore(playerId);
        
        // Only use ML analysis if it's enabled
        if (mlAnalysisEnabled && mlAnalyzer != null) {
            double mlProbability = mlAnalyzer.analyzePlayer(playerId);
            
            // Normalize heuristic to same range as ML probability (0-1)
            double normalizedHeuristicScore = heuristicScore / 25.0;
            
            // Apply weighted combination
            return (normalizedHeuristicScore * HEURISTIC_WEIGHT) + (mlProbability * ML_WEIGHT);
        } else {
            // If ML is disabled, just return the normalized heuristic score
            return heuristicScore / 25.0;
        }
    }
    
    /**
     * Determines if the mining pattern is likely from cave mining based on vertical distribution
     * and movements. Helps reduce false positives for players in caves.
     *
     * @param breaks List of block break records.
     * @return true if the mining pattern appears to be from cave mining.
     */
    private static boolean isCaveMiningPattern(List<StatsManager.BlockBreakRecord> breaks) {
        // Fewer than 20 records is never treated as cave mining. Cave mining needs either a wide y
        // spread with a winding, multi-level path, or a moderate y spread with varied block types.
        if (breaks.size() < 20) return false;
        
        // Check for vertical movement patterns
        double yVariance = calculateYVariance(breaks);
        
        // Check for non-straight paths (caves are naturally irregular)
        double straightness = computeOverallStraightness(breaks);
        
        // Check for multiple y-levels with blocks mined (indicator of cave mining)
        double singleLayerRatio = calculateSingleLayerRatio(breaks);
        
        // Check for diverse block types - more relaxed in possible cave environments
        double typeVariety = calculateBlockTypeVariety(breaks);
        
        // Multiple factors indicate cave mining
        return (yVariance > 1.8 && straightness < STRAIGHTNESS_THRESHOLD && singleLayerRatio < 0.75) ||
               (yVariance > 1.5 && typeVariety > 0.15);
    }
    
    /**
     * Calculates the spread of Y-levels to detect vertical mining patterns.
     *
     * @param breaks List of block break records.
     * @return Standard deviation of Y-levels.
     */
    private static double calculateYVariance(List<StatsManager.BlockBreakRecord> breaks) {
        // This is the population standard deviation. For y values alternating 10 and 12, the mean
        // is 11, the variance is 1 and the result is 1.0.
        double sum = 0;
        double sumSq = 0;
        
        for (StatsManager.BlockBreakRecord record : breaks) {
            sum += record.y;
            sumSq += record.y * record.y;
        }
        
        double mean = sum / breaks.size();
        double variance = (sumSq / breaks.size()) - (mean * mean);
        
        return Math.sqrt(variance);
    }
    
    /**
     * Calculates the overall straightness of a mining path.
     *
     * @param breaks List of block break records.
     * @return Ratio of direct path to actual path length.
     */
    static double computeOverallStraightness(List<StatsManager.BlockBreakRecord> breaks) {
        // Fewer than three records counts as perfectly straight, which fails the < 0.75 cave test.
        if (breaks.size() < 3) return 1.0;
        
        // Calculate the actual path length
        double pathLength = 0;
        for (int i = 1; i < breaks.size(); i++) {
            StatsManager.BlockBreakRecord prev = breaks.get(i - 1);
            StatsManager.BlockBreakRecord curr = breaks.get(i);
            
            double dx = curr.x - prev.x;
            double dy = curr.y - prev.y;
            double dz = curr.z - prev.z;
            
            pathLength += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        
        // Calculate direct distance from start to end
        StatsManager.BlockBreakRecord first = breaks.get(0);
        StatsManager.BlockBreakRecord last = breaks.get(breaks.size() - 1);
        
        double dx = last.x - first.x;
        double dy = last.y - first.y;
        double dz = last.z - first.z;
        double directDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // When every record has the same coordinates, both distances are 0 and the result is NaN.
        // NaN fails the < 0.75 comparison in isCaveMiningPattern.
        return directDistance / pathLength;
    }
    
    /**
     * Calculates the ratio of blocks mined on the most common Y-level.
     *
     * @param breaks List of block break records.
     * @return Maximum percentage of blocks at a single Y-level.
     */
    private static double calculateSingleLayerRatio(List<StatsManager.BlockBreakRecord> breaks) {
        Map<Integer, Integer> yLevelCounts = new HashMap<>();
        
        for (StatsManager.BlockBreakRecord record : breaks) {
            yLevelCounts.put(record.y, yLevelCounts.getOrDefault(record.y, 0) + 1);
        }
        
        int maxCount = 0;
        for (int count : yLevelCounts.values()) {
            if (count > maxCount) {
                maxCount = count;
            }
        }
        
        // For example, 12 of 20 breaks on one y level gives 0.6, below the 0.75 cave limit.
        return (double) maxCount / breaks.size();
    }
    
    /**
     * Calculates the variety of block types broken.
     *
     * @param breaks List of block break records.
     * @return Ratio of unique block types to total blocks.
     */
    static double calculateBlockTypeVariety(List<StatsManager.BlockBreakRecord> breaks) {
        Set<Material> uniqueTypes = new HashSet<>();
        
        for (StatsManager.BlockBreakRecord record : breaks) {
            uniqueTypes.add(record.type);
        }
        
        return (double) uniqueTypes.size() / breaks.size();
    }
}
