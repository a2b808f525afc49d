// 车辆物理和赛道
class RaceSession extends RaceScene {
    // 静态实例
    public static RaceSession instance = null;

    // 物理参数
    public int[][] levelTable = new int[7][5];  // 每档参数表 [档位][0..4]
    /**
     * Movement for this tick: stepPhysics adds velocity2 / 256 to position to form the candidate
     * wheelPos, and each physics state rebuilds it from velocity and heading2.
     */
    public Vector3 velocity2 = new Vector3();  // 速度向量
    /**
     * Only y is used; it builds in steps of 0x500 and is multiplied by engineRpm into cameraAngle
     * each tick.
     */
    private Vector3 steering = new Vector3();  // 转向输入

    /**
     * Set from TrackConstants.gearboxSetting in startRace; it also chooses which rpmTable row
     * seeds baseDistance.
     */
    public boolean manualGears;  // 为真时按键手动换挡

    /**
     * Indexes levelTable, so a shift changes the torque factor and the rpm curve on the same tick.
     */
    public int gear;  // 档位 1-6
    private int rpm;  // 发动机转速 0-15000
    private int ticks;
    private int lapTicks;
    /**
     * momentum must exceed this for updateGrounded to enter the slide state; startRace sets it to
     * 14000 * tuning[2] / 1000.
     */
    private int brakeThreshold;
    /**
     * Per-mille value from tuning[3]: it scales the grounded engineRpm target and, below 1000,
     * raises the yaw kick when a slide starts.
     */
    private int grip;
    /**
     * Set in startRace; it scales levelTable[i][0], and in a slide, speed below half of it drains
     * momentum.
     */
    private int baseDistance;
    /**
     * Push along the body yaw, recomputed from torque in updateDrive and then combined with
     * velocity in updateEngine.
     */
    public int engineForce;  // 车辆动力
    /**
     * Direction of travel. It can differ from rotation.y, and the gap between them drives slides,
     * drag and engine force.
     */
    public int heading2; // 车辆航向
    /**
     * Steering adds to this angle in stepPhysics, and three of the four physics states turn
     * rotation.y 20% of the way toward it each tick. The slide state instead copies rotation.y
     * into it.
     */
    public int cameraAngle;  // 摄像机角度
    /**
     * Reset to rpm * levels[0] at the end of every updateDrive. Collisions, computeLaunchSpin and
     * slide exit change it in between, and the next forceDiff measures that change.
     */
    private int torque;  // 有效扭矩
    /**
     * Changes of state: updateGrounded goes 0 to 1, updateSlide goes 1 to 2, recovery goes 2 to 0,
     * the spin state goes 3 to 0, and startRace sets 3.
     */
    public int physicsState;  // 物理分支:0=接地,1=飘移,2=飘移恢复,3=空转
    /**
     * While true, the state machines see no input, steering shrinks, engineForce is cut and
     * jumpPitch drives height. Landing clears it.
     */
    public boolean jumping;
    /**
     * Counts up on every airborne tick; landing turns it into penaltyCounter = impact / 3.
     */
    public int impact;  // 计时器
    /**
     * Climbs by 12 per airborne tick and sets the height offset jumpPitch / 8 above position.y.
     */
    public int jumpPitch;
    public int countdown;
    /**
     * Driven by throttle: it goes 0 to 1 above 132, then 1 to 2 on the next tick, and back to 0
     * below 124. So state 1 lasts exactly one tick per press.
     */
    private int turnState;  // 状态:0=无,1=按下,2=保持
    /**
     * Same three-state edge detector as turnState, driven by brake.
     */
    private int driftState;  // 状态:0=无,1=按下,2=保持
    /**
     * Either 0 or 256 from keys, and zeroed when input is disabled.
     */
    public int throttle;
    public int brake;
    public int rank;
    /**
     * -1 until a finished lap beats the stored record for the level; it then holds that lap's
     * index.
     */
    public int bestLap;  // 最佳圈
    /**
     * Passed to findNearest and paired with playerX's segment to tell which way the car crossed
     * the lap, checkpoint and secondary lines.
     */
    public int trackPosAhead;
    /**
     * 0 until the lap line is first crossed; lap n is stored at lapTimes[n - 1].
     */
    public int lapIndex;  // 圈数计数
    /**
     * Counts crossings of the lap line the wrong way. Each one must be undone by a forward
     * crossing before a lap counts again.
     */
    public int penaltyTimer;
    /**
     * Same backward-crossing counter as penaltyTimer, for the checkpoint line.
     */
    public int leftCount;
    /**
     * Same backward-crossing counter as penaltyTimer, for the secondary line.
     */
    public int rightCount;
    public int[] lapTimes = new int[5];  // 每圈的帧计数
    public int[] lapScores = new int[5]; // 每圈的分数
    private int startDelay;
    /**
     * Each tick it stays positive adds 200 + 20 * penaltyCounter to rpm drag and then counts down
     * once. Example: 10 costs 400 rpm now and 380 next tick.
     */
    private int penaltyCounter;  // 惩罚点
    /**
     * Visual lean that updateSteering copies into rotation.z; it grows by 6 per held tick and
     * decays by 7/8.
     */
    public int steerAngle;
    /**
     * Set by computeLaunchSpin and drained in the spin state. Its low five bits also add rpm drag
     * in phase 2.
     */
    private int spinTimer;
    /**
     * Random height jitter added to position.y while the spin state runs.
     */
    private int vibration;
    private int stuckTicks;
    /**
     * Slide budget: a slide starts only when this exceeds brakeThreshold and goes on while it
     * stays positive. A collision takes 5000 from it.
     */
    private int momentum;
    public int pitchTrim;
    public int tiltPitch;
    public int jumpPitchDelta;
    public int wobblePitch;
    public int jumpBasePitch;
    public int bumpShake;
    public int bumpScale;
    public int liftTotal;
    private int averageRpm;  // 平均转速
    /**
     * 256 while input is disabled, 0 at the start of a race.
     */
    public int drag;
    /**
     * Angle between body and heading folded to 0..1024. It widens steering in a slide and adds up
     * to 4 rpm drag.
     */
    private int curvature;
    private int spinEnergy;
    private int cameraDistance;  // 摄像机距离
    private int cameraTarget;  // 摄像机目标距离
    /**
     * Adds up only the ticks where torque exceeds rpm * levels[0], and feeds cameraTarget after
     * division by 32768.
     */
    private int slipAngle;
    /**
     * Smoothed steering gain, separate from rpm: each tick it moves halfway to a target that
     * throttle lowers and brake raises.
     */
    private int engineRpm = 0;
    /**
     * Ticks since the slide began; it paces the slide sound effect.
     */
    private int frameCounter;

