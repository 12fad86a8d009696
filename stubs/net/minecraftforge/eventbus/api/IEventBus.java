// Stand-in for Forge's IEventBus (Forge is not served here).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener is called with every event posted on this bus: its type is not known at run time. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds the static @SubscribeEvent methods of a class, each for the events of its parameter's type. */
    void register(Object target);

    boolean post(Event event);
}
