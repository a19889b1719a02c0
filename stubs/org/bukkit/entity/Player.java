// Stand-in for the Bukkit server API, which no registry here serves: only what this plugin, its tests
// and its example call. The real server provides these classes; they are left out of the plugin jar.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Player {
    private final UUID uniqueId;
    private final Location location;

    public Player(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }
}
