package codx.chunkmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codx.codxlib.api.ModInfo;
import codx.codxlib.api.UpdateChecker;

import host.StandInHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModLoadTest extends HostTest {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    // The host loads the mod once per process: the first start is the one that logs.
    @BeforeAll
    static void loadOnce() {
        PrintStream err = System.err;
        System.setErr(new PrintStream(LOG, true));
        try {
            StandInHost first = new StandInHost(false);
            first.start();
            first.stop();
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void loadsFromItsEntrypoints() {
        assertTrue(LOG.toString().contains("ChunkMill loaded on Fabric"), LOG.toString());
        start(false);
        // Commands are registered, and the menu channels and client are installed.
        assertTrue(run("/chunkmill status").contains("no active run"));
        run("/chunkmill menu");
        assertEquals("ChunkMill", Minecraft.getInstance().screen.getTitle().getString());
        // The tick hook drives the engine.
        run("/chunkmill task add t overworld square 0 0 0");
        run("/chunkmill run t");
        ticks(2);
        assertEquals(1, generated());
    }

    @Test
    void registersTheUpdateCheck() {
        ModInfo mod = UpdateChecker.registered().get(0);
        assertEquals("chunkmill", mod.modId());
        assertEquals("1.0.0", mod.version());
    }
}
