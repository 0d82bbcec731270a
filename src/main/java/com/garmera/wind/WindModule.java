package com.garmera.wind;

import com.google.gson.JsonObject;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;
import com.garmera.wind.gl.GustWakeTexture;
import com.garmera.wind.gl.WindControlTexture;
import com.garmera.wind.gl.WindFlowTexture;
import com.garmera.wind.viz.WindVizConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Wind.
 *
 * <p>The wind engine module: persists the control model (presets, per-preset strength, gust
 * floor and dials), the flow field, the shader handoff (swell / swirl / turbulence / override),
 * canopy coherence, debris and season settings; reports status; and builds the wind panel.
 */
public final class WindModule implements EngineModule {

	/** Translation-key suffixes for the season preview cycler, indexed by {@code Seasons.PREVIEW + 1}. */
	private static final String[] SEASON_KEYS =
			{ "off", "auto", "spring", "summer", "autumn", "winter" };

	@Override
	public String id() { return "wind"; }

	@Override
	public String displayName() { return "Wind"; }

	@Override
	public int order() { return 20; }

	/**
	 * Persists the control model: active preset (by name), every preset's strength, gust
	 * floor and dials, the flow-field gate, the swell/swirl/turbulence/canopy/override values,
	 * and the debris and season settings.
	 */
	@Override
	public void save(JsonObject s) {
		// The preset is stored by enum name and read back case-insensitively, so renaming a
		// constant sends older files to AUTO.
		s.addProperty("preset", WindControl.current().name());
		// The per-mode tunings - a mode you never select keeps its edits (or its defaults).
		for (WindControl.Preset pr : WindControl.Preset.values()) {
			// Locale.ROOT keeps the key independent of the JVM's default locale; AUTO becomes
			// "auto", giving "autoStrength" and "autoGustFloor".
			String k = pr.name().toLowerCase(Locale.ROOT);
			s.addProperty(k + "Strength", WindControl.strengthOf(pr));
			s.addProperty(k + "GustFloor", WindControl.gustFloorOf(pr));
			for (WindDials.Dial d : WindDials.Dial.values()) {
				// The same configKey(d, pr) is used in load, so save and load stay paired per dial
				// and preset.
				s.addProperty(WindDials.configKey(d, pr), WindDials.of(d, pr));
			}
		}
		s.addProperty("flowFieldEnabled", WindFlowField.ENABLED);
		s.addProperty("swell", WindField.SWELL);
		// The "swirl" key carries WindField.EDDY; load reads the same key back into EDDY.
		s.addProperty("swirl", WindField.EDDY);
		s.addProperty("turbulence", WindField.TURBULENCE);
		s.addProperty("canopyAsOne", WindField.CANOPY_AS_ONE);
		s.addProperty("overrideShaderWind", WindField.OVERRIDE_SHADER);
		// The wind-particle dials - rate / particle lifetime / settle.
		s.addProperty("debris", WindParticles.RATE);
		s.addProperty("debrisLife", WindParticles.DURATION);
		s.addProperty("debrisSettle", WindParticles.SETTLE);
		// The season settings - season length, cycle, cycle period and the preview pin.
		s.addProperty("seasonLength", Seasons.LENGTH);
		s.addProperty("seasonCycle", Seasons.CYCLE);
		s.addProperty("seasonCycleSeconds", Seasons.CYCLE_SECONDS);
		s.addProperty("seasonPreview", Seasons.PREVIEW);
	}

