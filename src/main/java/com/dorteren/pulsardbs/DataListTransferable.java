package com.dorteren.pulsardbs;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

/**
 * A list of Data.XiItem points dragged between the tables of the program. The flavor is local to
 * the JVM, so the drop gets the points themselves, not a serialized copy.
 */
class DataListTransferable implements Transferable
{
   public static final DataFlavor X_LIST_FLAVOR = new DataFlavor(
      DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.ArrayList", "X list");

   private ArrayList list;

   public DataListTransferable(ArrayList list)
   {
      this.list = list;
   }

   public DataFlavor[] getTransferDataFlavors()
   {
      return new DataFlavor[]{X_LIST_FLAVOR};
   }

   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      return X_LIST_FLAVOR.equals(flavor);
   }

   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
   {
      if(!isDataFlavorSupported(flavor))
      {
         throw new UnsupportedFlavorException(flavor);
      }
      return list;
   }
}
