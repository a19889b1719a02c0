// Stand-in for the Bukkit server API, which no registry here serves: only what this plugin, its tests
// and its example call. The real server provides these classes; they are left out of the plugin jar.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager calls. */
public interface Listener {
}
