/*
 * Builds the foliage panel for the wind preset that WindControl currently holds. buildScreen puts
 * a preset cycler and a reset action on row 0, then one slider per WindDials dial; each slider
 * reads and writes through WindDials.of(d) and WindDials.set(d, v). The same 36 control keys
 * appear in costs, families and buildScreen, so a new dial needs an entry in all three. status
 * reports the preset name and any dials that differ from their defaults. Nothing is saved or
 * loaded here.
 */
package com.garmera.wind;

import com.google.gson.JsonObject;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Foliage panel: a preset cycler, a reset action and per-dial sliders for the
 * current wind preset.
 */
public final class FoliageModule implements EngineModule {

	@Override public String id() { return "foliage"; }
	@Override public String displayName() { return "Foliage"; }
	@Override public int order() { return 25; }
	@Override public String screenTab() { return "windlink"; }

	// Nothing is persisted by this module.
	@Override public void save(JsonObject s) {}

	@Override public void load(JsonObject s) {}

	@Override public List<String> status() {
		// Lists the preset, and for a tuned preset every dial that differs from its default.
		WindControl.Preset p = WindControl.current();
		StringBuilder sb = new StringBuilder("foliage dials: mode=").append(p.name().toLowerCase(Locale.ROOT));
		// A stock preset prints only its name and " stock", with no dial list.
		if (WindDials.isStock(p)) {
			sb.append(" stock");
		} else {
			sb.append(" tuned");
			for (WindDials.Dial d : WindDials.Dial.values()) {
				float v = WindDials.of(d, p);
				// The comparison is exact, so any float difference from the default is listed. A
				// dial whose value is 1.5 is written as its key, "=" and "1.50", because of the
				// two-decimal format with Locale.ROOT.
				if (v != WindDials.defaultOf(d)) sb.append(' ').append(d.key).append('=')
						.append(String.format(Locale.ROOT, "%.2f", v));
			}
		}
		// The whole report is one line, returned as a single-element immutable list.
		return List.of(sb.toString());
	}

	@Override public Set<String> needsShader() { return Set.of(); }

	@Override
	public Map<String, Cost> costs() {
		// Map.ofEntries throws IllegalArgumentException on a duplicate key, so each key may appear
		// only once here. Every control in this module is marked FREE.
		return Map.ofEntries(
			Map.entry("foliageMode", Cost.FREE), Map.entry("foliageReset", Cost.FREE),
			Map.entry("foliageGrassAmp", Cost.FREE), Map.entry("foliageGrassLag", Cost.FREE),
			Map.entry("foliageGrassChatter", Cost.FREE), Map.entry("foliageLeafAmp", Cost.FREE),
			Map.entry("foliageLeafLag", Cost.FREE), Map.entry("foliageLeafChatter", Cost.FREE),
			Map.entry("foliageLeafHold", Cost.FREE), Map.entry("foliageLeafGust", Cost.FREE),
			Map.entry("foliageFrondAmp", Cost.FREE), Map.entry("foliageVineAmp", Cost.FREE),
			Map.entry("foliageVineHangAmp", Cost.FREE), Map.entry("foliageVineStick", Cost.FREE),
			Map.entry("foliageFireAmp", Cost.FREE), Map.entry("foliageFireResponse", Cost.FREE),
			Map.entry("foliageRainAmp", Cost.FREE), Map.entry("foliageStalkAmp", Cost.FREE),
			Map.entry("foliageStalkSpread", Cost.FREE), Map.entry("foliageVineFlex", Cost.FREE),
			Map.entry("foliageVineUpStiff", Cost.FREE), Map.entry("foliageVineUpSpring", Cost.FREE),
			Map.entry("foliageVineUpSway", Cost.FREE), Map.entry("foliageVineUpHome", Cost.FREE),
			Map.entry("foliageVineDownStiff", Cost.FREE), Map.entry("foliageVineDownSpring", Cost.FREE),
			Map.entry("foliageVineDownHome", Cost.FREE),
			Map.entry("foliageBannerAmp", Cost.FREE), Map.entry("foliageBannerLuff", Cost.FREE),
			Map.entry("foliageBannerFlex", Cost.FREE), Map.entry("foliageBannerWeight", Cost.FREE),
			Map.entry("foliagePendantAmp", Cost.FREE), Map.entry("foliagePendantSway", Cost.FREE),
			Map.entry("foliagePendantStiff", Cost.FREE), Map.entry("foliageSignAmp", Cost.FREE),
			Map.entry("foliagePendantRadius", Cost.FREE));
	}

