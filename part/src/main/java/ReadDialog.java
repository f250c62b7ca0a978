/*
 * A modal Swing dialog that reads 20 sets of coefficients from a USB device into the lists held by
 * Global.data and reports progress in a read-only text area. The constructor builds the widgets,
 * creates a UsbDataReader and opens the connection. Opening the window starts the reader thread.
 * That thread never touches Swing itself: it posts custom AWTEvents to the system event queue, and
 * processEvent then updates the text area or the button on the event dispatch thread. Closing,
 * whether by the window or by the Cancel button, sets the volatile abort flag and joins the
 * thread, so jobDone and error are final once the dialog is hidden.
 */
import ch.ntb.usb.USBException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class ReadDialog extends JDialog
{
// --------------------------------------------
// local constants

private static final long serialVersionUID = 2264137110207747507L;

// --------------------------------------------
// local data

    private JPanel mainPanel = new JPanel();
    private JPanel readPanel = new JPanel();
    private JScrollPane readScrollPane = new JScrollPane();
    private JTextArea readTextArea = new JTextArea();
    private JPanel buttonsPanel = new JPanel();
    private JButton cancelButton = new JButton();
    private ReadThread readThread = null;
    /**
     * Written on the event dispatch thread by dialog_windowClosing and polled by the reader thread
     * before every read attempt; volatile makes that write visible across threads.
     */
    private volatile boolean abort = false;
    /**
     * Set by the reader thread from read(); stays false when the connection never opened, so
     * isJobDone reports failure in that case.
     */
    private boolean jobDone = false;
    /**
     * Zero means no error code; otherwise one of the read error constants below. It is set by the
     * reader thread, including when opening or closing the connection throws.
     */
    private int error = 0;
    private Changeable onChange = null;

    public static final int AREA_FONT_SIZE = 12;

//--------------------------------------------
// constants

// read errors
    public static final int TIMEOUT_ERROR       = 1;
    public static final int WRONG_DEVICE        = 2;
    public static final int WRONG_VERSION       = 3;
    public static final int WRONG_MODEL         = 4;
    public static final int USER_ABORT          = 5;    //users choice
    public static final int NOT_SUPPORTED_LANGUAGE   = 6;
    public static final int NOT_SUPPORTED_MATERIAL   = 7;

// --------------------------------------------
// methods

    public ReadDialog(Frame parent)
    {
        // Modal with DO_NOTHING_ON_CLOSE, so the close box does not dispose the dialog directly;
        // every close goes through dialog_windowClosing, which stops the reader first.
        super(parent);
        setModal(true);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        setContentPane(mainPanel);
        createMainPanel();

        getRootPane().setDefaultButton(cancelButton);

        useLanguage();
        setSize(320, 240);

        validate();
        // Centres the dialog on the screen; for example, a 1920x1080 screen and the 320x240 size
        // give the location (800, 420).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int) (screenSize.getWidth() - getWidth()) / 2, (int) (screenSize.getHeight() - getHeight()) / 2);
        addWindowListener
        (
            new WindowAdapter()
            {
                @Override
                public void windowOpened(WindowEvent e)
                {
                    dialog_windowOpened(e);
                }
                @Override
                public void windowClosing(WindowEvent e)
                {
                    dialog_windowClosing(e);
                }
            }
        );
        // The connection is opened here, before the window is shown, so callers can check
        // isConnectionOpened before displaying the dialog; reading only starts in
        // dialog_windowOpened.
        readThread = new UsbDataReader();
        readThread.openConnection();
    }

// --------------------------------------------
// methods

    private void createMainPanel()
    {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());

        panel.add(readPanel, BorderLayout.CENTER);
        panel.add(buttonsPanel, BorderLayout.SOUTH);

        createReadPanel();
        createButtonsPanel();
    }

    private void createReadPanel()
    {
        JPanel panel = readPanel;
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setLayout(new BorderLayout());

        panel.add(readScrollPane, BorderLayout.CENTER);

        createReadScrollPane();
    }

    private void createReadScrollPane()
    {
        JScrollPane pane = readScrollPane;
        pane.setViewportView(readTextArea);

        createReadTextArea();
    }

    private void createReadTextArea()
    {
        JTextArea area = readTextArea;
        Font font = area.getFont();
        font = new Font(font.getName(), font.getStyle(), AREA_FONT_SIZE);
        area.setFont(font);
        area.setEditable(false);
    }

    private void createButtonsPanel()
    {
        JPanel panel = buttonsPanel;
        // The bevel border sits outside the 8-pixel empty border, so the button gets padding
        // inside the bevel line.
        Border bzBorder = new BzBorder();
        ((BzBorder) bzBorder).setOuterBevelType(2);
        Border emptyBorder = new EmptyBorder(8, 8, 8, 8);
        Border compoundBorder = BorderFactory.createCompoundBorder(bzBorder, emptyBorder);
        panel.setBorder(compoundBorder);
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));

        panel.add(cancelButton);

        createButton(cancelButton);
    }

    private void createButton(JButton button)
    {
        button.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    button_actionPerformed(e);
                }
            }
        );
    }

    private void button_actionPerformed(ActionEvent e)
    {
        Object o = e.getSource();
        if (o == cancelButton)
        {
            cancelButton_actionPerformed(e);
        }
    }

    private void cancelButton_actionPerformed(ActionEvent e)
    {
        // Cancel does not hide the dialog itself; it posts the same WINDOW_CLOSING event the close
        // box would send, so both paths share the abort-and-join logic in dialog_windowClosing.
        WindowEvent windowEvent = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        systemEventQueue.postEvent(windowEvent);
    }

    private void dialog_windowOpened(WindowEvent e)
    {
        cancelButton.requestFocus();
        // The thread is started only once the window is open, so the progress events it posts
        // reach a visible dialog.
        readThread.start();
    }

    private void dialog_windowClosing(WindowEvent e)
    {
        // The reader checks abort before each attempt and then returns with USER_ABORT. join
        // blocks the event dispatch thread until run() returns, so text events posted in the
        // meantime are processed only after the wait.
        abort = true;
        try
        {
            readThread.join();
        }
        catch (InterruptedException ex)
        {
            // nothing
        }
        // The dialog is hidden, not disposed, so the getters still work after it closes.
        setVisible(false);
    }

