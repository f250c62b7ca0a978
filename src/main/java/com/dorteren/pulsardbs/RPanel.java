/*
 * Shows the records of Global.query.rList and lets the user browse them, annotate them, edit their
 * points and move points between them. Selecting a row in the record table makes that record the
 * current item. The current item drives the point table, the comment area and both chart panels,
 * and a first-level edit recomputes the selected point from a new value of t. Drag and drop copies
 * or moves points between records, replacing the target's points that fall in the dropped h1
 * range. Each user change ends in changed(), which forwards to the Changeable given to
 * setOnChange; units and language changes only repaint, so the selection survives.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * currentItem is the only record whose points and comments are shown, and setCurrentItem is the
 * only place that assigns it.
 */
class RPanel extends JPanel
{
   public RPanel()
   {
      super();
      // The saved index is read first because building and relabelling the combo box can fire its
      // action listener, which writes Global.rUnits. setSelectedIndex then puts the saved value back.
      int rUnits = Global.rUnits;
      createPanel();
      languageChanged();
      unitsComboBox.setSelectedIndex(rUnits);
      // The listener is stored in Global.rFirstLevelEditListener, so any caller of its edited
      // method reaches firstLevelEdited with the new value; getWhat answers Global.R as the kind
      // of data it handles.
      Global.rFirstLevelEditListener = new FirstLevelEditListener()
      {
          public int getWhat()
          {
              return Global.R;
          }
          public void edited(ActionEvent actionEvent, double t)
          {
              firstLevelEdited(actionEvent, t);
          }
      };
   }
   
   public SerieChartPanel getSerieChartPanel()
   {
       return this.serieChartPanel;
   }
   
   /**
    * Places the three top-level areas, then builds each one; the child builders follow the same
    * pattern down the nesting shown by the indented fields.
    */
   private void createPanel()
   {
      JPanel panel = this;

      panel.setLayout(new BorderLayout());
      panel.add(this.navigatorPanel, BorderLayout.SOUTH);
      panel.add(this.toolBar, BorderLayout.NORTH);
      panel.add(this.splitPane0, BorderLayout.CENTER);

      createNavigatorPanel();
      createToolBar();
      createSplitPane0();
   }
   