    // 飘移状态
    private int yawRate;  // 飘移偏航率(累积)
    private int prevHeading;  // 飘移前一车头角度
    /**
     * Part of the speed moved off the new heading when a slide ends, pushed along prevHeading and
     * decaying by 1/32 per tick.
     */
    private int driftPower;
    /**
     * Angle from the new heading back to the body at slide exit. Recovery moves the car along
     * heading2 + driftAngle while it decays.
     */
    private int driftAngle;
    /**
     * Picks whether steerTowardTrack aims 384 behind or ahead of playerX.
     */
    private boolean reverse;       // 飘移反向标志

    // 飘移控制器子系统
    private DriftController effects;
    private Vector3 trailPos = new Vector3();

    /**
     * Aim point on the track computed by steerTowardTrack.
     */
    private Vector3 frontPos = new Vector3();
    /**
     * Candidate next position. It is adopted into position only when nothing blocks the move.
     */
    private Vector3 wheelPos = new Vector3();
    /**
     * Candidate rotation starting from a copy of rotation; rotation.x takes its x when the move is
     * accepted.
     */
    private Vector3 renderPos = new Vector3();
    /**
     * Output of findNearest: offsetX becomes the segment index and offsetY the offset stored in
     * playerZ.
     */
    private Offset2D hitInfo = new Offset2D();

    // [手动换挡][等级]
    private static final int[][] rpmTable = {
        {145, 182, 182, 200},
        {149, 186, 186, 204}
    };

    // [0-6]
    private static final int[] gearRatios = {
        0, 80, 80, 55, 40, 30, 22
    };

    // [0-6]
    private static final int[] torqueCurve = {
        4000, 800, 300, 90, 80, 70, 50
    };

    // [0-6]
    private static final int[] brakeCurve = {
        4000, 600, 100, 50, 20, 10, 4
    };

    // 时间奖励表 [等级][类型]
    private static final int[][] timeBonusTable = {
        {60, 52, 40,  0, 90, 50},
        {60, 37, 29,  0, 90, 50},
        {60, 37, 32, 26, 96, 83},
        {60, 33, 27, 23, 90, 73}
    };
    //
    // 构造函数
    //
    RaceSession() {
        // 创建飘移特效控制器
        effects = new DriftController(this);
    }

    //
    // 重置
    //
    public void resetState() {
        super.resetState();
    }

    //
    // 计算起步空转
    //
    public void computeLaunchSpin() {
        // The excess over 7500 costs six times as much as the shortfall below it, and only the
        // fast side halves torque. Example: averageRpm 8000 gives spinTimer 4000, while 7000 gives
        // 1500.
        int excess = averageRpm - 7500;
        int penalty;

        if (excess < 0) {
            penalty = -excess;
        } else {
            penalty = excess * 6;
            torque /= 2;
        }

        spinTimer = 1000 + penalty;
    }

    //
    // 更新引擎
    //
    private void updateEngine() {
        // Adds current motion along heading2 to the engine push along rotation.y as two vectors;
        // sumX and sumY give only the new direction.
        int sumX = velocity * TrigMath.sin(heading2) / 4
                 + engineForce * TrigMath.sin(rotation.y) * 4 / 4;
        int sumY = velocity * TrigMath.cos(heading2) / 4
                 + engineForce * TrigMath.cos(rotation.y) * 4 / 4;

        // 两个方向的点积
        int dot = TrigMath.sin(heading2) * TrigMath.sin(rotation.y)
                + TrigMath.cos(heading2) * TrigMath.cos(rotation.y);

        // 合成速度大小
        velocity = TrigMath.sqrt(velocity * velocity + engineForce * engineForce
                     + 2 * velocity * engineForce * (dot / 4096) / 4096) >> 6;

        // Same angle convention as steerTowardTrack; with engineForce 0 the sum points along
        // heading2, so the heading is unchanged.
        heading2 = 1024 - TrigMath.atan2(sumX, sumY);
    }

    //
    // updateGrounded
    //
    private void updateGrounded() {
        // The body closes 20% of its gap to cameraAngle each tick; a gap of 100 turns it by 20.
        rotation.y += RoadTrack.signedAngleDiff(rotation.y, cameraAngle) * 20 / 100;
        // Must run before the split below, because it replaces velocity and heading2.
        updateEngine();

        int sinA = TrigMath.sin(rotation.y);
        int cosA = TrigMath.cos(rotation.y);

        // 将速度分解为车身坐标
        velocity2.x = velocity * TrigMath.sin(heading2) / 256;
        velocity2.z = velocity * TrigMath.cos(heading2) / 256;

        // Splits the travel vector into parts across and along the body. Only the forward part is
        // kept below, so a grounded car moves along its body yaw.
        int lateral = (cosA * velocity2.x - sinA * velocity2.z) / 4096;
        int forward = (sinA * velocity2.x + cosA * velocity2.z) / 4096;

        // 转换回世界速度坐标
        velocity2.x = sinA * forward / 4096;
        velocity2.z = cosA * forward / 4096;

        if (turnState == 1) {
            // stuckTicks counts ticks of coasting without either input. A long coast multiplied by
            // speed can exceed brakeThreshold on the first tick of a new turn press and launch the
            // slide state.
            momentum = velocity * stuckTicks;
            stuckTicks = 0;
            // Both speed over 960 and momentum over brakeThreshold are needed to enter the slide.
            if (velocity > 960 && momentum > brakeThreshold) {
                physicsState = 1;
                // Grip at or above 1000 leaves the kick at 1000 per mille; grip 900 gives 1800,
                // nearly doubling the starting yaw.
                int boost = 1000 - (grip - 1000) * 8;
                if (boost < 1000) boost = 1000;
                yawRate = (-lateral * boost / 1000) * 2;
                // Compares the travel direction with the track, flipped in fast mode, so
                // steerTowardTrack aims the slide the right way.
                reverse = RaceState.fastMode ^ RoadTrack.current.isWrongWay(playerX, heading2);
                frameCounter = 0;
            }
        } else {
            // Unless throttle is held, the first tick of a brake press checks for a slide instead
            // of counting a coast tick.
            if (throttle >= 128 || driftState != 1) {
                if (throttle >= 128) {
                    stuckTicks = 0;
                } else {
                    stuckTicks++;
                }
            } else {
                // Momentum here is speed times sideways slip; velocity 1000 with lateral 640 gives
                // 10000.
                int absLateral = (lateral > 0) ? lateral : -lateral;
                momentum = velocity * absLateral / 64;
                stuckTicks = 0;
                if (velocity > 320 && momentum > brakeThreshold) {
                    physicsState = 1;
                    // Unlike the throttle path, the starting yaw is just the sideways slip with no
                    // grip boost.
                    yawRate = (-lateral * 100) / 100;
                    reverse = RaceState.fastMode ^ RoadTrack.current.isWrongWay(playerX, heading2);
                    frameCounter = 0;
                }
            }
        }
    }

