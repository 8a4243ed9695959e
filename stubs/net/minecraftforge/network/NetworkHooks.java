// Stand-in for Forge's NetworkHooks, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class NetworkHooks {
    /** The packet that tells a client of a new entity: its id, type and position. */
    public record SpawnEntity(int id, ResourceLocation type, Vec3 position) implements Packet<ClientGamePacketListener> {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Forge's packet also carries rotation, motion and extra spawn data.
        return new SpawnEntity(entity.getId(), ForgeRegistries.ENTITY_TYPES.getKey(entity.getType()), entity.position());
    }
}