   private void createNavigatorPanel()
   {
      JPanel panel = this.navigatorPanel;

      panel.setLayout(new BorderLayout());
      panel.add(this.navigator, BorderLayout.WEST);

      createNavigator();
   }
   private void createNavigator()
   {
      BzNavigator navigator = this.navigator;

      navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
      navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
      navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
      navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));

      navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));

      navigator.addFirstButtonActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            navigatorFirstButton_actionPerformed(e);
         }
      });

      navigator.addPriorButtonActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            navigatorPriorButton_actionPerformed(e);
         }
      });

      navigator.addNextButtonActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            navigatorNextButton_actionPerformed(e);
         }
      });

      navigator.addLastButtonActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            navigatorLastButton_actionPerformed(e);
         }
      });

      navigator.addDeleteButtonActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            navigatorDeleteButton_actionPerformed(e);
         }
      });

   }
   /**
    * Looks the image up under /resources on the class path; any exception while loading is
    * swallowed and null is returned, so that button simply gets no icon.
    */
   private Icon loadIcon(String name)
   {
      ImageIcon icon = null;

      try
      {
         icon = new ImageIcon(getClass().getResource("/resources/"+name));
      }
      catch (Exception ex)
      {
      }

      return icon;
   }
   
   private void createToolBar()
   {
      JPanel toolbar = this.toolBar;

      toolbar.setLayout(new BoxLayout(toolbar,BoxLayout.X_AXIS));

      // The glue pushes the units label and box to the right edge of the toolbar.
      toolbar.add(Box.createGlue());
      toolbar.add(this.unitsLabel);
      toolbar.add(Box.createHorizontalStrut(4));
      toolbar.add(this.unitsComboBox);

      createUnitsComboBox();
   }
   private void createUnitsComboBox()
   {
      JComboBox combobox = this.unitsComboBox;
      // The width is fixed at 100 and the preferred height is kept; the maximum size is set too,
      // so the BoxLayout toolbar does not stretch the box.
      Dimension dimension = combobox.getPreferredSize();

      dimension.width = 100;
      combobox.setPreferredSize(dimension);
      combobox.setMaximumSize(dimension);

      // Three blank entries hold the places of the three unit choices until languageChanged puts
      // in their texts; the listener is added after them, so these additions fire no action.
      combobox.addItem("");
      combobox.addItem("");
      combobox.addItem("");

      combobox.setRenderer(new IndexedTextComboBoxRenderer());

      combobox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            unitsComboBox_actionPerformed(e);
         }
      });
   }
   /**
    * Only a repaint is done here; the point table shows the x value through Global.rToStr with the
    * current units. A full table change would drop the selected record.
    */
   private void unitsComboBox_actionPerformed(ActionEvent e)
   {
      // The index is stored as it is; it is -1 while languageChanged has emptied the box, until
      // that method reselects the saved index.
      Global.rUnits = this.unitsComboBox.getSelectedIndex();

      this.xTable.repaint();
      this.xiTable.repaint();
   }
   
   private void createSplitPane0()
   {
      JSplitPane splitPane = this.splitPane0;

      splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      splitPane.setDividerLocation(0.5);
      // An equal resize weight gives each side half of any extra width.
      splitPane.setResizeWeight(0.5);
      splitPane.setOneTouchExpandable(true);
      splitPane.setLeftComponent(this.splitPane1);
      splitPane.setRightComponent(this.splitPane2);

      createSplitPane1();
      createSplitPane2();
   }
   private void createSplitPane1()
   {
      JSplitPane splitPane = this.splitPane1;

      splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      // The record table gets three quarters of the height and the comment area gets the rest.
      splitPane.setResizeWeight(0.75);
      splitPane.setDividerLocation(0.75);
      splitPane.setOneTouchExpandable(true);
      splitPane.setBorder(null);
      splitPane.setTopComponent(this.xScrollPane);
      splitPane.setBottomComponent(this.commentsPanel);

      createXScrollPane();
      createCommentsPanel();
   }
   private void createXScrollPane()
   {
      JScrollPane scrollPane = this.xScrollPane;

      scrollPane.setViewportView(this.xTable);

      createXTable();
   }
   private void createXTable()
   {
      JTable table = this.xTable;

      table.setModel(this.xTableModel);
      // Columns keep their preferred widths and scroll horizontally instead of shrinking to fit.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Dragging a record exports all of its points through XTableTransferHandle.
      table.setDragEnabled(true);
      table.setTransferHandler(new XTableTransferHandle());

      TableColumnModel tableColumnModel = table.getColumnModel();
      // One width for each of XTableModel's seven columns, in model order; view order matches it
      // at build time.
      int[] columnWidth = new int[]{80,80,60,120,140,60,80};
      for(int i=0;i<columnWidth.length;i++)
      {
         tableColumnModel.getColumn(i).setPreferredWidth(columnWidth[i]);
      }

      DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
      renderer.setHorizontalAlignment(JLabel.RIGHT);
      // Column 3, the material name, keeps the default left alignment; the other columns are right
      // aligned.
      int[] columnUseRenderer = new int[]{0,1,2,4,5,6};
      for(int i=0;i<columnUseRenderer.length;i++)
      {
         tableColumnModel.getColumn(columnUseRenderer[i]).setCellRenderer(renderer);
      }

      table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            xTableSelectionModel_valueChanged(e);
         }
      });
   }
   private void createSplitPane2()
   {
      JSplitPane splitPane = this.splitPane2;

      splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      splitPane.setOneTouchExpandable(true);
      splitPane.setResizeWeight(0.5);
      splitPane.setLeftComponent(this.splitPane3);
      splitPane.setRightComponent(this.serieChartPanel);

      createSplitPane3();
   }
   private void createSplitPane3()
   {
      JSplitPane splitPane = this.splitPane3;

      splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      splitPane.setOneTouchExpandable(true);
      // The point table gets a quarter of any extra height and the signal chart gets the rest.
      splitPane.setResizeWeight(0.25);
      splitPane.setTopComponent(this.xiScrollPane);
      splitPane.setBottomComponent(this.signalChartPanel);

      createXiScrollPane();
      createSignalChartPanel();
   }
   private void createXiScrollPane()
   {
      JScrollPane scrollPane = this.xiScrollPane;

      scrollPane.setViewportView(this.xiTable);

      createXiTable();
   }
   private void createXiTable()
   {
      JTable table = this.xiTable;

      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setModel(this.xiTableModel);
      // Single-interval selection lets a drag take a contiguous run of points, from the minimum to
      // the maximum selected row.
      table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
      table.setDragEnabled(true);
      table.setTransferHandler(new XiTableTransferHandle());

      // Ten widths, one for each column of XiTableModel.
      int[] columnWidth = new int[]{40,60,60,60,60,60,60,60,60,60};

      TableColumnModel tableColumnModel = table.getColumnModel();
      for(int i=0;i<columnWidth.length;i++)
      {
         tableColumnModel.getColumn(i).setPreferredWidth(columnWidth[i]);
      }

      // Column 6 is left out because it gets the chart renderer below; one renderer object serves
      // the other columns, so setting its alignment after assigning it still applies to all of
      // them.
      int[] columnUseRenderer = new int[]{0,1,2,3,4,5,7,8,9};

      XiTableCellRenderer renderer = new XiTableCellRenderer();
      for(int i=0;i<columnUseRenderer.length;i++)
      {
         tableColumnModel.getColumn(columnUseRenderer[i]).setCellRenderer(renderer);
      }
      renderer.setHorizontalAlignment(JLabel.RIGHT);

      XiTableChartCellRenderer chartRenderer = new XiTableChartCellRenderer();
      // Column 6 carries the point's value as a percentage of the largest in the list, so it is
      // drawn by its own renderer.
      tableColumnModel.getColumn(6).setCellRenderer(chartRenderer);

      table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            xiTableSelectionModel_valueChanged(e);
         }
      });

   }
   private void createSignalChartPanel()
   {
   }
   private void createCommentsPanel()
   {
      JPanel panel = this.commentsPanel;

      panel.setLayout(new BorderLayout());
      panel.add(this.commentsLabel,BorderLayout.NORTH);
      panel.add(this.commentsScrollPane,BorderLayout.CENTER);

      createCommentsScrollPane();
   }
   private void createCommentsScrollPane()
   {
      JScrollPane scrollPane = this.commentsScrollPane;

      scrollPane.setViewportView(this.commentsTextArea);

      createCommentsTextArea();
   }
   private void createCommentsTextArea()
   {
      JTextArea textArea = this.commentsTextArea;

      textArea.setLineWrap(false);
      // Every insertion, removal or attribute change counts as an edit; setCurrentItem detaches
      // onChange while it loads text, so loading a record is not counted.
      textArea.getDocument().addDocumentListener(new DocumentListener()
      {
         public void changedUpdate(DocumentEvent e)
         {
            commentsTextArea_changeUpdate(e);
         }
         public void removeUpdate(DocumentEvent e)
         {
            commentsTextArea_removeUpdate(e);
         }
         public void insertUpdate(DocumentEvent e)
         {
            commentsTextArea_insertUpdate(e);
         }
      });
   }
   private void commentsTextArea_changeUpdate(DocumentEvent e)
   {
      changed();
   }
   private void commentsTextArea_removeUpdate(DocumentEvent e)
   {
      changed();
   }
   private void commentsTextArea_insertUpdate(DocumentEvent e)
   {
      changed();
   }

   /**
    * Deletes every record of the current query result, not only the selected one: each record's
    * point ids are queued in Global.data.deletedRecordList and the record is dropped, by identity,
    * from Global.data.rList. Nothing happens without a current item. If none of the records is
    * found in Global.data.rList, the query list is kept and no change is reported, though the ids
    * are already queued.
    */
   public void delete()
   {
      if(this.currentItem == null)
      {
         return;
      }

      boolean removed = false;

      // The loop walks from the end; the inner break stops at the first identical entry.
      for(int i=Global.query.rList.getCount()-1;i>=0;i--)
      {
         Data.Item item = Global.query.rList.getItem(i);
         for(int j=((Data.XItem)item).xiList.getCount()-1;j>=0;j--)
         {
            Data.DbRecord rec = new Data.DbRecord();
            rec.id = ((Data.XItem)item).xiList.getItem(j).recordId;
            Global.data.deletedRecordList.addItem(rec);
         }
         for(int j=Global.data.rList.getCount()-1;j>=0;j--)
         {
            Data.Item item1 = Global.data.rList.getItem(j);
            if(item1 == item)
            {
               Global.data.rList.remove(j--);
               removed = true;
               break;
            }
         }
      }

      if(!removed)
      {
         return;
      }

      // The query list is emptied only after the loop because the loop reads it; the full table
      // change then empties the record table and clears its selection.
      Global.query.rList.clear();
      this.xTable.tableChanged(new TableModelEvent(this.xTableModel));
      changed();
   }
   
   /**
    * onChange may be null, either because it was never set or because setCurrentItem has detached
    * it.
    */
   private void changed()
   {
      if(this.onChange != null)
      {
         this.onChange.changed();
      }
   }
   public void setOnChange(Changeable onChange)
   {
      this.onChange = onChange;
   }
   private void navigatorFirstButton_actionPerformed(ActionEvent e)
   {
      gotoFirstRecord();
   }
   private void navigatorPriorButton_actionPerformed(ActionEvent e)
   {
      // With row 3 selected, index becomes 2 and row 2 is chosen; at row 0, or with no selection
      // (-1), the test holds and nothing moves.
      int index = this.xTable.getSelectionModel().getMinSelectionIndex();

      if(index-- <= 0)
      {
      }
      else
      {
         this.xTable.getSelectionModel().setSelectionInterval(index, index);
      }
   }
   private void navigatorNextButton_actionPerformed(ActionEvent e)
   {
      // No selection gives -1, so Next selects row 0 when rows exist; at the last row the
      // incremented index equals the count and nothing happens.
      int index = this.xTable.getSelectionModel().getMinSelectionIndex();

      index++;
      if(index < Global.query.rList.getCount())
      {
         this.xTable.getSelectionModel().setSelectionInterval(index, index);
      }
   }
   private void navigatorLastButton_actionPerformed(ActionEvent e)
   {
      gotoLastRecord();
   }
   private void navigatorDeleteButton_actionPerformed(ActionEvent e)
   {
      // Any exception in the steps below ends the action with no further effect; steps already
      // done stay done.
      int index = this.xTable.getSelectionModel().getMinSelectionIndex();

      try
      {
         Data.Item item = Global.query.rList.getItem(index);
         // The ids are queued first: removing the record by index empties its point list.
         if(item != null)
         {
            for(int j=((Data.XItem)item).xiList.getCount()-1;j>=0;j--)
            {
               Data.DbRecord rec = new Data.DbRecord();
               rec.id = ((Data.XItem)item).xiList.getItem(j).recordId;
               Global.data.deletedRecordList.addItem(rec);
            }
         }
         // The record leaves the query list by index and the full data list by object.
         Global.query.rList.remove(index);
         Global.data.rList.remove(item);

         // The full table change clears the selection, and the selection listener then sets the
         // current item to null, storing the comment text into the removed record; the reselection
         // below picks the next current item.
         dataChanged();

         // Keeps the row position where possible: deleting row 2 of 3 leaves 2 rows, index 2
         // equals the count and row 1 is selected; deleting the only row gives -1 and clears the
         // current item.
         if(index == Global.query.rList.getCount())
         {
            index--;
         }
         if(index < 0)
         {
            setCurrentItem(null);
         }
         else
         {
            this.xTable.getSelectionModel().setSelectionInterval(index, index);
         }

         changed();
      }
      catch(Exception ex)
      {
      }
   }
   
   /**
    * The selected row of the record table, or -1; the transfer handlers use it both as the drag
    * source and as the drop target record.
    */
   public int getRecordIndex()
   {
      return this.xTable.getSelectionModel().getMinSelectionIndex();
   }
   
   /**
    * Headers are set through each view column's model index, so they stay right even when columns
    * have been reordered.
    */
   public void languageChanged()
   {
      this.commentsLabel.setText(" "+Global.getResourceText(2700));
      this.unitsLabel.setText(Global.getResourceText(2701));

      for(int i=this.xTable.getColumnCount()-1;i>=0;i--)
      {
         int modelIndex = this.xTable.getColumnModel().getColumn(i).getModelIndex();
         this.xTable.getColumnModel().getColumn(i).setHeaderValue(this.xTableModel.getColumnName(modelIndex));
      }

      for(int i=this.xiTable.getColumnCount()-1;i>=0;i--)
      {
         int modelIndex = this.xiTable.getColumnModel().getColumn(i).getModelIndex();
         this.xiTable.getColumnModel().getColumn(i).setHeaderValue(this.xiTableModel.getColumnName(modelIndex));
      }

      // The index is saved because removing the items resets the selection, which also fires the
      // units action with -1.
      int index = this.unitsComboBox.getSelectedIndex();
      this.unitsComboBox.removeAllItems();
      this.unitsComboBox.addItem(Global.getResourceText(2706));
      this.unitsComboBox.addItem(Global.getResourceText(2707));
      this.unitsComboBox.addItem(Global.getResourceText(2708));
      this.unitsComboBox.setSelectedIndex(index);

      // Only a repaint, as for the units: a full table change would drop the selected record.
      this.xTable.repaint();
      this.xiTable.repaint();

      this.signalChartPanel.languageChanged();
      this.serieChartPanel.languageChanged();
   }
   
   public void clear()
   {
      this.commentsTextArea.setText("");
   }
   public void gotoFirstRecord()
   {
      // With rows present, selecting row 0 lets the selection listener set the current item; with
      // no rows no selection event would come, so the current item is cleared directly.
      if(this.xTable.getRowCount() > 0)
      {
         this.xTable.getSelectionModel().setSelectionInterval(0, 0);
      }
      else
      {
         setCurrentItem(null);
      }
   }
   public void gotoLastRecord()
   {
      // Uses the query list size, which is also the row count that XTableModel reports.
      int index = Global.query.rList.getCount()-1;
      if(index >= 0)
      {
         this.xTable.getSelectionModel().setSelectionInterval(index, index);
      }
   }
   public void dataChanged()
   {
      // A full change rereads all rows and clears the selection, so a caller that needs a selected
      // row must select one afterwards.
      this.xTable.tableChanged(new TableModelEvent(this.xTableModel));
   }
   
   private void xTableSelectionModel_valueChanged(ListSelectionEvent e)
   {
      // Only the final event of a selection gesture is handled.
      if(e.getValueIsAdjusting())
      {
         return;
      }

      ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
      // An index of -1, or a row past the end of the list, gives a null current item.
      int index = selectionModel.getMinSelectionIndex();

      Data.Item item = null;
      if(0 <= index  &&  index < Global.query.rList.getCount())
      {
         item = Global.query.rList.getItem(index);
      }
      setCurrentItem(item);
      this.navigator.applyPosition(index, Global.query.rList.getCount());
   }
   private void xiTableSelectionModel_valueChanged(ListSelectionEvent e)
   {
      // Intermediate events while the point selection is still moving are skipped; the final one
      // redraws the signal chart.
      if(e.getValueIsAdjusting())
      {
         return;
      }
      refreshSignalChart();
   }
   
   /**
    * Accepts any Data.Item but casts it to Data.RItem, so only such records or null may be passed.
    */
   public void setCurrentItem(Data.Item item_)
   {
      // The change callback is detached while the comment text is swapped, because setText fires
      // the document listener and would otherwise report a change when only the selection moved.
      // It is restored right after the swap, before anything else runs.
      Changeable onChange0 = this.onChange; // temporarily
      this.onChange = null;
      {
         if(this.currentItem != null)
         {
            // The outgoing item keeps its edited text before the area is reloaded.
            this.currentItem.comments = this.commentsTextArea.getText();
         }

         this.currentItem = (Data.RItem)item_;

         this.commentsTextArea.setText(this.currentItem == null ? "" : this.currentItem.comments);
         // The caret moves to the start so a long comment shows its first line.
         this.commentsTextArea.setCaretPosition(0);

      }
      this.onChange = onChange0;

      // The point model reads currentItem directly, so a full change is needed to show the new
      // item's points; it also clears the point selection.
      this.xiTable.tableChanged(new TableModelEvent(this.xiTableModel));

      if(this.currentItem == null)
      {
         this.navigator.applyPosition(0, 0);
      }
      // Selecting the first point fires the point selection listener, which redraws the signal
      // chart; for an item with no points, refreshSignalChart passes -1 instead of this row.
      this.xiTable.getSelectionModel().setSelectionInterval(0, 0);

      // Editing is enabled only when the item has factors, because firstLevelEdited needs them to
      // compute x.
      this.signalChartPanel.setEditEnabled(false);
      if(this.currentItem != null)
      {
         this.signalChartPanel.setEditEnabled(this.currentItem.factors != null);
      }

      this.serieChartPanel.setData(this.currentItem);
   }
   
   /**
    * Copies pending comment text into the current item without changing the selection;
    * setCurrentItem does the same when the item changes.
    */
   public void commitData()
   {
      if(this.currentItem != null)
      {
         this.currentItem.comments = this.commentsTextArea.getText();
      }
   }
   
   /**
    * The flag controls whether Global.signalFrame is updated; on activation the frame is brought
    * up to date with this panel's item.
    */
   public void activated(boolean activated)
   {
      this.activated = activated;
      if(activated)
      {
         if(Global.signalFrame != null)
         {
            refreshSignalChart();
         }
      }
   }
   private void refreshSignalChart()
   {
      // -1 means no point: either there is no item or the item has no points.
      int index = -1;
      if(this.currentItem  !=  null)
      {
         if(this.currentItem.xiList.getCount() >= 1)
         {
            index = this.xiTable.getSelectionModel().getMinSelectionIndex();
         }
      }

      // Global.signalFrame is written only while this panel is active; signalChartPanel is updated
      // in either case.
      if(this.activated)
      {
         if(Global.signalFrame != null)
         {
            Global.signalFrame.setData(this.currentItem, index);
            boolean f = false;
            if(this.currentItem != null)
            {
               f = this.currentItem.factors != null;
            }
            Global.signalFrame.setEditEnabled(f);
         }
      }
      this.signalChartPanel.setData(this.currentItem, index);
   }
   
   /**
    * Turns a new value t for the selected point into v and x and stores them with a recomputed
    * firstLevelK. Nothing changes when there is no current item, when t is zero or less, or when
    * the item has no factors.
    */
   private void firstLevelEdited(ActionEvent actionEvent, double t)
   {
      if(this.currentItem == null)
      {
         return;
      }

      if(t <= 0)
      {
         return;
      }
      // Example: measureBaseL 50 and t 25 give v = 1000*50/25 = 2000.
      double v = 1000.0f*this.currentItem.measureBaseL / t;

      Data.Factors factors = this.currentItem.factors;
      if(factors == null)
      {
         return;
      }
      double x = 0;

      // With RFactors1, v 2000 gives 0.098*k*2^3.75, about 1.318*k; any other factors object is
      // taken as RFactors2, whose cubic in v is evaluated in Horner form from a[3] down to a[0].
      if(factors instanceof Data.RFactors1)
      {
         Data.RFactors1 rFactors = (Data.RFactors1)factors;
         x = 0.098*rFactors.k*Math.pow(0.001*v,3.75);
      }
      else
      {
         Data.RFactors2 rFactors = (Data.RFactors2)factors;
         x = ((rFactors.a[3]*v+rFactors.a[2])*v+rFactors.a[1])*v+rFactors.a[0];
      }

      // A negative result is stored as 0.
      if(x < 0)
      {
         x = 0;
      }

      // Both selections are read before the tables are refreshed, because a full tableChanged
      // drops the selection; they are put back at the end.
      int row0 = this.xTable.getSelectedRow();
      int row1 = this.xiTable.getSelectedRow();

      // The values go to the point in the selected row of the point table; an item with no points
      // gets only the table refresh.
      if(this.currentItem.xiList.getCount() > 0)
      {
         this.currentItem.xiList.getItem(row1).t = (float)t;
         this.currentItem.xiList.getItem(row1).v = (float)v;
         this.currentItem.xiList.getItem(row1).x = (float)x;
         // firstLevelK is recomputed from the point's signal and the new t.
         this.currentItem.xiList.getItem(row1).firstLevelK = Measure.calculateFirstLevelK(this.currentItem.xiList.getItem(row1).getSignal(), this.currentItem.xiList.getItem(row1).t);
      }
      
      // Both tables are refreshed: the record table and the point row must show the new values.
      TableModelEvent tableModelEvent = new TableModelEvent(this.xTableModel);
      this.xTable.tableChanged(tableModelEvent);

      tableModelEvent = new TableModelEvent(this.xiTableModel);
      this.xiTable.tableChanged(tableModelEvent);

      this.xTable.getSelectionModel().setSelectionInterval(row0,row0);
      this.xiTable.getSelectionModel().setSelectionInterval(row1,row1);
      
      changed();
   }
   
   /**
    * Merges dropped points into the record at itemIndex of the query list: the record's points
    * whose h1 lies in the dropped points' h1 range, ends included, are replaced by the dropped
    * ones. Null or empty input, or an index outside the list, changes nothing.
    */
   public void addDataToItem(int itemIndex, ArrayList objects)
   {
      if(objects == null)
      {
         return;
      }

      if(objects.size() == 0)
      {
         return;
      }
      
      // диапазон давлений
      Data.XiItem firstXi = (Data.XiItem)(objects.get(0)); 
      float hMin = firstXi.h1;
      float hMax = hMin;
      for(int i=1;i<objects.size();i++)
      {
         float h = ((Data.XiItem)(objects.get(i))).h1;
         if(h < hMin)
         {
            hMin = h;
         }
         if(h > hMax)
         {
            hMax = h;
         }
      }

      Data.RList list = Global.query.rList;
      
      // The range is scanned before the index is checked; an invalid index still returns without
      // any change.
      if(itemIndex < 0  ||  itemIndex >= list.getCount())
      {
         return;
      }
      
      Data.RItem item = (Data.RItem)list.getItem(itemIndex);

      // Удаление точек item, попадающих в заданный диапазон давлений
      Data.XiList xiList = item.xiList;
      // Dropped h1 values 2.0, 3.5 and 3.0 give the range 2.0 to 3.5, so target points at 2.0 and
      // 3.5 are removed and those at 1.5 and 4.0 stay.
      for(int j=xiList.getCount()-1;j>=0;j--)
      {
         float h = xiList.getItem(j).h1;
         if(h >= hMin  &&  h <= hMax)
         {
            xiList.remove(j);
         }
      }

      for(int j=0;j<objects.size();j++)
      {
         Data.XiItem xi = (Data.XiItem)(objects.get(j));
         // The objects taken from the transfer are added as they are; on a move, dataMoved then
         // takes them out of the source record.
         xiList.add(xi);
      }

      // The list is re-sorted because the new points were appended at the end.
      xiList.sort();

      // The target becomes the current item, which reloads the point table and the charts.
      setCurrentItem(item);
      changed();
   }
   
   /**
    * A move takes the points from the record they were dragged from, once a drop has taken them
    * (at once for a cut).
    */
   private void dataMoved(Transferable t, int action)
   {
      // Copies, and moves with no recorded source record, are ignored.
      if(action != TransferHandler.MOVE  ||  this.dragRecordIndex < 0)
      {
         return;
      }
      ArrayList objects = null;
      try
      {
         objects = (ArrayList)t.getTransferData(DataListTransferable.X_LIST_FLAVOR);
      }
      catch(Exception e)
      {
         return;
      }
      // Points are removed from the record that was selected when the export started, matched with
      // contains against the transferred list.
      Data.XiList xiList = ((Data.RItem)Global.query.rList.getItem(this.dragRecordIndex)).xiList;
      for(int j=xiList.getCount()-1;j>=0;j--)
      {
         if(objects.contains(xiList.getItem(j)))
         {
            xiList.remove(j);
         }
      }
      // A repaint updates the point count column without clearing the record selection; resetting
      // the current item reloads the point table and charts in case this record was the source.
      this.xTable.repaint();
      setCurrentItem(this.currentItem);
      changed();
   }

   /**
    * Reads Global.query.rList on every call; the panel sends it full change events whenever the
    * list changes.
    */
   private class XTableModel extends AbstractTableModel
   {
      public Object getValueAt(int rowIndex, int columnIndex)
      {
         // With no query, the cell is blank.
         if(Global.query == null)
         {
            return "";
         }
         
         Data.RList rList = Global.query.rList;
         
         if(rList.getCount() <= rowIndex)
         {
            return "";
         }
         
         Data.RItem item = (Data.RItem)rList.getItem(rowIndex);

         DateFormat dateFormat = null;

         switch(columnIndex)
         {
            case 0: // дата
               // Short date in the default locale; the time column uses 24-hour H:mm:ss, which
               // shows 9:05:07 with no leading zero.
               dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
               return dateFormat.format(item.date.getTime());

            case 1: // время
               dateFormat = new SimpleDateFormat("H:mm:ss");
               return dateFormat.format(item.date.getTime());

            case 2: // номер
               return Integer.toString(item.number);

            case 3: // материал
               // The material id is chosen by the interface language; English and Russian each
               // have an id, and any other language shows a blank cell.
               if(Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0)
               {
                  return Global.query.materialList.getNameById(item.materialEng);
               }
               else if(Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
               {
                  return Global.query.materialList.getNameById(item.materialRus);
               }
               else
               {
                  return "";
               }

            case 4: // база
               return Integer.toString(item.measureBaseL);

            case 5: // дискретность
               return Integer.toString(item.step);

            case 6: // количество измерений
               return Integer.toString(item.xiList.getCount());
         }
         return "";
      }
      public int getColumnCount()
      {
         return this.columnNameIds.length;
      }
      public int getRowCount()
      {
         if(Global.query == null)
         {
            return 0;
         }
         
         return Global.query.rList.getCount();
      }
      public String getColumnName(int columnIndex)
      {
         return Global.getResourceText(this.columnNameIds[columnIndex]);
      }
      /**
       * Resource ids for the seven headers; each is looked up on every call, so headers follow the
       * current language.
       */
      private int[] columnNameIds = new int[]{2702,2703,2704,2705,2712,1200,1201};
   }
   /**
    * Shows the points of the panel's currentItem; each cell is a new XiValue that the point
    * table's renderers draw.
    */
   private class XiTableModel extends AbstractTableModel
   {
      public Object getValueAt(int r, int c)
      {
         XiValue v = new XiValue();

          // With no current item, or a row past the end of the list, the default XiValue is
          // returned.
          if(currentItem == null  ||  currentItem.xiList.getCount() <= r)
          {
             return v;
          }
         Data.XiItem item = currentItem.xiList.getItem(r);

         DateFormat dateFormat = null;

         switch(c)
         {
            case 0: // номер
               v.valueString = Integer.toString(item.number);
               break;

            case 1: // давление P1
               v.valueString = Global.hToStr(item.h1);
               break;

            case 2: // давление P2
               v.valueString = Global.hToStr(item.h2);
               break;

            case 3: // задержка T
               v.valueString = Global.tToStr(item.t);
               break;

            case 4: // скорость
               // The cast truncates toward zero, so 1999.7 shows as 1999.
               v.valueString = Integer.toString((int)item.v);
               break;

            case 5: // отрыв
               v.valueString = Global.rToStr(item.x,Global.rUnits);
               break;

            case 6: // рейтинг
            {
               // The percentage goes in valueFloat: x 2.5 with a maximum of 5 gives 50. With a
               // maximum of 0, the XiValue is returned unchanged.
               float xMax = currentItem.xiList.getMaxX();
               if(xMax != 0)
               {
                  v.valueFloat = 100*item.x / xMax;
                  v.valueString = "";
               }
            }
               break;

            case 7: // первый уровень
               v.valueString = Global.firstLevelKtoStr(item.firstLevelK);
               break;

            case 8: // дата
            {
               dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
               v.valueString = dateFormat.format(item.date.getTime());
            }
               break;

            case 9: // время
            {
               dateFormat = new SimpleDateFormat("H:mm:ss");
               v.valueString = dateFormat.format(item.date.getTime());
            }
               break;

         }
         return v;
      }
      public int getColumnCount()
      {
         return this.columnNameIds.length;
      }
      public int getRowCount()
      {
         if(currentItem == null)
         {
            return 0;
         }
         return currentItem.xiList.getCount();
      }
      public String getColumnName(int columnIndex)
      {
         return Global.getResourceText(this.columnNameIds[columnIndex]);
      }
      /**
       * Columns 5 and 6 share one resource id and so show one header text.
       */
      private int[] columnNameIds = new int[]{2715,1202,1203,2710,2711,2709,2709,2717,2702,2703};
   }

   /**
    * These initializers create all child components and run before the constructor body, so
    * createPanel only lays out and configures them; the indentation mirrors the nesting.
    */
   private JPanel toolBar = new JPanel();
      private JLabel unitsLabel = new JLabel();
      private JComboBox unitsComboBox = new JComboBox();
   private JSplitPane splitPane0 = new JSplitPane();
      private JSplitPane splitPane1 = new JSplitPane();
         private JScrollPane xScrollPane = new JScrollPane();
            private JTable xTable = new JTable();
            private XTableModel xTableModel = new XTableModel();
         private JScrollPane xiScrollPane = new JScrollPane();
            private JTable xiTable = new JTable();
            private XiTableModel xiTableModel = new XiTableModel();
         private JPanel commentsPanel = new JPanel();
            private JLabel commentsLabel = new JLabel();
            private JScrollPane commentsScrollPane = new JScrollPane();
               private JTextArea commentsTextArea = new JTextArea();
      private JSplitPane splitPane2 = new JSplitPane();
         private JSplitPane splitPane3 = new JSplitPane();
               private SignalChartPanel signalChartPanel = new SignalChartPanel();
      private final SerieChartPanel serieChartPanel = new SerieChartPanel();
   private JPanel navigatorPanel = new JPanel();
      private BzNavigator navigator = new BzNavigator();

   /**
    * Receives every change report; it is null until setOnChange and is detached briefly by
    * setCurrentItem.
    */
   private Changeable onChange = null;

   /**
    * The record whose points and comments are shown; null when no record is selected.
    */
   private Data.RItem currentItem = null;

   /**
    * Set by activated; while it is false, refreshSignalChart leaves Global.signalFrame alone.
    */
   private boolean activated = false;

   /**
    * Record table handler: an export offers all points of the selected record, and an import sends
    * points to the selected record.
    */
   class XTableTransferHandle extends DataListTransferHandle
   {
      protected Transferable createTransferable(JComponent c)
      {
         ArrayList objects = null;

         // The source record is remembered so that it can refuse the import and so that dataMoved
         // knows where to remove moved points.
         RPanel.this.dragRecordIndex = RPanel.this.getRecordIndex();
         int index = RPanel.this.dragRecordIndex;

         // With no selected record, the transferable gets a null list.
         if(index >= 0)
         {
            Data.RItem item = (Data.RItem)Global.query.rList.getItem(index);
            objects = new ArrayList();

            for(int i=0;i<item.xiList.getCount();i++)
            {
               objects.add(item.xiList.getItem(i));
            }
         }
         
         return new DataListTransferable(objects);
      }
      public boolean importData(TransferHandler.TransferSupport info)
      {
         // The target is the selected record; importing into the source record is refused.
         int index = RPanel.this.getRecordIndex();
         if(index == RPanel.this.dragRecordIndex)
         {
            return false;
         }

         // The base handler must accept the import before the data is read.
         if(!super.importData(info))
         {
            return false;
         }
         Transferable t = info.getTransferable();
         ArrayList objects = null;
         try
         {
            // A failure to read the flavor leaves objects null, and the import is refused.
            objects = (ArrayList)t.getTransferData(DataListTransferable.X_LIST_FLAVOR);
         }
         catch(Exception e)
         {
         }

         if(objects == null)
         {
            return false;
         }
         
         RPanel.this.addDataToItem(index,objects);
         return true;
      }
      protected void exportDone(JComponent c, Transferable t, int action)
      {
         RPanel.this.dataMoved(t, action);
      }
   }
   /**
    * Point table handler: exports the selected run of points, and its canImport refuses every
    * drop.
    */
   class XiTableTransferHandle extends DataListTransferHandle
   {
      public boolean canImport(TransferHandler.TransferSupport info)
      {
         return false;
      }
      protected Transferable createTransferable(JComponent c)
      {
         RPanel.this.dragRecordIndex = RPanel.this.getRecordIndex();
         ArrayList objects = new ArrayList();
         // As the selection is a single interval, min and max cover it all; with no selection both
         // are -1 and the list stays empty.
         int index_min = RPanel.this.xiTable.getSelectionModel().getMinSelectionIndex();
         int index_max = RPanel.this.xiTable.getSelectionModel().getMaxSelectionIndex();
         if(index_min >= 0  &&  index_max >= 0)
         {
            if(RPanel.this.currentItem != null)
            {
               for(int i=index_min;i<=index_max;i++)
               {
                  objects.add(RPanel.this.currentItem.xiList.getItem(i));
               }
            }
         }
         return new DataListTransferable(objects);
      }
      /**
       * Uses the same target rule as the record table, the selected record and never the source
       * one, but does not call the base importData first.
       */
      public boolean importData(TransferHandler.TransferSupport info)
      {
         Transferable t = info.getTransferable();
         ArrayList objects = null;
         int index = RPanel.this.getRecordIndex();
         if(index == RPanel.this.dragRecordIndex)
         {
            return false;
         }
         try
         {
            objects = (ArrayList)t.getTransferData(DataListTransferable.X_LIST_FLAVOR);
         }
         catch(Exception e)
         {
         }

         if(objects == null)
         {
            return false;
         }
         
         RPanel.this.addDataToItem(index,objects);
         return true;
      }
      protected void exportDone(JComponent c, Transferable t, int action)
      {
         RPanel.this.dataMoved(t, action);
      }
   }
   /**
    * The selected record at the start of the last export; it is -1 until the first export, so
    * dataMoved ignores any move before that.
    */
   private int dragRecordIndex = -1;
}