    //
    // 前后采样平滑后的赛道方向
    //
    private int computeTrackOffset(int trackPos) {
        int roadYaw = RoadTrack.current.yawAt(trackPos);
        // Averages the road yaw 384 behind and 384 ahead, each half-blended with the local yaw, so
        // the aim direction does not jump at segment joins.
        return RoadTrack.current.lerpAngle(
            RoadTrack.current.lerpAngle(roadYaw, RoadTrack.current.yawAt(trackPos - 384), 128),
            RoadTrack.current.lerpAngle(roadYaw, RoadTrack.current.yawAt(trackPos + 384), 128),
            128);
    }

    //
    // steerTowardTrack
    //
    private void steerTowardTrack() {
        int trackPos = playerZ;
        // Aims 384 along the track on the side chosen by reverse, then shifts sideways by playerZ
        // * 2 across the smoothed road yaw.
        int side = (playerX + (reverse ? 384 : -384));
        RoadTrack.current.fillPosition(side, frontPos);
        int edge = computeTrackOffset(side);
        frontPos.x += TrigMath.cos(edge) * trackPos * 32 / 16 / 4096;
        frontPos.z -= TrigMath.sin(edge) * trackPos * 32 / 16 / 4096;
        // Direction from the car to the aim point, in the same convention updateEngine uses for
        // heading2.
        int turn = 1024 - TrigMath.atan2(frontPos.x - position.x, frontPos.z - position.z);
        // The heading turns only 20% of the way toward the aim point each tick, so the sliding
        // car bends gradually toward the track.
        heading2 += RoadTrack.signedAngleDiff(heading2, turn) * 2 / 10;
    }

    //
    // updateSlide
    //
    private void updateSlide() {

        // Uses the yaw rate from before this tick's changes; every drain below reads this older
        // value.
        int absYaw = yawRate >= 0 ? yawRate : -yawRate;
        if (RoadTrack.angleDistance(rotation.y, heading2) < 128 && absYaw < 2048) {
            // While the body is nearly aligned with the heading and spinning slowly, momentum
            // drains quickly. This ends aligned, weak slides early.
            momentum -= (2048 - absYaw) * 4000 / 256;
        }

        // 低速时更快消耗
        if (velocity < 400) {
            // Example: velocity 300 drains 10000 this tick.
            momentum -= (400 - velocity) * 100;
        }

        if (momentum > 0) {
            // Body-to-cameraAngle gap cut to 98%, then widened by curvature up to 1.5x. A gap of
            // 100 with curvature 1024 gives 147.
            int steerDelta = RoadTrack.signedAngleDiff(rotation.y, cameraAngle) * 98 / 100
                           * (2048 + curvature) / 2048;
            // yawRate += steerDelta << 4
            yawRate += steerDelta << 4;

            // Applies only once steering has decayed to near zero. Close to the heading the yaw
            // damps by 1/32 and is pulled back toward the heading; further away and spinning
            // slowly, it turns harder.
            if (steering.y < 128 && steering.y > -128) {
                if (RoadTrack.angleDistance(rotation.y, heading2) < 512) {
                    yawRate = yawRate * 31 / 32;
                    yawRate += RoadTrack.signedAngleDiff(rotation.y, heading2);
                } else if (absYaw < 2048) {
                    yawRate += steerDelta * 16 / 32;
                }
            }

            // clamp yawRate to +-13824
            if (yawRate > 13824) yawRate = 13824;
            if (yawRate < -13824) yawRate = -13824;

            // The clamp limits rotation to 13824 / 256 = 54 per tick.
            rotation.y += yawRate / 256;
            // Drains each tick: a flat 64, squared misalignment, low yaw (up to 216 at yawRate 0),
            // low speed, and 1024 when braking.
            momentum -= 64;
            int edgeDist = RoadTrack.angleDistance(rotation.y, heading2);
            momentum -= edgeDist * edgeDist * 8 / 128 / 4096;
            momentum -= (13824 - absYaw) * 2 * 2 / 256;
            if (velocity < baseDistance / 2) {
                momentum -= (baseDistance / 2 - velocity) / 8;
            }
            momentum -= brake * 4;
        } else {
            // With momentum spent, yaw decays by 1/16 per tick. The slide ends only on a tick
            // where the older yaw is below 4096.
            yawRate = yawRate * 15 / 16;
            if (absYaw < 4096) {
                // torque is set from speed, scaled from 100% in gear 1 down to 80% in gear 6, so
                // updateDrive's next forceDiff starts from it.
                torque = velocity * 10000 * (100 - (gear - 1) * 4) / 100;
                driftAngle = RoadTrack.signedAngleDiff(heading2, rotation.y);
                prevHeading = heading2;
                heading2 = rotation.y;
                // Folds to 0..1024, so a car facing nearly backwards counts like a small angle.
                int mag = (driftAngle > 0) ? driftAngle : -driftAngle;
                if (mag > 1024) {
                    mag = 2048 - mag;
                }
                int magSq = mag * mag;
                // driftPower = velocity * mag^2 / 2^20; mag 1024 moves all the speed into the
                // push.
                driftPower = velocity * magSq / 1048576;
                // Speed is split between the new heading and a push along prevHeading. Example:
                // mag 512 moves a quarter of velocity into driftPower.
                velocity = velocity * (1048576 - magSq) / 1048576;
                physicsState = 2;
            }
        }

        // Keeps cameraAngle on the body, so steering after the slide builds from the body angle.
        cameraAngle = rotation.y;
        // Must come before the force cut below, because it changes heading2, which edgeDist then
        // measures.
        steerTowardTrack();
        int edgeDist = RoadTrack.angleDistance(rotation.y, heading2);

        if (edgeDist > 1024) {
            // Past a quarter turn from the heading, force is halved and then partly restored
            // depending on yaw. Below that, force falls linearly and reaches half at 1024.
            engineForce = engineForce / 2 + (4 * engineForce * (13824 - absYaw)
                        * (edgeDist - 1024) / 1024 / 13824);
        } else {
            // Example: edgeDist 512 leaves 75% of engineForce.
            engineForce = engineForce * (2048 - edgeDist) / 2048;
        }

        // Saved and restored so updateEngine changes only speed here; steerTowardTrack sets the
        // direction.
        int savedHeading = heading2;
        updateEngine();
        heading2 = savedHeading;
        velocity2.x = velocity * TrigMath.sin(heading2) / 256;
        velocity2.z = velocity * TrigMath.cos(heading2) / 256;

        // TrackConstants.accelRate must not be zero, or this modulo throws.
        if (frameCounter % TrackConstants.accelRate == 0) {
            // frameCounter is zeroed on slide entry, so the effect plays on the first slide tick
            // and every accelRate ticks after.
            GameCanvas.playEffect(2);
        }
        frameCounter++;
    }

