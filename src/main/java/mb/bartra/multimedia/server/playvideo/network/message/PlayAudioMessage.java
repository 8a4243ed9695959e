/*
 * Carries the command to start audio on a client: a start offset in milliseconds, a URL, a volume
 * and an HTTP port. encode and decode handle the four fields in the same order. handle runs on the
 * main thread and passes the fields to a client class found by name, printing a line instead when
 * that lookup fails.
 */
package mb.bartra.multimedia.server.playvideo.network.message;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import mb.bartra.multimedia.server.ServerMultimediaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PlayAudioMessage(long startMilliseconds, String url, int volume, int httpPort) {
    public static void encode(PlayAudioMessage message, FriendlyByteBuf buffer) {
        // decode reads the long, string, int and int back in exactly this order.
        buffer.writeLong(message.startMilliseconds);
        buffer.m_130070_(message.url);
        buffer.writeInt(message.volume);
        buffer.writeInt(message.httpPort);
    }

    public static PlayAudioMessage decode(FriendlyByteBuf buffer) {
        long startMilliseconds = buffer.readLong();
        String url = buffer.m_130277_();
        int volume = buffer.readInt();
        int httpPort = buffer.readInt();
        return new PlayAudioMessage(startMilliseconds, url, volume, httpPort);
    }

    /**
     * Loads the client handler by name so this class never refers to client-only code; without the
     * client classes the lookup fails and the catch only logs.
     */
    public static void handle(PlayAudioMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            // Only the server may run this on a client; a copy sent by a player is dropped.
            if (contextSupplier.get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            try {
                Class<?> clientHandler = Class.forName("mb.bartra.multimedia.client.videoscreen.network.message.PlayAudioMessage");
                // The parameter types must match the client method exactly (long, String, int,
                // int); any change on either side makes getMethod throw, and the fallback branch
                // runs.
                clientHandler.getMethod("handleClient", long.class, String.class, int.class, int.class)
                          .invoke(null, message.startMilliseconds, message.url, message.volume, message.httpPort);
            } catch (InvocationTargetException e) {
                // Caught before the general catch because it means the method was found but threw;
                // the cause logged is that method's own error.
                ServerMultimediaManager.LOGGER.error("The client handler failed to play audio", e.getCause());
            } catch (Exception e) {
                String url = message.url;
                int volume = message.volume;
                // A URL containing ':/' is printed as external, one with a colon but no ':/' as
                // local, and any other URL prints nothing.
                if (url.contains(":/")) {
                    System.out.println("Playing external audio on server fallback: " + url + " with volume: " + volume);
                } else if (url.contains(":")) {
                    System.out.println("Playing local audio on server fallback: " + url + " with volume: " + volume);
                }
            }
        });
        // Set right away; the queued task runs afterwards.
        contextSupplier.get().setPacketHandled(true);
    }
}
