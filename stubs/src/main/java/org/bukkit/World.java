// Stand-in for the Paper server (not Paper's code): a world, known by its name and key.
package org.bukkit;

import net.kyori.adventure.key.Key;

public final class World {
    private final String name;
    private final Key key;

    public World(String name, Key key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public Key getKey() {
        return key;
    }
}
