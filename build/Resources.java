/*
 * Build step: writes the binary form of the game's resources into the class output.
 * Each table source "<name>.2d.txt" / "<name>.3d.txt" (TableLoader's own brace syntax) is read with
 * TableLoader itself and written as "<name>.2d" / "<name>.3d" in the form TableLoader.load reads.
 * With a third argument (a folder of "*.list" files) it also makes the blank placeholder art, one line each:
 *   /path/name.png W H      a blank (transparent) PNG of W x H
 *   /path/name.ext W H N    N blank W x H PNGs, each as [4-byte big-endian length][PNG bytes], appended to the
 *                           file in the order of the lines (ui.bin's frames; a "length-prefixed png" with N = 1)
 *   /path/name.mid          an empty MIDI file (header and one track that only ends)
 * Blank lines and text after "#" are skipped.
 * Usage: java -cp CLASSES:MICROEMULATOR_JAR:SOURCE_DIR build/Resources.java SOURCE_DIR OUTPUT_DIR [LIST_DIR]
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import unnamed.TableLoader;

public class Resources {

	private static final byte[] EMPTY_MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };

	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		// When SOURCE_DIR is not a folder, no tables are written, and only the art is made.
		if (source.isDirectory()) {
			writeTables(source, "/", new File(args[1]));
		}
		if (args.length > 2) {
			File[] lists = new File(args[2]).listFiles();
			// listFiles gives no fixed order, so the lists are sorted to keep the order of
			// appended frames the same from one run to the next.
			Arrays.sort(lists);
			// Holds the multi-frame targets opened in this run. The first line naming one
			// truncates it and later lines append, so rerunning the step rewrites the file instead
			// of growing it.
			Set<File> started = new HashSet<File>();
			for (int i = 0; i < lists.length; i++) {
				if (lists[i].getName().endsWith(".list")) {
					writeArt(lists[i], new File(args[1]), started);
				}
			}
		}
	}

	private static void writeArt(File list, File out, Set<File> started) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(list));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.indexOf('#') >= 0) {
				line = line.substring(0, line.indexOf('#'));
			}
			String[] f = line.trim().split("\\s+");
			// A blank or comment-only line trims to "", and split gives the single field "", so
			// this is the skip test.
			if (f[0].length() == 0) {
				continue;
			}
			File target = new File(out, f[0]);
			target.getParentFile().mkdirs();
			// The set is consulted only for lines with a count, so single PNGs and MIDI files
			// always overwrite.
			boolean append = f.length > 3 && !started.add(target);
			FileOutputStream file = new FileOutputStream(target, append);
			if (f[0].endsWith(".mid")) {
				file.write(EMPTY_MIDI);
			} else if (f.length > 3) {
				byte[] png = blankPng(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				DataOutputStream data = new DataOutputStream(file);
				// A count of zero or less writes no frames, but the file is still created or
				// truncated.
				for (int n = Integer.parseInt(f[3]); n > 0; n--) {
					data.writeInt(png.length);
					data.write(png);
				}
			} else {
				file.write(blankPng(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
			}
			file.close();
		}
		in.close();
	}

	private static byte[] blankPng(int w, int h) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	private static void writeTables(File dir, String path, File out) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				writeTables(files[i], path + name + "/", out);
			} else if (name.endsWith(".2d.txt") || name.endsWith(".3d.txt")) {
				// Drops ".txt" and keeps the path from SOURCE_DIR. For example, "enemy.2d.txt" in
				// folder "data" becomes "/data/enemy.2d" under OUTPUT_DIR.
				String table = path + name.substring(0, name.length() - 4);
				TableLoader loader = TableLoader.getInstance();
				if (!loader.load(table, "txt")) {
					throw new IOException(table + ".txt: not a table");
				}
				File target = new File(out, table);
				target.getParentFile().mkdirs();
				DataOutputStream data = new DataOutputStream(new FileOutputStream(target));
				// A 3d file is a short table count followed by each table in writeRows form.
				if (table.endsWith(".3d")) {
					short[][][] t = loader.get3dTable();
					data.writeShort(t.length);
					for (int j = 0; j < t.length; j++) {
						writeRows(data, t[j]);
					}
				} else {
					writeRows(data, loader.get2dTable());
				}
				data.close();
				// The loader is one shared instance, so it is reset before the next table is
				// loaded.
				loader.reset();
			}
		}
	}

	/**
	 * Layout: short row count, then for each row a short length and its shorts. For example,
	 * {{1,2},{3}} gives 0002 0002 0001 0002 0001 0003, which is 12 bytes. writeShort keeps only
	 * the low 16 bits of a length.
	 */
	private static void writeRows(DataOutputStream data, short[][] rows) throws IOException {
		data.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			data.writeShort(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				data.writeShort(rows[i][j]);
			}
		}
	}
}
