// Stand-in for the server API: an entity that can be hurt.
package org.bukkit.entity;

import org.bukkit.World;

public class LivingEntity extends Entity {
    public LivingEntity(String name, World world) {
        super(name, world);
    }
}
