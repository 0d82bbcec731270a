package com.garmera.wind.hud;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindField;
import com.garmera.windcore.CompassMath;
import com.garmera.windcore.WindHudFade;
import com.garmera.windcore.WindHudTint;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

/**
 * Wind compass: a 32×32 arrow sprite in the top-right corner, rotated by the wind's
 * bearing relative to the player's view direction.
 *
 * <p>The wind is sampled once per client tick in {@link #onClientTick(Minecraft)}; the HUD
 * callback draws the arrow with an alpha driven by {@link WindHudFade} and the configured
 * opacity.</p>
 */
public final class WindHudRenderer {

    private WindHudRenderer() {}

    private static final Identifier ARROW = Identifier.fromNamespaceAndPath("plunderlink", "textures/gui/wind_compass_arrow.png");
    private static final int SPRITE = 32;
    private static final int MARGIN = 6;

    private static final WindHudFade FADE = new WindHudFade();

    /**
     * Latest sample, written on each client tick and read by the HUD callback.
     */
    private static volatile double windBearing;
    private static volatile double windSpeed;
    /**
     * False until a tick samples with both a level and a player. render() draws nothing and
     * statusDetail() reports no sample until it is set.
     */
    private static volatile boolean sampled;

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("windlink", "wind_hud"),
                (graphics, tickCounter) -> render(graphics)
        );
    }

    /**
     * Being disabled or having no world resets the fade and clears sampled, so a stale bearing is
     * never drawn and the fade restarts from reset once sampling resumes.
     */
    public static void onClientTick(final Minecraft client) {
        if (!WindHudConfig.enabled) {
            FADE.reset();
            sampled = false;
            return;
        }
        // Require a level + player to sample; without a world the HUD / sampled state is cleared.
        final ClientLevel level = client.level;
        final LocalPlayer player = client.player;
        if (level == null || player == null) {
            FADE.reset();
            sampled = false;
            return;
        }
        // Sample at the player's eye position.
        final Vec3 eye = player.getEyePosition();
        // Rain level at partial tick 1.0, i.e. at the end of this tick.
        final float rain = level.getRainLevel(1.0f);
        final float time = WindClock.time();
        final WindField.Wind wind = WindField.sample((float) eye.x, (float) eye.z, time, rain);
        // Scale by altitude and by the global wind strength so the displayed magnitude
        // reflects the player's effective wind rather than the raw field.
        final float altitude = WindField.altitude((float) eye.y);
        final float strength = WindControl.strength();
        // Horizontal magnitude only. Example: vx = 3 and vz = 4 give 5; with altitude 1.2 and
        // strength 0.5 that becomes 3.0.
        final double speed = Math.sqrt(wind.vx() * wind.vx() + wind.vz() * wind.vz()) * altitude * strength;
        windBearing = CompassMath.compassDegrees(wind.vx(), wind.vz());
        windSpeed = speed;
        sampled = true;
        FADE.update(speed, windBearing, 0.05);
    }

    /** One-line status: direction, wind speed, steady secs, alpha. */
    public static String statusDetail() {
        if (!sampled) return "(no sample yet)";
        return String.format(
                "toward=%s speed=%.2f steady=%.1fs alpha=%.2f",
                CompassMath.cardinal(windBearing), windSpeed, FADE.steadySeconds(), FADE.alpha()
        );
    }

    private static void render(final GuiGraphicsExtractor ctx) {
        if (!WindHudConfig.enabled || !sampled) return;
        final Minecraft mc = Minecraft.getInstance();
        // Both may be gone even though the last tick sampled.
        if (mc == null || mc.player == null || mc.level == null) return;
        // Nothing is drawn while the GUI is hidden or any screen is open.
        if (mc.options.hideGui || mc.screen != null) return;

        final int color = WindHudTint.packWhite(FADE.alpha(), WindHudConfig.opacity);
        // Skips the blit when the packed fade × opacity colour is invisible.
        if (WindHudTint.isInvisible(color)) return;

        // Screen-relative direction: rotate the sprite by (wind bearing - player facing),
        // so the arrow reads where the wind sends things from the player's point of view.
        final float viewYaw = mc.player.getViewYRot(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        final double relative = CompassMath.relativeBearing(windBearing, viewYaw);

        // Fixed top-right placement.
        final int left = ctx.guiWidth() - SPRITE - MARGIN;
        final int top = MARGIN;
        drawRotated(ctx, left, top, relative, color);
    }

    /**
     * Rotate-push-draw-pop around the 32×32 sprite's center.
     */
    private static void drawRotated(
            final GuiGraphicsExtractor ctx,
            final int left,
            final int top,
            final double relativeBearing,
            final int color
    ) {
        // Example: left 282 and top 6 give a pivot of (298, 22).
        final float pivotX = left + SPRITE / 2.0f;
        final float pivotY = top + SPRITE / 2.0f;
        final Matrix3x2fStack pose = ctx.pose();
        pose.pushMatrix();
        // Translate to the pivot, rotate, translate back, so the rotation centre lands on
        // the sprite's centre instead of the origin.
        pose.translate(pivotX, pivotY);
        pose.rotate((float) Math.toRadians(relativeBearing));
        pose.translate(-pivotX, -pivotY);
        ctx.blit(RenderPipelines.GUI_TEXTURED, ARROW, left, top, 0.0F, 0.0F, SPRITE, SPRITE, SPRITE, SPRITE, color);
        // Pairs with pushMatrix, so the rotation does not carry into later HUD drawing.
        pose.popMatrix();
    }
}
