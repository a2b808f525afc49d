/*
 * Draws and steps the title screen: a timed logo fade, then a 2D sky and banner over an animated
 * 3D sheet of 140 textured quads whose heights ripple as a travelling sine wave. The mesh buffers
 * are static and shared; initMesh builds the flat grid, texture, lights and strips, and
 * updateTerrain rewrites only the z heights and the x and z normal parts, so the x and y that
 * initMesh set stay in place. updateState moves the state on from key input and a frame timer.
 * render chooses what to draw from that state and a caller mode, calling advanceScroll and
 * renderWorld for the 3D part.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TitleScene {
	/**
	 * Frames spent in the current state; the logo fade and the 120-frame timeout both read it.
	 */
	private int stateTimer;
	/**
	 * 0 logo splash, 1 title waiting for a key, 2 shows the records table, 3 is entered by the key
	 * press in state 1.
	 */
	private int state;
	/**
	 * Counts normal render calls; the label blink reads its low four bits.
	 */
	private int frameCount;
	private boolean broken;
	private boolean flipped;

	/**
	 * 560 vertices (140 cells of 4) of x, y, z; x and y come from initMesh and z from
	 * updateTerrain.
	 */
	private static short[] positions;
	/**
	 * Wave heights for the 11 by 15 grid points, indexed row * 15 + col.
	 */
	private static short[] heights;
	private static short[] normals;
	private static short[] normalXZ;
	private final int texSize;
	private int angle;
	private float cameraAngle;

	private static Background background;
	private static Camera camera;
	private static Transform cameraTransform;
	private static Light lightMain;
	private static Light lightFill;
	private static Transform lightTransform;
	private static VertexArray positionArray;
	private static VertexArray normalArray;
	private static VertexBuffer mesh;
	private static IndexBuffer strips;
	private static Appearance appearance;
	private static Transform meshTransform;

	TitleScene(int initialState) {
		stateTimer = 0;
		state = 0;
		frameCount = 0;
		broken = false;
		flipped = false;
		texSize = 512;
		angle = 0;
		cameraAngle = 0.0F;
		System.gc();
		// A nonzero start state skips the splash, so its overlay is released here rather than by
		// updateState.
		if (initialState != 0) {
			GameHud.releaseOverlay();
		}
		System.gc();
		updateTerrain(0);
		stateTimer = 0;
		state = initialState;
		System.gc();
	}

	public static void initMesh() {
		try {
			int i = 0;
			int j = 0;
			int k = 0;
			// With colour clearing off, g3d.clear clears only depth, so the 2D sky and banner
			// drawn first stay visible behind the mesh.
			background.setColorClearEnable(false);
			// 128 and 129 are Light.AMBIENT and Light.DIRECTIONAL.
			lightMain.setMode(128);
			lightMain.setColor(0xffffff);
			lightFill.setMode(129);
			lightFill.setColor(0xffffff);
			lightTransform.setIdentity();
			lightTransform.postRotate(-204.9086F, 0.0F, 1.0F, 0.0F);
			PolygonMode polygonMode = new PolygonMode();
			// CULL_NONE with WINDING_CCW, so both faces of the sheet are drawn.
			polygonMode.setCulling(162);
			polygonMode.setWinding(168);
			appearance.setPolygonMode(polygonMode);
			CompositingMode compositingMode = new CompositingMode();
			compositingMode.setBlending(CompositingMode.ALPHA);
			appearance.setCompositingMode(compositingMode);
			Material material = new Material();
			material.setColor(Material.AMBIENT, 0xffffffff);
			material.setColor(Material.DIFFUSE, 0xffffffff);
			material.setColor(Material.SPECULAR, 0xff000000);
			material.setColor(Material.EMISSIVE, 0xff000000);
			appearance.setMaterial(material);
			// Any exception here, such as a failed load of /title.png, ends setup silently and
			// leaves the later steps undone.
			Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage("/title.png")));
			texture.setWrapping(240, 240);
			// Clamped wrapping, nearest filtering and MODULATE, so the texture is tinted by the
			// lit material colour.
			texture.setBlending(227);
			texture.setFiltering(210, 210);
			appearance.setTexture(0, texture);
			mesh.setDefaultColor(0xffffffff);
			int offset = 0;
			// Each cell gets its own four vertices in the order (col,row+1), (col,row),
			// (col+1,row+1), (col+1,row); with 512 units per cell and the 1/16 scale, the grid
			// spans x -224..224 and y -160..160.
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 14; col++) {
					positions[offset + 0] = (short) ((col + 0 - 7) * 32 * 16);
					positions[offset + 1] = (short) ((row + 1 - 5) * 32 * 16);
					positions[offset + 3] = (short) ((col + 0 - 7) * 32 * 16);
					positions[offset + 4] = (short) ((row + 0 - 5) * 32 * 16);
					positions[offset + 6] = (short) ((col + 1 - 7) * 32 * 16);
					positions[offset + 7] = (short) ((row + 1 - 5) * 32 * 16);
					positions[offset + 9] = (short) ((col + 1 - 7) * 32 * 16);
					positions[offset + 10] = (short) ((row + 0 - 5) * 32 * 16);
					positions[offset + 11] = positions[offset + 8] = positions[offset + 5] = positions[offset + 2] = 0;
					offset += 12;
				}
			}

			positionArray.set(0, positions.length / 3, positions);
			mesh.setPositions(positionArray, 0.0625F, null);
			i = 0;
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 14; col++) {
					// Normals start along +z (127 in the z slots); updateTerrain later overwrites
					// the x and z parts.
					normals[i + 0] = normals[i + 1] = normals[i + 3] = normals[i + 4] = normals[i + 6] = normals[i + 7] = normals[i + 9] = normals[i + 11] = normals[i + 2] = normals[i + 5] = normals[i + 8] = normals[i + 10] = 0;
					normals[i + 11] = normals[i + 8] = normals[i + 5] = normals[i + 2] = 127;
					i += 12;
				}
			}

			normalArray.set(0, normals.length / 3, normals);
			mesh.setNormals(normalArray);
			i = 0;
			j = 0;
			k = 0;
			short cellWidth = 24;
			short cellHeight = 24;
			// Values are scaled by 1/512 and v is stored doubled, so each cell spans 23 in u and
			// 46 in v; row 9 sits at the v origin and row 0 is highest, at 432..478.
			short[] texCoords = new short[560 * 2];
			i = 0;
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 14; col++) {
					int u = cellWidth * col;
					int v = cellHeight * (10 - row - 1);
					texCoords[i + 0] = (short) (u + 0);
					texCoords[i + 1] = (short) ((v + 0) * 2);
					texCoords[i + 2] = (short) (u + 0);
					texCoords[i + 3] = (short) ((v + cellHeight - 1) * 2);
					texCoords[i + 4] = (short) (u + cellWidth - 1);
					texCoords[i + 5] = (short) ((v + 0) * 2);
					texCoords[i + 6] = (short) (u + cellWidth - 1);
					texCoords[i + 7] = (short) ((v + cellHeight - 1) * 2);
					i += 8;
				}
			}

			VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
			texCoordArray.set(0, texCoords.length / 2, texCoords);
			mesh.setTexCoords(0, texCoordArray, 0.001953125F, null);
			// Each cell is a separate four-index strip of two triangles, 140 strips over 560
			// indices; because cells share no vertices, each carries its own texture patch.
			int indices[] = new int[560];
			int stripLengths[] = new int[140];
			i = 0;
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 14; col++) {
					indices[i + 0] = i + 0;
					indices[i + 1] = i + 1;
					indices[i + 2] = i + 2;
					indices[i + 3] = i + 3;
					i += 4;
					stripLengths[row * 14 + col] = 4;
				}
			}

			// renderWorld draws with strips, which is null until this runs.
			strips = new TriangleStripArray(indices, stripLengths);
			meshTransform.setIdentity();
		} catch (Exception exception) {
		}
	}

	public void advanceScroll() {
		// Moves the wave phase back by 170 per call, wrapped to 0..4095, so 0 becomes 3926.
		angle -= 170;
		angle &= 0xfff;
		updateTerrain(angle);
	}

	public void updateTerrain(int offset) {
		int index = 0;
		int normalIndex = 0;
		int gridIndex = 0;
		int sin = TrigMath.sin(3584);
		int cos = TrigMath.cos(3584);
		int divisor = 32;
		index = 0;
		// wave heights and normals over an 11x15 grid of points
		for (int row = 0; row < 11; row++) {
			// Together with (col - 7) * 24, this centres the grid points on the origin, 24 units
			// apart.
			int depth = (5 - row) * 24;
			for (int col = 0; col < 15; col++) {
				// Projects the point onto the fixed direction from sin and cos, then scales so
				// that 336 projected units (14 cells of 24) advance the phase by 12288; offset
				// slides the whole wave.
				int wave = ((cos * ((col - 7) * 24) + -sin * depth) / 4096 * 12288 / 336) + offset;
				int waveSin = TrigMath.sin(wave);
				int waveCos = TrigMath.cos(wave);
				// The factor 16 matches the 1/16 position scale, so in scene units the height is
				// waveSin * 40 / 4096.
				heights[index] = (short) ((waveSin * 40 * 16) / 4096);
				normalIndex = index * 3;
				normalXZ[normalIndex + 0] = (short) (waveCos / divisor);
				normalXZ[normalIndex + 2] = (short) (waveSin / divisor);
				index++;
			}

		}

		index = 0;
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 14; col++) {
				// Steps to each vertex's z slot, offsets 2, 5, 8 and 11 of the cell's 12, then one
				// more to reach the next cell.
				index += 2;
				// Heights follow initMesh's vertex order, so neighbouring cells take the same grid
				// height at shared corners and the sheet has no seams.
				positions[index] = heights[(row + 1) * 15 + (col + 0)];
				index += 3;
				positions[index] = heights[(row + 0) * 15 + (col + 0)];
				index += 3;
				positions[index] = heights[(row + 1) * 15 + (col + 1)];
				index += 3;
				positions[index] = heights[(row + 0) * 15 + (col + 1)];
				index++;
			}

		}

		positionArray.set(0, positions.length / 3, positions);
		mesh.setPositions(positionArray, 0.0625F, null);
		index = 0;
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 14; col++) {
				// Normal x and z come from the same grid point as the vertex's height; the y slot
				// keeps the 0 set by initMesh.
				gridIndex = ((row + 1) * 15 + (col + 0)) * 3;
				normals[index++] = normalXZ[gridIndex + 0];
				index++;
				normals[index++] = normalXZ[gridIndex + 2];
				gridIndex = ((row + 0) * 15 + (col + 0)) * 3;
				normals[index++] = normalXZ[gridIndex + 0];
				index++;
				normals[index++] = normalXZ[gridIndex + 2];
				gridIndex = ((row + 1) * 15 + (col + 1)) * 3;
				normals[index++] = normalXZ[gridIndex + 0];
				index++;
				normals[index++] = normalXZ[gridIndex + 2];
				gridIndex = ((row + 0) * 15 + (col + 1)) * 3;
				normals[index++] = normalXZ[gridIndex + 0];
				index++;
				normals[index++] = normalXZ[gridIndex + 2];
			}

		}

		normalArray.set(0, normals.length / 3, normals);
		mesh.setNormals(normalArray);
	}

	public boolean updateState(int keysHeld, int keysPressed) {
		boolean changed = false;
		switch (state) {
		case 0:
			stateTimer++;
			// The splash ends on the 121st call and frees its overlay; the true return reports the
			// state change.
			if (stateTimer > 120) {
				GameHud.releaseOverlay();
				state++;
				stateTimer = 0;
				changed = true;
			}
			break;

		case 1:
			stateTimer++;
			// While the 0x20 bit is held, a 0x10000 press toggles flipped instead of advancing,
			// and the timer keeps restarting.
			if ((keysHeld & 0x20) != 0) {
				if ((keysPressed & 0x10000) != 0)
					flipped = !flipped;
				stateTimer = 0;
			} else if ((keysPressed & 0x10000) != 0) {
				state = 3;
				changed = true;
			}
			break;
		}
		return changed;
	}

	public boolean render(Graphics graphics, Graphics3D g3d, int mode) {
		if (broken) {
			try {
				renderExtra(g3d);
			} catch (Exception exception) {
			}
			graphics.setColor(0xffffff);
			graphics.drawString("Eek! Broken!!", 5, 5, 0);
			return true;
		}
		switch (state) {
		case 0:
			int centerX = GameCanvas.screenWidth / 2;
			int logoWidth = GameHud.images[8].getWidth();
			// The shift binds after the minus, so this is (screenHeight − imageHeight) / 2.
			int logoY = GameCanvas.screenHeight - GameHud.images[8].getHeight() >> 1;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, logoY - 2, GameCanvas.screenWidth, 26);
			GameHud.drawOverlayImage(graphics, (centerX - (logoWidth >> 1)) + 8, logoY);
			// fade level during the first 30 frames and after frame 80
			int shade = 0;
			// The level falls from 255 at frame 0 to 0 by frame 30, stays at 0, then climbs back
			// to 255 by frame 110; frame 15 gives 255 − 127 = 128, and frame 95 gives 127.
			if (stateTimer < 30)
				shade = 255 - ((stateTimer * 255 / 30) & 0xff);
			else if (stateTimer > 80) {
				shade = (stateTimer - 80) * 255 / 30;
				if (shade > 255)
					shade = 255;
			}
			// Packs the level into equal red, green and blue bytes.
			shade = shade << 16 | shade << 8 | shade;
			g3d.bindTarget(graphics, false, 0);
			try {
				GameHud.drawQuad(g3d, 2, shade, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			} catch (Exception exception1) {
			}
			g3d.releaseTarget();
			break;

		case 2:
			// Falls through to the shared title drawing with mode forced to 2, so the records
			// table is drawn; state 3 forces mode 1, which draws no text.
			mode = 2;

		case 1:
		case 3:
			if (state == 3)
				mode = 1;
			// On a 240 by 320 screen: bannerX 54, bottomY 267, skyHeight 137, so the 130-pixel
			// banner fills rows 137 to 267.
			int bannerX = (GameCanvas.screenWidth - 150) / 5 * 3;
			int bottomY = GameCanvas.screenHeight - GameCanvas.screenHeight / 6;
			int skyHeight = bottomY - 130;
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(-15191928);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, skyHeight);
			graphics.setColor(2112);
			// The lower fill starts two pixels above the banner's bottom edge.
			graphics.fillRect(0, (skyHeight + 130) - 2, GameCanvas.screenWidth, GameCanvas.screenHeight - (skyHeight + 130) + 2);
			g3d.bindTarget(graphics);
			try {
				GameHud.drawQuad(g3d, 3, -15191928, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameHud.drawQuad(g3d, 3, 2112, 0, (skyHeight + 130) - 2,
						GameCanvas.screenWidth, GameCanvas.screenHeight - skyHeight + 2);
				// The left piece, a 151-wide middle at bannerX and the right piece each overlap
				// their neighbour by one pixel, and the right piece reaches one pixel past the
				// screen edge.
				GameHud.drawSprite(g3d, 0, 0, (skyHeight - 0) + 0, bannerX + 1, 130, 96, 64, 48, 64);
				GameHud.drawSprite(g3d, 0, bannerX, (skyHeight - 0) + 0, 151, 130, 96, 0,
						96, 64);
				GameHud.drawSprite(g3d, 0, bannerX + 0 + 150, (skyHeight - 0) + 0, GameCanvas.screenWidth - bannerX
						- 150 + 1, 130, 223, 0, 32, 64);
				// Mode 0 lights the sheet with a brighter main light (0.75) than modes 1 and 2
				// (0.25).
				switch (mode) {
				case 0:
					lightMain.setIntensity(0.75F);
					lightFill.setIntensity(1.0F);
					break;

				case 1:
				case 2:
					lightMain.setIntensity(0.25F);
					lightFill.setIntensity(1.0F);
					break;
				}
				// The terrain scrolls once per rendered frame, so its speed follows the render
				// rate rather than updateState.
				advanceScroll();
				renderWorld(g3d);
			} catch (Exception exception2) {
			}
			g3d.releaseTarget();
			switch (mode) {
			case 0:
				int textX = GameCanvas.screenWidth / 2;
				int textY = GameCanvas.screenHeight / 2 + 16;
				// Shown for 8 frames out of every 16; the centring assumes 8 pixels per character.
				if ((frameCount & 0xf) < 8)
					GameHud.drawLabelIn3D(graphics, g3d, textX - (Localization.pressCenterLabel.length() << 3) / 2, textY, 4227296, Localization.pressCenterLabel);
				textY += 11;
				// 17 is Graphics.HCENTER | TOP, so the image is centred 6 pixels right of textX.
				graphics.drawImage(GameHud.images[7], textX + 6, textY, 17);
				textY += 3 + GameHud.images[7].getHeight();
				GameHud.drawLabel(graphics, textX - ("c 1993-2006 Sample Soft".length() << 3) / 2, textY,
						"c 1993-2006 Sample Soft");
				textY += 11;
				GameHud.drawLabel(graphics, textX - ("".length() << 3) / 2, textY, "");
				break;

			case 2:
				HighScoreTable.drawRecords(graphics, g3d);
				break;
			}
			break;

		}
		// Only the normal path counts frames; the broken path has already returned true.
		frameCount++;
		return false;
	}

	public void renderWorld(Graphics3D g3d) {
		// The vertical field of view is 53 divided by the aspect ratio, with near and far planes
		// at 1 and 1000.
		camera.setPerspective(53.0F / ((float) GameCanvas.screenWidth / GameCanvas.screenHeight),
				(float) GameCanvas.screenWidth / GameCanvas.screenHeight, 1.0F, 1000F);
		cameraTransform.setIdentity();
		cameraTransform.postRotate(cameraAngle, 0.0F, 1.0F, 0.0F);
		// After the yaw, moves the camera 480 units along its local z so that it looks down -z at
		// the mesh at the origin.
		cameraTransform.postTranslate(0.0F, 0.0F, 480F);
		g3d.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Lights accumulate in Graphics3D, so they are reset each frame before the main light (at
		// the identity mesh transform) and the fill light (rotated) are added.
		g3d.resetLights();
		g3d.addLight(lightMain, meshTransform);
		g3d.addLight(lightFill, lightTransform);
		g3d.clear(background);
		g3d.setCamera(camera, cameraTransform);
		g3d.render(mesh, strips, appearance, meshTransform);
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public int getTimer() {
		return stateTimer;
	}

	public void setTimer(int timer) {
		stateTimer = timer;
	}

	static {
		// positions and normals hold 560 vertices of 3 shorts; each VertexArray uses 3 components
		// of 2 bytes.
		positions = new short[840 * 2];
		heights = new short[165 * 4];
		normals = new short[840 * 2];
		normalXZ = new short[495 * 4];
		background = new Background();
		camera = new Camera();
		cameraTransform = new Transform();
		lightMain = new Light();
		lightFill = new Light();
		lightTransform = new Transform();
		positionArray = new VertexArray(positions.length / 3, 3, 2);
		normalArray = new VertexArray(normals.length / 3, 3, 2);
		mesh = new VertexBuffer();
		strips = null;
		appearance = new Appearance();
		meshTransform = new Transform();
	}

	public void update() {
	}

	public void renderExtra(Graphics3D g3d) {
		update();
	}
}