	// Mode and reset are pinned; the remaining controls are grouped by what they move.
	@Override
	public List<ControlFamily> families() {
		// The families list the same keys as costs. Each key sits in exactly one family, and mode
		// and reset sit in the pinned family.
		return List.of(
			ControlFamily.pinned("foliageWhich", "foliageMode", "foliageReset"),
			ControlFamily.of("foliageGrass",
				"foliageGrassAmp", "foliageGrassLag", "foliageGrassChatter"),
			ControlFamily.of("foliageCanopy",
				"foliageLeafAmp", "foliageLeafLag", "foliageLeafChatter", "foliageLeafHold", "foliageLeafGust",
				"foliageFrondAmp"),
			ControlFamily.of("foliageVinesUp",
				"foliageVineUpStiff", "foliageVineUpSpring", "foliageVineUpSway", "foliageVineUpHome"),
			ControlFamily.of("foliageVinesDown",
				"foliageVineHangAmp", "foliageVineDownStiff", "foliageVineDownSpring",
				"foliageVineDownHome", "foliageVineFlex", "foliageVineStick", "foliageVineAmp"),
			ControlFamily.of("foliageBanners",
				"foliageBannerAmp", "foliageBannerLuff", "foliageBannerFlex", "foliageBannerWeight"),
			ControlFamily.of("foliagePendants",
				"foliagePendantAmp", "foliagePendantSway", "foliagePendantStiff", "foliagePendantRadius",
				"foliageSignAmp"),
			ControlFamily.of("foliageRest",
				"foliageFireAmp", "foliageFireResponse", "foliageRainAmp", "foliageStalkAmp",
				"foliageStalkSpread"));
	}

