// Stand-in for the JSR-184 (M3G) class Loader: no renderer; keeps scene-graph state only.
// A ".png" resource becomes one Image2D; any other resource is read as a placeholder
// model in text: one line per mesh, "<userID> <submeshCount>" ('#' starts a comment line).
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class Loader {
	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException("name is null");
		}
		byte[] data = readResource(name);
		// The file type is chosen by the name's ending here, while the real Loader tells files
		// apart by their first bytes and gives the Image2D a format that matches the PNG rather
		// than always RGBA.
		if (name.endsWith(".png")) {
			Image image;
			try {
				image = Image.createImage(data, 0, data.length);
			} catch (IllegalArgumentException e) {
				throw new IOException(name + ": not a valid image");
			}
			return new Object3D[] { new Image2D(Image2D.RGBA, image) };
		}
		return new Object3D[] { readModel(name, new String(data, "UTF-8")) };
	}

	private static byte[] readResource(String name) throws IOException {
		// the resources are in the running MIDlet's jar, which only the MIDlet's own class loader sees
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + ": resource not found");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static World readModel(String name, String text) throws IOException {
		World world = new World();
		int lineNo = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			lineNo++;
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			int userID;
			int submeshCount;
			try {
				int space = firstSpace(line);
				if (space < 0) {
					throw new NumberFormatException();
				}
				userID = Integer.parseInt(line.substring(0, space));
				submeshCount = Integer.parseInt(line.substring(space).trim());
			} catch (NumberFormatException e) {
				throw new IOException(name + ":" + lineNo + ": expected \"<userID> <submeshCount>\"");
			}
			if (submeshCount < 1) {
				throw new IOException(name + ":" + lineNo + ": submesh count must be at least 1");
			}
			world.addChild(createMesh(userID, submeshCount));
		}
		return world;
	}

	private static int firstSpace(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\t') {
				return i;
			}
		}
		return -1;
	}

	private static Mesh createMesh(int userID, int submeshCount) {
		IndexBuffer[] submeshes = new IndexBuffer[submeshCount];
		Appearance[] appearances = new Appearance[submeshCount];
		for (int i = 0; i < submeshCount; i++) {
			// Each submesh is one three-index strip over an empty VertexBuffer, so none of the
			// meshes has real geometry.
			submeshes[i] = new TriangleStripArray(new int[] { 0, 1, 2 }, new int[] { 3 });
			Appearance appearance = new Appearance();
			appearance.setCompositingMode(new CompositingMode());
			appearance.setPolygonMode(new PolygonMode());
			appearances[i] = appearance;
		}
		Mesh mesh = new Mesh(new VertexBuffer(), submeshes, appearances);
		mesh.setUserID(userID);
		return mesh;
	}
}
