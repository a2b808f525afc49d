import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// Race state machine, advanced once per frame by updateState().
public class RaceState
{
	// Current track, starting at 1.
	public static int level;

	// Phase of the state machine.
	public static int phase;

	public static boolean fastMode;
	public static boolean swapSteering;

	// Player car for the active race.
	public static RaceSession player = null;
	// Camera mode, toggled between 1 and 3; mode 3 also renders slot 11 (the player's car).
	public static int cameraMode;

	// Counts down while racing; at -60 the race times out.
	public static int timeLeft;

	public static int maxLaps;
	public static int countdown;

	private static int stateTimer;
	private static int subTimer;

	// Sum of the lap times of the finished race.
	public static int score;

	// Camera index used during phase 12.
	public static int demoCamera;

	// Set when the fourth track is finished for the first time.
	public static boolean course4Won = false;

	public static int mode;

	// Number of cars in the race, the player included.
	public static int racerCount;

	RaceState()
	{
	}

	public static void startRace()
	{
		System.gc();

		// Level is one past the stored count, so a count of 0 gives level 1.
		level = TrackConstants.courseSetting + 1;
		Racer.initRacers();
		System.gc();

		maxLaps = 3;
		// Level 1 has two laps and the others three.
		if ( level == 1 ) maxLaps--;

		// Phase -1 makes the next updateState load textures and meshes and then enter phase 0.
		phase = -1;
		fastMode = false;
		swapSteering = false;
		timeLeft = 1800;
		cameraMode = 1;
		countdown = 0;

		if ( level < 3 )
		{
			RoadTrack.setZones(0);
		}
		else
		{
			RoadTrack.setZones(1);
		}

		System.gc();

		CameraRig.reset();

		System.gc();

		GameHud.setIndicator( -1 );

		System.gc();
	}

	private static boolean checkFinish()
	{
		// lapIndex goes past maxLaps only once the last lap is done. lapScores must hold maxLaps
		// entries.
		if ( player.lapIndex > maxLaps )
		{
			// sum the lap times
			int total = 0;
			for ( int i = 0; i < maxLaps; i++ )
			{
				total += player.lapScores[i];
			}
			score = total;

			// keep the best total for this track
			if ( TrackConstants.bestTotals[level - 1] > score )
			{
				TrackConstants.bestTotals[level - 1] = score;
			}

			if ( level == 4 && HighScoreTable.insertScore( score ) )
			{
			}

			if ( RaceSession.instance.rank == 1 )
			{
				int old = TrackConstants.wonCourses;

				if ( level != 4 )
				{
					// mark this track as completed
					TrackConstants.wonCourses |= ( 1 << ( level - 1 ) );
				}
				else
				{
					if ( (TrackConstants.wonCourses & 8) != 0 )
					{
						TrackConstants.wonCourses |= 16;
					}
					else
					{
						TrackConstants.wonCourses |= 8;
						course4Won = true;
					}
					
				}
				
				// Saves only when a bit changed, so a repeat finish does not write storage.
				if ( TrackConstants.wonCourses != old )
				{
					SaveData.packFields( );
					SaveData.saveStore( );

					if ( ( TrackConstants.wonCourses & 0xf ) != ( old & 0xf ) )
					{
						if ( ( TrackConstants.wonCourses & 0xf ) == 0xf )					
						{
						}
					}
				}
			}

			phase = 4;
			stateTimer = 120;
			return true;
		}

		return false;
	}

