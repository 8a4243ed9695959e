// Stand-in for Forge's NetworkRegistry, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    /** The channels made so far, for the console's client reports. */
    public static List<SimpleChannel> getChannels() {
        return CHANNELS;
    }

    /** Client and server are the same build here, so no version is ever checked. */
    public static class ChannelBuilder {
        public static ChannelBuilder named(ResourceLocation name) {
            // The name is dropped; Forge keys each channel by its name and rejects a name made
            // twice.
            return new ChannelBuilder();
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public SimpleChannel simpleChannel() {
            SimpleChannel channel = new SimpleChannel();
            CHANNELS.add(channel);
            return channel;
        }
    }
}
