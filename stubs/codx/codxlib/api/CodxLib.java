// Stand-in for the maker's library entry: the config folder and a mod's version from its
// fabric.mod.json.
package codx.codxlib.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

public final class CodxLib {
    private CodxLib() {}

    public static Path configDir() {
        return Path.of("config");
    }

    public static String version(String modId) {
        try {
            for (URL url : Collections.list(CodxLib.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (modId.equals(mod.get("id").getAsString())) {
                        return mod.get("version").getAsString();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "0.0.0";
    }
}
