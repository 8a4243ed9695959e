// Stand-in for the game's LevelResource, for the host stand-in in stubs/: not the game.
package net.minecraft.world.level.storage;

/** A folder in the world folder. */
public class LevelResource {
    /** the datapacks folder */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
