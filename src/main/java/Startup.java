import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start creates the game canvas and starts the game, a later start (after a
 * pause) resumes it.
 */
public final class Startup extends MIDlet
{
	Display display;
	private GameCanvas canvas;

	protected final void startApp()
	{
		// startApp runs again after a pause. The kept canvas resumes the game instead of building
		// a new one.
		if(canvas != null)
		{
			canvas.resumeGame();
			return;
		}

		GameCanvas.startup = this;
		display = Display.getDisplay(this);
		try
		{
			canvas = new GameCanvas();
		}
		catch (IOException e)
		{
			// The MIDlet cannot run without its canvas, so it ends itself.
			notifyDestroyed();
			return;
		}
		display.setCurrent(canvas);
		canvas.initGame();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameCanvas.stopGame();
	}

	public final void exit()
	{
		// notifyDestroyed does not call destroyApp, so the game is stopped here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
