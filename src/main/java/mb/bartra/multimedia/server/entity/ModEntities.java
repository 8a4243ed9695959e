/*
 * Declares deferred registrations for two entity types under the mod id. The ENTITIES register
 * must be attached to the mod event bus, which the main mod constructor does, before either
 * RegistryObject can be resolved with get().
 */
package mb.bartra.multimedia.server.entity;

import mb.bartra.multimedia.server.ServerMultimediaManager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ServerMultimediaManager.MOD_ID);

    /**
     * The registry name and the builder's id are the same string, "video_polygon"; the entity is
     * created through the (EntityType, Level) constructor reference.
     */
    public static final RegistryObject<EntityType<VideoPolygonEntity>> VIDEO_POLYGON = ENTITIES.register("video_polygon", () ->
            EntityType.Builder.<VideoPolygonEntity>m_20704_(VideoPolygonEntity::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f) // hitbox mínima
                    .m_20702_(256)
                    .m_20717_(3)
                    .m_20712_("video_polygon")
    );
    /**
     * A 0.2 by 0.2 box, twice the polygon's size; the constructor reference resolves to
     * AudioSpeakerEntity's (EntityType, Level) constructor.
     */
    public static final RegistryObject<EntityType<AudioSpeakerEntity>> AUDIO_SPEAKER = ENTITIES.register("audio_speaker", () ->
            EntityType.Builder.<AudioSpeakerEntity>m_20704_(AudioSpeakerEntity::new, MobCategory.MISC)
                    .m_20699_(0.2f, 0.2f)
                    .m_20702_(256)
                    .m_20717_(3)
                    .m_20712_("audio_speaker")
    );
}
