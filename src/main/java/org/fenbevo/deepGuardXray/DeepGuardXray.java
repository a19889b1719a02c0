package org.fenbevo.deepGuardXray;

import org.bukkit.plugin.java.JavaPlugin;
import org.fenbevo.deepGuardXray.managers.StatsManager;
import org.fenbevo.deepGuardXray.utils.MiningPatternAnalyzer;

public class DeepGuardXray extends JavaPlugin {

    @Override
    public void onEnable() {
        // The ML model is saved in the data folder, and saving does not create the folder.
        getDataFolder().mkdirs();
        MiningPatternAnalyzer.initialize(this);
        getServer().getPluginManager().registerEvents(new StatsManager(), this);
    }
}
