// Stand-in for Forge's RegistryObject, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** A registry value by name, there once the registry event has passed. */
public class RegistryObject<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<? super T> registry;

    RegistryObject(ResourceLocation name, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Object value = registry.getValue(name);
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return (T) value;
    }
}
