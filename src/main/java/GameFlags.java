/*
 * Draws each frame into an off-screen image through GameController.render, copies it to the screen
 * and paints the soft-key captions on top. Key presses and releases become bit masks handed to
 * GameCanvas.keyEvent with a pressed flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen game canvas: paints the current screen through GameController into an off-screen buffer (the
 * play screen repaints only what changed), draws the soft-key captions over it, and turns key events into the key
 * bits of GameCanvas.
 */
public final class GameFlags extends Canvas
{
	private Image buffer;

	public GameFlags()
	{
		setFullScreenMode(true);
	}

	protected void paint(Graphics g)
	{
		// A new image starts blank, so a size change also sets GameMap.redrawAll, making the next
		// render fill it completely.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight())
		{
			buffer = Image.createImage(getWidth(), getHeight());
			GameMap.redrawAll = true;
		}
		Graphics bg = buffer.getGraphics();
		GameController.render(bg);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The captions go onto the screen after the copy, so they never enter the buffer.
		GameCanvas.drawSoftKeys(g);
	}

	protected void sizeChanged(int w, int h)
	{
		GameCanvas.canvasWidth = w;
		GameCanvas.canvasHeight = h;
	}

	protected void keyPressed(int keyCode)
	{
		GameCanvas.keyEvent(keyBits(keyCode), true);
	}

	protected void keyReleased(int keyCode)
	{
		GameCanvas.keyEvent(keyBits(keyCode), false);
	}

	private int keyBits(int keyCode)
	{
		// Each keypad digit sets a bit of its own, from 1<<10 to 1<<19, plus the direction bits
		// returned below (UP 1, RIGHT 2, DOWN 4, LEFT 8). For example, KEY_NUM1 gives 0x800|1|8 =
		// 0x809, up and left.
		switch (keyCode)
		{
		case -6:
			return 0x1000000 | 0x400000;
		case -7:
			return 0x800000 | 0x200000;
		case -5:
			return 0x1000000 | 16;
		case KEY_NUM1:
			return 1 << 11 | 1 | 8;
		case KEY_NUM2:
			return 1 << 12 | 1;
		case KEY_NUM3:
			return 1 << 13 | 1 | 2;
		case KEY_NUM4:
			return 1 << 14 | 8;
		case KEY_NUM5:
			return 1 << 15 | 0x1000000;
		case KEY_NUM6:
			return 1 << 16 | 2;
		case KEY_NUM7:
			return 1 << 17 | 4 | 8;
		case KEY_NUM8:
			return 1 << 18 | 4;
		case KEY_NUM9:
			return 1 << 19 | 4 | 2;
		case KEY_NUM0:
			return 1 << 10;
		}
		int action = 0;
		try
		{
			// getGameAction throws for a key code it does not know; action then stays 0 and the
			// method returns 0.
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException ex)
		{
		}
		switch (action)
		{
		case UP:
			return 1;
		case RIGHT:
			return 2;
		case DOWN:
			return 4;
		case LEFT:
			return 8;
		case FIRE:
			return 16 | 0x1000000;
		}
		return 0;
	}
}