	/**
	 * Restores control + integration state, defaulting each value independently so an old
	 * config file survives a new field. The swell/swirl/turbulence values are clamped to the
	 * unit interval and the debris and season values to their dial ranges; a bogus preset
	 * name falls back to AUTO.
	 */
	@Override
	public void load(JsonObject s) {
		WindControl.set(parsePreset(JsonCfg.optString(s, "preset", "AUTO")));
		for (WindControl.Preset pr : WindControl.Preset.values()) {
			// This must build the same key as save, or each preset silently reloads its base
			// values.
			String k = pr.name().toLowerCase(Locale.ROOT);
			// A missing key falls back to the preset's own base value, so a preset added later
			// loads with its defaults.
			WindControl.setStrengthOf(pr, JsonCfg.optFloat(s, k + "Strength", pr.baseStrength));
			WindControl.setGustFloorOf(pr, JsonCfg.optFloat(s, k + "GustFloor", pr.baseGustFloor));
			for (WindDials.Dial d : WindDials.Dial.values()) {
				WindDials.set(d, pr, JsonCfg.optFloat(s, WindDials.configKey(d, pr), WindDials.defaultOf(d)));
			}
		}
		// The flow field defaults to on when the key is absent.
		WindFlowField.ENABLED = JsonCfg.optBool(s, "flowFieldEnabled", true);
		// The 0..1 clamp matches the swell, swirl and turbulence slider ranges.
		WindField.SWELL = JsonCfg.clampFloat(JsonCfg.optFloat(s, "swell", 0.0f), 0f, 1f);
		WindField.EDDY = JsonCfg.clampFloat(JsonCfg.optFloat(s, "swirl", 0.3f), 0f, 1f);
		WindField.TURBULENCE = JsonCfg.clampFloat(JsonCfg.optFloat(s, "turbulence", 0.60f), 0f, 1f);
		WindField.CANOPY_AS_ONE = JsonCfg.optBool(s, "canopyAsOne", true);
		// Defaults to off.
		WindField.OVERRIDE_SHADER = JsonCfg.optBool(s, "overrideShaderWind", false);
		// 0..3 matches the windDebris slider range.
		WindParticles.RATE = JsonCfg.clampFloat(JsonCfg.optFloat(s, "debris", 1.0f), 0f, 3f);
		// 0.25..4 matches the windDebrisLife slider range.
		WindParticles.DURATION = JsonCfg.clampFloat(JsonCfg.optFloat(s, "debrisLife", 1.0f), 0.25f, 4f);
		WindParticles.SETTLE = JsonCfg.optBool(s, "debrisSettle", false);
		// 2..32 matches the seasonLength slider.
		Seasons.LENGTH = JsonCfg.clampFloat(JsonCfg.optFloat(s, "seasonLength", 8.0f), 2f, 32f);
		Seasons.CYCLE = JsonCfg.optBool(s, "seasonCycle", false);
		// 4..120 matches the seasonCycleSeconds slider.
		Seasons.CYCLE_SECONDS = JsonCfg.clampFloat(JsonCfg.optFloat(s, "seasonCycleSeconds", 15.0f), 4f, 120f);
		// Clamping to -1..4 keeps SEASON_KEYS[PREVIEW + 1] in bounds and keeps the panel's
		// (PREVIEW + 2) % 6 - 1 step inside the range: 4 wraps to -1, and -1 steps to 0.
		Seasons.PREVIEW = JsonCfg.clampInt(JsonCfg.optInt(s, "seasonPreview", -1), -1, 4);
	}

	/**
	 * Wind ground truth: control model, flow data, the canopy coherence value published to
	 * the pack, the debris dial state, and on Iris the custom-texture binding state.
	 */
	@Override
	public List<String> status() {
		List<String> out = new ArrayList<>();
		out.add("wind: preset=" + WindControl.current().name().toLowerCase(Locale.ROOT)
				+ "  flow=" + (WindFlowField.ENABLED ? "enabled" : "off")
				+ " (data " + (WindFlowField.INSTANCE.hasData() ? "live" : "none") + ")");
		out.add(canopyLine());
		out.add(debrisLine());
		// Channel diagnostics only when Iris is loaded.
		if (FabricLoader.getInstance().isModLoaded("iris")) {
			// The texture singletons are only queried when Iris is present.
			out.add(channelLine());
			out.add(queueLine());
		} else {
			out.add("wind channels: (Iris absent - no custom textures registered)");
		}
		return out;
	}

	/** Canopy coherence setting and the mcw_leafCoherence value it maps to. */
	private static String canopyLine() {
		return "canopy: " + (WindField.CANOPY_AS_ONE ? "one canopy" : "per block")
				+ " (published as mcw_leafCoherence="
				+ (WindField.CANOPY_AS_ONE ? "1.0" : "0.0") + ")";
	}

	/** Debris dial state + the resting-particle count out of 400. */
	private static String debrisLine() {
		return "debris: rate=" + WindParticles.RATE
				+ " life=" + WindParticles.DURATION + "x  settle="
				+ (WindParticles.SETTLE ? "on" : "off")
				+ " (resting " + WindParticles.restingCount()
				+ "/" + WindParticles.MAX_RESTING + ")";
	}

	/**
	 * GL ids of the wind-channel textures; zero next to a name means the pack never bound
	 * that channel. Only called when Iris is loaded.
	 */
	private static String channelLine() {
		return "wind channels: mcw_windCtl#" + WindControlTexture.INSTANCE.debugGlId()
				+ "  mcw_windFlow#" + WindFlowTexture.INSTANCE.debugGlId()
				+ "  mcw_draft#" + GustWakeTexture.INSTANCE.debugGlId()
				+ "  (0 = pack never bound it)";
	}

	/** Gust-wake texture queue diagnostics. */
	private static String queueLine() {
		return GustWakeTexture.INSTANCE.debugQueueLine();
	}

