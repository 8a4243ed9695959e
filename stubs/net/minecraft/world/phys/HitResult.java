// Stand-in for the game's HitResult, for the host stand-in in stubs/: not the game.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    /** type */
    public abstract Type m_6662_();

    /** location */
    public Vec3 m_82450_() {
        return location;
    }
}
