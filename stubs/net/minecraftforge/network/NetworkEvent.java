// Stand-in for Forge's NetworkEvent, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    /** Where a message is handled: its sender, null on a client. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The console's thread is the server thread here, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            // Forge returns a CompletableFuture here; this returns nothing.
            work.run();
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** A message from a player went to the server; one without a sender reached a client. */
        public NetworkDirection getDirection() {
            return sender == null ? NetworkDirection.PLAY_TO_CLIENT : NetworkDirection.PLAY_TO_SERVER;
        }

        /** Nothing here waits on a message being marked handled. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
