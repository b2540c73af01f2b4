// Stand-in do Minecraft 1.21.1: o que um clique num texto de chat faz.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {

    public enum Action { RUN_COMMAND }
}
