// Stand-in do brigadier (Mojang): a árvore de comandos; lê a linha palavra por palavra, executa o
// comando do nó em que ela termina e lista sugestões. Erro de sintaxe vira CommandSyntaxException.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Percorre as palavras completas; a última, ainda sem espaço depois, fica em remaining. */
    public ParseResults<S> parse(String command, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        int start = 0;
        for (int space = command.indexOf(' '); space >= 0; space = command.indexOf(' ', start)) {
            node = child(node, command.substring(start, space), context);
            start = space + 1;
        }
        return new ParseResults<>(context, node, command.substring(start));
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(command, source);
        Command<S> toRun = child(parse.node(), parse.remaining(), parse.context()).getCommand();
        if (toRun == null) {
            throw new CommandSyntaxException("Comando incompleto: " + command);
        }
        return toRun.run(parse.context());
    }

    public CompletableFuture<List<String>> getCompletionSuggestions(ParseResults<S> parse) throws CommandSyntaxException {
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.remaining());
        for (ArgumentBuilder<S, ?> child : parse.node().getArguments()) {
            child.listSuggestions(parse.context(), builder);
        }
        return builder.buildFuture();
    }

    /** O filho que aceita a palavra; um literal tem a preferência, como no brigadier. */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word, CommandContext<S> context)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof LiteralArgumentBuilder && child.parse(word) != null) {
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            Object value = child.parse(word);
            if (value != null) {
                context.put(child.getName(), value);
                return child;
            }
        }
        throw new CommandSyntaxException("Comando desconhecido ou argumento incorreto: '" + word + "'");
    }
}
