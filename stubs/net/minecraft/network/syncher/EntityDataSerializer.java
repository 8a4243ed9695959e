// Stand-in for the game's EntityDataSerializer, for the host stand-in in stubs/: not the game.
package net.minecraft.network.syncher;

/** The kind of value a synced entity field holds. */
public record EntityDataSerializer<T>(Class<T> type) {
}
