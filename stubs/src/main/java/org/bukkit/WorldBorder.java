package org.bukkit;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface WorldBorder {

    double getSize();

    void setSize(double size);

    void changeSize(double size, long ticks);

    Location getCenter();

    void setCenter(Location center);

    void setCenter(double x, double z);

    void setWarningDistance(int distance);

    void setDamageAmount(double damage);

    void setDamageBuffer(double blocks);
}
