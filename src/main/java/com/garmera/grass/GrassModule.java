/*
 * Copies the grass settings held in static GrassConfig fields into a JsonObject and back, builds
 * two status lines, and binds a settings-screen control to most of those fields. save writes each
 * field under its own key, and load reads the same keys back. When a key is absent, load uses a
 * default. It passes each numeric value through clamp bounds, which for fields with a slider equal
 * that slider's bounds. Every control's getter and setter lambda reads and writes GrassConfig
 * directly, so an edit changes the live value at once. status reads live state from GrassStrands,
 * WindClock and PlantProfile.
 */
package com.garmera.grass;

import com.google.gson.JsonObject;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;
import com.garmera.wind.WindClock;

import java.util.List;
import java.util.Locale;

/**
 * Grass settings module: persists the {@link GrassConfig} fields, reports a status line and builds
 * the settings screen controls.
 */
public final class GrassModule implements EngineModule {
    @Override public String id() { return "grass"; }
    @Override public String displayName() { return "Grass"; }

    /**
     * The keys written here must match the keys read in load. If a key is renamed on one side
     * only, the stored value is lost and load falls back to its default.
     */
    @Override
    public void save(JsonObject s) {
        s.addProperty("enabled", GrassConfig.enabled);
        s.addProperty("hideVanillaShortGrass", GrassConfig.hideVanillaShortGrass);
        s.addProperty("groundCoverFacade", GrassConfig.groundCoverFacade);
        s.addProperty("groundCoverBudget", GrassConfig.groundCoverBudget);
        s.addProperty("growUnderPlants", GrassConfig.growUnderPlants);
        s.addProperty("worldGrass", GrassConfig.worldGrass);
        s.addProperty("distanceLod", GrassConfig.distanceLod);
        s.addProperty("stompEnabled", GrassConfig.stompEnabled);
        s.addProperty("spreadFromPlants", GrassConfig.spreadFromPlants);
        s.addProperty("spreadRadius", GrassConfig.spreadRadius);
        s.addProperty("spreadFalloff", GrassConfig.spreadFalloff);
        s.addProperty("density", GrassConfig.density);
        s.addProperty("radius", GrassConfig.radius);
        s.addProperty("maxStrands", GrassConfig.maxStrands);
        s.addProperty("facadeEnabled", GrassConfig.facadeEnabled);
        s.addProperty("facadeRadius", GrassConfig.facadeRadius);
        s.addProperty("facadeSpacing", GrassConfig.facadeSpacing);
        s.addProperty("facadeDensity", GrassConfig.facadeDensity);
        s.addProperty("heightScale", GrassConfig.heightScale);
        s.addProperty("widthScale", GrassConfig.widthScale);
        s.addProperty("sizeVariance", GrassConfig.sizeVariance);
        s.addProperty("angularity", GrassConfig.angularity);
        s.addProperty("clumping", GrassConfig.clumping);
        s.addProperty("stiffness", GrassConfig.stiffness);
        s.addProperty("edgeFatten", GrassConfig.edgeFatten);
        s.addProperty("crossBlades", GrassConfig.crossBlades);
        s.addProperty("strandsFaceCamera", GrassConfig.strandsFaceCamera);
        s.addProperty("grass3dStrands", GrassConfig.grass3dStrands);
        s.addProperty("grass3dDepth", GrassConfig.grass3dDepth);
        s.addProperty("brightness", GrassConfig.brightness);
        s.addProperty("saturation", GrassConfig.saturation);
        s.addProperty("baseShade", GrassConfig.baseShade);
        s.addProperty("tipLight", GrassConfig.tipLight);
        s.addProperty("colorGrain", GrassConfig.colorGrain);
    }

