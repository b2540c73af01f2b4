// Stand-in do Minecraft 1.21.1: um jogador no servidor. O que o cliente dele receberia (chat,
// action bar, sons, pacotes de emote) fica guardado em received, na ordem, para o host mostrar.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public final List<String> received = new ArrayList<>();
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(server.overworld(), gameProfile);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        received.add(message.toString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        received.add(actionBar ? "[barra] " + message : message.toString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        received.add("[som] " + sound.location());
    }
}
