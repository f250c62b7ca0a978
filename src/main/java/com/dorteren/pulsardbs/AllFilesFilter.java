package com.dorteren.pulsardbs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for every file; the subclasses keep folders and files with their extension.
 */
class AllFilesFilter extends FileFilter
{
   private String description = "";
   private String extension = null;

   public AllFilesFilter()
   {
   }

   protected AllFilesFilter(String extension)
   {
      this.extension = extension;
   }

   public boolean accept(File f)
   {
      return extension == null || f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }
}