    //
    // updateSlideRecovery
    //
    private void updateSlideRecovery() {
        // Same 20% alignment toward cameraAngle as the grounded state.
        rotation.y += RoadTrack.signedAngleDiff(rotation.y, cameraAngle) * 20 / 100;
        updateEngine();

        int sinA = TrigMath.sin(rotation.y);
        int cosA = TrigMath.cos(rotation.y);

        // 速度 heading+drift_angle
        velocity2.x = velocity * TrigMath.sin(heading2 + driftAngle) / 256;
        velocity2.z = velocity * TrigMath.cos(heading2 + driftAngle) / 256;

        int lateral = (cosA * velocity2.x - sinA * velocity2.z) / 4096;
        int forward = (sinA * velocity2.x + cosA * velocity2.z) / 4096;

        // 前向分量加上飘移推力
        velocity2.x = sinA * forward / 4096;
        velocity2.z = cosA * forward / 4096;
        // The leftover slide push along prevHeading is added on top of the body-aligned forward
        // motion.
        velocity2.x += driftPower * TrigMath.sin(prevHeading) / 256;
        velocity2.z += driftPower * TrigMath.cos(prevHeading) / 256;

        // A fresh throttle or brake press resets the coast count, as in the grounded state.
        if (turnState == 1 || driftState == 1) {
            stuckTicks = 0;
        } else {
            if (throttle >= 128) {
                stuckTicks = 0;
            } else {
                stuckTicks++;
            }
        }

        // 飘移衰减
        driftPower = driftPower * 31 / 32;
        driftAngle = driftAngle * 31 / 32;
        // Java division truncates toward zero, so 1 * 31 / 32 and -1 * 31 / 32 are both 0. Both
        // values reach exactly 0 and hand back to the grounded state.
        if (driftPower == 0 && driftAngle == 0) {
            physicsState = 0;
        }
    }

    //
    // updateSpin
    //
    private void updateSpin() {
        // Same 20% alignment toward cameraAngle as the grounded state.
        rotation.y += RoadTrack.signedAngleDiff(rotation.y, cameraAngle) * 20 / 100;
        updateEngine();

        int sinA = TrigMath.sin(rotation.y);
        int cosA = TrigMath.cos(rotation.y);

        velocity2.x = velocity * TrigMath.sin(heading2) / 256;
        velocity2.z = velocity * TrigMath.cos(heading2) / 256;

        int lateral = (cosA * velocity2.x - sinA * velocity2.z) / 4096;
        int forward = (sinA * velocity2.x + cosA * velocity2.z) / 4096;
        // The spinning car moves only a quarter of its forward speed.
        velocity2.x = sinA * forward / 4096 / 4;
        velocity2.z = cosA * forward / 4096 / 4;

        // In the spin state, spinTimer is drained by brake plus 8 plus throttle. Once
        // it runs out, the state returns to grounded.
        if (spinTimer > 10) {
            spinTimer -= brake;
            int spin = 8 + throttle;
            spinTimer -= spin;
            if (spinTimer <= 0) {
                physicsState = 0;
            }
            // Random 0..3 scaled by spin / 256: full throttle (spin 264) gives up to 3, no
            // throttle (spin 8) gives 0.
            vibration = ((TrigMath.randomInt() & 3) * spin) >> 8;
        } else {
            // spinTimer is 0 after startRace, so without computeLaunchSpin the spin state ends on
            // its first tick.
            physicsState = 0;
            vibration = 0;
        }
    }