	public static boolean updateState( int input, int keys )
	{
		boolean finished = false;

		player = RaceSession.instance;

		// swap camera view
		if ( phase >= 2 )
		{
			// Bit 0x10 toggles the camera, but only once racing has begun (phase 2 and up).
			if ( ( keys & 0x10 ) != 0 )
			{
				if ( cameraMode == 1 )
				{
					cameraMode = 3;
				}
				else
				{
					cameraMode = 1;
				}
			}
		}

		switch ( phase )
		{
			case -2:
			case -1:
				System.gc();

				RoadTrack.instance.setMode( 0 );

				RaceSession.begin();

				CameraController.controller.reset();

				// Phase -2 starts the racers with mode 3 and skips the texture and mesh reload. It
				// relies on the data from the previous race.
				if ( phase == -2 )
				{
					Racer.startRace( 3 );
				}
				else
				{
					Racer.startRace( 0 );
				}

				if ( phase != -2 )
				{
					// Collect the car ids of the active racers plus the player, then load their textures.
					int[] stageIds = new int[ 12 ];

					int totalFrames = 0;

					for ( int i = 0; i < 11; i++ )
					{
						Racer s = Racer.racers[i];

						if ( s.active == 1 )
						{
							stageIds[totalFrames] = s.stage;
							totalFrames++;
						}
					}
					// The player's car id goes last, which is why there are 12 entries for at most
					// 11 racers.
					stageIds[totalFrames] = RaceSession.instance.stage;

					RaceScene.loadTextures( stageIds, totalFrames + 1 );
				}

				if ( phase != -2 )
				{
					SceneRenderer.rebuildSlotMeshes();
				}

				subTimer = 90;

				GameCanvas.setMusic( 1 );
				GameCanvas.setMusic( 2 );

				phase = 0;

				System.gc();
				break;
			case 0:
				player.tick( input, keys );
				player.trackPosAhead = player.playerX;
				CameraController.controller.applyEvent( 4, player, subTimer );

				subTimer--;
				if ( subTimer == 0 )
				{
					phase = 1;
					subTimer = 90;
				} 
				break;
			case 1: // countdown
				if ( subTimer == 0 )
				{
					player.computeLaunchSpin();
					phase = 2;
					GameCanvas.sounds.play( 8, true );
				}
				else if ( ( subTimer % 30 ) == 0 ) // countdown sfx
				{
					GameCanvas.sounds.play( 8 - ( subTimer / 30 ), true );
				}
				subTimer--;

				GameHud.setIndicator( ( subTimer / 30 ) + 1 );

				player.tick( input, keys );
				player.trackPosAhead = player.playerX;
				CameraController.controller.onEvent( cameraMode, player );
				break;
			case 2: // racing
			{
				timeLeft--;

				player.tick( input, keys );
				player.trackPosAhead = player.playerX;
				CameraController.controller.onEvent( cameraMode, player );

				Racer.updateAll();

				boolean finish;

				// Check whether the player reached the finish position.
				if ( fastMode )
				{
					if ( level < 3 )
					{
						// In fast mode the finish is an exact mapped position, which differs by
						// track group. Otherwise it is the high byte of playerX.
						finish = RoadTrack.instance.mapPosition( RaceSession.instance.playerX ) == 45056;
					}
					else
					{
						finish = RoadTrack.instance.mapPosition( RaceSession.instance.playerX ) == 74240;
					}
				}
				else
				{
					finish = ( RaceSession.instance.playerX & 0xff00 ) == 13568;
				}

				if ( !GameCanvas.sounds.isPlaying( 8 ) && !GameCanvas.sounds.isPlaying( 17 ) )
					GameCanvas.sounds.play( 17, true );

				if ( finish )
				{
					phase = 3;

					if ( level < 3 )
					{
						RoadTrack.instance.setMode( 1 );
					}
					else
					{
						RoadTrack.instance.setMode( 2 );
					}
					GameHud.setIndicator( -1 );
				}

				// subTimer runs on from 0 down to -30 here, so the start indicator shows for 30
				// frames after the start.
				if ( subTimer > -30 )
				{
					GameHud.setIndicator( 0 );
					subTimer--;
					if ( subTimer == -30 )
					{
						GameHud.setIndicator( -1 );				
					}
				}
				break;
			}
			case 3:
				timeLeft--;

				player.recordLap();

				player.tick( input, keys );
				player.trackPosAhead = player.playerX;

				CameraController.controller.onEvent( cameraMode, player );
			
				// checkFinish already sets phase 4 and stateTimer. This assignment repeats it.
				if ( checkFinish() )
				{
					phase = 4;
				}

				Racer.updateAll();
				break;
			case 4: // cooldown
				stateTimer--;

				if ( stateTimer == 60 )
				{
					GameCanvas.setMusic( 3 );
					GameCanvas.setMusic( 0 );
				}

				if ( stateTimer < 0 )
				{
					phase = 10;
					stateTimer = 90;
					subTimer = 0;
					Racer.startRace( 2 );
					GameHud.resetFrameCounter();
					GameCanvas.stopMusic();

					break;
				}

				player.tick( input, keys );
				player.trackPosAhead = player.playerX;
				CameraController.controller.onEvent( cameraMode, player );

				Racer.updateAll();
				break;
			case 5:
			case 6:
				stateTimer--;

				if ( stateTimer < 0 )
				{
					phase = 13;
					break;
				}

				player.tick( input, keys );
				player.trackPosAhead = player.playerX;
				CameraController.controller.onEvent( cameraMode, player );
				break;
			case 10:
				Racer.updateAll();

				CameraController.controller.applyState( 0, Racer.racers[ 0 ] );

				// Key bit 0x80 within the first 20 frames skips ahead by forcing lap 2 and the
				// timers.
				if ( ( stateTimer > 70 ) && ( ( keys & 0x80 ) != 0 ) )
				{
					Racer.racers[ 0 ].lapCount = 2;
					subTimer = 40;
					stateTimer = 70;

					GameCanvas.setMusic( 0 );
				}
				else
				{
					// The timer holds here, and the frame returns early, until the lead racer
					// reaches lap 2 and subTimer reaches 40.
					if ( ( Racer.racers[ 0 ].lapCount < 2 ) || ( subTimer < 40 ) )
					{
						subTimer++;
						if ( subTimer >= 45 )
						{
							subTimer = 45;
						}

						if ( subTimer == 40 )
						{
							GameCanvas.setMusic( 1 );
							GameCanvas.setMusic( 2 );
						}
						break;
					}
				}
				stateTimer--;

				if ( stateTimer == 70 )
				{
					GameCanvas.setMusic( 3 );
					GameCanvas.setMusic( 0 );
				}

				if ( stateTimer <= 0 )
				{
					GameCanvas.sounds.stopAll();
					phase = 13;
				}
			
				break;
			case 11:
				RoadTrack.instance.setMode( 1 );

				RaceSession.begin();
				RaceSession.instance.active = 0;

				CameraController.controller.reset();

				Racer.startRace( 1 );

				RaceScene.loadTextures( new int[] { Racer.racers[0].stage }, 1 );

				SceneRenderer.rebuildSlotMeshes();

				subTimer = 0;

				GameCanvas.setMusic( 1 );
				GameCanvas.setMusic( 2 );
				demoCamera = 0;

				GameCanvas.sounds.play( 17, true );

				phase = 12;
				break;
			case 12:
				Racer.updateAll();

				CameraController.controller.applyState( demoCamera, Racer.racers[ 0 ] );
					
				if ( subTimer == 2100 )
				{
					GameCanvas.setMusic( 3 );
					GameCanvas.setMusic( 0 );
				}
				else if ( subTimer > 2170 )
				{
					finished = true;
				}

				// pick a new camera every 128 frames
				if ( ( subTimer & 127 ) == 0 )
				{
					demoCamera = TrigMath.randomInt() & 3;
					// Picks from 0, 2 or 3: a roll of 1 becomes 0, so camera 0 is chosen twice as
					// often.
					if ( demoCamera == 1 ) demoCamera = 0;
				}

				subTimer++;

				break;
			case 13:
				phase = 14;
				subTimer = 0;				
				GameCanvas.setMusic( 0 );
			// Phase 13 falls through so that the first frame of phase 14 already counts.
			case 14:
				subTimer++;

				if ( subTimer > 134 )
				{
					finished = true;
				}
				break;
			default:
				break;
		}

		// The timeout applies only to the pre-result phases. timeLeft goes 60 frames past zero
		// before phase 5 starts.
		if ( phase < 5 )
		{
			// time out
			if ( timeLeft <= -60 )
			{
				phase = 5;
				stateTimer = 165;
				GameCanvas.sounds.play( 18, true );
			}
		}

		return finished;
	}

