package com.dorteren.pulsardbs;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the program and drives its windows from a test thread, as a user would. */
class Ui
{
    // The values the program starts with (each test class runs in a JVM of its own).
    static final int WIDTH = Global.mainFrameWidth, HEIGHT = Global.mainFrameHeight;

    /** The state a new process of the program has. */
    static void resetState()
    {
        Global.mainFrame = null;
        Global.mainFrameWidth = WIDTH;
        Global.mainFrameHeight = HEIGHT;
        Global.currentPath = Global.DEFAULT_CURRENT_PATH;
        Global.startupDialogEnabled = true;
        Global.languageResource.setLanguage("");
        Global.data = new Data();
        Global.dataFileOpened = false;
        Global.dataFileEdited = false;
        Global.dataFileName = "";
        Arrays.fill(Global.mru, "");
    }

    /** A new process whose settings switch the start-up dialog off. */
    static void newProgram() throws Exception
    {
        resetState();
        writeConfig("startupDialogEnabled=false");
    }

    static void closeProgram() throws Exception
    {
        run(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
        Global.signalFrame = null;
        if (Global.dataFileOpened)
            Global.data.close();
    }

    static void writeConfig(String... lines) throws Exception
    {
        new File(Global.DEFAULT_CURRENT_PATH).mkdirs();
        Files.write(new File(Global.FULL_CONFIG_FILE_NAME).toPath(), Arrays.asList(lines));
    }

    static ConfigFile readConfig()
    {
        ConfigFile config = new ConfigFile(Global.FULL_CONFIG_FILE_NAME);
        config.load();
        return config;
    }

    /** MainFrame.main, as the program is started; the window that it shows. */
    static MainFrame start() throws Exception
    {
        Global.mainFrame = null;
        MainFrame.main(new String[0]);
        return waitForWindow(MainFrame.class, null);
    }

    static String text(int id)
    {
        return Global.getResourceText(id);
    }

    /** Runs on the event thread and waits for it. */
    static <T> T onEdt(Callable<T> action) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(action.call());
            } catch (Exception e)
            {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    static void run(Runnable action) throws Exception
    {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /** Starts an action that opens a modal window, without waiting for it. */
    static void later(Runnable action)
    {
        SwingUtilities.invokeLater(action);
    }

    static <T extends Component> List<T> findAll(Component root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof JMenu)
            for (Component child : ((JMenu)root).getMenuComponents())
                found.addAll(findAll(child, type));
        else if (root instanceof Container)
            for (Component child : ((Container)root).getComponents())
                found.addAll(findAll(child, type));
        return found;
    }

    static <T extends Component> T find(Component root, Class<T> type)
    {
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The button or menu item with this text. */
    static <T extends AbstractButton> T button(Component root, Class<T> type, String text)
    {
        for (T button : findAll(root, type))
            if (text.equals(button.getText()))
                return button;
        fail("no " + type.getSimpleName() + " \"" + text + "\"");
        return null;
    }

    /** The toolbar button whose tooltip is this text. */
    static <T extends AbstractButton> T tool(Component root, Class<T> type, int tipId)
    {
        for (T button : findAll(root, type))
            if (text(tipId).equals(button.getToolTipText()))
                return button;
        fail("no " + type.getSimpleName() + " with the tooltip \"" + text(tipId) + "\"");
        return null;
    }

    static JMenuItem menuItem(int textId)
    {
        return button(Global.mainFrame.getJMenuBar(), JMenuItem.class, Global.getResourceText(textId));
    }

    /** Waits for a shown window of the type that holds a component of the given type. */
    static <T extends Window> T waitForWindow(Class<T> type, Class<? extends Component> content)
        throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            T window = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isShowing()
                        && (content == null || find(w, content) != null))
                        return type.cast(w);
                return null;
            });
            if (window != null)
                return window;
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " shown");
        return null;
    }

    /** Picks the file in the file chooser that is shown and approves it. */
    static void chooseFile(File file) throws Exception
    {
        JDialog dialog = waitForWindow(JDialog.class, JFileChooser.class);
        run(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Clicks the button with this text in the option pane that is shown. */
    static String answer(String buttonText) throws Exception
    {
        JDialog dialog = waitForWindow(JDialog.class, JOptionPane.class);
        return onEdt(() -> {
            String message = "" + find(dialog, JOptionPane.class).getMessage();
            button(dialog, AbstractButton.class, buttonText).doClick();
            return message;
        });
    }

    /** Waits until the event thread ends, as it does once the program has nothing left to do. */
    static void assertProgramEnds() throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            if (Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("AWT-EventQueue")))
                return;
            Thread.sleep(50);
        }
        fail("the program goes on after Exit");
    }

    /** Waits until no modal window is shown and the event queue has run. */
    static void settle() throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            boolean modal = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal())
                        return true;
                return false;
            });
            if (!modal)
                return;
            Thread.sleep(50);
        }
        fail("a modal window stays open");
    }
}
