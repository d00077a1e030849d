/*
 * Reads table resources into the fields of one shared instance, choosing a parser by the type
 * suffix. "cwa" is comma-separated text with a "rows,cols" header, and its cells are read back
 * through getCells. "2d" and "3d" are binary counts followed by shorts, and "txt" is a
 * brace-nested literal; both are read back through get2dTable or get3dTable. The cwa steps share
 * the rawData cursors, and reset clears everything between loads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 表格读取，支持csv script 类型表格读取
 * 
 */
public final class TableLoader extends ActorBase {

	private static TableLoader instance;

	private byte[] rawData;

	public final short[][] get2dTable() {
		return this.table2d;
	}

	public final short[][][] get3dTable() {
		return this.table3d;
	}

	// csv参数
	private int rowCount; // 行数
	private int colCount; // 列数
	private Object[][] cells; // 单元格
	private int tokenStart; // 标记
	/**
	 * Scan index into rawData; the current token is the bytes from tokenStart up to this index.
	 */
	private int parsePos; // CSV数据解析位置

	// 通用参数
	private short[][] table2d;
	private short[][][] table3d;

	private TableLoader() {
	}

	public static TableLoader getInstance() {
		if (instance == null) {
			instance = new TableLoader();
		}
		return instance;
	}

	/**
	 * 重置内存
	 */
	public final void reset() {
		this.rowCount = this.colCount = 0;
		this.tokenStart = this.parsePos = 0;
		if (this.cells != null) {
			for (int i = 0; i < this.cells.length; i++) {
				for (int j = 0; j < this.cells[i].length; j++) {
					this.cells[i][j] = null;
				}
			}
			this.cells = null;
		}

		this.rawData = null;
		this.table2d = null;
		this.table3d = null;

		System.gc();
	}

	public final Object[][] getCells() {
		Object[][] results = new Object[this.rowCount][];
		for (int i = 0; i < this.rowCount; i++) {
			// A row ends at its first null cell, so a row holding two values when colCount is 3
			// comes back as a 2-element array.
			int len = this.colCount;
			for (int j = 0; j < this.colCount; j++) {
				if (this.cells[i][j] == null) {
					len = j;
					break;
				}
			}
			results[i] = new Object[len];
			System.arraycopy(this.cells[i], 0, results[i], 0, len);
		}
		return results;
	}

