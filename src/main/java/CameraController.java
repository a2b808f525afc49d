/**
 * Positions and aims a camera from a followed object's inherited position and rotation, either by
 * a numbered mode in applyState or by a numbered event in applyEvent. Mode 0 takes the fixed
 * trackside point nearest the player, from one of two tables chosen by track level, and aims from
 * there. The other modes and the events set the camera at a fixed offset from the target's own
 * pose. lastType and heading carry state between applyEvent calls so that event 3 can ease its
 * heading. frameCount, advanced by every applyState call, drives the sway in mode 3, and reset
 * clears all three.
 */
public class CameraController extends RaceState2 {

    /**
     * Shared instance used as the game's camera.
     */
    public static CameraController controller = new CameraController();

    /**
     * Event number of the previous applyEvent call; -1 makes the next event 3 snap its heading
     * instead of easing.
     */
    private int lastType = -1;
    /**
     * Smoothed yaw carried between consecutive event-3 calls.
     */
    private int heading;
    /**
     * Counts applyState calls; mode 3 feeds it into a sine for a slow side-to-side sway.
     */
    private int frameCount;
    private int spare;

    // Rows of four: camera x, y, z and the track position the camera belongs to; ends with a -1 position.
    private static final int[] defaultTable = {
        46080,        -96,          39424,       8192,
        51968,        -32,          37927,       4864,
        53736,        -32,          30448,       1536,
        53248,        -224,         26624,       65024,
        47104,        -352,         26624,       62464,
        45882,        -352,         27095,       61184,
        40682,        -800,         21019,       55808,
        42240,        -3136,        11520,       53760,
        39728,        -636,         6302,        49408,
        30720,        -96,          10752,       44800,
        21360,        -480,         15856,       39680,
        23572,        -607,         17867,       37888,
        30464,        -1536,        17664,       35840,
        34946,        -833,         23838,       30720,
        38080,        -176,         30720,       26624,
        34671,        -32,          33791,       25856,
        25600,        -176,         33536,       21504,
        24274,        -32,          34808,       18944,
        25484,        -32,          38267,       18176,
        34973,        -64,          39908,       15872,
        36896,        166,          39358,       11264,
        0, 0, 0, -1
    };

    /**
     * Used instead of defaultTable when the track level is 2; same four-column layout and -1
     * terminator, with track positions above 65535 that wrappedDistance passes through wrapAngle.
     */
    private static final int[] alternateTable = {
        46080,        -96,          39424,        8192,
        51968,        -32,          37927,        4864,
        53736,        -32,          30448,        1536,
        53248,        -224,         26624,        93696,
        47104,        -352,         26624,        91136,
        45882,        -352,         27095,        89856,
        40682,        -800,         21019,        84480,
        42240,        -3136,        11520,        82432,
        39728,        -636,         6302,         78080,
        30720,        -96,          10752,        73472,
        21360,        -480,         15856,        68352,
        23572,        -607,         17867,        66560,
        30464,        -1536,        17664,        65536,
        34914,        -817,         23838,        59648,
        38080,        -176,         30720,        55296,
        34671,        -32,          33791,        54528,
        30603,        -64,          33808,        51712,
        24942,        -176,         28541,        48128,
        23130,        -176,         23697,        45568,
        15604,        -704,         20983,        41728,
        10018,        -965,         23271,        38656,
        2951,         -1280,        23216,        35328,
        1636,         -1248,        26449,        33792,
        4750,         -992,         31239,        30976,
        10776,        -608,         34363,        27648,
        17227,        -224,         31126,        24064,
        21258,        -36,          31249,        22016,
        25649,        -32,          38453,        17920,
        31465,        -64,          39880,        14336,
        34973,        -64,          39908,        12800,
        37806,        166,          39358,        11264,
        0, 0, 0, -1
    };

    CameraController() {
        // Starts the camera at a distinct z coordinate before any mode or event has positioned it.
        position.z = -1000;
    }

    public void resetState() {
        super.resetState();
    }

    public void reset() {
        // With lastType back at -1, the next event 3 takes the session heading directly rather
        // than easing toward it.
        lastType = -1;
        heading = 0;
        frameCount = 0;
    }

