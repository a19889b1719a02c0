// Stand-in for the Bukkit server API, which no registry here serves: only what this plugin, its tests
// and its example call. The real server provides these classes; they are left out of the plugin jar.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * What the server does for a plugin on start: reads plugin.yml from the classpath, creates the
     * class its main names, gives it the data folder pluginsFolder/name and enables it.
     */
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, String> description = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Server.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, description.get("name")));
        plugin.onEnable();
        return plugin;
    }
}
