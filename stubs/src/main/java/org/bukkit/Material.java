// Stand-in for the server API: the item types the plug-in and its start use.
package org.bukkit;

public enum Material {
    AIR, WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE, MACE
}
