/*
 * Holds the live settings, schedule rules and once-a-day markers in static fields that the engine,
 * scheduler, command and menu share. Most setters store the value unchecked, so range limits rely
 * on callers such as the command's integer bounds. The timezone setter is the exception and
 * validates through ZoneId. Rule ids come from a counter that only goes up, and setRules replaces
 * both the list and the counter at once.
 */
package codx.chunkmill.util;

import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.schedule.ScheduleRule;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Live settings and schedule rules, filled from the saved state on server start and read by the
 * engine, the scheduler, the command and the menu.
 */
public final class ModUtil {

    /**
     * Until the saved state is applied, these fields hold Java defaults: false, 0, and null for
     * timezone and throttleMode.
     */
    private static boolean enabled;
    private static boolean autoPauseWhilePlayersOnline;
    private static boolean schedulerEnabled;
    private static String timezone;
    private static ThrottleMode throttleMode;
    private static int targetMillisPerTick;
    private static int chunksPerTick;
    private static int maxConcurrent;

    private static final List<ScheduleRule> rules = new ArrayList<>();
    /**
     * The id the next addRule will use. Removing a rule never lowers it, so ids are not reused: if
     * rules #1 and #2 exist and #2 is removed, the next rule is still #3.
     */
    private static int nextRuleId = 1;
    /** Keys of rule id and date whose rule already fired that day. */
    private static final Set<String> executedKeys = new HashSet<>();

    private ModUtil() {}

    /* ---------------------------------------------------------------------
     * Settings
     * --------------------------------------------------------------------- */

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isAutoPauseWhilePlayersOnline() {
        return autoPauseWhilePlayersOnline;
    }

    public static void setAutoPauseWhilePlayersOnline(boolean value) {
        autoPauseWhilePlayersOnline = value;
    }

    public static boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    public static void setSchedulerEnabled(boolean value) {
        schedulerEnabled = value;
    }

    public static String getTimezone() {
        return timezone;
    }

    /** Throws when the zone id is unknown; the setting is then left unchanged. */
    public static void setTimezone(String zone) {
        // ZoneId.of throws DateTimeException for an unknown id before the assignment runs. Storing
        // getId normalizes the text, so "UTC+1" is kept as "UTC+01:00".
        timezone = ZoneId.of(zone).getId();
    }

    public static ThrottleMode getThrottleMode() {
        return throttleMode;
    }

    public static void setThrottleMode(ThrottleMode mode) {
        throttleMode = mode;
    }

    public static int getTargetMillisPerTick() {
        return targetMillisPerTick;
    }

    public static void setTargetMillisPerTick(int value) {
        targetMillisPerTick = value;
    }

    public static int getChunksPerTick() {
        return chunksPerTick;
    }

    public static void setChunksPerTick(int value) {
        chunksPerTick = value;
    }

    public static int getMaxConcurrent() {
        return maxConcurrent;
    }

    public static void setMaxConcurrent(int value) {
        maxConcurrent = value;
    }

    /* ---------------------------------------------------------------------
     * Schedule rules
     * --------------------------------------------------------------------- */

    public static int getNextRuleId() {
        return nextRuleId;
    }

    public static List<ScheduleRule> getRules() {
        // Returns a copy, so callers cannot change the internal list, and a later add or remove
        // does not show up in a list already returned.
        return new ArrayList<>(rules);
    }

    /**
     * The given next id is stored as passed, without being checked against the ids in newRules.
     */
    public static void setRules(List<ScheduleRule> newRules, int nextId) {
        rules.clear();
        rules.addAll(newRules);
        nextRuleId = nextId;
    }

    /** Parses and adds a rule under the next id; throws IllegalArgumentException on bad input. */
    public static ScheduleRule addRule(String time, String action, String task, String days) {
        // All parsing happens while the rule is built. If parseTime, normalizeAction or parseDays
        // throws, neither the list nor the counter changes.
        ScheduleRule rule = new ScheduleRule(nextRuleId, ScheduleRule.parseTime(time),
                ScheduleRule.normalizeAction(action), task, parseDays(days));
        rules.add(rule);
        nextRuleId++;
        return rule;
    }

    public static boolean removeRule(int id) {
        // Removes every rule with this id and returns whether at least one was removed.
        return rules.removeIf(rule -> rule.id() == id);
    }

    /** "all" (or nothing) for every day, else a comma list such as mon,fri. */
    private static EnumSet<DayOfWeek> parseDays(String raw) {
        // Null, blank and "all" (in any case) each mean every day.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("all")) return EnumSet.allOf(DayOfWeek.class);
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        // For example, "Mon, fri" becomes tokens "mon" and " fri", which trim to MONDAY and
        // FRIDAY. A repeated day collapses in the EnumSet. "mon,,fri" has an empty token that
        // matches no day and throws. A trailing comma in "mon," is dropped by split, leaving just
        // mon.
        for (String token : value.split(",")) {
            DayOfWeek day = null;
            for (DayOfWeek candidate : DayOfWeek.values()) {
                if (token.trim().equals(ScheduleRule.shortDay(candidate))) day = candidate;
            }
            if (day == null) throw new IllegalArgumentException("Unknown day '" + token.trim() + "' — use all or mon,tue,...,sun.");
            days.add(day);
        }
        return days;
    }

    /* ---------------------------------------------------------------------
     * Once-a-day keys
     * --------------------------------------------------------------------- */

    public static boolean alreadyExecutedToday(String key) {
        return executedKeys.contains(key);
    }

    public static void setExecutedToday(String key) {
        executedKeys.add(key);
    }

    public static void resetExecutedKeys() {
        // Clears every marker at once, after which any rule can fire again.
        executedKeys.clear();
    }
}
