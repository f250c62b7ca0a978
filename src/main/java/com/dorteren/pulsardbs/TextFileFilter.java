package com.dorteren.pulsardbs;

/**
 * Folders and .txt files.
 */
class TextFileFilter extends AllFilesFilter
{
   public TextFileFilter()
   {
      super(".txt");
   }
}
