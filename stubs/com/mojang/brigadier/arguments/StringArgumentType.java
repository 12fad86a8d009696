// Stand-in for Mojang's Brigadier (not served by any registry): word and greedy string arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and {@code _ - . +}. */
    public static StringArgumentType word() { return new StringArgumentType(false); }

    /** The rest of the line. */
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String value = reader.readWhile(greedy ? c -> true : StringReader::isAllowedInUnquotedString);
        // Empty input throws here; Brigadier's returns an empty string.
        if (value.isEmpty()) throw new CommandSyntaxException("Expected string at position " + reader.getCursor());
        return value;
    }
}
