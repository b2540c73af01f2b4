// Stand-in do carregador do NeoForge (FML): as pastas do jogo, relativas à pasta do servidor.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        gameDir = root;
    }

    public Path get() {
        return gameDir.toAbsolutePath().resolve(relative);
    }
}
