/*
 * Checks what happens when the mod starts: the config file is read into ModUtil and PregenEngine,
 * defaults are written when there is none, and a legacy chunkmill.json or ce.json is migrated.
 * Values that fail to parse are dropped or replaced, and a saved run comes back after restart().
 * Each test writes the files it needs before start(false), then reads the loaded state through the
 * static getters.
 */
package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.schedule.ScheduleRule;
import codx.chunkmill.util.ModUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class StartupTest extends HostTest {

    /**
     * Takes JSON written with single quotes and turns them into double quotes, so the test strings
     * need no escapes; parent folders are made first.
     */
    private static void write(Path path, String json) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, json.replace('\'', '"'));
    }

    @Test
    void startAppliesTheConfigAndRestoresTheRun() throws IOException {
        // Every setting differs from its default, and task b leaves out its centre.
        write(CONFIG, "{'enabled':false,'autoPauseWhilePlayersOnline':true,'schedulerEnabled':false,"
                + "'timezone':'Asia/Tokyo','throttleMode':'fixed','targetMillisPerTick':12,'chunksPerTick':3,"
                + "'maxConcurrent':9,'nextRuleId':4,'queue':['b'],"
                + "'tasks':[{'name':'a','dimension':'minecraft:the_end','shape':'circle','centerX':5,'centerZ':6,'radius':300},"
                + "{'name':'b','dimension':'minecraft:overworld','shape':'square','radius':10}],"
                + "'rules':[{'id':3,'time':'06:30','action':'pause','days':['MONDAY']}],"
                + "'activeRun':{'task':'a','completed':17,'paused':true}}");
        start(false);
        assertFalse(ModUtil.isEnabled());
        assertTrue(ModUtil.isAutoPauseWhilePlayersOnline());
        assertFalse(ModUtil.isSchedulerEnabled());
        assertEquals("Asia/Tokyo", ModUtil.getTimezone());
        assertEquals(ThrottleMode.FIXED, ModUtil.getThrottleMode());
        assertEquals(List.of(12, 3, 9), List.of(ModUtil.getTargetMillisPerTick(), ModUtil.getChunksPerTick(), ModUtil.getMaxConcurrent()));
        // The task line is name, dimension, shape, centre and radius in blocks.
        assertEquals("a — minecraft:the_end circle @(5,6) r=300", PregenEngine.getTasks().get(0).describe());
        assertEquals(List.of("b"), PregenEngine.getQueue());
        ScheduleRule rule = ModUtil.getRules().get(0);
        assertEquals(List.of(3, "06:30", "pause", Set.of(DayOfWeek.MONDAY)), List.of(rule.id(), rule.timeString(), rule.action(), rule.days()));
        // The saved active run comes back with its completed count and its explicit pause.
        assertEquals("a", PregenEngine.getActiveTaskName());
        assertEquals(17, PregenEngine.getActiveCompleted());
        assertTrue(PregenEngine.isExplicitPaused());
    }

    @Test
    void firstStartWritesDefaults() throws IOException {
        start(false);
        assertTrue(config().contains("\"throttleMode\": \"adaptive\""));
        assertTrue(ModUtil.isEnabled());
        assertFalse(PregenEngine.isRunning());
    }

    @Test
    void migratesALegacyFileOnce() throws IOException {
        // Both legacy files exist; chunkmill.json wins, and its rules entry, a bare number, yields
        // no rule.
        write(Path.of("chunkmill.json"), "{'timezone':'Europe/Berlin','schedulerEnabled':false,'rules':[1]}");
        write(Path.of("ce.json"), "{'timezone':'Asia/Tokyo'}");
        start(false);
        assertEquals("Europe/Berlin", ModUtil.getTimezone());
        assertFalse(ModUtil.isSchedulerEnabled());
        assertTrue(ModUtil.getRules().isEmpty());
        // The migrated values are written into the new config.
        assertTrue(config().contains("Europe/Berlin"));
        // With the new config present, the legacy file is not read again.
        write(Path.of("chunkmill.json"), "{'timezone':'UTC'}");
        restart();
        assertEquals("Europe/Berlin", ModUtil.getTimezone());
    }

    @Test
    void legacyFallbacks() throws IOException {
        // Without chunkmill.json, ce.json is read.
        write(Path.of("ce.json"), "{'schedulerEnabled':false}");
        start(false);
        assertFalse(ModUtil.isSchedulerEnabled());
        stop();
        // An unreadable file is only warned about, and ce.txt only reported: defaults stay.
        Files.delete(CONFIG);
        write(Path.of("ce.json"), "not json");
        write(Path.of("ce.txt"), "timezone=Asia/Tokyo");
        start(false);
        assertTrue(ModUtil.isSchedulerEnabled());
        // UTC is the first-start default, so ce.txt's timezone was not applied.
        assertEquals("UTC", ModUtil.getTimezone());
    }

    @Test
    void loadsLeniently() throws IOException {
        // Each part is unreadable or shortened: an unknown zone and throttle mode, a task with an
        // unknown shape, short dimension and shape names, rules with an unknown day, an hour out
        // of range and a one-digit hour, and a run for a task that does not exist.
        write(CONFIG, "{'timezone':'Mars/Base','throttleMode':'warp','nextRuleId':3,"
                + "'tasks':[{'name':'bad','dimension':'overworld','shape':'hexagon'},{'name':'ok','dimension':'end','shape':'disc'}],"
                + "'rules':[{'id':2,'time':'10:00','action':'PAUSE','days':['FUNDAY']},"
                + "{'id':9,'time':'25:00','action':'pause'},{'id':5,'time':'7:05','action':'cancel','days':['FRIDAY']}],"
                + "'activeRun':{'task':'gone','completed':5}}");
        start(false);
        // An unknown timezone falls back to the system default zone, not to UTC.
        assertEquals(ZoneId.systemDefault().getId(), ModUtil.getTimezone());
        assertEquals(ThrottleMode.ADAPTIVE, ModUtil.getThrottleMode());
        // hexagon drops its task; 'end' resolves to minecraft:the_end and 'disc' to circle, and
        // the missing centre and radius become 0.
        assertEquals(List.of("ok — minecraft:the_end circle @(0,0) r=0"), PregenEngine.getTasks().stream().map(t -> t.describe()).toList());
        List<ScheduleRule> rules = ModUtil.getRules();
        // Rule 9, with hour 25, is dropped; rule 5's '7:05' is kept.
        assertEquals(List.of(2, 5), rules.stream().map(ScheduleRule::id).toList());
        assertEquals("pause", rules.get(0).action());
        // The unknown day is dropped, and the rule left with no days runs on all of them.
        assertEquals("all", rules.get(0).daysString());
        // The next id stays above every loaded id; the rule that failed to parse does not count.
        assertEquals(6, ModUtil.getNextRuleId());
        // The saved run names a task that was not loaded, so none is restored.
        assertFalse(PregenEngine.isRunning());
    }

    @Test
    void aRestartPicksUpWhereItStopped() throws IOException {
        start(false);
        run("/chunkmill task add big overworld square 0 0 500");
        run("/chunkmill task add next nether circle 0 0 100");
        // big starts and next waits in the queue.
        run("/chunkmill run big");
        run("/chunkmill run next");
        run("/chunkmill schedule add 05:00 resume sat,sun");
        run("/chunkmill settings mspt 20");
        ticks(3);
        // The pause, then one more tick, leaves a nonzero completed count to compare after
        // restart().
        run("/chunkmill pause");
        ticks(1);
        long done = PregenEngine.getActiveCompleted();
        assertTrue(done > 0);
        restart();
        assertEquals("big", PregenEngine.getActiveTaskName());
        assertEquals(done, PregenEngine.getActiveCompleted());
        assertTrue(PregenEngine.isExplicitPaused());
        assertEquals(List.of("next"), PregenEngine.getQueue());
        assertEquals(2, PregenEngine.getTasks().size());
        // The rule's time, action and days come back as they were typed.
        assertEquals("05:00 resume sat,sun", ModUtil.getRules().get(0).timeString() + " "
                + ModUtil.getRules().get(0).actionString() + " " + ModUtil.getRules().get(0).daysString());
        assertEquals(20, ModUtil.getTargetMillisPerTick());
        // The restored run goes on from where it was, not from the start.
        run("/chunkmill resume");
        ticks(2);
        assertEquals(done + generated(), PregenEngine.getActiveCompleted());
        // (0,0), the spiral's first chunk, is not among those generated after the restart.
        assertFalse(host.level("minecraft:overworld").getChunkSource().generated().contains(new ChunkPos(0, 0)));
    }
}
