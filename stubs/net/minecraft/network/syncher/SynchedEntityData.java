// Stand-in for the game's SynchedEntityData, for the host stand-in in stubs/: not the game.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** An entity's synced fields: defined with a default, read, and set with a signal on change. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: the next id of that class */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        // Ids start at 0 for each exact class in this stub, unlike the game, which continues from
        // the superclass's ids.
        int id = NEXT_ID.merge(clazz, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        values.put(key.id(), value);
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return key.serializer().type().cast(values.get(key.id()));
    }

    /** set: the entity is told when the value changes */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(m_135370_(key), value)) {
            values.put(key.id(), value);
            entity.m_7350_(key);
        }
    }
}
