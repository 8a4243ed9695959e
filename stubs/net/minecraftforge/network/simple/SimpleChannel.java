// Stand-in for Forge's SimpleChannel, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Messages by index: each written to bytes with its index, and read back and handled by it. */
public class SimpleChannel {
    private record MessageType<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
            BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Message index " + index + " is already registered");
        }
        MessageType<MSG> type = new MessageType<>(index, encoder, decoder, handler);
        byIndex.put(index, type);
        byClass.put(messageType, type);
    }

    /** Writes the index and the message into a buffer and hands the bytes to the connection. */
    @SuppressWarnings("unchecked")
    public <MSG> void sendTo(MSG message, Connection connection, NetworkDirection direction) {
        MessageType<MSG> type = (MessageType<MSG>) byClass.get(message.getClass());
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        bytes.writeInt(type.index());
        type.encoder().accept(message, bytes);
        // The bytes go straight to the connection in this process; Forge sends them over the
        // network.
        connection.receive(this, bytes);
    }

    /** Reads a message back from its bytes. */
    public Object read(FriendlyByteBuf bytes) {
        return byIndex.get(bytes.readInt()).decoder().apply(bytes);
    }

    /** Runs the message's handler on the side it reached. */
    @SuppressWarnings("unchecked")
    public <MSG> void handle(MSG message, NetworkEvent.Context context) {
        ((MessageType<MSG>) byClass.get(message.getClass())).handler().accept(message, () -> context);
    }
}
