// Stand-in do Minecraft 1.21.1: o que passar o mouse num texto de chat mostra.
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {

    public enum Action { SHOW_TEXT }
}