    /**
     * Each field is read on its own, so the order of these lines does not matter. A missing key
     * yields the default given next to it.
     */
    @Override
    public void load(JsonObject s) {
        // Strands stay off unless the stored object turns them on. GrassStrands' tick returns
        // early while both this and hideVanillaShortGrass are false.
        GrassConfig.enabled = JsonCfg.optBool(s, "enabled", false); // default OFF
        GrassConfig.hideVanillaShortGrass = JsonCfg.optBool(s, "hideVanillaShortGrass", false);
        GrassConfig.groundCoverFacade = JsonCfg.optBool(s, "groundCoverFacade", false);
        // groundCoverBudget has no control on the settings screen, so only the stored object and
        // these bounds, 1,000 to 200,000, decide its value.
        GrassConfig.groundCoverBudget = JsonCfg.clampInt(JsonCfg.optInt(s, "groundCoverBudget", 40000), 1000, 200_000);
        GrassConfig.growUnderPlants = JsonCfg.optBool(s, "growUnderPlants", false);
        // Unlike most toggles, worldGrass, distanceLod and stompEnabled default to on when the key
        // is absent.
        GrassConfig.worldGrass = JsonCfg.optBool(s, "worldGrass", true);
        GrassConfig.distanceLod = JsonCfg.optBool(s, "distanceLod", true);
        GrassConfig.stompEnabled = JsonCfg.optBool(s, "stompEnabled", true);
        GrassConfig.spreadFromPlants = JsonCfg.optBool(s, "spreadFromPlants", false);
        GrassConfig.spreadRadius = JsonCfg.clampInt(JsonCfg.optInt(s, "spreadRadius", 5), 2, 8);
        GrassConfig.spreadFalloff = JsonCfg.clampFloat(JsonCfg.optFloat(s, "spreadFalloff", 1.5f), 0.5f, 3.0f);
        // The upper bound of 1000 is far above the default of 3.0. The curved density control, not
        // a linear slider, is what makes that wide range usable.
        GrassConfig.density = JsonCfg.clampFloat(JsonCfg.optFloat(s, "density", 3.0f), 0f, 1000f);
        GrassConfig.radius = JsonCfg.clampInt(JsonCfg.optInt(s, "radius", 24), 4, 256);
        GrassConfig.maxStrands = JsonCfg.clampInt(JsonCfg.optInt(s, "maxStrands", 30000), 1_000, 2_000_000);
        GrassConfig.facadeEnabled = JsonCfg.optBool(s, "facadeEnabled", false);
        GrassConfig.facadeRadius = JsonCfg.clampInt(JsonCfg.optInt(s, "facadeRadius", 96), 32, 1024);
        GrassConfig.facadeSpacing = JsonCfg.clampInt(JsonCfg.optInt(s, "facadeSpacing", 4), 2, 24);
        GrassConfig.facadeDensity = JsonCfg.clampFloat(JsonCfg.optFloat(s, "facadeDensity", 0.6f), 0f, 1f);
        GrassConfig.heightScale = JsonCfg.clampFloat(JsonCfg.optFloat(s, "heightScale", 1.0f), 0.25f, 3f);
        GrassConfig.widthScale = JsonCfg.clampFloat(JsonCfg.optFloat(s, "widthScale", 1.0f), 0.5f, 2f);
        GrassConfig.sizeVariance = JsonCfg.clampFloat(JsonCfg.optFloat(s, "sizeVariance", 0.0f), 0f, 1f);
        GrassConfig.angularity = JsonCfg.clampFloat(JsonCfg.optFloat(s, "angularity", 0.0f), 0f, 1f);
        GrassConfig.clumping = JsonCfg.clampFloat(JsonCfg.optFloat(s, "clumping", 0.0f), 0f, 1f);
        GrassConfig.stiffness = JsonCfg.clampFloat(JsonCfg.optFloat(s, "stiffness", 1.0f), 0.5f, 2f);
        // edgeFatten and crossBlades also default to on.
        GrassConfig.edgeFatten = JsonCfg.optBool(s, "edgeFatten", true);
        GrassConfig.crossBlades = JsonCfg.optBool(s, "crossBlades", true);
        GrassConfig.strandsFaceCamera = JsonCfg.optBool(s, "strandsFaceCamera", false);
        GrassConfig.grass3dStrands = JsonCfg.optBool(s, "grass3dStrands", false);
        // The bounds 0.1 to 2 match the grass3dDepth slider in buildScreen.
        GrassConfig.grass3dDepth = JsonCfg.clampFloat(JsonCfg.optFloat(s, "grass3dDepth", 0.4f), 0.1f, 2f);
        GrassConfig.brightness = JsonCfg.clampFloat(JsonCfg.optFloat(s, "brightness", 1.0f), 0.5f, 1.5f);
        GrassConfig.saturation = JsonCfg.clampFloat(JsonCfg.optFloat(s, "saturation", 1.0f), 0.0f, 1.5f);
        GrassConfig.baseShade = JsonCfg.clampFloat(JsonCfg.optFloat(s, "baseShade", 0.0f), 0f, 1f);
        GrassConfig.tipLight = JsonCfg.clampFloat(JsonCfg.optFloat(s, "tipLight", 0.0f), 0f, 1f);
        // colorGrain is the only colouring value with a non-zero default, 0.15.
        GrassConfig.colorGrain = JsonCfg.clampFloat(JsonCfg.optFloat(s, "colorGrain", 0.15f), 0f, 1f);
    }

