/*
 * Builds the /chunkmill Brigadier command tree and routes each path to a handler that reads or
 * changes PregenEngine's tasks, queue and run, or ModUtil's settings and schedule rules. Branches
 * guarded by OP need gamemaster command level, and Brigadier hides them from anyone else. Every
 * handler answers through ok or fail, which return 1 or 0; the two list handlers instead return
 * how many entries they printed. Handlers that edit state call ChunkMillCommon.persistState only
 * after the change has gone through, so a rejected change is never saved.
 */
package codx.chunkmill.command;

import static com.mojang.brigadier.arguments.BoolArgumentType.bool;
import static com.mojang.brigadier.arguments.BoolArgumentType.getBool;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import codx.chunkmill.ChunkMillCommon;
import codx.chunkmill.network.CmMenuPackets;
import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.pregen.PregenTask;
import codx.chunkmill.pregen.RegionChunkIterator;
import codx.chunkmill.pregen.Shape;
import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.schedule.ScheduleRule;
import codx.chunkmill.util.ModUtil;
import codx.codxlib.api.network.CodxNetwork;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.time.DateTimeException;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * The /chunkmill command tree: the command-line twin of the menu. Editing sub-commands need the
 * same operator level as menu edits; the rest only read and are open to everyone. Each change is
 * saved; run, pause, resume and cancel are saved by the engine itself.
 */
public final class ChunkMillCommand {

