/**
 * Fixed product settings.
 */
final class Options {
    // Volume steps clamp at 0 and 100 instead of wrapping round: the menu restarts music only when
    // volume rises from 0 and stops it only when volume falls to 0.
    static boolean isVolumeWrap() {
        // A constant answer that callers branch on at run time.
        return false;
    }
}
