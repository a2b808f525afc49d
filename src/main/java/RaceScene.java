import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// A car, together with the shared car meshes, textures and collision data.

public class RaceScene extends RaceState2
{
	/**
	 * Thirteen entries, one per car id, the same count as textureAppearances and as the pairs in
	 * textureIndexMap.
	 */
	static final int[] carPartIndex = { 0, 0, 2, 2, 1, 1, 1, 1, 0, 0, 2, 2, 3 };

	// Car meshes, one per part of carmdl.dat. Filled by loadModelData().
	static final MeshData[] carParts = { new MeshData(), new MeshData(), new MeshData(), new MeshData() };

	// One appearance per texture slot. All share a white material, the default
	// polygon mode and alpha blending; the textures are set by loadTextures().
	static final Appearance[] textureAppearances = new Appearance[13];
	static {
		Material mat    = new Material();
		PolygonMode pm  = new PolygonMode();
		CompositingMode cm = new CompositingMode();
		// White ambient and diffuse color so the texture alone gives the color.
		mat.setColor( Material.AMBIENT, 0xFFFFFFFF );
		mat.setColor( Material.DIFFUSE, 0xFFFFFFFF );
		cm.setBlending( CompositingMode.ALPHA );
		for ( int i = textureAppearances.length - 1; i >= 0; i-- )
		{
			Appearance appearance = new Appearance();
			appearance.setMaterial( mat );
			appearance.setPolygonMode( pm );
			appearance.setCompositingMode( cm );
			textureAppearances[i] = appearance;
		}
	}

	// Per car id a pair {texture id in cartex.dat, composite flag}. findTextureIndex()
	// maps a pair back to its appearance slot.
	static final int[] textureIndexMap = {
		0,0, 1,0, 2,1, 2,0, 3,0, 3,1, 4,0, 4,1, 5,0, 5,1, 6,1, 6,0, 7,0
	};

	// Per texture id with a composite variant: two rectangles (x, y, w, h) that are
	// filled white on the composite, followed by the values GameHud.patchPalette
	// reads from index 8.
	static final int[][] atlasRects =
	{
		null,
		null,
		{ 29, 73, 3, 15, 84, 105, 3, 15, 4312, 14211072, 15790080, 14155952, 2168, 4672514, 2192, 8423168, 4280,
		  12369665, 2136, 7895048, 4256, 11579392, 5791992, 12630160, 12611632, 248, 16316664, 248 },
		{ 9, 72, 5, 18, 103, 104, 5, 18, 16277648, 455, 13633656, 98, 13512032, 856160, 15320528, 11251455 },
		{ 9, 72, 5, 18, 103, 104, 5, 18, 10948608, 262827, 7742484, 1841764, 15679744, 299603, 16285446,
		  16572932, 16240401, 16544276, 12557348, 12341789, 8496851, 13750604, 9068396, 9868986 },
		{ 48, 72, 3, 15, 68, 104, 3, 15, 15278596, 184, 9572101, 6256, 5180677, 90, 4670588, 10634837, 9279400,
		  12029845, 15297877, 6974167, 8993867, 4861266, 9208657, 12288081 },
		{ 30, 73, 3, 15, 85, 105, 3, 15, 32832, 13107200, 26680, 8912896, 544816, 9961472, 14360, 6488320,
		  14704640, 216, 5797888, 10496136, 9990144, 7143648, 546864, 8388608 },
		null
	};

	/**
	 * Thirteen rows of five values, one row per car id.
	 */
	public static final int[][] carStats =
	{
		{ 1000, 1000, 1000, 1000, 226 },	// 0
		{ 1000,  975, 1300, 1300, 223 },	// 1
		{  980, 1400,  650,  850, 235 },	// 2
		{ 1160,  950,  700,  900, 255 },	// 3
		{ 1000, 1005, 1000,  920, 223 },	// 4
		{ 1000, 1005, 1000,  950, 224 },	// 5
		{ 1050,  990,  800, 1100, 235 },	// 6
		{ 1050,  990,  800, 1200, 235 },	// 7
		{ 1050,  990,  900,  980, 235 },	// 8
		{ 1050,  990,  900,  960, 235 },	// 9
		{  990, 1300,  700,  880, 235 },	// 10
		{ 1100,  960,  750,  920, 245 },	// 11
		{ 1180, 1200, 1500, 1500, 274 },	// 12
	};

