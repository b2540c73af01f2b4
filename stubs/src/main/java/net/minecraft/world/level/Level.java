// Stand-in do Minecraft 1.21.1: um mundo.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public abstract class Level {

    public abstract MinecraftServer getServer();
}
