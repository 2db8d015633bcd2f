// Working replacement for Brigadier: a tree node matched by a span of the command text.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
}
