// Stand-in for brigadier's CommandSyntaxException, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes a CommandExceptionType and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
