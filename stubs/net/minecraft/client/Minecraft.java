// Stand-in for the game's Minecraft client: one instance holding the open screen, a font and a task queue.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public final Font font = new Font();
    private final List<Runnable> tasks = new ArrayList<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 640, 360);
        }
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the tasks queued so far; tasks queued while these run wait for the next call. */
    public void runTasks() {
        List<Runnable> batch;
        synchronized (tasks) {
            batch = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : batch) {
            task.run();
        }
    }
}
