// Stand-in for Minecraft's slider widget (no registry serves it): a click sets its value in [0, 1]
// from where it lands across the widget, then applies it and updates the message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** Handle position in [0, 1]. */
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        value = Math.max(0, Math.min(1, (mouseX - getX()) / width));
        applyValue();
        updateMessage();
    }
}
