// Stand-in for the game's EditBox: a text field holding a value cut to a maximum length, with a hint and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        // Lowering the limit leaves a longer current value untouched here, while the game's
        // EditBox cuts it at once.
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setValue(String value) {
        String cut = value.length() > maxLength ? value.substring(0, maxLength) : value;
        boolean changed = !cut.equals(this.value);
        this.value = cut;
        if (changed && responder != null) {
            responder.accept(cut);
        }
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }
}
