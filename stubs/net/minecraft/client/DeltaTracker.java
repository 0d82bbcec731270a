// Stand-in for Minecraft's frame timing (no registry serves it): how far the frame is between two
// game ticks. The host may pass a lambda.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