//--------------------------------------------

    private void useLanguage()
    {
        cancelButton.setText(Global.getResourceText(1001));
        setTitle(Global.getResourceText(2301));
    }

//--------------------------------------------

    public boolean isConnectionOpened()
    {
        // Delegates to the reader thread, which in turn asks the shared USBHandler instance.
        return readThread.isConnectionOpened();
    }

    public boolean isJobDone()
    {
        return jobDone;
    }

    public int getError()
    {
        return error;
    }

//--------------------------------------------

    @Override
    public void processEvent(AWTEvent e)
    {
        // Both custom event types arrive here because the dialog is their source. The second test
        // is a separate if, so a CancelButtonTextChangeEvent also reaches the else branch and is
        // handed on to super.processEvent after the button text changes.
        if (e instanceof CancelButtonTextChangeEvent)
        {
            changeCancelButtonText((CancelButtonTextChangeEvent) e);
        }
        if (e instanceof ReadTextAreaTextAppendEvent)
        {
            appendTextToReadTextArea((ReadTextAreaTextAppendEvent) e);
        }
        else
        {
            super.processEvent(e);
        }
    }

    private void changeCancelButtonText(CancelButtonTextChangeEvent e)
    {
        // The event carries no text of its own; the new label always comes from resource 1002.
        cancelButton.setText(Global.getResourceText(1002));
    }

    private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent e)
    {
        // The resource is either an Integer resource id, resolved to text here on the event
        // dispatch thread, or a literal String. Any other type, or a null lookup result, appends
        // nothing.
        if (e.resource == null)
        {
            return;
        }
        String text = null;
        if (e.resource instanceof Integer)      text = Global.getResourceText((Integer) e.resource);
        if (e.resource instanceof String)       text = (String) e.resource;
        if (text != null)
        {
            readTextArea.append(text);
        }
    }

