// Stand-in for the game's AbstractWidget: a widget with bounds and a message that a host can press through onClick.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's widget, this stub has no visible flag, so isMouseOver checks only active and
 * the bounds.
 */
public abstract class AbstractWidget {
    public boolean active = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void onClick() {
    }
}
