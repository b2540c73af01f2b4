// Stand-in do Minecraft 1.21.1: quem executa um comando (aqui, sempre um jogador).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {

    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public MinecraftServer getServer() {
        return player.getServer();
    }

    /**
     * Never throws here. Minecraft's version throws for a non-player source.
     */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        return player;
    }
}
