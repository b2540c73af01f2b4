// Stand-in do brigadier (Mojang): erro de sintaxe de um comando.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
