/*
 * Builds and drives an M3G world. init loads a textured track scene from a resource into static
 * meshes, after which callers position the camera and up to twelve car meshes each frame and
 * render draws the result. Scope bitmasks tie the parts together: track meshes carry bit 0, and
 * car meshes carry bit 1 plus one bit per slot that only that slot's light shares. init must run
 * before any update method, because it creates the slot transforms and the post-scale.
 * rebuildSlotMeshes must run before a slot can be moved or toggled. Most methods swallow
 * exceptions, so an empty slot silently does nothing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * M3G-based 3D scene renderer with per-car lights
 */
public class SceneRenderer {

	/**
	 * The first id gets a camera-following copy in the overlay group. The other ids start hidden
	 * in the static group and are switched by id through setMeshRenderEnabled. Group ids not
	 * listed use the track texture and stay visible.
	 */
	public static final int[] visibleIds = { 0x65, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, };
	/**
	 * Bias added to both texture axes after the 1/256 scale set in loadScene.
	 */
	private static final float[] texScale = { 0.00234375f, 0.00234375f };
	/**
	 * Receives a matrix in row-major order, so elements 3, 7 and 11 hold its translation.
	 */
	private static float[] matrixBuf = new float[16];

	// Scene graph
	static final World world = new World();
	static final Camera camera = new Camera();
	static final Background depthBackground = new Background();
	static final Background background = new Background();
	private static final Appearance appearance = new Appearance();
	private static Appearance sceneAppearance;
	/**
	 * Indexed by group number in scene.bin; 0x6f entries reach id 0x6e, the largest in visibleIds.
	 */
	private static final Mesh[] meshes = new Mesh[0x6f];
	private static final Group staticGroup = new Group();
	private static final Group overlayGroup = new Group();
	private static final Transform cameraXform = new Transform();
	/**
	 * Built from the camera's translation followed by scaleXform, so the overlay group moves with
	 * the camera but keeps its own orientation.
	 */
	private static final Transform overlayXform = new Transform();
	private static final Transform scaleXform = new Transform();
	private static final Transform tmpXform = new Transform();
	/**
	 * Shared placement of every static track mesh, set once in init.
	 */
	private static final Transform meshXform = new Transform();

	// Dynamic car meshes
	static final Group meshGroup = new Group();
	/**
	 * Slots 0 to 10 mirror Racer.racers and slot 11 holds RaceSession.instance; a slot stays null
	 * while its entity is missing or inactive.
	 */
	static final Mesh[] slotMeshes = new Mesh[12];
	static final Light[] slotLights = new Light[12];
	private static final Transform[] slotXforms = new Transform[12];
	/**
	 * Quarter scale applied after the rotation, so it shrinks the car model but not its position,
	 * which is already divided by 4.
	 */
	private static final Transform postXform = new Transform();

