// Stand-in for Minecraft's screen base class (no registry serves it): keeps the widgets a screen
// adds, draws them, hands a click to the active widget under it and closes through the client.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Host side (Minecraft.setScreen): sizes the screen and lets it add its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    /** Drops every widget and runs {@link #init()} again. */
    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() { return Collections.unmodifiableList(widgets); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Clicks the first active widget under (x, y); false when there is none. */
    public boolean mouseClicked(double x, double y, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.active && w.isMouseOver(x, y)) {
                w.onClick(x, y);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public void onClose() { minecraft.setScreen(null); }

    /** Called when the client closes or replaces this screen. */
    public void removed() {}
}
