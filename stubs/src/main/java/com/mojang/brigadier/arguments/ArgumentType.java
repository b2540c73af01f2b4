// Stand-in do brigadier (Mojang): o tipo de um argumento, que lê uma palavra.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    T parse(String word) throws CommandSyntaxException;
}
