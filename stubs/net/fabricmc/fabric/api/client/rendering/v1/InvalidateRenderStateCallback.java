// Stand-in for Fabric API (no registry serves it): fired by the host when the render state is
// thrown away and rebuilt (after a resource reload).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface InvalidateRenderStateCallback {
    Event<InvalidateRenderStateCallback> EVENT = Event.create(ls -> () -> ls.forEach(InvalidateRenderStateCallback::onInvalidate));

    void onInvalidate();
}
