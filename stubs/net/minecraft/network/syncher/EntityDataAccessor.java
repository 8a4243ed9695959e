// Stand-in for the game's EntityDataAccessor, for the host stand-in in stubs/: not the game.
package net.minecraft.network.syncher;

/** Names one synced field of an entity class by its id. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