    @Override
    public List<String> status() {
        // There are three possible outcomes. With hiding off the result is "vanilla". With hiding
        // on and groundCoverFacade off it is "mod-owned facade=OFF (far ground cover bald)". With
        // both on it reports the cover facade's own radius, its cached cross count and the budget.
        String gc = GrassConfig.hideVanillaShortGrass
                ? "mod-owned facade=" + (GrassConfig.groundCoverFacade
                    ? "on r=" + GrassStrands.groundCoverFacadeRadius() + " crosses=" + GrassStrands.cachedGroundCoverFacadeCount()
                        + " budget=" + GrassConfig.groundCoverBudget
                    : "OFF (far ground cover bald)")
                : "vanilla";
        // Locale.ROOT keeps the decimal point a '.' whatever the user's locale, so density 3.0
        // prints as "3.0" and a timeBase of 1.5 prints as "1.50".
        return List.of(
                "grass: " + (GrassConfig.enabled ? "on" : "off")
                        + " density=" + String.format(Locale.ROOT, "%.1f", GrassConfig.density)
                        + " radius=" + GrassConfig.radius
                        + " ground-cover=" + gc,
                "  " + WindClock.debug()
                        + " timeBase=" + String.format(Locale.ROOT, "%.2f", GrassStrands.timeBase())
                        + "  sprites=" + PlantProfile.presentCount() + " ready=" + PlantProfile.ready());
    }

    @Override public String screenTab() { return "windlink"; }

