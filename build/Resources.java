/*
 * Build step: writes the binary form of the game's resources into the class output.
 * Each table source "<name>.2d.txt" / "<name>.3d.txt" (TableLoader's own brace syntax) is read with
 * TableLoader itself and written as "<name>.2d" / "<name>.3d" in the form TableLoader.load reads.
 * Usage: java -cp CLASSES:MICROEMULATOR_JAR:SOURCE_DIR build/Resources.java SOURCE_DIR OUTPUT_DIR
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.TableLoader;

public class Resources {

	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		if (source.isDirectory()) {
			writeTables(source, "/", new File(args[1]));
		}
	}

	private static void writeTables(File dir, String path, File out) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				writeTables(files[i], path + name + "/", out);
			} else if (name.endsWith(".2d.txt") || name.endsWith(".3d.txt")) {
				String table = path + name.substring(0, name.length() - 4);
				TableLoader loader = TableLoader.getInstance();
				if (!loader.load(table, "txt")) {
					throw new IOException(table + ".txt: not a table");
				}
				File target = new File(out, table);
				target.getParentFile().mkdirs();
				DataOutputStream data = new DataOutputStream(new FileOutputStream(target));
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
				loader.reset();
			}
		}
	}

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
