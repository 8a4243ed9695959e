// Stand-in for Forge's IEventBus, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Forge's post returns whether the event was cancelled; this one returns nothing.
 */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls each listener that takes this kind of event. */
    void post(Event event);
}
