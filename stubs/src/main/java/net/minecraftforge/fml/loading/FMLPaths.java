// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLPaths (host, not served here): the game and config directories.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Paths.get("").toAbsolutePath();

    /** The host sets the game directory; by default it is the working directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
