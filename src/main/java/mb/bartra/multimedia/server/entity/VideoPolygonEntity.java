/*
 * A flat video panel entity spanned between two corner points, with a front side and an optional
 * back side that each hold a current URL, play flag, repetition count, volume and a list of
 * waiting URLs. Per-side settings and the six corner coordinates live in synced entity data,
 * registered with defaults and read and written through the getters and setters below. The tag
 * save and load methods persist both the synced values and the two URL lists. The load method and
 * any change to a corner key rebuild the bounding box from the corners. addToQueue, skip and
 * clearQueue move URLs between each side's list and its current URL.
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
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public class VideoPolygonEntity extends Entity {

    /**
     * Each side has the same four entries: URL, play flag, repetitions and volume. The back side's
     * entries are used by addToQueue and skip only while DUAL is true.
     */
    private static final EntityDataAccessor<String> URL_FRONT = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> PLAYING_FRONT = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REPETITIONS_FRONT = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VOLUME_FRONT = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> URL_BACK = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> PLAYING_BACK = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REPETITIONS_BACK = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VOLUME_BACK = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Gates the back side. When false, addToQueue and skip ignore requests for the back, but
     * clearQueue still clears it.
     */
    private static final EntityDataAccessor<Boolean> DUAL = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Corner coordinates are stored as six separate floats rather than a vector. The doubles given
     * to the constructor are narrowed to float here.
     */
    private static final EntityDataAccessor<Float> P1_X = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> P1_Y = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> P1_Z = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> P2_X = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> P2_Y = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> P2_Z = SynchedEntityData.m_135353_(VideoPolygonEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Waiting URLs for each side, head first. They are kept outside the synced entries and are
     * written to and read from the tag in this class.
     */
    public final List<String> queueFront = new ArrayList<>();
    public final List<String> queueBack = new ArrayList<>();

    public VideoPolygonEntity(EntityType<?> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        this.f_19794_ = true;
    }

    /**
     * Places the entity at the midpoint of the two corners. For corners (0,0,5) and (2,3,5) it
     * sits at (1,1.5,5). The box is then built from the corners.
     */
    public VideoPolygonEntity(Level level, double x1, double y1, double z1, double x2, double y2, double z2) {
        this(ModEntities.VIDEO_POLYGON.get(), level);
        this.m_6034_((x1 + x2) / 2, (y1 + y2) / 2, (z1 + z2) / 2);
        this.setP1((float) x1, (float) y1, (float) z1);
        this.setP2((float) x2, (float) y2, (float) z2);
        this.updateBoundingBox();
    }

    @Override
    protected void m_8097_() {
        // Defaults give each side no URL, not playing, 1 repetition and volume 100, with the back
        // side enabled.
        this.f_19804_.m_135372_(URL_FRONT, "");
        this.f_19804_.m_135372_(PLAYING_FRONT, false);
        this.f_19804_.m_135372_(REPETITIONS_FRONT, 1);
        this.f_19804_.m_135372_(VOLUME_FRONT, 100);
        this.f_19804_.m_135372_(URL_BACK, "");
        this.f_19804_.m_135372_(PLAYING_BACK, false);
        this.f_19804_.m_135372_(REPETITIONS_BACK, 1);
        this.f_19804_.m_135372_(VOLUME_BACK, 100);
        this.f_19804_.m_135372_(DUAL, true);
        this.f_19804_.m_135372_(P1_X, 0F);
        this.f_19804_.m_135372_(P1_Y, 0F);
        this.f_19804_.m_135372_(P1_Z, 0F);
        this.f_19804_.m_135372_(P2_X, 0F);
        this.f_19804_.m_135372_(P2_Y, 0F);
        this.f_19804_.m_135372_(P2_Z, 0F);
    }

    @Override
    protected void m_7378_(CompoundTag pCompound) {
        // Reads each side's values back under the same keys the save method writes.
        this.setUrlFront(pCompound.m_128461_("urlFront"));
        this.setPlayingFront(pCompound.m_128471_("playingFront"));
        // A tag with no repetitions or volume entry falls back to the same defaults registered
        // above (1 and 100). A missing dual entry leaves the back side enabled.
        this.setRepetitionsFront(pCompound.m_128441_("repetitionsFront") ? pCompound.m_128451_("repetitionsFront") : 1);
        this.setVolumeFront(pCompound.m_128441_("volumeFront") ? pCompound.m_128451_("volumeFront") : 100);
        this.setUrlBack(pCompound.m_128461_("urlBack"));
        this.setPlayingBack(pCompound.m_128471_("playingBack"));
        this.setRepetitionsBack(pCompound.m_128441_("repetitionsBack") ? pCompound.m_128451_("repetitionsBack") : 1);
        this.setVolumeBack(pCompound.m_128441_("volumeBack") ? pCompound.m_128451_("volumeBack") : 100);
        this.setDual(pCompound.m_128441_("dual") ? pCompound.m_128471_("dual") : true);
        
        // Compatibility with old saved NBT format
        if (pCompound.m_128441_("url") && this.getUrlFront().isEmpty()) {
            // Runs only when a legacy url key exists and the new front URL came back empty, so a
            // tag holding both formats keeps the new values. The legacy values all go to the
            // front, and dual is switched on.
            this.setUrlFront(pCompound.m_128461_("url"));
            this.setPlayingFront(pCompound.m_128471_("playing"));
            this.setRepetitionsFront(pCompound.m_128451_("repetitions"));
            this.setVolumeFront(pCompound.m_128451_("volume"));
            this.setDual(true);
        }

        this.setP1(pCompound.m_128457_("p1x"), pCompound.m_128457_("p1y"), pCompound.m_128457_("p1z"));
        this.setP2(pCompound.m_128457_("p2x"), pCompound.m_128457_("p2y"), pCompound.m_128457_("p2z"));

        // Load Queues
        queueFront.clear();
        // The list is cleared first so a second load replaces the entries instead of appending to
        // them. A missing key leaves the list empty.
        if (pCompound.m_128441_("queueFront")) {
            ListTag list = pCompound.m_128437_("queueFront", 8);
            for (int i = 0; i < list.size(); i++) {
                queueFront.add(list.m_128778_(i));
            }
        }

        // The back list is restored even when dual is false, so its entries survive a round trip.
        queueBack.clear();
        if (pCompound.m_128441_("queueBack")) {
            ListTag list = pCompound.m_128437_("queueBack", 8);
            for (int i = 0; i < list.size(); i++) {
                queueBack.add(list.m_128778_(i));
            }
        }

        // Must follow setP1 and setP2 so the box matches the loaded corners. The method documented
        // below keeps that box from being reset.
        this.updateBoundingBox();
    }

    @Override
    protected void m_7380_(CompoundTag pCompound) {
        // Both sides and dual are written unconditionally, so a saved tag always has the
        // new-format keys and the legacy branch in the load method is skipped on the next load.
        pCompound.m_128359_("urlFront", this.getUrlFront());
        pCompound.m_128379_("playingFront", this.isPlayingFront());
        pCompound.m_128405_("repetitionsFront", this.getRepetitionsFront());
        pCompound.m_128405_("volumeFront", this.getVolumeFront());
        pCompound.m_128359_("urlBack", this.getUrlBack());
        pCompound.m_128379_("playingBack", this.isPlayingBack());
        pCompound.m_128405_("repetitionsBack", this.getRepetitionsBack());
        pCompound.m_128405_("volumeBack", this.getVolumeBack());
        pCompound.m_128379_("dual", this.isDual());
        
        pCompound.m_128350_("p1x", this.getP1X());
        pCompound.m_128350_("p1y", this.getP1Y());
        pCompound.m_128350_("p1z", this.getP1Z());
        pCompound.m_128350_("p2x", this.getP2X());
        pCompound.m_128350_("p2y", this.getP2Y());
        pCompound.m_128350_("p2z", this.getP2Z());

        // Save Queues
        ListTag listF = new ListTag();
        // Entries are written in list order, so the head of each list stays the next URL after
        // reload.
        for (String q : queueFront) {
            listF.add(StringTag.m_129297_(q));
        }
        pCompound.m_128365_("queueFront", listF);

        ListTag listB = new ListTag();
        for (String q : queueBack) {
            listB.add(StringTag.m_129297_(q));
        }
        pCompound.m_128365_("queueBack", listB);
    }

    /**
     * The box was rebuilt from the loaded corners, so the base load must not place the entity
     * again and reset the box to the type's size.
     */
    @Override
    protected boolean m_6093_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge builds the spawn packet so that clients can create this mod entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Builds an axis-aligned box from the per-axis minimum and maximum of the two corners, so the
     * corners may be given in any order.
     */
    private void updateBoundingBox() {
        double minX = Math.min(this.getP1X(), this.getP2X());
        double minY = Math.min(this.getP1Y(), this.getP2Y());
        double minZ = Math.min(this.getP1Z(), this.getP2Z());
        double maxX = Math.max(this.getP1X(), this.getP2X());
        double maxY = Math.max(this.getP1Y(), this.getP2Y());
        double maxZ = Math.max(this.getP1Z(), this.getP2Z());

        // A panel lying in one plane has zero thickness on that axis, so any span under 0.01 is
        // widened by 0.05 on each side. For corners (0,0,5) and (2,3,5), Z runs from 4.95 to 5.05,
        // giving a 2 by 3 by 0.1 box.
        if (maxX - minX < 0.01) {
            maxX += 0.05;
            minX -= 0.05;
        }
        if (maxY - minY < 0.01) {
            maxY += 0.05;
            minY -= 0.05;
        }
        if (maxZ - minZ < 0.01) {
            maxZ += 0.05;
            minZ -= 0.05;
        }

        this.m_20011_(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> pKey) {
        super.m_7350_(pKey);
        // Only the six corner keys trigger a rebuild. Changes to URL, play, volume and other
        // entries leave the box as it is.
        if (P1_X.equals(pKey) || P2_X.equals(pKey) || P1_Y.equals(pKey) || P2_Y.equals(pKey) || P1_Z.equals(pKey) || P2_Z.equals(pKey)) {
            updateBoundingBox();
        }
    }

    /**
     * Each accessor reads or writes the synced entry directly. No value is clamped or validated,
     * so volume and repetitions accept any int.
     */
    public String getUrlFront() { return this.f_19804_.m_135370_(URL_FRONT); }
    public void setUrlFront(String url) { this.f_19804_.m_135381_(URL_FRONT, url); }

    public boolean isPlayingFront() { return this.f_19804_.m_135370_(PLAYING_FRONT); }
    public void setPlayingFront(boolean playing) { this.f_19804_.m_135381_(PLAYING_FRONT, playing); }

    public int getRepetitionsFront() { return this.f_19804_.m_135370_(REPETITIONS_FRONT); }
    public void setRepetitionsFront(int repetitions) { this.f_19804_.m_135381_(REPETITIONS_FRONT, repetitions); }

    public int getVolumeFront() { return this.f_19804_.m_135370_(VOLUME_FRONT); }
    public void setVolumeFront(int volume) { this.f_19804_.m_135381_(VOLUME_FRONT, volume); }

    public String getUrlBack() { return this.f_19804_.m_135370_(URL_BACK); }
    public void setUrlBack(String url) { this.f_19804_.m_135381_(URL_BACK, url); }

    public boolean isPlayingBack() { return this.f_19804_.m_135370_(PLAYING_BACK); }
    public void setPlayingBack(boolean playing) { this.f_19804_.m_135381_(PLAYING_BACK, playing); }

    public int getRepetitionsBack() { return this.f_19804_.m_135370_(REPETITIONS_BACK); }
    public void setRepetitionsBack(int repetitions) { this.f_19804_.m_135381_(REPETITIONS_BACK, repetitions); }

    public int getVolumeBack() { return this.f_19804_.m_135370_(VOLUME_BACK); }
    public void setVolumeBack(int volume) { this.f_19804_.m_135381_(VOLUME_BACK, volume); }

    public boolean isDual() { return this.f_19804_.m_135370_(DUAL); }
    public void setDual(boolean dual) { this.f_19804_.m_135381_(DUAL, dual); }

    /**
     * Sets three separate entries one after another. If the key hook above fires on each write,
     * the box is rebuilt after each axis, and only the last rebuild has all three new values.
     */
    public void setP1(float x, float y, float z) {
        this.f_19804_.m_135381_(P1_X, x);
        this.f_19804_.m_135381_(P1_Y, y);
        this.f_19804_.m_135381_(P1_Z, z);
    }

    public void setP2(float x, float y, float z) {
        this.f_19804_.m_135381_(P2_X, x);
        this.f_19804_.m_135381_(P2_Y, y);
        this.f_19804_.m_135381_(P2_Z, z);
    }

    public float getP1X() { return this.f_19804_.m_135370_(P1_X); }
    public float getP1Y() { return this.f_19804_.m_135370_(P1_Y); }
    public float getP1Z() { return this.f_19804_.m_135370_(P1_Z); }
    public float getP2X() { return this.f_19804_.m_135370_(P2_X); }
    public float getP2Y() { return this.f_19804_.m_135370_(P2_Y); }
    public float getP2Z() { return this.f_19804_.m_135370_(P2_Z); }

    /**
     * An empty current URL means the side is idle, so the new URL starts playing at once.
     * Otherwise it is appended to the end of the list. For example, the first call on an idle
     * front plays A, and a second call with B leaves A playing and the list as [B].
     */
    public void addToQueue(boolean isFront, String url) {
        if (isFront) {
            if (this.getUrlFront().isEmpty()) {
                this.setUrlFront(url);
                this.setPlayingFront(true);
            } else {
                queueFront.add(url);
            }
        } else {
            // When dual is false the URL is dropped without being stored anywhere.
            if (this.isDual()) {
                if (this.getUrlBack().isEmpty()) {
                    this.setUrlBack(url);
                    this.setPlayingBack(true);
                } else {
                    queueBack.add(url);
                }
            }
        }
    }

    /**
     * Advances a side to the next waiting URL, or stops it when nothing is waiting.
     */
    public void skip(boolean isFront) {
        if (isFront) {
            if (queueFront.isEmpty()) {
                this.setUrlFront("");
                this.setPlayingFront(false);
            } else {
                // Takes from the head, so URLs play in the order they were added. With front list
                // [B, C], skip plays B and leaves [C].
                String nextUrl = queueFront.remove(0);
                this.setUrlFront(nextUrl);
                this.setPlayingFront(true);
            }
        } else {
            if (this.isDual()) {
                if (queueBack.isEmpty()) {
                    this.setUrlBack("");
                    this.setPlayingBack(false);
                } else {
                    String nextUrl = queueBack.remove(0);
                    this.setUrlBack(nextUrl);
                    this.setPlayingBack(true);
                }
            }
        }
    }

    /**
     * Empties the waiting list and stops the current URL, leaving the side idle so the next
     * addToQueue plays immediately.
     */
    public void clearQueue(boolean isFront) {
        if (isFront) {
            queueFront.clear();
            this.setUrlFront("");
            this.setPlayingFront(false);
        } else {
            // This branch does not check dual, so it resets the back side even when the back is
            // disabled.
            queueBack.clear();
            this.setUrlBack("");
            this.setPlayingBack(false);
        }
    }
}