//--------------------------------------------
// -- Changeable --

    private void changed()
    {
        // Called from the reader thread after each material is stored, so the listener runs on
        // that thread, not on the event dispatch thread.
        if (onChange != null) onChange.changed();
    }

    public void setOnChange(Changeable onChange)
    {
        this.onChange = onChange;
    }

// --------------------------------------------
// inner classes

    private class CancelButtonTextChangeEvent extends AWTEvent
    {
        /**
         * Custom ids lie above RESERVED_ID_MAX so they cannot clash with AWT's own event ids; the
         * two event classes use different offsets, +10 and +20.
         */
        public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;

        public CancelButtonTextChangeEvent(Object source)
        {
            super(source, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
        }
    }

    private class ReadTextAreaTextAppendEvent extends AWTEvent
    {
        public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = AWTEvent.RESERVED_ID_MAX + 20;

        public Object resource = null;

        public ReadTextAreaTextAppendEvent(Object source, Object resource)
        {
            super(source, READ_TEXT_AREA_TEXT_APPEND_EVENT);
            this.resource = resource;
        }
    }

    /**
     * Base reader with no device: it reports the connection as never open and read() as failing.
     * Subclasses override the four connection methods, while run() drives the fixed sequence and
     * turns the outcome into messages.
     */
    private class ReadThread extends Thread
    {
        public boolean isConnectionOpened()
        {
            return false;
        }

        public void openConnection()
        {

        }

        public void closeConnection()
        {

        }

        protected boolean read()
        {
            return false;

        }

        @Override
        public void run()
        {
            // Without an open connection, read() is skipped and jobDone stays false, so the
            // failure text and the current error code are shown. For example, an exception in
            // UsbDataReader.openConnection leaves WRONG_DEVICE, which prints resources 2306, 2309
            // and 2311.
            if (isConnectionOpened())
            {
                jobDone = read();
                closeConnection();
            }
            EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            CancelButtonTextChangeEvent cancelButtonTextChangeEvent = new CancelButtonTextChangeEvent(getDialog());
            // The button text change is posted before the result messages, so the label switches
            // to resource 1002 as soon as reading ends.
            systemEventQueue.postEvent(cancelButtonTextChangeEvent);
            if (jobDone)
            {
                appendTextToReadTextArea(2315);
                appendTextToReadTextArea("\n");
            }
            else
            {
                appendTextToReadTextArea(2306);
                appendTextToReadTextArea("\n");
                // USER_ABORT and zero have no case here, so an aborted or unexplained failure
                // shows only resources 2306 and 2316.
                switch (error)
                {
                    case TIMEOUT_ERROR:
                        appendTextToReadTextArea(2309);
                        appendTextToReadTextArea(2310);
                        appendTextToReadTextArea("\n");
                        break;
                    // WRONG_DEVICE and WRONG_VERSION share one message, resource 2311.
                    case WRONG_DEVICE:
                    case WRONG_VERSION:
                        appendTextToReadTextArea(2309);
                        appendTextToReadTextArea(2311);
                        appendTextToReadTextArea("\n");
                        break;
                    case WRONG_MODEL:
                        appendTextToReadTextArea(2309);
                        appendTextToReadTextArea(2313);
                        appendTextToReadTextArea("\n");
                        break;
                    case NOT_SUPPORTED_LANGUAGE:
                        appendTextToReadTextArea(2309);
                        appendTextToReadTextArea(2307);
                        appendTextToReadTextArea("\n");
                        break;
                    case NOT_SUPPORTED_MATERIAL:
                        appendTextToReadTextArea(2309);
                        appendTextToReadTextArea(2312);
                        appendTextToReadTextArea("\n");
                        break;
                }
                appendTextToReadTextArea(2316);
                appendTextToReadTextArea("\n");
            }
        }

        /**
         * Overloads the static Thread.sleep with an int argument and ignores interruption, so the
         * pause may end early without any signal.
         */
        protected void sleep(int mls)
        {
            try
            {
                Thread.sleep(mls);
            }
            catch (InterruptedException e)
            {
                // nothing
            }
        }

        protected void appendTextToReadTextArea(int resource)
        {
            // getDialog supplies the outer dialog as event source because, inside this inner
            // class, this is the thread.
            ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), new Integer(resource));
            EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            systemEventQueue.postEvent(event);
        }

        protected void appendTextToReadTextArea(String resource)
        {
            ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), resource);
            EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            systemEventQueue.postEvent(event);
        }
    }

    /**
     * USB reader built on the static Usb calls. It accepts only product id 0x02 at version 0x136
     * with one of the listed models, and the model chooses which factor request is used.
     */
    private class UsbReadThread extends ReadThread
    {
        private UsbDriverCaller.Handle handle = null;

        @Override
        public boolean isConnectionOpened()
        {
            if (handle == null)
            {
                return false;
            }
            // A handle counts as open only when it exists and reports itself valid.
            return handle.isValid();
        }

        @Override
        public void openConnection()
        {
            if (!isConnectionOpened())
            {
                handle = Usb.open(null);
            }
        }

        @Override
        public void closeConnection()
        {
            if (isConnectionOpened())
            {
                // The handle is not cleared after closing; later checks rely on isValid.
                Usb.close(handle);
            }
        }

        @Override
        protected boolean read()
        {
            if (!isConnectionOpened())
            {
                return false;
            }
            appendTextToReadTextArea(2302);
            // Usb.recover must succeed before the product data is queried; a failure returns false
            // without setting an error code.
            if (!Usb.recover(handle))
            {
                return false;
            }
            int[] productSpecification = Usb.getProductSpecification(handle);
            if (productSpecification == null)
            {
                return false;
            }
            int productId = productSpecification[0];
            int productVersion = productSpecification[1];
            int productModel = productSpecification[2];
            if (productId != 0x02)
            {
                error = WRONG_DEVICE;
                return false;
            }
            if (productVersion != 0x136)
            {
                error = WRONG_VERSION;
                return false;
            }
            // The productVersion test here is always true, because any other version has already
            // returned WRONG_VERSION above.
            if (productVersion == 0x136 && productModel != 0x01 && productModel != 0x02 && productModel != 0x03 && productModel != 0x04 && productModel != 0x05
                    && productModel != 0x07 && productModel != 0x08 && productModel != 0x10)
            {
                error = WRONG_MODEL;
                return false;
            }
            appendTextToReadTextArea(2303);
            appendTextToReadTextArea("\n");
            int materialsCount = 20;
            for (int i = 0; i < materialsCount; i++)
            {
                boolean done = false;
                appendTextToReadTextArea(2314);
                appendTextToReadTextArea((i + 1) + "... ");
                byte[] buff = null;
                // Each material gets up to 10 attempts; the first non-null buffer ends the loop.
                // If none arrives, TIMEOUT_ERROR ends the whole read, and materials already stored
                // keep their new values.
                for (int attempt = 0; attempt < 10; attempt++)
                {
                    if (abort)
                    {
                        error = USER_ABORT;
                        return false;
                    }
                    // Model 1 uses getFactors, model 2 getDbsFactors, and every other accepted
                    // model getDbsFactorsWithDfc.
                    switch (productModel)
                    {
                        case 1:
                            buff = Usb.getFactors(handle, i);
                            break;
                        case 2:
                            buff = Usb.getDbsFactors(handle, i);
                            break;
                        default:
                            buff = Usb.getDbsFactorsWithDfc(handle, i);
                    }

                    if (buff != null)
                    {
                        done = true;
                        break;
                    }
                }

                if (!done)
                {
                    error = TIMEOUT_ERROR;
                    return false;
                }
                // Material i is written into index i of four parallel global lists, so each list
                // must hold at least 20 items.
                Data.RItem rItem = (Data.RItem) Global.data.rList.getItem(i);
                Data.RoItem roItem = (Data.RoItem) Global.data.roList.getItem(i);
                Data.EItem eItem = (Data.EItem) Global.data.eList.getItem(i);
                Data.CItem cItem = (Data.CItem) Global.data.cList.getItem(i);
                // The buffer holds 6-byte numbers at offsets 0, 6, 12 and 18, decoded by
                // bytesToFloat.
                rItem.a[0] = bytesToFloat(buff, 0x00);
                rItem.a[1] = bytesToFloat(buff, 0x06);
                rItem.a[2] = bytesToFloat(buff, 0x0C);
                rItem.a[3] = bytesToFloat(buff, 0x12);
                // Only model 1 fills the ro, e and c items in this reader; other models change
                // just the r item's four values.
                if (productModel == 1)
                {
                    roItem.b[0] = bytesToFloat(buff, 0x18);
                    roItem.b[1] = bytesToFloat(buff, 0x1E);
                    roItem.b[2] = bytesToFloat(buff, 0x24);
                    // phi is a little-endian unsigned 16-bit value in hundredths; for example,
                    // bytes 0x10 and 0x27 give 10000, which becomes 100.0. gamma and k are single
                    // unsigned bytes in hundredths, so 255 becomes 2.55.
                    eItem.phi = 0.01f * ((buff[0x2A]&0xFF) | (buff[0x2B]&0xFF)<<8);
                    eItem.gamma = 0.01f * (buff[0x2C]&0xFF);
                    cItem.k = 0.01f * (buff[0x2D]&0xFF);
                }
                changed();
                appendTextToReadTextArea(2303);
                appendTextToReadTextArea("\n");
            }
            return true;
        }
    }

    // Six bytes: sign ('-' or other), three digit values, exponent sign, exponent value;
    // result = number * 10^(power - 2)
    private float bytesToFloat(byte[] buff, int offset)
    {
        // Digit bytes are added as raw values, not as characters. For example, '+', 1, 2, 3, '+',
        // 1 gives 123 times 10 to the -1, which is 12.3, and '-', 0, 5, 0, '-', 1 gives -50 times
        // 10 to the -3, which is -0.05. Any sign byte other than '-' counts as positive.
        int numberSign = (buff[offset + 0] == '-') ? -1 : 1;
        int number = 0;
        for (int i = 0; i < 3; i++)
        {
            number *= 10;
            number += buff[offset + 1 + i];
        }
        number *= numberSign;
        int powerSign = (buff[offset + 4] == '-') ? -1 : 1;
        int power = buff[offset + 5];
        power *= powerSign;
        // The product is computed in double and then narrowed to float.
        return (float)(number * Math.pow(10D, (power - 2)));
    }

    
    /**
     * The reader the dialog actually creates. It talks to the device through the shared USBHandler
     * instance, accepts several product versions, and always requests factors with
     * getDbsFactorsWithDfc, decoding the full record for every model.
     */
    private class UsbDataReader extends ReadThread
    {
        USBHandler usbHandler = USBHandler.getInstance();
        /**
         * Holds the stack trace text of the last open or close failure; it is set here but read
         * nowhere in this class.
         */
        private String errorMessage;

        @Override
        public boolean isConnectionOpened()
        {
            return usbHandler.isOpened();
        }

        @Override
        public void openConnection()
        {
            if (isConnectionOpened())
            {
                return;
            }
            try
            {
                usbHandler.open();
            }
            catch (Exception ex)
            {
                // A failure to open is recorded as WRONG_DEVICE instead of being thrown, so the
                // constructor still completes and run() later reports the failure.
                error = ReadDialog.WRONG_DEVICE;
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                this.errorMessage = writer.toString();
                ex.printStackTrace();
            }

        }

        @Override
        public void closeConnection()
        {
            try
            {
                // Closing is skipped when the handler already reports the connection as closed.
                if (isConnectionOpened())
                {
                    usbHandler.close();
                }
            }
            catch (USBException ex)
            {
                error = ReadDialog.WRONG_DEVICE;
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                this.errorMessage = writer.toString();
                ex.printStackTrace();
            }

        }

        @Override
        protected boolean read()
        {
            if (!isConnectionOpened())
            {
                return false;
            }
            appendTextToReadTextArea(2302);


            int[] productSpecification = usbHandler.getProductSpecification();
            if (productSpecification == null)
            {
                return false;
            }
            int productId = productSpecification[0];
            int productVersion = productSpecification[1];
            int productModel = productSpecification[2];
            // Versions 0x120, 0x130, 0x131, 0x135 and 0x136 are accepted. Version 0x120 has no
            // model check at all.
            if (productVersion != 0x120 && productVersion != 0x130 && productVersion != 0x131
                    && productVersion != 0x135 && productVersion != 0x136)
            {
                error = WRONG_VERSION;
                return false;
            }
            // Versions 0x130, 0x131 and 0x135 accept models 1, 2, 3, 4, 5, 7 and 0x10. Version
            // 0x136 in the branch below accepts the same list without model 1.
            if (((productVersion == 0x130) || (productVersion == 0x131) || (productVersion == 0x135))
                    && (productModel != 0x01 && productModel != 0x02 && productModel != 0x03
                        && productModel != 0x04 && productModel != 0x05
                        && productModel != 0x07 && productModel != 0x10))
            {
                error = WRONG_MODEL;
                return false;
            }
            else
            {
                if ((productVersion == 0x136) &&
                    (productModel != 0x02 && productModel != 0x03
                        && productModel != 0x04 && productModel != 0x05
                        && productModel != 0x07 && productModel != 0x10))
                {
                    error = WRONG_MODEL;
                    return false;

                }
            }

            appendTextToReadTextArea(2303);
            appendTextToReadTextArea("\n");
            int materialsCount = 20;
            for (int i = 0; i < materialsCount; i++)
            {
                boolean done = false;
                appendTextToReadTextArea(2314);
                appendTextToReadTextArea((i + 1) + "... ");
                byte[] buff = null;
                // Same retry rule as in UsbReadThread: up to 10 requests per material, with abort
                // checked before each, and TIMEOUT_ERROR if all of them return null.
                for (int attempt = 0; attempt < 10; attempt++)
                {
                    if (abort)
                    {
                        error = USER_ABORT;
                        return false;
                    }
                    buff = usbHandler.getDbsFactorsWithDfc(i);
                    if (buff != null)
                    {
                        done = true;
                        break;
                    }
                }
                if (!done)
                {
                    error = TIMEOUT_ERROR;
                    return false;
                }
                Data.RItem rItem = (Data.RItem) Global.data.rList.getItem(i);
                Data.RoItem roItem = (Data.RoItem) Global.data.roList.getItem(i);
                Data.EItem eItem = (Data.EItem) Global.data.eList.getItem(i);
                Data.CItem cItem = (Data.CItem) Global.data.cList.getItem(i);
                // Record layout: four 6-byte numbers at offsets 0 to 18 for r, three at 24 to 36
                // for ro, then phi in bytes 42 and 43, gamma in byte 44 and k in byte 45. A buffer
                // shorter than 46 bytes would throw here.
                rItem.a[0] = bytesToFloat(buff, 0x00);
                rItem.a[1] = bytesToFloat(buff, 0x06);
                rItem.a[2] = bytesToFloat(buff, 0x0C);
                rItem.a[3] = bytesToFloat(buff, 0x12);

                roItem.b[0] = bytesToFloat(buff, 0x18);
                roItem.b[1] = bytesToFloat(buff, 0x1E);
                roItem.b[2] = bytesToFloat(buff, 0x24);
                eItem.phi = 0.01f * ((buff[0x2A] & 0xFF) | (buff[0x2B] & 0xFF) << 8);
                eItem.gamma = 0.01f * (buff[0x2C] & 0xFF);
                cItem.k = 0.01f * (buff[0x2D] & 0xFF);

                // Listeners are notified once per stored material, so they can see the lists
                // partly updated while reading is still running.
                changed();
                appendTextToReadTextArea(2303);
                appendTextToReadTextArea("\n");
            }
            return true;
        }
    }

    /**
     * Gives the inner thread classes a reference to the dialog, since this inside them means the
     * thread.
     */
    private JDialog getDialog()
    {
        return this;
    }
}
