// Stand-in do Minecraft 1.21.1: o estilo de um texto de chat.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only four fields; Minecraft's Style also has italic, underline, font and more.
 */
public record Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }
}
