import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. The packed id names the original glyph sheet (high int) and its metrics (low int); the
 * sheet is not shipped, so the text is drawn with the phone's own bold proportional font, in the one dark colour
 * that a glyph sheet would have.
 */
public final class TextRenderer
{
	private static final int COLOUR = 0x102040;
	final Font font;

	/**
	 * resourceIds is not read, so every instance uses the same font.
	 */
	public TextRenderer(long resourceIds)
	{
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public int fontHeight()
	{
		return font.getHeight();
	}

	/** Draws text that may hold '\n'; anchor is a Graphics anchor, VCENTER centring the whole block. */
	public void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		// One line per '\n' plus one. With a 12-pixel font, "a\nb" at VCENTER starts at y - 2 * 12
		// / 2 = y - 12.
		int lines = 1;
		for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1))
		{
			++lines;
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			top = y - lines * font.getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			top = y - lines * font.getHeight();
		}
		// drawString does not accept VCENTER, so the vertical position is worked out here and each
		// line is drawn TOP-anchored. LEFT is the default.
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (horizontal == 0)
		{
			horizontal = Graphics.LEFT;
		}
		g.setFont(font);
		g.setColor(COLOUR);
		int start = 0;
		while (true)
		{
			int end = text.indexOf('\n', start);
			g.drawString(end == -1 ? text.substring(start) : text.substring(start, end), x, top, horizontal | Graphics.TOP);
			if (end == -1)
			{
				break;
			}
			top += font.getHeight();
			start = end + 1;
		}
	}

	/** Draws len chars from off inside the clip rectangle; anchor as in drawText. */
	public void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor)
	{
		// The caller's clip is saved and restored afterwards. clipRect only narrows it, so text
		// never spills outside the old clip.
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.clipRect(clipX, clipY, clipW, clipH);
		drawText(g, new String(chars, off, len), x, y, anchor);
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
