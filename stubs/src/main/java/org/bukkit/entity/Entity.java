// Stand-in for the server API: an entity with a name, a unique id and a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class Entity {
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final World world;

    public Entity(String name, World world) {
        this.name = name;
        this.world = world;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        return name;
    }
}