    /**
     * Each control gets a getter and a setter lambda over the same GrassConfig field. In each
     * slider, the two numbers after the key are the same bounds load clamps to, so a loaded value
     * always fits its control.
     */
    @Override
    public void buildScreen(EnginePanel p) {
        p.toggle  (0, 0, "grassEnabled",       () -> GrassConfig.enabled,              v -> GrassConfig.enabled = v);
        p.toggle  (0, 1, "grassGrowUnderPlants", () -> GrassConfig.growUnderPlants,    v -> GrassConfig.growUnderPlants = v);
        // Changing this flips GrassStrands.ownsGroundCover once PlantProfile is ready. The next
        // client tick then sees the change and calls allChanged, so chunks rebuild with or without
        // the takeover.
        p.toggle  (16, 0, "grassHideShort",       () -> GrassConfig.hideVanillaShortGrass, v -> GrassConfig.hideVanillaShortGrass = v);
        p.toggle  (12, 1, "grassWorldGrass",      () -> GrassConfig.worldGrass,             v -> GrassConfig.worldGrass = v);
        p.toggle  (14, 1, "grassDistanceLod",     () -> GrassConfig.distanceLod,         v -> GrassConfig.distanceLod = v);
        // Density uses a non-linear track (see DENSITY_TRACK); the stored value stays linear.
        p.curved (2, "grassDensity", DENSITY_TRACK, () -> GrassConfig.density, v -> GrassConfig.density = (float) v);
        // The (int) cast truncates toward zero, so a slider value of 23.9 would store 23. The step
        // of 4.0 keeps the values whole.
        p.slider(3, "grassRadius",        4.0, 256.0, 4.0, EnginePanel.Format.INT,
                 () -> (double) GrassConfig.radius,  v -> GrassConfig.radius = (int) v);
        p.slider(4, "grassHeightScale",   0.25, 3.0,  0.05, EnginePanel.Format.TWO_DP,
                 () -> (double) GrassConfig.heightScale, v -> GrassConfig.heightScale = (float) v);
        p.slider(5, "grassWidthScale",    0.5, 2.0,   0.05, EnginePanel.Format.TWO_DP,
                 () -> (double) GrassConfig.widthScale,  v -> GrassConfig.widthScale = (float) v);
        p.slider(6, "grassSizeVariance",  0.0, 1.0,   0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.sizeVariance,v -> GrassConfig.sizeVariance = (float) v);
        p.slider(7, "grassAngularity",    0.0, 1.0,   0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.angularity,  v -> GrassConfig.angularity = (float) v);
        p.slider(8, "grassClumping",      0.0, 1.0,   0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.clumping,    v -> GrassConfig.clumping = (float) v);
        p.slider(9, "grassStiffness",     0.5, 2.0,   0.05, EnginePanel.Format.TWO_DP,
                 () -> (double) GrassConfig.stiffness,   v -> GrassConfig.stiffness = (float) v);
        p.slider(10, "grassBrightness",   0.5, 1.5,   0.01, EnginePanel.Format.TWO_DP,
                 () -> (double) GrassConfig.brightness,  v -> GrassConfig.brightness = (float) v);
        p.slider(11, "grassSaturation",   0.0, 1.5,   0.01, EnginePanel.Format.TWO_DP,
                 () -> (double) GrassConfig.saturation,  v -> GrassConfig.saturation = (float) v);
        // Colouring ramp.
        p.slider(12, "grassBaseShade",    0.0, 1.0,   0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.baseShade,   v -> GrassConfig.baseShade = (float) v);
        p.slider(13, "grassTipLight",     0.0, 1.0,   0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.tipLight,    v -> GrassConfig.tipLight = (float) v);
        p.slider(14, "grassColorGrain",   0.0, 1.0,   0.01, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.colorGrain,  v -> GrassConfig.colorGrain = (float) v);
        // The step of 5,000 still reaches the default of 30,000 exactly, as 1,000 plus 29,000 does
        // not, so the slider's step grid depends on its own origin.
        p.slider(15, "grassMaxStrands",    1_000.0, 2_000_000.0, 5_000.0, EnginePanel.Format.INT,
                 () -> (double) GrassConfig.maxStrands,  v -> GrassConfig.maxStrands = (int) v);
        // Far billboard floor.
        p.toggle  (8, 0, "grassFacadeEnabled", () -> GrassConfig.facadeEnabled, v -> GrassConfig.facadeEnabled = v);
        // This is the strand facade radius, which is separate from the ground-cover facade's far
        // cap reported in status.
        p.slider (17, "grassFacadeRadius",  32.0, 1024.0, 16.0, EnginePanel.Format.INT,
                 () -> (double) GrassConfig.facadeRadius,  v -> GrassConfig.facadeRadius = (int) v);
        p.slider (18, "grassFacadeSpacing", 2.0, 24.0,    1.0, EnginePanel.Format.INT,
                 () -> (double) GrassConfig.facadeSpacing, v -> GrassConfig.facadeSpacing = (int) v);
        p.slider (19, "grassFacadeDensity", 0.0, 1.0,     0.05, EnginePanel.Format.PERCENT,
                 () -> (double) GrassConfig.facadeDensity, v -> GrassConfig.facadeDensity = (float) v);
        // Trample touch and blade shape toggles.
        p.toggle  (10, 0, "grassStompEnabled", () -> GrassConfig.stompEnabled, v -> GrassConfig.stompEnabled = v);
        p.toggle  (10, 1, "grassEdgeFatten",   () -> GrassConfig.edgeFatten,   v -> GrassConfig.edgeFatten = v);
        p.toggle  (11, 0, "grassCrossBlades",  () -> GrassConfig.crossBlades,  v -> GrassConfig.crossBlades = v);
        p.toggle  (16, 1, "grassStrandsFaceCamera", () -> GrassConfig.strandsFaceCamera, v -> GrassConfig.strandsFaceCamera = v);
        // Plant-radiant spread.
        p.toggle  (13, 0, "grassSpreadFromPlants",  () -> GrassConfig.spreadFromPlants, v -> GrassConfig.spreadFromPlants = v);
        // The bounds 2 to 8 and 0.5 to 3.0 match the clamps in load. GrassSpread.falloff uses the
        // radius as its alpha and the falloff as its shape exponent.
        p.slider  (27, "grassSpreadRadius",  2.0, 8.0, 1.0, EnginePanel.Format.INT,
                () -> (double) GrassConfig.spreadRadius, v -> GrassConfig.spreadRadius = (int) v);
        p.slider  (28, "grassSpreadFalloff", 0.5, 3.0, 0.1, EnginePanel.Format.ONE_DP,
                () -> (double) GrassConfig.spreadFalloff, v -> GrassConfig.spreadFalloff = (float) v);
        // 3D strands.
        p.toggle  (15, 0, "grass3dStrands", () -> GrassConfig.grass3dStrands, v -> GrassConfig.grass3dStrands = v);
        // This getter returns a float with no cast, because Java widens it to double implicitly.
        // The float bound literals widen the same way.
        p.slider  (31, "grass3dDepth", 0.10f, 2.0f, 0.05, EnginePanel.Format.TWO_DP,
                () -> GrassConfig.grass3dDepth, v -> GrassConfig.grass3dDepth = (float) v);
    }

    /** Density track: maps the linear density to the slider position via {@link DensityTrack};
     *  values up to 12 are shown with two decimals, larger ones rounded. */
    private static final EnginePanel.Track DENSITY_TRACK = new EnginePanel.Track() {
        // The slider position is computed on a float, so the double density loses precision before
        // DensityTrack maps it.
        @Override public double toTrack(double d) { return DensityTrack.toTrack((float) d); }

        // This is the inverse mapping. The curved control stores its result back into
        // GrassConfig.density through the setter, narrowed to float.
        @Override public double fromTrack(double t) { return DensityTrack.fromTrack(t); }

        @Override public String format(double d) {
            // Values at or below FINE_TOP get two decimals. Larger values are rounded to a whole
            // number with Math.round, which rounds halves up, so 37.5 shows as "38".
            return d <= DensityTrack.FINE_TOP ? String.format(Locale.ROOT, "%.2f", d)
                    : Long.toString(Math.round(d));
        }
    };
}