	// Collision points of the player car as (x, z) pairs in car-local space.
	// Points 4 and 5 take the side-hit branch in checkPlayerHit().
	private static final int[][] collisionBoxes =
	{
		{ -19,  22 },	// 0
		{ -19, -22 },	// 1
		{  35,  24 },	// 2
		{  35, -24 },	// 3
		{  79,  25 },	// 4
		{  79, -25 }	// 5
	};

	// Scratch for the world-space collision points, reused across ticks.
	private static int [] boxX = new int[6];
	private static int [] boxZ = new int[6];

	// ============================================================
	// Section: Model Loading
	// ============================================================

	// Loads the car meshes, repainting the canvas after each part.
	static void loadModels()
	{
		// 5500 bytes is the largest carmdl.dat section this buffer can hold; a larger section
		// would throw, and the catch in loadModelData drops the rest silently.
		byte[] buffer = new byte[ 5500 ];
		loadModelData( buffer, true );
		buffer = null;
		System.gc();
	}

	// Loads the four mesh parts from carmdl.dat, one section per part.
	// Errors are ignored.
	static void loadModelData(byte[] buffer, boolean enableFlash)
	{
		try
		{
			// Sized for at most 1138 vertices per part. A part with more would overflow, and the
			// catch would end loading early.
			short[] vertexPositions = new short[1138 * 3];
			byte[]  vertexNormals   = new byte[1138 * 3];
			short[] vertexUVs       = new short[1138 * 2];
			int[] stripVerts = new int[4];

			int sectionSize;
			ResourceReader reader = new ResourceReader( "carmdl.dat" );

			for ( int part = 0; part < 4; part++ )
			{
				sectionSize = reader.readSection( buffer );
				DataInputStream din = new DataInputStream( new ByteArrayInputStream( buffer, 0, sectionSize ) );

				// Leading int16 of the section, skipped.
				din.readShort();

				// Header: int16 numVertices, numTriStrips, numQuadStrips.
				// Data: coords[3V], normals[3V], uvBytes[2V] (a 1 followed by a non-zero byte = 256).
				// Strips: four indices each.
				int numVertices   = din.readShort();
				int numTriStrips  = din.readShort();
				int numQuadStrips = din.readShort();

				// Build the strip index and strip length tables. Indices per triangle = 3, per quad = 4.
				int[] indexArr   = new int[ numTriStrips * 3 + numQuadStrips * 4 ];
				int[] stripLens  = new int[ numTriStrips + numQuadStrips ];

				// Both positions and normals have three components per vertex, so the same count
				// is used for both loops.
				int vertReads = numVertices * 3;

				// vertex positions (short3: X, Y, Z)
				for ( int i = 0; i < vertReads; i++ )
				{
					vertexPositions[i] = din.readShort();
				}

				// vertex normals (byte3: NX, NY, NZ)
				for ( int i = 0; i < vertReads; i++ )
				{
					vertexNormals[i] = din.readByte();
				}

				// vertex UVs (short2: S, T)
				// Read an unsigned byte; if it is 1 and the next byte != 0, the value is 256.
				vertReads = numVertices << 1;
				for ( int i = 0; i < vertReads; i++ )
				{
					// The byte is masked to 0..255, so a UV stored as a single byte is never
					// negative.
					vertexUVs[i] = (short)( din.readByte() & 0xff );
					
					// The second byte is read only when the first is 1. Example: bytes 1, 5 give
					// 256, and bytes 1, 0 give 1. Any other first byte consumes one byte only.
					if ( vertexUVs[i] == 1 && din.readByte() != 0 )
						vertexUVs[i] = 256;
				}

				// Convert each entry into 3 indices for a triangle or 4 for a quad.
				int indexCursor = 0;
				int stripIndex = 0;

				// Triangles and quads are mixed in file order, but the index array is sized from
				// the two counts. If the file's tri/quad split differs from its header,
				// indexCursor can overrun indexArr.
				for ( int i = 0; i < stripLens.length; i++ )
				{
					for ( int j = 0; j < 4; j++ )
					{
						stripVerts[j] = din.readShort();
					}

					// if the 3rd and 4th indices are the same, then this is a triangle
					if ( stripVerts[2] == stripVerts[3] )
					{
						// The order 0, 2, 1 sets the winding of the triangle.
						indexArr[indexCursor++] = stripVerts[0];
						indexArr[indexCursor++] = stripVerts[2];
						indexArr[indexCursor++] = stripVerts[1];

						stripLens[stripIndex++] = 3;
					}
					else
					{
						// The order 3, 2, 0, 1 lays the quad out as a four-vertex strip, which
						// makes two triangles.
						indexArr[indexCursor++] = stripVerts[3];
						indexArr[indexCursor++] = stripVerts[2];
						indexArr[indexCursor++] = stripVerts[0];
						indexArr[indexCursor++] = stripVerts[1];

						stripLens[stripIndex++] = 4;
					}
				}

				VertexBuffer vb = new VertexBuffer();
				vb.setDefaultColor(0xffffffff);

				carParts[part].strips = new TriangleStripArray( indexArr, stripLens );

				VertexArray positions = new VertexArray( numVertices, 3, 2 );
				positions.set( 0, numVertices, vertexPositions );
				// Positions are fixed point with 8 fraction bits: a stored value of 256 is 1.0
				// unit.
				vb.setPositions( positions, 1.0f / 256.0f, null ); // short3 scale

				VertexArray normals = new VertexArray( numVertices, 3, 1 );
				normals.set( 0, numVertices, vertexNormals );
				vb.setNormals( normals );

				VertexArray uvs = new VertexArray( numVertices, 2, 2 );
				uvs.set( 0, numVertices, vertexUVs );
				// UVs use the same scale, so 256 is texture coordinate 1.0. This is why the 256
				// case is decoded above.
				vb.setTexCoords( 0, uvs, 1.0f / 256.0f, null );

				carParts[part].vertices = vb;

				din.close();

				// Repainting between parts keeps the screen updating during a long load.
				if ( enableFlash )
				{
					GameCanvas.canvas.repaint();
					GameCanvas.canvas.serviceRepaints();
				}
			}

			reader.close();
		}
		catch ( Exception e ) { }
	}

