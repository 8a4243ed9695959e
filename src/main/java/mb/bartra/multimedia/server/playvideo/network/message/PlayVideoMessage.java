/*
 * Carries the command to start a video on a client: a start offset in milliseconds, a URL, a
 * volume, the canLeave flag and an HTTP port. encode and decode handle the five fields in one
 * fixed order. handle runs on the main thread and passes them to a client class found by name,
 * printing a line instead when that lookup fails.
 */
package mb.bartra.multimedia.server.playvideo.network.message;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import mb.bartra.multimedia.server.ServerMultimediaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PlayVideoMessage(long startMilliseconds, String url, int volume, boolean canLeave, int httpPort) {

    public static void encode(PlayVideoMessage message, FriendlyByteBuf buffer) {
        buffer.writeLong(message.startMilliseconds);
        // decode reads the long, string, int, boolean and int back in this order, so the two lists
        // must change together.
        buffer.m_130070_(message.url);
        buffer.writeInt(message.volume);
        buffer.writeBoolean(message.canLeave);
        buffer.writeInt(message.httpPort);
    }

    public static PlayVideoMessage decode(FriendlyByteBuf buffer) {
        long startMilliseconds = buffer.readLong();
        String url = buffer.m_130277_();
        int volume = buffer.readInt();
        boolean canLeave = buffer.readBoolean();
        int httpPort = buffer.readInt();
        return new PlayVideoMessage(startMilliseconds, url, volume, canLeave, httpPort);
    }

    public static void handle(PlayVideoMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            // Only the server may run this on a client; a copy sent by a player is dropped.
            if (contextSupplier.get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            try {
                Class<?> clientHandler = Class.forName("mb.bartra.multimedia.client.videoscreen.network.message.PlayVideoMessage");
                // canLeave goes fourth in this signature, as in the record; a mismatch with the
                // client method sends control to the fallback branch.
                clientHandler.getMethod("handleClient", long.class, String.class, int.class, boolean.class, int.class)
                          .invoke(null, message.startMilliseconds, message.url, message.volume, message.canLeave, message.httpPort);
            } catch (InvocationTargetException e) {
                // Caught first because it wraps an error thrown inside the client method, as
                // opposed to a failed lookup.
                ServerMultimediaManager.LOGGER.error("The client handler failed to play video", e.getCause());
            } catch (Exception e) {
                String url = message.url;
                int volume = message.volume;
                // URLs with ':/' print as external, those with only a colon print as local, and
                // others print nothing.
                if (url.contains(":/")) {
                    System.out.println("Playing external video on server fallback: " + url + " with volume: " + volume);
                } else if (url.contains(":")) {
                    System.out.println("Playing local video on server fallback: " + url + " with volume: " + volume);
                }
            }
        });
        // Set at once; the queued task runs later.
        contextSupplier.get().setPacketHandled(true);
    }
}
