/*
 * Lets a client report that some media finished, so the server can advance the matching video
 * screen or speaker. The message carries the entity id, which face of a screen is meant, and the
 * URL that ended. handle runs on the main thread, finds the entity in the sender's level, and
 * calls skip only if that entity still plays the reported URL.
 */
package mb.bartra.multimedia.server.playvideo.network.message;

import java.util.function.Supplier;

import mb.bartra.multimedia.server.entity.AudioSpeakerEntity;
import mb.bartra.multimedia.server.entity.VideoPolygonEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record MediaEndedMessage(int entityId, boolean isFront, String endedUrl) {

    /**
     * decode must read the int, the boolean and the string in this same order.
     */
    public static void encode(MediaEndedMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.entityId);
        buffer.writeBoolean(message.isFront);
        buffer.m_130070_(message.endedUrl);
    }

    public static MediaEndedMessage decode(FriendlyByteBuf buffer) {
        return new MediaEndedMessage(buffer.readInt(), buffer.readBoolean(), buffer.m_130277_());
    }

    public static void handle(MediaEndedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Level level = player.m_9236_();
                // Looked up in the sender's own level; an unknown id or any other entity type
                // fails both checks, and nothing happens.
                Entity entity = level.m_6815_(message.entityId);
                
                if (entity instanceof VideoPolygonEntity video) {
                    String currentUrl = message.isFront ? video.getUrlFront() : video.getUrlBack();
                    // Comparing URLs drops late or repeated reports: if the screen has already
                    // moved from A to B, a report that A ended leaves B playing.
                    if (currentUrl.equals(message.endedUrl)) {
                        video.skip(message.isFront);
                    }
                } else if (entity instanceof AudioSpeakerEntity speaker) {
                    if (speaker.getUrl().equals(message.endedUrl)) {
                        speaker.skip();
                    }
                }
            }
        });
        // Marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}