	// ============================================================
	// Section: Texture Loading
	// ============================================================

	// Looks up the textureAppearances[] index for a (texture id, composite flag) pair
	// in textureIndexMap, searching from the end. Returns -1 if the pair is not listed.
	private static int findTextureIndex( int textureId, boolean isRight )
	{
		int result = -1;
		// Scans the pairs from the last one down. The first match from the end wins, and the slot
		// is the pair index (j / 2).
		for ( int j = textureIndexMap.length - 2; j >= 0; j -= 2 )
		{
			if ( ( textureIndexMap[j] == textureId ) && ( ( textureIndexMap[j + 1] == 1 ) == isRight ) )
			{
				result = j >> 1;
				break;
			}
		}
		return result;
	}

	// Loads the textures for the given car ids from cartex.dat. Each needed texture id
	// is read once; composite variants are drawn onto a shared 128x128 image after the
	// palette is patched and two rectangles are filled white.
	static void loadTextures(int[] stageIds, int totalFrames)
	{
		// Slots 0..11 cover the eleven racers plus the player slot. The meshes are dropped before
		// the textures are cleared.
		for ( int i = 0; i <= 11; i++ )
		{
			SceneRenderer.meshGroup.removeChild( SceneRenderer.slotMeshes[i] );
			SceneRenderer.slotMeshes[i] = null;
		}
		System.gc();

		Image imgSrc       = null;
		Image imgCanvas    = null;
		Graphics dst2D  = null;
		int dataLen       = 0;

		// Clear the textures left from the previous race.
		for ( int i = textureAppearances.length - 1; i >= 0; i-- )
		{
			textureAppearances[i].setTexture( 0, null );
		}

		System.gc();

		// Turn each car id into a key (texture id << 8 | composite flag).
		int[] flatKeys = new int[totalFrames];
		for ( int i = totalFrames - 1; i >= 0; i-- )
		{
			int origIndex = stageIds[i] << 1;
			// Example: a car id with the pair {4,1} gives key 0x401. Sorting these keys groups the
			// composites of a texture id right after its plain variant.
			flatKeys[i] = ( ( textureIndexMap[origIndex] & 0xFF ) << 8 ) | ( textureIndexMap[origIndex + 1] & 0xFF );
		}

		// Sorting lets cartex.dat be read forward only, with each texture id read at most once.
		int[] uniqueKeys = uniqueSorted( flatKeys );
		int numNewFrames = uniqueKeys.length;

		byte[]  imgBuffer   = new byte[5500]; // Space reserved
		ResourceReader reader       = new ResourceReader( "cartex.dat" );

		// Index of the last chunk consumed; -1 means none yet.
		int cursor      = -1;
		
		try
		{
			for ( int idx = 0; idx < numNewFrames; idx++ )
			{
				int key = uniqueKeys[idx];
				boolean isRight = ( key & 1 ) != 0;
				int textureId = key >> 8;
	
				// Skips the chunks before the wanted texture id, so the next chunk read is the
				// wanted one.
				while ( cursor < textureId - 1 )
				{
					cursor++;
					reader.skipChunk();
				}

				// The same texture id can come twice, once plain and once composite. The second
				// time, imgBuffer still holds its data, so nothing is read.
				if ( cursor < textureId )
				{
					dataLen = reader.readSection( imgBuffer );
					imgSrc = Image.createImage( imgBuffer, 0, dataLen );
					cursor++;
				}

				Texture2D texture;

				if ( isRight )
				{
					if ( imgCanvas == null )
					{
						// One 128x128 image is created lazily and shared. Every composite texture
						// is drawn into it before a Texture2D is made from it.
						imgCanvas = Image.createImage( 128, 128 );
						dst2D  = imgCanvas.getGraphics();
					}
					
					int[] rects = atlasRects[textureId];

					// The patch changes imgBuffer itself. A later plain key for this texture id
					// would never come, because plain keys sort before composite ones.
					GameHud.patchPalette( imgBuffer, rects, 8 );

					System.gc();

					dst2D.drawImage( imgSrc = Image.createImage( imgBuffer, 0, dataLen ), 0, 0, Graphics.TOP | Graphics.LEFT );
					
					dst2D.setColor( 0xffffff );
					
					// Fill the two rectangles of the atlas entry with white.
					dst2D.fillRect( rects[0], rects[1], rects[2], rects[3] );
					dst2D.fillRect( rects[4], rects[5], rects[6], rects[7] );
				}
				
				int slot = findTextureIndex( textureId, isRight );
				// Image2D takes the pixels from the image now. That is why the shared canvas can
				// be redrawn for the next composite.
				texture = new Texture2D( new Image2D( Image2D.RGB, isRight ? imgCanvas : imgSrc ) );
				
				// The slot must exist in textureIndexMap. A -1 here would throw, and the catch
				// would stop the remaining textures.
				textureAppearances[slot].setTexture( 0, texture );
			}

			reader.close();
		}
		catch ( Exception e ) { }
	}

