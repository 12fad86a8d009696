// Stand-in for Mojang's Brigadier (not served by any registry): input a command cannot take.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
