/*
 * Keeps a square border whose size moves linearly over server ticks.
 */
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/**
 * Stand-in server (not the real one): a square world border whose size moves linearly over server ticks.
 */
public class StandInWorldBorder implements WorldBorder {

    public static final double DEFAULT_SIZE = 5.9999968E7;

    private final World world;
    private double centerX;
    private double centerZ;
    private double fromSize = DEFAULT_SIZE;
    private double toSize = DEFAULT_SIZE;
    private long startTick;
    private long ticks;
    private int warningDistance = 5;
    private double damageAmount = 0.2;
    private double damageBuffer = 5;

    public StandInWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public double getSize() {
        long passed = Bukkit.getCurrentTick() - startTick;
        if (passed >= ticks) {
            return toSize;
        }
        return fromSize + (toSize - fromSize) * passed / ticks;
    }

    @Override
    public void setSize(double size) {
        changeSize(size, 0);
    }

    @Override
    public void changeSize(double size, long ticks) {
        this.fromSize = getSize();
        // Out-of-range sizes are clamped here, where Bukkit throws an IllegalArgumentException.
        this.toSize = Math.clamp(size, 1, DEFAULT_SIZE);
        this.startTick = Bukkit.getCurrentTick();
        this.ticks = Math.max(0, ticks);
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public void setCenter(Location center) {
        setCenter(center.getX(), center.getZ());
    }

    @Override
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    @Override
    public void setWarningDistance(int distance) {
        this.warningDistance = distance;
    }

    @Override
    public void setDamageAmount(double damage) {
        this.damageAmount = damage;
    }

    @Override
    public void setDamageBuffer(double blocks) {
        this.damageBuffer = blocks;
    }

    /** Whether the location lies within the border's square. */
    public boolean isInside(Location location) {
        double half = getSize() / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
