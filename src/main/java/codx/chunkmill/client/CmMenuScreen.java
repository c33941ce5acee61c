/*
 * Client screen that shows a server-supplied snapshot of a chunk pregeneration engine across four
 * tabs and sends every edit back to the server as a packet instead of changing its own lists. The
 * constructor and applyState load a CmMenuPackets.State; applyState re-parses the encoded task and
 * rule strings and rebuilds widgets only when something layout-relevant changed. addContents lays
 * out the tab strip and the active tab's widgets and records positions (tabsY, tabW, bodyTop,
 * listTop) plus the visible rows, which drawExtras and the draw* methods then reuse to paint text,
 * so layout must have run before drawing. Form drafts live in fields so that every rebuildWidgets
 * call recreates widgets with the values already typed.
 */
package codx.chunkmill.client;

import codx.chunkmill.ChunkMillCommon;
import codx.chunkmill.network.CmMenuPackets;
import codx.codxlib.api.network.CodxNetwork;
import codx.codxlib.api.ui.CodxConfigScreen;
import codx.codxlib.api.ui.CodxWidgets;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tabbed GUI: dashboard with live run progress/queue, task + schedule-rule management,
 * and engine settings. Viewers who can't edit get a read-only view.
 *
 * Layout: a top tab strip, the active tab's body, and a short scrollable list where needed.
 */
@SuppressWarnings("unused")
public final class CmMenuScreen extends CodxConfigScreen {

    /**
     * ARGB accent used for the tab underline, the progress bar and the percentage, and shared with
     * DAY_ON_COLOR.
     */
    private static final int ACCENT_GREEN = 0xFF5CC85C;
    private static final int DAY_ON_COLOR = 0xFF5CC85C;
    private static final int DAY_OFF_COLOR = 0xFF808080;
    /**
     * Monday-first order fixes both the order of the day buttons and the order of days in
     * daysString.
     */
    private static final DayOfWeek[] WEEK = {
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY
    };

    /**
     * Tab ids double as indexes into TAB_NAMES and as slot positions in the strip, which
     * drawExtras uses to place the underline.
     */
    private static final int TAB_DASH = 0;
    private static final int TAB_TASKS = 1;
    private static final int TAB_SCHED = 2;
    private static final int TAB_SETTINGS = 3;
    private static final String[] TAB_NAMES = { "Dashboard", "Tasks", "Schedule", "Settings" };

    private static final int HEADER_COLOR = 0xFFFFFFFF;
    private static final int ROW_COLOR = 0xFFD0D0D0;
    private static final int MUTED_COLOR = 0xFF9090A0;
    private static final int OK_COLOR = 0xFF6ACB6A;
    private static final int ERR_COLOR = 0xFFE06A6A;
    private static final int NOTE_COLOR = 0xFFE0A030;
    private static final int BAR_BG = 0xFF26262B;
    private static final int BAR_BORDER = 0xFF000000;

    /**
     * Time zones offered by the Settings cycle; buildZones puts the server's current zone in front
     * of these.
     */
    private static final String[] BASE_ZONES = {
            "UTC", "Europe/London", "Europe/Amsterdam", "Europe/Berlin", "Europe/Moscow",
            "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
            "America/Sao_Paulo", "Asia/Kolkata", "Asia/Shanghai", "Asia/Tokyo", "Australia/Sydney"
    };
    private static final String[] THROTTLES = { "adaptive", "fixed" };
    private static final String[] SHAPES = { "square", "circle" };
    /**
     * Choosing "run" makes the schedule form add a task picker and makes addRule require a task.
     */
    private static final String[] ACTIONS = { "run", "pause", "resume", "cancel" };

    /**
     * Every field stays the raw string from the encoded entry; coordinates and radius are only
     * displayed here, never parsed.
     */
    private record TaskView(String name, String dimension, String shape, String cx, String cz, String radius) {}
    /**
     * Only the id is parsed, because sendRemoveRule sends it back as an int; the task is empty for
     * actions without one.
     */
    private record RuleView(int id, String time, String action, String task, String days) {}

    // --- current state (from the server) ---
    private boolean engineEnabled;
    private boolean autoPause;
    private boolean scheduler;
    private String timezone;
    private String throttleMode;
    private int mspt;
    private int chunksPerTick;
    private int maxConcurrent;
    private boolean canEdit;
    private String[] zones;
    private String[] dimensions;
    /**
     * Encoded lists are kept so applyState can tell whether re-parsing and a rebuild are needed.
     */
    private List<String> tasksEncoded = List.of();
    private List<String> rulesEncoded = List.of();
    private List<String> queue = List.of();
    private final List<TaskView> tasks = new ArrayList<>();
    private final List<RuleView> rules = new ArrayList<>();
    /**
     * A blank runTask means no run is active; the dashboard and its buttons key off isBlank.
     */
    private String runTask = "";
    private long runCompleted, runTotal;
    private boolean runPaused;
    private double runRate;
    /**
     * Seconds remaining; a negative value is shown as "ETA --".
     */
    private long runEta;

