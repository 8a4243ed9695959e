// Stand-in for the game's MobCategory, for the host stand-in in stubs/: not the game.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Only MISC exists in this stub, unlike the game, which also has categories such as MONSTER
     * and CREATURE.
     */
    MISC
}