	/**
	 * The cycler label is a translation key made from the lowercased preset name. Its position is
	 * the preset's ordinal, and its range is the number of presets. Clicking it calls nextPreset.
	 */
	@Override
	public void buildScreen(EnginePanel p) {
		// Row 0: the preset cycler and the reset action.
		p.cycler(0, 0, "foliageMode",
			() -> "plunderengine.wind.preset." + WindControl.current().name().toLowerCase(Locale.ROOT),
			FoliageModule::nextPreset, () -> WindControl.current().ordinal(), WindControl.Preset.values().length);
		// Reset is offered only while the current preset differs from stock, and it resets that
		// same preset.
		p.compactAction(0, 1, "foliageReset", () -> "plunderengine.opt.foliageReset",
			() -> !WindDials.isStock(WindControl.current()),
			() -> WindDials.reset(WindControl.current()));
		// Per-dial sliders; each reads and writes the current preset's value.
		dial(p, 2, "foliageGrassAmp", WindDials.Dial.GRASS);
		// The first argument of dial and dialAt is the panel row, and the rows run upward from 2
		// here.
		dial(p, 3, "foliageGrassLag", WindDials.Dial.GRASS_LAG);
		dial(p, 4, "foliageGrassChatter", WindDials.Dial.GRASS_CHATTER);
		dial(p, 5, "foliageLeafAmp", WindDials.Dial.LEAF);
		dial(p, 6, "foliageLeafLag", WindDials.Dial.LEAF_LAG);
		dial(p, 7, "foliageLeafChatter", WindDials.Dial.LEAF_CHATTER);
		dial(p, 8, "foliageLeafHold", WindDials.Dial.LEAF_HOLD);
		dial(p, 9, "foliageLeafGust", WindDials.Dial.LEAF_GUST);
		dial(p, 10, "foliageFrondAmp", WindDials.Dial.FROND);
		dial(p, 11, "foliageVineAmp", WindDials.Dial.VINE);
		dial(p, 12, "foliageVineHangAmp", WindDials.Dial.VINE_HANG);
		dial(p, 13, "foliageVineStick", WindDials.Dial.VINE_STICK);
		dial(p, 14, "foliageFireAmp", WindDials.Dial.FIRE);
		dial(p, 15, "foliageFireResponse", WindDials.Dial.FIRE_RESPONSE);
		dial(p, 16, "foliageRainAmp", WindDials.Dial.RAIN);
		dial(p, 17, "foliageStalkAmp", WindDials.Dial.STALK);
		// These two start at 0.25 instead of 0.
		p.slider(18, "foliageStalkSpread", 0.25, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP,
			() -> WindDials.of(WindDials.Dial.STALK_SPREAD),
			v -> WindDials.set(WindDials.Dial.STALK_SPREAD, (float) v));
		// Vine flex, like stalk spread, is built inline rather than through dialAt, but it uses
		// the same range and step that dialAt(p, 19, key, VINE_FLEX, 0.25, 0.05) would give.
		p.slider(19, "foliageVineFlex", 0.25, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP,
			() -> WindDials.of(WindDials.Dial.VINE_FLEX), v -> WindDials.set(WindDials.Dial.VINE_FLEX, (float) v));
		// Vine spring dials, each with its own minimum and step.
		dialAt(p, 20, "foliageVineUpStiff", WindDials.Dial.VINE_UP_STIFF, 0.25, 0.05);
		dialAt(p, 21, "foliageVineUpSpring", WindDials.Dial.VINE_UP_SPRING, 0.25, 0.05);
		dialAt(p, 22, "foliageVineUpSway", WindDials.Dial.VINE_UP_SWAY, 0.0, 0.05);
		// The home dials step by 0.25, five times coarser than the other dials.
		dialAt(p, 23, "foliageVineUpHome", WindDials.Dial.VINE_UP_HOME, 0.0, 0.25);
		dialAt(p, 24, "foliageVineDownStiff", WindDials.Dial.VINE_DOWN_STIFF, 0.25, 0.05);
		dialAt(p, 25, "foliageVineDownSpring", WindDials.Dial.VINE_DOWN_SPRING, 0.25, 0.05);
		dialAt(p, 26, "foliageVineDownHome", WindDials.Dial.VINE_DOWN_HOME, 0.0, 0.25);
		// Banner, pendant and sign dials.
		dial(p, 27, "foliageBannerAmp", WindDials.Dial.BANNER);
		dial(p, 28, "foliageBannerLuff", WindDials.Dial.BANNER_LUFF);
		// Row 29 is left empty.
		dial(p, 30, "foliageBannerFlex", WindDials.Dial.BANNER_FLEX);
		dialAt(p, 31, "foliageBannerWeight", WindDials.Dial.BANNER_WEIGHT, 0.0, 0.05);
		dial(p, 32, "foliagePendantAmp", WindDials.Dial.PENDANT);
		dial(p, 33, "foliagePendantSway", WindDials.Dial.PENDANT_SWAY);
		dialAt(p, 34, "foliagePendantStiff", WindDials.Dial.PENDANT_STIFF, 0.25, 0.05);
		dial(p, 35, "foliageSignAmp", WindDials.Dial.SIGN);
		// Row order does not follow family order: pendant radius comes after the sign dial here,
		// but before it in its family.
		dial(p, 36, "foliagePendantRadius", WindDials.Dial.PENDANT_RADIUS);
	}

	/** Dial slider up to 3.0 with a custom minimum and step. */
	private static void dialAt(EnginePanel p, int index, String key, WindDials.Dial d, double min, double step) {
		// The slider value arrives as a double and is narrowed to float before it is stored. For
		// example, with min 0.25 and step 0.05 the slider stops at 0.25, 0.30 and so on up to
		// WindDials.MAX.
		p.slider(index, key, min, WindDials.MAX, step, EnginePanel.Format.TWO_DP, () -> WindDials.of(d),
			v -> WindDials.set(d, (float) v));
	}

	/**
	 * This is the common case: the range runs from 0.0 to WindDials.MAX in steps of 0.05, shown to
	 * two decimals.
	 */
	private static void dial(EnginePanel p, int index, String key, WindDials.Dial d) {
		p.slider(index, key, 0.0, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP, () -> WindDials.of(d),
			v -> WindDials.set(d, (float) v));
	}

	private static void nextPreset() {
		WindControl.Preset[] all = WindControl.Preset.values();
		// The modulo wraps from the last preset back to the first. With three presets, ordinal 2
		// moves to (2 + 1) % 3 = 0.
		WindControl.set(all[(WindControl.current().ordinal() + 1) % all.length]);
	}
}
