// Stand-in for the game's Tag, for the host stand-in in stubs/: not the game.
package net.minecraft.nbt;

/** A saved value; its id tells its kind (8 string, 9 list, 10 compound). */
public interface Tag {
    byte getId();
}
