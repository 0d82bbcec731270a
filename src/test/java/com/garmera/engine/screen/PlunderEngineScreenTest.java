/*
 * Drives the engine's settings screen through the host's input calls: a key press opens it,
 * scrolling and clicks move through its widgets, and lines captured from standard output show what
 * it draws. A small extra module, registered once before any test, supplies its own tab whose
 * toggles exercise a parent chain and a guard. After each test the screen is closed, the config
 * file is deleted and ConfigManager reloads, so each test starts from the saved defaults. The
 * helpers find widgets by the start of their message text and fail with an AssertionError when
 * none matches.
 */
package com.garmera.engine.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.EnginePanel;
import com.garmera.waves.PlunderWaves;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings screen as the engine's key mapping opens it in the stand-in host. */
class PlunderEngineScreenTest {

    /** A module on its own tab: a pinned parent / child / grandchild chain, and a guard over a guarded toggle. */
    static final class Rules implements EngineModule {
        /**
         * Static, so the lambdas handed to the panel and the test's assertions share one copy;
         * guard starts false, and the test expects the guarded toggle to be active while it is.
         */
        static boolean guard, guarded = true, parent = true, child = true;
        /**
         * Starts at 1, inside the 0 to 2 range the slider is given below.
         */
        static double grand = 1;

        @Override public String id() { return "screentest"; }
        @Override public String displayName() { return "Rules"; }
        @Override public int order() { return 1000; }
        /**
         * Save and load do nothing, so ConfigManager.load after a test does not reset these
         * statics; the test clicks each toggle it flips a second time to put it back.
         */
        @Override public void save(JsonObject section) {}
        @Override public void load(JsonObject section) {}
        @Override public List<String> status() { return List.of(); }
        @Override public String screenTab() { return "screentest"; }
        /**
         * Keys are children and values their parents, so grand hangs off child and child off
         * parent, which is the three-level chain the test switches off from the top.
         */
        @Override public Map<String, String> controlParents() { return Map.of("child", "parent", "grand", "child"); }
        /**
         * Ties the guarded control to its guard; the test shows that turning guard on makes
         * guarded inactive.
         */
        @Override public Map<String, String> overrideGuards() { return Map.of("guarded", "guard"); }

        @Override
        public List<ControlFamily> families() {
            // The pinned family is listed second, yet the test expects its parent toggle above the
            // plain family's guard, so pinning and not list order sets the position.
            return List.of(ControlFamily.of("plain", "guard", "guarded"), ControlFamily.pinned("top", "parent", "child", "grand"));
        }

        @Override
        public void buildScreen(EnginePanel p) {
            // The test later finds these by messages that start with plunderengine.opt. followed
            // by the name and a colon.
            p.toggle(0, 0, "guard", () -> guard, v -> guard = v);
            p.toggle(0, 1, "guarded", () -> guarded, v -> guarded = v);
            p.toggle(1, 0, "parent", () -> parent, v -> parent = v);
            p.toggle(1, 1, "child", () -> child, v -> child = v);
            // Range 0 to 2 in steps of 0.5, shown to one decimal place.
            p.slider(0, "grand", 0, 2, 0.5, EnginePanel.Format.ONE_DP, () -> grand, v -> grand = v);
        }
    }

    @BeforeAll
    static void register() {
        // Runs once for the class, so the screentest tab exists whenever a test builds the screen.
        EngineModules.register(new Rules());
    }

    @AfterEach
    void defaults() throws Exception {
        // Closing first keeps one test's screen out of the next; deleting the file and reloading
        // then returns settings written by a test to their defaults.
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().setScreen(null);
        Files.deleteIfExists(ConfigManager.file());
        ConfigManager.load();
    }

