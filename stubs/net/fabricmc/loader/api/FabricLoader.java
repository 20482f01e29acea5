// Stand-in for Fabric Loader: the game folder and the environment (a dedicated server here).
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final EnvType environment;

    private FabricLoader(Path gameDir, EnvType environment) {
        this.gameDir = gameDir;
        this.environment = environment;
    }

    /** Set by the host before it loads any mod. */
    public static void setup(Path gameDir, EnvType environment) {
        instance = new FabricLoader(gameDir.toAbsolutePath(), environment);
    }

    public static FabricLoader getInstance() { return instance; }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public EnvType getEnvironmentType() { return environment; }
}
