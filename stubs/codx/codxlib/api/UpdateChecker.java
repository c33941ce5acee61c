// Stand-in for the maker's update checker: the update service can't be reached, so it only records
// the mods registered and checks nothing.
package codx.codxlib.api;

import java.util.ArrayList;
import java.util.List;

public final class UpdateChecker {
    private static final List<ModInfo> REGISTERED = new ArrayList<>();

    private UpdateChecker() {}

    public static void register(ModInfo mod) {
        REGISTERED.add(mod);
    }

    public static List<ModInfo> registered() {
        return REGISTERED;
    }
}
