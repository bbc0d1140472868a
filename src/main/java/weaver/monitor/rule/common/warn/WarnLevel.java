package weaver.monitor.rule.common.warn;

/**
 * How serious a warning is.
 */
public enum WarnLevel {
    HIGH, MID, LOW;

    /**
     * The level of its number: 1 high, 2 middle, 3 low.
     */
    public static WarnLevel of(Integer level) {
        if (level == null || level < 1 || level > values().length) {
            throw new IllegalArgumentException("no warn level " + level);
        }
        return values()[level - 1];
    }
}
