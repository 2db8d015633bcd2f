// Working replacement for Brigadier: the root of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    public String getName() { return ""; }

    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {
    }
}
