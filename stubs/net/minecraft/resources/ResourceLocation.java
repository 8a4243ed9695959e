// Stand-in for the game's ResourceLocation, for the host stand-in in stubs/: not the game.
package net.minecraft.resources;

/** A namespaced id, written "namespace:path". */
public record ResourceLocation(String namespace, String path) {
    public ResourceLocation(String id) {
        // A string without a colon throws in this stub, unlike the game, which reads it as the
        // namespace minecraft.
        this(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
