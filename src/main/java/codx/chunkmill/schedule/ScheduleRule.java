package codx.chunkmill.schedule;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A daily rule: at {@code time} on each of {@code days}, perform {@code action}
 * (run, pause, resume or cancel); {@code taskName} is the task a run starts.
 */
public record ScheduleRule(int id, LocalTime time, String action, String taskName, Set<DayOfWeek> days) {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

    public boolean matches(DayOfWeek day, int hour, int minute) {
        return days.contains(day) && time.getHour() == hour && time.getMinute() == minute;
    }

    public String timeString() {
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    public String actionString() {
        return action.equals("run") ? "run " + taskName : action;
    }

    /** "all" for every day, else a comma list such as mon,fri. */
    public String daysString() {
        if (days.size() == DayOfWeek.values().length) return "all";
        return days.stream().sorted().map(ScheduleRule::shortDay).collect(Collectors.joining(","));
    }

    /** Short day name as the menu sends it: mon, tue, ... sun. */
    public static String shortDay(DayOfWeek day) {
        return day.name().substring(0, 3).toLowerCase(Locale.ROOT);
    }

    /** Accepts HH:mm or H:mm. */
    public static LocalTime parseTime(String raw) {
        try {
            return LocalTime.parse(raw.trim(), TIME);
        } catch (DateTimeParseException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid time '" + raw + "' — use HH:mm.");
        }
    }

    public static String normalizeAction(String raw) {
        String action = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (action) {
            case "run", "pause", "resume", "cancel" -> action;
            default -> throw new IllegalArgumentException("Unknown action '" + raw + "' — use run, pause, resume or cancel.");
        };
    }
}
