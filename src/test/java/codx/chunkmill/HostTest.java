package codx.chunkmill;

import host.StandInHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the mod in the stand-in host as a player would: typed commands, ticks and clicks. Each test
 * starts from no config and no legacy files in the working directory.
 */
abstract class HostTest {
    static final Path CONFIG = Path.of("config", "codxlib.chunkmill.json");

    StandInHost host;

    @BeforeEach
    void removeFiles() throws IOException {
        for (Path path : new Path[] {CONFIG, Path.of("chunkmill.json"), Path.of("ce.json"), Path.of("ce.txt")}) {
            Files.deleteIfExists(path);
        }
    }

    @AfterEach
    void stopHost() {
        stop();
    }

    void start(boolean guest) {
        host = new StandInHost(guest);
        host.start();
    }

    void stop() {
        if (host != null) host.stop();
        host = null;
    }

    void restart() {
        stop();
        start(false);
    }

    String run(String command) {
        return host.command(command);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    int generated() {
        return host.level("minecraft:overworld").getChunkSource().generated().size();
    }

    static String config() throws IOException {
        return Files.readString(CONFIG);
    }
}
