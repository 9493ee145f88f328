package com.mojang.brigadier.tree;

/**
 * Stand-in for Mojang's brigadier, which the server ships, not the real one: only the type, so that the
 * command library's signatures resolve.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
}
