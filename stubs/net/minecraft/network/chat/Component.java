// Stand-in for the game's chat text Component: a mutable piece of plain text; colours are accepted but not kept.
package net.minecraft.network.chat;

public class Component {
    private final StringBuilder text;

    private Component(String text) {
        this.text = new StringBuilder(text);
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withColor(int color) {
        return this;
    }

    public Component append(Component other) {
        text.append(other.getString());
        return this;
    }

    public String getString() {
        return text.toString();
    }
}