	@Override
	public String screenTab() { return "windlink"; }

	/** Swell, swirl and style are greyed out while the shader-wind override is on. */
	@Override
	public Map<String, String> overrideGuards() {
		// Each key is a control that is greyed out while its mapped toggle is on; Map.of throws on
		// a duplicate key.
		return Map.of("windSwell", "windOverrideShader",
				"windSwirl", "windOverrideShader",
				"windStyle", "windOverrideShader");
	}

	/** Performance cost of each wind setting. */
	@Override
	public Map<String, Cost> costs() {
		// Map.ofEntries throws IllegalArgumentException on a duplicate key, so each setting id may
		// appear only once.
		return Map.ofEntries(
				Map.entry("windPreset", Cost.FREE),
				Map.entry("windModeStrength", Cost.FREE),
				Map.entry("windModeGust", Cost.FREE),
				Map.entry("windGustRate", Cost.FREE),
				Map.entry("windGustLength", Cost.FREE),
				Map.entry("windGustWidth", Cost.FREE),
				Map.entry("windFlow", Cost.LIGHT),
				Map.entry("windOverrideShader", Cost.FREE),
				Map.entry("windSwell", Cost.FREE),
				Map.entry("windSwirl", Cost.FREE),
				Map.entry("windTurbulence", Cost.LIGHT),
				Map.entry("windDebris", Cost.LIGHT),
				Map.entry("windDebrisLife", Cost.LIGHT),
				Map.entry("windDebrisSettle", Cost.LIGHT),
				Map.entry("windStyle", Cost.FREE),
				Map.entry("seasonPreview", Cost.FREE),
				Map.entry("seasonCycle", Cost.FREE),
				Map.entry("seasonLength", Cost.FREE),
				Map.entry("seasonCycleSeconds", Cost.FREE),
				Map.entry("windCanopyAsOne", Cost.FREE),
				Map.entry("windVizRenderMode", Cost.HEAVY),
				Map.entry("windVizRenderDistance", Cost.HEAVY)
		);
	}

	/** Wind's related-setting groups. */
	@Override
	public List<ControlFamily> families() {
		return List.of(
				ControlFamily.of("windMode", "windPreset", "windModeStrength",
						"windModeGust", "windGustRate", "windGustLength", "windGustWidth"),
				ControlFamily.of("windBlow", "windOverrideShader", "windStyle",
						"windSwell", "windSwirl", "windCanopyAsOne"),
				ControlFamily.of("windSeasons", "seasonPreview", "seasonLength",
						"seasonCycle", "seasonCycleSeconds"),
				ControlFamily.of("windFramerate", "windFlow", "windTurbulence",
						"windDebris", "windDebrisLife", "windDebrisSettle",
						"windVizRenderDistance", "windVizRenderMode")
		);
	}

	/** {@code seasonCycleSeconds} is nested under the {@code seasonCycle} toggle. */
	@Override
	public Map<String, String> controlParents() {
		// The key is the child control and the value is its parent toggle.
		return Map.of("seasonCycleSeconds", "seasonCycle");
	}

