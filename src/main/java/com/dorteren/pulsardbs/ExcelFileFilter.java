package com.dorteren.pulsardbs;

/**
 * Folders and .xls files.
 */
class ExcelFileFilter extends AllFilesFilter
{
   public ExcelFileFilter()
   {
      super(".xls");
   }
}
