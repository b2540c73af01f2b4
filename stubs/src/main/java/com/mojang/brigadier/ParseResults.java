// Stand-in do brigadier (Mojang): até onde uma linha foi lida.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public record ParseResults<S>(CommandContext<S> context, ArgumentBuilder<S, ?> node, String remaining) {
}
