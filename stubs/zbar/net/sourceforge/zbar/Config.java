package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's net.sourceforge.zbar.Config (the scanner's setting names), whose native
 * library cannot load on a JVM. Only the settings the app sets.
 */
public class Config {
    /** Scan stride along x (1 = every column). */
    public static final int X_DENSITY = 0x100;
    /** Scan stride along y (1 = every row). */
    public static final int Y_DENSITY = 0x101;
}
