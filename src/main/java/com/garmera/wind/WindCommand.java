/*
 * Builds the client-side wind command tree: preset switches, readouts, the path visualizer, season
 * settings and holding the wind clock. Each handler writes a static setting in WindControl,
 * WindVizConfig, Seasons or WindClock and then sends a feedback line; the settings handlers also
 * call ConfigManager.markDirty after the write. The readouts look up the current level and player
 * when they run rather than keeping them. Every executes lambda returns 1, the success count
 * Brigadier expects.
 */
package com.garmera.wind;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.wind.WindStrengthArbiter;
import com.garmera.wind.viz.WindVizConfig;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class WindCommand {

    private WindCommand() {}

    // Registers the client-side /windlink command tree.
    public static void register() {
        // The callback receives the dispatcher, and the whole tree is built inside it and
        // registered once at the end, so every branch must be attached to root before
        // dispatcher.register.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal("windlink");
            // one subcommand per wind preset
            for (WindControl.Preset p : WindControl.Preset.values()) {
                root.then(ClientCommands.literal(p.name().toLowerCase()).executes(ctx -> {
                    WindControl.set(p);
                    ConfigManager.markDirty();
                    ctx.getSource().sendFeedback(
                            Component.literal("[WindLink] " + p.name().toLowerCase() + " - " + p.blurb));
                    return 1;
                }));
            }
            root.then(ClientCommands.literal("info").executes(ctx -> {
                info(ctx.getSource());
                return 1;
            }));
            // The path visualizer: on/off, shape picks, path mode; the bare word toggles it.
            root.then(ClientCommands.literal("windviz")
                    .then(ClientCommands.literal("on").executes(ctx -> {
                        setViz(ctx.getSource(), true);
                        return 1;
                    }))
                    .then(ClientCommands.literal("off").executes(ctx -> {
                        setViz(ctx.getSource(), false);
                        return 1;
                    }))
                    .then(ClientCommands.literal("sheet").executes(ctx -> {
                        setVizShape(ctx.getSource(), 0,
                                "sheet - one slice hugging the terrain");
                        return 1;
                    }))
                    .then(ClientCommands.literal("layer").executes(ctx -> {
                        setVizShape(ctx.getSource(), 1,
                                "layers - height bands, so the turn with height reads");
                        return 1;
                    }))
                    .then(ClientCommands.literal("volume").executes(ctx -> {
                        setVizShape(ctx.getSource(), 2,
                                "volume - the tall stack, updrafts and terrain flow");
                        return 1;
                    }))
                    .then(ClientCommands.literal("path").executes(ctx -> {
                        // This flips between pathlines and streamlines rather than setting one,
                        // and the feedback describes the mode just chosen.
                        boolean on = !WindVizConfig.pathlines;
                        WindVizConfig.pathlines = on;
                        // switching mode also turns the visualizer on
                        WindVizConfig.enabled = true;
                        ConfigManager.markDirty();
                        ctx.getSource().sendFeedback(
                                Component.literal("[WindLink] " + (on
                                        ? "pathlines - each line is where a parcel of air actually "
                                          + "travels, gusts bend it mid-flight"
                                        : "streamlines - each line is where the wind points right now")));
                        return 1;
                    }))
                    .executes(ctx -> {
                        setViz(ctx.getSource(), !WindVizConfig.enabled);
                        return 1;
                    }));
            // Season length, cycling and preview; the bare word prints the season state.
            root.then(ClientCommands.literal("season")
                    .then(ClientCommands.literal("length")
                            .then(ClientCommands.argument("days", IntegerArgumentType.integer(2, 32)).executes(ctx -> {
                                Seasons.LENGTH = IntegerArgumentType.getInteger(ctx, "days");
                                ConfigManager.markDirty();
                                seasonInfo(ctx.getSource());
                                return 1;
                            })))
                    .then(ClientCommands.literal("cycle").executes(ctx -> {
                        Seasons.CYCLE = !Seasons.CYCLE;
                        ConfigManager.markDirty();
                        seasonInfo(ctx.getSource());
                        return 1;
                    }))
                    .then(ClientCommands.literal("auto").executes(ctx -> setPreview(ctx.getSource(), 0)))
                    .then(ClientCommands.literal("spring").executes(ctx -> setPreview(ctx.getSource(), 1)))
                    .then(ClientCommands.literal("summer").executes(ctx -> setPreview(ctx.getSource(), 2)))
                    .then(ClientCommands.literal("autumn").executes(ctx -> setPreview(ctx.getSource(), 3)))
                    .then(ClientCommands.literal("winter").executes(ctx -> setPreview(ctx.getSource(), 4)))
                    .executes(ctx -> {
                        seasonInfo(ctx.getSource());
                        return 1;
                    }));
            // Hold or release the wind clock; a number holds it at that phase, the bare word toggles.
            root.then(ClientCommands.literal("freeze")
                    .then(ClientCommands.literal("off").executes(ctx -> {
                        setFreeze(ctx.getSource(), false, Float.NaN);
                        return 1;
                    }))
                    .then(ClientCommands.argument("seconds", FloatArgumentType.floatArg()).executes(ctx -> {
                        setFreeze(ctx.getSource(), true,
                                FloatArgumentType.getFloat(ctx, "seconds"));
                        return 1;
                    }))
                    .executes(ctx -> {
                        // Passing NaN makes setFreeze pin the clock where it is instead of jumping
                        // to a phase.
                        setFreeze(ctx.getSource(), !WindClock.pinned(), Float.NaN);
                        return 1;
                    }));
            // bare /windlink prints the readout
            root.executes(ctx -> {
                info(ctx.getSource());
                return 1;
            });
            dispatcher.register(root);
        });
    }

    /**
     * Turning the visualizer off keeps its shape and path mode for the next time it is turned on.
     */
    private static void setViz(FabricClientCommandSource src, boolean on) {
        WindVizConfig.enabled = on;
        ConfigManager.markDirty();
        src.sendFeedback(Component.literal("[WindLink] wind path visualizer "
                + (on ? "on - flow lines curve with height and bend around terrain, dashes flow downwind, color tracks speed"
                      : "off")));
    }

    /**
     * Shape codes are 0 for sheet, 1 for layer and 2 for volume, matching the subcommands above.
     */
    private static void setVizShape(FabricClientCommandSource src, int shape, String blurb) {
        WindVizConfig.shape = shape;
        // picking a shape also turns the visualizer on
        WindVizConfig.enabled = true;
        ConfigManager.markDirty();
        src.sendFeedback(Component.literal("[WindLink] windviz " + blurb));
    }

    // Hold or release the clock; a NaN phase holds it where it is.
    private static void setFreeze(FabricClientCommandSource src, boolean freeze, float at) {
        // Releasing keeps phaseTicks where the hold left it, so the clock resumes from the held
        // phase rather than jumping ahead.
        if (!freeze) { WindClock.unpin(); src.sendFeedback(Component.literal("[WindLink] wind clock running")); return; }
        // pin stops the per-tick advance without touching the phase, while pinAt rewrites
        // phaseTicks from the given seconds first.
        if (Float.isNaN(at)) WindClock.pin(); else WindClock.pinAt(at);
        // The reported number is mcwindPhase at zero partial tick, the same wrapped seconds pinAt
        // expects, so typing it back returns to this exact phase.
        src.sendFeedback(Component.literal(String.format(Locale.ROOT,
                "[WindLink] wind clock held at %.1f s - pass that number back to return here. "
              + "Foliage keeps its bend and the gust pattern stops traveling, in the shader as "
              + "well as here, and no new debris spawns. Whatever is already in flight rides the "
              + "held field out and clears in a second or two; pause the game if you need those "
              + "stopped where they are.", Float.isNaN(at) ? WindClock.mcwindPhase(0f) : at)));
    }

    /**
     * Indexed 0 to 3 by the whole part of the season phase and by preview code minus one.
     */
    private static final String[] SEASON_NAMES = {"spring", "summer", "autumn", "winter"};

    private static int setPreview(FabricClientCommandSource src, int p) {
        Seasons.PREVIEW = p;
        ConfigManager.markDirty();
        seasonInfo(src);
        return 1;
    }

    private static void seasonInfo(FabricClientCommandSource src) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the day counts as 0, so this readout still prints on a menu screen.
        long worldDay = mc.level != null ? Math.floorDiv(mc.level.getOverworldClockTime(), 24000L) : 0L;
        float s = Seasons.currentPhase(worldDay);
        // The mask wraps any whole phase into 0 to 3, including negatives: phase 5.3 gives 5 and 3
        // = 1, summer, and phase -0.5 gives -1 and 3 = 3, winter.
        String name = SEASON_NAMES[(int) Math.floor(s) & 3];
        src.sendFeedback(Component.literal(String.format(
                "[WindLink] season=%s (phase %.2f)  length=%.0f days  cycle=%s  preview=%s  debris x%.1f",
                name, s, Seasons.LENGTH, Seasons.CYCLE ? "on" : "off",
                Seasons.PREVIEW < 0 ? "off" : Seasons.PREVIEW == 0 ? "auto" : SEASON_NAMES[Math.min(3, Seasons.PREVIEW - 1)],
                Seasons.fallBoost(s))));
    }

    /**
     * With no level or player the command sends nothing at all.
     */
    private static void info(FabricClientCommandSource src) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        LocalPlayer player = mc.player;
        if (world == null || player == null) {
            return;
        }
        Vec3 pos = player.getEyePosition();
        float rain = world.getRainLevel(1f);
        float t = WindClock.time();
        // The sample is taken at the eye position with the current clock time, without the lag
        // blend, shelter or sky exposure used for banners.
        WindField.Wind w = WindField.sample((float) pos.x, (float) pos.z, t, rain);
        float mul = WindField.altitude((float) pos.y);
        float base = WindControl.strength();
        // the displayed gust never reads below the preset's gust floor
        float gust = Math.max(w.gust(), WindControl.gustFloor());
        // Speed is the horizontal wind magnitude times the altitude factor and the preset
        // strength: vx 0.6 and vz 0.8 give 1.0, and with altitude 1.2 and strength 0.5 the readout
        // is 0.60.
        float strength = (float) Math.sqrt(w.vx() * w.vx() + w.vz() * w.vz()) * mul * base;
        // direction the wind travels, in degrees from +X toward +Z
        float dirDeg = (float) Math.toDegrees(Math.atan2(w.vz(), w.vx()));
        // atan2 returns -180 to 180, so negatives are shifted into 0 to 360: -90 becomes 270; %03d
        // then pads small angles, so 5 prints as 005.
        if (dirDeg < 0f) dirDeg += 360f;
        src.sendFeedback(Component.literal(String.format(
                "[WindLink] preset=%s  speed=%.2f  gust=%d%%  dir=%03d deg  altitude x%.2f  clock=%s",
                WindControl.current().name().toLowerCase(), strength, Math.round(gust * 100f),
                Math.round(dirDeg), mul,
                WindClock.pinned() ? String.format(Locale.ROOT, "HELD at %.1f s", WindClock.mcwindPhase(0f)) : "running")));
        // The raw gust is passed on so the second line can show it both before and after the
        // floor.
        src.sendFeedback(Component.literal(channelTwoLine(w.gust())));
    }

    // Second readout line: the strength and gust floor channel values, their preset bases,
    // the storm and front levels, and the byte each channel is encoded as.
    private static String channelTwoLine(float rawGust) {
        // Both the preset's base values and the live outputs are read, so the line shows how far
        // the live channels have moved from the preset.
        WindControl.Preset p = WindControl.current();
        float baseStrength = WindControl.strengthOf(p);
        float baseFloor = WindControl.gustFloorOf(p);
        float outStrength = WindControl.strength();
        float outFloor = WindControl.gustFloor();
        // The ships note appears only when strengthOf differs from the preset's own baseStrength
        // field, and is left out when they match.
        return String.format(
                "[WindLink] mcw_windStrength=%.3f (base %.2f%s)  mcw_gustFloor=%.3f (base %.2f)"
                        + "  storm=%.2f front=%.2f  gust raw %.2f -> %.2f  bytes %d/%d",
                outStrength, baseStrength,
                baseStrength == p.baseStrength ? "" : String.format(", ships %.2f", p.baseStrength),
                outFloor, baseFloor,
                WindStrengthArbiter.stormLevel(), WindStrengthArbiter.frontPulse(),
                rawGust, Math.max(rawGust, outFloor),
                Math.round(Math.min(outStrength / 4f, 1f) * 255f),
                // both bytes cap at 1.0 of their range
                Math.round(Math.min(outFloor, 1f) * 255f));
    }
}
