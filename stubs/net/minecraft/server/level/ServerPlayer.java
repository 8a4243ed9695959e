// Stand-in for the game's ServerPlayer, for the host stand-in in stubs/: not the game.
package net.minecraft.server.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** A connected player: a name, a permission level, a look, eyes 1.62 above the feet, a 0.6 x 1.8 box. */
public class ServerPlayer extends Entity {
    private static final EntityType<ServerPlayer> TYPE = new EntityType<>(null, 0.6F, 1.8F);

    /** the player's connection */
    public final ServerGamePacketListenerImpl f_8906_;
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel, float yaw, float pitch) {
        super(TYPE, level);
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.yaw = yaw;
        this.pitch = pitch;
        this.eyeHeight = 1.62;
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(name));
    }

    public String getName() {
        return name;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Null in this stub, unlike the game, which gives a packet that spawns the player on
        // clients.
        return null;
    }
}