    //
    // updateSteering
    //
    private void updateSteering(int keys, int extra) {
        // Before phase 2 steering is forced to zero; in phase 4 the keys are ignored but current
        // values are kept.
        if (RaceState.phase < 2) {
            steering.y = 0;
            steerAngle = 0;
        } else if (RaceState.phase != 4) {
            // Key bit 2 is left and bit 1 is right.
            boolean left = (keys & 2) != 0;
            boolean right = (keys & 1) != 0;

            // 交换左右
            if (RaceState.swapSteering) {
                boolean t = left;
                left = right;
                right = t;
            }

            if (left) {
                // 左转向信号累积
                if (steering.y > 0) {
                    steering.y = 0;
                } else if (steering.y > -0x1000) {
                    steering.y -= 0x500;  // -1280
                }
                // With the 7/8 decay, holding left settles at -42: (-42 - 6) * 7 / 8 = -42.
                steerAngle -= 6;
            } else if (right) {
                // 右转向信号累积
                if (steering.y < 0) {
                    steering.y = 0;
                } else if (steering.y < 0x1000) {
                    steering.y += 0x500;
                }
                steerAngle += 6;
            } else {
                // Releasing both keys halves the signal each tick.
                steering.y /= 2;
            }

            // 衰减
            if (steerAngle != 0) {
                steerAngle = steerAngle * 7 / 8;
            }
        }

        // Airborne steering shrinks to a quarter per tick, and the lean follows it.
        if (jumping) {
            steering.y /= 4;
            steerAngle = steering.y / 128;
        }

        // 低速转向增益缩放
        if (velocity < 800) {
            // Example: velocity 400 halves the lean.
            steerAngle = steerAngle * velocity / 800;
        }
        rotation.z = steerAngle;
    }

    //
    // updateDrive
    //
    private void updateDrive(int keys, int extra) {
        // stepPhysics shifts gear before this call, so the new gear's row is used on the same
        // tick.
        int[] levels = levelTable[gear];
        int i3 = 0;

        if (RaceState.phase == 4) {      // 禁用输入
            brake = 0;
            throttle = 0;
            drag = 256;
        } else if (RaceState.timeLeft < 30) {      // 时间结束输入覆盖
           brake = 0;
           throttle = 0;
           drag = 256;
        } else {
            // 正常输入处理
            throttle = 0;
            brake = 0;
            // Key bit 4 is throttle and bit 8 is brake.
            if ((keys & 4) != 0) {
                throttle = 256;
            }
            if ((keys & 8) != 0) {
                brake = 256;
            }
        }

        // When jumping, the inputs are zeroed only for the state machines, so no press or drift
        // edge fires. throttle is then put back for the rest of the function.
        if (jumping) {
            // i3 holds the real throttle across the state machines.
            i3 = throttle;
            brake = 0;
            throttle = 0;
        }

        // 状态机
        if (turnState == 0) {
            // Hysteresis of 132 up and 124 down; with inputs at 0 or 256 this works as press and
            // release.
            if (throttle > 132) turnState = 1;
        } else if (turnState == 1) {
            turnState = 2;
        } else if (throttle < 124) {
            turnState = 0;
        }

        // 状态机
        if (driftState == 0) {
            if (brake > 132) driftState = 1;
        } else if (driftState == 1) {
            driftState = 2;
        } else if (brake < 124) {
            driftState = 0;
        }

        if (jumping) {
            throttle = i3;
        }

        // 摄像机距离计算
        cameraTarget = rpm - 8000;
        if (cameraTarget < 0) cameraTarget = 0;
        cameraTarget /= 8;
        cameraTarget += throttle + slipAngle / 32768;

        if (cameraTarget < 0) cameraTarget = 0;
        if (cameraTarget > 256) cameraTarget = 256;

        // 摄像机弹簧模型
        if (cameraDistance < cameraTarget) {
            // Grows by 1/8 of the gap and shrinks by 1/16. Integer division stalls it within 7 or
            // 15 of the target.
            cameraDistance -= (cameraDistance - cameraTarget) / 8;
        } else {
            cameraDistance -= (cameraDistance - cameraTarget) / 16;
        }

        // Target 380, lowered to 280 by throttle and raised to 480 by brake; sliding adds 400,
        // grounded scales by grip.
        int targetRpm = 380 - 100 * throttle / 256 + brake * 100 / 256;
        if (physicsState == 1) {
            engineRpm = (engineRpm + (targetRpm + 400)) / 2;
        } else {
            engineRpm = (engineRpm + targetRpm * grip / 1000) / 2;
        }

        int driveForce = 0;
        int torqueSnapshot = torque;

        // levels[0] grows with the gear index, so the same rpm asks for more torque in higher
        // gears. forceDiff is the shortfall or excess against the current torque.
        int forceDiff = rpm * levels[0] - torque;

        // spinEnergy loses 0x40000 per tick, with a floor of 0.
        spinEnergy += forceDiff > 0 ? forceDiff : -forceDiff;
        slipAngle += forceDiff > 0 ? 0 : -forceDiff;

        if (spinEnergy > 0) {
            spinEnergy -= 0x40000;
            if (spinEnergy < 0) spinEnergy = 0;
        }
        if (slipAngle > 0) {
            slipAngle -= 0x10000;
        }

        // driveForce is rpm drag, subtracted below. In a slide it is forceDiff / 4096.
        if (physicsState == 1) {
            driveForce = forceDiff / 256 / 16;
        } else if (forceDiff > -12500) {
            // Between -12500 and 100000 there is no drag; above 100000 it is 35% of forceDiff /
            // 256. Below -12500 the value is negative and raises rpm toward the torque.
            if (forceDiff > 100000) {
                driveForce = forceDiff / 256 * 70 / 100 / 2;
            }
        } else {
            driveForce = forceDiff / 256 / 4 / 2;
        }

        // 两段插值
        int rpmBase;
        // Piecewise linear: levels[1] / 10 at rpm 0, levels[2] / 10 at 5000, and levels[3] / 10 at
        // 10000. Above 10000 it extrapolates and is floored at 0.
        if (rpm < 5000) {
            rpmBase = (levels[2] * rpm + levels[1] * (5000 - rpm)) / 50000;
        } else {
            rpmBase = (levels[3] * (rpm - 5000) + levels[2] * (10000 - rpm)) / 50000;
        }
        if (rpmBase < 0) rpmBase = 0;

        int logic;
        // While racing, throttle scales rpmBase into rpm gain. Drag is rpm / 256 on the ground and
        // rpm / 32 more while braking.
        if (RaceState.phase >= 2) {
            if (!jumping) {
                driveForce += rpm / 256;
            }

            logic = (rpmBase * throttle) / 256;
            driveForce += ((rpm * brake) / 256) / 32;

            // 时间不足时阻力更高
            if (RaceState.timeLeft < 30) {
                driveForce += rpm / 16;
            }

        } else {
            // Before the race, throttle revs the engine: full throttle gives 465 and none gives
            // -200. Above 9200 the excess is taken back.
            logic = 666 * (throttle - 77) / 256;

            if (rpm > 9200) {
                driveForce += rpm - 9200;
            }

        }

        // Folded to 0..1024 and added to drag as curvature / 256, at most 4.
        curvature = RoadTrack.angleDistance(rotation.y, heading2);
        if (curvature > 1024) {
            curvature = 2048 - curvature;
        }
        int totalDrag = driveForce + curvature / 256;

        // Drag of 0..992 from spinTimer's low bits during the phase 2 spin.
        if (RaceState.phase == 2 && physicsState == 3) {
            totalDrag += (spinTimer & 0x1f) * 32;
        }

        // 惩罚点
        if (penaltyCounter > 0) {
            totalDrag += 200 + penaltyCounter * 20;
            penaltyCounter--;
        }

        rpm += logic - totalDrag;

        // clamp 0..15000
        if (rpm < 0) {
            rpm = 0;
        } else if (rpm > 15000) {
            rpm = 15000;
        }

        // Torque is set from the clamped rpm here, so the next tick's forceDiff starts near zero
        // unless something else changes torque.
        torque = rpm * levels[0];

        // A slide gives 1/8 of the grounded push but loses only 0.4% of speed per tick, against 6%
        // otherwise.
        if (physicsState == 1) {
            engineForce = torque / 256 / 32 / 128;
            velocity = velocity * 996 / 1000;
        } else {
            engineForce = torque / 256 / 32 / 16;
            velocity = velocity * 94 / 100;
        }

        if (jumping) {
            // About 89% of the push while airborne.
            engineForce = engineForce * 143 / 160;
        }

        // 停止时航向对齐车身角度
        if (velocity < 8) {
            heading2 = rotation.y;
        }

        // The state updates run only from phase 2 on, so earlier phases only rev the engine.
        if (RaceState.phase > 1) {
            switch (physicsState) {
            case 0: updateGrounded(); break;
            case 1: updateSlide(); break;
            case 2: updateSlideRecovery(); break;
            case 3: updateSpin(); break;
            default: break;
            }
        }

        // Checked again because the state update may have cut speed below 8.
        if (velocity < 8) {
            heading2 = rotation.y;
        }
    }

