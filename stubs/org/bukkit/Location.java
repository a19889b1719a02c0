// Stand-in for the Bukkit server API, which no registry here serves: only what this plugin, its tests
// and its example call. The real server provides these classes; they are left out of the plugin jar.
package org.bukkit;

/** Where a player looks; the stand-in keeps only the camera angles. */
public class Location {
    private final float yaw;
    private final float pitch;

    public Location(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
