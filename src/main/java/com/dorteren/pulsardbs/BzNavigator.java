/*
 * Holds five buttons in a row and leaves their icons and actions to the caller. The buttons do not
 * track position themselves, so the caller must call applyPosition after each move or change in
 * record count. The constructor's call with (0, 0) starts with all five disabled.
 */
package com.dorteren.pulsardbs;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The first, prior, next, last and delete buttons of a list of records.
 */
class BzNavigator extends JPanel
{
   private JButton firstButton = new JButton();
   private JButton priorButton = new JButton();
   private JButton nextButton = new JButton();
   private JButton lastButton = new JButton();
   private JButton deleteButton = new JButton();

   public BzNavigator()
   {
      // Gaps of one pixel keep the buttons close together.
      setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
      add(firstButton);
      add(priorButton);
      add(nextButton);
      add(lastButton);
      add(deleteButton);
      applyPosition(0, 0);
   }

   public void setFirstButtonIcon(Icon icon)
   {
      firstButton.setIcon(icon);
   }

   public void setPriorButtonIcon(Icon icon)
   {
      priorButton.setIcon(icon);
   }

   public void setNextButtonIcon(Icon icon)
   {
      nextButton.setIcon(icon);
   }

   public void setLastButtonIcon(Icon icon)
   {
      lastButton.setIcon(icon);
   }

   public void setDeleteButtonIcon(Icon icon)
   {
      deleteButton.setIcon(icon);
   }

   public void addFirstButtonActionListener(ActionListener listener)
   {
      firstButton.addActionListener(listener);
   }

   public void addPriorButtonActionListener(ActionListener listener)
   {
      priorButton.addActionListener(listener);
   }

   public void addNextButtonActionListener(ActionListener listener)
   {
      nextButton.addActionListener(listener);
   }

   public void addLastButtonActionListener(ActionListener listener)
   {
      lastButton.addActionListener(listener);
   }

   public void addDeleteButtonActionListener(ActionListener listener)
   {
      deleteButton.addActionListener(listener);
   }

   /**
    * Enables the buttons that can act at the record index (-1: none selected) of count records.
    */
   public void applyPosition(int index, int count)
   {
      boolean selected = 0 <= index && index < count;
      // With index -1 and records present, first, next and last are enabled while prior and delete
      // stay off, so the user can jump into the list.
      firstButton.setEnabled(count > 0 && index != 0);
      priorButton.setEnabled(index > 0);
      // Index 2 of 3 enables first, prior and delete and disables next and last; index 0 of 1
      // leaves only delete enabled.
      nextButton.setEnabled(index < count - 1);
      lastButton.setEnabled(count > 0 && index != count - 1);
      deleteButton.setEnabled(selected);
   }
}
