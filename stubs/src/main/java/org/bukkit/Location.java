package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * Stand-in for the server API type of this name, not the real one: a position with rotation in a world.
 */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public Vector getDirection() {
        double rotX = Math.toRadians(yaw);
        double rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    public Location setDirection(Vector vector) {
        double vx = vector.getX();
        double vz = vector.getZ();
        if (vx == 0 && vz == 0) {
            pitch = vector.getY() > 0 ? -90 : 90;
            return this;
        }
        yaw = (float) Math.toDegrees((Math.atan2(-vx, vz) + 2 * Math.PI) % (2 * Math.PI));
        pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / Math.sqrt(vx * vx + vz * vz)));
        return this;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location add(Vector vector) {
        return add(vector.getX(), vector.getY(), vector.getZ());
    }

    /**
     * The other location's world is ignored here, and in subtract(Location) below; Bukkit throws
     * IllegalArgumentException when the worlds differ.
     */
    public Location add(Location other) {
        return add(other.x, other.y, other.z);
    }

    public Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    public Location subtract(Vector vector) {
        return add(-vector.getX(), -vector.getY(), -vector.getZ());
    }

    public Location subtract(Location other) {
        return add(-other.x, -other.y, -other.z);
    }

    public double distanceSquared(Location other) {
        // Two null worlds pass this check here, while Bukkit throws IllegalArgumentException when
        // either world is null.
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    public Location toBlockLocation() {
        return new Location(world, getBlockX(), getBlockY(), getBlockZ(), yaw, pitch);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Coordinates are compared with == here, so 0.0 equals -0.0 and NaN never matches, unlike
        // Bukkit, which compares their bit patterns.
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