    // Distance between two track positions on the circular track, taking the shorter way round.
    private int wrappedDistance(RoadTrack track, int first, int second) {
        int angleA = track.wrapAngle(first);
        int angleB = track.wrapAngle(second);
        int dist;
        if (angleA < angleB) {
            dist = angleB - angleA;
            // The full circuit is segmentCount * 256 units, so a gap longer than half of it is
            // shorter the other way round: with 100 segments, positions 1000 and 25000 give 24000,
            // which exceeds 12800 and becomes 1600.
            if (dist > track.segmentCount * 0x100 / 2) {
                dist = track.segmentCount * 0x100 - dist;
            }
        } else {
            dist = angleA - angleB;
            if (dist > track.segmentCount * 0x100 / 2) {
                dist = track.segmentCount * 0x100 - dist;
            }
        }
        return dist;
    }

    /**
     * Returns the array offset (0, 4, 8, ...) of the row whose track position is closest to the
     * player, not a row number; callers read x, y, z at offset + 0..2.
     */
    private int findNearestIndex(RoadTrack track, RaceScene scene) {
        int[] table;
        if (track.level == 2) {
            table = alternateTable;
        } else {
            table = defaultTable;
        }
        int best = 0;
        int offset = 0;
        // The first row seeds the search, so at least one row must precede the -1 terminator.
        int bestDist = wrappedDistance(track, scene.playerX, table[offset + 3]);
        offset += 4;
        while (table[offset + 3] != -1) {
            int dist = wrappedDistance(track, scene.playerX, table[offset + 3]);
            // Strict comparison keeps the earlier row on a tie.
            if (dist < bestDist) {
                best = offset;
                bestDist = dist;
            }
            offset += 4;
        }
        return best;
    }

    int distance3d(Vector3 a, Vector3 b) {
        int dz = a.z - b.z;
        int dy = a.y - b.y;
        int dx = a.x - b.x;
        // Euclidean length of a - b; the root is shifted down by 6, and mode 0 applies the same
        // shift to its horizontal length so both stay on one scale.
        return TrigMath.sqrt(dz * dz + dy * dy + dx * dx) >> 6;
    }

    private int scaledSine(int value) {
        // Outside ±4096 the lift is zero, so mode 0 adds no height once the halved distance,
        // doubled again, exceeds 4096.
        if (value < -4096 || value > 4096) {
            return 0;
        }
        // Averages cos(value / 2) with 4096, so the result falls as value moves away from zero.
        return (TrigMath.cos(value / 2) + 4096) / 2;
    }

    public void applyState(int mode, RaceState2 state) {
        RoadTrack track = RoadTrack.instance;
        int[] table;
        // Must match the choice in findNearestIndex, because the offset it returns indexes this
        // same table.
        if (track.level == 2) {
            table = alternateTable;
        } else {
            table = defaultTable;
        }
        switch (mode) {
            case 0: {
                // Mode 0 casts state to RaceScene, so the target passed in this mode must be one.
                int index = findNearestIndex(track, (RaceScene)state);
                position.x = table[index + 0];
                position.y = table[index + 1];
                position.z = table[index + 2];
                // Moves the camera halfway from the trackside point toward the target on each
                // axis; e.g. table x 46080 and target x 46180 give 46130.
                position.z += (state.position.z - position.z) / 2;
                position.y += (state.position.y - position.y) / 2;
                position.x += (state.position.x - position.x) / 2;
                // Measured after the halfway move, so this is half the original gap, doubled back
                // before the lift is looked up.
                int dist = distance3d(position, state.position) * 2;
                // Lowering y raises the camera as seen by the other modes, which subtract from y
                // to lift; a closer target gives a larger lift, up to scaledSine's maximum times
                // 32 / 4096.
                position.y -= scaledSine(dist) * 32 / 4096;
                // The deltas are taken again after the lift so the aim points from the raised
                // camera to the target.
                int dz = state.position.z - position.z;
                int dy = state.position.y - position.y;
                int dx = state.position.x - position.x;
                // Yaw from the x/z offset; atan2 takes (x, y), and dz stands in for y here.
                rotation.y = 1024 - TrigMath.atan2(dx, dz);
                // Pitch compares the height difference with the horizontal length, shifted by 6
                // like distance3d.
                rotation.x = 1024 - TrigMath.atan2(dy, TrigMath.sqrt(dz * dz + dx * dx) >> 6);
                rotation.z = 0;
                break;
            }
            case 1: {
                position.copyFrom(state.position);
                rotation.copyFrom(state.rotation);
                position.y -= 24;
                // Mirrors the target's roll.
                rotation.z = -rotation.z;
                break;
            }
            case 2: {
                position.copyFrom(state.position);
                rotation.copyFrom(state.rotation);
                position.y -= 80;
                // Steps the camera back along the target's yaw before tilting it down by 192
                // steps.
                position.x -= TrigMath.sin(rotation.y) / 16;
                position.z -= TrigMath.cos(rotation.y) / 16;
                rotation.x += 192;
                rotation.z = 0;
                break;
            }
            case 3: {
                position.copyFrom(state.position);
                rotation.copyFrom(state.rotation);
                // The offset direction wobbles around the target's yaw with frameCount, so the
                // camera drifts side to side over successive frames.
                int angle = rotation.y + TrigMath.sin(frameCount * 16) / 32;
                // Unlike mode 2, this adds the offset, placing the camera ahead of the target.
                position.x += TrigMath.sin(angle) / 12;
                position.z += TrigMath.cos(angle) / 12;
                position.y -= 80;
                // Turns the camera half a circle (2048 of 4096 steps) so it looks back at the
                // target.
                rotation.y += 2048;
                rotation.x += 192;
                rotation.z = 0;
                break;
            }
        }
        // Counted for every call, including mode numbers with no case.
        frameCount++;
    }

