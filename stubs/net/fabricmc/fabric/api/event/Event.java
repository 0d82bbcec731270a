// Stand-in for Fabric API (no registry serves it): an event keeps its listeners in order and
// hands them to the host through invoker(), which calls each one.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combiner;

    private Event(Function<List<T>, T> combiner) { this.combiner = combiner; }

    public static <T> Event<T> create(Function<List<T>, T> combiner) { return new Event<>(combiner); }

    public void register(T listener) { listeners.add(listener); }

    /** What the host calls when the event fires: every listener, in registration order. */
    public T invoker() { return combiner.apply(List.copyOf(listeners)); }
}
