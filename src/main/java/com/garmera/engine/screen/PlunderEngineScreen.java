package com.garmera.engine.screen;

import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.EnginePanel.Control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The engine's settings screen, opened by its key mapping. A row of tabs, one per
 * {@link EngineModule#screenTab()} in use; the chosen tab lists its modules in order, each with its
 * {@link EngineModule#status()} lines under its name and the controls its
 * {@link EngineModule#buildScreen(EnginePanel)} adds. The controls are grouped by the module's
 * {@link EngineModule#families()}, pinned families first and unlisted controls last; in a group,
 * toggles, cyclers and actions stand at their (row, column) and sliders below them at their slot,
 * two to a line. Each control shows its cost, is greyed out while its parent toggle is off or
 * its guard toggle is on, and is marked while it needs a shader pack and Iris is not loaded. A
 * change runs the control's setter and marks the config dirty; closing the screen writes it.
 */
public final class PlunderEngineScreen extends Screen {
    private static final int MARGIN = 8;
    /** Top of the scrolled area, below the title and the tab row. */
    private static final int TOP = 44;
    private static final int LINE = 22;
    private static final int WIDGET_HEIGHT = 20;
    /** Room right of each control for its marks. */
    private static final int GUTTER = 44;
    private static final int HEADER = 14;
    /** Height of one status line under a module's heading. */
    private static final int STATUS = 10;
    private static final int FAMILY_GAP = 6;

    /** A control on screen with the module and panel it belongs to. */
    private record Shown(EngineModule module, EnginePanel panel, Control control, AbstractWidget widget) {}

    /** A text drawn at a place. */
    private record Label(String text, int x, int y, int color) {}

    private final List<EngineModule> modules = EngineModules.all();
    private final List<String> tabs = new ArrayList<>();
    private final List<Shown> shown = new ArrayList<>();
    /** What is drawn below the title, in order: tab buttons, module names and status lines, controls each followed by its marks. */
    private final List<Object> paint = new ArrayList<>();
    private String tab;
    private int scroll;
    private int contentHeight;

    public PlunderEngineScreen() {
        super(Component.translatable("plunderengine.screen.title"));
        for (EngineModule m : modules) if (!tabs.contains(m.screenTab())) tabs.add(m.screenTab());
        tab = tabs.isEmpty() ? null : tabs.get(0);
    }

    @Override
    protected void init() {
        shown.clear();
        paint.clear();
        for (int i = 0; i < tabs.size(); i++) {
            String t = tabs.get(i);
            Button b = addRenderableWidget(Button.builder(Component.translatable("plunderengine.tab." + t), p -> {
                tab = t;
                scroll = 0;
                rebuildWidgets();
            }).bounds(MARGIN + i * 84, 18, 80, WIDGET_HEIGHT).build());
            b.active = !t.equals(tab);
            paint.add(b);
        }
        int colWidth = (width - 2 * MARGIN) / 2;
        int y = TOP - scroll;
        for (EngineModule m : modules) {
            if (!m.screenTab().equals(tab)) continue;
            if (visible(y, HEADER)) paint.add(new Label(m.displayName(), MARGIN, y + 2, 0xFFFFFFFF));
            y += HEADER;
            for (String line : m.status()) {
                if (visible(y, STATUS)) paint.add(new Label(line, MARGIN, y, 0xFFAAAAAA));
                y += STATUS;
            }
            EnginePanel panel = new EnginePanel();
            m.buildScreen(panel);
            for (List<Control> group : groups(m, panel)) {
                TreeMap<Integer, Integer> rows = new TreeMap<>(), slotLines = new TreeMap<>();
                for (Control c : group) {
                    if (c.slot() < 0) rows.put(c.row(), 0);
                    else slotLines.put(c.slot() / 2, 0);
                }
                int line = 0;
                for (var e : rows.entrySet()) e.setValue(line++);
                for (var e : slotLines.entrySet()) e.setValue(line++);
                // Rows, then slider slot pairs, each taking the next line of the group.
                ToIntFunction<Control> lineOf = c -> c.slot() < 0 ? rows.get(c.row()) : slotLines.get(c.slot() / 2);
                group.sort(Comparator.comparingInt(lineOf).thenComparingInt(PlunderEngineScreen::column));
                for (Control c : group) {
                    int cy = y + LINE * lineOf.applyAsInt(c);
                    if (visible(cy, WIDGET_HEIGHT)) add(m, panel, c, MARGIN + column(c) * colWidth, cy, colWidth - GUTTER);
                }
                y += LINE * line + FAMILY_GAP;
            }
        }
        contentHeight = y + scroll - TOP;
        refresh();
    }

    /** The panel's controls by family, pinned families first, then the ones no family lists. */
    private static List<List<Control>> groups(EngineModule m, EnginePanel panel) {
        List<ControlFamily> families = new ArrayList<>(m.families());
        families.sort(Comparator.comparing(f -> !f.pinned()));
        List<List<Control>> groups = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (ControlFamily f : families) {
            List<Control> group = new ArrayList<>();
            for (String key : f.keys()) {
                Control c = panel.find(key);
                if (c != null && placed.add(key)) group.add(c);
            }
            if (!group.isEmpty()) groups.add(group);
        }
        List<Control> rest = new ArrayList<>();
        for (Control c : panel.controls()) if (!placed.contains(c.key())) rest.add(c);
        if (!rest.isEmpty()) groups.add(rest);
        return groups;
    }

    /** Grid column of a toggle, cycler or action; a slider's slot alternates the two columns. */
    private static int column(Control c) {
        return c.slot() < 0 ? c.col() : c.slot() % 2;
    }

    private boolean visible(int y, int h) {
        return y >= TOP && y + h <= height;
    }

    /** Adds the control's widget at (x, y) and its cost and shader marks to its right. */
    private void add(EngineModule m, EnginePanel panel, Control c, int x, int y, int w) {
        AbstractWidget widget = switch (c.kind()) {
            case TOGGLE -> Button.builder(message(c), b -> {
                c.setOn(!c.on());
                changed();
            }).bounds(x, y, w, WIDGET_HEIGHT).build();
            case CYCLER, ACTION -> Button.builder(message(c), b -> {
                c.activate();
                changed();
            }).bounds(x, y, w, WIDGET_HEIGHT).build();
            case SLIDER, CURVED -> new ControlSlider(x, y, w, c);
        };
        shown.add(new Shown(m, panel, c, addRenderableWidget(widget)));
        paint.add(widget);
        Cost cost = m.costs().get(c.key());
        if (cost != null) {
            paint.add(new Label(Component.translatable("plunderengine.cost." + cost.name().toLowerCase(Locale.ROOT)).getString(),
                    x + w + 4, y + 1, switch (cost) {
                        case FREE -> 0xFF55FF55;
                        case LIGHT -> 0xFFFFFF55;
                        case HEAVY -> 0xFFFF5555;
                    }));
        }
        if (m.needsShader().contains(c.key()) && !FabricLoader.getInstance().isModLoaded("iris")) {
            paint.add(new Label(Component.translatable("plunderengine.screen.needsShader").getString(), x + w + 4, y + 11, 0xFFFFAA00));
        }
    }

    /** After a control changed: the config is dirty, and every shown control reads its state again. */
    private void changed() {
        ConfigManager.markDirty();
        refresh();
    }

    /** Messages, slider handles and active states from the controls' current state. */
    private void refresh() {
        for (Shown s : shown) {
            s.widget().setMessage(message(s.control()));
            if (s.widget() instanceof ControlSlider slider) slider.sync();
            s.widget().active = active(s.module(), s.panel(), s.control());
        }
    }

    /**
     * "Label: ON" for a toggle, "Label: value" for a slider, the key its label supplier gives for a
     * cycler or action.
     */
    private static Component message(Control c) {
        String label = Component.translatable("plunderengine.opt." + c.key()).getString();
        return switch (c.kind()) {
            case TOGGLE -> Component.literal(label + ": "
                    + Component.translatable(c.on() ? "plunderengine.toggle.on" : "plunderengine.toggle.off").getString());
            case CYCLER, ACTION -> Component.translatable(c.labelKey());
            case SLIDER, CURVED -> Component.literal(label + ": " + c.valueText());
        };
    }

    /**
     * False while an action is disabled, while the parent toggle (or one of its own parents) is
     * off, or while the guard toggle is on.
     */
    private static boolean active(EngineModule m, EnginePanel panel, Control c) {
        if (!c.enabled()) return false;
        String parentKey = m.controlParents().get(c.key());
        Control parent = parentKey == null ? null : panel.find(parentKey);
        if (parent != null && (!parent.on() || !active(m, panel, parent))) return false;
        String guardKey = m.overrideGuards().get(c.key());
        Control guard = guardKey == null ? null : panel.find(guardKey);
        return guard == null || !guard.on();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        int max = Math.max(0, contentHeight - (height - TOP));
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.round(scrollY * LINE)));
        rebuildWidgets();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title.getString(), MARGIN, 6, 0xFFFFFFFF, true);
        for (Object o : paint) {
            if (o instanceof Label l) graphics.text(font, l.text(), l.x(), l.y(), l.color(), true);
            else ((AbstractWidget) o).extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void removed() {
        ConfigManager.saveIfDirty();
    }

    /** A slider driving a SLIDER or CURVED control through its handle position. */
    private final class ControlSlider extends AbstractSliderButton {
        private final Control control;

        ControlSlider(int x, int y, int w, Control control) {
            super(x, y, w, WIDGET_HEIGHT, message(control), control.position());
            this.control = control;
        }

        /** Moves the handle to the control's value. */
        void sync() {
            value = control.position();
        }

        @Override
        protected void updateMessage() {
            refresh();
        }

        @Override
        protected void applyValue() {
            control.setPosition(value);
            ConfigManager.markDirty();
        }
    }
}
