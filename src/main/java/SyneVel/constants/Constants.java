/*
 * Holds shared int and boolean compile-time constants; callers inline these values, so any change
 * needs recompiling every class that reads them.
 */
package SyneVel.constants;

public class Constants {
    public static final int ONE = 1;
    public static final boolean FLAG_A = false;
    public static final int NEG_SIX = -6;
    public static final int NEG_SEVEN = -7;
    public static final int ZERO_A = 0;
    public static final int ZERO_B = 0;
    public static final boolean FLAG_B = false;
    public static final boolean FLAG_C = false;
}
