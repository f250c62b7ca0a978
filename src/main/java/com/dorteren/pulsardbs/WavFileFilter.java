package com.dorteren.pulsardbs;

/**
 * Folders and .wav files.
 */
class WavFileFilter extends AllFilesFilter
{
   public WavFileFilter()
   {
      super(".wav");
   }
}