    @Test
    void engineKeyOpensTheWaterControlsAndASliderChangeIsWrittenOnClose() throws Exception {
        Minecraft mc = open();
        // The water module sits below the wind modules on its tab: scroll until its first control
        // shows, in steps finer than a line so that its name, 44 px above that control, is still in view.
        scrollTo("Sea level:");
        List<String> lines = drawn();
        String seaText = "\"Sea level: " + PlunderWaves.config().seaLevel + "\"";
        int sea = indexOf(lines, seaText);
        // The Water heading must be drawn before the sea-level control.
        assertTrue(sea > indexOf(lines, "\"Water\""));
        // The line right after the control carries its cost mark.
        assertTrue(lines.get(sea + 1).contains("\"free\""), "cost mark after the control");
        scrollTo("Feed shader pack:");
        lines = drawn();
        assertTrue(indexOf(lines, "\"Feed shader pack: ON\"") > indexOf(lines, seaText));

        AbstractWidget slider = widget("Sea level:");
        // A click at the slider's horizontal middle is expected to set sea level to 64 and mark
        // the config dirty.
        Main.click(slider.getX() + slider.getWidth() / 2.0, slider.getY() + 5);
        assertEquals(64, PlunderWaves.config().seaLevel);
        assertTrue(ConfigManager.isDirty());
        // Closing writes the pending change: the screen goes, the dirty flag clears and the file's
        // waves.seaLevel holds 64.
        Main.screen().onClose();
        assertNull(mc.screen);
        assertFalse(ConfigManager.isDirty());
        assertEquals(64, JsonParser.parseString(Files.readString(ConfigManager.file()))
                .getAsJsonObject().getAsJsonObject("waves").get("seaLevel").getAsInt());
    }

    @Test
    void aModuleShowsItsStatusLinesUnderItsHeading() {
        open();
        List<String> lines = drawn();
        // The status text is expected on the line directly under the Wind heading, drawn in the
        // colour 0xFFAAAAAA.
        String status = lines.get(indexOf(lines, "\"Wind\"") + 1);
        assertTrue(status.contains("\"wind: preset=auto") && status.contains("0xFFAAAAAA"), status);
    }

    @Test
    void childrenFollowTheirParentToggleAndGuardedOnesTheirGuard() {
        open();
        AbstractWidget tab = widget("plunderengine.tab.screentest");
        // Clicking the tab's top-left corner switches to the Rules tab.
        Main.click(tab.getX(), tab.getY());
        AbstractWidget parent = widget("plunderengine.opt.parent:"), guard = widget("plunderengine.opt.guard:");
        assertTrue(parent.getY() < guard.getY(), "pinned family first");
        // Both start active because parent and child start true.
        assertTrue(widget("plunderengine.opt.child:").active && widget("plunderengine.opt.grand:").active);

        // Turning parent off deactivates child and also grand, through child's own parent link.
        Main.click(parent.getX(), parent.getY());
        assertFalse(Rules.parent);
        assertTrue(ConfigManager.isDirty());
        assertFalse(widget("plunderengine.opt.child:").active);
        assertFalse(widget("plunderengine.opt.grand:").active, "inactive while a parent up the chain is off");
        // The second click sets parent back to true, which the reload after the test would not do.
        Main.click(parent.getX(), parent.getY());
        assertTrue(widget("plunderengine.opt.grand:").active);

        assertTrue(widget("plunderengine.opt.guarded:").active);
        Main.click(guard.getX(), guard.getY());
        assertFalse(widget("plunderengine.opt.guarded:").active);
        // Puts guard back to false for the same reason.
        Main.click(guard.getX(), guard.getY());
    }

    private static Minecraft open() {
        Minecraft mc = TestHost.boot();
        // The key mapping needs one tick before the screen is open.
        Main.pressKey("key.plunderengine.open_settings");
        Main.tick(1);
        assertInstanceOf(PlunderEngineScreen.class, mc.screen);
        return mc;
    }

    private static void scrollTo(String messageStart) {
        // Scrolls up to 2000 steps of -0.2 and stops as soon as a widget's message starts with the
        // text; if it never appears, the loop just ends and a later widget or indexOf call fails.
        for (int i = 0; i < 2000 && Main.screen().children().stream()
                .noneMatch(w -> w.getMessage().getString().startsWith(messageStart)); i++) {
            Main.screen().mouseScrolled(0, 0, 0, -0.2);
        }
    }

    private static AbstractWidget widget(String messageStart) {
        return Main.screen().children().stream().filter(w -> w.getMessage().getString().startsWith(messageStart))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + messageStart));
    }

    private static int indexOf(List<String> lines, String text) {
        // Returns the first matching line, so a text drawn twice resolves to its topmost line.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains(text)) return i;
        throw new AssertionError("not drawn: " + text);
    }

    /** What the open screen draws, line by line. */
    private static List<String> drawn() {
        // Main.drawScreen prints what it draws to System.out; a buffer takes its place for the
        // call, and the finally restores the real stream even if drawing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.drawScreen();
        } finally {
            System.setOut(out);
        }
        // One list entry for each printed line.
        return buf.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