	public static void rebuildSlotMeshes() {
		try {
			int childCount = meshGroup.getChildCount();
			// Removing from the last child down keeps lower indices valid. Only Mesh children are
			// removed, so the camera that init adds to meshGroup stays.
			for (int i = childCount - 1; i >= 0; i--) {
				Node child = meshGroup.getChild(i);
				if (child instanceof Mesh) {
					meshGroup.removeChild(child);
				}
			}
			for (int i = 0; i < 12; i++) {
				if (slotMeshes[i] != null) {
					slotMeshes[i] = null;
					System.gc();
				}
				RaceScene entity;
				if (i != 11) {
					entity = Racer.racers[i];
				} else {
					entity = RaceSession.instance;
				}
				if (entity != null && entity.active == 1) {
					// The new mesh shares the vertices and strips of the car part picked by the
					// entity's stage, along with that stage's appearance.
					int partIdx = RaceScene.carPartIndex[entity.stage];
					slotMeshes[i] = new Mesh(RaceScene.carParts[partIdx].vertices,
							RaceScene.carParts[partIdx].strips, RaceScene.textureAppearances[entity.stage]);
					// Bit 1 lets the second pass in render see every car, and 4 << i equals 1 <<
					// (i + 2), the scope of light i. Slot 3, for example, gets 2 | 32 and is the
					// only car lit by light 3.
					slotMeshes[i].setScope(2 | 4 << i);
					meshGroup.addChild(slotMeshes[i]);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void updateSlotTransform(RaceScene entity, int slot) {
		try {
			Vector3 pos = entity.position;
			Vector3 rot = entity.rotation;
			slotXforms[slot].setIdentity();
			// Game units are divided by 4, and Y and Z are negated to reach M3G space. Angles use
			// 4096 units per turn, since 0.087890625 is 360/4096, so a value of 1024 turns 90
			// degrees. Rotation order is Y, then Z, then X.
			slotXforms[slot].postTranslate(pos.x / 4.0f, -(float) pos.y / 4.0f, -(float) pos.z / 4.0f);
			slotXforms[slot].postRotate(-rot.y * 0.087890625f, 0.0f, 1.0f, 0.0f);
			slotXforms[slot].postRotate(rot.z * 0.087890625f, 0.0f, 0.0f, 1.0f);
			slotXforms[slot].postRotate(-rot.x * 0.087890625f, 1.0f, 0.0f, 0.0f);
			slotXforms[slot].postMultiply(postXform);
			slotMeshes[slot].setTransform(slotXforms[slot]);
		} catch (Exception e) {
		}
	}

	public static synchronized void updateCamera(CameraController cam) {
		try {
			Vector3 pos = cam.position;
			Vector3 rot = cam.rotation;
			cameraXform.setIdentity();
			cameraXform.postTranslate(pos.x / 4.0f, -(float) pos.y / 4.0f, -(float) pos.z / 4.0f);
			cameraXform.postRotate(-rot.y * 0.087890625f, 0.0f, 1.0f, 0.0f);
			cameraXform.postRotate(rot.z * 0.087890625f, 0.0f, 0.0f, 1.0f);
			cameraXform.postRotate(-rot.x * 0.087890625f, 1.0f, 0.0f, 0.0f);
			// Read out before the camera takes the transform, so matrixBuf holds this frame's
			// translation for the overlay.
			cameraXform.get(matrixBuf);
			camera.setTransform(cameraXform);
			tmpXform.setIdentity();
			// Only the translation column is copied, so the overlay drops the camera's rotation.
			tmpXform.postTranslate(matrixBuf[3], matrixBuf[7], matrixBuf[0xb]);
			overlayXform.set(tmpXform);
			overlayXform.postMultiply(scaleXform);
			overlayGroup.setTransform(overlayXform);
		} catch (Exception e) {
		}
	}

	public static void setSlotRenderEnabled(int slot, boolean enabled) {
		try {
			// On a slot left null by rebuildSlotMeshes the call throws and the catch makes it a
			// no-op.
			slotMeshes[slot].setRenderingEnable(enabled);
		} catch (Exception e) {
		}
	}

	public static void setMeshRenderEnabled(int meshId, boolean enabled) {
		try {
			meshes[meshId].setRenderingEnable(enabled);
		} catch (Exception e) {
		}
	}

	public static void hideAll() {
		try {
			for (int i = 0; i < slotMeshes.length; i++) {
				if (slotMeshes[i] != null) {
					slotMeshes[i].setRenderingEnable(false);
				}
			}
			for (int i = 0; i < meshes.length; i++) {
				// An exception from any entry, such as a group id loadScene never filled, ends the
				// loop at that entry.
				meshes[i].setRenderingEnable(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the track scene.
	 */
	public static void init() throws Exception {
		// These must exist before updateSlotTransform writes into them.
		for (int i = 0; i < slotXforms.length; i++) {
			slotXforms[i] = new Transform();
		}
		meshXform.postTranslate(8192.0f, 0.0f, -8192.0f);
		postXform.postScale(0.25f, 0.25f, 0.25f);
		CompositingMode blendMode = new CompositingMode();
		blendMode.setBlending(CompositingMode.ALPHA);
		PolygonMode polygonMode = new PolygonMode();
		appearance.setCompositingMode(blendMode);
		appearance.setPolygonMode(polygonMode);
		// Duplicates GameHud.textureAppearance, which must already be set up. The fresh
		// CompositingMode has none of the alpha blending that appearance uses.
		sceneAppearance = (Appearance) GameHud.textureAppearance.duplicate();
		CompositingMode blend2 = new CompositingMode();
		sceneAppearance.setCompositingMode(blend2);
		sceneAppearance.setPolygonMode(polygonMode);
		background.setColor(0xFF183088);
		world.setBackground(background);
		// Colour clearing is off but depth clearing stays on, so render's second pass draws cars
		// over the finished track image without track depth hiding them.
		depthBackground.setColorClearEnable(false);
		// With viewSize on both sides of each ratio, this gives a 53-degree field of view and an
		// aspect of 1, which fits the square viewport set in render.
		camera.setPerspective(53.0f * GameCanvas.viewSize / GameCanvas.viewSize,
				(float) GameCanvas.viewSize / GameCanvas.viewSize, 0.9f, 10000.0f);
		meshGroup.addChild(camera);
		world.setActiveCamera(camera);
		// Light i gets scope bit i + 2, matching slot mesh i; render sets its intensity each
		// frame.
		for (int i = 11; i >= 0; i--) {
			Light light = new Light();
			light.setScope(1 << (i + 2));
			light.setMode(0x80);
			slotLights[i] = light;
			world.addChild(light);
		}
		// Keeps its default scope, so it lights track and cars alike.
		Light dirLight = new Light();
		Transform lightXform = new Transform();
		lightXform.postRotate(-30.0f, 1.0f, 0.0f, 0.0f);
		dirLight.setTransform(lightXform);
		world.addChild(dirLight);
		loadTexture("/map0.png", appearance);
		loadScene();
		world.addChild(meshGroup);
		world.addChild(staticGroup);
		world.addChild(overlayGroup);
		scaleXform.setIdentity();
		float scale = 22.222221f;
		// Set last, so an updateCamera call made before init ends would scale the overlay by
		// identity.
		scaleXform.postScale(scale, scale, scale);
	}

	/**
	 * Image2D.RGB keeps no alpha from the PNG.
	 */
	public static void loadTexture(String path, Appearance appearance) throws Exception {
		Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage(path)));
		texture.setBlending(227);
		texture.setWrapping(241, 240);
		appearance.setTexture(0, texture);
	}

	/**
	 * Parses /scene.bin and creates M3G meshes per group.
	 */
	public static void loadScene() throws Exception {
		// The leading short is the last group index, so groupCount + 1 groups follow. Each group
		// has four shorts (colour flag, vertex, triangle and quad counts), then positions,
		// optional colours, texture coordinates and faces.
		DataInputStream stream = new DataInputStream(world.getClass().getResourceAsStream("/scene.bin"));
		// 3414 shorts hold three coordinates for at most 1138 vertices per group, and the 2276
		// entries of tex hold two coordinates for the same count.
		short[] vertices = new short[0xd56]; // 3414
		byte[] color = new byte[0xd56];
		short[] tex = new short[0x8e4];
		int[] quad = new int[4];
		short groupCount = stream.readShort();
		for (int g = 0; g <= groupCount; g++) {
			short hasColor = stream.readShort();
			short vertexCount = stream.readShort();
			short triCount = stream.readShort();
			short quadCount = stream.readShort();
			int[] indices = new int[triCount * 3 + quadCount * 4];
			int[] stripLengths = new int[triCount + quadCount];
			int vertexIdx = vertexCount * 3;
			for (int v = 0; v < vertexIdx; v++) {
				vertices[v] = stream.readShort();
			}
			if (hasColor != 0) {
				for (int c = 0; c < vertexIdx; c++) {
					// Colour bytes are read past; the vertex buffer gets none.
					color[c] = stream.readByte();
				}
			}
			int texCount = vertexCount << 1;
			for (int t = 0; t < texCount; t++) {
				// Each coordinate is an unsigned byte. A 1 is followed by a flag byte, and a
				// nonzero flag makes the value 256, which the 1/256 scale maps to exactly 1.0.
				tex[t] = (short) (stream.readByte() & 0xFF);
				if (tex[t] == 1 && stream.readByte() != 0) {
					tex[t] = 0x100;
				}
			}
			int stripIdx = 0;
			int lenIdx = 0;
			for (int f = 0; f < stripLengths.length; f++) {
				for (int q = 0; q < 4; q++) {
					quad[q] = stream.readShort();
				}
				// Each face has four indices, and equal third and fourth indices mark a triangle.
				// a,b,c,c becomes the strip a,c,b.
				if (quad[2] == quad[3]) {
					indices[stripIdx++] = quad[0];
					indices[stripIdx++] = quad[2];
					indices[stripIdx++] = quad[1];
					stripLengths[lenIdx++] = 3;
				} else {
					// Quad a,b,c,d becomes the strip d,c,a,b, giving triangles d-c-a and c-a-b.
					indices[stripIdx++] = quad[3];
					indices[stripIdx++] = quad[2];
					indices[stripIdx++] = quad[0];
					indices[stripIdx++] = quad[1];
					stripLengths[lenIdx++] = 4;
				}
			}
			VertexBuffer vb = new VertexBuffer();
			TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
			VertexArray posArray = new VertexArray(vertexCount, 3, 2);
			posArray.set(0, vertexCount, vertices);
			vb.setPositions(posArray, 1.0f, null);
			VertexArray texArray = new VertexArray(vertexCount, 2, 2);
			texArray.set(0, vertexCount, tex);
			vb.setTexCoords(0, texArray, 1.0f / 256.0f, texScale);
			boolean isVisible = false;
			for (int i = 0; i < visibleIds.length; i++) {
				if (g != visibleIds[i]) {
					continue;
				}
				Mesh copy = new Mesh(vb, stripArray, sceneAppearance);
				copy.setScope(1);
				meshes[g] = copy;
				// Only the first listed id reaches the overlay, as a duplicate that renders. The
				// copy stored in meshes joins no group.
				if (i == 0) {
					Mesh dupMesh = (Mesh) copy.duplicate();
					dupMesh.setRenderingEnable(true);
					overlayGroup.addChild(dupMesh);
				} else {
					copy.setRenderingEnable(false);
					copy.setTransform(meshXform);
					staticGroup.addChild(copy);
				}
				isVisible = true;
				break;
			}
			if (!isVisible) {
				Mesh mesh = new Mesh(vb, stripArray, appearance);
				mesh.setScope(1);
				mesh.setRenderingEnable(true);
				mesh.setTransform(meshXform);
				staticGroup.addChild(mesh);
				meshes[g] = mesh;
			}
			// Progress ticks every groupCount >> 4 groups. With groupCount 110 the step is 6, so
			// groups 0, 6, … 108 add 2 each, 38 in all. Below 16 the step is 0 and the modulo
			// throws.
			if (g % (groupCount >> 4) == 0) {
				GameCanvas.loadProgress += 2;
				GameCanvas.canvas.repaint();
				GameCanvas.canvas.serviceRepaints();
			}
		}
		stream.close();
	}

	public static void render(Graphics3D g3d) {
		g3d.setViewport(GameCanvas.viewX, GameCanvas.viewY, GameCanvas.viewSize, GameCanvas.viewSize);
		for (int i = 11; i >= 0; i--) {
			RaceScene entity;
			if (i != 11) {
				entity = Racer.racers[i];
			} else {
				entity = RaceSession.instance;
			}
			if (entity != null && entity.active == 1) {
				int brightness = RoadTrack.instance.bandFactor(entity.playerX);
				// Linear in bandFactor: 0 gives 0.5, 128 gives 0.3, and 256 gives 0.1.
				slotLights[i].setIntensity(0.5f - 0.4f * (brightness / 256.0f));
			}
		}
		// Here the world is drawn twice. Scope 1 draws only track and overlay meshes over the
		// coloured clear. Scope 2 then draws only cars after a depth-only clear. The background
		// and the all-bits scope -1 are restored afterwards.
		if ((TrackConstants.screen == GameCanvas.RACE && (RaceState.phase <= 2 || RaceState.phase == 10))
				|| TrackConstants.screen == GameCanvas.DEMO) {
			camera.setScope(1);
			g3d.render(world);
			camera.setScope(2);
			world.setBackground(depthBackground);
			g3d.render(world);
			world.setBackground(background);
			camera.setScope(-1);
		} else {
			// A single pass draws every node whose scope shares a bit with the camera's.
			g3d.render(world);
		}
	}
}
