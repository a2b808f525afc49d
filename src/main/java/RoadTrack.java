import java.io.DataInputStream;

/**
 * Track geometry: a closed centre line of nodes, one node every 256 track-position units. Node i
 * sits at position i * 256 and segment i runs from node i to node i + 1; the normal race direction
 * is toward lower positions. Lateral offsets are in units of 2 world units, positive to the right
 * of the normal race direction.
 *
 * Two layouts are read on first use from "/track0.dat" (short, courses 1-2) and "/track1.dat"
 * (long, courses 3-4) and shared by every instance. An instance only holds its mode, so that each
 * racer can follow its own layout.
 */
public class RoadTrack {

	/** The global track; the player reads it as current, the race state switches its mode. */
	public static final RoadTrack instance = new RoadTrack();
	public static final RoadTrack current = instance;

	/**
	 * Wheel corners written by sampleCorners: 0 rear right, 1 rear left, 2 front right, 3 front
	 * left. y is the road height there minus the plane of the car's own segment.
	 */
	public static final Vector3[] corners = { new Vector3(), new Vector3(), new Vector3(), new Vector3() };

	// Corner offsets in car space, forward and right, in world units.
	private static final int[] cornerForward = { -19, -19, 79, 79 };
	private static final int[] cornerRight = { 24, -24, 24, -24 };

	// Layout chosen by setZones: 0 short, 1 long. Mode 0 instances follow it.
	private static int zone;

	// Per layout: nodes, and per segment the yaw and pitch in the normal race direction.
	private static int[][] nodeX = new int[2][];
	private static int[][] nodeY = new int[2][];
	private static int[][] nodeZ = new int[2][];
	private static int[][] segYaw = new int[2][];
	private static int[][] segPitch = new int[2][];
	private static int[][] segLength = new int[2][];
	private static int[][] shade = new int[2][];
	private static Bounds[][] segments = new Bounds[2][];
	private static int[] lapSeg = new int[2];
	private static int[] checkpointSeg = new int[2];
	private static int[] checkpoint2Seg = new int[2];

	// 1 short, 2 long: the layout this instance uses.
	public int level = 1;
	public int segmentCount = 256;
	// 0 follows setZones, 1 short, 2 long.
	private int mode;

	// Result of the last project(): segment, fraction 0..255, lateral offset in world units.
	private int hitSeg;
	private int hitT;
	private int hitLateral;

	public static void setZones(int z) {
		zone = z;
		// Applied again so level and segmentCount follow the new layout.
		instance.setMode(instance.mode);
	}

	public void setMode(int m) {
		mode = m;
		int l = layout();
		level = l + 1;
		segmentCount = nodeX[l].length;
	}

	private int layout() {
		// Mode 1 uses layout 0 and mode 2 layout 1; the file is read on first use.
		int l = mode == 0 ? zone : mode - 1;
		if (nodeX[l] == null) {
			load(l);
		}
		return l;
	}

