/*
 * A speaker entity whose current URL, playing flag, repetition count, volume and minimum/maximum
 * radius live in the entity's synched data, read and written through the accessors below. A
 * separate list of pending URLs sits outside that data. addToQueue, skip and clearQueue move URLs
 * between the list and the current URL slot, where an empty URL means idle. The save and load
 * methods write and read every field, including the pending list, to the compound tag.
 */
package mb.bartra.multimedia.server.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class AudioSpeakerEntity extends Entity {

    /**
     * Keys for the six synched values; each getter and setter below goes through exactly one of
     * them.
     */
    private static final EntityDataAccessor<String> URL =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> PLAYING =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REPETITIONS =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VOLUME =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> MIN_RADIUS =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MAX_RADIUS =
            SynchedEntityData.m_135353_(AudioSpeakerEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Public and mutable, and kept out of the synched entity data, so only the save and load
     * methods store it.
     */
    public final List<String> queue = new ArrayList<>();

    public AudioSpeakerEntity(EntityType<?> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        this.f_19794_ = true;
    }

    public AudioSpeakerEntity(Level level, double x, double y, double z) {
        // Uses the registered AUDIO_SPEAKER type, so this constructor only works after entity
        // registration has run.
        this(ModEntities.AUDIO_SPEAKER.get(), level);
        this.m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() {
        // Defaults: empty URL, so addToQueue treats the speaker as idle; not playing; one
        // repetition; volume 100; radii 5 and 15.
        this.f_19804_.m_135372_(URL, "");
        this.f_19804_.m_135372_(PLAYING, false);
        this.f_19804_.m_135372_(REPETITIONS, 1);
        this.f_19804_.m_135372_(VOLUME, 100);
        this.f_19804_.m_135372_(MIN_RADIUS, 5.0F);
        this.f_19804_.m_135372_(MAX_RADIUS, 15.0F);
    }

    @Override
    protected void m_7378_(CompoundTag pCompound) {
        setUrl(pCompound.m_128461_("url"));
        setPlaying(pCompound.m_128471_("playing"));
        // Repetitions falls back to an older "looping" flag: looping true gives 0, false gives 1,
        // and with neither key present it is 1.
        if (pCompound.m_128441_("repetitions")) {
            setRepetitions(pCompound.m_128451_("repetitions"));
        } else if (pCompound.m_128441_("looping")) {
            setRepetitions(pCompound.m_128471_("looping") ? 0 : 1);
        } else {
            setRepetitions(1);
        }
        // A missing volume resets to 100.
        setVolume(pCompound.m_128441_("volume") ? pCompound.m_128451_("volume") : 100);
        // A missing radius keeps its current value, the defined default of 5 or 15 on a fresh
        // entity, instead of resetting.
        if (pCompound.m_128441_("minRadius")) {
            setMinRadius(pCompound.m_128457_("minRadius"));
        }
        if (pCompound.m_128441_("maxRadius")) {
            setMaxRadius(pCompound.m_128457_("maxRadius"));
        }
        // The list is cleared first so loading replaces the pending URLs instead of appending to
        // them.
        queue.clear();
        if (pCompound.m_128441_("queue")) {
            ListTag list = pCompound.m_128437_("queue", 8); // 8 = TAG_String
            for (int i = 0; i < list.size(); i++) {
                queue.add(list.m_128778_(i));
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag pCompound) {
        // Repetitions is always written and "looping" never is, so a tag saved here takes the
        // first branch when loaded.
        pCompound.m_128359_("url", getUrl());
        pCompound.m_128379_("playing", isPlaying());
        pCompound.m_128405_("repetitions", getRepetitions());
        pCompound.m_128405_("volume", getVolume());
        pCompound.m_128350_("minRadius", getMinRadius());
        pCompound.m_128350_("maxRadius", getMaxRadius());
        ListTag list = new ListTag();
        for (String q : queue) {
            list.add(StringTag.m_129297_(q));
        }
        pCompound.m_128365_("queue", list);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Spawning goes through Forge NetworkHooks rather than a vanilla packet.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public String getUrl() {
        return this.f_19804_.m_135370_(URL);
    }

    public void setUrl(String url) {
        this.f_19804_.m_135381_(URL, url);
    }

    public boolean isPlaying() {
        return this.f_19804_.m_135370_(PLAYING);
    }

    public void setPlaying(boolean playing) {
        this.f_19804_.m_135381_(PLAYING, playing);
    }

    public int getRepetitions() {
        return this.f_19804_.m_135370_(REPETITIONS);
    }

    public void setRepetitions(int repetitions) {
        this.f_19804_.m_135381_(REPETITIONS, repetitions);
    }

    public int getVolume() {
        return this.f_19804_.m_135370_(VOLUME);
    }

    public void setVolume(int volume) {
        this.f_19804_.m_135381_(VOLUME, volume);
    }

    public float getMinRadius() {
        return this.f_19804_.m_135370_(MIN_RADIUS);
    }

    public void setMinRadius(float minRadius) {
        this.f_19804_.m_135381_(MIN_RADIUS, minRadius);
    }

    public float getMaxRadius() {
        return this.f_19804_.m_135370_(MAX_RADIUS);
    }

    public void setMaxRadius(float maxRadius) {
        this.f_19804_.m_135381_(MAX_RADIUS, maxRadius);
    }

    /**
     * Example: on an idle speaker, adding a and then b sets the URL to a and starts playing,
     * leaving [b] pending.
     */
    public void addToQueue(String url) {
        if (getUrl().isEmpty()) {
            setUrl(url);
            setPlaying(true);
        } else {
            queue.add(url);
        }
    }

    /**
     * Continuing the example: skip sets the URL to b with nothing pending; a second skip empties
     * the URL and stops playback.
     */
    public void skip() {
        if (queue.isEmpty()) {
            setUrl("");
            setPlaying(false);
        } else {
            String nextUrl = queue.remove(0);
            setUrl(nextUrl);
            setPlaying(true);
        }
    }

    /**
     * Pending URLs are discarded along with the current one, leaving the speaker idle.
     */
    public void clearQueue() {
        queue.clear();
        setUrl("");
        setPlaying(false);
    }
}