    // --- editor drafts ---
    private String atName = "";
    private String atDim = "minecraft:overworld";
    private String atShape = "square";
    private String atCx = "0";
    private String atCz = "0";
    private String atRadius = "1000";
    /**
     * Kept within 0-23 and 0-59 by the schedule sliders.
     */
    private int arHour, arMinute;
    private String arAction = "run";
    private String arTask = "";
    /**
     * New rules target every day until the user narrows them.
     */
    private final EnumSet<DayOfWeek> arDays = EnumSet.allOf(DayOfWeek.class);

    // --- UI / scroll state ---
    private int activeTab = TAB_DASH;
    private int taskScroll;
    private int ruleScroll;
    /**
     * Counts ticks spent on the dashboard between automatic state requests.
     */
    private int refreshTimer;
    /**
     * Null hides the message line; it is only drawn for viewers who can edit.
     */
    private Component status;
    /**
     * Rows placed by the last layout pass; the draw methods read these rather than recomputing the
     * scroll window.
     */
    private final List<TaskView> visibleTasks = new ArrayList<>();
    private final List<RuleView> visibleRules = new ArrayList<>();

    /**
     * Set during addContents and read during drawing, so both passes line up.
     */
    private int tabsY;
    private int tabW;
    private int bodyTop;
    private int listTop;
    private static final int ROW_H = 20;

    public CmMenuScreen(Screen parent, CmMenuPackets.State s) {
        super(parent, Component.literal("ChunkMill"), Component.literal("Chunk pregenerator"));
        setAccent(ACCENT_GREEN);
        // copyFrom leaves the task and rule lists alone, so the constructor stores and parses them
        // itself.
        copyFrom(s);
        this.tasksEncoded = s.tasks();
        this.rulesEncoded = s.rules();
        parseTasks(s.tasks());
        parseRules(s.rules());
    }

    /**
     * Copies every scalar setting, the queue and the run progress, but not the encoded task or
     * rule lists.
     */
    private void copyFrom(CmMenuPackets.State s) {
        this.engineEnabled = s.engineEnabled();
        this.autoPause = s.autoPause();
        this.scheduler = s.scheduler();
        this.timezone = s.timezone();
        this.throttleMode = s.throttleMode();
        this.mspt = s.mspt();
        this.chunksPerTick = s.chunksPerTick();
        this.maxConcurrent = s.maxConcurrent();
        this.canEdit = s.canEdit();
        this.zones = buildZones(s.timezone());
        // An empty dimension list falls back to the overworld so the dimension cycle always has
        // one option.
        this.dimensions = s.dimensions().isEmpty() ? new String[] { "minecraft:overworld" }
                : s.dimensions().toArray(new String[0]);
        this.queue = s.queue();
        this.runTask = s.runTask();
        this.runCompleted = s.runCompleted();
        this.runTotal = s.runTotal();
        this.runPaused = s.runPaused();
        this.runRate = s.runRate();
        this.runEta = s.runEta();
    }

    public void applyState(CmMenuPackets.State s) {
        // Comparison must happen before copyFrom, which overwrites runTask, runPaused and runTotal
        // with the new values.
        boolean listsChanged = !s.tasks().equals(this.tasksEncoded) || !s.rules().equals(this.rulesEncoded);
        boolean runChanged = !s.runTask().equals(this.runTask) || s.runPaused() != this.runPaused
                || s.runTotal() != this.runTotal;
        copyFrom(s);
        if (listsChanged) {
            this.tasksEncoded = s.tasks();
            this.rulesEncoded = s.rules();
            parseTasks(s.tasks());
            parseRules(s.rules());
        }
        // Progress-only updates (completed, rate, ETA) skip the rebuild, since the dashboard reads
        // those fields each frame; a change of run, pause state or total rebuilds so the
        // Pause/Resume label and button states refresh.
        if (listsChanged || runChanged) rebuildWidgets();
    }

    /**
     * Each entry is "name|dim|shape|cx|cz|radius"; the limit of 6 keeps any further '|' inside the
     * radius field, and entries with fewer than six fields are dropped.
     */
    private void parseTasks(List<String> encoded) {
        tasks.clear();
        for (String e : encoded) {
            String[] p = e.split("\\|", 6);
            if (p.length < 6) continue;
            tasks.add(new TaskView(p[0], p[1], p[2], p[3], p[4], p[5]));
        }
        // Keep the rule editor's selected task valid (used when action = "run <task>").
        if ((arTask.isBlank() || tasks.stream().noneMatch(t -> t.name().equals(arTask))) && !tasks.isEmpty()) {
            arTask = tasks.get(0).name();
        }
    }

