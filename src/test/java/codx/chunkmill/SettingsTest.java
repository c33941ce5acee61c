/*
 * Checks the settings command: the summary it prints, that each setting can be changed and is
 * written to the config file, and that bad values are refused with nothing saved.
 */
package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class SettingsTest extends HostTest {

    @Test
    void changesAndSavesEachSetting() throws IOException {
        start(false);
        // The values a first start gives.
        assertEquals("ChunkMill settings: engine on, pause while players online off, scheduler on, timezone UTC, "
                + "throttle adaptive, target 30 ms/tick, 8 chunks/tick, max concurrent 64\n", run("/chunkmill settings"));
        run("/chunkmill settings enabled false");
        run("/chunkmill settings autopause true");
        run("/chunkmill settings scheduler false");
        run("/chunkmill settings timezone America/New_York");
        // 'manual' is taken as the fixed throttle mode, as the summary below shows.
        run("/chunkmill settings throttle manual");
        run("/chunkmill settings mspt 50");
        run("/chunkmill settings chunkspertick 1");
        // Each change replies with the full summary as it stands after the change.
        assertEquals("ChunkMill updated maxconcurrent. engine off, pause while players online on, scheduler off, "
                + "timezone America/New_York, throttle fixed, target 50 ms/tick, 1 chunks/tick, max concurrent 256\n",
                run("/chunkmill settings maxconcurrent 256"));
        String saved = config();
        assertTrue(saved.contains("\"timezone\": \"America/New_York\"") && saved.contains("\"maxConcurrent\": 256")
                && saved.contains("\"throttleMode\": \"fixed\"") && saved.contains("\"enabled\": false"), saved);
    }

    @Test
    void refusesBadValues() throws IOException {
        start(false);
        String saved = config();
        assertEquals("ChunkMill did not change timezone: Unknown time-zone ID: Mars/Base\n",
                run("/chunkmill settings timezone Mars/Base"));
        assertEquals("ChunkMill did not change throttle: Unknown throttle mode 'warp' — use adaptive or fixed.\n",
                run("/chunkmill settings throttle warp"));
        // These range errors are the command argument parser's own messages: mspt accepts 5 upward
        // and maxconcurrent at most 256.
        assertTrue(run("/chunkmill settings mspt 4").startsWith("Integer must not be less than 5, found 4"));
        assertTrue(run("/chunkmill settings maxconcurrent 257").startsWith("Integer must not be more than 256"));
        assertTrue(run("/chunkmill settings enabled maybe").startsWith("Invalid bool"));
        // No refused value reached the file.
        assertEquals(saved, config());
    }
}
