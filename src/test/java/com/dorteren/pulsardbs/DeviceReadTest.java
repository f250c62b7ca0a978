/*
 * Drives the whole program through the Ui helpers to read from the device whose state sits in a
 * text file. device writes stubs/pulsar_device.txt, edited by plain string replacements, to the
 * path in PULSAR_DEVICE_STATE. Each test clicks menu item 1134, takes the message the read ends
 * with, and then checks Global.data and the bin. setUp opens a fresh file with one record, so the
 * records read get indices 1 and 2.
 */
package com.dorteren.pulsardbs;

import static com.dorteren.pulsardbs.Ui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads from the device stand-in (stubs/) through the Device menu. */
public class DeviceReadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * If PULSAR_DEVICE_STATE is not set, new File(null) throws NullPointerException and class
     * initialisation fails.
     */
    static final File STATE = new File(System.getenv("PULSAR_DEVICE_STATE"));
    static final String EXAMPLE = "stubs/pulsar_device.txt";

    MainFrame frame;

    @Before
    public void setUp() throws Exception
    {
        // The device state is written before the program starts; the file is then opened on the
        // event thread through run.
        newProgram();
        device("");
        String fileName = Records.create(folder.getRoot(), "site", 1);
        frame = start();
        run(() -> frame.openDataFile(fileName));
    }

    @After
    public void tearDown() throws Exception
    {
        closeProgram();
        // Deleting the state leaves no device for the next test until it calls device again.
        STATE.delete();
    }

    /** The example device, its lines changed by the replacements (old, new, ...). */
    static void device(String... replacements) throws Exception
    {
        String state = new String(Files.readAllBytes(new File(EXAMPLE).toPath()), StandardCharsets.UTF_8);
        // Pairs are taken as (old, new) and replace every occurrence; a trailing odd element is
        // ignored, so device("") writes the example unchanged.
        for (int i = 0; i + 1 < replacements.length; i += 2)
            state = state.replace(replacements[i], replacements[i + 1]);
        Files.write(STATE.toPath(), state.getBytes(StandardCharsets.UTF_8));
    }

    /** Device > Read; the message it ends with. */
    static String read() throws Exception
    {
        // The click goes through later so the test thread stays free to answer the message box the
        // read ends with.
        later(() -> menuItem(1134).doClick());
        String message = answer("OK");
        settle();
        return message;
    }

    static Data.RItem record(int index)
    {
        return (Data.RItem)Global.data.rList.getItem(index);
    }

    @Test
    public void readAddsTheSeriesWithTheirPointsAndSignals() throws Exception
    {
        // As the test names show, the second number counts the series added and the third those
        // already in the file.
        assertEquals(MessageFormat.format(text(1129), 2, 2, 0), read());
        assertTrue(Global.dataFileEdited);
        assertEquals(3, Global.data.rList.getCount());
        // The query list grows with the data, to 1 + 2.
        assertEquals(3, Global.query.rList.getCount());
        run(() -> menuItem(1104).doClick());

        Data.RItem first = record(1), second = record(2);
        assertEquals(new GregorianCalendar(2024, 4, 17, 10, 20, 30).getTime(), first.date.getTime());
        assertEquals(12, first.number);
        assertEquals(150, first.measureBaseL);
        assertEquals(5, first.step);
        // The fifth field of the record line "10:20:30 2 150 5 0 12" is 0 here; the next test sets
        // it to 1 and 4 and gets 3 ms and 20 ms signals.
        assertEquals(Integer.valueOf(0), first.measureDuration);
        TextResource english = new TextResource("resources/materials_english.txt");
        english.load();
        assertEquals(english.getValue("1002"), Global.data.materialList.getNameById(first.materialEng));
        assertEquals(new GregorianCalendar(2024, 4, 18, 9, 5, 0).getTime(), second.date.getTime());
        assertEquals(13, second.number);
        assertEquals("Concrete B30", Global.data.materialList.getNameById(second.materialEng));
        assertEquals("Бетон В30", Global.data.materialList.getNameById(second.materialRus));
        assertEquals(200, second.measureBaseL);
        assertEquals(10, second.step);

        assertEquals(2, first.xiList.getCount());
        assertEquals(3, second.xiList.getCount());
        Data.XiItem xi = first.xiList.getItem(1);
        assertEquals(5, xi.x, 1e-4);
        assertEquals(40, xi.t, 1e-4);
        assertEquals(0.9, xi.k, 1e-4);
        assertEquals(0.75, xi.h1, 1e-4);
        assertEquals(2, xi.h2, 1e-4);
        // v = 1000 * measureBaseL / t = 1000 * 150 / 40 = 3750.
        assertEquals(1000f * 150 / 40, xi.v, 0.01);
        short[] ramp = first.xiList.getItem(0).getSignal();
        assertEquals(Model007.MEASURE_N_OF_DOTS_1MS, ramp.length);
        // With "ramp 0 3" sample i is 3 * i, so sample 1000 is 3000.
        assertEquals(3 * 1000, ramp[1000]);
        short[] samples = xi.getSignal();
        assertArrayEquals(new short[] {100, -200, 300, -32768, 32767, 100}, Arrays.copyOf(samples, 6));
        // Five new rows for the 2 + 3 points, plus the three the file already held.
        assertEquals(3 + 5, DataTest.countRows(Data.getBinFileName(Global.dataFileName)));
    }

    @Test
    public void signalsOfEveryDurationComeWholeAndTheDialogCountsTheBytes() throws Exception
    {
        // Besides the duration codes, the commented-out delay is switched on at 50 so the dialog's
        // byte count has time to change on screen.
        device("10:20:30 2 150 5 0 12", "10:20:30 2 150 5 1 12", "09:05:00 16 200 10 0 13",
            "09:05:00 16 200 10 4 13", "ramp 0 3", "ramp 0 1", "# delay  200", "delay  50");
        later(() -> menuItem(1134).doClick());
        JLabel label = find(waitForWindow(ReadDialog.class, null), JLabel.class);
        String before = onEdt(label::getText);
        // Polls up to 100 times at 50 ms, about 5 s, for the label to change.
        for (int i = 0; i < 100 && onEdt(label::getText).equals(before); i++)
            Thread.sleep(50);
        assertNotEquals(before, onEdt(label::getText));
        answer("OK");
        settle();

        short[] ramp = record(1).xiList.getItem(0).getSignal();
        assertEquals(Model007.MEASURE_N_OF_DOTS_3MS, ramp.length);
        for (int i = 0; i < ramp.length; i++)
            assertEquals(i, ramp[i]);
        short[] falling = record(2).xiList.getItem(0).getSignal();
        assertEquals(Model007.MEASURE_N_OF_DOTS_20MS, falling.length);
        // The falling signal has sample i = -1000 - i, checked here at i = 22039.
        assertEquals(-1000 - 22039, falling[22039]);
    }

    @Test
    public void aBlockTheDeviceMissesIsAskedForAgain() throws Exception
    {
        // Uncommenting "lost" makes the device miss a block; the read must still report the same
        // counts and points.
        device("# lost", "lost");
        assertEquals(MessageFormat.format(text(1129), 2, 2, 0), read());
        assertEquals(2, record(1).xiList.getCount());
    }

    @Test
    public void readingTheSameDeviceAgainAddsNothing() throws Exception
    {
        read();
        assertEquals(MessageFormat.format(text(1129), 2, 0, 2), read());
        assertEquals(3, Global.data.rList.getCount());
    }

    @Test
    public void anotherDeviceOrModelIsRefusedAndAddsNothing() throws Exception
    {
        // Changing the first product field gives message 1130 and changing the last gives 1131;
        // either way the file keeps its one record and stays unedited.
        device("product  2 310 7", "product  5 310 7");
        assertEquals(text(1130), read());
        device("product  2 310 7", "product  2 310 6");
        assertEquals(text(1131), read());
        assertEquals(1, Global.data.rList.getCount());
        assertFalse(Global.dataFileEdited);
    }

    @Test
    public void withoutADeviceReadSaysSo() throws Exception
    {
        STATE.delete();
        assertEquals(text(1128), read());
    }

    @Test
    public void exitEndsTheProgramAfterAReadAndAReadWithoutADevice() throws Exception
    {
        // One read with the device and one without come before Exit, and the program must still
        // end after message 1005 is answered.
        read();
        STATE.delete();
        read();
        later(() -> menuItem(1107).doClick());
        answer(text(1005));
        assertProgramEnds();
    }

    @Test
    public void cancelStopsTheReadAndLeavesTheFile() throws Exception
    {
        // A 3000 delay keeps the read running long enough for the button labelled 1001 to cancel
        // it.
        device("# delay  200", "delay  3000");
        later(() -> menuItem(1134).doClick());
        ReadDialog dialog = waitForWindow(ReadDialog.class, null);
        long started = System.currentTimeMillis();
        run(() -> button(dialog, JButton.class, text(1001)).doClick());
        assertEquals(text(1132), answer("OK"));
        settle();
        // Ending within 10 s shows the cancel did not wait out the delays.
        assertTrue(System.currentTimeMillis() - started < 10000);
        assertEquals(1, Global.data.rList.getCount());
        assertFalse(Global.dataFileEdited);
    }
}