    /**
     * Each entry is "id|time|action|task|days"; entries with too few fields or a non-numeric id
     * are skipped rather than failing the whole list.
     */
    private void parseRules(List<String> encoded) {
        rules.clear();
        for (String e : encoded) {
            String[] p = e.split("\\|", 5);
            if (p.length < 5) continue;
            int id;
            try {
                id = Integer.parseInt(p[0]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            rules.add(new RuleView(id, p[1], p[2], p[3], p[4]));
        }
    }

    /**
     * LinkedHashSet keeps insertion order and drops duplicates: with current "Asia/Tokyo" the list
     * starts with it and omits the later copy; a null or blank current adds nothing.
     */
    private static String[] buildZones(String current) {
        Set<String> set = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) set.add(current);
        for (String z : BASE_ZONES) set.add(z);
        return set.toArray(new String[0]);
    }

    @Override
    public void tick() {
        // The pre-increment counts only while the dashboard is open, sending a Request every 20
        // client ticks; the counter is not reset on leaving the tab, so it resumes where it
        // stopped.
        if (activeTab == TAB_DASH && ++refreshTimer >= 20) {
            refreshTimer = 0;
            CodxNetwork.sendToServer(new CmMenuPackets.Request());
        }
    }

    protected void addContents() {
        // Tab strip.
        int gap = 4;
        tabsY = contentTop() + 4;
        // Four tabs share the width minus three 4px gaps; for a 400px content area, (400 - 12) / 4
        // = 97px each, with integer division dropping any remainder.
        tabW = (contentRight() - contentLeft() - gap * (TAB_NAMES.length - 1)) / TAB_NAMES.length;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final int tab = i;
            int tx = contentLeft() + i * (tabW + gap);
            Button b = Button.builder(Component.literal(TAB_NAMES[i]), btn -> selectTab(tab))
                    .bounds(tx, tabsY, tabW, 16).build();
            // The active tab's button is disabled, which marks the current selection.
            b.active = activeTab != tab;
            addRenderableWidget(b);
        }
        // Body starts below the 16px tab buttons plus 8px of spacing.
        bodyTop = tabsY + 16 + 8;

        // The default branch covers the dashboard and any unexpected tab value.
        switch (activeTab) {
            case TAB_TASKS -> addTasksTab();
            case TAB_SCHED -> addScheduleTab();
            case TAB_SETTINGS -> addSettingsTab();
            default -> addDashboardTab();
        }
    }

    private void selectTab(int tab) {
        activeTab = tab;
        // Clearing status stops a message from one tab showing on another.
        status = null;
        rebuildWidgets();
    }

    // ---- Dashboard -----------------------------------------------------------------------

