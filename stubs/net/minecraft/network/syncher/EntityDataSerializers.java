// Stand-in for the game's EntityDataSerializers, for the host stand-in in stubs/: not the game.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** string */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>(String.class);
    /** boolean */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>(Boolean.class);
    /** int */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>(Integer.class);
    /** float */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>(Float.class);
}
