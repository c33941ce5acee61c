package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.chunkmill.network.CmMenuPackets;
import codx.chunkmill.pregen.PregenEngine;
import codx.chunkmill.pregen.ThrottleMode;
import codx.chunkmill.util.ModUtil;
import codx.codxlib.api.network.CodxNetwork;

import java.util.List;

import org.junit.jupiter.api.Test;

class MenuTest extends HostTest {

    /**
     * Starts the host as a guest or as an operator, opens the menu by command and returns the
     * rendered screen.
     */
    private String openMenu(boolean guest) {
        start(guest);
        run("/chunkmill menu");
        return host.screenText();
    }

    @Test
    void editsGoToTheServerAndFreshStateComesBack() {
        String dashboard = openMenu(false);
        assertTrue(dashboard.contains("| No active run") && dashboard.contains("| [Settings]"), dashboard);
        host.click("Tasks");
        host.type("name", "home");
        host.type("radius", "40");
        host.click("Dim");
        // With no other input, the task gets the editor's centre (0,0) and square shape, and one
        // click on Dim moves the dimension to the_nether.
        host.click("Add task");
        assertEquals("home — minecraft:the_nether square @(0,0) r=40", PregenEngine.getTasks().get(0).describe());
        assertTrue(host.screenText().contains("| home  ·  the_nether square @(0,0) r=40"));
        // Limits the run with a command before clicking Run, showing that command and menu edit
        // the same state.
        run("/chunkmill settings maxconcurrent 1");
        host.click("Run");
        assertEquals("home", PregenEngine.getActiveTaskName());
        assertTrue(host.screenText().contains("| 0 / 36 chunks"));
        // The dashboard asks for fresh state once a second.
        ticks(19);
        assertTrue(host.screenText().contains("| 0 / 36 chunks"));
        ticks(2);
        assertTrue(host.screenText().contains("| 19 / 36 chunks"), host.screenText());
    }

    @Test
    void longTaskListScrolls() {
        start(false);
        for (int i = 0; i < 10; i++) run("/chunkmill task add t" + i + " overworld square 0 0 0");
        run("/chunkmill menu");
        host.click("Tasks");
        // The list shows fewer than ten rows, so t9 is off screen at first. Two clicks on ▼ bring
        // it in and push t1 out, while the Tasks tab is drawn inactive as the current tab.
        assertFalse(host.screenText().contains("| t9  ·"));
        host.click("▼");
        host.click("▼");
        String tasks = host.screenText();
        assertTrue(tasks.contains("| t9  ·") && !tasks.contains("| t1  ·") && tasks.contains("| [Tasks] (inactive)"), tasks);
    }

    @Test
    void taskEditorRenamesByRemoveAndAdd() {
        start(false);
        run("/chunkmill task add old overworld square 0 0 10");
        run("/chunkmill menu");
        host.click("Tasks");
        host.click("Edit");
        host.type("name", "new");
        host.type("center X", "-32");
        host.click("Shape");
        host.click("Save");
        assertEquals("new — minecraft:overworld circle @(-32,0) r=10", PregenEngine.getTasks().get(0).describe());
        // A single task remaining shows that saving under a new name dropped "old" rather than
        // adding beside it. One click on Shape turned square into circle.
        assertEquals(1, PregenEngine.getTasks().size());
    }

    @Test
    void scheduleTabAndTaskPicker() {
        start(false);
        run("/chunkmill task add a overworld square 0 0 0");
        run("/chunkmill task add b overworld square 0 0 0");
        run("/chunkmill menu");
        host.click("Schedule");
        host.slide("Hour", 7);
        host.slide("Min", 5);
        host.click("task: a");
        host.click("b");
        // None clears the day set before mon and fri are picked, so the rule covers exactly those
        // two days.
        host.click("None");
        host.click("mon");
        host.click("fri");
        host.click("Add rule");
        assertEquals("#1 07:05 run b (mon,fri)", describe(0));
        // One click on Action moves from run to pause, and All selects every day, giving "(all)".
        host.click("Action");
        host.click("All");
        host.click("Add rule");
        assertEquals("#2 07:05 pause (all)", describe(1));
        assertTrue(host.screenText().contains("| #2  07:05  pause  (all)"));
    }

    private static String describe(int index) {
        var rule = ModUtil.getRules().get(index);
        return "#" + rule.id() + " " + rule.timeString() + " " + rule.actionString() + " (" + rule.daysString() + ")";
    }

    @Test
    void settingsTab() {
        openMenu(false);
        host.click("Settings");
        host.click("Engine");
        host.click("Throttle");
        // Sliding to 300 leaves the value at 256, the same upper bound the maxconcurrent command
        // enforces.
        host.slide("Max concurrent", 300);
        host.click("TZ");
        assertFalse(ModUtil.isEnabled());
        assertEquals(ThrottleMode.FIXED, ModUtil.getThrottleMode());
        assertEquals(256, ModUtil.getMaxConcurrent());
        assertEquals("Europe/London", ModUtil.getTimezone());
    }

    @Test
    void menuChecksItsOwnInput() {
        openMenu(false);
        host.click("Tasks");
        host.click("Add task");
        // The menu rejects a missing name, a negative or non-numeric radius, a run rule without a
        // task and an empty day set, all on the client. The final assertion shows none of these
        // reached the server.
        assertTrue(host.screenText().contains("| Task needs a name"));
        host.type("name", "t");
        for (String radius : List.of("-5", "ten")) {
            host.type("radius", radius);
            host.click("Add task");
            assertTrue(host.screenText().contains("| center X/Z and radius must be integers (radius >= 0)"));
        }
        host.click("Schedule");
        host.click("Add rule");
        assertTrue(host.screenText().contains("| 'run' needs a task"));
        host.click("Action");
        host.click("None");
        host.click("Add rule");
        assertTrue(host.screenText().contains("| Pick at least one day (or All)"));
        assertTrue(PregenEngine.getTasks().isEmpty() && ModUtil.getRules().isEmpty());
    }

    @Test
    void readOnlyForOtherPlayers() {
        String dashboard = openMenu(true);
        assertTrue(dashboard.contains("| Operator only — read-only") && dashboard.contains("| [Pause] (inactive)"), dashboard);
        host.click("Settings");
        // For a guest, settings controls are inactive, so the host refuses the click with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> host.click("Engine"));
        // The server ignores edit packets from this player, and answers with state all the same.
        CodxNetwork.sendToServer(new CmMenuPackets.AddTask("x", "overworld", "square", 0, 0, 0));
        CodxNetwork.sendToServer(new CmMenuPackets.Settings(false, true, false, "UTC", "fixed", 5, 1, 1));
        assertTrue(PregenEngine.getTasks().isEmpty());
        assertTrue(ModUtil.isEnabled());
        // The add branch is hidden by requires(OP), so the guest gets Brigadier's unknown-command
        // reply.
        assertTrue(run("/chunkmill task add x overworld square 0 0 0").startsWith("Unknown or incomplete command"));
    }
}
