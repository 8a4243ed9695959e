// Stand-in for the game's Packet, for the host stand-in in stubs/: not the game.
package net.minecraft.network.protocol;

/** Something the game sends to a listener of kind T. */
public interface Packet<T> {
}
