package org.bukkit.attribute;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface AttributeInstance {

    void setBaseValue(double value);

    double getValue();
}
