// Stand-in for the game's Connection, for the host stand-in in stubs/: not the game.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/** A player's client end: what reaches it is printed, and channel messages are handled there. */
public class Connection {
    private final String name;

    public Connection(String name) {
        this.name = name;
    }

    public void send(Packet<?> packet) {
        // Only prints the packet, unlike the game, which sends it over the network.
        System.out.println("[" + name + "] <- " + describe(packet));
    }

    /** The client reads a channel's bytes back into the message, prints it and runs its handler. */
    public void receive(SimpleChannel channel, FriendlyByteBuf bytes) {
        Object message = channel.read(bytes);
        System.out.println("[" + name + "] <- " + describe(message));
        channel.handle(message, new NetworkEvent.Context(null));
    }

    private static String describe(Object message) {
        return message.getClass().isRecord() ? message.toString() : message.getClass().getSimpleName();
    }
}
