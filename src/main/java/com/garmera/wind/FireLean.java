package com.garmera.wind;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wind-driven lean for flames, sampled from the world wind field and flow field.
 */
public final class FireLean {

	/** Maximum lean, approached asymptotically as wind energy grows. */
	public static final double CEILING = 1.4;
	/** Wind energy at which the lean reaches half of {@link #CEILING}. */
	private static final double KNEE = 2.5;
	/** Weight of the gust term in the lean energy. */
	private static final double GUST_WEIGHT = 1.6;
	private FireLean() {}

	/** Per-thread reusable flow sample buffer. */
	private static final ThreadLocal<float[]> FLOW = ThreadLocal.withInitial(() -> new float[3]);

	public static final double TORCH_DRIFT = 0.015;
	/** Roll at full lean across the view. */
	public static final double TORCH_MAX_ROLL = 0.6;
	public static final double TIP_DROP = 0.22;

	/**
	 * Horizontal lean {dx, dz} of a flame at the given position, scaled by {@code heightFrac},
	 * written into {@code out}. Zero when heightFrac is not positive or there is no wind.
	 */
	public static void offset(double x, double y, double z, double heightFrac, float rain, float t, double[] out) {
		// Cleared first so every early return leaves a zero lean in out.
		out[0] = 0.0;
		out[1] = 0.0;
		if (heightFrac <= 0.0) return;
		WindField.Wind w = WindField.sample((float) x, (float) z, t, rain);
		double len = Math.sqrt(w.vx() * w.vx() + w.vz() * w.vz());
		// Below this length the direction cannot be normalized reliably, so calm air gives zero
		// lean.
		if (len < 1.0e-5) return;
		// The buffer is per thread because sample writes into it, and concurrent callers would
		// otherwise overwrite each other's values.
		float[] flow = FLOW.get();
		WindFlowField.INSTANCE.sample((float) x, (float) z, flow);
		// The gust is raised to at least the control floor.
		double gust = Math.max(w.gust(), WindControl.gustFloor());
		// Lean follows the wind direction; its size bends toward CEILING as energy grows.
		double speed = len * flow[0] * WindControl.strength();
		double energy = speed * (1.0 + gust * GUST_WEIGHT);
		// Example: energy 2.5 equals KNEE and gives 0.7 at full height, and energy 7.5 gives 1.05.
		double lean = CEILING * energy / (KNEE + energy) * heightFrac;
		out[0] = w.vx() / len * lean;
		out[1] = w.vz() / len * lean;
	}

	/**
	 * Flame tip height in blocks for fire and campfires, or -1 for other states.
	 */
	public static double flameTipHeight(BlockState state) {
		Block b = state.getBlock();
		if (b == Blocks.FIRE || b == Blocks.SOUL_FIRE) return 1.4;
		if (b == Blocks.CAMPFIRE || b == Blocks.SOUL_CAMPFIRE) return 0.95;
		// A negative result keeps the > 0 test in isFlameSource false for other blocks.
		return -1;
	}

	public static boolean isTorchFlame(BlockState state) {
		Block b = state.getBlock();
		return b == Blocks.TORCH || b == Blocks.WALL_TORCH || b == Blocks.SOUL_TORCH || b == Blocks.SOUL_WALL_TORCH;
	}

	public static boolean isFlameSource(BlockState state) {
		return isTorchFlame(state) || flameTipHeight(state) > 0.0;
	}

	/**
	 * Roll for a torch flame: the full-height lean projected across the camera view,
	 * scaled to {@link #TORCH_MAX_ROLL} at {@link #CEILING}.
	 */
	public static float torchRoll(double x, double y, double z, float rain, float t,
			float cameraYawDeg, double[] scratch) {
		// scratch is overwritten and needs at least two slots.
		offset(x, y, z, 1.0, rain, t, scratch);
		double lean = Math.sqrt(scratch[0] * scratch[0] + scratch[1] * scratch[1]);
		if (lean < 1.0e-6) return 0.0f;
		double dx = scratch[0] / lean;
		double dz = scratch[1] / lean;
		double yaw = Math.toRadians(cameraYawDeg);
		// The lean direction dotted with (cos yaw, sin yaw): 1 when aligned, 0 when perpendicular.
		double across = dx * Math.cos(yaw) + dz * Math.sin(yaw);
		// Example: a lean of half of CEILING fully across the view gives -0.3.
		return (float) (-(lean / CEILING) * TORCH_MAX_ROLL * across);
	}

	/** Full-height lean magnitude as a fraction of {@link #CEILING}. */
	public static double tilt(double x, double y, double z, float rain, float t, double[] scratch) {
		offset(x, y, z, 1.0, rain, t, scratch);
		return Math.sqrt(scratch[0] * scratch[0] + scratch[1] * scratch[1]) / CEILING;
	}
}
