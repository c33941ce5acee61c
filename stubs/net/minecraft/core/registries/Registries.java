// Stand-in for the game's registry keys: only the dimension registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION =
            new ResourceKey<>(Identifier.parse("root"), Identifier.parse("dimension"));

    private Registries() {}
}
