/*
 * An empty message telling a client to stop its video. It writes no payload, so the packet carries
 * only its channel index. handle reads the context once, then on the main thread calls a
 * no-argument handleClient on a client class found by name. A failed lookup prints a notice, and
 * an error inside that method is logged.
 */
package mb.bartra.multimedia.server.playvideo.network.message;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import mb.bartra.multimedia.server.ServerMultimediaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record StopVideoMessage() {

    public static void encode(StopVideoMessage message, FriendlyByteBuf buffer) {
    }

    public static StopVideoMessage decode(FriendlyByteBuf buffer) {
        return new StopVideoMessage();
    }

    public static void handle(StopVideoMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        // Fetched once and used both inside the queued task and for marking the packet handled.
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Only the server may run this on a client; a copy sent by a player is dropped.
            if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            try {
                Class<?> clientHandler = Class.forName("mb.bartra.multimedia.client.videoscreen.network.message.StopVideoMessage");
                // If the class or method cannot be found, the general catch only prints; if the
                // method throws, the first catch logs the cause.
                clientHandler.getMethod("handleClient").invoke(null);
            } catch (InvocationTargetException e) {
                ServerMultimediaManager.LOGGER.error("The client handler failed to stop video", e.getCause());
            } catch (Exception e) {
                System.out.println("Stop video signal received on server (no client present).");
            }
        });
        context.setPacketHandled(true);
    }
}