    //
    // 物理模式
    //
    public void stepPhysics(int keys, int extra) {
        // Set when a segment base of 0x4500 blocks the car, which sends it back along the road
        // instead of back along its move.
        int hitFlag = 0;

        if (RaceState.phase >= 2) {
            // Extra bit 32 shifts up and bit 64 down; pressing both in one tick cancels out,
            // except at the ends.
            if (manualGears) {
                // 手动换挡
                if ((extra & 32) != 0 && gear < 6) gear++;
                if ((extra & 64) != 0 && gear > 1) gear--;
            } else {
                // 自动换挡
                if (physicsState != 3) {
                    // Downshift below 2500 in gear 1 up to 3500 in gear 6, and upshift above 6400,
                    // one gear per tick. The spin state never shifts.
                    if (rpm < 3500 - (6 - gear) * 200) {
                        if (gear > 1) gear--;
                    } else if (rpm > 6400) {
                        if (gear < 6) gear++;
                    }
                }
            }
        }

        updateSteering(keys, extra);

        // 相机角度更新
        if (RaceState.phase <= 4) {
            // At low speed the turn rate scales with speed. Example: steering -5120 with engineRpm
            // 280 turns -21 per tick at full rate.
            if (velocity < 256 && physicsState == 0) {
                cameraAngle += steering.y * engineRpm / 256 * velocity / 256 / 256;
            } else if (velocity < 512 && physicsState == 3) {
                cameraAngle += steering.y * engineRpm / 256 * velocity / 512 / 256;
            } else {
                cameraAngle += steering.y * engineRpm / 256 / 256;
            }
        }

        updateDrive(keys, extra);

        if (RaceState.phase == 1) {
            // In phase 1 the car is held still after updateDrive.
            velocity = 0;
        }

        // Wheel phase advances by velocity * 3, but any step above 0x1000 is replaced by 585. The
        // low 12 bits wrap, and bit 0x1000 flags speed above 800.
        int headingStep = velocity * 3;
        if (headingStep > 0x1000) headingStep = 585;
        wheelPhase.frame += headingStep;

        wheelPhase.frame &= 0xFFF;
        if (velocity > 800) {
            wheelPhase.frame |= 0x1000;
        }

        // The candidate move is checked against the track before position changes.
        wheelPos.x = position.x + velocity2.x / 256;
        wheelPos.z = position.z + velocity2.z / 256;

        renderPos.copyFrom(rotation);
        RoadTrack.current.findNearest(wheelPos, renderPos, trackPosAhead, hitInfo);
        int segIndex = hitInfo.offsetX;
        int hitOffset = hitInfo.offsetY;
        // A nonzero result means the corners of the candidate spot are blocked.
        int hitResult = RoadTrack.current.sampleCorners(wheelPos.x, wheelPos.z, 0x800 - rotation.y, segIndex);
        // Read after findNearest, which receives wheelPos.
        int prevY = wheelPos.y - 8;

        // In the air, height follows jumpPitch instead of prevY.
        if (jumping) {
            impact++;
            wheelPos.y = position.y + jumpPitch / 8;
            jumpPitch += 12;
            // In the air, jumpPitch climbs by 12 per tick. Once it is positive and the car
            // is falling, jumping clears, and the time in the air sets penaltyCounter.
            if (jumpPitch > 0 && prevY < wheelPos.y) {
                jumpPitchDelta = 0;
                jumping = false;
                effects.setMode(1);
                GameCanvas.playEffect(1);
                penaltyCounter = impact / 3;
            }
        }

        boolean blocked;
        // Only in phase 2 outside fast mode; the sound plays and the move is blocked.
        if (RaceState.phase == 2 && !RaceState.fastMode && RoadTrack.current.segmentBase(segIndex) == 0x4500) {
            hitResult |= 1;
            hitFlag = 1;
            GameCanvas.sounds.play(14, true);
        }

        // Checks against other cars only in phases 2 to 4.
        if (RaceState.phase >= 2 && RaceState.phase < 5) {
            blocked = RaceScene.checkPlayerHit();
        } else {
            blocked = false;
        }

        if (jumping) {
            phase = prevY;
        } else {
            wheelPos.y = prevY;
            phase = prevY;
        }

        // The move is accepted only if neither the track nor another car blocks it. playerX and
        // playerZ then take the new segment and offset.
        if (hitResult == 0 && !blocked) {
            position.copyFrom(wheelPos);
            position.y += vibration;
            rotation.x = renderPos.x;
            playerX = RoadTrack.current.wrapAngle(segIndex);
            playerZ = hitOffset;

            effects.update();

        } else {
            // 碰撞
            momentum -= 5000;
            RoadTrack.current.fillSegmentState(playerX, 0, wheelPos, renderPos);

            // A blocked segment pushes along the road yaw, reversed in fast mode; other hits push
            // along the attempted move.
            if (hitFlag != 0) {
                int roadYaw = RoadTrack.current.yawAt(playerX);
                if (RaceState.fastMode) {
                    effects.trigger(-TrigMath.sin(roadYaw) / 16, -TrigMath.cos(roadYaw) / 16);
                } else {
                    effects.trigger(TrigMath.sin(roadYaw) / 16, TrigMath.cos(roadYaw) / 16);
                }
            } else {
                effects.trigger(wheelPos.x - position.x, wheelPos.z - position.z);
            }

            // Each hit costs 20% of torque and 30% of speed.
            torque = torque * 80 / 100;
            velocity = velocity * 70 / 100;
            GameCanvas.playEffect(1);
        }

        // 0xA0/0x92 (160/146) and /8 scale velocity to the number the dashboard shows.
        GameHud.setStatus(velocity * 0xA0 / 0x92 / 8, averageRpm);

        // Uses the same wrong-way test that sets the slide direction.
        GameHud.setBannerVisible(RoadTrack.current.isWrongWay(playerX, heading2));
    }

