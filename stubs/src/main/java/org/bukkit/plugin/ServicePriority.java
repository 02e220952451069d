// Stand-in for the Paper server (not Paper's code): the rank of a registered service.
package org.bukkit.plugin;

/**
 * Bukkit also defines Lowest, Low, High and Highest.
 */
public enum ServicePriority {
    Normal
}
