/*
 * Checks Measure.calculateFirstLevelK, which maps a time t in µs to a sample index at a rate
 * chosen by the signal's length and gives zero when no usable sample is there.
 */
package com.dorteren.pulsardbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeasureTest
{
    @Test
    public void theSampleAtTIsTakenAtTheRateOfTheSignalsLength()
    {
        // Each case yields 0.25 as the magnitude at t over the largest magnitude: 50 / 200 here,
        // 100 / |-400| below, and 1 / 4 for a length that falls back to the 1 ms rate.
        short[] signal = new short[Model007.MEASURE_N_OF_DOTS_1MS];
        signal[77] = -50; // t 10 at 7.714 samples per µs
        signal[1000] = 200;
        assertEquals(0.25f, Measure.calculateFirstLevelK(signal, 10), 1e-6);

        short[] fiveMs = new short[Model007.MEASURE_N_OF_DOTS_5MS];
        fiveMs[45] = 100; // t 10 at 4.5 samples per µs
        fiveMs[3] = -400;
        assertEquals(0.25f, Measure.calculateFirstLevelK(fiveMs, 10), 1e-6);

        short[] unknown = new short[100];
        unknown[77] = 1; // the 1 ms rate
        unknown[0] = 4;
        assertEquals(0.25f, Measure.calculateFirstLevelK(unknown, 10), 1e-6);
    }

    @Test
    public void noSignalATimeOutsideItOrSilenceGiveZero()
    {
        short[] signal = new short[Model007.MEASURE_N_OF_DOTS_1MS];
        assertEquals(0, Measure.calculateFirstLevelK(null, 10), 0);
        assertEquals(0, Measure.calculateFirstLevelK(new short[0], 10), 0);
        assertEquals(0, Measure.calculateFirstLevelK(signal, 10), 0);
        signal[5] = 30;
        assertEquals(0, Measure.calculateFirstLevelK(signal, -1), 0);
        assertEquals(0, Measure.calculateFirstLevelK(signal, 1000), 0);
    }
}
