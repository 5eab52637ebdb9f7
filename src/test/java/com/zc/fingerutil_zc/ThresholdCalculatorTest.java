/*
 * Checks that computeThreshold gives 0 for null or empty input, and 60, the top of the dark group
 * 20, 40, 60, for the mixed samples.
 */
package com.zc.fingerutil_zc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ThresholdCalculatorTest {
    @Test
    public void thresholdIsTheLargestValueOfTheDarkCluster() {
        assertEquals(0, ThresholdCalculator.computeThreshold(null));
        assertEquals(0, ThresholdCalculator.computeThreshold(new int[0]));
        assertEquals(60, ThresholdCalculator.computeThreshold(new int[]{20, 200, 40, 230, 60, 250, 180}));
    }
}
