/*
 * The program's main window and its start: main loads the settings into Global on the event
 * thread, then builds and shows this frame. The open data file's state lives in Global (data,
 * dataFileOpened, dataFileEdited, dataFileName), and openDataFile and newDataFile go through
 * closeDataFile first, so unsaved edits are offered for saving. After an open, a close, a deletion
 * or a device read, dataFileChanged or recordsChanged shows Global.data again in the description
 * tab and the RPanel. The recent-files list is kept in an Mru bound to a submenu and copied into
 * Global.mru, which Global.save writes, whenever it changes.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The program's window and its start: the tabs of the open data file and the menus.
 */
public class MainFrame
    extends JFrame
{
    // --- Свойства ---
    private JTabbedPane tabbedPane = new JTabbedPane();
    private JPanel descriptionPanel = new JPanel();
    private JTextArea descriptionTextArea = new JTextArea();
    private RPanel rPanel = new RPanel();
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem newMenuItem = new JMenuItem();
    private JMenuItem openMenuItem = new JMenuItem();
    private JMenuItem saveMenuItem = new JMenuItem();
    private JMenuItem saveAsMenuItem = new JMenuItem();
    private JMenuItem closeMenuItem = new JMenuItem();
    private JMenuItem reportMenuItem = new JMenuItem();
    private JMenuItem excelMenuItem = new JMenuItem();
    private JMenuItem textMenuItem = new JMenuItem();
    private JMenu mruMenu = new JMenu();
    private JMenuItem exitMenuItem = new JMenuItem();
    private JMenu recordsMenu = new JMenu();
    private JMenuItem deleteMenuItem = new JMenuItem();
    private JMenu deviceMenu = new JMenu();
    private JMenuItem readMenuItem = new JMenuItem();
    private JMenu optionsMenu = new JMenu();
    private JMenuItem languageMenuItem = new JMenuItem();
    private JCheckBoxMenuItem startupDialogMenuItem = new JCheckBoxMenuItem();
    /**
     * Recent data files, newest first, shown as items of mruMenu; storeMru copies them into
     * Global.mru.
     */
    private Mru mru = new Mru();
    // Текст описания заносится в окно программой, а не пользователем
    private boolean descriptionSetting = false;

    // --- Запуск программы ---
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Settings come first, because the constructor reads Global.mru and the texts of
                // the chosen language.
                Global.load();
                Global.mainFrame = new MainFrame();
                Global.mainFrame.setSize(Global.mainFrameWidth, Global.mainFrameHeight);
                Global.mainFrame.setLocationRelativeTo(null);
                Global.mainFrame.setVisible(true);
                if (Global.startupDialogEnabled)
                    Global.mainFrame.showStartupDialog();
            }
        });
    }

    // --- Конструктор ---
    public MainFrame()
    {
        // Closing does nothing by itself, so the window listener's exit can offer to save and can
        // cancel; exit disposes every window itself.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setJMenuBar(menuBar);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        createMenuBar();
        createTabbedPane();
        // Added from the last slot to the first, so each addToTop leaves Global.mru[0] at the top;
        // empty strings mark unused slots and are skipped.
        for (int i = Global.MRU_COUNT - 1; i >= 0; i--)
            if (!Global.mru[i].equals(""))
                mru.addToTop(Global.mru[i]);
        languageChanged();
        // With no file opened yet, this disables the menu items that need one and shows the title
        // without a file name.
        dataFileChanged();
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
    }

    // --- Работа с компонентами ---
    private void createMenuBar()
    {
        menuBar.add(fileMenu);
        addMenuItem(fileMenu, newMenuItem);
        addMenuItem(fileMenu, openMenuItem);
        addMenuItem(fileMenu, saveMenuItem);
        addMenuItem(fileMenu, saveAsMenuItem);
        addMenuItem(fileMenu, closeMenuItem);
        fileMenu.addSeparator();
        addMenuItem(fileMenu, reportMenuItem);
        addMenuItem(fileMenu, excelMenuItem);
        addMenuItem(fileMenu, textMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(mruMenu);
        fileMenu.addSeparator();
        addMenuItem(fileMenu, exitMenuItem);
        // The report item's state is worked out each time the File menu opens, since it depends on
        // the selected tab and record.
        fileMenu.addMenuListener(new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                fileMenu_menuSelected(e);
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuCanceled(MenuEvent e)
            {
            }
        });
        mru.setMaxCount(Global.MRU_COUNT);
        mru.setMenu(mruMenu);
        // Each recent-file item's text is the file name that mru_actionPerformed opens.
        mru.setActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mru_actionPerformed(e);
            }
        });

        menuBar.add(recordsMenu);
        addMenuItem(recordsMenu, deleteMenuItem);

        menuBar.add(deviceMenu);
        addMenuItem(deviceMenu, readMenuItem);

        menuBar.add(optionsMenu);
        addMenuItem(optionsMenu, languageMenuItem);
        addMenuItem(optionsMenu, startupDialogMenuItem);
    }

    private void addMenuItem(JMenu menu, JMenuItem menuItem)
    {
        menu.add(menuItem);
        // Every item gets the same listener, which tells them apart by the event's source.
        menuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                menuItem_actionPerformed(e);
            }
        });
    }

    private void createTabbedPane()
    {
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(new JScrollPane(descriptionTextArea), BorderLayout.CENTER);
        tabbedPane.add(descriptionPanel, Global.DESCRIPTION);
        // The R tab's index is what the change listener, fileMenu_menuSelected, report, export and
        // setTitleAt compare with Global.R.
        tabbedPane.add(rPanel, Global.R);
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // On every tab switch the R panel is told whether it is now the one shown.
                rPanel.activated(tabbedPane.getSelectedIndex() == Global.R);
            }
        });
        // An edit made in the R panel marks the data file edited.
        rPanel.setOnChange(new Changeable()
        {
            public void changed()
            {
                setDataFileEdited();
            }
        });
        descriptionTextArea.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                descriptionTextArea_changed();
            }

            public void removeUpdate(DocumentEvent e)
            {
                descriptionTextArea_changed();
            }

            // Attribute changes do not alter the description's text, so they are not passed on.
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
    }

    // --- Обработчики событий компонентов ---
    private void menuItem_actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Separate ifs rather than else-if; each source is one item, so at most one branch runs.
        if (source == newMenuItem)
            newDataFile();
        if (source == openMenuItem)
            openDataFile();
        if (source == saveMenuItem)
            saveDataFile();
        if (source == saveAsMenuItem)
            saveDataFileAs();
        if (source == closeMenuItem)
            closeDataFile();
        if (source == exitMenuItem)
            exit();
        if (source == reportMenuItem)
            report();
        if (source == excelMenuItem)
            export(ExportToFileDialog.EXCEL_FILE);
        if (source == textMenuItem)
            export(ExportToFileDialog.TEXT_FILE);
        if (source == readMenuItem)
            readDevice();
        if (source == deleteMenuItem)
        {
            // After deleting, the query is rebuilt and the panel goes back to its first record.
            rPanel.delete();
            recordsChanged();
        }
        if (source == languageMenuItem)
            languageMenuItem_actionPerformed(e);
        if (source == startupDialogMenuItem)
            Global.startupDialogEnabled = startupDialogMenuItem.isSelected();
    }

    // Отчёт по записи R возможен только для выбранной записи
    private void fileMenu_menuSelected(MenuEvent e)
    {
        // Enabled only with a file open, and on the R tab only while a record is selected (index 0
        // or more).
        reportMenuItem.setEnabled(Global.dataFileOpened
            && (tabbedPane.getSelectedIndex() != Global.R || rPanel.getRecordIndex() >= 0));
    }

    private void mru_actionPerformed(ActionEvent e)
    {
        openDataFile(((JMenuItem)e.getSource()).getText());
    }

    private void languageMenuItem_actionPerformed(ActionEvent e)
    {
        String language = Global.languageResource.getLanguage();
        LanguageDialog dialog = new LanguageDialog(this);
        dialog.setVisible(true);
        dialog.dispose();
        // Texts are reloaded and shown again only when the dialog changed the language.
        if (!language.equals(Global.languageResource.getLanguage()))
        {
            Global.languageResource.load();
            languageChanged();
        }
    }

    private void descriptionTextArea_changed()
    {
        // Set while dataFileChanged fills the text area, so that text is not copied back and the
        // file is not marked edited.
        if (descriptionSetting)
            return;
        Global.data.description.text = descriptionTextArea.getText();
        setDataFileEdited();
    }

    // --- Стартовый диалог ---
    public void showStartupDialog()
    {
        StartupDialog dialog = new StartupDialog(this);
        // With no recent file, the choice to open the last one cannot be picked.
        if (Global.mru[0].equals(""))
            dialog.disableOpenLastRadioButton();
        dialog.setVisible(true);
        dialog.dispose();
        startupDialogMenuItem.setSelected(Global.startupDialogEnabled);
        // 0 opens a chosen file, 1 reopens the most recent, 2 creates a new one; any other choice
        // leaves the window empty.
        switch (dialog.getChoice())
        {
            case 0:
                openDataFile();
                break;
            case 1:
                openDataFile(Global.mru[0]);
                break;
            case 2:
                newDataFile();
                break;
        }
    }

    // --- Файл данных ---
    // Создать
    public void newDataFile()
    {
        // The file is chosen before the open one is closed, so cancelling the chooser changes
        // nothing; closeDataFile may still cancel the whole step.
        File file = chooseDataFile(true, Global.generateNewDataFileName());
        if (file == null || !closeDataFile())
            return;
        // Перезапись: таблица сигналов создаётся заново
        new File(Data.getBinFileName(file.getAbsolutePath())).delete();
        // On failure the old file is already closed, so the data is cleared and nothing is marked
        // open.
        if (!Global.data.create(file.getAbsolutePath()))
        {
            showError(1119);
            Global.data.clear();
            return;
        }
        dataFileOpened(file.getAbsolutePath());
    }

    // Открыть с выбором файла
    public void openDataFile()
    {
        File file = chooseDataFile(false, null);
        if (file != null)
            openDataFile(file.getAbsolutePath());
    }

    public void openDataFile(String fileName)
    {
        if (!closeDataFile())
            return;
        if (!Global.data.load(fileName))
        {
            showError(1117);
            Global.data.clear();
            return;
        }
        // The name is turned into its XML form, so the title and the recent list name the .xml
        // file.
        dataFileOpened(Data.getXmlFileName(fileName));
    }

    public boolean saveDataFile()
    {
        // Edits still pending in the R panel go into Global.data before it is written; the same is
        // done before save as, report, export and a device read.
        rPanel.commitData();
        if (!Global.data.save())
        {
            showError(1118);
            return false;
        }
        // The edited flag is cleared only after a successful save.
        Global.dataFileEdited = false;
        updateTitle();
        return true;
    }

    public void saveDataFileAs()
    {
        // The open file's own name is proposed in the chooser.
        File file = chooseDataFile(true, Data.getXmlFileName(new File(Global.dataFileName).getName()));
        if (file == null)
            return;
        String fileName = Data.getXmlFileName(file.getAbsolutePath());
        // Saving onto the open file's own name takes the plain save, which skips the deletion of
        // the signal table below.
        if (fileName.equals(Global.dataFileName))
        {
            saveDataFile();
            return;
        }
        // Перезапись: таблица сигналов создаётся заново
        new File(Data.getBinFileName(fileName)).delete();
        rPanel.commitData();
        if (!Global.data.saveAs(fileName))
        {
            showError(1118);
            return;
        }
        // The file's name changes only after saveAs succeeds, and the new name then tops the
        // recent list.
        Global.dataFileName = fileName;
        Global.dataFileEdited = false;
        addToMru(fileName);
        updateTitle();
    }

    /**
     * Asks whether to save an edited file, then closes it. False when the user cancels or the save
     * fails, and the file stays open.
     */
    public boolean closeDataFile()
    {
        if (!Global.dataFileOpened)
            return true;
        if (Global.dataFileEdited)
        {
            // Option 0 saves, 1 discards the edits, 2 cancels; closing the dialog returns -1,
            // which cancels too.
            Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005),
                Global.getResourceText(1001)};
            int answer = JOptionPane.showOptionDialog(this, Global.getResourceText(1116),
                Global.getResourceText(1100), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // A failed save keeps the file open and stops whatever asked for the close.
            if (answer == 0 && !saveDataFile())
                return false;
            if (answer != 0 && answer != 1)
                return false;
        }
        // The flags are reset before dataFileChanged, so it disables the file-bound items and
        // shows the bare title.
        Global.data.close();
        Global.data.clear();
        Global.dataFileOpened = false;
        Global.dataFileEdited = false;
        Global.dataFileName = "";
        dataFileChanged();
        return true;
    }

    public void exit()
    {
        // A cancelled close keeps the program running and the settings unsaved.
        if (!closeDataFile())
            return;
        Global.mainFrameWidth = getWidth();
        Global.mainFrameHeight = getHeight();
        storeMru();
        Global.save();
        // The window's size and recent list are saved first; disposing every window, dialogs
        // included, ends the program once nothing else keeps the JVM running.
        for (Window window : Window.getWindows())
            window.dispose();
    }

    private void dataFileOpened(String fileName)
    {
        // The flags are set before dataFileChanged, which reads them to enable the menu items and
        // build the title.
        Global.dataFileOpened = true;
        Global.dataFileEdited = false;
        Global.dataFileName = fileName;
        addToMru(fileName);
        dataFileChanged();
    }

    // Данные файла заново выводятся в окно
    private void dataFileChanged()
    {
        recordsChanged();
        descriptionSetting = true;
        descriptionTextArea.setText(Global.data.description.text);
        descriptionTextArea.setCaretPosition(0);
        descriptionSetting = false;
        descriptionTextArea.setEditable(Global.dataFileOpened);
        saveMenuItem.setEnabled(Global.dataFileOpened);
        saveAsMenuItem.setEnabled(Global.dataFileOpened);
        closeMenuItem.setEnabled(Global.dataFileOpened);
        deleteMenuItem.setEnabled(Global.dataFileOpened);
        excelMenuItem.setEnabled(Global.dataFileOpened);
        readMenuItem.setEnabled(Global.dataFileOpened);
        textMenuItem.setEnabled(Global.dataFileOpened);
        updateTitle();
    }

    // Записи R заново выводятся после изменения списка
    public void recordsChanged()
    {
        Global.query = Global.data.makeQuery(null);
        rPanel.dataChanged();
        rPanel.gotoFirstRecord();
    }

    public RPanel getRPanel()
    {
        return rPanel;
    }

    public void setDataFileEdited()
    {
        // Without an open file edits are not tracked; after the first edit the title already shows
        // the mark, so later edits return early.
        if (!Global.dataFileOpened || Global.dataFileEdited)
            return;
        Global.dataFileEdited = true;
        updateTitle();
    }

    private void updateTitle()
    {
        String title = Global.getResourceText(1115);
        if (Global.dataFileOpened)
            title += " - " + Global.dataFileName + (Global.dataFileEdited ? " *" : "");
        setTitle(title);
    }

    private void addToMru(String fileName)
    {
        // Going down from the end keeps the indexes valid while removing; any earlier copy of the
        // name goes, so each name appears once and a reopened file moves to the top.
        for (int i = mru.getCount() - 1; i >= 0; i--)
            if (mru.getItem(i).getText().equals(fileName))
                mru.remove(i);
        mru.addToTop(fileName);
        storeMru();
        Global.save();
    }

    // Список последних файлов переносится в настройки
    private void storeMru()
    {
        // Every one of the MRU_COUNT slots is written; slots past the list's count get empty
        // strings.
        for (int i = 0; i < Global.MRU_COUNT; i++)
            Global.mru[i] = i < mru.getCount() ? mru.getItem(i).getText() : "";
    }

    // Файл данных (.xml)
    private File chooseDataFile(boolean save, String proposedName)
    {
        return chooseFile(save, proposedName,
            new FileNameExtensionFilter(Global.getResourceText(1120), "xml"), ".xml");
    }

    /**
     * The chooser in Global.currentPath; the file gets the extension, in its given case, as the
     * file that is written has it. Null when cancelled, or when an existing file is not to be
     * overwritten.
     */
    private File chooseFile(boolean save, String proposedName, FileFilter filter, String extension)
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(Global.currentPath));
        fileChooser.setFileFilter(filter);
        if (proposedName != null)
            fileChooser.setSelectedFile(new File(Global.currentPath, proposedName));
        int result = save ? fileChooser.showSaveDialog(this) : fileChooser.showOpenDialog(this);
        // The folder is remembered even when the dialog is cancelled.
        Global.currentPath = fileChooser.getCurrentDirectory().getAbsolutePath();
        if (result != JFileChooser.APPROVE_OPTION)
            return null;
        String name = fileChooser.getSelectedFile().getAbsolutePath();
        // The extension is compared with the lower-cased name, so it must be given in lower case:
        // "data.XML" becomes "data" and then "data.xml", and "data" becomes "data.xml" too.
        if (name.toLowerCase().endsWith(extension))
            name = name.substring(0, name.length() - extension.length());
        File file = new File(name + extension);
        // Only a save asks before overwriting; answering no gives null, as a cancel does.
        if (save && file.exists() && !ask(1178))
            return null;
        return file;
    }

    // Вопрос с ответами "Да" и "Нет"
    private boolean ask(int id)
    {
        Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005)};
        // Closing the dialog returns -1, which counts as no.
        return JOptionPane.showOptionDialog(this, Global.getResourceText(id),
            Global.getResourceText(1100), JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
    }

    // --- Отчёт и экспорт для вкладки на экране ---
    public void report()
    {
        int what = tabbedPane.getSelectedIndex();
        rPanel.commitData();
        ReportPreviewDialog dialog = new ReportPreviewDialog(this);
        // A report of R first asks what it should contain; cancelling disposes the unused preview
        // and stops.
        if (what == Global.R)
        {
            ReportContentsDialog contents = new ReportContentsDialog(this);
            contents.setVisible(true);
            contents.dispose();
            if (!contents.isOk())
            {
                dialog.dispose();
                return;
            }
            dialog.setSerieChartEnabled(contents.isSerieChartEnabled());
            dialog.setSignalChartEnabled(contents.isSignalChartEnabled());
            dialog.setSignalTableEnabled(contents.isSignalTableEnabled());
            dialog.setNewPageEnabled(contents.isNewPageEnabled());
            dialog.setRecordIndex(rPanel.getRecordIndex());
        }
        // Последним: отчёт R читает при создании флаги содержания
        dialog.setWhat(what);
        dialog.setVisible(true);
        dialog.dispose();
    }

    public void export(int fileType)
    {
        int what = tabbedPane.getSelectedIndex();
        // On the R tab a text export is written as CSV instead.
        if (what == Global.R && fileType == ExportToFileDialog.TEXT_FILE)
            fileType = ExportToFileDialog.CSV_FILE;
        // Excel is the default; the filter and extension are replaced for a text or CSV file.
        AllFilesFilter filter = new ExcelFileFilter();
        filter.setDescription(Global.getResourceText(1189));
        String extension = ".xls";
        if (fileType == ExportToFileDialog.TEXT_FILE)
        {
            filter = new TextFileFilter();
            filter.setDescription(Global.getResourceText(1190));
            extension = ".txt";
        }
        if (fileType == ExportToFileDialog.CSV_FILE)
        {
            filter = new CsvFileFilter();
            filter.setDescription(Global.getResourceText(1191));
            extension = ".csv";
        }
        rPanel.commitData();
        File file = chooseFile(true, null, filter, extension);
        if (file == null)
            return;
        ExportToFileDialog dialog = new ExportToFileDialog(this);
        dialog.setWhat(what);
        dialog.setFileType(fileType);
        dialog.setFileName(file.getAbsolutePath());
        if (what == Global.R)
            dialog.setSignalTableEnabled(ask(1125));
        dialog.setVisible(true);
        dialog.dispose();
    }

    // --- Чтение серий из прибора в открытый файл ---
    public void readDevice()
    {
        ReadDialog dialog = new ReadDialog(this);
        // Without an open connection the read dialog is never shown.
        if (!dialog.isConnectionOpened())
        {
            dialog.dispose();
            showError(1128);
            return;
        }
        rPanel.commitData();
        dialog.setVisible(true);
        dialog.dispose();
        if (!dialog.isJobDone())
        {
            // A read that did not finish rolls back the records it added; each known error gets
            // its own message and any other gets a general one.
            Global.data.rollbackNewAdded();
            int error = dialog.getError();
            if (error == ReadDialog.WRONG_DEVICE)
                showError(1130);
            else if (error == ReadDialog.WRONG_VERSION || error == ReadDialog.WRONG_MODEL)
                showError(1131);
            else if (error == ReadDialog.USER_ABORT)
                showError(1132);
            else
                showError(1133);
            return;
        }
        // Read records are kept, sorted, shown from the first one and the file is marked edited;
        // the message reports the counts read, added and matched.
        Global.data.commitNewAdded();
        Global.data.sort();
        recordsChanged();
        setDataFileEdited();
        JOptionPane.showMessageDialog(this, MessageFormat.format(Global.getResourceText(1129),
            Global.rRead, Global.rAdded, Global.rMatched), Global.getResourceText(1115),
            JOptionPane.INFORMATION_MESSAGE);
    }

    private void showError(int id)
    {
        JOptionPane.showMessageDialog(this, Global.getResourceText(id), Global.getResourceText(1115),
            JOptionPane.ERROR_MESSAGE);
    }

    // Интерфейс выводится на текущем языке
    public void languageChanged()
    {
        // Every text of the menus and tabs is set again, then the R panel's and the title.
        fileMenu.setText(Global.getResourceText(1101));
        newMenuItem.setText(Global.getResourceText(1102));
        openMenuItem.setText(Global.getResourceText(1103));
        saveMenuItem.setText(Global.getResourceText(1104));
        saveAsMenuItem.setText(Global.getResourceText(1105));
        closeMenuItem.setText(Global.getResourceText(1106));
        exitMenuItem.setText(Global.getResourceText(1107));
        mruMenu.setText(Global.getResourceText(1108));
        mru.setEmptyMenuItemText(Global.getResourceText(1109));
        optionsMenu.setText(Global.getResourceText(1110));
        languageMenuItem.setText(Global.getResourceText(1111));
        reportMenuItem.setText(Global.getResourceText(1123));
        excelMenuItem.setText(Global.getResourceText(1124));
        textMenuItem.setText(Global.getResourceText(1126));
        startupDialogMenuItem.setText(Global.getResourceText(1112));
        startupDialogMenuItem.setSelected(Global.startupDialogEnabled);
        tabbedPane.setTitleAt(Global.DESCRIPTION, Global.getResourceText(1113));
        tabbedPane.setTitleAt(Global.R, Global.getResourceText(1114));
        recordsMenu.setText(Global.getResourceText(1121));
        deleteMenuItem.setText(Global.getResourceText(1122));
        deviceMenu.setText(Global.getResourceText(1127));
        readMenuItem.setText(Global.getResourceText(1134));
        rPanel.languageChanged();
        updateTitle();
    }
}
