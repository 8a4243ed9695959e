// Stand-in for the game's Entity, for the host stand-in in stubs/: not the game.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thing in a level: a position, a box, a look, synced data and save data. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    /** the synced entity data */
    protected final SynchedEntityData f_19804_;
    /** no-physics flag */
    public boolean f_19794_;
    protected double x, y, z;
    protected float yaw, pitch;
    protected double eyeHeight;
    private AABB box;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.eyeHeight = type.height * 0.85;
        this.box = new AABB(0, 0, 0, 0, 0, 0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** setPos: the box follows the type's size */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = type.width / 2.0;
        this.box = new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    /** setBoundingBox */
    public void m_20011_(AABB box) {
        this.box = box;
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return box;
    }

    /** discard: leaves its level */
    public void m_146870_() {
        level.entities.remove(this);
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** onSyncedDataUpdated: told of each changed value */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket */
    public abstract Packet<ClientGamePacketListener> m_5654_();

    /** The save data the server keeps for this entity. */
    public CompoundTag save() {
        // Holds only the subclass's own fields, unlike the game, which also saves position,
        // motion, rotation and id.
        CompoundTag tag = new CompoundTag();
        m_7380_(tag);
        return tag;
    }

    /** Reads the save data, then sets the position again, which resets the box, unless told not to. */
    public void load(CompoundTag tag) {
        // Reads only the subclass's own fields, unlike the game, which also restores position and
        // rotation from the tag.
        m_7378_(tag);
        if (m_6093_()) {
            m_6034_(x, y, z);
        }
    }

    /** repositionEntityAfterLoad */
    protected boolean m_6093_() {
        return true;
    }

    /** getEyePosition */
    public Vec3 m_20299_(float partialTicks) {
        return new Vec3(x, y + eyeHeight, z);
    }

    /** getViewVector: yaw 0 looks to +z, yaw 90 to -x, pitch 90 straight down */
    public Vec3 m_20252_(float partialTicks) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new Vec3(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }

    /** pick: a ray from the eyes along the view, against the flat ground below y = 0 */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 eyes = m_20299_(partialTicks);
        Vec3 look = m_20252_(partialTicks);
        // The fluids flag is ignored, unlike the game, which traces real blocks and includes
        // fluids when asked.
        double along = eyes.f_82480_ <= 0 ? 0 : look.f_82480_ < 0 ? eyes.f_82480_ / -look.f_82480_ : Double.POSITIVE_INFINITY;
        if (along > distance) {
            return new BlockHitResult(eyes.m_82520_(look.f_82479_ * distance, look.f_82480_ * distance, look.f_82481_ * distance), true);
        }
        return new BlockHitResult(eyes.m_82520_(look.f_82479_ * along, look.f_82480_ * along, look.f_82481_ * along), false);
    }
}
