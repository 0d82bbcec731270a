// Stand-in for Minecraft's game main (no registry serves it): it plays the host for a short run of
// the mod. It builds a small level from a world file, calls the client entrypoints of
// fabric.mod.json in order, loads the client resources (running their reload listeners), fires
// chunk load and client command registration, and then runs what
// standard input asks: "/..." a client command, "key <name>" a key press, "tick <n>" n client
// ticks (the HUD is drawn after the last, and a screen that opened is drawn), "click <x> <y>" and
// "scroll <n>" on the open screen (drawn again after), "close" it, "lightning <x> <y> <z>" a
// lightning strike, "player <x> <y> <z>" moves the player there, "use <x> <y> <z>" the player's
// empty hand used on a block, "frame" a frame of the level (what each render type was given is
// printed), "quit" the end.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

public final class Main {
    private static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();
    private static boolean started;
    private static Screen drawn;

    private Main() {}

    public static void main(String[] args) throws IOException {
        start(Files.readAllLines(Path.of(args.length > 0 ? args[0] : "example/world.txt")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (line.startsWith("/")) System.out.println(command(line));
            else if (line.startsWith("key ")) pressKey(line.substring(4).trim());
            else if (line.startsWith("lightning ")) {
                String[] w = line.split("\\s+");
                lightning(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            } else if (line.startsWith("player ")) {
                String[] w = line.split("\\s+");
                Minecraft.getInstance().player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            } else if (line.startsWith("use ")) {
                int[] c = ints(line.split("\\s+"), 1, 3);
                use(c[0], c[1], c[2]);
            } else if (line.equals("frame")) System.out.println(renderFrame());
            else if (line.startsWith("tick")) {
                String[] w = line.split("\\s+");
                tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                drawHud();
                if (Minecraft.getInstance().screen != drawn) drawScreen();
            } else if (line.startsWith("click ")) {
                String[] w = line.split("\\s+");
                click(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            } else if (line.startsWith("scroll ")) scroll(Double.parseDouble(line.substring(7).trim()));
            else if (line.equals("close")) screen().onClose();
            else if (!line.isEmpty() && !line.startsWith("#")) System.out.println("unknown input: " + line);
        }
        System.exit(0);
    }

    /** Builds the level from world-file lines and starts the mod once; later calls only rebuild the level. */
    public static Minecraft start(List<String> world) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer();
        for (String raw : world) {
            String[] w = raw.trim().split("\\s+");
            switch (w[0]) {
                case "fill" -> {
                    int[] c = ints(w, 1, 6);
                    var state = Blocks.stateOf(w[7]);
                    for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                        for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                            for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++)
                                level.setBlock(x, y, z, state);
                }
                case "biome" -> {
                    int[] c = ints(w, 1, 4);
                    for (int x = Math.min(c[0], c[2]); x <= Math.max(c[0], c[2]); x++)
                        for (int z = Math.min(c[1], c[3]); z <= Math.max(c[1], c[3]); z++)
                            level.setBiome(x, z, Biomes.byId(w[5]));
                }
                case "player" -> player.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "rain" -> level.setRainLevel(Float.parseFloat(w[1]));
                default -> {
                    if (!w[0].isEmpty() && !w[0].startsWith("#")) throw new IllegalArgumentException("world file: " + raw);
                }
            }
        }
        player.setLevel(level);
        level.addEntity(player);
        mc.level = level;
        mc.player = player;
        if (!started) {
            started = true;
            for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                init.onInitializeClient();
            }
            ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(mc.getResourceManager());
            ClientCommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null);
        }
        for (LevelChunk chunk : new ArrayList<>(level.chunks())) {
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        }
        return mc;
    }

    private static int[] ints(String[] w, int from, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = Integer.parseInt(w[from + i]);
        return out;
    }

    /** Runs n client ticks: the level's clock, the START tick event, the particles, the END tick event. */
    public static void tick(int n) {
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            if (mc.level != null) mc.level.tick();
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
            mc.particleEngine.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        }
    }

    /** Draws every registered HUD element into a graphics stand-in that prints what it is given. */
    public static void drawHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(graphics, DeltaTracker.ZERO);
    }

    /** Draws the open screen (if any) into a graphics stand-in that prints what it is given. */
    public static void drawScreen() {
        drawn = Minecraft.getInstance().screen;
        if (drawn != null) drawn.extractRenderState(new GuiGraphicsExtractor(drawn.width, drawn.height), 0, 0, 0f);
    }

    /** Clicks the open screen at GUI coordinates (x, y), then draws it. */
    public static void click(double x, double y) {
        screen().mouseClicked(x, y, 0);
        drawScreen();
    }

    /** Scrolls the open screen by n notches (negative: down), then draws it. */
    public static void scroll(double n) {
        Screen s = screen();
        s.mouseScrolled(s.width / 2.0, s.height / 2.0, 0, n);
        drawScreen();
    }

    /** The open screen. */
    public static Screen screen() {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalStateException("no screen is open");
        return s;
    }

    /** A lightning bolt strikes (x, y, z): the bolt joins the level. */
    public static void lightning(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        LightningBolt bolt = new LightningBolt();
        bolt.setPos(x, y, z);
        bolt.setLevel(mc.level);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(bolt, mc.level);
    }

    /**
     * The player uses the (empty) hand on the block at (x, y, z): the use event fires for the main
     * hand, then, if that passed, for the off hand.
     */
    public static void use(int x, int y, int z) {
        Minecraft mc = Minecraft.getInstance();
        BlockHitResult hit = new BlockHitResult(new BlockPos(x, y, z));
        for (InteractionHand hand : InteractionHand.values()) {
            if (UseBlockCallback.EVENT.invoker().interact(mc.player, mc.level, hand, hit) != InteractionResult.PASS) break;
        }
    }

    /**
     * Draws one frame of the level from the camera: fires the level render events (the collection
     * of submits, then the draws after the solid features) and returns, for each render type given
     * geometry, how many vertices it got ("[render] lines: 1200 vertices"), then the live particles
     * drawn, by kind ("[render] particles: 3 (FallingLeavesParticle 3)").
     */
    public static String renderFrame() {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = mc.gameRenderer.getMainCamera().position();
        if (mc.player != null) state.cameraRenderState.yRot = mc.player.getYRot();
        PoseStack poseStack = new PoseStack();
        Map<String, Integer> vertices = new LinkedHashMap<>();
        SubmitNodeCollector collector = (pose, type, renderer) -> {
            BufferBuilder buffer = new BufferBuilder();
            renderer.render(pose.last(), buffer);
            vertices.merge(type.toString(), buffer.vertices().size(), Integer::sum);
        };
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource(
                (type, buffer) -> vertices.merge(type.toString(), buffer.vertices().size(), Integer::sum));
        LevelRenderContext context = new LevelRenderContext() {
            @Override public LevelRenderState levelState() { return state; }
            @Override public SubmitNodeCollector submitNodeCollector() { return collector; }
            @Override public PoseStack poseStack() { return poseStack; }
            @Override public MultiBufferSource.BufferSource bufferSource() { return buffers; }
        };
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(context);
        buffers.endBatch();
        List<String> out = new ArrayList<>();
        vertices.forEach((type, n) -> out.add("[render] " + type + ": " + n + " vertices"));
        Map<String, Integer> kinds = new TreeMap<>();
        mc.particleEngine.particles().forEach(p -> kinds.merge(p.getClass().getSimpleName(), 1, Integer::sum));
        List<String> counts = new ArrayList<>();
        kinds.forEach((kind, n) -> counts.add(kind + " " + n));
        out.add("[render] particles: " + mc.particleEngine.particles().size()
                + (counts.isEmpty() ? "" : " (" + String.join(", ", counts) + ")"));
        return String.join("\n", out);
    }

    /** Runs a typed client command; returns its feedback lines, or its error. */
    public static String command(String line) {
        List<String> out = new ArrayList<>();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override public void sendFeedback(Component message) { out.add(message.getString()); }
            @Override public void sendError(Component message) { out.add("error: " + message.getString()); }
        };
        try {
            COMMANDS.execute(line, source);
        } catch (CommandSyntaxException e) {
            out.add("error: " + e.getMessage());
        }
        return String.join("\n", out);
    }

    /** Queues one press of a key mapping, named by its key (F6) or its mapping name. */
    public static void pressKey(String name) {
        KeyMappingHelper.find(name).orElseThrow(() -> new IllegalArgumentException("no key mapping " + name)).press();
    }
}