	// Updates the camera and the car slots when TrackConstants.screen is RACE or DEMO.
	public static void updateView()
	{
		switch ( TrackConstants.screen )
		{
		case GameCanvas.RACE:
		case GameCanvas.DEMO:
			SceneRenderer.updateCamera( CameraController.controller );

			if ( (cameraMode == 3) && ( RaceSession.instance.stage != -1 ) )
			{
				SceneRenderer.setSlotRenderEnabled( 11, true );
			}
			SceneRenderer.updateSlotTransform( RaceSession.instance, 11 );

			for ( int i = 0; i < 11; i++ )
			{
				if ( Racer.racers[ i ].active != 0 )
				{
					SceneRenderer.setSlotRenderEnabled( i, true );
					SceneRenderer.updateSlotTransform( Racer.racers[ i ], i );
				}
			}

			CameraRig.update( CameraController.controller );
			break;
		default:
			break;
		}
	}


	// Per-frame 2D drawing for the active race phase. Always draws the sprite layer.
	public static void renderFrame( Graphics graphics, Graphics3D backBuffer, GameCanvas canvas, boolean flag )
	{
		// Start indicator during the countdown and the start of the race.
		if ( phase == 1 || phase == 2 )
		{
			GameHud.drawIndicator( graphics );
		}

		if ( phase == 10 )
		{
			GameHud.drawResultCard( graphics, backBuffer );
		}

		if ( phase <= 6 )
		{
			GameHud.drawOverlay( graphics, backBuffer );
		}

		if ( phase == 5 || phase == 6 )
		{
			GameHud.drawTitle( graphics );
		}

		canvas.drawSprites( graphics );

		if ( phase <= 6 )
		{
			// drawn on top of the sprite layer
			GameHud.drawHud( graphics, backBuffer );
		}
	}

	// Draws two bars that open from and close to the middle of the screen as subTimer advances.
	public static void drawSlideBars( Graphics graphics )
	{
		// The bar grows over frames 0..23, then holds at 11. After that it shrinks back to 0 and
		// is hidden once subTimer/2 is past 52.
		int offsetY = subTimer >> 1;

		if ( offsetY > 52 )
			offsetY = 0;
		else if ( offsetY > 41 )
			offsetY = 11 - ( offsetY - 41 );
		else if ( offsetY > 11 )
			offsetY = 11;

		final int halfBarWidth  = 160;
		final int halfBarHeight = 20;

		// center on screen
		int x = ( GameCanvas.screenWidth - halfBarWidth ) >> 1;

		int y = GameCanvas.topY + ( GameCanvas.screenHeight / 2 );

		// top half bar
		GameHud.drawRegion( graphics, 10, x, y - offsetY, 0, 32, halfBarWidth, offsetY );

		// bottom half bar
		GameHud.drawRegion( graphics, 10, x, y, 0, 32 + ( halfBarHeight - offsetY ), halfBarWidth, offsetY );
	}
}
