// Stand-in for the game's ServerGamePacketListenerImpl, for the host stand-in in stubs/: not the game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** A player's link to their client. */
public class ServerGamePacketListenerImpl {
    /** the connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }
}
