// Stand-in for the maker's JSON config: config/codxlib.<modId>.json, read with Gson when it exists,
// else the defaults, written at once.
package codx.codxlib.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

public final class JsonConfig<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;
    private T value;

    private JsonConfig(Path path, T value) {
        this.path = path;
        this.value = value;
    }

    public static <T> JsonConfig<T> forMod(String modId, Class<T> type, Supplier<T> defaults) {
        Path path = CodxLib.configDir().resolve("codxlib." + modId + ".json");
        try {
            if (Files.exists(path)) {
                return new JsonConfig<>(path, GSON.fromJson(Files.readString(path), type));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonConfig<T> config = new JsonConfig<>(path, defaults.get());
        config.save();
        return config;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public void save() {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
