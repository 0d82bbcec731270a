/*
 * Accumulates a world-space offset that moves along the base wind heading by the current strength
 * on each client tick. The offset is wrapped into 0..65536 so its precision never degrades.
 */
package com.garmera.wind;

import net.minecraft.client.Minecraft;

public final class WindDrift {

	private WindDrift() {}

	static final double WRAP = 65536.0;
	static final double TICK_SECONDS = 0.05;

	private static volatile double driftX;
	private static volatile double driftZ;

	public static double x() { return driftX; }
	public static double z() { return driftZ; }

	public static void advance(double phase, double speed) {
		double hx = WindField.windBaseX((float) phase);
		double hz = WindField.windBaseZ((float) phase);
		// At strength 1 with the heading along +x, x grows by 0.05 per tick, which is 1 block per
		// second.
		driftX = wrap(driftX + hx * speed * TICK_SECONDS);
		driftZ = wrap(driftZ + hz * speed * TICK_SECONDS);
	}

	static double wrap(double v) {
		double m = v % WRAP;
		// Java's % keeps the sign of the dividend, so -10 first gives -10 and then wraps to 65526.
		return m < 0 ? m + WRAP : m;
	}

	public static void onClientTick(Minecraft client) {
		if (client.level == null) return;
		advance(WindClock.mcwindPhase(0.0f), WindControl.strength());
	}

	static void resetForTests() {
		driftX = 0;
		driftZ = 0;
	}
}
