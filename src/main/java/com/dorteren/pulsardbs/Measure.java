package com.dorteren.pulsardbs;

/**
 * Values worked out from a recorded signal.
 */
class Measure
{
   /**
    * The first-level K of a signal at time t (µs): the magnitude of the sample at t over the
    * largest magnitude in the signal. The sampling rate is that of the measure duration whose dot
    * count is the signal's length, else the 1 ms rate. 0 for no signal, a time outside it or an
    * all-zero signal.
    */
   public static float calculateFirstLevelK(short[] signal, float t)
   {
      if(signal == null || signal.length == 0)
      {
         return 0;
      }
      float dotsPerMcs = Model007.getDotsPerMcs(-1);
      for(int duration = Model007.MEASURE_DURATION_1MS; duration <= Model007.MEASURE_DURATION_20MS; duration++)
      {
         if(Model007.getNofDots(duration) == signal.length)
         {
            dotsPerMcs = Model007.getDotsPerMcs(duration);
            break;
         }
      }
      int index = Math.round(t * dotsPerMcs);
      if(index < 0 || index >= signal.length)
      {
         return 0;
      }
      int max = 0;
      for(int i = 0; i < signal.length; i++)
      {
         max = Math.max(max, Math.abs(signal[i]));
      }
      return max == 0 ? 0 : (float)Math.abs(signal[index]) / max;
   }
}
