// Working replacement for Brigadier: the built-in parse errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Holds sixteen of Brigadier's built-in error types as shared static instances, each returned by
 * its own accessor. Brigadier also has error types for longs, doubles, a missing opening quote, an
 * expected symbol and dispatcher parse errors. This stub lacks those, so code that calls them will
 * not compile against it.
 */
public class BuiltInExceptions {
    private static final SimpleCommandExceptionType READEREXPECTEDENDOFQUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final SimpleCommandExceptionType READEREXPECTEDINT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType READEREXPECTEDFLOAT = new SimpleCommandExceptionType(new LiteralMessage("Expected float"));
    private static final SimpleCommandExceptionType READEREXPECTEDBOOL = new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNCOMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType DISPATCHEREXPECTEDARGUMENTSEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private static final DynamicCommandExceptionType READERINVALIDESCAPE = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid escape sequence '%s' in quoted string", a)));
    private static final DynamicCommandExceptionType READERINVALIDINT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid integer '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDFLOAT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid float '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDBOOL = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid bool, expected true or false but found '%s'", a)));
    private static final DynamicCommandExceptionType LITERALINCORRECT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Expected literal %s", a)));
    private static final Dynamic2CommandExceptionType INTEGERTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Integer must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType INTEGERTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Integer must not be more than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType FLOATTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Float must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType FLOATTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Float must not be more than %2$s, found %1$s", a, b)));

    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READEREXPECTEDENDOFQUOTE; }
    public SimpleCommandExceptionType readerExpectedInt() { return READEREXPECTEDINT; }
    public SimpleCommandExceptionType readerExpectedFloat() { return READEREXPECTEDFLOAT; }
    public SimpleCommandExceptionType readerExpectedBool() { return READEREXPECTEDBOOL; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHERUNKNOWNCOMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHERUNKNOWNARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHEREXPECTEDARGUMENTSEPARATOR; }
    public DynamicCommandExceptionType readerInvalidEscape() { return READERINVALIDESCAPE; }
    public DynamicCommandExceptionType readerInvalidInt() { return READERINVALIDINT; }
    public DynamicCommandExceptionType readerInvalidFloat() { return READERINVALIDFLOAT; }
    public DynamicCommandExceptionType readerInvalidBool() { return READERINVALIDBOOL; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERALINCORRECT; }
    public Dynamic2CommandExceptionType integerTooLow() { return INTEGERTOOLOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGERTOOHIGH; }
    public Dynamic2CommandExceptionType floatTooLow() { return FLOATTOOLOW; }
    public Dynamic2CommandExceptionType floatTooHigh() { return FLOATTOOHIGH; }
}
