package codx.chunkmill.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted form of ChunkMill's settings, tasks, queue, schedule rules and active run, read and
 * written by Gson. The field initialisers are the defaults, used when the file is absent or lacks a field.
 */
public final class ChunkMillState {
    public boolean enabled = true;
    public boolean autoPauseWhilePlayersOnline = false;
    public boolean schedulerEnabled = true;
    public String timezone = "UTC";
    public String throttleMode = "adaptive";
    public int targetMillisPerTick = 30;
    public int chunksPerTick = 8;
    public int maxConcurrent = 64;
    public int nextRuleId = 1;
    public List<RuleData> rules = new ArrayList<>();
    public List<TaskData> tasks = new ArrayList<>();
    public List<String> queue = new ArrayList<>();
    /** Null when no run was active. */
    public RunData activeRun;

    public static final class RuleData {
        public int id;
        /** HH:mm. */
        public String time;
        public String action;
        public String task;
        /** DayOfWeek names such as MONDAY. */
        public List<String> days;
    }

    public static final class TaskData {
        public String name;
        public String dimension;
        public String shape;
        public int centerX;
        public int centerZ;
        public int radius;
    }

    public static final class RunData {
        public String task;
        public long completed;
        public boolean paused;
    }
}