    private void addDashboardTab() {
        int x = contentLeft();
        int w = contentRight() - contentLeft();
        boolean running = !runTask.isBlank();
        // Buttons sit 64px down, below the run header, counts and progress bar that drawDashboard
        // paints, and above the queue drawn at bodyTop + 96.
        int y = bodyTop + 64;
        // Three equal buttons separated by two 8px gaps.
        int bw = (w - 16) / 3;
        // Label and action are fixed when the button is built; applyState rebuilds when runPaused
        // changes, which keeps them in step.
        Button pause = Button.builder(Component.literal(runPaused ? "Resume" : "Pause"),
                b -> sendControl(runPaused ? "resume" : "pause"))
                .bounds(x, y, bw, 20).build();
        // Pause and Cancel need both edit rights and an active run; Refresh below is open to every
        // viewer.
        pause.active = canEdit && running;
        addRenderableWidget(pause);
        Button cancel = Button.builder(Component.literal("Cancel"), b -> sendControl("cancel"))
                .bounds(x + bw + 8, y, bw, 20).build();
        cancel.active = canEdit && running;
        addRenderableWidget(cancel);
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> requestState())
                .bounds(x + 2 * (bw + 8), y, bw, 20).build());
    }

    // ---- Tasks ---------------------------------------------------------------------------

    private void addTasksTab() {
        int x = contentLeft();
        int w = contentRight() - contentLeft();
        listTop = bodyTop;
        // Editors reserve 70px for the three form rows; read-only viewers give the whole body to
        // the list.
        int formH = canEdit ? 70 : 0;
        int listBottom = contentBottom() - formH - 8;
        // With 200px of list height, 200 / 20 = 10 rows, minus one for the arrow row = 9 visible
        // rows; never fewer than 1.
        int max = Math.max(1, (listBottom - listTop) / ROW_H - 1); // one row kept for the scroll arrows
        // Re-clamping here pulls the scroll back into range after the list shrinks or an arrow
        // overshoots.
        taskScroll = clampScroll(taskScroll, tasks.size(), max);

        visibleTasks.clear();
        int end = Math.min(tasks.size(), taskScroll + max);
        for (int i = taskScroll; i < end; i++) {
            TaskView t = tasks.get(i);
            visibleTasks.add(t);
            int ry = listTop + (i - taskScroll) * ROW_H;
            // Edit, Run and Delete are right-aligned per row and capture the TaskView built for
            // that row, not its index.
            addGated(Button.builder(Component.literal("Edit"), b -> openTaskEditor(t))
                    .bounds(x + w - 142, ry, 44, 18).build());
            addGated(Button.builder(Component.literal("Run"), b -> sendRun(t.name()))
                    .bounds(x + w - 94, ry, 42, 18).build());
            addGated(Button.builder(Component.literal("Delete"), b -> sendRemoveTask(t.name()))
                    .bounds(x + w - 48, ry, 48, 18).build());
        }
        // Both arrows (20px each plus a 2px gap) fit in the rightmost 44px.
        addScrollButtons(x + w - 44, tasks.size(), max, true);

        if (!canEdit) return;
        int fy = listBottom + 6;
        // The responder writes each keystroke into the draft field, which is how typed text
        // survives the next rebuild.
        addRenderableWidget(makeBox(x, fy, 120, "name", atName, 32, v -> atName = v));
        addRenderableWidget(CodxWidgets.cycle(x + 124, fy, w - 124, 18, () -> atDim, v -> atDim = v,
                d -> Component.literal("Dim: " + shortDim(d)), dimensions));
        int fy2 = fy + 22;
        // Four columns with three 6px gaps; each text box starts one column further and is 6px
        // narrower, leaving space between boxes.
        int bw = (w - 18) / 4;
        addRenderableWidget(CodxWidgets.cycle(x, fy2, bw, 18, () -> atShape, v -> atShape = v,
                s -> Component.literal(s), SHAPES));
        addRenderableWidget(makeBox(x + bw + 6, fy2, bw - 6, "center X", atCx, 8, v -> atCx = v));
        addRenderableWidget(makeBox(x + 2 * (bw + 6), fy2, bw - 6, "center Z", atCz, 8, v -> atCz = v));
        addRenderableWidget(makeBox(x + 3 * (bw + 6), fy2, bw - 6, "radius", atRadius, 9, v -> atRadius = v));
        int fy3 = fy2 + 22;
        addRenderableWidget(Button.builder(Component.literal("Add task"), b -> addTask())
                .bounds(x, fy3, w, 18).build());
    }

    // ---- Schedule ------------------------------------------------------------------------

    private void addScheduleTab() {
        int x = contentLeft();
        int w = contentRight() - contentLeft();
        listTop = bodyTop;
        // Editors reserve 96px for the four schedule form rows.
        int formH = canEdit ? 96 : 0;
        int listBottom = contentBottom() - formH - 8;
        int max = Math.max(1, (listBottom - listTop) / ROW_H - 1); // one row kept for the scroll arrows
        ruleScroll = clampScroll(ruleScroll, rules.size(), max);

        visibleRules.clear();
        int end = Math.min(rules.size(), ruleScroll + max);
        for (int i = ruleScroll; i < end; i++) {
            RuleView r = rules.get(i);
            visibleRules.add(r);
            int ry = listTop + (i - ruleScroll) * ROW_H;
            // Each Delete captures the rule id shown on that row.
            addGated(Button.builder(Component.literal("Delete"), b -> sendRemoveRule(r.id()))
                    .bounds(x + w - 48, ry, 48, 18).build());
        }
        addScrollButtons(x + w - 44, rules.size(), max, false);

        if (!canEdit) return;
        int fy = listBottom + 6;
        int half = (w - 6) / 2;
        addRenderableWidget(CodxWidgets.intSlider(x, fy, half, 18, Component.literal("Hour"),
                0, 23, () -> arHour, v -> arHour = v));
        addRenderableWidget(CodxWidgets.intSlider(x + half + 6, fy, w - half - 6, 18, Component.literal("Min"),
                0, 59, () -> arMinute, v -> arMinute = v));
        int fy2 = fy + 22;
        boolean isRun = arAction.equals("run");
        // For "run" the action cycle shrinks to 110px to share its row with the task picker;
        // otherwise it spans the full width.
        int aw = isRun ? 110 : w;
        addRenderableWidget(CodxWidgets.cycle(x, fy2, aw, 18, () -> arAction, v -> {
            arAction = v;
            // Rebuilding on change makes the task picker button appear or disappear immediately.
            rebuildWidgets();
        }, a -> Component.literal("Action: " + a), ACTIONS));
        if (isRun) {
            Component label = Component.literal(arTask.isBlank() ? "Pick task..." : "task: " + arTask);
            addRenderableWidget(Button.builder(label, b -> openTaskPicker())
                    .bounds(x + aw + 6, fy2, w - aw - 6, 18).build());
        }

        int fy3 = fy2 + 22;
        int dGap = 2;
        // Seven day buttons with 2px gaps; for w = 350, (350 - 12) / 7 = 48px each.
        int dw = (w - dGap * (WEEK.length - 1)) / WEEK.length;
        for (int i = 0; i < WEEK.length; i++) {
            DayOfWeek d = WEEK[i];
            boolean on = arDays.contains(d);
            int bx = x + i * (dw + dGap);
            // Selected days are green and others grey; toggleDay rebuilds so the colours update.
            Component label = Component.literal(shortDay(d)).withColor(on ? DAY_ON_COLOR : DAY_OFF_COLOR);
            addRenderableWidget(Button.builder(label, b -> toggleDay(d)).bounds(bx, fy3, dw, 18).build());
        }

        int fy4 = fy3 + 22;
        addRenderableWidget(Button.builder(Component.literal("All"), b -> setAllDays(true))
                .bounds(x, fy4, 40, 18).build());
        addRenderableWidget(Button.builder(Component.literal("None"), b -> setAllDays(false))
                .bounds(x + 44, fy4, 44, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Add rule"), b -> addRule())
                .bounds(x + 92, fy4, w - 92, 18).build());
    }

    /** Open the task picker for the schedule action. */
    private void openTaskPicker() {
        List<String> names = tasks.stream().map(TaskView::name).collect(Collectors.toList());
        // The picker returns to this screen and writes its choice straight into arTask.
        minecraft.setScreen(new CmListPickerScreen(this, "Select task", names, arTask,
                name -> arTask = name, this::taskPickerLabel));
    }

    /** Picker label for a task: name plus a dimmed target summary. */
    private Component taskPickerLabel(String name) {
        // A name with no matching task is shown without the summary.
        TaskView t = tasks.stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
        if (t == null) return Component.literal(name);
        String info = shortDim(t.dimension()) + " \u00b7 " + t.shape()
                + " \u00b7 r=" + t.radius() + " @(" + t.cx() + "," + t.cz() + ")";
        return Component.literal(name + "   \u2014   ").append(Component.literal(info).withColor(MUTED_COLOR));
    }

    /** Open the per-task editor sub-screen (Tasks -> Edit). */
    private void openTaskEditor(TaskView t) {
        // The editor receives the task's raw string fields and the same dimension options as the
        // add form.
        minecraft.setScreen(new CmTaskEditScreen(this, t.name(), t.dimension(), t.shape(),
                t.cx(), t.cz(), t.radius(), dimensions));
    }

    private void toggleDay(DayOfWeek d) {
        // add returns false when the day is already present, so this line acts as a toggle.
        if (!arDays.add(d)) arDays.remove(d);
        rebuildWidgets();
    }

    private void setAllDays(boolean all) {
        arDays.clear();
        if (all) arDays.addAll(List.of(WEEK));
        rebuildWidgets();
    }

    /** Builds the days token for the server: "all" or a comma list like "mon,fri". */
    private String daysString() {
        // With MONDAY and FRIDAY selected this gives "mon,fri" in WEEK order; all seven give
        // "all"; none give "", which addRule rejects before calling.
        if (arDays.size() == WEEK.length) return "all";
        return Arrays.stream(WEEK).filter(arDays::contains)
                .map(CmMenuScreen::shortDay).collect(Collectors.joining(","));
    }

    /**
     * Lowercase three-letter day tokens used both on the buttons and in the rule sent to the
     * server.
     */
    private static String shortDay(DayOfWeek d) {
        return switch (d) {
            case MONDAY -> "mon";
            case TUESDAY -> "tue";
            case WEDNESDAY -> "wed";
            case THURSDAY -> "thu";
            case FRIDAY -> "fri";
            case SATURDAY -> "sat";
            case SUNDAY -> "sun";
        };
    }

    // ---- Settings ------------------------------------------------------------------------

    private void addSettingsTab() {
        // Settings use a column at most 360px wide, centred on the full screen width rather than
        // the content area.
        int w = Math.min(360, contentRight() - contentLeft());
        int x = (width - w) / 2;
        int y = bodyTop;
        int step = 24;
        // Each control updates its field and then sends all eight settings together, so one change
        // resends the full set.
        addGated(CodxWidgets.toggle(x, y, w, 20, Component.literal("Engine"), () -> engineEnabled,
                v -> { engineEnabled = v; sendSettings(); }));
        y += step;
        addGated(CodxWidgets.toggle(x, y, w, 20, Component.literal("Pause while players online"),
                () -> autoPause, v -> { autoPause = v; sendSettings(); }));
        y += step;
        addGated(CodxWidgets.toggle(x, y, w, 20, Component.literal("Scheduler"), () -> scheduler,
                v -> { scheduler = v; sendSettings(); }));
        y += step;
        addGated(CodxWidgets.cycle(x, y, w, 20, () -> throttleMode, v -> { throttleMode = v; sendSettings(); },
                m -> Component.literal("Throttle: " + m), THROTTLES));
        y += step;
        // Slider ranges set the bounds the client can pick: 5-50 ms, 1-64 chunks and 1-256
        // concurrent.
        addGated(CodxWidgets.intSlider(x, y, w, 20, Component.literal("Target ms/tick"),
                5, 50, () -> mspt, v -> { mspt = v; sendSettings(); }));
        y += step;
        addGated(CodxWidgets.intSlider(x, y, w, 20, Component.literal("Chunks/tick"),
                1, 64, () -> chunksPerTick, v -> { chunksPerTick = v; sendSettings(); }));
        y += step;
        addGated(CodxWidgets.intSlider(x, y, w, 20, Component.literal("Max concurrent"),
                1, 256, () -> maxConcurrent, v -> { maxConcurrent = v; sendSettings(); }));
        y += step;
        // zones always includes the server's current zone, so the cycle can show it even when it
        // is not in BASE_ZONES.
        addGated(CodxWidgets.cycle(x, y, w, 20, () -> timezone, v -> { timezone = v; sendSettings(); },
                z -> Component.literal("TZ: " + z), zones));
    }

    // ---- Shared list scrolling -----------------------------------------------------------

    private void addScrollButtons(int x, int size, int max, boolean task) {
        // No arrows when every entry fits in the visible rows.
        if (size <= max) return; // everything fits - no scrolling needed
        // Uses the row that the max calculation held back.
        int y = listTop + max * ROW_H; // the row below the visible ones
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
            // The arrow itself does not bound the value; the next layout pass clamps it, e.g.
            // pressing ▲ at 0 gives -1, which clampScroll turns back into 0.
            if (task) taskScroll--; else ruleScroll--;
            rebuildWidgets();
        }).bounds(x, y, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
            if (task) taskScroll++; else ruleScroll++;
            rebuildWidgets();
        }).bounds(x + 22, y, 20, 16).build());
    }

    // ---- Network actions -----------------------------------------------------------------

    private void sendSettings() {
        // Sends the current value of every setting field, including ones the user did not touch.
        CodxNetwork.sendToServer(new CmMenuPackets.Settings(engineEnabled, autoPause, scheduler,
                timezone, throttleMode, mspt, chunksPerTick, maxConcurrent));
    }

    private void sendRun(String name) {
        CodxNetwork.sendToServer(new CmMenuPackets.RunTask(name));
        status = Component.literal("Started " + name);
        // Switches to the dashboard so the user can follow the run they just started.
        activeTab = TAB_DASH;
        rebuildWidgets();
    }

    private void sendControl(String action) {
        CodxNetwork.sendToServer(new CmMenuPackets.Control(action));
    }

    private void sendRemoveTask(String name) {
        CodxNetwork.sendToServer(new CmMenuPackets.RemoveTask(name));
        // The task list stays as it is until the server's next state reaches applyState.
        status = Component.literal("Removed task " + name);
    }

    private void sendRemoveRule(int id) {
        CodxNetwork.sendToServer(new CmMenuPackets.RemoveRule(id));
        status = Component.literal("Removed rule #" + id);
    }

    private void requestState() {
        CodxNetwork.sendToServer(new CmMenuPackets.Request());
    }

    private void addTask() {
        // Name, coordinates and radius are checked on the client before anything is sent; on
        // failure only the status message changes.
        if (atName.isBlank()) {
            status = Component.literal("Task needs a name");
            return;
        }
        // parseInt trims, so "  12 " becomes 12, while "12.5" or "" yields null and fails the
        // check.
        Integer cx = parseInt(atCx);
        Integer cz = parseInt(atCz);
        Integer radius = parseInt(atRadius);
        if (cx == null || cz == null || radius == null || radius < 0) {
            status = Component.literal("center X/Z and radius must be integers (radius >= 0)");
            return;
        }
        CodxNetwork.sendToServer(new CmMenuPackets.AddTask(atName.trim(), atDim, atShape, cx, cz, radius));
        status = Component.literal("Added task " + atName.trim());
        // Only the name is cleared, so the next task can reuse the dimension, shape, centre and
        // radius.
        atName = "";
        rebuildWidgets();
    }

    private void addRule() {
        // Checks the task only for "run"; the other actions send an empty task.
        if (arAction.equals("run") && arTask.isBlank()) {
            status = Component.literal("'run' needs a task");
            return;
        }
        if (arDays.isEmpty()) {
            status = Component.literal("Pick at least one day (or All)");
            return;
        }
        // Zero-pads both parts, e.g. hour 7 and minute 5 become "07:05".
        String time = String.format("%02d:%02d", arHour, arMinute);
        String task = arAction.equals("run") ? arTask : "";
        CodxNetwork.sendToServer(new CmMenuPackets.AddRule(time, arAction, task, daysString()));
        status = Component.literal("Added rule " + time + " -> " + arAction);
        rebuildWidgets();
    }

    // ---- Helpers -------------------------------------------------------------------------

    private EditBox makeBox(int x, int y, int w, String hint, String value, int maxLen,
                            Consumer<String> responder) {
        // The value is set before the responder is attached, so filling the box does not call back
        // into the draft field.
        EditBox box = new EditBox(font, x, y, w, 18, Component.literal(hint));
        box.setMaxLength(maxLen);
        box.setHint(Component.literal(hint));
        box.setValue(value);
        box.setResponder(responder);
        if (!canEdit) box.active = false;
        return box;
    }

    /**
     * Returns null instead of throwing so callers can report a message.
     */
    private static Integer parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps scroll within [0, size - max]: with size 15 and max 9, a scroll of 8 becomes 6; with
     * size 5, any scroll becomes 0.
     */
    private static int clampScroll(int scroll, int size, int max) {
        return Math.max(0, Math.min(scroll, Math.max(0, size - max)));
    }

    /**
     * Drops the namespace, e.g. "minecraft:the_nether" becomes "the_nether"; an id without a colon
     * is returned unchanged.
     */
    private static String shortDim(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static String commas(long n) {
        // Groups digits using the default locale, e.g. 1234567 becomes "1,234,567" with English
        // settings.
        return String.format("%,d", n);
    }

    /**
     * Shows the two largest units: 3725 becomes "1h 02m", 125 becomes "2m 05s", 45 becomes "45s",
     * and zero or negative gives "0s".
     */
    private static String formatDuration(long sec) {
        if (sec <= 0) return "0s";
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) return String.format("%dh %02dm", h, m);
        if (m > 0) return String.format("%dm %02ds", m, s);
        return s + "s";
    }

    /** Adds a widget, disabled when the viewer can't edit (read-only). */
    private <T extends AbstractWidget> T addGated(T widget) {
        // Read-only viewers still see the widget, but it cannot be used.
        if (!canEdit) widget.active = false;
        return addRenderableWidget(widget);
    }

    // ---- CodxConfigScreen hooks ----------------------------------------------------------

    @Override
    protected Component headerTag() {
        return Component.literal("v" + ChunkMillCommon.getCurrentModVersion());
    }

    @Override
    protected boolean pausesGame() {
        return false;
    }

    @Override
    protected void drawExtras(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        int gap = 4;
        // Uses the same 4px gap and tabW as addContents so the underline sits under the active
        // tab.
        int ux = contentLeft() + activeTab * (tabW + gap);
        // A 1px line just below the 16px tab button.
        graphics.fill(ux, tabsY + 17, ux + tabW, tabsY + 18, ACCENT_GREEN);

        switch (activeTab) {
            case TAB_TASKS -> drawTasks(graphics);
            case TAB_SCHED -> drawSchedule(graphics);
            case TAB_SETTINGS -> drawSettings(graphics);
            default -> drawDashboard(graphics);
        }

        // For read-only viewers the note takes the place of the status line.
        if (!canEdit) {
            graphics.text(font, Component.literal("Operator only — read-only"), contentLeft(), contentBottom() - 10, NOTE_COLOR);
        } else if (status != null) {
            String s = status.getString();
            // Colour comes from the message wording: "Task needs a name" and "center X/Z ... must
            // be integers" turn red, "Added task x" turns green, so new error messages need one of
            // these words.
            int color = s.startsWith("Invalid") || s.startsWith("Pick") || s.contains("must") || s.contains("needs") ? ERR_COLOR : OK_COLOR;
            graphics.text(font, status, contentLeft(), contentBottom() - 10, color);
        }
    }

    private void drawDashboard(GuiGraphicsExtractor graphics) {
        int x = contentLeft();
        int w = contentRight() - contentLeft();
        boolean running = !runTask.isBlank();

        int y = bodyTop;
        if (!running) {
            graphics.centeredText(font, Component.literal("No active run"), width / 2, y + 16, MUTED_COLOR);
            graphics.centeredText(font, Component.literal("Open the Tasks tab to start one."), width / 2, y + 30, MUTED_COLOR);
        } else {
            // A zero total gives a fraction of 0 and a "?" percentage; 2500 of 10000 gives 0.25
            // and "25.0%".
            double frac = runTotal > 0 ? (double) runCompleted / runTotal : 0.0;
            String pct = runTotal > 0 ? String.format("%.1f%%", frac * 100.0) : "?";
            String head = (runPaused ? "[PAUSED] " : "") + runTask;
            graphics.text(font, Component.literal(head), x, y, runPaused ? NOTE_COLOR : HEADER_COLOR);
            graphics.text(font, Component.literal(pct), contentRight() - font.width(pct), y,
                    runPaused ? NOTE_COLOR : ACCENT_GREEN);

            String count = commas(runCompleted) + " / " + commas(runTotal) + " chunks";
            graphics.text(font, Component.literal(count), x, y + 14, ROW_COLOR);
            // A negative rate is shown as 0 chunks/s.
            String rate = runPaused ? "paused" : String.format("%,.0f chunks/s", Math.max(0, runRate));
            // The ETA is hidden while paused or when the server sends a negative value.
            String eta = runPaused || runEta < 0 ? "ETA --" : "ETA " + formatDuration(runEta);
            String meta = rate + "   ·   " + eta;
            graphics.text(font, Component.literal(meta), contentRight() - font.width(meta), y + 14,
                    runPaused ? NOTE_COLOR : MUTED_COLOR);

            int barY = y + 30;
            int barH = 12;
            // Draws a 1px border by filling a slightly larger rectangle behind the bar.
            graphics.fill(x - 1, barY - 1, x + w + 1, barY + barH + 1, BAR_BORDER);
            graphics.fill(x, barY, x + w, barY + barH, BAR_BG);
            // The fraction is clamped to [0, 1]; at 0.25 with w = 300 the fill is 75px.
            int fill = (int) Math.round(w * Math.max(0.0, Math.min(1.0, frac)));
            if (fill > 0) graphics.fill(x, barY, x + fill, barY + barH, runPaused ? NOTE_COLOR : ACCENT_GREEN);
        }

        // The queue starts below the control buttons placed at bodyTop + 64.
        int qy = bodyTop + 96;
        graphics.text(font, Component.literal("Up next"), x, qy, HEADER_COLOR);
        if (queue.isEmpty()) {
            graphics.text(font, Component.literal("(queue empty)"), x, qy + 14, MUTED_COLOR);
        } else {
            // At most six queue entries are listed, numbered from 1.
            for (int i = 0; i < queue.size() && i < 6; i++) {
                graphics.text(font, Component.literal((i + 1) + ". " + queue.get(i)), x, qy + 14 + i * 12, ROW_COLOR);
            }
        }
    }

    private void drawTasks(GuiGraphicsExtractor graphics) {
        int x = contentLeft();
        if (tasks.isEmpty()) {
            graphics.text(font, Component.literal("No tasks yet — add one below."), x, listTop + 4, MUTED_COLOR);
            return;
        }
        for (int i = 0; i < visibleTasks.size(); i++) {
            TaskView t = visibleTasks.get(i);
            // Text is offset 5px into the 20px row, next to that row's 18px buttons.
            int ry = listTop + i * ROW_H + 5;
            Component label = Component.literal(t.name() + "  ·  " + shortDim(t.dimension()) + " "
                    + t.shape() + " @(" + t.cx() + "," + t.cz() + ") r=" + t.radius());
            graphics.text(font, label, x, ry, ROW_COLOR);
        }
    }

    private void drawSchedule(GuiGraphicsExtractor graphics) {
        int x = contentLeft();
        if (rules.isEmpty()) {
            graphics.text(font, Component.literal("No schedule rules yet."), x, listTop + 4, MUTED_COLOR);
            return;
        }
        for (int i = 0; i < visibleRules.size(); i++) {
            RuleView r = visibleRules.get(i);
            int ry = listTop + i * ROW_H + 5;
            // Rules without a task show only the action, e.g. "pause" rather than "run mytask".
            String act = r.task().isEmpty() ? r.action() : r.action() + " " + r.task();
            Component label = Component.literal("#" + r.id() + "  " + r.time() + "  " + act + "  (" + r.days() + ")");
            graphics.text(font, label, x, ry, ROW_COLOR);
        }
    }

    private void drawSettings(GuiGraphicsExtractor graphics) {
        // Any mode other than "adaptive" gets the fixed-mode text.
        Component hint = Component.literal(throttleMode.equals("adaptive")
                ? "Adaptive: paces generation to hold the target ms/tick."
                : "Fixed: generates up to the chunks/tick you set.");
        graphics.centeredText(font, hint, width / 2, contentBottom() - 12, MUTED_COLOR);
    }
}
