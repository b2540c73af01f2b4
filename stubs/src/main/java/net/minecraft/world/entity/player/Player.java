// Stand-in do Minecraft 1.21.1: um jogador (o perfil dele).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(gameProfile.getId(), level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