    public void applyEvent(int event, RaceState2 state, int value) {
        // With a null state the pose is kept as is; events 1, 3 and 4 cast state to RaceSession,
        // so they need one.
        if (state != null) {
            position.copyFrom(state.position);
            rotation.copyFrom(state.rotation);
        }
        switch (event) {
            case 1: {
                RaceSession session = (RaceSession)state;
                position.y -= 24;
                // Rolls the camera against the session's steering, at twice the steer angle.
                rotation.z -= session.steerAngle * 2;
                break;
            }
            case 3: {
                RaceSession session = (RaceSession)state;
                // On the first of a run of event-3 calls the heading snaps to heading2; later
                // calls close a quarter of the remaining gap, e.g. 0 toward 400 gives 100, then
                // 175.
                if (event != lastType) {
                    heading = session.heading2;
                } else {
                    heading = heading + RoadTrack.instance.signedAngleDiff(heading, session.heading2) / 4;
                }
                int diff = RoadTrack.instance.signedAngleDiff(heading, session.rotation.y);
                // Folds differences beyond a quarter turn back, e.g. 1500 becomes 548 and -1500
                // becomes -548, so a car facing backwards does not swing the camera far.
                if (diff > 1024) {
                    diff = 0x800 - diff;
                }
                if (diff < -1024) {
                    diff = -0x800 - diff;
                }
                // The camera is offset sideways by a sixth of the folded difference between the
                // smoothed heading and the car's yaw.
                int lean = diff / 6;
                // The car body's own pitch offsets (trim, tilt, jump and wobble) are taken out of the camera.
                rotation.x += 80 - session.pitchTrim - session.tiltPitch - session.jumpPitchDelta - session.wobblePitch;
                int tilt = rotation.x;
                // Splits the boom by pitch: cos gives the horizontal reach at scale 240, sin gives
                // the height at scale 480, both divided by 4096.
                int radius = TrigMath.cos(tilt) * 240 / 4096;
                position.y -= TrigMath.sin(tilt) * 480 / 4096;
                // Subtracting along heading - lean places the camera behind the car and shifted
                // toward the side it is turning.
                position.x -= radius * TrigMath.sin(heading - lean) / 4096;
                position.z -= radius * TrigMath.cos(heading - lean) / 4096;
                rotation.z = 0;
                // The camera looks along the smoothed heading, not the car's own yaw.
                rotation.y = heading;
                break;
            }
            case 4: {
                RaceSession session = (RaceSession)state;
                position.y -= 24;
                // value shifts the camera along a parabola: for value 16, squared is 4, x drops by
                // 128, z rises by 32 and y drops by a further 12.
                int offset = value;
                int squared = offset * offset / 64;
                position.x -= offset * 2 * 4;
                position.z += offset * 2;
                position.y -= squared * 3;
                break;
            }
        }
        // Recorded for every event, so any other event between two event-3 calls makes the next
        // one snap its heading.
        lastType = event;
    }

    public void onEvent(int event, RaceState2 state) {
        // Passes 0 as value, so event 4 sent this way applies only its 24-unit lift.
        applyEvent(event, state, 0);
    }
}
