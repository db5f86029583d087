/*
 * MIDlet lifecycle entry point: the first startApp builds a GameCanvas and starts rendering, while
 * later starts re-show the stored screen and resume the game. pauseApp pauses the canvas, and
 * initGame registers the MIDlet, creates the game screen and loads index and settings.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * <b>Purpose:</b> Used for initializing <code>GameCanvas</code>, and
 * for conteroling various forms.
 */
public class GameMIDletIce3 extends MIDlet implements Runnable
{
	///////////////////////////////////////////////////////////////////////////
	private static GameFlags game;
	private static Displayable currentDisplay;
	///////////////////////////////////////////////////////////////////////////
	public static int startCount = 0;
	///////////////////////////////////////////////////////////////////////////
	
	public void destroyApp( boolean unconditional ) { }
	
	public void pauseApp()
	{
		// States 6 and above also set the map's pause flag.
		if (GameController.screenState >= 6) {
			GameMap.pauseRequested = true;
		}
		GameCanvas.pauseGame();
	}
	
	public void startApp()
	{
		// A start after a pause re-shows the screen instead of building a second canvas.
		if (startCount == 0) {
			new GameCanvas(this, 0, 0, 0).startRendering();
			++startCount;
			return;
		}
		updateDisplay();
	}
	
	public void run()
	{
		// The counter is raised only while frames load; errors are swallowed, so it is always
		// lowered and thread slot 0 cleared.
		++GameCanvas.fixedStepMode;
		
		try {
			GameController.loadFrames();
		} catch (Exception ignored) {
		}
		
		--GameCanvas.fixedStepMode;
		GameCanvas.threads[0] = null;
	}
	
	public final String getProperty( String key, String defaultValue )
	{
		key = getAppProperty(key);
		// getAppProperty gives null for an absent key.
		if (key == null) {
			return defaultValue;
		}
		return key.trim();
	}
	
	public void initGame()
	{
		GameCanvas.midlet = this;
		currentDisplay = game = GameCanvas.createScreen();
		GameCanvas.loadIndex();
		GameCanvas.loadSettings(true);
	}
	
	public void updateDisplay()
	{
		if (currentDisplay != null) {
			// Calls setCurrent only when another Displayable is showing.
			if (GameCanvas.display.getCurrent() != currentDisplay) {
				GameCanvas.display.setCurrent(currentDisplay);
			}
		}
		
		// Resumes only when the stored screen is the game screen.
		if (currentDisplay == game) {
			GameCanvas.resumeGame();
		}
	}
	
	public void setupGame()
	{
		initGame();
	}
	
	public void refreshDisplay()
	{
		updateDisplay();
	}
	
}
