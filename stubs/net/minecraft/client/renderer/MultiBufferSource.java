// Stand-in for Minecraft (no registry serves it): the buffers a frame's direct draws are written
// into, one per render type; ending a batch draws what its buffer holds.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Keeps one buffer per render type until its batch ends, then hands it to the host's draw. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final BiConsumer<RenderType, BufferBuilder> draw;

        /** Host side: {@code draw} is given each batch when it ends. */
        public BufferSource(BiConsumer<RenderType, BufferBuilder> draw) { this.draw = draw; }

        @Override
        public VertexConsumer getBuffer(RenderType type) { return open.computeIfAbsent(type, t -> new BufferBuilder()); }

        /** Draws the batch of the render type, if one is open. */
        public void endBatch(RenderType type) {
            BufferBuilder buffer = open.remove(type);
            if (buffer != null) draw.accept(type, buffer);
        }

        /** Draws every open batch. */
        public void endBatch() {
            for (RenderType type : List.copyOf(open.keySet())) endBatch(type);
        }
    }
}
