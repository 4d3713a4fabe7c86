package com.sx.sporeaimod;

/**
 * One abstract resolution step of a campaign's unloaded fronts. Strength deltas are zero or
 * negative (losses); control is counted for the campaign's first Mind.
 */
public record WarBackgroundResult(int firstSideStrengthDelta, int secondSideStrengthDelta,
                                  double frontControlDelta, int firstExhaustionDelta, int secondExhaustionDelta) {

    public static WarBackgroundResult none() {
        return new WarBackgroundResult(0, 0, 0.0D, 0, 0);
    }

    public boolean anyChange() {
        return firstSideStrengthDelta != 0 || secondSideStrengthDelta != 0 || frontControlDelta != 0.0D
                || firstExhaustionDelta != 0 || secondExhaustionDelta != 0;
    }
}
