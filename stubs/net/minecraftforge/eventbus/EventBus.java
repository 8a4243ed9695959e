// Stand-in for Forge's EventBus, for the host stand-in in stubs/: not Forge.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge reads the listener's event type when it is added; this keeps every listener
        // unfiltered.
        listeners.add((Consumer<Event>) listener);
    }

    /**
     * A listener's kind of event is erased from its lambda, so each is offered the event: one that
     * takes another kind fails the cast into its parameter before its body runs, which leaves this
     * method as the top frame of the ClassCastException (or no frame at all, where the JVM throws
     * a preallocated one). A cast failing inside a body is rethrown.
     */
    @Override
    public void post(Event event) {
        for (Consumer<Event> listener : List.copyOf(listeners)) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length > 0 && !trace[0].getClassName().equals(EventBus.class.getName())) {
                    throw e;
                }
            }
        }
    }
}
