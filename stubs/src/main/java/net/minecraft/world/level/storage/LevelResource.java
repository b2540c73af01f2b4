// Stand-in do Minecraft 1.21.1: um caminho dentro da pasta do mundo.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {

    public static final LevelResource ROOT = new LevelResource(".");
}
