// Stand-in for the game's GUI renderer: draws nothing and collects the text drawn so a host can print a screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public List<String> texts() {
        return texts;
    }
}