	/**
	 * 读取表格（cwa/2d/3d/txt格式）
	 * 
	 * @param fileName
	 * @param type
	 * @return 读取出错时为false
	 */
	public final boolean load(String fileName, String type) {
		boolean result = true;
		if (fileName == null) {
			return false;
		}
		// "map" with type "2d" reads "map.2d"; any exception during reading or parsing makes the
		// result false.
		String path = fileName + "." + type;
		try {
			DataInputStream dataInput;
			InputStream in = getClass().getResourceAsStream(path);

			if ("cwa".equals(type)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int c = in.read(); c != -1; c = in.read()) {
					bytes.write(c);
				}
				this.rawData = bytes.toByteArray();
				in.close();
				// parseHeader must run first, because it sets the dimensions and leaves parsePos
				// at the first data line.
				parseHeader();
				parseCells();
			} else if ("2d".equals(type)) {
				int i, j;
				short size;
				dataInput = new DataInputStream(in);
				// Layout: a short row count, then for each row a short length and that many
				// shorts; the shorts 2, 3, 10, 11, 12, 1, 5 yield {{10,11,12},{5}}.
				if ((size = dataInput.readShort()) >= 0) {
					this.table2d = new short[size][];
				}
				for (i = 0; i < this.table2d.length; i++) {
					size = dataInput.readShort();
					this.table2d[i] = new short[size];
					for (j = 0; j < this.table2d[i].length; j++) {
						this.table2d[i][j] = dataInput.readShort();
					}
				}
				dataInput.close();
			} else if ("3d".equals(type)) {
				int i, j, k;
				short size;
				dataInput = new DataInputStream(in);
				if ((size = dataInput.readShort()) >= 0) {
					this.table3d = new short[size][][];
				}
				// The same layout with one more level: a block count, then for each block a row
				// count, then for each row a length and its shorts.
				for (i = 0; i < this.table3d.length; i++) {
					size = dataInput.readShort();
					this.table3d[i] = new short[size][];
					for (j = 0; j < this.table3d[i].length; j++) {
						size = dataInput.readShort();
						this.table3d[i][j] = new short[size];
						for (k = 0; k < this.table3d[i][j].length; k++) {
							this.table3d[i][j][k] = dataInput.readShort();
						}
					}
				}
				dataInput.close();
			} else if ("txt".equals(type)) {
				String str;
				dataInput = new DataInputStream(in);
				byte[] b = new byte[in.available()];
				dataInput.readFully(b);
				str = joinLines(b);
				// Three opening braces mean a 3-level literal; in "{{1,2},{3}}" the third
				// character is '1', so it is 2d, and dropping the outer braces leaves "{1,2},{3}".
				if (str.charAt(2) == '{') {
					str = str.substring(1, str.length() - 1);
					parse3dTable("}}", str);
				} else {
					str = str.substring(1, str.length() - 1);
					parse2dTable("}", str);
				}
				dataInput.close();
			}
		} catch (Exception e) {
			result = false;
			logError(e, fileName + "." + type + " error!!");
		}
		return result;
	}

	/**
	 * 读取一个字符单元串
	 * 
	 * @return 单元为空时为null
	 */
	private byte[] readToken() {
		// Returns null for an empty token, such as one between two adjacent separators.
		int n = this.parsePos - this.tokenStart;
		if (n <= 0) {
			return null;
		}
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = this.rawData[this.tokenStart + i];
		}
		return out;
	}

	/**
	 * 读取表头
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private void parseHeader() throws UnsupportedEncodingException {
		byte[] b;
		tokenStart = parsePos = 0;
		for (; parsePos < rawData.length; parsePos++) {
			if (rawData[parsePos] == ',') {
				if ((b = readToken()) != null) {
					String str = new String(b, "UTF-8");
					try {
						// A token that is not a plain integer is retried without its first
						// character and throws if that also fails.
						rowCount = Integer.parseInt(str.trim());
					} catch (NumberFormatException e) {
						rowCount = Integer.parseInt(str.trim().substring(1));
					}
					tokenStart = parsePos + 1;
				} else {
					tokenStart = parsePos + 1;
				}
			} else if (rawData[parsePos] == '\r' || rawData[parsePos] == '\n'
					|| rawData[parsePos] == ';') {
				// A line break or ';' ends the header, and its second token is the column count;
				// "3,4;note\n" gives 3 rows and 4 columns and moves tokenStart to the next line.
				if ((b = readToken()) != null) {
					colCount = Integer.parseInt(new String(b, "UTF-8").trim());
					while (rawData[parsePos] != '\r'
							&& rawData[parsePos] != '\n') {
						parsePos++;
					}
					tokenStart = parsePos + 1;
					return;
				}
				System.out.println("script head error!!");
				return;
			}
		}
	}

	/**
	 * 读取每个单元格
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private void parseCells() throws UnsupportedEncodingException {
		byte[] b;
		String str;
		int row = 0;
		int col = 0;
		cells = new Object[rowCount][colCount];
		for (; parsePos < rawData.length; parsePos++) {
			if (rawData[parsePos] == ',') {
				// Empty tokens are skipped without advancing col, so "1,,2" fills two cells, not
				// three; cells become an Integer when they parse as one and a trimmed String
				// otherwise.
				if ((b = readToken()) != null) {
					str = new String(b, "UTF-8");
					try {
						cells[row][col] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[row][col] = str.trim();
					}
					col++;
				}
				tokenStart = parsePos + 1;
			} else if (rawData[parsePos] == '\r' || rawData[parsePos] == '\n') {
				// A row advances only when a token precedes the break, so "\r\n" ends one row
				// rather than two.
				if ((b = readToken()) != null) {
					str = new String(b, "UTF-8");
					try {
						cells[row][col] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[row][col] = str.trim();
					}
					col = 0;
					row++;
				}
				tokenStart = parsePos + 1;
			} else if (rawData[parsePos] == ';') {
				if ((b = readToken()) != null) {
					str = new String(b, "UTF-8");
					try {
						cells[row][col] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[row][col] = str.trim();
					}
					col = 0;
					row++;
				}
				// The rest of the line after ';' is skipped as a comment; the outer loop's
				// increment then steps past the line break.
				while (rawData[++parsePos] != '\r' && rawData[parsePos] != '\n') {
				}
				tokenStart = parsePos + 1;
			}
		}
	}

	/**
	 * 合并各行并去掉//注释
	 * 
	 * @param b
	 */
	private static String joinLines(byte[] b) {
		StringBuffer tmp = new StringBuffer();
		try {
			// Each line is trimmed, cut at its first "//" and joined to the next with nothing
			// between, so "{{1,2}, // a" followed by "{3}}" becomes "{{1,2},{3}}".
			String str = new String(b, "utf-8");
			int c = 0;
			Vector lines = new Vector();
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
					String line = str.substring(c, i);
					c = i + 1;
					if ((i + 1 < str.length()) && str.charAt(i + 1) == '\r') {
						c++;
					}
					lines.addElement(line);
				}
			}
			lines.addElement(str.substring(c));
			for (int i = 0; i < lines.size(); i++) {
				String item = ((String) lines.elementAt(i)).trim();
				if (item.indexOf("//") != -1) {
					item = item.substring(0, item.indexOf("//")).trim();
				}
				tmp.append(item.trim());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(tmp.toString());
	}

	/**
	 * 二维表格解析
	 * 
	 * @param markStr
	 * @param str
	 */
	private void parse2dTable(String markStr, String str) {
		String[][] strs;
		int begin = 0, amount = 0, seek;
		Vector elements = new Vector();

		while (str.indexOf(markStr, begin) != -1) {
			seek = begin;
			// The +2 steps over the '}' and one separator, and seek+1 skips the '{'; "{1,2},{3}"
			// yields the groups "1,2" and "3".
			begin = str.indexOf(markStr, begin) + 2;
			elements.addElement(str.substring(seek + 1, begin - 2));
			amount++;
		}
		strs = new String[amount][];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = splitCsv((String) elements.elementAt(i));
		}
		this.table2d = new short[strs.length][];
		for (int i = 0; i < strs.length; i++) {
			this.table2d[i] = new short[strs[i].length];
			for (int j = 0; j < strs[i].length; j++) {
				this.table2d[i][j] = (short) Integer.parseInt(strs[i][j]);
			}
		}
		elements.removeAllElements();
	}

	/**
	 * 三维表格解析
	 * 
	 * @param markStr
	 * @param str
	 */
	private void parse3dTable(String markStr, String str) {
		String[][][] strs;
		int begin = 0, amount = 0, seek, amount2 = 0, begin2 = 0, seek2, amount3 = 0;
		Vector elements = new Vector();
		Vector elements2 = new Vector();

		while (str.indexOf(markStr, begin) != -1) {
			seek = begin;
			// For "{{1,2},{3}},{{4}}" the outer groups are "{1,2},{3}" and "{4}", and each is
			// split into its inner groups as parse2dTable does.
			begin = str.indexOf(markStr, begin) + markStr.length() + 1;
			String str2 = str.substring(seek + 1, begin - markStr.length());

			// 取每个{}
			amount2 = 0;
			begin2 = 0;
			while (str2.indexOf("}", begin2) != -1) {
				seek2 = begin2;
				begin2 = str2.indexOf("}", begin2) + 2;
				elements2.addElement(str2.substring(seek2 + 1, begin2 - 2));
				amount2++;
			}
			// Each outer group's inner count is kept as text, while elements2 holds all inner
			// groups in one flat list. amount3 is the running offset into that list, so the
			// example gives {{{1,2},{3}},{{4}}}.
			elements.addElement(String.valueOf(amount2));
			amount++;
		}

		strs = new String[amount][][];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = new String[Integer.parseInt((String) elements
					.elementAt(i))][];
			for (int j = 0; j < strs[i].length; j++) {
				strs[i][j] = splitCsv((String) elements2
						.elementAt(j + amount3));
			}
			amount3 += strs[i].length;
		}

		this.table3d = new short[strs.length][][];
		for (int i = 0; i < this.table3d.length; i++) {
			this.table3d[i] = new short[strs[i].length][];
			for (int j = 0; j < this.table3d[i].length; j++) {
				this.table3d[i][j] = new short[strs[i][j].length];
				for (int k = 0; k < this.table3d[i][j].length; k++) {
					this.table3d[i][j][k] = (short) Integer
							.parseInt(strs[i][j][k]);
				}
			}
		}
	}

	private static String[] splitCsv(String str) {
		String result[];
		int seek = 0, start = 0;
		Vector v = new Vector();
		while (seek != -1) {
			// " 1, 2 ,3" gives "1", "2" and "3"; an empty string yields one empty piece, which
			// Integer.parseInt then rejects.
			if ((seek = str.trim().indexOf(',', start)) != -1) {
				v.addElement(str.trim().substring(start, seek).trim());
				start = seek + 1;
			}
		}
		v.addElement(str.trim().substring(start).trim());
		result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

}
