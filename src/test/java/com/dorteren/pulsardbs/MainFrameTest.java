/*
 * Drives the whole program through its main window: each test starts from newProgram and ends with
 * closeProgram, then writes or reads the config file and clicks menu items found by text id.
 * Clicks that lead to a chooser or a question go through later, and the next chooseFile or answer
 * call handles that window before settle. Global holds the state checked afterwards, such as the
 * open file's name and its opened and edited flags. Several tests stop the frame and start it
 * again to check what the config kept.
 */
package com.dorteren.pulsardbs;

import static com.dorteren.pulsardbs.Ui.*;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception
    {
        newProgram();
    }

    @After
    public void tearDown() throws Exception
    {
        closeProgram();
    }

    @Test
    public void startShowsTheWindowAndTheStartupDialogCreatesANewFile() throws Exception
    {
        // The first start runs with the startup dialog off, so start returns a frame sized from
        // the config's 700 by 500 alone.
        writeConfig("startupDialogEnabled=false", "mainFrameWidth=700", "mainFrameHeight=500");
        MainFrame frame = start();
        assertEquals(new Dimension(700, 500), frame.getSize());
        settle();
        run(frame::dispose);

        // The second start goes through main with the dialog on; the frame is already showing
        // while the dialog waits, and radio button 2203 followed by button 1000 leads on to a
        // chooser.
        writeConfig("startupDialogEnabled=true");
        MainFrame.main(new String[0]);
        StartupDialog dialog = waitForWindow(StartupDialog.class, null);
        assertTrue(Global.mainFrame.isShowing());
        run(() -> {
            button(dialog, JRadioButton.class, text(2203)).doClick();
            button(dialog, JButton.class, text(1000)).doClick();
        });
        // The name is given without an extension; the program adds .xml and creates the matching
        // .bin beside it.
        chooseFile(new File(folder.getRoot(), "first"));
        settle();
        assertTrue(new File(folder.getRoot(), "first.xml").exists());
        assertTrue(new File(folder.getRoot(), "first.bin").exists());
        assertTrue(Global.dataFileOpened);
    }

    @Test
    public void newSaveCloseOpenAndSaveAsKeepTheDescription() throws Exception
    {
        MainFrame frame = start();
        later(() -> menuItem(1102).doClick());
        chooseFile(new File(folder.getRoot(), "data.xml"));
        settle();
        JTextArea area = find(frame, JTextArea.class);
        run(() -> area.setText("first line\nsecond line"));
        assertTrue(Global.dataFileEdited);
        // The title ends with the file name and a star while Global.dataFileEdited is set.
        assertTrue(frame.getTitle().endsWith("data.xml *"));
        run(() -> menuItem(1104).doClick());
        assertFalse(Global.dataFileEdited);
        // Closing empties the description and disables item 1104 until another file is open.
        run(() -> menuItem(1106).doClick());
        assertEquals("", area.getText());
        assertFalse(menuItem(1104).isEnabled());

        later(() -> menuItem(1103).doClick());
        chooseFile(new File(folder.getRoot(), "data.xml"));
        settle();
        assertEquals("first line\nsecond line", area.getText());

        // Saving under a new name switches Global.dataFileName to the copy, which is then closed
        // and reopened to show that it holds the text.
        File copy = new File(folder.getRoot(), "copy.xml");
        later(() -> menuItem(1105).doClick());
        chooseFile(copy);
        settle();
        assertEquals(copy.getPath(), Global.dataFileName);
        run(() -> menuItem(1106).doClick());
        later(() -> menuItem(1103).doClick());
        chooseFile(copy);
        settle();
        assertEquals("first line\nsecond line", area.getText());

        // An edited file: Cancel keeps it open, No closes it unsaved.
        run(() -> area.setText("changed"));
        later(() -> menuItem(1106).doClick());
        // The question answered here returns text 1116; answering 1001 keeps the file open with
        // its edit.
        assertEquals(text(1116), answer(text(1001)));
        settle();
        assertTrue(Global.dataFileOpened);
        later(() -> menuItem(1106).doClick());
        answer(text(1005));
        settle();
        assertFalse(Global.dataFileOpened);
        // Reopening shows the last saved text, so the unsaved change was dropped.
        run(() -> frame.openDataFile(copy.getPath()));
        assertEquals("first line\nsecond line", area.getText());
    }

    @Test
    public void newOverAnExistingFileAsksForAnyCaseOfTheExtensionAndStartsAFreshBin() throws Exception
    {
        String existing = Records.create(folder.getRoot(), "alpha", 1);
        start();
        later(() -> menuItem(1102).doClick());
        chooseFile(new File(folder.getRoot(), "alpha.XML"));
        // A name that differs only in the case of its extension still counts as the existing file:
        // the answer call returns text 1178, and answering 1004 goes on.
        assertEquals(text(1178), answer(text(1004)));
        settle();
        // The open name is the existing path with its lower-case .xml, and both the record list
        // and the .bin start empty.
        assertEquals(existing, Global.dataFileName);
        assertEquals(0, Global.data.rList.getCount());
        assertEquals(0, DataTest.countRows(Data.getBinFileName(existing)));
        // setSignal on a new point writes a row to the .bin at once, with no save and without the
        // point joining a record.
        Global.data.new XiItem().setSignal(Records.signal(0, 0));
        assertEquals(1, DataTest.countRows(Data.getBinFileName(existing)));
    }

    @Test
    public void recentFilesOpenAndClear() throws Exception
    {
        String first = new File(folder.getRoot(), "a.xml").getPath();
        String second = new File(folder.getRoot(), "b.xml").getPath();
        new Data().create(first);
        new Data().create(second);
        MainFrame frame = start();
        for (String name : new String[] {first, second})
        {
            later(() -> menuItem(1103).doClick());
            chooseFile(new File(name));
            settle();
        }
        JMenu recent = button(frame.getJMenuBar(), JMenu.class, text(1108));
        // The file opened last comes first, and mru0 in the config matches the menu's first entry.
        assertEquals(second, recent.getItem(0).getText());
        assertEquals(first, recent.getItem(1).getText());
        assertEquals(second, readConfig().read("mru0", ""));

        // Opening from the list moves that file to the top.
        run(() -> recent.getItem(1).doClick());
        assertEquals(first, Global.dataFileName);
        assertEquals(first, recent.getItem(0).getText());

        run(() -> button(recent, javax.swing.JMenuItem.class, text(1109)).doClick());
        assertEquals(2, recent.getItemCount()); // the separator and the clear item
        run(frame::exit);
        // Once the list is cleared, exit writes mru0 as empty; the default x tells an empty value
        // from an absent key.
        assertEquals("", readConfig().read("mru0", "x"));
    }

    @Test
    public void russianChangesTheTextsAtOnceAndAtTheNextStart() throws Exception
    {
        // The Russian texts are loaded on their own so the expected menu title can be looked up by
        // its id.
        TextResource russian = new TextResource("resources/russian.txt");
        russian.load();
        MainFrame frame = start();
        later(() -> menuItem(1111).doClick());
        LanguageDialog dialog = waitForWindow(LanguageDialog.class, null);
        run(() -> {
            JList list = find(dialog, JList.class);
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (list.getModel().getElementAt(i).toString().trim().equals(text(1602)))
                    list.setSelectedIndex(i);
            button(dialog, JButton.class, text(1000)).doClick();
        });
        settle();
        assertEquals(russian.getValue("1101"), frame.getJMenuBar().getMenu(0).getText());
        assertEquals("russian", readConfig().read("language", ""));

        run(frame::exit);
        // Setting the language back to English in memory before the restart shows that the Russian
        // title comes from the saved config.
        Global.languageResource.setLanguage("english");
        Global.languageResource.load();
        assertEquals(russian.getValue("1101"), start().getJMenuBar().getMenu(0).getText());
    }

    @Test
    public void settingsSurviveARestartAndAMissingFileGivesTheDefaults() throws Exception
    {
        // Without a config file, load falls back to the defaults checked below.
        new File(Global.FULL_CONFIG_FILE_NAME).delete();
        Global.load();
        assertEquals(WIDTH, Global.mainFrameWidth);
        assertEquals(HEIGHT, Global.mainFrameHeight);
        assertEquals(Global.DEFAULT_CURRENT_PATH, Global.currentPath);
        assertTrue(Global.startupDialogEnabled);
        assertEquals("english", Global.languageResource.getLanguage());

        writeConfig("startupDialogEnabled=false", "pageWidth=612.0", "pageOrientation=landscape");
        MainFrame frame = start();
        String path = folder.getRoot().getPath();
        run(() -> {
            frame.setSize(900, 700);
            Global.currentPath = path;
            menuItem(1112).doClick();
            frame.exit();
        });
        // After resetState, main reads back what exit wrote; the startup dialog it waits for had
        // been switched off in the written config before item 1112 was clicked.
        resetState();
        MainFrame.main(new String[0]);
        waitForWindow(StartupDialog.class, null);
        assertEquals(new Dimension(900, 700), Global.mainFrame.getSize());
        assertEquals(path, Global.currentPath);
        // The page setup, not used in this run, is kept.
        assertEquals("612.0", readConfig().read("pageWidth", ""));
        assertEquals("landscape", readConfig().read("pageOrientation", ""));
    }
}
