// Working replacement for Brigadier: the built-in parse errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static final SimpleCommandExceptionType READEREXPECTEDSTARTOFQUOTE = new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType READEREXPECTEDENDOFQUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final SimpleCommandExceptionType READEREXPECTEDINT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType READEREXPECTEDLONG = new SimpleCommandExceptionType(new LiteralMessage("Expected long"));
    private static final SimpleCommandExceptionType READEREXPECTEDDOUBLE = new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
    private static final SimpleCommandExceptionType READEREXPECTEDFLOAT = new SimpleCommandExceptionType(new LiteralMessage("Expected float"));
    private static final SimpleCommandExceptionType READEREXPECTEDBOOL = new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNCOMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType DISPATCHEREXPECTEDARGUMENTSEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private static final DynamicCommandExceptionType READERINVALIDESCAPE = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid escape sequence '%s' in quoted string", a)));
    private static final DynamicCommandExceptionType READERINVALIDINT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid integer '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDLONG = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid long '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDDOUBLE = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid double '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDFLOAT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid float '%s'", a)));
    private static final DynamicCommandExceptionType READERINVALIDBOOL = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Invalid bool, expected true or false but found '%s'", a)));
    private static final DynamicCommandExceptionType READEREXPECTEDSYMBOL = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Expected '%s'", a)));
    private static final DynamicCommandExceptionType LITERALINCORRECT = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Expected literal %s", a)));
    private static final DynamicCommandExceptionType DISPATCHERPARSEEXCEPTION = new DynamicCommandExceptionType(a -> new LiteralMessage(String.format("Could not parse command: %s", a)));
    private static final Dynamic2CommandExceptionType INTEGERTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Integer must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType INTEGERTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Integer must not be more than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType LONGTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Long must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType LONGTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Long must not be more than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType FLOATTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Float must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType FLOATTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Float must not be more than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType DOUBLETOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Double must not be less than %2$s, found %1$s", a, b)));
    private static final Dynamic2CommandExceptionType DOUBLETOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format("Double must not be more than %2$s, found %1$s", a, b)));

    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READEREXPECTEDSTARTOFQUOTE; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READEREXPECTEDENDOFQUOTE; }
    public SimpleCommandExceptionType readerExpectedInt() { return READEREXPECTEDINT; }
    public SimpleCommandExceptionType readerExpectedLong() { return READEREXPECTEDLONG; }
    public SimpleCommandExceptionType readerExpectedDouble() { return READEREXPECTEDDOUBLE; }
    public SimpleCommandExceptionType readerExpectedFloat() { return READEREXPECTEDFLOAT; }
    public SimpleCommandExceptionType readerExpectedBool() { return READEREXPECTEDBOOL; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHERUNKNOWNCOMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHERUNKNOWNARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHEREXPECTEDARGUMENTSEPARATOR; }
    public DynamicCommandExceptionType readerInvalidEscape() { return READERINVALIDESCAPE; }
    public DynamicCommandExceptionType readerInvalidInt() { return READERINVALIDINT; }
    public DynamicCommandExceptionType readerInvalidLong() { return READERINVALIDLONG; }
    public DynamicCommandExceptionType readerInvalidDouble() { return READERINVALIDDOUBLE; }
    public DynamicCommandExceptionType readerInvalidFloat() { return READERINVALIDFLOAT; }
    public DynamicCommandExceptionType readerInvalidBool() { return READERINVALIDBOOL; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return READEREXPECTEDSYMBOL; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERALINCORRECT; }
    public DynamicCommandExceptionType dispatcherParseException() { return DISPATCHERPARSEEXCEPTION; }
    public Dynamic2CommandExceptionType integerTooLow() { return INTEGERTOOLOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGERTOOHIGH; }
    public Dynamic2CommandExceptionType longTooLow() { return LONGTOOLOW; }
    public Dynamic2CommandExceptionType longTooHigh() { return LONGTOOHIGH; }
    public Dynamic2CommandExceptionType floatTooLow() { return FLOATTOOLOW; }
    public Dynamic2CommandExceptionType floatTooHigh() { return FLOATTOOHIGH; }
    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLETOOLOW; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLETOOHIGH; }
}
