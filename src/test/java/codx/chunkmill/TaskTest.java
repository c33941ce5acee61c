/*
 * Checks the task commands: adding with short dimension and shape names, replacing a task by
 * adding one of the same name, listing, removing, and refusing bad input without touching the
 * saved config.
 */
package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.chunkmill.pregen.PregenEngine;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskTest extends HostTest {

    @BeforeEach
    void startServer() {
        start(false);
    }

    @Test
    void addsReplacesListsAndRemovesTasks() throws IOException {
        // nether becomes minecraft:the_nether and round becomes circle; a radius of 64 blocks
        // around (100,-50) gives 50 chunks.
        assertEquals("ChunkMill added task home — minecraft:the_nether circle @(100,-50) r=64 (50 chunks)\n",
                run("/chunkmill task add home nether round 100 -50 64"));
        // Adding under an existing name replaces the task; rect becomes square, and radius 0 still
        // covers one chunk.
        assertEquals("ChunkMill replaced task home — minecraft:the_end square @(0,0) r=0 (1 chunks)\n",
                run("/chunkmill task add home \"minecraft:the_end\" rect 0 0 0"));
        // A quoted name may hold a space.
        run("/chunkmill task add \"far away\" overworld square 0 0 0");
        assertTrue(config().contains("\"name\": \"far away\""));
        // The list keeps the order tasks were added, with the replaced home still first.
        assertEquals("home — minecraft:the_end square @(0,0) r=0\nfar away — minecraft:overworld square @(0,0) r=0\n",
                run("/chunkmill task list"));
        assertEquals("ChunkMill removed task 'home'\n", run("/chunkmill task remove home"));
        assertEquals("ChunkMill has no task 'home'\n", run("/chunkmill task remove home"));
        assertEquals(1, PregenEngine.getTasks().size());
        assertTrue(!config().contains("\"home\""));
    }

    @Test
    void refusesBadInputAndSavesNothing() throws IOException {
        String saved = config();
        assertEquals("ChunkMill did not add the task: Unknown shape 'hexagon' — use square or circle.\n",
                run("/chunkmill task add t overworld hexagon 0 0 10"));
        assertEquals("ChunkMill did not add the task: Radius must be >= 0.\n",
                run("/chunkmill task add t overworld square 0 0 -1"));
        // A name of only blanks counts as missing.
        assertEquals("ChunkMill did not add the task: Task name is required.\n",
                run("/chunkmill task add \" \" overworld square 0 0 1"));
        // A non-number is stopped by the command parser, so the reply is its error, not the mod's.
        assertTrue(run("/chunkmill task add t overworld square 0 zero 1").startsWith("Expected integer"));
        assertTrue(PregenEngine.getTasks().isEmpty());
        // No refused input reached the file.
        assertEquals(saved, config());
    }
}
