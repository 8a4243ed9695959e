// Stand-in for the game's Level, for the host stand-in in stubs/: not the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** A flat world: every block below y = 0 is solid ground, everything else is air. */
public abstract class Level {
    public final List<Entity> entities = new ArrayList<>();

    /** getEntity by id, or null */
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }
}