    //
    // tick
    //
    public void tick(int keys, int extra) {
        // Physics runs first, so the crossing checks see this tick's playerX.
        stepPhysics(keys, extra);

        // 圈数检查
        checkLapCrossing();

        checkCheckpointCrossing();

        // Only levels 3 and up have the secondary line.
        if (RaceState.level >= 3) {
            checkSecondaryCrossing();
        }

        // The moving average closes a quarter of the gap each tick and is held in 500..10000, so
        // computeLaunchSpin's excess ranges from -7000 to 2500.
        averageRpm += (rpm - averageRpm) / 4;
        if (averageRpm > 10000) averageRpm = 10000;
        if (averageRpm < 500) averageRpm = 500;
    }

    //
    // startRace
    //
    public void startRace() {
        active = 1;
        manualGears = TrackConstants.gearboxSetting != 0;

        // The tuning row feeds baseDistance (tuning[0]), the percent scaling of the curves
        // (tuning[1]), brakeThreshold (tuning[2]) and grip (tuning[3]).
        stage = SettingsScreen.carIds[TrackConstants.carSetting];
        int[] tuning = carStats[stage];  // 属性表
        if (RaceState.fastMode) {
            position.x = 19296 + 4408;
            position.y = -239;
            position.z = 5844 + 8530;
            rotation.x = 31;
            rotation.y = 1386;           // 0x56A
            rotation.z = 0;
            playerX = RaceState.level < 3 ? 0x9FB1 : 0x10FB1;
        } else {
            position.x = 25600 + 1333;   // 0x6400 + 0x535
            position.y = 96;             // 0x60
            position.z = 34880 + 6675;   // 0x8840 + 0x1A13
            rotation.x = 0;
            rotation.y = 1201;           // 0x4B1
            rotation.z = 0;
            playerX = 17408;      // 0x4400
        }
        // Starting equal to playerX, so no line crossing is seen on the first tick.
        trackPosAhead = playerX;
        position.y += 20;
        phase = position.y;
        velocity2.x = velocity2.y = velocity2.z = 0;
        steering.x = steering.y = steering.z = 0;
        velocity = 0;
        penaltyTimer = 0;
        lapIndex = 0;
        rightCount = 0;
        leftCount = 0;
        bestLap = -1;
        for (int i = 0; i < 5; i++) {
            lapTimes[i] = 0;
            lapScores[i] = 0;
        }
        stuckTicks = 0;
        momentum = 0;
        pitchTrim = 0;
        tiltPitch = 0;
        jumpPitchDelta = 0;
        wobblePitch = 0;
        // Races start in spin state 3; computeLaunchSpin sets spinTimer at the green light.
        physicsState = 3;
        gear = 1;
        // Heading and cameraAngle start on the body, so nothing turns on the first ticks.
        heading2 = (cameraAngle = rotation.y);
        rpm = 0;
        torque = 0;
        lapTicks = 0;
        ticks = 0;

        if (manualGears) {
            // RaceState.level must be 1..4, since it indexes rpmTable and timeBonusTable.
            baseDistance = rpmTable[1][RaceState.level - 1];
        } else {
            baseDistance = rpmTable[0][RaceState.level - 1];
        }
        // Example: table value 182 with tuning[0] 1000 gives 1456; levelTable[1][0] is then 243
        // and levelTable[6][0] is 1457.
        baseDistance = 8 * baseDistance * tuning[0] / 1000;

        // 计算每档参数
        for (int i = 0; i < 7; i++) {
            // The +1 keeps levels[0] at least 1, so rpm always maps to nonzero torque.
            levelTable[i][0] = 1 + baseDistance * i / 6;
            levelTable[i][1] = brakeCurve[i] * tuning[1] / 100;
            levelTable[i][2] = torqueCurve[i] * tuning[1] / 100;
            if (i == 6) {
                // Top gear's last rpm point is fixed at 220 and not scaled by tuning.
                levelTable[i][3] = gearRatios[i] * 10;
            } else {
                levelTable[i][3] = gearRatios[i] * tuning[1] / 100;
            }
            levelTable[i][4] = 6500 + (i - 1) * 0x140;
        }

        // Example: tuning[2] of 1000 gives a threshold of 14000.
        brakeThreshold = 14000 * tuning[2] / 1000;
        grip = tuning[3];
        effects.reset();

        jumping = false;
        turnState = 0;
        driftState = 0;
        steerAngle = 0;
        // tick clamps averageRpm to at least 500 from the first tick on.
        averageRpm = (drag = 0);
        spinTimer = 0;
        cameraDistance = 0;

        startDelay = 40;
        penaltyCounter = 0;

        frameCounter = 0;
    }

