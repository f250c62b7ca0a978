/*
 * Exercises Data round trips through a pair of files: the XML written by save and a ".bin" SQLite
 * database whose R table holds the signals, one row per stored signal as the row counts show.
 * createData builds a one-record data set whose two points both carry SIGNAL, and countRows reads
 * the bin over JDBC on its own, apart from Data. The tests cover every field, both factor kinds,
 * saveAs, closing with unsaved new points, reopening, a refused insert, a second file without its
 * bin, and the refusal of a foreign root or a damaged signal text.
 */
package com.dorteren.pulsardbs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The short extremes -32768 and 32767 are included so a round trip shows that no sample is
	 * clipped or changes sign, in the bin or in the text form.
	 */
	static final short[] SIGNAL = { 1, -2, 300, -32768, 32767 };

	/** A new data file with a description, a material and one R record of two points. */
	static Data createData(String name, boolean newAdded) {
		Data data = new Data();
		// create must succeed before any field is set; it already makes the ".bin", as the first
		// test asserts.
		assertTrue(data.create(name));
		data.description.text = "Line one\nLine two";
		Data.Material material = new Data.Material();
		material.id = 3;
		material.name = "Steel";
		material.language = "english";
		data.materialList.add(material);
		// RItem and XiItem are inner classes, so they are built through data.new and bound to this
		// Data.
		Data.RItem item = data.new RItem();
		item.date = new GregorianCalendar(2024, 4, 17, 10, 20, 30);
		item.number = 12;
		item.materialEng = 3;
		item.materialRus = 4;
		item.measureDuration = 2;
		item.measureBaseL = 150;
		item.step = 5;
		item.comments = "weld";
		// Tests that pass true then call commitNewAdded, which puts the points on the path of new
		// but unsaved data.
		item.newAdded = newAdded;
		Data.RFactors2 factors = new Data.RFactors2();
		factors.a = new float[] { 1.5f, -2f, 0.25f, 4f };
		item.factors = factors;
		for (int i = 0; i < 2; i++) {
			Data.XiItem xi = data.new XiItem();
			xi.date = item.date;
			xi.number = i + 1;
			xi.t = 10.5f + i;
			xi.v = 3000 + i;
			xi.x = 7.25f;
			xi.k = 0.5f;
			xi.firstLevelK = 0.125f;
			xi.h1 = 1 + i;
			xi.h2 = 2 + i;
			// In these tests setSignal alone adds a row to the bin;
			// aClosedFileOpenedAgainTakesNewSignals shows it with a point that belongs to no
			// record.
			xi.setSignal(SIGNAL);
			item.xiList.add(xi);
		}
		data.rList.add(item);
		return data;
	}

	/**
	 * Opens its own connection through the SQLite JDBC driver, so the count does not go through
	 * Data.
	 */
	static int countRows(String binFileName) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + binFileName)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM R");
			// COUNT(*) always yields exactly one row, so the result of next needs no check.
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void createSaveLoadKeepsEveryFieldAndTheSignalsInTheBin() throws Exception {
		String name = new File(folder.getRoot(), "scan").getPath();
		Data data = createData(name, false);
		assertTrue(new File(name + ".bin").exists());
		assertTrue(data.save());
		String xml = new String(Files.readAllBytes(new File(name + ".xml").toPath()), "UTF-8");
		// Each point is stored in the XML by its RECORD_ID, but no SIGNAL element appears there,
		// so its samples live only in the bin.
		assertTrue(xml.contains("<RECORD_ID>"));
		assertFalse(xml.contains("<SIGNAL>"));
		assertEquals(2, countRows(name + ".bin"));
		data.close();

		Data loaded = new Data();
		assertTrue(loaded.load(name + ".xml"));
		assertEquals("Line one\nLine two", loaded.description.text);
		assertEquals("Steel", loaded.materialList.getNameById(3));
		assertEquals(1, loaded.rList.getCount());
		Data.RItem item = (Data.RItem) loaded.rList.getItem(0);
		// Compared as instants through getTime, not as calendar objects.
		assertEquals(new GregorianCalendar(2024, 4, 17, 10, 20, 30).getTime(), item.date.getTime());
		assertEquals(12, item.number);
		assertEquals(3, item.materialEng);
		assertEquals(4, item.materialRus);
		// measureDuration is an Integer, so the expected value is boxed; a bare int would make the
		// assertEquals call ambiguous.
		assertEquals(Integer.valueOf(2), item.measureDuration);
		assertEquals(150, item.measureBaseL);
		assertEquals(5, item.step);
		assertEquals("weld", item.comments);
		// A delta of 0 asks for exact equality, which holds because 1.5, -2, 0.25 and 4 are exact
		// binary fractions.
		assertArrayEquals(new float[] { 1.5f, -2f, 0.25f, 4f }, ((Data.RFactors2) item.factors).a, 0f);
		assertEquals(2, item.xiList.getCount());
		// The second point is checked so the i offsets show: t 10.5 + 1 = 11.5, v 3001, h1 2, h2
		// 3.
		Data.XiItem xi = item.xiList.getItem(1);
		assertEquals(2, xi.number);
		assertEquals(11.5f, xi.t, 0f);
		assertEquals(3001f, xi.v, 0f);
		assertEquals(7.25f, xi.x, 0f);
		assertEquals(0.5f, xi.k, 0f);
		assertEquals(0.125f, xi.firstLevelK, 0f);
		assertEquals(2f, xi.h1, 0f);
		assertEquals(3f, xi.h2, 0f);
		assertArrayEquals(SIGNAL, xi.getSignal());
		loaded.close();
	}

	@Test
	public void factorsOfTheFirstKindAreKept() {
		String name = new File(folder.getRoot(), "k").getPath();
		Data data = createData(name, false);
		// Swapping in the other factor kind before save checks that both kinds survive; load is
		// given the name without ".xml".
		Data.RFactors1 factors = new Data.RFactors1();
		factors.k = 0.75f;
		data.rList.getItem(0).factors = factors;
		assertTrue(data.save());
		data.close();
		Data loaded = new Data();
		assertTrue(loaded.load(name));
		assertEquals(0.75f, ((Data.RFactors1) loaded.rList.getItem(0).factors).k, 0f);
		loaded.close();
	}

	@Test
	public void saveAsCopiesEveryBinRowAndKeepsThoseOfUnsavedNewPoints() throws Exception {
		String name = new File(folder.getRoot(), "first").getPath();
		String copy = new File(folder.getRoot(), "second").getPath();
		// Points read from the device and not saved yet.
		Data data = createData(name, true);
		data.commitNewAdded();
		// saveAs must copy the committed rows to second.bin even though they were never saved.
		assertTrue(data.saveAs(copy + ".xml"));
		data.close();
		assertEquals(2, countRows(copy + ".bin"));

		Data loaded = new Data();
		assertTrue(loaded.load(copy + ".xml"));
		Data.XItem item = (Data.XItem) loaded.rList.getItem(0);
		assertArrayEquals(SIGNAL, item.xiList.getItem(0).getSignal());
		assertArrayEquals(SIGNAL, item.xiList.getItem(1).getSignal());
		loaded.close();
	}

	@Test
	public void closeWithoutSaveDeletesTheRowsOfCommittedNewPoints() throws Exception {
		String unsaved = new File(folder.getRoot(), "unsaved").getPath();
		Data data = createData(unsaved, true);
		data.commitNewAdded();
		// Closing without a save removes the rows of committed new points, so the count drops from
		// 2 to 0.
		assertTrue(data.close());
		assertEquals(0, countRows(unsaved + ".bin"));

		String saved = new File(folder.getRoot(), "saved").getPath();
		data = createData(saved, true);
		data.commitNewAdded();
		// Once saved, the same rows survive close.
		assertTrue(data.save());
		assertTrue(data.close());
		assertEquals(2, countRows(saved + ".bin"));
	}

	@Test
	public void aClosedFileOpenedAgainTakesNewSignals() throws Exception {
		String name = new File(folder.getRoot(), "again").getPath();
		Data data = createData(name, false);
		assertTrue(data.save());
		// Reading a signal leaves the file read by this connection.
		assertArrayEquals(SIGNAL, ((Data.XItem) data.rList.getItem(0)).xiList.getItem(0).getSignal());
		assertTrue(data.close());
		// The same Data object is loaded again after close.
		assertTrue(data.load(name));
		Data.XiItem xi = data.new XiItem();
		xi.setSignal(SIGNAL);
		// Three rows: the two from createData plus the one written by setSignal on a point that
		// belongs to no record.
		assertEquals(3, countRows(name + ".bin"));
		data.close();
	}

	@Test
	public void aSignalTheBinRefusesIsKeptInTheXml() throws Exception {
		String name = new File(folder.getRoot(), "refused").getPath();
		Data data = createData(name, false);
		// Id 0 is taken, so the bin refuses the insert.
		data.nextRecordId = 0;
		Data.XiItem xi = data.new XiItem();
		xi.date = new GregorianCalendar(2024, 4, 17, 11, 0, 0);
		short[] other = { 7, -8, 9 };
		// setSignal still succeeds when the insert is refused and keeps the samples, since
		// getSignal returns them at once.
		xi.setSignal(other);
		((Data.XItem) data.rList.getItem(0)).xiList.add(xi);
		assertArrayEquals(other, xi.getSignal());
		assertTrue(data.save());
		data.close();

		Data loaded = new Data();
		assertTrue(loaded.load(name));
		Data.XItem item = (Data.XItem) loaded.rList.getItem(0);
		// Point 0 still reads from the bin, while point 2, the one that was refused, gets its
		// samples back from the XML.
		assertArrayEquals(SIGNAL, item.xiList.getItem(0).getSignal());
		assertArrayEquals(other, item.xiList.getItem(2).getSignal());
		loaded.close();
	}

	@Test
	public void aSecondFileWithoutItsBinLeavesTheFirstItsSignals() throws Exception {
		String second = new File(folder.getRoot(), "second").getPath();
		// The second file is created and closed, then its bin is deleted, so its XML has no bin
		// beside it.
		createData(second, false).close();
		new File(second + ".bin").delete();
		String name = new File(folder.getRoot(), "first").getPath();
		Data data = createData(name, false);
		Data other = new Data();
		assertTrue(other.load(second));
		// Loading the second file must leave the first file's connection reading its signals.
		assertArrayEquals(SIGNAL, ((Data.XItem) data.rList.getItem(0)).xiList.getItem(0).getSignal());
		data.close();
	}

	@Test
	public void foreignRootAndBadChecksumAreRefused() throws Exception {
		String name = new File(folder.getRoot(), "bad").getPath();
		Data data = createData(name, false);
		assertTrue(data.save());
		data.close();
		File xml = new File(name + ".xml");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Only the version in the root element's name changes, yet load must refuse the file.
		Files.write(xml.toPath(), text.replace("<PULSAR-DBS-2.2", "<PULSAR-DBS-3.0")
			.replace("</PULSAR-DBS-2.2", "</PULSAR-DBS-3.0").getBytes("UTF-8"));
		assertFalse(new Data().load(name));

		String good = Data.formatSignal(SIGNAL);
		assertArrayEquals(SIGNAL, Data.parseSignal(good));
		// Replacing the first character of a valid signal text with '2' must give null rather than
		// wrong samples.
		assertNull(Data.parseSignal("2" + good.substring(1)));
	}
}
