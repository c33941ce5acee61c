/*
 * Connects the mod to the server lifecycle. On start it loads saved state from a JSON config,
 * migrating a legacy file once, pushes that state into ModUtil and PregenEngine, and restores any
 * active run. On each tick it drives PregenEngine, saves progress periodically while a run is
 * active, and evaluates schedule rules once per wall-clock minute. On stop it saves, then clears
 * runtime state. The config, the scheduler's last-minute key and the last-save timestamp are
 * static and shared by these hooks, so onServerStarted must run first for saving to do anything;
 * buildState and applyState convert between live settings and the persisted ChunkMillState.
 */
package codx.chunkmill;

import codx.chunkmill.command.ChunkMillCommand;
import codx.chunkmill.network.CmNetworking;
import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.pregen.PregenTask;
import codx.chunkmill.pregen.Shape;
import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.schedule.ScheduleRule;
import codx.chunkmill.state.ChunkMillState;
import codx.chunkmill.util.ModUtil;
import codx.codxlib.api.CodxLib;
import codx.codxlib.api.JsonConfig;
import codx.codxlib.api.ModInfo;
import codx.codxlib.api.UpdateChecker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChunkMillCommon {
    public static final String MOD_ID = "chunkmill";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * These relative paths resolve against the process working directory, not the config directory
     * used for the new file.
     */
    private static final Path LEGACY_JSON_PATH = Paths.get("chunkmill.json");
    private static final Path LEGACY_CE_JSON_PATH = Paths.get("ce.json");
    private static final Path LEGACY_CE_TXT_PATH = Paths.get("ce.txt");

    // While a run is active, progress is saved every 10 seconds.
    private static final long PERSIST_INTERVAL_NANOS = 10_000_000_000L;

    /**
     * Stays null until loadState runs, and persistState does nothing while it is null.
     */
    private static JsonConfig<ChunkMillState> config;
    /**
     * Holds the key of the last minute the scheduler evaluated; the initial value equals no
     * generated key, so the first scheduler tick always evaluates.
     */
    private static String lastSchedulerMinuteKey = "";
    /**
     * Set when state loads and after each periodic save, so the first periodic save comes at least
     * ten seconds after the server starts.
     */
    private static long lastPersistNanos;
    /**
     * Set on start and cleared on stop; loadState needs it to restore an active run.
     */
    private static MinecraftServer currentServer;

    private ChunkMillCommon() {}

    public static ModInfo modInfo() {
        return new ModInfo(MOD_ID, "PROJECT_ID", CodxLib.version(MOD_ID), "[ChunkMill]");
    }

    /**
     * Besides logging, this registers the update checker and the networking channels, so it must
     * run once at mod load.
     */
    public static void logLoaded(String loaderName) {
        UpdateChecker.register(modInfo());
        CmNetworking.register();
        LOGGER.info("ChunkMill loaded on {}", loaderName);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        ChunkMillCommand.register(dispatcher);
    }

    public static void onPlayerJoin(MinecraftServer server) {}

    public static void onPlayerDisconnect(MinecraftServer server) {}

    /**
     * The server must be stored before loadState runs, because restoring the active run is skipped
     * while currentServer is null.
     */
    public static void onServerStarted(MinecraftServer server) {
        currentServer = server;
        loadState();
    }

    /**
     * Saving comes before PregenEngine.clearRuntime because buildState reads the active run from
     * the engine; after clearing, no run would be captured.
     */
    public static void onServerStopping() {
        persistState();
        currentServer = null;
        ModUtil.resetExecutedKeys();
        PregenEngine.clearRuntime();
    }

    /**
     * The engine ticks on every server tick regardless of the scheduler switch; only saving and
     * scheduling are throttled.
     */
    public static void onServerTick(MinecraftServer server) {
        PregenEngine.tick(server);

        if (PregenEngine.isRunning()) {
            long now = System.nanoTime();
            // Comparing the difference of two nanoTime values stays correct across numeric
            // wraparound. Example: a save at 5 s means the next save happens on the first tick at
            // or after 15 s.
            if (now - lastPersistNanos >= PERSIST_INTERVAL_NANOS) {
                lastPersistNanos = now;
                persistState();
            }
        }

        // A disabled scheduler only skips rule evaluation; runs still progress and are still
        // saved.
        if (!ModUtil.isSchedulerEnabled()) {
            return;
        }
        runScheduler(server);
    }

    private static void runScheduler(MinecraftServer server) {
        ZoneId zoneId;
        // ZoneId.of throws on a malformed or unknown id, so a bad setting silently falls back to
        // the JVM default zone each minute.
        try {
            zoneId = ZoneId.of(ModUtil.getTimezone());
        } catch (Exception ignored) {
            zoneId = ZoneId.systemDefault();
        }

        LocalDateTime now = LocalDateTime.now(zoneId);
        // The key changes once per minute, so the rest of this method runs at most once per minute
        // even though ticks arrive far more often. Example: day-of-year 45 at 13:07 gives a key
        // ending in -45-13-7.
        String minuteKey = now.getYear() + "-" + now.getDayOfYear() + "-" + now.getHour() + "-" + now.getMinute();
        if (minuteKey.equals(lastSchedulerMinuteKey)) {
            return;
        }
        // The key is recorded before the player check, so a minute skipped because players are
        // online is not retried later in that minute, and rules matching it do not fire.
        lastSchedulerMinuteKey = minuteKey;

        if (ModUtil.isAutoPauseWhilePlayersOnline() && server.getPlayerList().getPlayerCount() > 0) {
            return;
        }

        DayOfWeek day = now.getDayOfWeek();
        int hour = now.getHour();
        int minute = now.getMinute();
        LocalDate date = now.toLocalDate();

        // Every matching rule fires, so several rules may fire in the same minute, in list order.
        for (ScheduleRule rule : ModUtil.getRules()) {
            if (!rule.matches(day, hour, minute)) {
                continue;
            }
            // LocalDate.toString gives yyyy-MM-dd, so each rule fires at most once per calendar
            // day in the configured zone.
            String executeKey = rule.id() + "|" + date;
            if (ModUtil.alreadyExecutedToday(executeKey)) {
                continue;
            }

            fireRule(server, rule);
            // The rule is marked executed even when fireRule only logged a warning, so a rule with
            // an unknown task or action is not retried that day.
            ModUtil.setExecutedToday(executeKey);

            LOGGER.info("Executed ChunkMill schedule rule #{} ({}) at {} ({})",
                    rule.id(), rule.actionString(), rule.timeString(), ModUtil.getTimezone());
        }
    }

    /**
     * Action strings are matched exactly; applyState normalizes them when rules are loaded.
     */
    private static void fireRule(MinecraftServer server, ScheduleRule rule) {
        switch (rule.action()) {
            case "run" -> {
                // PregenEngine.run returns false when no task has that name; the rule is still
                // treated as done.
                if (!PregenEngine.run(server, rule.taskName())) {
                    LOGGER.warn("ChunkMill schedule rule #{} references unknown task '{}'", rule.id(), rule.taskName());
                }
            }
            case "pause" -> PregenEngine.pause();
            case "resume" -> PregenEngine.resume();
            case "cancel" -> PregenEngine.cancel();
            default -> LOGGER.warn("ChunkMill schedule rule #{} has unknown action '{}'", rule.id(), rule.action());
        }
    }

    public static void persistState() {
        if (config == null) {
            return;
        }
        // A fresh snapshot replaces whatever object the config held, then is written out.
        config.set(buildState());
        config.save();
    }

    private static void loadState() {
        Path newPath = CodxLib.configDir().resolve("codxlib.chunkmill.json");
        // Existence is checked before JsonConfig.forMod, so migration is attempted only when the
        // new file was absent at startup.
        boolean existedBefore = Files.exists(newPath);

        config = JsonConfig.forMod(MOD_ID, ChunkMillState.class, ChunkMillState::new);

        if (!existedBefore) {
            // First start under the new config: carry settings over from a legacy file.
            ChunkMillState migrated = migrateLegacy(config.get());
            if (migrated != null) {
                config.set(migrated);
                config.save();
            }
        }

        // Settings, tasks, queue and rules must be applied before the run is restored, since the
        // restored run refers to a task by name.
        applyState(config.get());

        // Restore the run that was active when state was last saved.
        ChunkMillState.RunData run = config.get().activeRun;
        // A run is restored only when a task name was saved and a server is known; completed and
        // paused come straight from the file.
        if (run != null && run.task != null && currentServer != null) {
            PregenEngine.restoreActiveRun(currentServer, run.task, run.completed, run.paused);
        }

        lastPersistNanos = System.nanoTime();
    }

    /**
     * Builds the persisted form. Rule days are stored as DayOfWeek enum names such as MONDAY,
     * which applyState reads back with DayOfWeek.valueOf.
     */
    private static ChunkMillState buildState() {
        ChunkMillState state = new ChunkMillState();
        state.enabled = ModUtil.isEnabled();
        state.autoPauseWhilePlayersOnline = ModUtil.isAutoPauseWhilePlayersOnline();
        state.schedulerEnabled = ModUtil.isSchedulerEnabled();
        state.timezone = ModUtil.getTimezone();
        state.throttleMode = ModUtil.getThrottleMode().token();
        state.targetMillisPerTick = ModUtil.getTargetMillisPerTick();
        state.chunksPerTick = ModUtil.getChunksPerTick();
        state.maxConcurrent = ModUtil.getMaxConcurrent();
        state.nextRuleId = ModUtil.getNextRuleId();

        state.rules = new ArrayList<>();
        for (ScheduleRule rule : ModUtil.getRules()) {
            ChunkMillState.RuleData data = new ChunkMillState.RuleData();
            data.id = rule.id();
            data.time = rule.timeString();
            data.action = rule.action();
            data.task = rule.taskName();
            data.days = new ArrayList<>();
            for (DayOfWeek dayOfWeek : rule.days()) {
                data.days.add(dayOfWeek.name());
            }
            state.rules.add(data);
        }

        state.tasks = new ArrayList<>();
        for (PregenTask task : PregenEngine.getTasks()) {
            ChunkMillState.TaskData data = new ChunkMillState.TaskData();
            data.name = task.name();
            data.dimension = task.dimensionId();
            data.shape = task.shape().token();
            data.centerX = task.centerX();
            data.centerZ = task.centerZ();
            data.radius = task.radius();
            state.tasks.add(data);
        }

        state.queue = PregenEngine.getQueue();

        // activeRun stays null when nothing is running, so the next load restores no run.
        if (PregenEngine.isRunning()) {
            ChunkMillState.RunData run = new ChunkMillState.RunData();
            run.task = PregenEngine.getActiveTaskName();
            run.completed = PregenEngine.getActiveCompleted();
            run.paused = PregenEngine.isExplicitPaused();
            state.activeRun = run;
        }
        return state;
    }

    /**
     * Loads leniently: an unusable timezone or throttle mode falls back to a default, and a task
     * or rule that fails to parse is dropped instead of aborting the load.
     */
    private static void applyState(ChunkMillState state) {
        ModUtil.setEnabled(state.enabled);
        ModUtil.setAutoPauseWhilePlayersOnline(state.autoPauseWhilePlayersOnline);
        ModUtil.setSchedulerEnabled(state.schedulerEnabled);

        try {
            // If ModUtil rejects the stored timezone, the system zone's id is stored instead.
            ModUtil.setTimezone(state.timezone);
        } catch (Exception ignored) {
            ModUtil.setTimezone(ZoneId.systemDefault().getId());
        }

        try {
            // An unparseable throttle token falls back to ADAPTIVE.
            ModUtil.setThrottleMode(ThrottleMode.parse(state.throttleMode));
        } catch (Exception ignored) {
            ModUtil.setThrottleMode(ThrottleMode.ADAPTIVE);
        }
        ModUtil.setTargetMillisPerTick(state.targetMillisPerTick);
        ModUtil.setChunksPerTick(state.chunksPerTick);
        ModUtil.setMaxConcurrent(state.maxConcurrent);

        List<PregenTask> tasks = new ArrayList<>();
        for (ChunkMillState.TaskData data : state.tasks) {
            try {
                // A task whose shape token fails to parse, or whose constructor throws, is skipped
                // silently.
                tasks.add(new PregenTask(data.name, data.dimension, Shape.parse(data.shape),
                        data.centerX, data.centerZ, data.radius));
            } catch (Exception ignored) {
            }
        }
        PregenEngine.setTasks(tasks);
        // A missing queue in the file becomes an empty queue.
        PregenEngine.setQueue(state.queue == null ? List.of() : state.queue);

        List<ScheduleRule> rules = new ArrayList<>();
        int maxId = 0;
        for (ChunkMillState.RuleData data : state.rules) {
            try {
                EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                if (data.days != null) {
                    for (String name : data.days) {
                        try {
                            days.add(DayOfWeek.valueOf(name));
                        } catch (Exception ignored) {
                        }
                    }
                }
                // A rule with no recognized day names runs every day. Example: days ["FUNDAY"]
                // gives all seven days.
                if (days.isEmpty()) {
                    days = EnumSet.allOf(DayOfWeek.class);
                }
                LocalTime time = ScheduleRule.parseTime(data.time);
                String action = ScheduleRule.normalizeAction(data.action);
                rules.add(new ScheduleRule(data.id, time, action, data.task, days));
                // Only rules that parsed count toward maxId.
                maxId = Math.max(maxId, data.id);
            } catch (Exception ignored) {
            }
        }
        // The next id is kept above every loaded id so new rules never reuse one. Example:
        // nextRuleId 3 with loaded ids 2 and 7 gives 8.
        ModUtil.setRules(rules, Math.max(state.nextRuleId, maxId + 1));
    }

    // Only the timezone and the scheduler switch carry over from a legacy file;
    // old schedule rules are dropped.
    private static ChunkMillState migrateLegacy(ChunkMillState base) {
        // Only the first existing file is read, and chunkmill.json takes precedence over ce.json.
        Path source = Files.exists(LEGACY_JSON_PATH) ? LEGACY_JSON_PATH
                : Files.exists(LEGACY_CE_JSON_PATH) ? LEGACY_CE_JSON_PATH : null;
        if (source != null) {
            try {
                String content = Files.readString(source, StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(content).getAsJsonObject();
                if (root.has("timezone")) {
                    base.timezone = root.get("timezone").getAsString();
                }
                if (root.has("schedulerEnabled")) {
                    base.schedulerEnabled = root.get("schedulerEnabled").getAsBoolean();
                }
                LOGGER.info("ChunkMill migrated settings from legacy {} (old schedule rules dropped)", source);
                return base;
            } catch (Exception e) {
                LOGGER.warn("ChunkMill could not read legacy state {}", source, e);
                return null;
            }
        }
        // The text file is only reported and never read.
        if (Files.exists(LEGACY_CE_TXT_PATH)) {
            LOGGER.info("ChunkMill found legacy {} — starting fresh under the new config", LEGACY_CE_TXT_PATH);
        }
        return null;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static String getCurrentModVersion() {
        // The implementation version comes from the jar manifest and is null when that attribute
        // is absent; null or blank falls back to "0.0.0".
        String version = ChunkMillCommon.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? "0.0.0" : version;
    }
}
