// Stand-in for the maker's config-screen base (codxlib ui): a titled screen with a content area, hooks, and a parent to go back to.
package codx.codxlib.api.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class CodxConfigScreen extends Screen {
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int SUBTITLE_COLOR = 0xFFA0A0A0;

    protected final Screen parent;
    private final Component subtitle;
    private int accent = 0xFFFFFFFF;

    protected CodxConfigScreen(Screen parent, Component title) {
        this(parent, title, null);
    }

    protected CodxConfigScreen(Screen parent, Component title, Component subtitle) {
        super(title);
        this.parent = parent;
        this.subtitle = subtitle;
    }

    protected void setAccent(int color) {
        this.accent = color;
    }

    protected int contentLeft() {
        return 20;
    }

    protected int contentRight() {
        return width - 20;
    }

    protected int contentTop() {
        return 40;
    }

    protected int contentBottom() {
        return height - 20;
    }

    @Override
    protected final void init() {
        addContents();
    }

    protected abstract void addContents();

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, contentLeft(), 10, TITLE_COLOR);
        if (subtitle != null) {
            graphics.text(font, subtitle, contentLeft(), 22, SUBTITLE_COLOR);
        }
        Component tag = headerTag();
        if (tag != null) {
            graphics.text(font, tag, contentRight() - font.width(tag.getString()), 10, accent);
        }
        drawExtras(graphics, mouseX, mouseY, partialTick);
    }

    protected boolean pausesGame() {
        return true;
    }

    protected Component headerTag() {
        return null;
    }

    protected void drawExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
