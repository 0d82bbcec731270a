package com.garmera.grass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side front for the stomp-to-clear system.
 *
 * Stomping is a client-only concept: each player clears their own view of the
 * grass/plants. So this singleton OWNS the {@link StompStore}, watches right-clicks
 * WITH AN EMPTY MAIN HAND (so it never fights normal block interaction or held
 * items), decides via {@link GrassColumns} whether the clicked block is a strand
 * column, and toggles it.
 *
 * PERSISTENCE in singleplayer lives in the integrated server's world directory:
 *   <save>/plunderlink/stomps/<dim file>
 * On a multiplayer server it falls back to a per-server key under the config dir.
 *
 * The store is swapped when the active dimension/world changes; the previous one
 * is flushed to disk off-thread. Saves are deferred so a click-spree writes once,
 * not per click.
 */
public final class StompState {

    private StompState() {}

    private static final Logger LOG = LoggerFactory.getLogger("plundergrass-stomp");

    /** Ticks to wait after a change before the coalesced save. */
    private static final int SAVE_DELAY_TICKS = 40;

    /** The held store for the ACTIVE dimension. {@code volatile} so readers on other
     *  threads see the swapped instance. */
    private static volatile StompStore store = new StompStore();
    /** File backing {@link #store}; {@code null} when no world is loaded. */
    private static Path currentFile;
    /** Ticks until the next coalesced save (-1 = nothing pending). */
    private static int saveCountdown = -1;
    private static boolean initialized;

