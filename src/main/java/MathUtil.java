/**
 * Integer helpers: percentage scaling, square roots found by recursive binary search and rounded
 * to the nearest integer, the same search on 10-bit fixed-point numbers, and a count of
 * significant bits.
 */
public final class MathUtil {
    public static int percentOf(int value, int percent) {
        // Truncates: percentOf(7, 50) is 350 / 100 = 3.
        return value * percent / 100;
    }
    // Integer square root by binary search between low and high
    public static int searchSqrt(int target, int low, int high) {
        int mid;
        long square;
        // mid is low plus half the gap, and squares use long so large ints do not overflow;
        // searchSqrt(10, 0, 10) tries 5, 2, 3 and 4, then returns 3 because 9 is nearer 10 than
        // 16.
        if ((square = (long) (mid = (high - low >> 1) + low) * (long) mid) > (long) target) {
            if (low < mid - 1) {
                return searchSqrt(target, low, mid);
            }
            return Math.abs((long) low * (long) low - (long) target) < Math.abs(square - (long) target) ? low : mid;
        }
        if (square < (long) target) {
            if (mid < high - 1) {
                return searchSqrt(target, mid, high);
            }
            return Math.abs((long) high * (long) high - (long) target) < Math.abs(square - (long) target) ? high : mid;
        }
        return mid;
    }
    // Same search on fixed-point values with 10 fractional bits
    private static int searchSqrtFixed(int target, int low, int high) {
        int mid;
        long square;
        if ((square = (long) (mid = (high - low >> 1) + low) * (long) mid >> 10) > target) {
            if (low < mid - 1) {
                return searchSqrtFixed(target, low, mid);
            }
            return Math.abs(((long) low * (long) low >> 10) - (long) target) < Math.abs(square - target) ? low : mid;
        }
        if (square < target) {
            if (mid < high - 1) {
                return searchSqrtFixed(target, mid, high);
            }
            return Math.abs(((long) high * (long) high >> 10) - (long) target) < Math.abs(square - target) ? high : mid;
        }
        return mid;
    }
    public static int fixedSqrt(int value) {
        // 1024 stands for 1.0, and the root lies between the value and 1.0: 4096 (4.0) gives 2048,
        // and 256 (0.25) gives 512.
        if (value > 1024) {
            return searchSqrtFixed(value, 0, value);
        }
        return searchSqrtFixed(value, value, 1024);
    }
    public static int bitLength(int value) {
        int count = 0;
        // Zero and negative values give 0; 5 (binary 101) gives 3.
        while (value > 0) {
            count++;
            value >>= 1;
        }
        return count;
    }
}