	/** Builds the wind settings panel. */
	@Override
	public void buildScreen(EnginePanel p) {
		// The label key is built from the lowercase preset name, so every preset needs a matching
		// translation entry.
		p.cycler(0, 0, "windPreset",
				() -> "plunderengine.wind.preset." + WindControl.current().name().toLowerCase(Locale.ROOT),
				() -> {
					WindControl.Preset[] all = WindControl.Preset.values();
					// Adding one to the ordinal modulo the preset count wraps the last preset back
					// to the first.
					WindControl.set(all[(WindControl.current().ordinal() + 1) % all.length]);
				},
				() -> WindControl.current().ordinal(), WindControl.Preset.values().length);
		p.toggle(0, 1, "windFlow", () -> WindFlowField.ENABLED, v -> WindFlowField.ENABLED = v);
		p.toggle(1, 0, "windOverrideShader", () -> WindField.OVERRIDE_SHADER, v -> WindField.OVERRIDE_SHADER = v);
		p.slider(3, "windSwell", 0.0, 1.0, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindField.SWELL, v -> WindField.SWELL = (float) v);
		p.slider(4, "windSwirl", 0.0, 1.0, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindField.EDDY, v -> WindField.EDDY = (float) v);
		p.cycler(2, 1, "windStyle",
				() -> "plunderengine.wind.style." + WindStyle.current().name().toLowerCase(Locale.ROOT),
				() -> WindStyle.next(WindStyle.current()).apply(),
				() -> WindStyle.current().ordinal(), WindStyle.values().length);
		// The preview walks -1..4, shown through SEASON_KEYS as off/auto + the four seasons.
		p.cycler(3, 0, "seasonPreview",
				() -> "plunderengine.wind.season." + SEASON_KEYS[Math.max(0, Math.min(5, Seasons.PREVIEW + 1))],
				() -> Seasons.PREVIEW = (Seasons.PREVIEW + 2) % 6 - 1,
				() -> Math.max(0, Math.min(5, Seasons.PREVIEW + 1)), SEASON_KEYS.length);
		p.toggle(3, 1, "seasonCycle", () -> Seasons.CYCLE, v -> Seasons.CYCLE = v);
		p.slider(8, "seasonLength", 2, 32, 1, EnginePanel.Format.INT,
				() -> (double) Seasons.LENGTH, v -> Seasons.LENGTH = (float) v);
		p.slider(10, "windTurbulence", 0.0, 1.0, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindField.TURBULENCE, v -> WindField.TURBULENCE = (float) v);
		p.slider(9, "seasonCycleSeconds", 4, 120, 1, EnginePanel.Format.INT,
				() -> (double) Seasons.CYCLE_SECONDS,
				v -> Seasons.CYCLE_SECONDS = (float) v);
		p.slider(11, "windDebris", 0.0, 3.0, 0.1, EnginePanel.Format.TWO_DP,
				() -> (double) WindParticles.RATE,
				v -> WindParticles.RATE = (float) v);
		p.toggle(6, 0, "windCanopyAsOne",
				() -> WindField.CANOPY_AS_ONE, v -> WindField.CANOPY_AS_ONE = v);
		// The selected preset's own tuning - strength, gust floor and the gust dials.
		p.slider(13, "windModeStrength", 0.0, WindControl.MAX_STRENGTH, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindControl.strengthOf(WindControl.current()),
				v -> WindControl.setStrengthOf(WindControl.current(), (float) v));
		// Strength and gust-floor edits go to whichever preset is current when the slider moves;
		// other presets keep their values.
		p.slider(14, "windModeGust", 0.0, 1.0, 0.01, EnginePanel.Format.TWO_DP,
				() -> (double) WindControl.gustFloorOf(WindControl.current()),
				v -> WindControl.setGustFloorOf(WindControl.current(), (float) v));
		// The gust dials use the one-argument WindDials.of and set, while save and load name the
		// preset explicitly.
		p.slider(15, "windGustRate", 0.1, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindDials.of(WindDials.Dial.GUST_RATE), v -> WindDials.set(WindDials.Dial.GUST_RATE, (float) v));
		p.slider(16, "windGustLength", 0.25, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindDials.of(WindDials.Dial.GUST_LENGTH), v -> WindDials.set(WindDials.Dial.GUST_LENGTH, (float) v));
		p.slider(17, "windGustWidth", 0.25, WindDials.MAX, 0.05, EnginePanel.Format.TWO_DP,
				() -> (double) WindDials.of(WindDials.Dial.GUST_WIDTH), v -> WindDials.set(WindDials.Dial.GUST_WIDTH, (float) v));
		p.slider(18, "windDebrisLife", 0.25, 4.0, 0.25, EnginePanel.Format.TWO_DP,
				() -> (double) WindParticles.DURATION,
				v -> WindParticles.DURATION = (float) v);
		p.toggle(9, 1, "windDebrisSettle",
				() -> WindParticles.SETTLE, v -> WindParticles.SETTLE = v);
		// Gizmo viewer draw settings; each change re-applies the viewer window.
		p.slider(20, "windVizRenderDistance", 96, 1024, 32, EnginePanel.Format.INT,
				() -> (double) WindVizConfig.renderExtent,
				v -> { WindVizConfig.renderExtent = (int) v;
					// The viewer is re-applied after the field is assigned, so it reads the new
					// extent.
					WindVizConfig.applyWindow(); });
		p.toggle(10, 1, "windVizRenderMode",
				() -> WindVizConfig.renderMode,
				v -> { WindVizConfig.renderMode = v;
					// The viewer is re-applied after the mode is assigned, for the same reason.
					WindVizConfig.applyWindow(); });
	}

	/** "auto" or a preset name → the enum; anything else → AUTO, never a crash. */
	private static WindControl.Preset parsePreset(String s) {
		// A null name skips the loop and ends at AUTO.
		if (s != null) {
			for (WindControl.Preset p : WindControl.Preset.values()) {
				// The name is trimmed and compared without case, so " Auto " still matches AUTO.
				if (p.name().equalsIgnoreCase(s.trim())) return p;
			}
		}
		return WindControl.Preset.AUTO;
	}
}
