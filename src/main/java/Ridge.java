/*
 * Launches the game: the first startApp builds a full-screen GameCanvas, runs it on a
 * maximum-priority thread and shows it; destroyApp sets the static killed flag, then reports
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//----------------------------------------------------------------------
//                    Ridge Racer

public final class Ridge extends MIDlet
{
	private GameCanvas gameCanvas = null;

	static boolean killed;

	public void startApp()
	{
		// A later startApp, such as one after pauseApp, finds the canvas already set and starts
		// nothing new.
		if ( gameCanvas == null )
			startGame();
	}

	public void pauseApp()
	{
	}

	public void destroyApp( boolean unconditional )
	{
		killed = true;
		notifyDestroyed();
	}

	public void startGame()
	{
		gameCanvas = new GameCanvas( this );
		gameCanvas.setFullScreenMode( true );
		Thread t = new Thread( gameCanvas );
		t.setPriority( Thread.MAX_PRIORITY );
		t.start();
		Display.getDisplay( this ).setCurrent( gameCanvas );
		System.gc();
	}

}
