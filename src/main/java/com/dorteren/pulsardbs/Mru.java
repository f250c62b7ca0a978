/*
 * Keeps a bounded list of recent entries as menu items and mirrors it into an optional JMenu,
 * where the entries are followed by a separator and a clear item. add appends an entry and ignores
 * the text once the list is full. addToTop drops entries from the end to make room and puts the
 * new one first. Clicks on entries go to the single listener given to setActionListener.
 */
package com.dorteren.pulsardbs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class Mru {
    private JMenu menu = null;
    private JSeparator separator = new JSeparator();
    private JMenuItem clearMenuItem = new JMenuItem();
    private ArrayList list = new ArrayList();
    /**
     * setMaxCount does not trim existing entries, so a lowered cap takes effect at the next
     * addToTop.
     */
    private int maxCount = 4;
    private ActionListener actionPerformed = null;
    
    public Mru (){
        clearMenuItem.setEnabled(false);
        clearMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearMenuItem_actionPerformed(e);
            }
        });
    }
    
    private void clearMenuItem_actionPerformed(ActionEvent e) {
        clear();
    }
    
    public int getCount(){
        return list.size();
    }
    
    public JMenuItem getItem(int index){
        return (JMenuItem)list.get(index);
    }
    
    /**
     * Detaches everything from the old menu, then appends entries, separator and clear item to the
     * new one in that order; passing null only detaches.
     */
    public void setMenu(JMenu menu){
        if (this.menu != null){
            this.menu.remove(clearMenuItem);
            this.menu.remove(separator);
            for(int i = 0; i < getCount(); i++)
                this.menu.remove(getItem(i));
        }
        this.menu = menu;
        if (this.menu != null){
            for(int i = 0; i < getCount(); i++)
                this.menu.add(getItem(i));            
            this.menu.add(separator);
            this.menu.add(clearMenuItem);
        }
        clearMenuItem.setEnabled(getCount() > 0);
    }
    
    public int getMaxCount(){
        return maxCount;
    }
    
    public void setMaxCount(int maxCount){
        this.maxCount = maxCount;
    }
    
    public void add(String text){
        if (getCount() >= maxCount)
            return;
        
        JMenuItem menuItem = createMenuItem(text);
        list.add(menuItem);
        // This relies on setMenu leaving the separator and clear item last: with two entries the
        // menu holds four items, so the new one goes to position 2.
        if (menu != null){
            // insert before the separator and the clear item
            menu.add(menuItem, menu.getItemCount() - 2);
            clearMenuItem.setEnabled(true);
        }
    }
    
    public void addToTop(String text){
        // Keeps at most maxCount - 1 entries: with 4 entries and a cap of 4 only index 3 goes, and
        // with a cap of 0 everything goes and nothing is inserted.
        for(int i = getCount() - 1; i >= maxCount - 1 && i >= 0; i--){
            if (menu != null)
                menu.remove(getItem(i));
            list.remove(i);
        }
        if (getCount() < maxCount){
            JMenuItem menuItem = createMenuItem(text);
            list.add(0, menuItem);
            if (menu != null)
                menu.add(menuItem, 0);
        }
        clearMenuItem.setEnabled(getCount() > 0);
    }
  
    protected JMenuItem createMenuItem(String text){
        JMenuItem menuItem = new JMenuItem(text);
        menuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuItem_actionPerformed(e);
            }
        });
        return menuItem;
    }
    
    /**
     * The event's source is the clicked item, so a listener can tell entries apart by its text.
     */
    protected void menuItem_actionPerformed(ActionEvent e){
        if (actionPerformed != null)
            actionPerformed.actionPerformed(e);
    }
    
    public void remove(int index){
        // The item is looked up first, so a bad index throws before the list or menu changes.
        JMenuItem menuItem = getItem(index);
        list.remove(index);
        if (menu != null){
            menu.remove(menuItem);
            if (getCount() == 0)
                clearMenuItem.setEnabled(false);
        }
    }
    
    public void remove(JMenuItem menuItem){
        list.remove(menuItem);
        if (menu != null)
            menu.remove(menuItem);
        clearMenuItem.setEnabled(getCount() > 0);
    }
    
    public void setEmptyMenuItemText(String text){
        clearMenuItem.setText(text);
    }

    public void setActionListener(ActionListener listener){
        actionPerformed = listener;
    }
    
    /**
     * Only the entries are removed; the separator and clear item stay in the menu.
     */
    public void clear(){
        if (menu != null)
            for(int i = getCount() - 1; i >= 0; i--)
                menu.remove(getItem(i));
        list.clear();
        clearMenuItem.setEnabled(false);
        
    }
        
}
