/*
 * Shows a modal list of the available languages by their translated names, sorted with a collator
 * for the current language's locale, with the current language preselected. OK stores the chosen
 * id in the shared language resource and saves the whole configuration through Global.save();
 * Cancel only hides the dialog. useLanguage sorts the items before copying their text into the
 * list model, so list row i matches languages[i], which the preselection loop and the OK handler
 * both rely on.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class LanguageDialog
  extends JDialog
{
  public LanguageDialog(Frame parent)
  {
    super(parent);
    setModal(true);
    setResizable(false);
    // Children are built next, and useLanguage then fills the list, which needs the blank rows
    // createLanguageList adds; the panel objects already exist from the field initializers.
    setContentPane(mainPanel);
    // create main panel
    createMainPanel();
    // set default button
    getRootPane().setDefaultButton(okButton);
    // use language 
    useLanguage();
    // select current language in languages list
    for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++)
      if (Global.languageResource.getLanguage().equals(languages[i].id))
      {
        // If no id matches the current language, no row is selected.
        languageList.setSelectedIndex(i);
        break;
      }
    // pack dialog
    pack();
    // centre
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on the screen, not on the parent frame.
    setLocation(
      (int)(screenSize.getWidth() - getWidth()) / 2,
      (int)(screenSize.getHeight() - getHeight()) / 2);
  }

  //================================================================================
  // create widgets
  //================================================================================

  private void createMainPanel()
  {
    JPanel panel = mainPanel;
    panel.setLayout(new BorderLayout());
    panel.add(languagePanel0, BorderLayout.CENTER);
    panel.add(buttonsPanel0, BorderLayout.EAST);
    createLanguagePanel0();
    createButtonsPanel0();
  }

  private void createLanguagePanel0()
  {
    JPanel panel = languagePanel0;
    panel.setBorder(new EmptyBorder(8, 8, 8, 8));
    panel.setLayout(new BorderLayout());
    panel.add(languageList, BorderLayout.CENTER);
    createLanguageList();
  }

  private void createLanguageList()
  {
    JList list = languageList;
    list.setPreferredSize(new Dimension(100, 120));
    BzBorder border = new BzBorder();
    border.setOuterBevelType(2);
    border.setInnerBorderWidth(1);
    list.setBorder(border);
    DefaultListModel model = new DefaultListModel();
    // Blank rows let useLanguage set each text by index; DefaultListModel.set throws on a row that
    // does not exist.
    for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++)
      model.addElement("");
    list.setModel(model);
  }

  private void createButtonsPanel0()
  {
    JPanel panel = buttonsPanel0;
    BzBorder border1 = new BzBorder();
    border1.setOuterBevelType(2);
    // The 40-pixel bottom inset and the glue keep both buttons at the top of the column.
    EmptyBorder border2 = new EmptyBorder(8, 8, 40, 8);
    panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(okButton);
    panel.add(Box.createVerticalStrut(8));
    panel.add(cancelButton);
    panel.add(Box.createGlue());
    createButton(okButton, 1000);
    createButton(cancelButton, 1001);
  }

  private void createButton(JButton button, int resource_id)
  {
    button.setText(Global.getResourceText(resource_id));
    Dimension size = button.getMaximumSize();
    // An unlimited maximum width lets BoxLayout stretch both buttons to the column width.
    size.width = Integer.MAX_VALUE;
    button.setMaximumSize(size);
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          button_actionPerformed(e);
        }
      });
  }

  //================================================================================
  // action listeners
  //================================================================================

  private void button_actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // Both buttons share one handler and are told apart by identity.
    if (source == okButton) okButton_actionPerformed(e);
    if (source == cancelButton) cancelButton_actionPerformed(e);
  }

  private void okButton_actionPerformed(ActionEvent e)
  {
    // Without a selected row (index -1) the language stays as it is.
    int index = languageList.getSelectedIndex();
    if (index >= 0)
      Global.languageResource.setLanguage(languages[index].id);
    // Saves every setting, not only the language.
    Global.save();
    setVisible(false);
  }

  private void cancelButton_actionPerformed(ActionEvent e)
  {
    setVisible(false);
  }

  private void useLanguage()
  {
    setTitle(Global.getResourceText(1600));
    // Only two entries are filled, so the dialog relies on LANGUAGE_COUNT being 2; each text gets
    // a leading space as padding.
    languages[0] = 
      new Item("english", " " + Global.getResourceText(1601));
    languages[1] = 
      new Item("russian", " " + Global.getResourceText(1602));
    // Ids move with their texts, so the sorted order stays consistent between display and
    // selection.
    Arrays.sort(languages);
    DefaultListModel model = (DefaultListModel)languageList.getModel();
    for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++)
      model.set(i, languages[i].text);
  }

  private static class Item
    implements Comparable
  {
    String id = "";
    String text = "";

    public Item()
    {
    }

    public Item(String id, String text)
    {
      this.id = id;
      this.text = text;
    }

    public int compareTo(Object o)
    {
      // A collator is fetched on each comparison, using the locale of the language in effect when
      // sorting runs, not the one being picked.
      Locale locale = Global.languageResource.getLocale();
      Collator collator = Collator.getInstance(locale);
      return collator.compare(text, ((Item)o).text);
    }
  }

  private JPanel mainPanel = new JPanel();
  private JPanel languagePanel0 = new JPanel();
  private JList languageList = new JList();
  private JPanel buttonsPanel0 = new JPanel();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  private Item[] languages = new Item[LanguageResource.LANGUAGE_COUNT];
}
