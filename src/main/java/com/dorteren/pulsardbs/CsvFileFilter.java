package com.dorteren.pulsardbs;

/**
 * Folders and .csv files.
 */
class CsvFileFilter extends AllFilesFilter
{
   public CsvFileFilter()
   {
      super(".csv");
   }
}
