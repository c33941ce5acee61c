/*
 * Checks schedule rules: adding, listing and removing them by command, and firing them from the
 * server tick against the real clock in the configured timezone. ruleNow() places a rule at the
 * current minute of a fresh zone, for today or for tomorrow's weekday. It hands back the key
 * ModUtil uses to record that a rule already fired today.
 */
package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.schedule.ScheduleRule;
import codx.chunkmill.util.ModUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduler reads the real clock and evaluates each minute once, so every check below sets a
 * zone of its own: each then sees a minute that has not been evaluated yet.
 */
class ScheduleTest extends HostTest {

    @BeforeEach
    void startWithTask() throws InterruptedException {
        // Each test then runs well inside one minute.
        while (LocalDateTime.now().getSecond() >= 50) Thread.sleep(500);
        start(false);
        run("/chunkmill task add small overworld square 0 0 16");
    }

    /** Sets the zone and adds a rule at its current minute; returns the rule's once-a-day key. */
    private String ruleNow(String zone, String action, boolean today) {
        run("/chunkmill settings timezone " + zone);
        LocalDateTime now = LocalDateTime.now(ZoneId.of(zone));
        // Giving tomorrow's weekday makes a rule whose time matches now but whose day does not.
        String day = ScheduleRule.shortDay(today ? now.getDayOfWeek() : now.getDayOfWeek().plus(1));
        String answer = run("/chunkmill schedule add " + now.format(DateTimeFormatter.ofPattern("HH:mm")) + " " + action + " " + day);
        // The key is the rule id cut from the reply between '#' and the next space, then '|' and
        // the zone's local date; a reply holding '#2 ' yields '2|' followed by that date.
        return answer.substring(answer.indexOf('#') + 1, answer.indexOf(' ', answer.indexOf('#'))) + "|" + now.toLocalDate();
    }

    @Test
    void addsListsAndRemovesRules() throws IOException {
        // Days come back lower case and ordered Monday first, whatever order they were typed in.
        assertEquals("ChunkMill added schedule rule #1 06:30 run small (mon,fri)\n",
                run("/chunkmill schedule add 06:30 run small fri,mon"));
        // The action is matched without regard to case, and a rule given no days runs on all of
        // them.
        assertEquals("ChunkMill added schedule rule #2 22:00 pause (all)\n", run("/chunkmill schedule add 22:00 PAUSE"));
        assertEquals("#1 06:30 run small (mon,fri)\n#2 22:00 pause (all)\n", run("/chunkmill schedule list"));
        assertEquals("ChunkMill removed schedule rule #1\n", run("/chunkmill schedule remove 1"));
        assertEquals("ChunkMill has no schedule rule #1\n", run("/chunkmill schedule remove 1"));
        String saved = config();
        // nextRuleId stays at 3 after rule 1 is removed, so its id is not handed out again, and
        // the removed rule's time is gone from the file.
        assertTrue(saved.contains("\"nextRuleId\": 3") && saved.contains("\"22:00\"") && !saved.contains("06:30"), saved);
        for (String[] refused : new String[][] {
                {"06:30 run", "'run' needs an existing task."},
                {"06:30 run nope", "'run' needs an existing task."},
                {"25:00 pause", "Invalid time '25:00' — use HH:mm."},
                {"06:30 jump", "Unknown action 'jump' — use run, pause, resume or cancel."},
                {"06:30 resume mon,funday", "Unknown day 'funday' — use all or mon,tue,...,sun."}}) {
            assertEquals("ChunkMill did not add the rule: " + refused[1] + "\n", run("/chunkmill schedule add " + refused[0]));
        }
        // None of the refused inputs changed the saved file.
        assertEquals(saved, config());
    }

    @Test
    void firesAMatchingRuleOnceADay() {
        String key = ruleNow("Etc/GMT-3", "run small", true);
        // This pause rule is for tomorrow's weekday, so it must not fire.
        ruleNow("Etc/GMT-3", "pause", false);
        ticks(1);
        assertEquals("small", PregenEngine.getActiveTaskName());
        assertFalse(PregenEngine.isExplicitPaused());
        assertTrue(ModUtil.alreadyExecutedToday(key));
        // A rule that already fired today does not fire again.
        ModUtil.setExecutedToday(ruleNow("Etc/GMT-4", "cancel", true));
        ticks(1);
        assertTrue(PregenEngine.isRunning());
    }

    @Test
    void skipsTheMinuteWhileAutoPauseHoldsWithPlayersOnline() {
        run("/chunkmill settings autopause true");
        ruleNow("Etc/GMT-5", "run small", true);
        // With a player online and autopause on, this tick's minute is passed over yet still
        // counts as evaluated: once autopause is off, the next tick in that minute fires nothing.
        ticks(1);
        run("/chunkmill settings autopause false");
        ticks(1);
        assertFalse(PregenEngine.isRunning());
        assertTrue(PregenEngine.getQueue().isEmpty());
    }

    @Test
    void aDisabledSchedulerFiresNothing() {
        run("/chunkmill settings scheduler false");
        ruleNow("Etc/GMT-6", "run small", true);
        // A disabled scheduler does not use up the minute: once it is enabled again, the same
        // minute's rule fires on the next tick.
        ticks(2);
        assertFalse(PregenEngine.isRunning());
        run("/chunkmill settings scheduler true");
        ticks(1);
        assertTrue(PregenEngine.isRunning());
    }
}