    /** Single daemon background writer — saving never blocks the frame. */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "plundergrass-stomp-io");
                // A daemon thread, so the writer never keeps the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });

    /** True if the block at (x,y,z) is stomped. The kill-switch
     *  ({@link GrassConfig#stompEnabled}) is checked FIRST, so when stomping is off
     *  every block reads as unstomped regardless of stored clicks. */
    public static boolean isStomped(int x, int y, int z) {
        if (!GrassConfig.stompEnabled) return false;
        // Read the volatile field once, so both checks use the same store even if a swap happens
        // meanwhile.
        StompStore s = store;
        // The empty check skips the boxed HashSet lookup in the common case.
        return !s.isEmpty() && s.contains(StompStore.pack(x, y, z));
    }

    /** Cheap global gate: false when nothing is stomped OR the kill-switch is off. */
    public static boolean anyStomped() {
        return GrassConfig.stompEnabled && !store.isEmpty();
    }

    /** Register the click, tick and disconnect hooks. Runs only once. */
    public static void init() {
        if (initialized) return;
        // The flag is set before registering, so a repeated call returns before adding duplicate
        // listeners.
        initialized = true;

        UseBlockCallback.EVENT.register(StompState::onUse);
        ClientTickEvents.END_CLIENT_TICK.register(StompState::onTick);
        // Flush and reset on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Order matters: saveNow needs the old currentFile and store, so the flush must run
            // before they are reset.
            saveNow();
            store = new StompStore();
            currentFile = null;
            saveCountdown = -1;
        });
        LOG.info("PlunderGrass stomp-to-clear online (client-side, world-save persistence).");
    }

    /** Right-click hook. Acts only on the MAIN-hand pass, for the local player, on the
     *  client, and only while the main hand is EMPTY. Always returns PASS so vanilla
     *  interaction proceeds untouched. */
    private static InteractionResult onUse(Player player, Level level,
                                           InteractionHand hand, BlockHitResult hit) {
        // PlunderGrass off OR stomping off => the click does nothing.
        if (!GrassConfig.enabled || !GrassConfig.stompEnabled) return InteractionResult.PASS;
        // The callback fires once per hand; only the main-hand pass may toggle, or one click would
        // toggle twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Skips calls made for the server-side level.
        if (!level.isClientSide()) return InteractionResult.PASS;
        Minecraft mc = Minecraft.getInstance();
        if (player != mc.player) return InteractionResult.PASS;   // local player only
        if (!(level instanceof ClientLevel cl)) return InteractionResult.PASS;
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;

        BlockPos pos = hit.getBlockPos();
        if (!GrassColumns.isStrandColumn(cl, pos)) return InteractionResult.PASS;

        toggle(cl, pos);
        // PASS is returned even after toggling, so vanilla still handles the click.
        return InteractionResult.PASS;   // never consume the interaction
    }

    private static void toggle(ClientLevel level, BlockPos pos) {
        boolean nowStomped = store.toggle(StompStore.pack(pos.getX(), pos.getY(), pos.getZ()));
        feedback(level, pos, nowStomped);
        // Only x and z are passed on, not y.
        GrassStrands.onStompChanged(pos.getX(), pos.getZ());
        // Each click restarts the countdown, so the write lands 40 ticks (2 s at 20 ticks/s) after
        // the last click of a spree.
        saveCountdown = SAVE_DELAY_TICKS;   // coalesced write (not per click)
    }

    /** Local feedback at the clicked block: a small puff of happy-villager particles
     *  plus a grass break sound when clearing, or a grass place sound when restoring.
     *  Both are client-only ({@code addParticle} / {@code playLocalSound}). */
    private static void feedback(ClientLevel level, BlockPos pos, boolean nowStomped) {
        double cx = pos.getX() + 0.5;
        // At 1.02 the particles start just above the block's top face.
        double cy = pos.getY() + 1.02;   // just above the block's top face
        double cz = pos.getZ() + 0.5;
        for (int i = 0; i < 6; i++) {
            // Spreads particles ±0.35 horizontally and 0 to 0.25 upward.
            double ox = (RAND.nextDouble() - 0.5) * 0.7;
            double oz = (RAND.nextDouble() - 0.5) * 0.7;
            double oy = RAND.nextDouble() * 0.25;
            level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    cx + ox, cy + oy, cz + oz, 0, 0.01, 0);
        }
        // Lower pitch when clearing, higher when restoring.
        level.playLocalSound(cx, cy, cz, nowStomped ? SoundEvents.GRASS_BREAK : SoundEvents.GRASS_PLACE,
                SoundSource.BLOCKS, 0.45f, nowStomped ? 0.80f : 1.15f, false);
    }

    private static final Random RAND = new Random();

    /** Per-tick: swap the store to the active world's file (flushing the old one), and
     *  flush coalesced saves. */
    private static void onTick(Minecraft client) {
        Path f = fileFor(client);
        // A dimension or world change yields a different path; null means no world is loaded.
        if (!Objects.equals(f, currentFile)) {
            // This must run before currentFile changes, since saveNow writes the store to
            // currentFile.
            saveNow();                          // flush the world we're leaving
            currentFile = f;
            store = (f == null) ? new StompStore() : loadFrom(f);
            // A freshly loaded store has nothing to save, so any pending countdown is cancelled.
            saveCountdown = -1;
        } else if (saveCountdown > 0 && --saveCountdown == 0) {
            saveNow();
        }
    }

    /** Resolve the persistence file for the active world, or {@code null} when no
     *  world is loaded. Singleplayer → the save's {@code plunderlink/stomps/} dir;
     *  multiplayer → a per-server dir under the config dir's {@code plunderlink/stomps/}. */
    private static Path fileFor(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return null;
        String dimFile = StompKeys.dimFileName(level.dimension().identifier().toString());

        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            Path world = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
            return world.resolve("plunderlink").resolve("stomps").resolve(dimFile);
        }
        ServerData sd = mc.getCurrentServer();
        // All servers without an address share the "unknown" key.
        String addr = (sd != null && sd.ip != null) ? sd.ip : "unknown";
        // Multiplayer only; lives under the config dir.
        return FabricLoader.getInstance().getConfigDir().resolve("plunderlink").resolve("stomps")
                .resolve(StompKeys.remoteServerDir(addr)).resolve(dimFile);
    }

    private static StompStore loadFrom(Path f) {
        try {
            // A missing file silently gives an empty store; only read errors are logged.
            if (Files.isRegularFile(f)) return StompStore.deserialize(Files.readAllBytes(f));
        } catch (Throwable t) {
            LOG.warn("PlunderGrass: could not read stomp store {}", f, t);
        }
        return new StompStore();   // fresh store on any read failure
    }

    /** Serialize + write the active store in the background (no-op if nothing loaded
     *  or the store has no unsaved changes). Snapshots the set on the calling thread
     *  so the background write never touches the live store. */
    private static void saveNow() {
        Path f = currentFile;
        StompStore s = store;
        if (f == null || !s.isDirty()) return;
        // The snapshot is taken on the calling thread, so the writer never iterates the live set.
        long[] snap = s.snapshotLongs();
        s.clearDirty();
        // The single-thread executor writes in submission order, so a later snapshot always lands
        // after an earlier one.
        IO.submit(() -> {
            try {
                Files.createDirectories(f.getParent());
                Files.write(f, StompStore.serializeLongs(snap));
            } catch (Throwable t) {
                LOG.warn("PlunderGrass: could not write stomp store {}", f, t);
            }
        });
    }
}
