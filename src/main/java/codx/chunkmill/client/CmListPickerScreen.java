/*
 * Shows a full-screen single-choice picker that lays out one button per option in a vertically
 * scrolled window. Choosing an option passes its string to onPick and returns to the parent
 * screen. Each rebuild recomputes the visible slice from scroll, and the arrow buttons only change
 * scroll and trigger a rebuild.
 */
package codx.chunkmill.client;

import codx.codxlib.api.ui.CodxConfigScreen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Single-pick from a list of options. Every option is a button; the current
 * value is shown greyed out. Scroll buttons appear when the list overflows.
 */
public final class CmListPickerScreen extends CodxConfigScreen {
    private static final int ACCENT_GREEN = 0xFF5CC85C;
    private static final int MUTED_COLOR = 0xFF9090A0;

    private final List<String> options;
    /**
     * A null current is replaced so the equals test in addContents never receives null.
     */
    private final String current;
    private final Consumer<String> onPick;
    private final Function<String, Component> labeler;

    /**
     * Index of the first visible option, clamped on every rebuild.
     */
    private int scroll;
    /**
     * Stored so drawExtras can place the empty-list message; it is zero until addContents has run.
     */
    private int listTop;
    /**
     * A 22-pixel row pitch with 20-pixel buttons leaves a 2-pixel gap between rows.
     */
    private final int rowH = 22;

    public CmListPickerScreen(Screen parent, String title, List<String> options,
                              String current, Consumer<String> onPick) {
        this(parent, title, options, current, onPick, Component::literal);
    }

    public CmListPickerScreen(Screen parent, String title, List<String> options,
                              String current, Consumer<String> onPick,
                              Function<String, Component> labeler) {
        super(parent, Component.literal(title));
        setAccent(ACCENT_GREEN);
        this.options = options;
        this.current = current == null ? "" : current;
        this.onPick = onPick;
        this.labeler = labeler;
    }

    @Override
    protected void addContents() {
        int x = contentLeft();
        int w = contentRight() - contentLeft();
        listTop = contentTop() + 8;
        int listBottom = contentBottom() - 8;
        // At least one row is shown even if the list area is shorter than a row. Example: a
        // 200-pixel area fits 9 rows.
        int maxRows = Math.max(1, (listBottom - listTop) / rowH);
        // Clamping here is what stops the arrows from scrolling past either end, since they change
        // scroll without checks. Example: 12 options with 9 rows keeps scroll within 0 to 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, options.size() - maxRows)));
        boolean overflow = options.size() > maxRows;
        // When the list overflows, 24 pixels are reserved on the right for the 20-pixel arrow
        // column.
        int listW = overflow ? w - 24 : w;
        int end = Math.min(options.size(), scroll + maxRows);
        for (int i = scroll; i < end; i++) {
            String option = options.get(i);
            int rowY = listTop + (i - scroll) * rowH;
            Button button = Button.builder(
                    labeler.apply(option),
                    b -> pick(option))
                    .bounds(x, rowY, listW, 20)
                    .build();
            // The currently selected option is shown but cannot be clicked.
            button.active = !option.equals(current);
            addRenderableWidget(button);
        }
        if (overflow) {
            addRenderableWidget(Button.builder(Component.literal("\u25b2"), b -> {
                scroll -= 1;
                rebuildWidgets();
            }).bounds(x + w - 20, listTop, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal("\u25bc"), b -> {
                scroll += 1;
                rebuildWidgets();
            }).bounds(x + w - 20, listBottom - 20, 20, 20).build());
        }
    }

    private void pick(String option) {
        // The callback runs before the parent is shown again, so the parent sees the new value
        // when it reappears.
        onPick.accept(option);
        minecraft.setScreen(parent);
    }

    @Override
    protected boolean pausesGame() {
        return false;
    }

    @Override
    protected void drawExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (options.isEmpty()) {
            graphics.centeredText(font, Component.literal("Nothing to choose from."),
                    width / 2, listTop + 8, MUTED_COLOR);
        }
    }
}
