/*
 * Drives chunk pregeneration from the server tick. Named tasks live in an insertion-ordered
 * registry, and run() and beginNext() move task names from a FIFO queue into the single active
 * run. tick() then pulls chunk positions from that run's RegionChunkIterator and requests
 * FULL-status chunk futures, bounded by a per-tick cap and an in-flight limit. Future callbacks
 * increment a per-run AtomicLong, and a run finishes once the iterator is drained and every
 * submitted chunk has completed. State changes are handed to ChunkMillCommon.persistState().
 */
package codx.chunkmill.pregen;

import codx.chunkmill.ChunkMillCommon;
import codx.chunkmill.util.ModUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-thread pregeneration engine.
 *
 * <p>Owns the task registry, the ordered queue, and the single active run.
 */
public final class PregenEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("chunkmill");

    /** Per-tick dispatch ceiling in ADAPTIVE mode. */
    private static final int ADAPTIVE_HARD_CAP = 64;

    /**
     * A LinkedHashMap keeps tasks in first-insertion order for getTasks(), and re-putting an
     * existing name keeps its original position.
     */
    private static final Map<String, PregenTask> tasks = new LinkedHashMap<>();
    /**
     * Holds task names, not tasks; the same name may appear more than once, and names whose task
     * has since been removed are skipped in beginNext().
     */
    private static final Deque<String> queue = new ArrayDeque<>();

    /* ---- active run state ---- */
    private static PregenTask activeTask;
    private static RegionChunkIterator activeIterator;
    private static ServerLevel activeLevel;
    private static long activeTotal;
    /**
     * Counts positions handed out, including fast-forwarded ones, so activeSubmitted minus
     * activeCompleted is the number of chunk requests still in flight.
     */
    private static long activeSubmitted;
    /**
     * Replacing the counter per run means callbacks still pending from an ended run can never
     * change the next run's progress.
     */
    private static AtomicLong activeCompleted = new AtomicLong(); // a new counter for each run
    /**
     * Set when the iterator runs out; the run still ends only after in-flight requests have
     * completed too.
     */
    private static boolean activeDrained;
    /**
     * Kept separate from the player-based auto-pause, which is recomputed each tick in
     * isEffectivelyPaused().
     */
    private static boolean explicitPaused;

    /* ---- rate sample state ---- */
    private static long sampleTimeNanos;
    private static long sampleCompleted;
    /**
     * Zero means no estimate yet, which getEtaSeconds() reports as -1.
     */
    private static double chunksPerSecond;

    private PregenEngine() {}

    /* ---------------------------------------------------------------------
     * Task / queue registry
     * --------------------------------------------------------------------- */

    public static List<PregenTask> getTasks() {
        // Returns a copy, so callers can't mutate the registry through it.
        return new ArrayList<>(tasks.values());
    }

    public static Optional<PregenTask> getTask(String name) {
        return Optional.ofNullable(tasks.get(name));
    }

    /** Adds or replaces a task. Returns {@code true} when newly added. */
    public static boolean putTask(PregenTask task) {
        // Must be checked before the put, which would otherwise make every name look existing.
        boolean added = !tasks.containsKey(task.name());
        tasks.put(task.name(), task);
        return added;
    }

    public static boolean removeTask(String name) {
        return tasks.remove(name) != null;
    }

    /** Replaces the whole registry. */
    public static void setTasks(Collection<PregenTask> newTasks) {
        tasks.clear();
        // If newTasks contains duplicate names, the last one wins.
        for (PregenTask task : newTasks) tasks.put(task.name(), task);
    }

    public static List<String> getQueue() {
        return new ArrayList<>(queue);
    }

    /** Replaces the queue. */
    public static void setQueue(Collection<String> names) {
        queue.clear();
        // Names aren't checked against the registry here; unknown ones are dropped later in
        // beginNext().
        queue.addAll(names);
    }

    public static void clearQueue() {
        queue.clear();
    }

    /* ---------------------------------------------------------------------
     * Run control
     * --------------------------------------------------------------------- */

    /** Appends a saved task to the queue; starts it if nothing is running. */
    public static boolean run(MinecraftServer server, String name) {
        // Only defined tasks can be queued, but a task can be queued again while it is already
        // running.
        if (!tasks.containsKey(name)) return false;
        queue.addLast(name);
        // While a run is active, the name just waits in the queue until that run ends.
        if (activeTask == null) beginNext(server);
        ChunkMillCommon.persistState();
        return true;
    }

    public static void pause() {
        // With no active run this does nothing, so a pause cannot be set ahead of the next run.
        if (activeTask != null) {
            explicitPaused = true;
            ChunkMillCommon.persistState();
        }
    }

    public static void resume() {
        if (activeTask != null) {
            explicitPaused = false;
            // Restarts the throughput sample so the paused interval isn't averaged into
            // chunksPerSecond.
            resetSample();
            ChunkMillCommon.persistState();
        }
    }

    /** Cancels the active run; the queue is left as it is. */
    public static boolean cancel() {
        if (activeTask == null) return false;
        LOGGER.info("ChunkMill cancelled run '{}' at {}/{}", activeTask.name(), activeCompleted.get(), activeTotal);
        // Queued tasks are not started here; the next tick() picks them up through beginNext().
        clearActive();
        ChunkMillCommon.persistState();
        return true;
    }

    /** Starts the next queued task (fresh — no saved progress), if any. */
    private static void beginNext(MinecraftServer server) {
        // begin() can fail on an unknown dimension and leave activeTask null, so the loop moves
        // on; the failed name has already been polled and is dropped.
        while (activeTask == null) {
            String name = queue.pollFirst();
            if (name == null) return;
            PregenTask task = tasks.get(name);
            if (task == null) {
                LOGGER.warn("ChunkMill skipped queued task '{}' (no longer defined)", name);
                continue;
            }
            begin(server, task, 0, false);
        }
    }

    private static void begin(MinecraftServer server, PregenTask task, long startCompleted, boolean paused) {
        ServerLevel level = resolveLevel(server, task.dimensionId());
        if (level == null) {
            LOGGER.error("ChunkMill cannot start '{}' — unknown dimension '{}'", task.name(), task.dimensionId());
            return;
        }
        activeTask = task;
        activeLevel = level;
        activeIterator = new RegionChunkIterator(task);
        activeTotal = activeIterator.totalChunks();
        // Clamps saved progress into [0, total]. For example, saved 500 with a total of 441 gives
        // a start of 441: the iterator is exhausted, and the next tick finishes the run at once.
        long start = Math.min(Math.max(0, startCompleted), activeTotal);
        // Treats the first start positions in ring order as already done, so they are not
        // requested again.
        activeIterator.fastForward(start);
        activeSubmitted = start;
        activeCompleted = new AtomicLong(start);
        activeDrained = false;
        explicitPaused = paused;
        resetSample();
        LOGGER.info("ChunkMill started run '{}' ({} chunks{})", task.name(), activeTotal, start > 0 ? ", resuming at " + start : "");
    }

    /* ---------------------------------------------------------------------
     * Resume
     * --------------------------------------------------------------------- */

    /**
     * Restores a saved run: starts the named task at its persisted progress,
     * without advancing the queue.
     */
    public static void restoreActiveRun(MinecraftServer server, String taskName, long completed, boolean paused) {
        PregenTask task = tasks.get(taskName);
        if (task == null) return; // task no longer defined — nothing to resume
        // The queue is left untouched, so queued tasks follow once the restored run ends.
        begin(server, task, completed, paused);
    }

    private static void finishRun() {
        LOGGER.info("ChunkMill finished run '{}' ({} chunks)", activeTask.name(), activeTotal);
        clearActive();
        ChunkMillCommon.persistState();
    }

    private static void clearActive() {
        activeTask = null;
        activeIterator = null;
        activeLevel = null;
        activeTotal = 0;
        activeSubmitted = 0;
        // A fresh counter, so late callbacks of the cleared run increment an orphaned object.
        activeCompleted = new AtomicLong();
        activeDrained = false;
        explicitPaused = false;
        chunksPerSecond = 0;
    }

    /** Resets all runtime and registry state without persisting. */
    public static void clearRuntime() {
        clearActive();
        tasks.clear();
        queue.clear();
    }

    /* ---------------------------------------------------------------------
     * Tick loop
     * --------------------------------------------------------------------- */

    public static void tick(MinecraftServer server) {
        // When disabled, queued runs aren't started either.
        if (!ModUtil.isEnabled()) return;

        if (activeTask == null) {
            beginNext(server);
            if (activeTask == null) return;
            // Persists only when a run was started here; a run that is already going doesn't
            // persist every tick.
            ChunkMillCommon.persistState(); // a run has started
        }
        // While paused, nothing is dispatched and the rate and finish checks are skipped, so a
        // paused run cannot finish.
        if (isEffectivelyPaused(server)) return;

        boolean adaptive = ModUtil.getThrottleMode() == ThrottleMode.ADAPTIVE;
        // Clamping to at least 1 keeps progress possible even when the configuration says 0.
        int maxConcurrent = Math.max(1, ModUtil.getMaxConcurrent());
        // ADAPTIVE ignores the configured chunks-per-tick and instead throttles through the
        // tick-time check inside the loop.
        int perTickCap = adaptive ? ADAPTIVE_HARD_CAP : Math.max(1, ModUtil.getChunksPerTick());
        // For example, a 40 ms target becomes 40,000,000 ns, which is compared against the
        // server's average tick time.
        long targetNanos = ModUtil.getTargetMillisPerTick() * 1_000_000L;

        int dispatched = 0;
        // Captured once so each callback increments this run's counter even if cancel() or
        // finishRun() replaces activeCompleted before the future completes.
        AtomicLong runCompleted = activeCompleted; // late completions of an ended run count toward it alone
        // For example, with maxConcurrent 8, 20 submitted and 15 completed, 5 are in flight, so at
        // most 3 more go out this tick, within perTickCap.
        while (dispatched < perTickCap && (activeSubmitted - activeCompleted.get()) < maxConcurrent) {
            // Rechecked before every dispatch, so a slow server stops new requests mid-tick.
            if (adaptive && server.getAverageTickTimeNanos() >= targetNanos) break; // server is straining
            ChunkPos pos = activeIterator.next();
            if (pos == null) {
                activeDrained = true;
                break;
            }
            activeSubmitted++;
            dispatched++;
            // whenComplete runs on success and on failure alike, so a chunk that errors still
            // counts as completed and cannot hang the run.
            activeLevel.getChunkSource().getChunkFuture(pos.x(), pos.z(), ChunkStatus.FULL, true)
                    .whenComplete((ignored, error) -> runCompleted.incrementAndGet());
        }

        updateRate();

        // A run drained of positions finishes on the first tick that sees no requests in flight.
        if (activeDrained && (activeSubmitted - activeCompleted.get()) <= 0) {
            finishRun();
        }
    }

    private static boolean isEffectivelyPaused(MinecraftServer server) {
        if (explicitPaused) return true;
        // Auto-pause applies only when the setting is on and at least one player is online.
        return ModUtil.isAutoPauseWhilePlayersOnline() && server.getPlayerList().getPlayerCount() > 0;
    }

    /* ---------------------------------------------------------------------
     * Status
     * --------------------------------------------------------------------- */

    public static boolean isRunning() {
        return activeTask != null;
    }

    public static String getActiveTaskName() {
        return activeTask == null ? null : activeTask.name();
    }

    public static long getActiveCompleted() {
        // Returns 0 after clearActive(), because the counter is replaced with a fresh one.
        return activeCompleted.get();
    }

    public static long getActiveTotal() {
        return activeTotal;
    }

    public static boolean isExplicitPaused() {
        return explicitPaused;
    }

    public static double getChunksPerSecond() {
        return chunksPerSecond;
    }

    /** ETA in seconds, or {@code -1} when no estimate is possible yet. */
    public static long getEtaSeconds() {
        // Also returns -1 right after a start or resume, until the first full one-second sample
        // lands.
        if (activeTask == null || chunksPerSecond <= 0) return -1;
        long remaining = activeTotal - activeCompleted.get();
        if (remaining <= 0) return 0;
        // For example, 10,000 remaining at 250 chunks/s gives 40 s; fractional seconds are
        // truncated.
        return (long) (remaining / chunksPerSecond);
    }

    private static void resetSample() {
        sampleTimeNanos = System.nanoTime();
        // The baseline is the current count, so a resumed run measures only completions made after
        // it resumed.
        sampleCompleted = activeCompleted.get();
        chunksPerSecond = 0;
    }

    /** Recomputes the throughput sample every second. */
    private static void updateRate() {
        long now = System.nanoTime();
        long elapsed = now - sampleTimeNanos;
        // For example, 1.5e9 ns elapsed with 300 new completions gives 300 × 1e9 / 1.5e9 = 200
        // chunks/s.
        if (elapsed >= 1_000_000_000L) {
            long completed = activeCompleted.get();
            chunksPerSecond = (completed - sampleCompleted) * 1e9 / elapsed;
            sampleTimeNanos = now;
            sampleCompleted = completed;
        }
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimensionId) {
        try {
            // Identifier.parse throws on a malformed id, and the catch turns that into null, like
            // an unloaded dimension.
            Identifier id = Identifier.parse(dimensionId);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            return server.getLevel(key);
        } catch (Exception exception) {
            return null;
        }
    }
}
