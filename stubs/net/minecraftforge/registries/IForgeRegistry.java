// Stand-in for Forge's IForgeRegistry, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** Values stored under their names. */
public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);
}
