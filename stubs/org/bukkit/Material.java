// Stand-in for the Bukkit server API, which no registry here serves: only what this plugin, its tests
// and its example call. The real server provides these classes; they are left out of the plugin jar.
package org.bukkit;

public enum Material {
    STONE, DEEPSLATE, ANDESITE, DIORITE, GRANITE, TUFF,
    COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, IRON_ORE, DEEPSLATE_IRON_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    EMERALD_ORE, DEEPSLATE_EMERALD_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE,
    NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS
}
