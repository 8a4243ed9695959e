// Stand-in for the game's BlockHitResult, for the host stand-in in stubs/: not the game.
package net.minecraft.world.phys;

/** A ray's end on the ground, or a miss where the ray ran out. */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    /**
     * The game's also holds the face and block position that were hit; this keeps neither.
     */
    public BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
