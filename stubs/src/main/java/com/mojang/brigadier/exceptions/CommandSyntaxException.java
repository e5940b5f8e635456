// Stand-in for brigadier's CommandSyntaxException: thrown by the SNBT reader on text it can't parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