	// Returns the distinct values of input in ascending order.
	private static int[] uniqueSorted( int[] input )
	{
		int[] originalInput = new int[input.length];
		int totalNonDupes = 0;
		// Keys are non-negative, so -1 is below all of them. Each pass finds the smallest value
		// above the previous one, which drops duplicates. The cost is O(n * distinct).
		int previous = -1;

		while ( true )
		{
			int min = Integer.MAX_VALUE;

			for ( int j = 0; j < input.length; j++ )
			{
				int current = input[j];

				if ( current < min && current > previous )
				{
					min = current;
				}
			}

			// No value left above previous. Integer.MAX_VALUE itself could never be returned.
			if ( min == Integer.MAX_VALUE )
			{
				break;
			}

			previous = min;
			// found a non-dupe
			originalInput[totalNonDupes] = min;
			totalNonDupes++;
		}

		int[] result = new int[totalNonDupes];
		System.arraycopy( originalInput, 0, result, 0, totalNonDupes );
		return result;
	}

	public int stage;
	public int playerX;
	public int playerZ;
	public int phase;
	public int hitFlag;
	public Vector3 origin = new Vector3();
	public int velocity;
	public int active;
	public Vector3 steer = new Vector3();
	private Vector32 pose = new Vector32( 0, 0, 4096 );
	private Angle orientation = new Angle();

	RaceScene()
	{
		// Fixed-point unit vector built from two angles, with 4096 as 1.0 and angles in 4096ths of
		// a turn. The z part is cos(512)·x and the new x is sin(512)·x.
		pose.x = TrigMath.cos( -640 );
		pose.y = TrigMath.sin( -640 );
		
		pose.z = ( TrigMath.cos( 512 ) * pose.x ) >> 12;
		pose.x = ( TrigMath.sin( 512 ) * pose.x ) >> 12;
	}

	public void resetState()
	{
		super.resetState();
	}

	// Copies the stage id from another car.
	public void copyFrom( RaceScene from )
	{
		stage = from.stage;
	}

	// Clears the racers and releases the player session.
	public static void resetObjects()
	{
		Racer.clearRacers();
		RaceSession.dispose();
		System.gc();
	}

