/*
 * Defines the mod's one network channel, registers five message types on it, and sends messages
 * from the server to a single player. init must run before any message is sent or received. Both
 * sides must register the same types under the same indices, because the index sent with each
 * packet selects the decoder and handler on the receiving side.
 */
package mb.bartra.multimedia.server.playvideo.network;

import mb.bartra.multimedia.server.playvideo.network.message.MediaEndedMessage;
import mb.bartra.multimedia.server.playvideo.network.message.PlayAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.PlayVideoMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopVideoMessage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {
    public static final String PROTOCOL_VERSION = "1";
    
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("multimedia", "network"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(s -> true) // Allow client to connect even if version differs
            .serverAcceptedVersions(s -> true) // Allow server to connect even if version differs
            .simpleChannel();

    /**
     * Later calls to init return early and leave the existing registrations as they are.
     */
    private static boolean initialized = false;

    public static void init() {
        if (initialized) return;
        initialized = true;

        // Indices 0 to 4 are tied to these types; renumbering on only one side makes packets
        // decode as the wrong type.
        CHANNEL.registerMessage(0, PlayVideoMessage.class, PlayVideoMessage::encode, PlayVideoMessage::decode, PlayVideoMessage::handle);
        CHANNEL.registerMessage(1, StopVideoMessage.class, StopVideoMessage::encode, StopVideoMessage::decode, StopVideoMessage::handle);
        CHANNEL.registerMessage(2, PlayAudioMessage.class, PlayAudioMessage::encode, PlayAudioMessage::decode, PlayAudioMessage::handle);
        CHANNEL.registerMessage(3, StopAudioMessage.class, StopAudioMessage::encode, StopAudioMessage::decode, StopAudioMessage::handle);
        CHANNEL.registerMessage(4, MediaEndedMessage.class, MediaEndedMessage::encode, MediaEndedMessage::decode, MediaEndedMessage::handle);
    }

    public static <MSG> void sendTo(MSG message, ServerPlayer player) {
        // Sends to this one player's connection in the server-to-client direction, which is the
        // direction the client-side handlers check for.
        CHANNEL.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}
