// Stand-in host: does the part of the game and its Fabric loader that runs this mod, and no more.
// It reads fabric.mod.json from the classpath and calls the main, then the client entrypoints; it
// runs a server with the three vanilla levels and one local player (the singleplayer owner and an
// operator; with the argument `guest`, neither), ticks it twenty times a second and dispatches each
// line of standard input as that player's command. While a screen is open, `click <label>`,
// `type <hint> <text>`, `slide <label> <n>` and `close` drive it, and it is printed as text after
// each line. End of input, or `stop`, stops the server. Tests call the same methods directly.
package host;

import codx.codxlib.api.network.CodxNetwork;
import codx.codxlib.api.ui.CodxWidgets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

public final class StandInHost {
    private static final String END = new String("end of input");
    // Mods are loaded once per process; each start makes a new server, as the game does.
    private static boolean modsLoaded;

    private final boolean guest;
    private final long[] tickTimes = new long[100];
    private int ticks;
    private MinecraftServer server;
    private ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public StandInHost(boolean guest) {
        this.guest = guest;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInHost host = new StandInHost(args.length > 0 && args[0].equals("guest"));
        host.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        // One tick every 50 ms; at most one input line is taken per tick.
        long next = System.nanoTime();
        while (true) {
            host.tick();
            String line = lines.poll();
            if (line == END || "stop".equals(line == null ? null : line.trim())) {
                break;
            }
            if (line != null) {
                System.out.println("> " + line);
                System.out.print(host.input(line));
                if (Minecraft.getInstance().screen != null) {
                    System.out.print(host.screenText());
                }
                System.out.flush();
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        host.stop();
    }

    public void start() {
        loadMods();
        NameAndId profile = new NameAndId(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server = new MinecraftServer(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"),
                guest ? null : profile);
        player = new ServerPlayer(server.getAllLevels().iterator().next(), profile,
                new PermissionSet(guest ? PermissionLevel.ALL : PermissionLevel.GAMEMASTERS));
        for (CommandRegistrationCallback listener : CommandRegistrationCallback.EVENT.listeners()) {
            // Both context arguments are null, where Fabric passes a command build context and a
            // registration environment.
            listener.register(dispatcher, null, null);
        }
        // No SERVER_STARTING event fires before this, as it does in Fabric.
        for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
            listener.onServerStarted(server);
        }
        server.getPlayerList().getPlayers().add(player);
        CodxNetwork.connect(player);
        for (ServerPlayConnectionEvents.Join listener : ServerPlayConnectionEvents.JOIN.listeners()) {
            // The packet sender is null here, unlike in Fabric.
            listener.onPlayReady(player, null, server);
        }
    }

    private static void loadMods() {
        if (modsLoaded) {
            return;
        }
        modsLoaded = true;
        JsonObject entrypoints;
        try (InputStreamReader in = new InputStreamReader(
                StandInHost.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Entrypoints must be plain class names, and both a main and a client array must be
            // present; Fabric also accepts object entries with adapters and absent arrays, and
            // loads every mod on the classpath rather than one fabric.mod.json.
            entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
            for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) create(name)).onInitialize();
            }
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) create(name)).onInitializeClient();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
    }

    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** One server tick: levels generate what was asked before, then the mod ticks; then one client step. */
    public void tick() {
        long start = System.nanoTime();
        for (ServerLevel level : server.getAllLevels()) {
            level.tick();
        }
        // Only the end-of-tick event fires; Fabric's START_SERVER_TICK and its per-level tick
        // events are not raised.
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            listener.onEndTick(server);
        }
        tickTimes[ticks++ % tickTimes.length] = System.nanoTime() - start;
        long sum = 0;
        for (long time : tickTimes) {
            sum += time;
        }
        server.setAverageTickTimeNanos(sum / Math.min(ticks, tickTimes.length));
        Minecraft minecraft = Minecraft.getInstance();
        // The client step runs on this thread right after the server tick, where the game runs the
        // client and its integrated server on separate threads.
        minecraft.runTasks();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
    }

    public void stop() {
        Minecraft.getInstance().setScreen(null);
        server.getPlayerList().getPlayers().remove(player);
        for (ServerPlayConnectionEvents.Disconnect listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(player, server);
        }
        CodxNetwork.connect(null);
        // SERVER_STOPPED never follows, unlike Fabric, which fires it after SERVER_STOPPING.
        for (ServerLifecycleEvents.ServerStopping listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
            listener.onServerStopping(server);
        }
    }

    /** A typed line: a host input for the open screen, else the player's command. Returns what to print. */
    public String input(String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "click" -> click(rest);
                case "close" -> close();
                case "slide" -> slide(rest.substring(0, rest.lastIndexOf(' ')),
                        Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1)));
                case "type" -> {
                    for (AbstractWidget widget : screen().children()) {
                        String hint = widget instanceof EditBox box ? box.getHint().getString() : null;
                        if (hint != null && rest.startsWith(hint + " ")) {
                            type(hint, rest.substring(hint.length() + 1));
                            return "";
                        }
                    }
                    throw new IllegalArgumentException("No edit box for: " + rest);
                }
                default -> {
                    return command(line);
                }
            }
        } catch (RuntimeException e) {
            return e.getMessage() + "\n";
        }
        return "";
    }

    /** Dispatches a command as the player; returns what it sent back, or its syntax error. */
    public String command(String line) {
        StringBuilder out = new StringBuilder();
        CommandSourceStack source = new CommandSourceStack(server, player, player.permissions(),
                text -> out.append(text).append('\n'));
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            out.append(e.getMessage()).append('\n');
        }
        Minecraft.getInstance().runTasks();
        return out.toString();
    }

    /** Clicks the middle of the labelled widget; as in the game, the first active widget there takes the click. */
    public void click(String label) {
        AbstractWidget target = widget(label);
        double mouseX = target.getX() + target.getWidth() / 2.0;
        double mouseY = target.getY() + target.getHeight() / 2.0;
        for (AbstractWidget widget : screen().children()) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                widget.onClick();
                break;
            }
        }
        Minecraft.getInstance().runTasks();
    }

    public void type(String hint, String text) {
        for (AbstractWidget widget : screen().children()) {
            if (widget instanceof EditBox box && box.getHint().getString().equals(hint)) {
                requireActive(box).setValue(text);
                return;
            }
        }
        throw new IllegalArgumentException("No edit box '" + hint + "'");
    }

    public void slide(String label, int value) {
        if (!(widget(label) instanceof CodxWidgets.IntSlider slider)) {
            throw new IllegalArgumentException("'" + label + "' is no slider");
        }
        slider.setValue(value);
        Minecraft.getInstance().runTasks();
    }

    /** The Escape key. */
    public void close() {
        screen().onClose();
    }

    private AbstractWidget widget(String label) {
        for (AbstractWidget widget : screen().children()) {
            if (widget.getMessage().getString().startsWith(label)) {
                return requireActive(widget);
            }
        }
        throw new IllegalArgumentException("No widget labelled '" + label + "'");
    }

    private static <T extends AbstractWidget> T requireActive(T widget) {
        if (!widget.active) {
            throw new IllegalStateException("'" + widget.getMessage().getString() + "' is inactive");
        }
        return widget;
    }

    private static Screen screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    /** The open screen as text: what it draws, then each widget, marked when inactive. */
    public String screenText() {
        Screen screen = screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.render(graphics, 0, 0, 0);
        StringBuilder out = new StringBuilder("+-- " + screen.getTitle().getString() + " --\n");
        for (String text : graphics.texts()) {
            out.append("| ").append(text).append('\n');
        }
        for (AbstractWidget widget : screen.children()) {
            out.append("| [").append(widget.getMessage().getString());
            if (widget instanceof EditBox box) {
                out.append(": ").append(box.getValue());
            }
            out.append(widget.active ? "]\n" : "] (inactive)\n");
        }
        return out.toString();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().equals(Identifier.parse(id))) {
                return level;
            }
        }
        return null;
    }
}
