/*
 * Loads model groups, textures and role tables into static caches, then dresses a cached Group as
 * this actor's root according to a role table and renders it. loadResources fills the caches up
 * front. showMesh reads a role table to pick the group, find its meshes by user ID and give each
 * submesh a texture, a visibility flag and a scope. The per-entry flags and texture names stay in
 * meshEntries and submeshTextures, and applyMeshState reapplies them to the shared group before
 * drawing. setParticleTexture instead builds or reuses a single textured quad.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class ModelActor extends BaseActor {
	/**
	 * One texture name per submesh for each mesh entry, indexed like meshEntries.
	 */
	private String[][] submeshTextures;
	private int animFrame;
	private String textureName;
	/**
	 * Each row holds a mesh's user ID, a shown flag where 1 means render, and a scope mask, all
	 * copied from row 1 of the role table.
	 */
	private short[][] meshEntries;
	/**
	 * The three caches are static and shared by all instances. meshCache maps a model key to its
	 * Group, which becomes the root of every actor that shows that key.
	 */
	private static Hashtable meshCache;
	private static Hashtable textureCache;
	private static Hashtable tableCache;
	public static short[][][] keyframes;
	public int repeatCount;
	private short vertexCount;

	public ModelActor() {
		visible = true;
	}

	/**
	 * Only meshCache is checked, since loadResources creates all three caches together.
	 */
	public static boolean isCacheEmpty() {
		if (meshCache == null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads four tables under paths[3]. tablerole lists role table names, each cached by name;
	 * texture lists textures to preload; mesh gives rows of model name and copy count, and its 3d
	 * form supplies keyframes. Returns true only when that last keyframe load succeeds.
	 */
	public static boolean loadResources() throws IOException {
		if (meshCache == null) {
			meshCache = new Hashtable();
		}
		if (textureCache == null) {
			textureCache = new Hashtable();
		}
		if (tableCache == null) {
			tableCache = new Hashtable();
		}
		TableLoader tableLoader = TableLoader.getInstance();
		Object[][] cells = null;
		if (tableLoader.load(new StringBuffer().append(paths[3]).append(
				"tablerole").toString(), "cwa")) {
			cells = tableLoader.getCells();
			tableLoader.reset();
		}
		for (int i=0; i < cells.length; i++) {
			if (tableLoader.load(new StringBuffer().append(paths[3]).append(
					(String)cells[i][0]).toString(), "cwa")) {
				tableCache.put((String)cells[i][0], tableLoader.getCells());
				tableLoader.reset();
			}
		}
		cells = null;
		if (tableLoader.load(new StringBuffer().append(paths[3])
				.append("texture").toString(), "cwa")) {
			cells = tableLoader.getCells();
			tableLoader.reset();
		}
		for (int i=0; i < cells.length; i++) {
			loadTexture((String)cells[i][0]);
		}
		cells = null;
		if (tableLoader.load(new StringBuffer().append(paths[3])
				.append("mesh").toString(), "cwa")) {
			cells = tableLoader.getCells();
			tableLoader.reset();
		}
		String[] modelNames = new String[cells.length];
		for (int i = 0; i < modelNames.length; i++) {
			modelNames[i] = (String) cells[i][0];
		}
		// A node can sit under only one parent, so the file is loaded again for each copy to give
		// every copy its own meshes. With count 3, a model named hero is cached as hero0, hero1
		// and hero2, while count 1 keeps the bare name.
		for (int i = 0; i < modelNames.length; i++) {
			int count = (Integer) cells[i][1];
			for (int j = 0; j < count; j++) {
				Object3D[] objs = Loader.load(new StringBuffer().append(paths[0])
						.append(modelNames[i]).append(".m3g").toString());
				Group g = new Group();
				for (int k = 0; k < objs.length; k++) {
					if (objs[k] instanceof World) {
						for (int l = 0; l < ((World) objs[k]).getChildCount(); l++) {
							if (((World) objs[k]).getChild(l) instanceof Mesh) {
								Mesh m;
								// Meshes are detached from the loaded World, because an M3G node
								// may have only one parent.
								if ((m = (Mesh) ((World) objs[k]).getChild(l)).getParent() != null) {
									((Group) m.getParent()).removeChild(m);
								}
								g.addChild(m);
								// the mesh left the world, so the next child now sits at this index
								l--;
							}
						}
					}
				}
				if (count > 1) {
					meshCache.put(new StringBuffer().append(modelNames[i]).append(
							j).toString(), g);
				} else {
					meshCache.put(modelNames[i], g);
				}
			}
		}
		if (tableLoader.load(new StringBuffer().append(paths[3]).append("mesh")
				.toString(), "3d")) {
			keyframes = tableLoader.get3dTable();
			tableLoader.reset();
			return true;
		}
		return false;
	}

	public final void release() {
		super.release();
	}

	/**
	 * Role table layout: row 0 holds the model key and an optional repeat count, row 1 holds flat
	 * triples of user ID, shown flag and scope, and each later row lists one entry's submesh
	 * texture names. Six values in row 1 give two entries, read from rows 2 and 3. A table missing
	 * from tableCache is loaded but not stored.
	 */
	public final void showMesh(String roleName, int blending) {
		Object[][] cells;
		if ((cells = (Object[][]) tableCache.get(roleName)) == null) {
			TableLoader tableLoader;
			if ((tableLoader = TableLoader.getInstance()).load(
					new StringBuffer().append(paths[3]).append(roleName)
							.toString(), "cwa")) {
				cells = tableLoader.getCells();
				tableLoader.reset();
			}
		}
		// Integer division drops any trailing values that do not form a full triple.
		this.meshEntries = new short[cells[1].length / 3][3];
		for (int i = 0; i < this.meshEntries.length; i++) {
			for (int k = 0; k < 3; k++) {
				this.meshEntries[i][k] = ((Integer) cells[1][i * 3 + k])
						.shortValue();
			}
		}
		if (cells[0].length > 1) {
			this.repeatCount = (Integer) cells[0][1];
		}
		this.submeshTextures = new String[this.meshEntries.length][];
		for (int i = 0; i < this.meshEntries.length; i++) {
			this.submeshTextures[i] = new String[cells[i + 2].length];
			for (int m = 0; m < this.submeshTextures[i].length; m++) {
				this.submeshTextures[i][m] = (String) cells[i + 2][m];
			}
		}
		// The cache key is cells[0][0], so a model cached with a copy suffix must be named here
		// with that suffix. Actors showing the same key share one Group, so the visibility and
		// textures set below reach all of them.
		this.textureName = (String) cells[0][0];
		root = null;
		root = ((Group) meshCache.get(this.textureName));
		// loadModel relies on root being null here: attachNode then creates a fresh Group to
		// collect the meshes, and that Group is cached under the key.
		if (root == null) {
			loadModel(this.textureName);
		}
		// Every mesh starts hidden; setupMeshes switches on only the entries flagged 1.
		for (int i = 0; i < root.getChildCount(); i++) {
			root.getChild(i).setRenderingEnable(false);
		}
		setupMeshes(this.meshEntries, this.submeshTextures, blending);
	}

	/**
	 * An OutOfMemoryError is logged, followed by a System.gc request and a fresh call with the
	 * same name. Any other exception is logged and returns false, with nothing put in meshCache.
	 */
	private boolean loadModel(String nm) {
		try {
			Object[] objs = Loader.load(new StringBuffer().append(paths[0])
					.append(nm).append(".m3g").toString());
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof World) {
					for (int j = 0; j < ((World) objs[i]).getChildCount(); j++) {
						if (((World) objs[i]).getChild(j) instanceof Mesh) {
							attachNode(((World) objs[i]).getChild(j));
							// the mesh left the world, so the next child now sits at this index
							j--;
						}
					}
				}
			}
			meshCache.put(nm, root);
			// Copies the new root's generic transform into the actor's transform.
			root.getTransform(transform);
			return true;
		} catch (OutOfMemoryError e) {
			logError(e, new StringBuffer().append(paths[0]).append(nm).append(
					".m3g load out of memory").toString());
			System.gc();
			return loadModel(nm);
		} catch (Exception e) {
			logError(e, new StringBuffer().append(paths[0]).append(nm).append(
					".m3g load faild!!").toString());
		}
		return false;
	}

	/**
	 * Returns the cached Texture2D, or else loads name.png from paths[0], sets FUNC_REPLACE and
	 * caches it. A failed load is logged and returns null without caching, so later calls try
	 * again. Every mesh that uses the same name shares one texture object.
	 */
	private static Texture2D loadTexture(String nm) {
		Texture2D tex;
		if ((tex = (Texture2D) textureCache.get(nm)) == null) {
			try {
				tex = new Texture2D(
						(Image2D) Loader.load(
								new StringBuffer().append(paths[0]).append(nm)
										.append(".png").toString())[0]);
				tex.setBlending(Texture2D.FUNC_REPLACE);
				textureCache.put(nm, tex);
			} catch (Exception e) {
				logError(e, new StringBuffer().append(paths[0]).append(nm).append(
						".png load faild!!").toString());
			}
		}
		return tex;
	}

	private boolean setupMeshes(short[][] entries, String[][] textures,
			int blending) {
		Mesh m;
		for (int i = 0; i < entries.length; i++) {
			// find locates a mesh by its M3G user ID anywhere below root; the cast assumes the ID
			// belongs to a Mesh.
			m = (Mesh) root.find(entries[i][0]);
			this.setupAppearance(m,textures[i], blending);
			// Entries with any other flag keep the rendering state showMesh gave them, which is
			// off, and this code does not make them pickable.
			if (entries[i][1] == 1) {
				m.setRenderingEnable(true);
				m.setPickingEnable(true);
			}
			m.setScope(entries[i][2]);
			addVertices(m);
		}
		return true;
	}

	/**
	 * textureNames needs at least one name per submesh. The appearances must already carry
	 * CompositingMode and PolygonMode objects, because these are fetched and changed in place.
	 * Setting the material to null turns lighting off for these submeshes, and flat shading is
	 * used.
	 */
	private void setupAppearance(Mesh mesh, String[] textureNames,
			int blending) {
		for (int i = 0; i < mesh.getSubmeshCount(); i++) {
			Appearance appearance = mesh.getAppearance(i);
			Texture2D tex = loadTexture(textureNames[i]);
			appearance.setTexture(0, tex);
			CompositingMode compositingMode;
			(compositingMode = appearance.getCompositingMode()).setBlending(blending);
			compositingMode.setColorWriteEnable(true);
			compositingMode.setAlphaWriteEnable(true);
			compositingMode.setDepthTestEnable(true);
			compositingMode.setDepthWriteEnable(true);
			appearance.setCompositingMode(compositingMode);
			PolygonMode polygonMode;
			(polygonMode = appearance.getPolygonMode()).setTwoSidedLightingEnable(false);
			polygonMode.setLocalCameraLightingEnable(false);
			polygonMode.setShading(PolygonMode.SHADE_FLAT);
			polygonMode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(polygonMode);
			appearance.setMaterial(null);
			mesh.setAppearance(i, appearance);
		}
	}

	/**
	 * Flag and texture changes made here and in setMeshTexture reach the meshes only at the next
	 * applyMeshState, for example through render with applyState true.
	 */
	public final void setMeshFlag(int entry, byte shown) {
		this.meshEntries[entry][1] = shown;
	}

	public final void setMeshTexture(int eIdx, int vIdx, String s) {
		submeshTextures[eIdx][vIdx] = s;
		meshEntries[eIdx][1] = 1;
	}

	public final String getMeshTexture(int eIdx, int vIdx) {
		return submeshTextures[eIdx][vIdx];
	}

	public final int getMeshCount() {
		return meshEntries.length;
	}

	/**
	 * Hides every child, then shows only the flagged entries, with their current texture names.
	 * Calling it right before drawing puts this actor's settings back on a Group that other actors
	 * may also have changed.
	 */
	public final void applyMeshState() {
		for (int i = 0; i < root.getChildCount(); i++) {
			root.getChild(i).setRenderingEnable(false);
		}
		for (int i = 0; i < meshEntries.length; i++) {
			if (meshEntries[i][1] == 1) {
				Mesh m = (Mesh) root.find(meshEntries[i][0]);
				String[] textureNames = submeshTextures[i];
				for (int j = 0; j < m.getSubmeshCount(); j++) {
					Appearance appearance = m.getAppearance(j);
					Texture2D tex = loadTexture(textureNames[j]);
					appearance.setTexture(0, tex);
					m.setAppearance(j, appearance);
				}
				m.setRenderingEnable(true);
			}
		}
	}

	public final void setAnimFrame(int frame) {
		animFrame = frame;
	}

	public final int getAnimFrame() {
		return animFrame;
	}

	/**
	 * Adds up the vertex counts of each mesh this actor sets up or builds; nothing in this class
	 * resets the total.
	 */
	private void addVertices(Mesh mesh) {
		vertexCount += mesh.getVertexBuffer().getVertexCount();
	}

	/**
	 * state is passed to animate as the animation time, then root is drawn in immediate mode with
	 * transform as its world transform.
	 */
	public final void render(Graphics3D g3d, boolean applyState) {
		if (visible) {
			if (applyState) {
				applyMeshState();
			}
			root.animate(state);
			g3d.render(root, transform);
		}
	}

	/**
	 * All particle actors share one quad Group cached under prticle. The wrapping and blending are
	 * changed on the shared cached Texture2D, so other meshes using the same name also see
	 * FUNC_BLEND.
	 */
	public final void setParticleTexture(String particleTextureName) {
		textureName = particleTextureName;
		root = null;
		root = ((Group) meshCache.get("prticle"));
		if (root == null) {
			// build a single textured quad and cache it for reuse
			short[] vs = new short[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };
			VertexArray positions = new VertexArray(vs.length / 3, 3, 2);
			positions.set(0, vs.length / 3, vs);
			short[] ts = new short[] { 0, 255, 255, 255, 255, 0, 0, 0 };
			VertexArray texCoords = new VertexArray(ts.length / 2, 2, 2);
			texCoords.set(0, ts.length / 2, ts);
			VertexBuffer vertexBuffer = new VertexBuffer();
			vertexBuffer.setPositions(positions, 1.0F, null);
			// Texture coordinates of 0 and 255 are scaled by 0.003921569, about 1/255, into the
			// range 0 to 1.
			vertexBuffer.setTexCoords(0, texCoords, 0.003921569F, null);
			// -1 is 0xFFFFFFFF, opaque white, used as the colour of every vertex.
			vertexBuffer.setDefaultColor(-1);
			// Indices 0, 1, 3, 2 form one strip of two triangles covering the square from (-1,-1)
			// to (1,1).
			int[] stripIndices = new int[] { 0, 1, 3, 2 };
			int[] stripLengths = new int[] { 4 };
			TriangleStripArray strip = new TriangleStripArray(stripIndices, stripLengths);
			Appearance appearance = new Appearance();
			PolygonMode polygonMode;
			(polygonMode = new PolygonMode()).setCulling(PolygonMode.CULL_BACK);
			appearance.setPolygonMode(polygonMode);
			CompositingMode compositingMode;
			(compositingMode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
			appearance.setCompositingMode(compositingMode);
			Mesh msh = new Mesh(vertexBuffer, strip, appearance);
			attachNode(msh);
			addVertices(msh);
			meshCache.put("prticle", root);
		}
		root.getTransform(transform);
		Texture2D tex;
		(tex = loadTexture(textureName)).setWrapping(Texture2D.WRAP_CLAMP,
				Texture2D.WRAP_CLAMP);
		tex.setBlending(Texture2D.FUNC_BLEND);
		Mesh m;
		Appearance appearance;
		(appearance = (m = (Mesh) root.getChild(0)).getAppearance(0)).setTexture(0, tex);
		m.setAppearance(0, appearance);
		m.setRenderingEnable(true);
	}

	/**
	 * Puts this actor's texture back on the shared quad, which another particle actor may have
	 * retextured.
	 */
	public final void refreshParticleTexture() {
		Mesh m;
		Appearance appearance;
		(appearance = (m = (Mesh) root.getChild(0)).getAppearance(0)).setTexture(0,
				loadTexture(textureName));
		m.setAppearance(0, appearance);
	}

}
