package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class TableLoaderTest {

	/**
	 * getInstance shares one loader, so reset runs after each test and between loads.
	 */
	private final TableLoader loader = TableLoader.getInstance();

	@After
	public void reset() {
		loader.reset();
	}

	@Test
	public void cwaGivesNumbersAsIntegersAndTextAsStringsRowByRow() {
		// the header may follow a byte-order mark, rows end with ';' and what follows it is a comment
		assertEquals(true, loader.load("/tables/sample", "cwa"));
		Object[][] cells = loader.getCells();
		assertEquals(3, cells.length);
		assertArrayEquals(new Object[] { "CJ0", Integer.valueOf(2) }, cells[0]);
		// 12.5 stays a String: only integers become Integer.
		assertArrayEquals(new Object[] { Integer.valueOf(48), Integer.valueOf(1), Integer.valueOf(-1), "12.5" }, cells[1]);
		assertArrayEquals(new Object[] { "杰克", Integer.valueOf(7), "枪" }, cells[2]);
		loader.reset();
		// rows, the header's too, may end with a line feed alone
		assertEquals(true, loader.load("/tables/lines", "cwa"));
		cells = loader.getCells();
		assertArrayEquals(new Object[] { "CJ0", Integer.valueOf(2) }, cells[0]);
		assertArrayEquals(new Object[] { Integer.valueOf(48), Integer.valueOf(1) }, cells[1]);
	}

	@Test
	public void binaryTablesReadAsTheirBraceSources() {
		// the build writes sample.2d and sample.3d from the .txt sources that TableLoader also reads (blanks
		// after commas are no part of a number)
		short[][] rows = { { 1, -2, 3 }, { 32767 } };
		short[][][] groups = { { { 1, 2 }, { 3 } }, { { -4, 5, 6 } } };
		// The name is joined with the type: sample.2d.txt is the source, sample.2d the built
		// binary.
		assertEquals(true, loader.load("/tables/sample.2d", "txt"));
		assertTableEquals(rows, loader.get2dTable());
		loader.reset();
		assertEquals(true, loader.load("/tables/sample", "2d"));
		assertTableEquals(rows, loader.get2dTable());
		loader.reset();
		assertEquals(true, loader.load("/tables/sample.3d", "txt"));
		assertTableEquals(groups, loader.get3dTable());
		loader.reset();
		assertEquals(true, loader.load("/tables/sample", "3d"));
		assertTableEquals(groups, loader.get3dTable());
	}

	@Test
	public void missingTableFails() {
		assertFalse(loader.load("/tables/none", "3d"));
		// A null name gives false rather than an exception.
		assertFalse(loader.load(null, "cwa"));
	}

	private static void assertTableEquals(short[][] expected, short[][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], actual[i]);
		}
	}

	private static void assertTableEquals(short[][][] expected, short[][][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertTableEquals(expected[i], actual[i]);
		}
	}
}