    /**
     * Gamemaster command level, the same level the menu requires for edits.
     */
    private static final Permission OP_LEVEL = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);
    /**
     * Used in every requires call. A source without this level does not see the branch at all, so
     * typing it gives Brigadier's "Unknown or incomplete command" rather than a failure message
     * from this class.
     */
    private static final Predicate<CommandSourceStack> OP = source -> source.permissions().hasPermission(OP_LEVEL);

    /** Applies one setting; may throw on a bad value. */
    @FunctionalInterface
    private interface SettingChange {
        /**
         * May throw IllegalArgumentException or DateTimeException. The setting builder catches
         * both and turns them into a failure message.
         */
        void apply(CommandContext<CommandSourceStack> context);
    }

    private ChunkMillCommand() {}

    /**
     * The six task-add arguments are nested so that executes hangs only on radius. A line that
     * stops short of radius is therefore incomplete and runs nothing.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("chunkmill")
                .then(literal("menu").executes(ChunkMillCommand::openMenu))
                .then(literal("status").executes(ChunkMillCommand::status))
                .then(literal("task")
                        // Names and dimensions may be quoted, as in "minecraft:the_end".
                        .then(literal("add").requires(OP)
                                .then(argument("name", string())
                                .then(argument("dimension", string())
                                .then(argument("shape", word())
                                .then(argument("centerX", integer())
                                .then(argument("centerZ", integer())
                                .then(argument("radius", integer())
                                        .executes(ChunkMillCommand::addTask))))))))
                        .then(literal("remove").requires(OP)
                                .then(argument("name", string()).executes(ChunkMillCommand::removeTask)))
                        .then(literal("list").executes(ChunkMillCommand::listTasks)))
                .then(literal("run").requires(OP)
                        .then(argument("task", string()).executes(ChunkMillCommand::run)))
                .then(literal("pause").requires(OP).executes(context -> control(context, "pause")))
                .then(literal("resume").requires(OP).executes(context -> control(context, "resume")))
                .then(literal("cancel").requires(OP).executes(context -> control(context, "cancel")))
                .then(literal("queue").executes(ChunkMillCommand::showQueue)
                        .then(literal("clear").requires(OP).executes(ChunkMillCommand::clearQueue)))
                .then(literal("schedule")
                        // The rule is one line, "<HH:mm> <action> [task] [days]", so that 06:30 and
                        // mon,fri need no quotes.
                        .then(literal("add").requires(OP)
                                .then(argument("rule", greedyString()).executes(ChunkMillCommand::addRule)))
                        .then(literal("remove").requires(OP)
                                .then(argument("id", integer()).executes(ChunkMillCommand::removeRule)))
                        .then(literal("list").executes(ChunkMillCommand::listRules)))
                .then(settings()));
    }

    /**
     * The bare "settings" literal shows the current values. Integer bounds such as mspt 5..50 are
     * checked by Brigadier before the lambda runs, so "mspt 60" fails as a parse error and never
     * reaches ModUtil. Timezone takes a greedy string and is trimmed before it is set.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> settings() {
        return literal("settings").executes(ChunkMillCommand::showSettings)
                .then(setting("enabled", argument("value", bool()),
                        context -> ModUtil.setEnabled(getBool(context, "value"))))
                .then(setting("autopause", argument("value", bool()),
                        context -> ModUtil.setAutoPauseWhilePlayersOnline(getBool(context, "value"))))
                .then(setting("scheduler", argument("value", bool()),
                        context -> ModUtil.setSchedulerEnabled(getBool(context, "value"))))
                .then(setting("timezone", argument("value", greedyString()),
                        context -> ModUtil.setTimezone(getString(context, "value").trim())))
                .then(setting("throttle", argument("value", word()),
                        context -> ModUtil.setThrottleMode(ThrottleMode.parse(getString(context, "value")))))
                .then(setting("mspt", argument("value", integer(5, 50)),
                        context -> ModUtil.setTargetMillisPerTick(getInteger(context, "value"))))
                .then(setting("chunkspertick", argument("value", integer(1, 64)),
                        context -> ModUtil.setChunksPerTick(getInteger(context, "value"))))
                .then(setting("maxconcurrent", argument("value", integer(1, 256)),
                        context -> ModUtil.setMaxConcurrent(getInteger(context, "value"))));
    }

    /**
     * OP is required on the literal, and executes is attached only to the value argument, so
     * "settings mspt" with no value is incomplete. The state is persisted only when apply returns
     * normally. For example, "settings timezone Nowhere/Place" makes ZoneId.of throw a
     * DateTimeException, so fail returns 0 and nothing is saved.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> setting(String name,
            RequiredArgumentBuilder<CommandSourceStack, ?> value, SettingChange change) {
        return literal(name).requires(OP).then(value.executes(context -> {
            try {
                change.apply(context);
            } catch (IllegalArgumentException | DateTimeException e) {
                return fail(context, "ChunkMill did not change " + name + ": " + e.getMessage());
            }
            ChunkMillCommon.persistState();
            // settingsLine is read after the change, so the echo already shows the new value.
            return ok(context, "ChunkMill updated " + name + ". " + settingsLine());
        }));
    }

    /* ---------------------------------------------------------------------
     * Menu and status
     * --------------------------------------------------------------------- */

    private static int openMenu(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        // getPlayer is null for a non-player source such as the server console.
        if (player == null) return fail(context, "The ChunkMill menu is for players only.");
        // Only a packet is sent here; the client builds the screen when it receives it.
        CodxNetwork.sendToPlayer(player, new CmMenuPackets.OpenMenu());
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        if (!PregenEngine.isRunning()) {
            ok(context, "ChunkMill: no active run");
        } else {
            long completed = PregenEngine.getActiveCompleted();
            long total = PregenEngine.getActiveTotal();
            long eta = PregenEngine.getEtaSeconds();
            // The percentage is guarded against a zero total. For example, completed 19 of total
            // 36 prints "19/36 chunks (52.8%)". A negative ETA prints "--", and ", paused" is
            // added only for an explicit pause.
            ok(context, String.format("ChunkMill run '%s': %,d/%,d chunks (%.1f%%), %,.0f chunks/s, ETA %s%s",
                    PregenEngine.getActiveTaskName(), completed, total, total > 0 ? completed * 100.0 / total : 0.0,
                    PregenEngine.getChunksPerSecond(), eta < 0 ? "--" : eta + "s",
                    PregenEngine.isExplicitPaused() ? ", paused" : ""));
        }
        // Both branches end by printing the queue, and showQueue's 1 becomes the command result.
        return showQueue(context);
    }

    /* ---------------------------------------------------------------------
     * Tasks and runs
     * --------------------------------------------------------------------- */

    private static int addTask(CommandContext<CommandSourceStack> context) {
        PregenTask task;
        try {
            task = new PregenTask(getString(context, "name"), getString(context, "dimension"),
                    Shape.parse(getString(context, "shape")), getInteger(context, "centerX"),
                    getInteger(context, "centerZ"), getInteger(context, "radius"));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, which covers a bad shape word or any value
            // the PregenTask constructor rejects.
            return fail(context, "ChunkMill did not add the task: " + e.getMessage());
        }
        // The handler reads true as a new name and false as an existing task with that name being
        // replaced.
        boolean added = PregenEngine.putTask(task);
        ChunkMillCommon.persistState();
        return ok(context, String.format("ChunkMill %s task %s (%,d chunks)", added ? "added" : "replaced",
                task.describe(), new RegionChunkIterator(task).totalChunks()));
    }

    private static int removeTask(CommandContext<CommandSourceStack> context) {
        String name = getString(context, "name");
        // When nothing was removed, the handler returns before persisting.
        if (!PregenEngine.removeTask(name)) return fail(context, "ChunkMill has no task '" + name + "'");
        ChunkMillCommon.persistState();
        return ok(context, "ChunkMill removed task '" + name + "'");
    }

    private static int listTasks(CommandContext<CommandSourceStack> context) {
        List<PregenTask> tasks = PregenEngine.getTasks();
        // An empty list still counts as success (1), not as zero tasks.
        if (tasks.isEmpty()) return ok(context, "ChunkMill has no tasks");
        for (PregenTask task : tasks) ok(context, task.describe());
        return tasks.size();
    }

    private static int run(CommandContext<CommandSourceStack> context) {
        String name = getString(context, "task");
        // False is read as an unknown task name. Nothing is persisted here.
        if (!PregenEngine.run(context.getSource().getServer(), name)) {
            return fail(context, "ChunkMill has no task '" + name + "'");
        }
        return ok(context, "ChunkMill queued run '" + name + "'");
    }

    /**
     * Refuses every action when no run is active. register passes only "pause", "resume" or
     * "cancel", and "cancel" is handled by the default branch.
     */
    private static int control(CommandContext<CommandSourceStack> context, String action) {
        if (!PregenEngine.isRunning()) return fail(context, "ChunkMill: no active run");
        String done = switch (action) {
            case "pause" -> {
                PregenEngine.pause();
                yield "paused";
            }
            case "resume" -> {
                PregenEngine.resume();
                yield "resumed";
            }
            default -> {
                PregenEngine.cancel();
                yield "cancelled";
            }
        };
        return ok(context, "ChunkMill " + done + " run");
    }

    private static int showQueue(CommandContext<CommandSourceStack> context) {
        List<String> queue = PregenEngine.getQueue();
        // Queue entries are joined in the order getQueue returns them.
        return ok(context, "ChunkMill queue: " + (queue.isEmpty() ? "empty" : String.join(", ", queue)));
    }

    private static int clearQueue(CommandContext<CommandSourceStack> context) {
        PregenEngine.clearQueue();
        ChunkMillCommon.persistState();
        return ok(context, "ChunkMill cleared the queue");
    }

    /* ---------------------------------------------------------------------
     * Schedule
     * --------------------------------------------------------------------- */

    private static int addRule(CommandContext<CommandSourceStack> context) {
        // The greedy rule string is split on runs of whitespace. For example, "06:30 run home
        // mon,fri" becomes [06:30, run, home, mon,fri]. A blank rule splits to a single empty
        // token and is rejected by the length check below.
        String[] parts = getString(context, "rule").trim().split("\\s+");
        try {
            if (parts.length < 2) throw new IllegalArgumentException("use <HH:mm> <action> [task] [days].");
            // The action is normalized first because it decides whether parts[2] is a task name or
            // the days token.
            String action = ScheduleRule.normalizeAction(parts[1]);
            String task = null;
            // daysAt is the index of the optional days token: 2 for pause, resume and cancel, and
            // 3 for run because the task name comes first.
            int daysAt = 2;
            if (action.equals("run")) {
                // As in the menu, a run rule needs a task that exists.
                task = parts.length > 2 ? parts[2] : null;
                if (task == null || PregenEngine.getTask(task).isEmpty()) {
                    throw new IllegalArgumentException("'run' needs an existing task.");
                }
                daysAt = 3;
            }
            // A missing days token becomes "all". So "22:00 pause" gives a pause rule on every
            // day, and any tokens after the days token are ignored. The time and day list are
            // parsed inside ModUtil.addRule; its IllegalArgumentException reaches the catch below
            // before anything is persisted.
            ScheduleRule rule = ModUtil.addRule(parts[0], action, task, parts.length > daysAt ? parts[daysAt] : "all");
            ChunkMillCommon.persistState();
            return ok(context, "ChunkMill added schedule rule " + describe(rule));
        } catch (IllegalArgumentException e) {
            return fail(context, "ChunkMill did not add the rule: " + e.getMessage());
        }
    }

    private static int removeRule(CommandContext<CommandSourceStack> context) {
        int id = getInteger(context, "id");
        if (!ModUtil.removeRule(id)) return fail(context, "ChunkMill has no schedule rule #" + id);
        ChunkMillCommon.persistState();
        return ok(context, "ChunkMill removed schedule rule #" + id);
    }

    private static int listRules(CommandContext<CommandSourceStack> context) {
        List<ScheduleRule> rules = ModUtil.getRules();
        if (rules.isEmpty()) return ok(context, "ChunkMill has no schedule rules");
        for (ScheduleRule rule : rules) ok(context, describe(rule));
        // As with tasks, an empty list returns 1 via ok, while a non-empty list returns its size.
        return rules.size();
    }

    /**
     * Produces lines such as "#1 07:05 run b (mon,fri)", in the same form MenuTest rebuilds.
     */
    private static String describe(ScheduleRule rule) {
        return "#" + rule.id() + " " + rule.timeString() + " " + rule.actionString() + " (" + rule.daysString() + ")";
    }

    /* ---------------------------------------------------------------------
     * Settings
     * --------------------------------------------------------------------- */

    private static int showSettings(CommandContext<CommandSourceStack> context) {
        return ok(context, "ChunkMill settings: " + settingsLine());
    }

    /**
     * Every getter is read at call time, so the line always reflects the latest setter call.
     */
    private static String settingsLine() {
        return "engine " + onOff(ModUtil.isEnabled())
                + ", pause while players online " + onOff(ModUtil.isAutoPauseWhilePlayersOnline())
                + ", scheduler " + onOff(ModUtil.isSchedulerEnabled())
                + ", timezone " + ModUtil.getTimezone()
                + ", throttle " + ModUtil.getThrottleMode().token()
                + ", target " + ModUtil.getTargetMillisPerTick() + " ms/tick"
                + ", " + ModUtil.getChunksPerTick() + " chunks/tick"
                + ", max concurrent " + ModUtil.getMaxConcurrent();
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    private static int ok(CommandContext<CommandSourceStack> context, String message) {
        // With broadcast false, only the sender sees the message, not other operators.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().sendFailure(Component.literal(message));
        // Returning 0 marks the command as unsuccessful to Brigadier.
        return 0;
    }
}
