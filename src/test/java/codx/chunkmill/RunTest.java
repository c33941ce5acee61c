/*
 * Exercises a pregeneration run end to end by sending /chunkmill commands through run(), which
 * returns the feedback text, and stepping the server with ticks(). Each test starts from two
 * overworld square tasks, small and big. It then checks PregenEngine's static run state along with
 * the overworld chunk source's generated() and pendingCount(). Queuing, the order chunks are asked
 * for, pausing, holding for players, the status text and throttling are each covered in turn.
 */
package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.chunkmill.pregen.PregenEngine;

import java.util.List;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RunTest extends HostTest {
    /**
     * The overworld's chunk source, read after ticks for the chunks generated so far and the
     * requests still pending.
     */
    private ServerChunkCache overworld;

    @BeforeEach
    void startWithTasks() {
        start(false);
        overworld = host.level("minecraft:overworld").getChunkSource();
        // A radius of 16 blocks spans chunks -1 to 1 on each axis, 3 by 3 = 9 chunks; a radius of
        // 1000 spans floor(-1000/16) = -63 to floor(1000/16) = 62, 126 by 126 = 15,876 chunks.
        run("/chunkmill task add small overworld square 0 0 16");
        run("/chunkmill task add big overworld square 0 0 1000");
    }

    @Test
    void runsATaskInSpiralOrderThenTheNextQueued() {
        // The reply says queued even with nothing active, and the run starts on a later tick, so
        // big waits behind small.
        assertEquals("ChunkMill queued run 'small'\n", run("/chunkmill run small"));
        run("/chunkmill run big");
        ticks(2);
        // The centre comes first, then the ring around it, starting at the corner (-1,-1) and
        // going round through (1,-1), (1,1) and (-1,1).
        assertEquals(List.of(new ChunkPos(0, 0), new ChunkPos(-1, -1), new ChunkPos(0, -1), new ChunkPos(1, -1),
                new ChunkPos(1, 0), new ChunkPos(1, 1), new ChunkPos(0, 1), new ChunkPos(-1, 1), new ChunkPos(-1, 0)),
                overworld.generated());
        // One more tick and the engine has taken big from the queue, with the total worked out
        // above.
        ticks(1);
        assertEquals("big", PregenEngine.getActiveTaskName());
        assertEquals(15_876, PregenEngine.getActiveTotal());
        assertEquals("ChunkMill has no task 'nope'\n", run("/chunkmill run nope"));
    }

    @Test
    void skipsVanishedTasksAndUnknownDimensions() {
        // moon names no loaded dimension, so running it on its own starts nothing.
        run("/chunkmill task add moon moon square 0 0 16");
        run("/chunkmill run moon");
        assertFalse(PregenEngine.isRunning());
        run("/chunkmill run small");
        run("/chunkmill run big");
        run("/chunkmill run moon");
        // Once small's nine chunks are done, the engine passes over big, removed after it was
        // queued, and moon, whose dimension is unknown, and settles on last.
        run("/chunkmill task remove big");
        // Radius 0 still covers one chunk.
        run("/chunkmill task add last overworld square 0 0 0");
        run("/chunkmill run last");
        ticks(3);
        assertEquals("last", PregenEngine.getActiveTaskName());
    }

    @Test
    void pauseResumeCancel() {
        run("/chunkmill run big");
        run("/chunkmill run small");
        ticks(2);
        assertEquals("ChunkMill paused run\n", run("/chunkmill pause"));
        // The count is taken one tick after the pause and must then stay fixed for three more
        // ticks.
        ticks(1);
        int held = overworld.generated().size();
        ticks(3);
        assertEquals(held, overworld.generated().size());
        run("/chunkmill resume");
        ticks(2);
        assertTrue(overworld.generated().size() > held);
        // Cancel ends the active run; small stays queued and is not started by the cancel.
        run("/chunkmill cancel");
        assertFalse(PregenEngine.isRunning());
        assertEquals(List.of("small"), PregenEngine.getQueue());
        assertEquals("ChunkMill: no active run\n", run("/chunkmill pause"));
    }

    @Test
    void holdsWhilePlayersAreOnline() {
        // The host has a player online from the start, so with autopause on nothing is generated;
        // once the player list is emptied the nine chunks of small follow within two ticks.
        run("/chunkmill settings autopause true");
        run("/chunkmill run small");
        ticks(3);
        assertTrue(overworld.generated().isEmpty());
        host.server().getPlayerList().getPlayers().clear();
        ticks(2);
        assertEquals(9, overworld.generated().size());
    }

    @Test
    void statusShowsTheRunAndTheQueue() {
        assertEquals("ChunkMill: no active run\nChunkMill queue: empty\n", run("/chunkmill status"));
        run("/chunkmill run big");
        run("/chunkmill run small");
        ticks(2);
        run("/chunkmill pause");
        String status = run("/chunkmill status");
        // After two ticks big has completed 64 chunks, matching the default max concurrent of 64;
        // 64 / 15,876 is about 0.40%, shown as 0.4%, and a paused run reports 0 chunks/s and no
        // ETA.
        assertTrue(status.startsWith("ChunkMill run 'big': 64/15,876 chunks (0.4%), 0 chunks/s, ETA --, paused\n"), status);
        assertTrue(status.endsWith("ChunkMill queue: small\n"), status);
    }

    @Test
    void listsAndClearsTheQueue() {
        run("/chunkmill run big");
        run("/chunkmill run small");
        // The same task can be queued twice; queue clear empties only the waiting list and leaves
        // the active big run going.
        run("/chunkmill run small");
        assertEquals("ChunkMill queue: small, small\n", run("/chunkmill queue"));
        run("/chunkmill queue clear");
        assertEquals("ChunkMill queue: empty\n", run("/chunkmill queue"));
        assertTrue(PregenEngine.isRunning());
    }

    @Test
    void throttles() {
        run("/chunkmill run big");
        // Adaptive: nothing is asked for while the average tick is over the target.
        host.server().setAverageTickTimeNanos(31_000_000L);
        ticks(1);
        assertEquals(0, overworld.pendingCount());
        ticks(1);
        // A tick later 64 requests are pending, the default max concurrent.
        assertEquals(64, overworld.pendingCount());
        // Fixed: the set chunks per tick.
        run("/chunkmill settings throttle fixed");
        run("/chunkmill settings chunkspertick 3");
        ticks(1);
        // In fixed mode the pending count is exactly the chunks per tick set, 3, rather than 64.
        assertEquals(3, overworld.pendingCount());
        // Never more in flight than max concurrent.
        run("/chunkmill settings throttle adaptive");
        run("/chunkmill settings maxconcurrent 5");
        for (int i = 0; i < 4; i++) {
            ticks(1);
            // Back in adaptive mode the cap holds at 5 pending on each of four ticks.
            assertEquals(5, overworld.pendingCount());
        }
        run("/chunkmill settings enabled false");
        ticks(2);
        // With the engine disabled, two ticks leave no requests pending.
        assertEquals(0, overworld.pendingCount());
    }
}
