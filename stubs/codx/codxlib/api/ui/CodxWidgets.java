// Stand-in for the maker's widget factory (codxlib ui): cycle and toggle buttons and an integer slider.
package codx.codxlib.api.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class CodxWidgets {
    private CodxWidgets() {
    }

    /** A button that steps through values; a current value not in the list steps to the first. */
    public static Button cycle(int x, int y, int width, int height, Supplier<String> getter,
                               Consumer<String> setter, Function<String, Component> labeler,
                               String[] values) {
        return Button.builder(labeler.apply(getter.get()), b -> {
            if (values.length == 0) {
                return;
            }
            int next = (indexOf(values, getter.get()) + 1) % values.length;
            setter.accept(values[next]);
            b.setMessage(labeler.apply(getter.get()));
        }).bounds(x, y, width, height).build();
    }

    public static Button toggle(int x, int y, int width, int height, Component label,
                                BooleanSupplier getter, Consumer<Boolean> setter) {
        return Button.builder(onOff(label, getter.getAsBoolean()), b -> {
            setter.accept(!getter.getAsBoolean());
            b.setMessage(onOff(label, getter.getAsBoolean()));
        }).bounds(x, y, width, height).build();
    }

    public static IntSlider intSlider(int x, int y, int width, int height, Component label,
                                      int min, int max, IntSupplier getter, IntConsumer setter) {
        return new IntSlider(x, y, width, height, label, min, max, getter, setter);
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static Component onOff(Component label, boolean on) {
        return Component.literal(label.getString() + (on ? ": ON" : ": OFF"));
    }

    /** An integer slider; a host moves it through setValue. */
    public static class IntSlider extends AbstractWidget {
        private final Component label;
        private final int min;
        private final int max;
        private final IntSupplier getter;
        private final IntConsumer setter;

        private IntSlider(int x, int y, int width, int height, Component label, int min, int max,
                          IntSupplier getter, IntConsumer setter) {
            super(x, y, width, height, labelFor(label, getter.getAsInt()));
            this.label = label;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
        }

        public void setValue(int value) {
            setter.accept(Math.max(min, Math.min(max, value)));
            setMessage(labelFor(label, getter.getAsInt()));
        }

        private static Component labelFor(Component label, int value) {
            return Component.literal(label.getString() + ": " + value);
        }
    }
}
