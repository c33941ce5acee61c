/*
 * Provides a form for editing a task's name, dimension, shape, center and radius. Fields are kept
 * as raw strings and are only validated when Save is pressed. A successful save sends AddTask to
 * the server, preceded by RemoveTask when the name changed, and returns to the parent. A failed
 * save stores a message in status, which is drawn at the bottom, and the screen stays open.
 */
package codx.chunkmill.client;

import codx.chunkmill.network.CmMenuPackets;
import codx.codxlib.api.network.CodxNetwork;
import codx.codxlib.api.ui.CodxConfigScreen;
import codx.codxlib.api.ui.CodxWidgets;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edits an existing task. Renaming sends a remove for the old name followed
 * by an add under the new one.
 */
public final class CmTaskEditScreen extends CodxConfigScreen {
    private static final int ACCENT_GREEN = 0xFF5CC85C;
    private static final int ERR_COLOR = 0xFFE06A6A;
    private static final int MUTED_COLOR = 0xFF9090A0;
    /**
     * Tokens cycled by the shape button and sent unchanged in AddTask.
     */
    private static final String[] SHAPES = {"square", "circle"};

    /**
     * The name at open time, compared on save to detect a rename.
     */
    private final String originalName;
    private final String[] dimensions;

    /**
     * Responders update these fields on every edit, so a widget rebuild restores the typed text.
     */
    private String name;
    private String dim;
    private String shape;
    private String cx;
    private String cz;
    private String radius;

    /**
     * Null means no error message is shown.
     */
    private Component status;

    public CmTaskEditScreen(Screen parent, String name, String dim, String shape,
                            String cx, String cz, String radius, String[] dimensions) {
        super(parent, Component.literal("Edit task"), Component.literal(name));
        setAccent(ACCENT_GREEN);
        this.originalName = name;
        this.name = name;
        this.dim = dim;
        this.shape = shape;
        this.cx = cx;
        this.cz = cz;
        this.radius = radius;
        // An empty dimension list is replaced by the overworld so the dimension cycle button
        // always has a value.
        this.dimensions = dimensions.length == 0 ? new String[]{"minecraft:overworld"} : dimensions;
    }

    @Override
    protected void addContents() {
        // The form is at most 360 pixels wide and centered horizontally.
        int w = Math.min(360, contentRight() - contentLeft());
        int x = (width - w) / 2;
        int y = contentTop() + 24;
        int step = 24;

        addRenderableWidget(makeBox(x, y, w, "name", name, 32,
                v -> { name = v; }));
        y += step;

        addRenderableWidget(CodxWidgets.cycle(x, y, w, 20,
                () -> dim, v -> dim = v, d -> Component.literal("Dimension: " + shortDim(d)), dimensions));
        y += step;

        addRenderableWidget(CodxWidgets.cycle(x, y, w, 20,
                () -> shape, v -> shape = v, s -> Component.literal("Shape: " + s), SHAPES));
        y += step;

        // The two center boxes share a row with a 6-pixel gap, and the second takes the remainder.
        // Example: w=355 gives widths 174 and 175.
        int half = (w - 6) / 2;
        // Eight characters allow values such as -1234567.
        addRenderableWidget(makeBox(x, y, half, "center X", cx, 8, v -> { cx = v; }));
        addRenderableWidget(makeBox(x + half + 6, y, w - half - 6, "center Z", cz, 8, v -> { cz = v; }));
        y += step;

        addRenderableWidget(makeBox(x, y, w, "radius (blocks)", radius, 9,
                v -> { radius = v; }));
        y += step + 4;

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(x, y, w, 20).build());
    }

    private void save() {
        String trimmed = name.trim();
        if (trimmed.isBlank()) {
            status = Component.literal("Task needs a name");
            return;
        }
        Integer parsedX = parseInt(cx);
        Integer parsedZ = parseInt(cz);
        Integer parsedRadius = parseInt(radius);
        // Zero is an accepted radius; negative values and any text that fails to parse are
        // rejected.
        if (parsedX == null || parsedZ == null || parsedRadius == null || parsedRadius < 0) {
            status = Component.literal("center X/Z and radius must be integers (radius >= 0)");
            return;
        }
        // The remove is sent before the add, as two separate packets.
        if (!trimmed.equals(originalName)) {
            CodxNetwork.sendToServer(new CmMenuPackets.RemoveTask(originalName));
        }
        CodxNetwork.sendToServer(new CmMenuPackets.AddTask(trimmed, dim, shape, parsedX, parsedZ, parsedRadius));
        minecraft.setScreen(parent);
    }

    private EditBox makeBox(int x, int y, int w, String hint, String value, int maxLen,
                            Consumer<String> responder) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.literal(hint));
        box.setMaxLength(maxLen);
        box.setHint(Component.literal(hint));
        box.setValue(value);
        box.setResponder(responder);
        return box;
    }

    private static Integer parseInt(String value) {
        try {
            // Trimming lets " 12 " parse. Out-of-range numbers also throw NumberFormatException,
            // so they yield null like non-numeric text.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Example: "minecraft:the_nether" becomes "the_nether"; an id without a colon is returned
     * unchanged.
     */
    private static String shortDim(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    @Override
    protected boolean pausesGame() {
        return false;
    }

    @Override
    protected void drawExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, Component.literal("Renaming keeps the run history under the new name."),
                width / 2, contentTop() + 8, MUTED_COLOR);
        if (status != null) {
            graphics.centeredText(font, status, width / 2, contentBottom() - 12, ERR_COLOR);
        }
    }
}
