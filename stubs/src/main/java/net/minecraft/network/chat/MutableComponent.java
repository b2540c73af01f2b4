// Stand-in do Minecraft 1.21.1: um texto de chat com estilo e partes anexadas.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(style -> style.withColor(format));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** O texto como o cliente mostra; o comando de um clique vem entre chaves. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(text);
        if (style.clickEvent() != null) {
            out.append('{').append(style.clickEvent().value()).append('}');
        }
        siblings.forEach(out::append);
        return out.toString();
    }
}
