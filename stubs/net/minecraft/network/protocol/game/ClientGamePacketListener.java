// Stand-in for the game's ClientGamePacketListener, for the host stand-in in stubs/: not the game.
package net.minecraft.network.protocol.game;

/** The client's side of the game's packets. */
public interface ClientGamePacketListener {
}
