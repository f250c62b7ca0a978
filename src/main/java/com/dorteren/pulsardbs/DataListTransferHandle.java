package com.dorteren.pulsardbs;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags lists of points (DataListTransferable); a drop is taken when it carries such a list.
 */
class DataListTransferHandle extends TransferHandler
{
   public int getSourceActions(JComponent c)
   {
      return MOVE;
   }

   public boolean canImport(TransferHandler.TransferSupport info)
   {
      return info.isDataFlavorSupported(DataListTransferable.X_LIST_FLAVOR);
   }

   public boolean importData(TransferHandler.TransferSupport info)
   {
      return canImport(info);
   }
}
