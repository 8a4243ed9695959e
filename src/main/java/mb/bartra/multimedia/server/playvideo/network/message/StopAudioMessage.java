/*
 * An empty message telling a client to stop its audio. encode writes nothing and decode just
 * creates a new instance, so the packet carries only its channel index. handle runs on the main
 * thread and calls a no-argument handleClient on a client class found by name. If that class or
 * method is missing, it prints a notice instead.
 */
package mb.bartra.multimedia.server.playvideo.network.message;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import mb.bartra.multimedia.server.ServerMultimediaManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class StopAudioMessage {
    public static void encode(StopAudioMessage message, FriendlyByteBuf buffer) {
    }

    public static StopAudioMessage decode(FriendlyByteBuf buffer) {
        return new StopAudioMessage();
    }

    public static void handle(StopAudioMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            // Only the server may run this on a client; a copy sent by a player is dropped.
            if (contextSupplier.get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            try {
                Class<?> clientHandler = Class.forName("mb.bartra.multimedia.client.videoscreen.network.message.StopAudioMessage");
                // If handleClient itself throws, the cause is logged; if the lookup fails, the
                // general catch only prints.
                clientHandler.getMethod("handleClient").invoke(null);
            } catch (InvocationTargetException e) {
                ServerMultimediaManager.LOGGER.error("The client handler failed to stop audio", e.getCause());
            } catch (Exception e) {
                System.out.println("Stop audio message received on server (no client present).");
            }
        });
        // Marked handled before the queued task runs.
        contextSupplier.get().setPacketHandled(true);
    }
}