	// Tests the player's collision points against every active racer. A racer that is
	// touched is slowed and pushed aside. Returns true only for the hits that count
	// against the player.
	public static boolean checkPlayerHit()
	{
		boolean rc = false;
		RaceSession player = RaceSession.instance;

		// The heading is masked to one turn (0..4095) before the table lookups.
		int playerYaw = player.rotation.y & 0xFFF;

		// Rotate the collision points by the player's heading and move them to world space.
		for ( int b = 0; b < 6; b++ )
		{
			int by = collisionBoxes[b][1];
			int bx = collisionBoxes[b][0];
			// Rotates the local (x, z) point by the yaw and divides by 4096 to undo the
			// fixed-point scale. Example: at yaw 0, point (79, 25) maps to (25, 79).
			int rx = ( (TrigMath.cos( playerYaw ) * by) + (TrigMath.sin( playerYaw ) * bx) ) / 4096;
			int rz = ( (-TrigMath.sin( playerYaw ) * by) + (TrigMath.cos( playerYaw ) * bx) ) / 4096;

			boxX[b] = rx + player.position.x;
			boxZ[b] = rz + player.position.z;
		}

		// Only the first hit racer is handled per call, through the break on rc. Hits that leave
		// rc false go on to the next racer.
		for ( int i = 0; i < 11; i++ )
		{
			Racer racer = Racer.racers[i];

			if ( racer.active == 1 && racer.physicsMode == 1 )
			{
				int h = 0;
				// Tries the points in order. The first point inside the racer's box decides the
				// response, and the loop then breaks.
				while ( h < 6 )
				{
					int racerYaw = racer.rotation.y & 0xFFF;
					int dx = boxX[h] - racer.position.x;
					int dz = boxZ[h] - racer.position.z;
					// point in the racer's local frame
					int relX = ( (TrigMath.cos( racerYaw ) * dx) - (TrigMath.sin( racerYaw ) * dz) ) / 4096;
					int relZ = ( (TrigMath.sin( racerYaw ) * dx) + (TrigMath.cos( racerYaw ) * dz) ) / 4096;

					int racerY = racer.position.y;
					int playerY_ = player.position.y;

					// A miss is a height gap over 15, or a point outside the racer's local box of
					// x -25..25 and z -21..80.
					if ( ( racerY - 15 > playerY_ ) || ( racerY + 15 < playerY_ )
						|| ( -25 > relX ) || ( relX > 25 ) || ( -21 > relZ ) || ( relZ > 80 ) )
					{
						h++;
						continue;
					}

					GameCanvas.sounds.play( 14, true );

					// Points 4 and 5 lie at the front of the car.
					if ( h >= 4 )
					{
						int yawDelta = RoadTrack.angleDistance( racer.rotation.y & 0xfff, player.rotation.y & 0xfff );

						// With headings within 1280 of each other, about ±112°, this counts as
						// rear-ending the racer. The racer takes the player's velocity and is
						// nudged 2 lanes away.
						if ( ( -1280 < yawDelta ) && ( yawDelta < 1280 ) )
						{
							rc = true;
							racer.hitFlag = 1;
							racer.steer.copyFrom( player.velocity2 );
							if ( racer.playerZ > player.playerZ )
							{
								racer.laneShift = 2;
							}
							else
							{
								racer.laneShift = -2;
							}
							if ( Racer.fastMode )
							{
								racer.laneShift *= -1;
							}
						}
						else if ( racer.velocity < 800 )
						{
							rc = true;
							racer.hitFlag = 1;
						}
						else
						{
							racer.hitFlag = 1;
							// A fast racer hit at a sharp angle loses a third of its speed and is
							// pushed 6 lanes. This hit does not count against the player.
							racer.velocity = ( racer.velocity * 2 ) / 3;
							racer.steer.x = ( racer.renderOffset.x * 256 );
							racer.steer.z = ( racer.renderOffset.z * 256 );

							if ( racer.playerZ > player.playerZ )
							{
								racer.laneShift = 6;
							}
							else
							{
								racer.laneShift = -6;
							}
							if ( Racer.fastMode ) racer.laneShift *= -1;
						}
					}
					else
					{
						racer.hitFlag = 1;
						// A hit on the rear points halves the racer's speed and pushes it 7 lanes;
						// this does not set rc either.
						racer.velocity /= 2;
						racer.steer.x = ( racer.renderOffset.x * 256 );
						racer.steer.z = ( racer.renderOffset.z * 256 );
						racer.steer.scale(1, 3);

						if ( racer.playerZ > player.playerZ )
						{
							racer.laneShift = 7;
						}
						else
						{
							racer.laneShift = -7;
						}
						if ( Racer.fastMode ) racer.laneShift *= -1;
					}
					break;
				}

				if ( rc )
				{
					break;
				}
			}
		}

		return rc;
	}
}
