// Stand-in do Minecraft 1.21.1: as cores de chat que o mod usa.
package net.minecraft;

public enum ChatFormatting { AQUA, GRAY, GREEN, RED }
