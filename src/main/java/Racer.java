/**
 * Drives the computer-controlled cars of the race. Static startRace resets slots 0-10 and spawns
 * racers from per-level plans or as one special car. updateAll runs each frame: it copies the
 * player into slot 11 so AI code can target the player as index 0x0B, ticks racers 0-10 in order
 * and derives the player's rank. Each tick picks targets from track positions, runs a passing
 * state machine in phase2 and a speed behavior in behavior, then moves the car along the track
 * with steering, jumps and crash recovery. Track position playerX falls as a car advances and is
 * treated as wrapping at 0x10000 on levels 1-2 or 0x17000 from level 3; laps count at 0x2800.
 * Static state (steering bounds, player progress, leader bests) is rewritten racer by racer, so
 * tick order matters, and initRacers must fill the array before startRace or updateAll.
 */
public class Racer extends RaceScene {

    // Weights for random car selection
    private static final int[] carWeights = { 0x10, 0x0F, 0x08, 0x08, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04,
            0x01, -1 };

    /**
     * One row per level, picked by RaceState.level - 1, with one column per AI slot 0-10; -1
     * leaves the slot empty and any other value is the stage id passed to spawn. In these rows
     * only slot 0 is planned, with id 2.
     */
    private static final int[][] trackPlan = { { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

    /**
     * Slots 0-10 are AI cars; slot 11 is overwritten from RaceSession.instance at the start of
     * each updateAll, so during ticks it holds the player's track position, lateral offset and
     * speed for the targeting code.
     */
    public static Racer[] racers = new Racer[12];

    public static boolean fastMode = false;

    // Lateral steering bounds for current track segment
    private static int steerMax;
    /**
     * Static, so computeBounds overwrites them for whichever racer called it last; a reader such
     * as steerToward gets its own racer's bounds only if computeBounds ran for that racer earlier
     * in the same tick, as planSteer does.
     */
    private static int steerMin;

    // Random value drawn per race to vary AI behavior
    private static int randomSeed;
    // Global race leader tracking
    private static int bestProgress; // highest lapCount seen
    private static int bestPosition; // lowest wrapped playerX among leaders
    private boolean boosting; // true unless controlType is 0
    public int controlType; // 0=normal, 1=slower lead racer, 2=bonus rival, 3=random car, 4=copied from player
    private boolean isWideTrack; // set for stages 4-7
    private int recoverTimer; // recovery countdown while hitFlag is 1
    private int turnDir; // last turn direction (-1/0/1)
    private int followIndex; // nearest racer ahead (-1=none, 11=player)
    private int behindIndex; // nearest behind racer index
    private int phase2; // -3=start, -2=being passed, -1=free, >=0 racer being passed
    public int lapCount; // current lap count
    private int isBehind; // 1 when behind the player in the standings, 0=not
    private int behavior; // -2=waiting, -1=starting, 0=default, 1=cruise, 2=sprint, 3/4=slowing
    /**
     * Starts at -60 in resetAiState; maybeResetCooldown is its only other writer.
     */
    private int cooldown;
    private int steerState2; // turn commitment direction
    private boolean airborne; // in-air during jump physics
    private int boostState; // 0=outside the zone, 1/2=inside (2 from a later lap)
    /**
     * Cleared by sampleTrack on each tick that runs it and by resetAiState; steerToward applies
     * its ±70 push only when this equals 1.
     */
    private int steerSmooth;
    private int phaseMode; // 0=off, 1..3=steps of the controlType 2 sequence
    public int physicsMode; // -1=inactive, 0=simple movement far from the player, 1=full simulation
    private int laneOffset; // lateral steering step
    public Vector3 renderOffset = new Vector3(); // per-frame position delta
    private Vector3 camOffset = new Vector3(); // road heading (y) and roll (z)
    private int prevPos; // previous playerX
    private int prevMarker;
    private int targetLane; // desired lateral target for steering blend
    private int stepCounter;
    private int stepTotal;
    private int angularVel; // spin angular velocity
    /**
     * Public lateral step used during crash recovery while the knocked car stays inside the
     * steering bounds; outside them the recovery uses steerToward's laneOffset instead.
     */
    public int laneShift;
    private int heading3; // travel heading
    private int[] recentSamples = new int[4]; // [0] current, [1] lookback, [2] further, [3] ahead
    private int aheadDistance; // distance to the nearest racer
    private int startFrame;
    private int relativeDist; // wrapped distance from the player
    private int jumpTicks; // ticks since jump start
    private int landingTimer; // landing shake countdown ticks
    private int jumpHeight; // jump arc height factor (frames * 8)
    private int jumpVel; // vertical velocity during jump
    private int jumpBase; // base pitch value before jump
    private int trackIndex; // row in the tuning table
    private int maxSpeed; // max speed (base * 8)
    private int accel; // default acceleration per frame
    private int brakeForce; // braking force rate per frame
    private int speedDelta; // per-frame acceleration to maxSpeed
    private int cruiseSpeed; // target speed for behavior 1
    private int sprintSpeed; // target speed for behavior 2
    private int index; // racer index (0-11)

    // Track geometry and the buffer that receives findNearest() results
    public RoadTrack track = new RoadTrack();
    /**
     * Reused output buffer for findNearest: offsetX becomes the track position, wrapped into
     * playerX, and offsetY the lateral offset stored in playerZ.
     */
    private Offset2D sweepResult = new Offset2D();
    // Player's distance measure for the standings, and the racer last seen in behavior -2
    private static int playerProgress;
    /**
     * Cleared at each updateAll and then set to the last racer, in slot order, whose behavior is
     * -2 after its tick.
     */
    private static Racer leader;

    /**
     * Scratch vectors shared by moveCar and the crash-recovery branch of tick; at the end of a
     * move they are copied into position and rotation.
     */
    private Vector3 tmpPos = new Vector3();
    private Vector3 tmpVec = new Vector3();

    // Jump strength divisors, indexed by jump spot
    private static final int[] jumpDivisors = { 32, 32, 512, 64, 8, 16 };

    // Start positions per racer: {x, z, y adjustment, track position}
    // startPosA for levels 1-2, startPosB for levels 3-4, startPosC for controlType 3

    private static final int[][] startPosA = { { 27126, 41375, 8, 17408 }, { 27365, 41443, 8, 17408 },
            { 27602, 41242, 8, 17408 }, { 27835, 41313, 8, 17408 }, { 28051, 41124, 8, 17408 },
            { 53432, 28093, 240, 65280 }, { 43364, 24399, 240, 59136 }, { 41216, 17904, 240, 55552 },
            { 42602, 12800, 240, 57088 }, { 36522, 7868, 240, 52992 }, { 25856, 17664, 240, 36864 } };

    /**
     * Twelve rows: rows 0-10 serve racers by index on levels 3 and up, and row 11 is used there
     * only by the controlType 2 racer. Column 2 is subtracted from the current y, not assigned.
     */
    private static final int[][] startPosB = { { 27126, 41375, 8, 17408 }, { 27365, 41443, 8, 17408 },
            { 27602, 41242, 8, 17408 }, { 27835, 41313, 8, 17408 }, { 28051, 41124, 8, 17408 },
            { 43364, 24399, 240, 87808 }, { 42602, 12800, 240, 85760 }, { 28076, 11790, 240, 71680 },
            { 25856, 17664, 240, 65536 }, { 33280, 21552, 240, 60928 }, { 29264, 32000, 240, 50688 },
            { 42838, 39904, 240, 9472 } };
    /**
     * Used only for the controlType 3 car, read by racer index; here column 2 is assigned to y
     * directly instead of being subtracted.
     */
    private static final int[][] startPosC = { { 28974, 39610, 240, 16128 }, { 29329, 39752, 240, 16128 },
            { 29329, 39522, 240, 16128 }, { 29706, 39852, 240, 16128 }, { 29706, 39402, 240, 16128 },
            { 44248, 39583, 240, 8704 }, { 52296, 36973, 240, 4352 }, { 53432, 28093, 240, 65280 },
            { 43364, 24399, 240, 59136 }, { 42454, 23506, 240, 58624 }, { 34478, 9061, 240, 46592 },
            { 24220, 17673, 240, 0 } };

    // Per-level tuning tables: one row per stage,
    // columns {maxSpeed/8, accel, brakeForce, speedDelta, cruiseSpeed/8, sprintSpeed/8}

    private static final int[][] difficultyEasy = { { 118, 8, -30, 15, 119, 119 }, { 109, 11, -32, 19, 113, 126 },
            { 143, 11, -28, 19, 144, 143 }, { 115, 9, -35, 20, 120, 126 }, { 119, 7, -30, 8, 119, 120 },
            { 119, 4, -30, 7, 123, 124 }, { 103, 5, -30, 7, 107, 108 }, { 107, 7, -31, 7, 109, 114 },
            { 109, 4, -30, 8, 115, 109 }, { 110, 2, -25, 2, 115, 112 }, { 135, 10, -26, 24, 133, 132 },
            { 102, 8, -36, 22, 102, 103 } };

    /**
     * Level 2 table. A spawn id of 12 reads row 0, because each table has rows 0-11 only.
     */
    private static final int[][] difficultyNormal = { { 160, 8, -30, 15, 160, 160 }, { 149, 11, -26, 20, 153, 150 },
            { 174, 12, -29, 19, 179, 178 }, { 137, 9, -26, 20, 138, 146 }, { 149, 6, -30, 11, 151, 146 },
            { 161, 11, -30, 12, 161, 163 }, { 142, 11, -30, 9, 143, 140 }, { 145, 11, -30, 9, 147, 141 },
            { 152, 10, -30, 9, 152, 157 }, { 137, 10, -25, 6, 138, 147 }, { 130, 9, -31, 22, 134, 130 },
            { 160, 9, -32, 26, 157, 158 } };

    /**
     * Level 3 table. brakeForce is negative in each of these rows, which updateSpeed relies on
     * when it adds it to velocity to slow down.
     */
    private static final int[][] difficultyHard = { { 153, 8, -30, 15, 154, 155 }, { 151, 11, -30, 19, 152, 164 },
            { 179, 12, -29, 18, 181, 178 }, { 159, 9, -27, 19, 160, 168 }, { 143, 8, -30, 10, 144, 148 },
            { 149, 9, -30, 3, 150, 153 }, { 136, 11, -33, 9, 138, 143 }, { 140, 9, -33, 13, 140, 151 },
            { 158, 10, -33, 16, 160, 160 }, { 130, 10, -26, 3, 132, 133 }, { 121, 9, -30, 21, 127, 131 },
            { 126, 9, -30, 21, 128, 130 } };

    /**
     * Level 4 table: only rows 0 and 2 hold values, so a racer loading any other row gets
     * maxSpeed, accel and brakeForce of 0.
     */
    private static final int[][] difficultyExtra = { { 223, 20, -24, 20, 223, 223 }, { 0, 0, 0, 0, 0, 0 },
            { 200, 8, -36, 17, 205, 201 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };

    private static final int[][] tuningTable = { { 180, 6, -30, 15, 180, 180 }, { 164, 6, -30, 15, 164, 164 },
            { 187, 6, -30, 15, 187, 187 }, { 176, 6, -30, 15, 176, 176 }, { 158, 6, -30, 15, 158, 158 },
            { 153, 6, -30, 15, 153, 153 }, { 156, 6, -30, 15, 156, 156 }, { 161, 6, -30, 15, 161, 161 },
            { 170, 6, -30, 15, 170, 170 }, { 173, 6, -30, 15, 173, 173 }, { 173, 6, -30, 15, 173, 173 },
            { 180, 6, -30, 15, 180, 180 } };

    /**
     * initRacers creates instances, then sets index and calls resetState on each.
     */
    Racer() {
    }

    /**
     * Lap 0, the grid cars before their first crossing, uses track mode 0; later laps use mode 1
     * on levels 1-2 and mode 2 from level 3. Called each active tick and at spawn after lapCount
     * has its start value.
     */
    private void setSurfaceMode() {
        if (lapCount == 0) {
            track.setMode(0);
        } else if (RaceState.level < 3) {
            track.setMode(1);
        } else {
            track.setMode(2);
        }
    }

    /**
     * Distance between two lateral offsets, used to test how much room a car has beside another.
     */
    private int absDiff(int first, int second) {
        return first > second ? first - second : second - first;
    }

    /**
     * Finds the nearest active racer ahead within 500 track units (followIndex) and behind within
     * 200 (behindIndex), computes the wrapped distance to the player (relativeDist), and folds the
     * player into both choices as index 0x0B. A positive gap means the other car has the lower
     * playerX and so is ahead. The collected mode becomes the new behavior only when behavior is
     * not negative.
     */
    private void chooseTargets() {
        int behindIdx = -1;
        int aheadIdx = -1;
        int mode = 0;
        int aheadDist = 500;
        int behindDist = -200;
        int trackLen;
        int halfLen;
        // Levels above 2 use a 0x17000 lap; halfLen bounds the wrapped player distance computed
        // below.
        if (RaceState.level > 2) {
            trackLen = 0x17000;
            halfLen = 0xB800;
        } else {
            trackLen = 0x10000;
            halfLen = 0x8000;
        }
        for (int other = 0; other < 11; other++) {
            if (index != other && racers[other].active != 0) {
                int gap = playerX - racers[other].playerX;
                // Unwraps a gap across the lap seam: with trackLen 0x10000, this car at 0x200 and
                // another at 0xFF00 give -0xFD00, which becomes 0x300, so the other car counts as
                // 0x300 ahead.
                if (gap < -0xF000) {
                    gap += trackLen;
                }
                if (0 < gap && gap < aheadDist) {
                    aheadIdx = other;
                    aheadDist = gap;
                    // A new racer within 0x15E (350) directly behind switches mode to 1. Because
                    // behindIndex from the last tick is excluded, a racer that was already tracked
                    // does not retrigger it.
                    if (gap < 0x15E && behindIndex != other) {
                        mode = 1;
                    }
                }
            }
        }
        // Keeps the behind car whose negative gap is closest to zero inside the range -200 to 0.
        for (int other = 0; other < 11; other++) {
            if (active != 0) {
                int gap = playerX - racers[other].playerX;
                if (gap > 0xF000) {
                    gap = trackLen - gap;
                }
                if (index != other && racers[other].active != 0) {
                    if (0 > gap && gap > -200 && gap > behindDist) {
                        behindIdx = other;
                        behindDist = gap;
                    }
                }
            }
        }
        // Resets the distance to its no-target value; it is replaced below unless phase2 is -3.
        aheadDistance = 500;
        int playerGap = playerX - RaceSession.instance.playerX;
        int relative;
        // Wraps this car's gap to the player into the half-lap range, so a negative value means
        // this car is ahead of the player. Example on a 0x10000 lap: a gap of 0xF000 is past
        // halfLen 0x8000, giving -(0x10000 - 0xF000) = -0x1000.
        if (playerGap >= 0) {
            relative = playerGap >= halfLen ? -(trackLen - playerGap) : playerGap;
        } else {
            relative = -playerGap <= halfLen ? playerGap : trackLen + playerGap;
        }
        relativeDist = relative;
        // The player up to 500 ahead becomes the follow target when no racer was found, or
        // replaces the found racer whenever the player is nearer than 0x113 (275), then with mode
        // 3.
        if (0 < relative && relative < 500) {
            if (aheadIdx == -1) {
                aheadIdx = 0x0B;
                mode = 1;
            } else if (relative < 0x113) {
                aheadIdx = 0x0B;
                mode = 3;
            }
        } else if (0 >= relative && relative > -200) {
            if (behindIdx == -1) {
                behindIdx = 0x0B;
                mode = 2;
            } else if (behindDist > relative) {
                behindIdx = 0x0B;
                mode = mode == 0 ? 2 : 1;
            }
        }
        // During the start phase (-3) aheadDistance stays 500; otherwise it is the gap to the car
        // ahead or, with none, the gap behind, which is -200 when no car is behind.
        if (phase2 != -3) {
            if (aheadIdx == -1) {
                aheadDistance = behindDist;
            } else {
                aheadDistance = aheadDist;
            }
        }
        followIndex = aheadIdx;
        behindIndex = behindIdx;
        // Keeps the start states -2 and -1. Otherwise mode 0 is default, 1 follows a car newly
        // within 350 ahead or the player ahead with no racer there, 2 the player just behind, 3
        // the player very close ahead.
        if (behavior >= 0) {
            behavior = mode;
        }
    }

    /**
     * Converts the segment's lateral extents into steering bounds by dividing by 34; above speed
     * 640 both bounds shrink by 10, or by 20 on a segment where maxY plus depth is under 0x2000.
     * Example: maxY 3400 and depth 3400 at speed 700 give -100 + 20 = -80 and 100 - 20 = 80.
     */
    private void computeBounds(int pos) {
        Bounds bounds = track.getSegment(pos >> 8);
        int extra = 0;
        if (velocity > 640) {
            extra = 10;
            if (bounds.maxY + bounds.depth < 0x2000) {
                extra = 20;
            }
        }
        steerMin = -(bounds.maxY / 34) + extra;
        steerMax = bounds.depth / 34 - extra;
    }

    /**
     * Sets targetLane, the lateral aim used by steerToward. Mode 0 picks a cruising lane and
     * commits it only when no turn commitment (steerState2) is held; mode 1 picks a passing line
     * beside the followed car or the player, and may switch behavior to 3 or abandon the pass. It
     * also refreshes the static steering bounds for this car's position.
     */
    private void planSteer(int mode) {
        Bounds bounds = track.getSegment(playerX >> 8);
        int top = bounds.maxY + bounds.depth;
        short height = bounds.height;
        int seedMod = randomSeed % 3;
        computeBounds(playerX);
        switch (mode) {
        case 0:
            int target;
            // On a wide segment (over 0x2000 across) racers spread by (index + seedMod) % 3:
            // remainder 2 gives -60, 1 gives 60, 0 the segment height. Example: index 4 with
            // seedMod 1 gives 2, so -60. The controlType 2 car takes -60 regardless.
            if (top > 0x2000) {
                if ((index + seedMod) % 3 == 2) {
                    target = -60;
                } else if ((index + seedMod) % 3 == 1) {
                    target = 60;
                } else {
                    target = 0 + height;
                }
                if (controlType == 2) {
                    target = -60;
                }
            } else {
                // On a narrow segment the car aims 10 units nearer the centre line than the
                // followed racer; with nothing ahead it keeps the segment height on a straight, or
                // a per-index offset on wide tracks, and moves to a quarter (level 4) or half of
                // the bound on the turn side.
                int follow;
                if ((follow = followIndex) >= 0) {
                    if (racers[follow].playerZ > 0) {
                        target = racers[follow].playerZ - 10;
                    } else {
                        target = racers[follow].playerZ + 10;
                    }
                } else if (turnDir == 0) {
                    if (isWideTrack) {
                        if ((index % 2) == 1) {
                            target = (steerMin / 3) + index;
                        } else {
                            target = (steerMax / 3) - index;
                        }
                    } else {
                        target = 0 + height;
                    }
                } else {
                    int bound;
                    if (turnDir == -1) {
                        bound = steerMin;
                    } else {
                        bound = steerMax;
                    }
                    if (RaceState.level == 4) {
                        target = bound / 4;
                    } else {
                        target = bound / 2;
                    }
                }
            }
            // A held turn commitment keeps the previous target until steerToward clears it.
            if (steerState2 == 0) {
                targetLane = target;
            }
            break;
        case 1:
            int steerLo = steerMin;
            int steerHi = steerMax;
            int follow = followIndex;
            if (follow < 0) {
                follow = 0x0B;
            }
            int otherZ;
            if (follow == 0x0B) {
                otherZ = RaceSession.instance.playerZ;
            } else {
                otherZ = racers[follow].playerZ;
            }
            // Followed car on the positive side. If it is further out than this car, aim between
            // it and steerLo, or hold 60 inside it when already that close; if it is nearer
            // centre, pass on its outside when more than 60 units of room remain to steerHi,
            // otherwise aim to the other side and slow with behavior 3.
            if (otherZ > 0) {
                if (otherZ > playerZ) {
                    int offset = otherZ - 0x3C;
                    int mid = (otherZ + steerLo) / 2;
                    if (follow == 0x0B) {
                        targetLane = mid;
                    } else if (playerZ > offset) {
                        targetLane = offset;
                    } else {
                        targetLane = mid;
                    }
                } else if (absDiff(otherZ, steerHi) > 0x3C) {
                    targetLane = (otherZ + steerHi) / 2;
                } else {
                    targetLane = (otherZ + steerLo) / 2;
                    behavior = 3;
                }
            } else if (otherZ < playerZ) {
                int offset = otherZ + 0x3C;
                int mid = (otherZ + steerHi) / 2;
                if (follow == 0x0B) {
                    targetLane = mid;
                } else if (playerZ < offset) {
                    targetLane = offset;
                } else {
                    targetLane = mid;
                }
            } else if (absDiff(otherZ, steerLo) > 0x3C) {
                targetLane = (otherZ + steerLo) / 2;
            } else {
                targetLane = (otherZ + steerHi) / 2;
                behavior = 3;
            }
            // A target closer than 10 units to either bound abandons the pass: brake with behavior
            // 4, recentre and return to the free state.
            int margin = 10;
            if (targetLane <= steerMax - margin && targetLane >= steerMin + margin) {
                break;
            }
            behavior = 4;
            targetLane = 0;
            phase2 = -1;
            break;
        }
    }

    /**
     * Runs the passing state machine keyed on phase2 and calls planSteer to refresh targetLane. -3
     * plans only while starting or waiting, -2 (being passed) holds its lateral line, -1 may start
     * a pass, and any value 0 or above names the car being passed, 0x0B for the player. It reads
     * followIndex, behindIndex, aheadDistance and relativeDist, so chooseTargets must run first in
     * the tick.
     */
    private void updateState() {
        int follow = followIndex;
        switch (phase2) {
        case -3:
            if (behavior <= -1) {
                planSteer(0);
            }
            break;
        case -2:
            // Being passed: hold the current lateral position with a commitment, and go free once
            // the behind slot is empty or that car is no longer passing this one.
            targetLane = playerZ;
            if (turnDir == 0) {
                steerState2 = 1;
            } else {
                steerState2 = turnDir;
            }
            if (behindIndex == -1) {
                phase2 = -1;
                behavior = 0;
                break;
            }
            if (racers[behindIndex].phase2 != index) {
                phase2 = -1;
                behavior = 0;
            }
            break;
        case -1:
            if (follow != -1) {
                int otherDist;
                int otherVel;
                if (follow == 0x0B) {
                    otherDist = relativeDist;
                    otherVel = velocity;
                } else {
                    otherDist = aheadDistance;
                    otherVel = racers[follow].velocity;
                }
                // Faster than the car ahead and within 0x190 (400): start a pass, marking that
                // racer as being passed if it is free. If it is already passing or being passed,
                // the pass is dropped and this car brakes with behavior 4.
                if (velocity > otherVel) {
                    if (0x190 > otherDist) {
                        phase2 = follow;
                        steerState2 = turnDir;
                        if (turnDir == 0) {
                            steerState2 = 1;
                        }
                        if (follow != 0x0B) {
                            if (racers[follow].phase2 == -1) {
                                racers[follow].phase2 = -2;
                            } else {
                                phase2 = -1;
                                behavior = 4;
                            }
                        }
                    }
                    planSteer(1);
                    break;
                } else if (aheadDistance < 0xFA) {
                    targetLane = playerZ;
                    steerState2 = 1;
                    break;
                } else {
                    planSteer(0);
                    break;
                }
            } else {
                // No car ahead but one close behind: hold the current line with a commitment.
                if (behindIndex >= 0) {
                    targetLane = playerZ;
                    if (turnDir == 0) {
                        steerState2 = 1;
                        break;
                    } else {
                        steerState2 = turnDir;
                        break;
                    }
                }
                planSteer(0);
                break;
            }
        // Passing: continue while the target is within 400 and not faster. Closer than 250 and
        // within 45 units laterally ends the pass with braking, and in the listed segment-base
        // ranges, which differ for levels up to 2 and from 3, the pass ends with slowing; dropping
        // back past 400 or being outpaced ends it at default behavior.
        default:
            if (follow < 0) {
                follow = 0x0B;
            }
            int otherDist;
            int otherVel;
            int otherZ;
            if (follow == 0x0B) {
                otherDist = relativeDist;
                otherVel = RaceSession.instance.velocity;
                otherZ = RaceSession.instance.playerZ;
            } else {
                otherDist = aheadDistance;
                otherVel = racers[follow].velocity;
                otherZ = racers[follow].playerZ;
            }
            if (otherDist <= 0x190 && otherVel <= velocity) {
                if (otherDist < 0xFA && 45 > absDiff(playerZ, otherZ)) {
                    phase2 = -1;
                    behavior = 4;
                } else if (behindIndex != -1) {
                    if (follow != 0x0B && velocity < racers[follow].velocity) {
                        behavior = 3;
                    }
                } else if (RaceState.level <= 2 && track.segmentBase(playerX) >= 0x9500
                        && track.segmentBase(playerX) <= 0x9C00
                        || RaceState.level >= 3 && track.segmentBase(playerX) >= 0x8200
                                && track.segmentBase(playerX) <= 0x8E00) {
                    phase2 = -1;
                    behavior = 3;
                }
            } else {
                phase2 = -1;
                behavior = 0;
            }
            planSteer(1);
            break;
        }
    }

    /**
     * Marks this racer as behind the player when the player's progress exceeds its own. Example on
     * a 0x10000 lap: playerX 0x3000 gives 0x10000 + 0x2800 - 0x3000 = 0xF800 and playerX 0x1000
     * gives 0x1800; just past the line dist restarts near 0, which the lap increment at the line
     * makes up.
     */
    private void updateBehind() {
        int trackLen;
        if (RaceState.level < 3) {
            trackLen = 0x10000;
        } else {
            trackLen = 0x17000;
        }
        int startLine = 0x2800;
        int dist;
        if (playerX >= startLine) {
            // Distance run since the start line at 0x2800, in the race direction (toward lower
            // positions). Adding whole laps below turns it into the progress of the whole race.
            dist = trackLen + startLine - playerX;
        } else {
            dist = startLine - playerX;
        }
        // Progress grows with the laps, so a racer is behind when the player's progress is
        // larger than its own.
        int progress = dist + trackLen * lapCount;
        if (playerProgress > progress) {
            isBehind = 1;
        } else {
            isBehind = 0;
        }
    }

    /**
     * Same progress formula as updateBehind but with the player's lapIndex; updateAll calls it
     * before the racers tick, because updateBehind compares each racer against playerProgress.
     */
    private static void computePlayerProgress() {
        int trackLen;
        if (RaceState.level < 3) {
            trackLen = 0x10000;
        } else {
            trackLen = 0x17000;
        }
        int startLine = 0x2800;
        int dist;
        if (RaceSession.instance.playerX >= startLine) {
            dist = trackLen + startLine - RaceSession.instance.playerX;
        } else {
            dist = startLine - RaceSession.instance.playerX;
        }
        // The player's value subtracts penaltyTimer, so a larger penaltyTimer counts as less
        // progress. Racers compare against this value in updateBehind.
        playerProgress = dist + (trackLen * RaceSession.instance.lapIndex - RaceSession.instance.penaltyTimer);
    }

    /**
     * Only controlType 0 racers switch: beyond 0x2200 (8704) units from the player they drop to
     * the cheap movement of physicsMode 0, and inside it they return to full simulation. A
     * distance of exactly 0x2200 keeps the current mode, and physicsMode -1 is left alone.
     */
    private void updateSpeedMode() {
        int dist = relativeDist;
        if (dist < 0) {
            dist = -dist;
        }
        if (controlType == 0) {
            if (physicsMode == 1) {
                if (dist > 0x2200) {
                    physicsMode = 0;
                }
            } else if (physicsMode == 0) {
                if (dist < 0x2200) {
                    physicsMode = 1;
                }
            }
        }
    }

    /**
     * Releases a grid car from the start phase. Racers 0-3 wait for segment base 0x3600 and racer
     * 4 for 0x3600 - (4 * 0x500 & 0xFF00) = 0x2200; on reaching it they drop the commitment and go
     * free at default behavior. Racers 5 and up are released once faster than 70 percent of
     * maxSpeed.
     */
    private void alignToLane() {
        int laneBase = 0x3600;
        if (index < 5) {
            int laneStep = 0x500;
            int laneIndex = index > 3 ? index : 0;
            int laneTarget;
            if (RaceState.level < 3) {
                laneTarget = laneBase - (laneIndex * laneStep & 0xFF00);
            } else {
                laneTarget = laneBase - (laneIndex * laneStep & 0xFF00);
            }
            // A target below zero wraps forward by one lap length.
            if (laneTarget < 0) {
                if (RaceState.level < 3) {
                    laneTarget += 0x10000;
                } else {
                    laneTarget += 0x17000;
                }
            }
            if (track.segmentBase(playerX) == laneTarget) {
                steerState2 = 0;
                phase2 = -1;
                behavior = 0;
            }
        } else if (velocity > maxSpeed * 7 / 10) {
            phase2 = -1;
            behavior = 0;
        }
    }

    /**
     * Drives the controlType 2 sequence in phaseMode. Step 1 holds its lane and waits (behavior
     * -2) until the player is over 0x600 ahead, then starts, then runs at default above speed
     * 0x640; on lap 2 it waits again in the start state. Step 2 starts once the player is over
     * 0x400 ahead, and step 3 returns to normal racing at speed 640.
     */
    private void updateAiPhase() {
        switch (phaseMode) {
        case 1:
            targetLane = playerZ;
            if (relativeDist > 0x600 && behavior == -2) {
                phase2 = -1;
                behavior = -1;
            }
            if (velocity > 0x640 && behavior == -1) {
                behavior = 0;
            }
            if (lapCount == 2) {
                phaseMode = 2;
                behavior = -2;
                phase2 = -3;
            }
            break;
        case 2:
            if (relativeDist > 0x400) {
                phaseMode = 3;
                steerState2 = 0;
                behavior = -1;
            }
            break;
        case 3:
            if (velocity >= 640) {
                phase2 = -3;
                phaseMode = 0;
                behavior = 0;
                phase2 = -1;
            }
            break;
        }
    }

    /**
     * boostState becomes nonzero when the segment base equals 0x4A00 exactly and clears at 0x1600;
     * it is 2 instead of 1 from lap 2 on level 1 and lap 3 elsewhere. updateSpeed adds speed only
     * for state 1, so the extra applies only on earlier laps.
     */
    private void updateBoost() {
        int threshold;
        if (RaceState.level == 1) {
            threshold = 2;
        } else {
            threshold = 3;
        }
        int boostEnter = 0x4A00;
        int boostExit = 0x1600;
        if (boostState == 0) {
            if (track.segmentBase(playerX) == boostEnter) {
                if (lapCount >= threshold) {
                    boostState = 2;
                } else {
                    boostState = 1;
                }
            }
        } else if (boostState >= 1) {
            if (track.segmentBase(playerX) == boostExit) {
                boostState = 0;
            }
        }
    }

    /**
     * Only a cooldown below -60 with a follow target other than the player is raised to -30; the
     * other terms of the outer test are already implied in that case.
     */
    private void maybeResetCooldown() {
        if (cooldown < 0 && (followIndex != 0x0B || behavior != 1 || RaceSession.instance.velocity / 8 <= 0x96 || RaceSession.instance.velocity / 8 >= velocity / 8)) {
            if (cooldown < -60 && followIndex != 0x0B) {
                cooldown = -30;
            }
        }
    }

    /**
     * Used for the controlType 2 car only. During its sequence: 0 while waiting, otherwise
     * cruiseSpeed times 6/5 with nothing ahead or 14/11 with a target, so cruiseSpeed 1600 gives
     * 1920 or 2036. Outside the sequence behaviors 0-2 use their own speed and other behaviors
     * keep the value passed in.
     */
    private int limitSpeed(int speed) {
        if (phaseMode != 0) {
            if (behavior == -2) {
                speed = 0;
            } else if (followIndex == -1) {
                speed = cruiseSpeed * 6 / 5;
            } else {
                speed = cruiseSpeed * 14 / 11;
            }
        } else {
            switch (behavior) {
            case 0:
                speed = maxSpeed;
                break;
            case 1:
                speed = cruiseSpeed;
                break;
            case 2:
                speed = sprintSpeed;
                break;
            }
        }
        return speed;
    }

    /**
     * Called with accel; while waiting during the sequence it returns the negative brakeForce
     * instead, so the car slows toward its zero target.
     */
    private int capBrake(int brake) {
        if (phaseMode != 0) {
            if (behavior == -2) {
                brake = brakeForce;
            }
        }
        return brake;
    }

    /**
     * Chooses a target speed and a signed per-frame step from behavior, then moves velocity one
     * step toward the target. A positive step applies only below the target and a negative one
     * only above it, so velocity can end up to one step past the target; it is floored at 0.
     */
    private void updateSpeed() {
        int delta;
        if (behavior == -1) {
            delta = speedDelta;
        } else {
            delta = accel;
        }
        int target;
        switch (behavior) {
        // Starting: racers above index 2 aim higher by (20 - index) percent, so index 5 with
        // maxSpeed 1280 aims at 1280 + 192 = 1472. The controlType 3 car aims at 0x4B0 (1200).
        case -1:
            if (controlType == 3) {
                target = 0x4B0;
            } else {
                target = maxSpeed;
                if (index > 2) {
                    target += target * (20 - index) / 100;
                }
            }
            break;
        // More than 2560 ahead of the player, aim at 80 percent; when already above the target,
        // brake instead of accelerating.
        case 0:
            target = maxSpeed;
            if (relativeDist < -2560) {
                target = target * 80 / 100;
            }
            if (target < velocity) {
                delta = brakeForce;
            }
            break;
        // Cruising behind the player in boost state 1 adds 10 percent.
        case 1:
            target = cruiseSpeed;
            if (followIndex == 0x0B) {
                if (boostState == 1) {
                    target = cruiseSpeed + cruiseSpeed / 10;
                }
            }
            break;
        case 2:
            target = sprintSpeed;
            if (boosting && boostState == 1) {
                target += target / 14;
            }
            break;
        // Slowing: aim one fifteenth above the followed car, capped at maxSpeed and floored at
        // 0x230 (560), so a followed speed of 1200 gives 1280; with no target, aim at 80 percent
        // of current speed.
        case 3:
            delta = brakeForce;
            if (followIndex >= 0) {
                int otherVel = racers[followIndex].velocity;
                int aimVel = otherVel + otherVel / 15;
                if (aimVel > maxSpeed) {
                    aimVel = maxSpeed;
                }
                target = aimVel > 0x230 ? aimVel : 0x230;
            } else {
                target = velocity * 8 / 10;
            }
            break;
        // Braking: aim 10 percent under the followed car or at 80 percent of own speed, floored at
        // 560; dropping below 0x208 (520) returns to default at the end of this method.
        case 4:
            delta = brakeForce;
            int aimVel;
            if (followIndex >= 0) {
                int otherVel = racers[followIndex].velocity;
                aimVel = otherVel - otherVel / 10;
            } else {
                aimVel = velocity * 8 / 10;
            }
            target = aimVel > 0x230 ? aimVel : 0x230;
            break;
        // Waiting (-2) and any unlisted value: target 0 with a gentle step, as brakeForce -30
        // gives -30 / 20 = -1 per frame.
        default:
            target = 0;
            delta = brakeForce / 20;
            break;
        }
        if (controlType == 2) {
            target = limitSpeed(target);
            delta = capBrake(accel);
        }
        // While turning above 0x280 (640), the target drops in proportion to the angle between
        // heading3 and the road angle 2048 - recentSamples[0], with one side shifted by 4096 so
        // the difference is at most 2048. Example: target 1280, difference 90, divisor 9 gives
        // 1280 / 100 * 10 = 120, so 1160. Divisor 16 softens the cut while passing a racer, but
        // the level 4 controlType 1 car keeps 9 once course 4 is won.
        if (behavior != -1 && turnDir != 0) {
            if (velocity > 0x280) {
                delta = brakeForce;
                int divisor = 9;
                if (phase2 >= 0 && phase2 != 0x0B) {
                    divisor = 16;
                }
                if (controlType == 1 && RaceState.level == 4) {
                    if (RaceState.course4Won) {
                        divisor = 9;
                    }
                }
                int headingNow = heading3;
                int ref = 2048 - recentSamples[0];
                if (headingNow > ref) {
                    if (headingNow - ref > 2048) {
                        ref += 4096;
                    }
                } else if (ref - headingNow > 2048) {
                    headingNow += 4096;
                }
                int diff = headingNow - ref > 0 ? headingNow - ref : ref - headingNow;
                target -= target / 100 * (diff / divisor);
            }
        }
        if (delta > 0) {
            if (velocity < target) {
                velocity += delta;
            }
        } else if (delta < 0) {
            if (velocity > target) {
                velocity += delta;
            }
        }
        if (velocity < 0) {
            velocity = 0;
        }
        if (behavior == 4 && velocity < 0x208) {
            behavior = 0;
        }
    }

    /**
     * Reads the road angle at this segment, the two before it and the next into recentSamples.
     * turnDir is -1 when the angle fell from the previous segment and 1 when it rose. camOffset.y,
     * the road heading, interpolates within the segment using the low byte of playerX; wide tracks
     * sample one segment further back.
     */
    private void sampleTrack() {
        int seg = playerX >> 8;
        int angle0;
        recentSamples[0] = angle0 = track.getSegmentAngle(seg);
        int angle1;
        recentSamples[1] = angle1 = track.getSegmentAngle(seg - 1);
        int angle2;
        recentSamples[2] = angle2 = track.getSegmentAngle(seg - 2);
        recentSamples[3] = track.getSegmentAngle(seg + 1);
        if (angle0 == angle1) {
            turnDir = 0;
        } else if (angle0 > angle1) {
            turnDir = -1;
        } else if (angle0 < angle1) {
            turnDir = 1;
        }
        steerSmooth = 0;
        if (isWideTrack) {
            camOffset.y = 2048 - track.lerpAngle(angle2, angle1, playerX & 0xFF);
        } else {
            camOffset.y = 2048 - track.lerpAngle(angle1, angle0, playerX & 0xFF);
        }
    }

    /**
     * Interpolates the heading shifted half a segment back: past the middle (off above 128)
     * between this and the next segment with off - 128, otherwise between the previous and this
     * one with off + 128. Example: off 200 blends 72 toward the next segment; off 50 blends 178
     * toward this one.
     */
    private void computeHeadingAt(int off) {
        int s0 = recentSamples[0];
        int s1 = recentSamples[1];
        int s3 = recentSamples[3];
        if (off > 128) {
            heading3 = 2048 - track.lerpAngle(s0, s3, off - 128);
        } else {
            heading3 = 2048 - track.lerpAngle(s1, s0, off + 128);
        }
    }

    /**
     * With no turn commitment the heading follows the road from this segment to the next; a
     * committed car uses the half-segment-shifted heading from computeHeadingAt.
     */
    private void sampleHeading() {
        int mode = 0;
        int s0 = recentSamples[0];
        int s3 = recentSamples[3];
        int off = playerX & 0xFF;
        if (mode != 1) {
            if (steerState2 == 0) {
                heading3 = 2048 - track.lerpAngle(s0, s3, off);
            } else {
                computeHeadingAt(off);
            }
        }
    }

    /**
     * Sets the roll value camOffset.z from the angle change between this and the previous segment.
     * Within ±80, roll returns toward 0 by 2 a tick; above 80 it grows by 2 up to 30; below -80 it
     * falls by 2 while above -15. At roll 0 on a straight, camOffset.z keeps its last value.
     */
    private void updateRoll() {
        int diff = recentSamples[0] - recentSamples[1];
        int step = 2;
        if (-80 <= diff && diff <= 80) {
            if (rotation.z != 0) {
                if (rotation.z > 0) {
                    camOffset.z = rotation.z - step;
                } else {
                    camOffset.z = rotation.z + step;
                }
            }
        } else if (diff > 80) {
            if (rotation.z < 15 * step) {
                camOffset.z = rotation.z + step;
            } else {
                camOffset.z = rotation.z;
            }
        } else if (rotation.z > -15) {
            camOffset.z = rotation.z - step;
        } else {
            camOffset.z = rotation.z;
        }
    }

    /**
     * Turns the lateral offset dz into laneOffset, the per-tick side step used by moveCar. Outside
     * the steering bounds it pushes back in one step, aims at 90 percent of the bound, commits to
     * that side and brakes unless waiting. Example: steerMax 80 and dz 85 give laneOffset 80 - 85
     * - 1 = -6 and targetLane 72.
     */
    private void steerToward(int dz) {
        int dir = 0;
        // A commitment lasts only while the road turns the same way it points.
        if (turnDir == 0 || turnDir != steerState2) {
            steerState2 = 0;
        }
        if (dz > steerMax) {
            dir = 1;
        } else if (dz < steerMin) {
            dir = -1;
        }
        if (dir == 1) {
            laneOffset = steerMax - dz - 1;
            targetLane = steerMax * 9 / 10;
            steerState2 = dir;
            if (behavior != -2) {
                behavior = 4;
            }
        } else if (dir == -1) {
            laneOffset = steerMin - dz + 1;
            targetLane = steerMin * 9 / 10;
            steerState2 = dir;
            if (behavior != -2) {
                behavior = 4;
            }
        }
        // A car in any phase other than free keeps some commitment, defaulting to 1.
        if (phase2 != -1 && steerState2 == 0) {
            steerState2 = 1;
        }
        if (phase2 >= -1) {
            if (steerSmooth == 1) {
                if (dz > 70) {
                    laneOffset = -4;
                } else if (dz < -70) {
                    laneOffset = 4;
                }
            }
            // Free or passing cars ramp laneOffset by one per tick: an error beyond 4 builds it up
            // to ±3, an error of exactly ±4 settles it at ±2 or ±3, and within ±3 the step is the
            // sign of the error. Example: error 10 from laneOffset 0 gives 1, 2, 3 over three
            // ticks.
            if (dir == 0) {
                int err = targetLane - dz;
                if (err > 4) {
                    if (laneOffset < 3) {
                        laneOffset++;
                    }
                } else if (err < -4) {
                    if (laneOffset > -3) {
                        laneOffset--;
                    }
                } else if (err > 3) {
                    if (laneOffset < 2) {
                        laneOffset++;
                    } else if (laneOffset > 3) {
                        laneOffset--;
                    }
                } else if (err < -3) {
                    if (laneOffset > -2) {
                        laneOffset--;
                    } else if (laneOffset < -3) {
                        laneOffset++;
                    }
                } else if (err == 0) {
                    laneOffset = 0;
                } else if (err > 0) {
                    laneOffset = 1;
                } else if (err < 0) {
                    laneOffset = -1;
                }
            }
        } else if (phase2 == -2) {
            int err = targetLane - dz;
            if (err == 0) {
                laneOffset = 0;
            } else if (err > 0) {
                laneOffset = 1;
            } else if (err < 0) {
                laneOffset = -1;
            }
        } else if (phase2 == -3) {
            laneOffset = 0;
            if (behavior == -2) {
                if (phaseMode == 2) {
                    int err = steerMin - dz;
                    if (err == 0) {
                        laneOffset = 0;
                    } else if (err > 0) {
                        laneOffset = 1;
                    } else if (err < 0) {
                        laneOffset = -1;
                    }
                }
            }
        }
    }

    /**
     * Wraps the spin into -2048 to 2047 and decays it to 12/13 each tick; 130 becomes 120 then
     * 110, and integer division brings small values to 0.
     */
    private void decayAngularVel() {
        if (angularVel >= 2048) {
            angularVel -= 4096;
        } else if (angularVel < -2048) {
            angularVel += 4096;
        }
        angularVel = angularVel * 12 / 13;
    }

    /**
     * Crash recovery while hitFlag is 1. Each of up to 20 ticks sheds 2 percent of speed and spins
     * by the base step times the remaining timer, so early ticks spin hardest: a wide track at
     * timer 20 spins by 60. After the timer reaches 0, the next call clears hitFlag, rearms the
     * timer and adds one base step. Spin direction follows turnDir, or on a straight whether
     * playerZ exceeds the player's; any pass is abandoned.
     */
    private void applyRecovery() {
        int step;
        if (isWideTrack) {
            step = 3;
        } else {
            step = 2;
        }
        if (recoverTimer >= 1) {
            velocity -= velocity / 50;
            step *= recoverTimer;
            recoverTimer--;
        } else {
            hitFlag = 0;
            recoverTimer = 20;
        }
        if (turnDir == -1) {
            angularVel += step;
        } else if (turnDir == 1) {
            angularVel -= step;
        } else {
            if (playerZ > RaceSession.instance.playerZ) {
                angularVel += step;
            } else {
                angularVel -= step;
            }
        }
        if (phase2 >= 0) {
            phase2 = -1;
        }
    }

    /**
     * Moves the car one frame: steps forward along heading3, projects onto the track for the
     * lateral offset, lets steerToward pick laneOffset and shifts sideways across the road heading
     * camOffset.y. It then applies jump height and landing shake, copies the result into position
     * and rotation and updates playerX and playerZ; prevPos keeps the old playerX for the next
     * findNearest.
     */
    private void moveCar() {
        // In the air the car loses brakeForce / 3 of speed per frame, -10 with brakeForce -30.
        if (airborne) {
            velocity += brakeForce / 3;
        }
        renderOffset.x = velocity * TrigMath.sin(heading3) / 256 / 256;
        renderOffset.z = velocity * TrigMath.cos(heading3) / 256 / 256;
        tmpPos.x = position.x + renderOffset.x;
        tmpPos.z = position.z + renderOffset.z;
        tmpVec.y = heading3;
        track.findNearest(tmpPos, tmpVec, prevPos, sweepResult);
        int offX = sweepResult.offsetX;
        int offY = sweepResult.offsetY;
        steerToward(offY);
        renderOffset.x += TrigMath.cos(camOffset.y) * laneOffset * 2 / 4096;
        renderOffset.z -= TrigMath.sin(camOffset.y) * laneOffset * 2 / 4096;
        tmpPos.x = position.x + renderOffset.x;
        tmpPos.z = position.z + renderOffset.z;
        int baseY = tmpPos.y - 8;
        // jumpVel starts negative and grows by 10 per frame, and y moves by jumpVel / 8. Landing
        // happens only once jumpVel is positive and the computed y passes baseY; the frames spent
        // in the air, times 8, set the landing shake size.
        if (airborne) {
            jumpTicks++;
            tmpPos.y = position.y + jumpVel / 8;
            jumpVel += 10;
            if (jumpVel > 0) {
                if (baseY < tmpPos.y) {
                    airborne = false;
                    jumpHeight = jumpTicks * 8;
                    landingTimer = 20;
                }
            }
        }
        // Landing shake: lift fades with the 20-frame timer and a sine whose argument sweeps 3 ×
        // 4096 over those frames adds the wobble. Example: 16 frames aloft gives jumpHeight 128,
        // so lift starts at 20 * 128 / 128 = 20.
        if (landingTimer != 0) {
            int lift = landingTimer * jumpHeight / 128;
            int bounce = TrigMath.sin(landingTimer * 3 * 4096 / 20) * lift / 2048;
            tmpVec.x += lift + bounce;
            landingTimer--;
        }
        if (airborne) {
            phase = baseY;
        } else {
            tmpPos.y = baseY;
            phase = baseY;
        }
        position.copyFrom(tmpPos);
        rotation.copyFrom(tmpVec);
        // During the start phase the spin is left out of the heading.
        if (phase2 != -3) {
            rotation.y = camOffset.y + angularVel;
        } else {
            rotation.y = camOffset.y;
        }
        rotation.z = camOffset.z;
        // Wheel animation frame advances by speed and wraps at 0x1000; bit 0x1000 marks speeds
        // above 800.
        wheelPhase.frame = wheelPhase.frame + velocity & 0xFFF;
        if (velocity > 800) {
            wheelPhase.frame |= 0x1000;
        }
        prevPos = playerX;
        // playerZ includes this frame's side step.
        playerX = track.wrapAngle(offX);
        playerZ = offY + laneOffset;
    }

    /**
     * Returns a jump spot number when the car is at least 1344 fast and its segment base matches
     * one of the level's listed positions exactly, else 0. Spot 1 exists on levels 1-2 and spots
     * 2-4 from level 3; the number minus 1 indexes jumpDivisors.
     */
    private int detectJumpSpot() {
        if (velocity < 1344) {
            return 0;
        }
        int base = track.segmentBase(playerX);
        if (RaceState.level < 3) {
            if (base == 0x7900) {
                return 1;
            }
        } else {
            if (base == 0xE900) {
                return 2;
            }
            if (base == 0x7700) {
                return 3;
            }
            if (base == 0x5D00) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * While airborne, pitch is jumpBase plus jumpVel; since jumpBase is the launch pitch minus the
     * launch jumpVel, pitch starts unchanged and then shifts by 10 per frame. A new jump can start
     * only on the ground after the landing shake ends.
     */
    private void updateJump() {
        if (airborne) {
            rotation.x = jumpBase + jumpVel;
        } else {
            int jump;
            if (!airborne && landingTimer == 0) {
                if ((jump = detectJumpSpot()) != 0) {
                    airborne = true;
                    // Launch speed is capped at 1400 before dividing by the spot's entry in
                    // jumpDivisors (spot 1 uses entry 0). For example, velocity 1500 at spot 1 gives
                    // -(1400/32)*2/3 = -(43*2)/3 = -28. The result is negative, so the car rises
                    // until jumpVel passes zero.
                    jumpVel = -((velocity > 1400 ? 1400 : velocity) / jumpDivisors[jump - 1]) * 2 / 3;
                    jumpBase = rotation.x - jumpVel;
                    jumpTicks = 0;
                }
            }
        }
    }

    /**
     * Runs one frame for a racer. Inactive cars clear hit state and knockback and drop out of the
     * behind count. Active ones update laps and standing, then move by physicsMode; full mode runs
     * sampleTrack, chooseTargets, updateState, sampleHeading, updateSpeed, updateRoll and moveCar
     * in that order, each reading what the earlier ones set, followed by spin decay and jumps or
     * crash recovery.
     */
    private void tick() {
        if (active == 0) {
            hitFlag = 0;
            steer.z = steer.y = steer.x = 0;
            isBehind = 0;
            return;
        }
        setSurfaceMode();
        // boosting is true for every controlType except 0.
        if (controlType == 0) {
            boosting = false;
        } else {
            boosting = true;
        }
        // A lap counts only when one frame takes the car from segment base 0x2800 to 0x2700,
        // crossing the start line in race direction.
        if (track.segmentBase(playerX) == 0x2700) {
            if (track.segmentBase(prevPos) == 0x2800) {
                lapCount++;
            }
        }
        // Standing against the player is updated only before race phase 4.
        if (RaceState.phase < 4) {
            updateBehind();
        }
        // Level 4 racers keep the physicsMode set at spawn.
        if (RaceState.level != 4) {
            updateSpeedMode();
        }
        switch (physicsMode) {
        // Cheap movement for distant cars: frozen before race phase 2, then default behavior,
        // gaining speedDelta per frame up to 80 percent of maxSpeed and moving along the
        // half-segment-shifted heading with no steering, speed control or jumps; the lateral
        // offset comes straight from findNearest.
        case 0: {
            if (RaceState.phase < 2) {
                velocity = 0;
            } else {
                behavior = 0;
                if (velocity < maxSpeed * 8 / 10) {
                    velocity += speedDelta;
                }
            }
            if (phase2 == -3) {
                alignToLane();
            }
            sampleTrack();
            chooseTargets();
            computeHeadingAt(playerX & 0xFF);
            position.x += velocity * TrigMath.sin(heading3) / 256 / 256;
            position.z += velocity * TrigMath.cos(heading3) / 256 / 256;
            track.findNearest(position, rotation, prevPos, sweepResult);
            int offX = sweepResult.offsetX;
            int offY = sweepResult.offsetY;
            rotation.y = heading3;
            prevPos = playerX;
            playerX = track.wrapAngle(offX);
            playerZ = offY;
            break;
        }
        case 1:
            updateBoost();
            if (phase2 == -3 && controlType != 2) {
                alignToLane();
            }
            sampleTrack();
            chooseTargets();
            if (controlType == 2) {
                updateAiPhase();
            }
            updateState();
            sampleHeading();
            // Speed changes only from race phase 2 on.
            if (RaceState.phase >= 2) {
                updateSpeed();
            }
            updateRoll();
            moveCar();
            if (hitFlag == 0) {
                if (angularVel != 0) {
                    decayAngularVel();
                }
                updateJump();
            } else if (hitFlag == 1) {
                applyRecovery();
                if (phase2 != -3) {
                    tmpPos.x = position.x + steer.x / 256;
                    tmpPos.z = position.z + steer.z / 256;
                    tmpPos.y = position.y + steer.y / 256 / 8;
                    tmpVec.y = rotation.y + angularVel;
                } else {
                    tmpPos.x = position.x;
                    tmpPos.z = position.z;
                    tmpVec.y = rotation.y;
                }
                steer.scale(3, 4);
                track.findNearest(tmpPos, tmpVec, prevPos, sweepResult);
                int offY = sweepResult.offsetY;
                int lateral;
                if (offY <= steerMax && offY >= steerMin) {
                    lateral = laneShift;
                } else {
                    steerToward(offY);
                    lateral = laneOffset;
                }
                tmpPos.x += TrigMath.cos(tmpVec.y) * lateral * 2 / 4096;
                tmpPos.z -= TrigMath.sin(tmpVec.y) * lateral * 2 / 4096;
                position.copyFrom(tmpPos);
                // Each recovery frame also reduces y by 12 and clears roll.
                position.y -= 12;
                phase = position.y;
                rotation.copyFrom(tmpVec);
                rotation.z = 0;
                wheelPhase.frame = wheelPhase.frame + velocity & 0xFFF;
                if (velocity > 800) {
                    wheelPhase.frame |= 0x1000;
                }
            }
            // cooldown is checked only before race phase 4.
            if (RaceState.phase < 4) {
                maybeResetCooldown();
            }
            break;
        default:
            isBehind = 0;
            break;
        }
    }

    /**
     * Updates the per-frame leader bests and returns true when this racer beats them: more laps
     * win, and on equal laps the smaller position wins. Positions below the line at 0x2800 gain a
     * lap length because they belong to the lap just started; on level 1 a car at 0x2700 counts as
     * 0x12700 and trails a same-lap car at 0x3000.
     */
    private boolean checkBestPosition() {
        boolean changed = false;
        if (bestProgress < lapCount) {
            bestProgress = lapCount;
            if (playerX < 0x2800) {
                if (RaceState.level > 2) {
                    bestPosition = playerX + 0x17000;
                } else {
                    bestPosition = playerX + 0x10000;
                }
            } else {
                bestPosition = playerX;
            }
            changed = true;
        } else if (bestProgress == lapCount) {
            int pos = playerX;
            if (pos < 0x2800) {
                if (RaceState.level > 2) {
                    pos += 0x17000;
                } else {
                    pos += 0x10000;
                }
            }
            if (pos < bestPosition) {
                bestPosition = pos;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Per-frame driver. Resets the leader bests, refreshes slot 11 from the player and the
     * player's progress, then ticks racers 0-10 in slot order. Before race phase 4 it counts
     * racers behind the player and tracks the leader; leader ends as the last racer waiting in
     * behavior -2.
     */
    public static void updateAll() {
        int count = 0;
        int idx = -1;
        leader = null;
        bestProgress = -1;
        bestPosition = 0x20000;
        // Sync player state into racer[11] for AI tracking
        racers[11].active = 1;
        racers[11].playerZ = RaceSession.instance.playerZ;
        racers[11].playerX = RaceSession.instance.playerX;
        racers[11].velocity = RaceSession.instance.velocity;
        computePlayerProgress();

        for (int idx2 = 0; idx2 < 11; idx2++) {
            Racer racer = racers[idx2];
            // The tick runs first so isBehind and the bests reflect this frame's move.
            racer.tick();
            if (RaceState.phase < 4) {
                if (racer.isBehind == 1) {
                    count++;
                }
                if (racer.checkBestPosition()) {
                    idx = racer.index;
                }
            }
            if (racer.behavior == -2) {
                leader = racer;
            }
        }
        if (RaceState.phase < 4) {
            // rank becomes the number of starters minus the racers behind the player.
            RaceSession.instance.rank = RaceState.racerCount - count;
        }
    }

    /**
     * Clears the AI state for a new race. Stages 4-7 use wide-track handling. Grid racers 0-4
     * start on lap 0 in the starting behavior and later slots on lap 1 at default; the controlType
     * 2 car overrides this with sequence step 1, waiting, steerState2 and turnDir of -1 and lap 1.
     * velocity is zeroed here, so callers set any start speed afterwards.
     */
    private void resetAiState() {
        if (4 <= stage && stage <= 7) {
            isWideTrack = true;
        } else {
            isWideTrack = false;
        }
        recoverTimer = 20;
        turnDir = 0;
        followIndex = -1;
        isBehind = 0;
        behindIndex = -1;
        phase2 = -3;
        cooldown = -60;
        steerState2 = 0;
        airborne = false;
        steerSmooth = 0;
        phaseMode = 0;
        boostState = 0;
        targetLane = 0;
        if (index < 5) {
            lapCount = 0;
            behavior = -1;
        } else {
            lapCount = 1;
            behavior = 0;
        }
        if (controlType == 2) {
            phaseMode = 1;
            behavior = -2;
            steerState2 = -1;
            turnDir = -1;
            lapCount = 1;
        }
        stepCounter = 0;
        stepTotal = 0;
        angularVel = 0;
        jumpTicks = 0;
        landingTimer = 0;
        jumpBase = 0;
        jumpVel = 0;
        jumpHeight = 0;
        landingTimer = 0;
        recentSamples[3] = recentSamples[2] = recentSamples[1] = recentSamples[0] = 0;
        aheadDistance = 0;
        startFrame = 0;
        relativeDist = 0;
        velocity = 0;
        prevMarker = 0;
    }

    /**
     * Places a racer for a race from the start tables or the player's state, resets its AI,
     * projects it onto the track and loads its speed row; slot becomes both stage and trackIndex.
     * setSurfaceMode comes after the lapCount assignment in every branch because the track mode
     * depends on lapCount, and findNearest then replaces the table track position with the
     * projected one.
     */
    private void spawn(int slot) {
        stage = slot;
        trackIndex = slot;
        hitFlag = 0;
        steer.x = steer.y = steer.z = 0;
        switch (controlType) {
        // The random car takes its startPosC row and starts on lap 1 in full simulation.
        case 3:
            physicsMode = 1;
            trackIndex = slot;
            position.x = startPosC[index][0];
            position.y = startPosC[index][2];
            position.z = startPosC[index][1];
            rotation.x = 0;
            rotation.y = 0x400;
            rotation.z = 0;
            playerX = startPosC[index][3];
            prevPos = startPosC[index][3];
            resetAiState();
            lapCount = 1;
            setSurfaceMode();
            track.findNearest(position, rotation, prevPos, sweepResult);
            playerX = sweepResult.offsetX;
            playerZ = sweepResult.offsetY;
            break;
        // Copying the player: starts at track position 0x1000 with lateral offset 0, and sets both
        // this car's and the player's speed to 800.
        case 4:
            physicsMode = 1;
            resetAiState();
            lapCount = 1;
            playerX = 0x1000;
            prevPos = 0x1000;
            playerZ = 0;
            track.fillSegmentState(playerX, playerZ, position, rotation);
            setSurfaceMode();
            RaceSession.instance.velocity = 800;
            RaceSession.instance.playerZ = 0;
            velocity = RaceSession.instance.velocity;
            break;
        // Regular racers use startPosA on levels 1-2 and startPosB by index otherwise, with row 11
        // for the controlType 2 car; the y column is subtracted from the current y.
        default:
            physicsMode = 1;
            if (RaceState.level < 3) {
                position.x = startPosA[index][0];
                position.z = startPosA[index][1];
                position.y -= startPosA[index][2];
                playerX = startPosA[index][3];
                prevPos = startPosA[index][3];
            } else if (controlType != 2) {
                position.x = startPosB[index][0];
                position.z = startPosB[index][1];
                position.y -= startPosB[index][2];
                playerX = startPosB[index][3];
                prevPos = startPosB[index][3];
            } else {
                position.x = startPosB[11][0];
                position.z = startPosB[11][1];
                position.y -= startPosB[11][2];
                playerX = startPosB[11][3];
                prevPos = startPosB[11][3];
            }
            rotation.x = 0;
            rotation.y = 0x4B0;
            rotation.z = 0;
            renderOffset.z = renderOffset.y = renderOffset.x = 0;
            camOffset.z = camOffset.y = camOffset.x = 0;
            heading3 = rotation.y;
            laneOffset = 0;
            resetAiState();
            setSurfaceMode();
            track.findNearest(position, rotation, prevPos, sweepResult);
            playerX = sweepResult.offsetX;
            playerZ = sweepResult.offsetY;
            // Slot 0 becomes the controlType 1 racer unless it is the bonus rival; loadTrackParams
            // then applies its 5 percent cut.
            if (controlType != 2 && index == 0) {
                controlType = 1;
            }
            break;
        }
        loadTrackParams();
    }

    /**
     * Copies the trackIndex row of the level's table into the speed fields, scaling top, cruise
     * and sprint speeds by 8. It needs active and controlType already set, which startRace does
     * before calling spawn.
     */
    private void loadTrackParams() {
        int slotTrack = trackIndex;
        int[][] table = getTrackTable();
        switch (controlType) {
        case 3:
        case 4:
            if (slotTrack == 12) {
                slotTrack = 0;
            }
            maxSpeed = table[slotTrack][0] * 8;
            accel = table[slotTrack][1];
            brakeForce = table[slotTrack][2];
            speedDelta = table[slotTrack][3];
            cruiseSpeed = table[slotTrack][4] * 8;
            sprintSpeed = table[slotTrack][5] * 8;
            break;
        default:
            if (slotTrack == 12) {
                slotTrack = 0;
            }
            maxSpeed = table[slotTrack][0] * 8;
            // Active controlType 0 racers whose index matches randomSeed modulo 3 get 4 percent
            // more top speed, so 1280 becomes 1331; other control types lose 5 percent, 1280
            // becoming 1216, until course 4 is won.
            if (active == 1) {
                int bonus = 0;
                if (index % 3 == randomSeed % 3) {
                    bonus = 4;
                }
                if (controlType == 0) {
                    maxSpeed += maxSpeed * bonus / 100;
                } else {
                    if (!RaceState.course4Won) {
                        maxSpeed = maxSpeed * 95 / 100;
                    }
                }
            }
            accel = table[slotTrack][1];
            brakeForce = table[slotTrack][2];
            speedDelta = table[slotTrack][3];
            cruiseSpeed = table[slotTrack][4] * 8;
            sprintSpeed = table[slotTrack][5] * 8;
            break;
        }
    }

    /**
     * Deactivates the slot, zeroes its speeds and lap count, parks playerX at a fixed value and
     * sets physicsMode to -1, which tick treats as neither movement mode.
     */
    private void reset() {
        active = 0;
        physicsMode = -1;
        rotation.z = rotation.y = rotation.x = 0;
        playerX = 0x23BA;
        isBehind = 0;
        lapCount = 0;
        sprintSpeed = cruiseSpeed = speedDelta = brakeForce = accel = maxSpeed = 0;
    }

    /**
     * Starts a race in one of three setups: modes 0 and 3 fill slots from the level's trackPlan
     * row, mode 1 places one weighted random car, and mode 2 turns the player's car into racer 0.
     * Slots 0-10 are reset first; slot 11 is left for updateAll to fill.
     */
    public static void startRace(int mode) {
        fastMode = RaceState.fastMode;
        randomSeed = TrigMath.randomInt();
        for (int idx = 0; idx < 11; idx++) {
            racers[idx].reset();
        }
        int bonusFlag;
        if (RaceState.level == 4 && RaceState.course4Won) {
            bonusFlag = 1;
        } else {
            bonusFlag = 0;
        }
        switch (mode) {
        case 0:
        case 3:
            // count includes only slots that were actually spawned.
            int[] plan = trackPlan[RaceState.level - 1];
            int count = 0;
            for (int idx = 0; idx < 11; idx++) {
                if (plan[idx] != -1) {
                    Racer racer = racers[idx];
                    int id = plan[idx];
                    // With course 4 won on level 4, every planned slot becomes the bonus rival id
                    // 12; a planned id equal to the player's stage is replaced by 0, except id 12.
                    if (RaceState.level == 4 && bonusFlag != 0) {
                        id = 0x0C;
                    }
                    if (id == RaceSession.instance.stage) {
                        if (id != 0x0C) {
                            id = 0;
                        }
                    }
                    switch (id) {
                    // Id 12 without the bonus flag leaves the slot inactive and uncounted.
                    case 0x0C:
                        if (bonusFlag == 0) {
                            break;
                        }
                        racer.active = 1;
                        racer.controlType = 2;
                        count++;
                        racer.spawn(id);
                        break;
                    default:
                        racer.active = 1;
                        racer.controlType = 0;
                        count++;
                        racer.spawn(id);
                        break;
                    }
                }
            }
            // racerCount counts the spawned AI racers plus the player.
            RaceSession.instance.rank = RaceState.racerCount = count + 1;
            break;
        case 1:
            // Mode 1 forces level 2 before spawning.
            RaceState.level = 2;
            int slot = 2;
            int total = 0;
            // The weights sum to 80 (16 + 15 + 8 + 8 + eight 4s + 1). Example: roll 35 passes 16
            // (19 left) and 15 (4 left), then 4 < 8 picks entry 2.
            for (int w = 0; w < carWeights.length - 1; w++) {
                total += carWeights[w];
            }
            // A weighted car pick: each weight is the chance share of its entry in carIds.
            // The -1 only ends the table and is not counted.
            int roll = TrigMath.randomInt() % total;
            for (int j = 0; j < carWeights.length; j++) {
                if (roll < carWeights[j]) {
                    slot = SettingsScreen.carIds[j];
                    break;
                } else {
                    roll -= carWeights[j];
                }
            }
            racers[0].active = 1;
            racers[0].controlType = 3;
            racers[0].spawn(slot);
            break;
        case 2:
            racers[0].active = 1;
            racers[0].controlType = 4;
            racers[0].spawn(RaceSession.instance.stage);
            // copyFrom runs after spawn, so whatever it copies from the player replaces spawn's
            // values; the player's session is then switched off and its stage cleared before the
            // meshes are rebuilt.
            racers[0].copyFrom(RaceSession.instance);
            RaceSession.instance.active = 0;
            RaceSession.instance.stage = -1;
            SceneRenderer.rebuildSlotMeshes();
            break;
        }
    }

    /**
     * Levels 1-4 map to the easy, normal, hard and extra tables; any other level returns null,
     * which loadTrackParams then dereferences.
     */
    private static int[][] getTrackTable() {
        int[][] table = null;
        switch (RaceState.level) {
        case 1:
            table = difficultyEasy;
            break;
        case 2:
            table = difficultyNormal;
            break;
        case 3:
            table = difficultyHard;
            break;
        case 4:
            table = difficultyExtra;
            break;
        }
        return table;
    }

    /**
     * Fills all 12 slots, keeping existing objects, and gives each its index and a resetState
     * call; startRace and updateAll read the slots without null checks, so this must run first.
     */
    public static void initRacers() {
        for (int i = 0; i < 12; i++) {
            if (racers[i] == null) {
                racers[i] = new Racer();
            }
            racers[i].index = i;
            racers[i].resetState();
        }
    }

    /**
     * Empties all 12 slots; initRacers must run again before any race code reads them.
     */
    public static void clearRacers() {
        for (int i = 0; i < 12; i++) {
            racers[i] = null;
        }
    }

}
