// Stand-in do Minecraft 1.21.1: a categoria de volume de um som.
package net.minecraft.sounds;

public enum SoundSource { PLAYERS }
