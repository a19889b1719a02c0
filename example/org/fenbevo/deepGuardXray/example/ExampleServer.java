package org.fenbevo.deepGuardXray.example;

import java.io.File;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.fenbevo.deepGuardXray.utils.MiningPatternAnalyzer;

/**
 * Plays the server's part with the stand-in in stubs/: loads the plugin from plugin.yml, lets two
 * players break blocks, prints their analysis, flags them for learning and restarts the plugin.
 * The first argument is the server folder (default target/example-server).
 */
public class ExampleServer {
    private static final Material[] CAVE_BLOCKS = {
            Material.STONE, Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF, Material.DEEPSLATE
    };

    public static void main(String[] args) throws Exception {
        File pluginsFolder = new File(args.length > 0 ? args[0] : "target/example-server", "plugins");
        Server server = new Server();
        server.loadPlugin(pluginsFolder);

        UUID caveMiner = UUID.randomUUID();
        UUID tunnelMiner = UUID.randomUUID();
        int x = 0, y = 20, z = 0, tunnelX = 0, tunnelZ = 0;
        for (int i = 0; i < 120; i++) {
            // A winding path of neighbouring blocks that turns and steps up and down, an iron ore
            // every 17 blocks.
            if (i % 8 < 4) x++;
            else if (i % 8 == 4) y += (i / 8) % 2 == 0 ? 1 : -1;
            else z += (i / 16) % 2 == 0 ? 1 : -1;
            Material type = i % 17 == 16 ? Material.IRON_ORE : CAVE_BLOCKS[(i * 5) % CAVE_BLOCKS.length];
            breakBlock(server, caveMiner, new Block(type, x, y, z), (i * 3) % 360, 10 + i % 5);
            // Straight tunnels that turn a right angle at each diamond, every 20 blocks.
            if (i % 40 < 20) tunnelX++;
            else tunnelZ++;
            Material ore = i % 20 == 19 ? Material.DIAMOND_ORE : Material.DEEPSLATE;
            breakBlock(server, tunnelMiner, new Block(ore, tunnelX, -50, tunnelZ), 0, 0);
            Thread.sleep(5);
        }

        for (UUID player : new UUID[]{caveMiner, tunnelMiner}) {
            String name = player == caveMiner ? "cave miner" : "tunnel miner";
            System.out.println(name + ": " + MiningPatternAnalyzer.analyzeMiningPattern(player));
            System.out.println(name + " report: " + MiningPatternAnalyzer.getDetailedAnalysis(player));
        }

        MiningPatternAnalyzer.flagPlayerForLearning(tunnelMiner, true);
        MiningPatternAnalyzer.flagPlayerForLearning(caveMiner, false);

        // A restart: a new instance of the plugin on the same data folder loads the saved model.
        new Server().loadPlugin(pluginsFolder);
        System.out.println("after restart, cave miner: " + MiningPatternAnalyzer.analyzeMiningPattern(caveMiner));
        System.out.println("after restart, tunnel miner: " + MiningPatternAnalyzer.analyzeMiningPattern(tunnelMiner));
    }

    private static void breakBlock(Server server, UUID playerId, Block block, float yaw, float pitch) {
        Player player = new Player(playerId, new Location(yaw, pitch));
        server.getPluginManager().callEvent(new BlockBreakEvent(block, player));
    }
}