    //
    // 静态开始/销毁
    //
    public static void begin() {
        // The instance and its DriftController are made once and reused; startRace resets per-race
        // state.
        if (instance == null) {
            instance = new RaceSession();
        }
        instance.startRace();
    }

    public static void dispose() {
        // Drops the shared instance; begin makes a new one.
        instance = null;
        System.gc();
    }

    //
    // 圈数检查
    //
    public void checkLapCrossing() {
        // -1 means no sound yet; a new record sets 0, which takes priority over the laps-left
        // call.
        int soundId = -1;

        int limit = RoadTrack.current.getLimit();
        int step;
        if (RaceState.fastMode) {
            step = -256;
        } else {
            step = 256;
        }

        // A forward crossing is playerX on the line segment with trackPosAhead one step past it;
        // the reverse pattern counts a backward crossing.
        if (RoadTrack.current.segmentBase(playerX) == limit
            && RoadTrack.current.segmentBase(trackPosAhead) == limit + step) {

            // Each backward crossing must be cancelled by a forward one before a lap is scored.
            if (penaltyTimer > 0) {
                penaltyTimer--;
            } else {
                if (lapIndex > 0) {
                    // The finished lap's score gets a random 0..31 added before it is compared
                    // with the level's record.
                    lapScores[lapIndex - 1] += (TrigMath.randomInt() & 0x1f);
                    int lapTime = lapScores[lapIndex - 1];
                    if (TrackConstants.bestLaps[RaceState.level - 1] > lapTime) {
                        TrackConstants.bestLaps[RaceState.level - 1] = lapTime;
                        bestLap = lapIndex - 1;
                        soundId = 0;
                    }
                }
                // The first crossing only starts lap 1. Time bonuses apply from the second
                // crossing up to maxLaps.
                lapIndex++;
                if (lapIndex > 1 && lapIndex <= RaceState.maxLaps) {
                    Notice.timer = 150;
                    int bonus;
                    if (RaceState.fastMode) {
                        bonus = timeBonusTable[RaceState.level - 1][5];
                    } else {
                        bonus = timeBonusTable[RaceState.level - 1][1];
                    }
                    RaceState.timeLeft += bonus * 30;
                }

                // 剩余圈数提示
                if (soundId == -1) {
                    // With 2, 1 or 0 laps left, sounds 2, 3 or 4 play.
                    switch (RaceState.maxLaps - lapIndex) {
                    case 2: soundId = 2; break;
                    case 1: soundId = 3; break;
                    case 0: soundId = 4; break;
                    }
                }
                if (soundId != -1) {
                    GameCanvas.sounds.play(soundId, true);
                }
            }
        } else if (RoadTrack.current.segmentBase(playerX) == limit + step
            && RoadTrack.current.segmentBase(trackPosAhead) == limit) {
            penaltyTimer++;
        }
    }

    //
    // checkCheckpointCrossing
    //
    private void checkCheckpointCrossing() {
        // As at the lap line, fast mode runs the other way over the same boundary.
        int step = RaceState.fastMode ? -256 : 256;
        int checkpoint = RoadTrack.current.getDrag();
        if (RoadTrack.current.segmentBase(playerX) == checkpoint
            && RoadTrack.current.segmentBase(trackPosAhead) == checkpoint + step) {
            // Bonus time is given only once every backward crossing of this line has been
            // cancelled.
            if (leftCount > 0) {
                leftCount--;
            } else {
                RaceState.timeLeft += timeBonusTable[RaceState.level - 1][2] * 30;
                Notice.timer = 150;
                GameCanvas.sounds.play(15, true);
            }
        } else if (RoadTrack.current.segmentBase(playerX) == checkpoint + step
            && RoadTrack.current.segmentBase(trackPosAhead) == checkpoint) {
            leftCount++;
        }
    }

    //
    // checkSecondaryCrossing
    //
    private void checkSecondaryCrossing() {
        int step = RaceState.fastMode ? -256 : 256;
        // Same crossing logic as the checkpoint, using the pitch-limit line and rightCount.
        int pitchLimit = RoadTrack.current.getPitchLimit();
        if (RoadTrack.current.segmentBase(playerX) == pitchLimit
            && RoadTrack.current.segmentBase(trackPosAhead) == pitchLimit + step) {
            if (rightCount > 0) {
                rightCount--;
            } else {
                RaceState.timeLeft += timeBonusTable[RaceState.level - 1][3] * 30;
                Notice.timer = 150;
                GameCanvas.sounds.play(15, true);
            }
        } else if (RoadTrack.current.segmentBase(playerX) == pitchLimit + step
            && RoadTrack.current.segmentBase(trackPosAhead) == pitchLimit) {
            rightCount++;
        }
    }

    //
    // recordLap
    //
    public void recordLap() {
        // Nothing is timed before the first crossing of the lap line.
        if (lapIndex > 0) {
            int idx = lapIndex - 1;
            // One frame is added per call, and the score is recomputed in milliseconds from the
            // running count.
            lapTimes[idx]++;
            lapScores[idx] = TrigMath.framesToMillis(lapTimes[idx]);
            RaceState.countdown++;
        }
    }
}