	private static void load(int l) {
		try {
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(l == 0 ? "/track0.dat" : "/track1.dat"));
			// Header: node count, lap segment and checkpoint segment.
			int n = in.readUnsignedShort();
			lapSeg[l] = in.readUnsignedShort();
			checkpointSeg[l] = in.readUnsignedShort();
			// 0xFFFF (none) reads as -1; no segment base can equal -256.
			checkpoint2Seg[l] = in.readShort();
			int[] x = new int[n];
			int[] y = new int[n];
			int[] z = new int[n];
			int[] left = new int[n];
			int[] right = new int[n];
			int[] line = new int[n];
			int[] band = new int[n];
			for (int i = 0; i < n; i++) {
				// Each node is 17 bytes: x, y, z, left and right half-widths, racing line and
				// shade band.
				x[i] = in.readInt();
				y[i] = in.readShort();
				z[i] = in.readInt();
				left[i] = in.readShort();
				right[i] = in.readShort();
				line[i] = in.readShort();
				band[i] = in.readUnsignedByte();
			}
			in.close();
			int[] yaw = new int[n];
			int[] pitch = new int[n];
			int[] length = new int[n];
			Bounds[] bounds = new Bounds[n];
			for (int i = 0; i < n; i++) {
				// The last segment joins the last node to node 0, which closes the loop.
				int j = (i + 1) % n;
				// Node i minus node i + 1, because the race runs toward lower positions.
				int dx = x[i] - x[j];
				int dz = z[i] - z[j];
				length[i] = TrigMath.sqrt(dx * dx + dz * dz) >> 6;
				// 4096 steps a turn, kept in 0..4095.
				yaw[i] = (1024 - TrigMath.atan2(dx, dz)) & 0xFFF;
				int p = TrigMath.atan2(length[i], y[i] - y[j]);
				// Made signed: -2048..2047.
				pitch[i] = p >= 2048 ? p - 4096 : p;
				// Half-widths times 16, so they read in 1/16 world units.
				bounds[i] = new Bounds(x[i], z[i], y[i], 0, 0, left[i] * 16, right[i] * 16, line[i]);
			}
			nodeY[l] = y;
			nodeZ[l] = z;
			segYaw[l] = yaw;
			segPitch[l] = pitch;
			segLength[l] = length;
			shade[l] = band;
			segments[l] = bounds;
			// Set last: layout() tests nodeX, so the layout counts as loaded only once every array
			// is in place, and a failed read leaves it unloaded.
			nodeX[l] = x;
		} catch (Exception e) {
		}
	}

	// to - from, wrapped into -2048..2047.
	public static int signedAngleDiff(int from, int to) {
		// e.g. from 4000 to 100 gives 196, the short way round.
		return ((to - from + 2048) & 0xFFF) - 2048;
	}

	public static int angleDistance(int a, int b) {
		int d = signedAngleDiff(a, b);
		return d < 0 ? -d : d;
	}

	// t runs 0..256; 256 gives b exactly.
	public static int lerpAngle(int a, int b, int t) {
		// e.g. a 4000, b 100, t 128 gives 4098 & 0xFFF = 2.
		return (a + signedAngleDiff(a, b) * t / 256) & 0xFFF;
	}

	/** Wraps a track position (not an angle) into 0 .. segmentCount * 256 - 1. */
	public int wrapAngle(int pos) {
		int length = nodeX[layout()].length << 8;
		pos %= length;
		// Java's % keeps the sign, so a negative position is moved up; -1 becomes the last
		// position.
		return pos < 0 ? pos + length : pos;
	}

	// Keeps bit 16 and above: the long layout runs up to 0x16FFF.
	public int segmentBase(int pos) {
		return wrapAngle(pos) & ~0xFF;
	}

	public int mapPosition(int pos) {
		return segmentBase(pos);
	}

	private int wrapSeg(int seg) {
		int n = nodeX[layout()].length;
		seg %= n;
		return seg < 0 ? seg + n : seg;
	}

	/** Lap line segment base; fast mode crosses it the other way, from 0x2700 into 0x2800. */
	public int getLimit() {
		return boundary(lapSeg[layout()]);
	}

	/** Checkpoint segment bases; fast mode crosses them the other way, as the lap line. */
	public int getDrag() {
		return boundary(checkpointSeg[layout()]);
	}

	public int getPitchLimit() {
		return boundary(checkpoint2Seg[layout()]);
	}

	/**
	 * Base of the segment a forward crossing enters; one segment higher in fast mode, which runs
	 * the other way.
	 */
	private static int boundary(int seg) {
		// e.g. segment 0x27 gives 0x2700, or 0x2800 in fast mode.
		return (seg << 8) + (RaceState.fastMode ? 0x100 : 0);
	}

	/** Road yaw of the segment at pos in the normal race direction. */
	public int yawAt(int pos) {
		return segYaw[layout()][wrapAngle(pos) >> 8];
	}

	public int getSegmentAngle(int seg) {
		return (2048 - segYaw[layout()][wrapSeg(seg)]) & 0xFFF;
	}

	/** maxY and depth are the left and right half-widths in 1/16 world units, height the racing line. */
	public Bounds getSegment(int seg) {
		return segments[layout()][wrapSeg(seg)];
	}

	/** True when heading points against the race direction of the current mode. */
	public boolean isWrongWay(int pos, int heading) {
		// Facing more than a quarter turn from the road counts as wrong way; fast mode inverts the
		// test.
		return (angleDistance(heading, yawAt(pos)) > 1024) != RaceState.fastMode;
	}

	public int bandFactor(int pos) {
		// Band 0..255 scaled to 0..256; e.g. 255 gives 256.
		return shade[layout()][wrapAngle(pos) >> 8] * 256 / 255;
	}

	/** Centre-line point at pos. */
	public void fillPosition(int pos, Vector3 out) {
		int l = layout();
		int[] x = nodeX[l];
		int[] y = nodeY[l];
		int[] z = nodeZ[l];
		pos = wrapAngle(pos);
		int s = pos >> 8;
		int t = pos & 0xFF;
		// The last segment ends at node 0.
		int s1 = s + 1 == x.length ? 0 : s + 1;
		out.x = x[s] + (x[s1] - x[s]) * t / 256;
		out.y = y[s] + (y[s1] - y[s]) * t / 256;
		out.z = z[s] + (z[s1] - z[s]) * t / 256;
	}

	/** Point at pos and lateral units across; rot gets the road pitch and yaw there. */
	public void fillSegmentState(int pos, int lateral, Vector3 outPos, Vector3 outRot) {
		fillPosition(pos, outPos);
		int l = layout();
		int s = wrapAngle(pos) >> 8;
		int yaw = segYaw[l][s];
		// Lateral steps are 2 world units; sin and cos are scaled by 4096.
		outPos.x += TrigMath.cos(yaw) * lateral * 2 / 4096;
		outPos.z -= TrigMath.sin(yaw) * lateral * 2 / 4096;
		outRot.x = segPitch[l][s];
		outRot.y = yaw;
		outRot.z = 0;
	}

	/**
	 * Projects (x, z) onto segments first .. first + count - 1 and keeps the nearest point in
	 * hitSeg, hitT and hitLateral. Returns the squared distance.
	 */
	private long project(int l, int x, int z, int first, int count) {
		int[] nx = nodeX[l];
		int[] nz = nodeZ[l];
		int n = nx.length;
		long best = Long.MAX_VALUE;
		for (int k = 0; k < count; k++) {
			// Java's % keeps the sign, so a window starting before segment 0 wraps to the end.
			int s = (first + k) % n;
			if (s < 0) {
				s += n;
			}
			int s1 = s + 1 == n ? 0 : s + 1;
			long ex = nx[s1] - nx[s];
			long ez = nz[s1] - nz[s];
			long dx = x - nx[s];
			long dz = z - nz[s];
			long t = (dx * ex + dz * ez) * 256 / (ex * ex + ez * ez);
			// Clamped so the point stays on this segment.
			if (t < 0) {
				t = 0;
			} else if (t > 255) {
				t = 255;
			}
			long qx = dx - ex * t / 256;
			long qz = dz - ez * t / 256;
			long d = qx * qx + qz * qz;
			if (d < best) {
				best = d;
				hitSeg = s;
				hitT = (int) t;
			}
		}
		// The lateral offset is worked out once, for the nearest segment only.
		int s = hitSeg;
		int s1 = s + 1 == n ? 0 : s + 1;
		hitLateral = ((z - nz[s]) * (nx[s1] - nx[s]) - (x - nx[s]) * (nz[s1] - nz[s])) / segLength[l][s];
		return best;
	}

	/**
	 * Nearest centre-line point to (pos.x, pos.z), searched around prevPos. out gets the position
	 * and the lateral offset, pos.y the road height and rot.x the road pitch seen along rot.y.
	 */
	public void findNearest(Vector3 pos, Vector3 rot, int prevPos, Offset2D out) {
		int l = layout();
		// Segments prevPos - 4 .. prevPos + 4 first; nearest point farther than 2048 units away
		// means the car left that window, so every segment is searched.
		if (project(l, pos.x, pos.z, (wrapAngle(prevPos) >> 8) - 4, 9) > 2048 * 2048) {
			project(l, pos.x, pos.z, 0, nodeX[l].length);
		}
		int[] y = nodeY[l];
		int s1 = hitSeg + 1 == y.length ? 0 : hitSeg + 1;
		out.offsetX = (hitSeg << 8) + hitT;
		out.offsetY = hitLateral / 2;
		pos.y = y[hitSeg] + (y[s1] - y[hitSeg]) * hitT / 256;
		// Pitch scales with the cosine of heading against road yaw: full along the road, 0 across
		// it, negated facing backward.
		rot.x = segPitch[l][hitSeg] * TrigMath.cos((rot.y - segYaw[l][hitSeg]) & 0xFFF) / 4096;
	}

	/**
	 * Places the four wheel corners of a car at (x, z) facing 2048 - angle, near track position
	 * pos. Bit i of the result is set when corner i is off the road.
	 */
	public int sampleCorners(int x, int z, int angle, int pos) {
		int l = layout();
		int[] y = nodeY[l];
		int n = y.length;
		int yaw = (2048 - angle) & 0xFFF;
		int sin = TrigMath.sin(yaw);
		int cos = TrigMath.cos(yaw);
		int seg = wrapAngle(pos) >> 8;
		int seg1 = seg + 1 == n ? 0 : seg + 1;
		int result = 0;
		for (int i = 0; i < 4; i++) {
			Vector3 c = corners[i];
			c.x = x + (cornerForward[i] * sin + cornerRight[i] * cos) / 4096;
			c.z = z + (cornerForward[i] * cos - cornerRight[i] * sin) / 4096;
			project(l, c.x, c.z, seg - 2, 5);
			Bounds b = segments[l][hitSeg];
			// Beyond the left or right half-width, both brought back to world units.
			if (hitLateral < -(b.maxY >> 4) || hitLateral > b.depth >> 4) {
				result |= 1 << i;
			}
			int s1 = hitSeg + 1 == n ? 0 : hitSeg + 1;
			// Track distance from the start of the car's segment; the window is seg - 2 .. seg + 2.
			int d = hitSeg - seg;
			// The window spans seg - 2 .. seg + 2, so a distance past that has wrapped round the
			// loop.
			if (d > 2) {
				d -= n;
			} else if (d < -2) {
				d += n;
			}
			int along = d * 256 + hitT;
			// Corner road height minus the height of the car's segment carried on by along.
			c.y = y[hitSeg] + (y[s1] - y[hitSeg]) * hitT / 256 - (y[seg] + (y[seg1] - y[seg]) * along / 256);
		}
		return result;
	}
}
