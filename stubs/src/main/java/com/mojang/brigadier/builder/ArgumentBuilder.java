package com.mojang.brigadier.builder;

/**
 * Stand-in for Mojang's brigadier, which the server ships, not the real one: only the type, so that the
 * command library's signatures resolve.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
