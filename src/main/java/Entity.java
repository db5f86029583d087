import javax.microedition.lcdui.Graphics;

/**
 * Something drawn in the game: an animated sprite of one entity type. Its frames, body size and per-frame hit and
 * attack boxes come from the type's table (GameCanvas.loadLevelTable). The anchor (x, y) is the centre of the body;
 * variant 2 draws the animation mirrored, boxes included.
 */
public class Entity
{
	/**
	 * Each frame takes 12 ints in the frames array: image, OX, OY, ms, hit box X, Y, W, H, then
	 * attack box X, Y, W, H. Frame 2 therefore starts at index 24.
	 */
	private static final int FRAME_SIZE = 12;

	public int x;
	public int y;
	public int kind = -1;
	public int direction;
	public int animation = -1;
	public int animationVariant;
	public boolean active;
	public boolean shown;
	public boolean moved;
	public boolean triggered;
	public int invulnTimer;
	public int width;
	public int height;
	public int hitOffsetX;
	public int hitOffsetY;
	public int hitWidth;
	public int hitHeight;
	public int atkOffsetX;
	public int atkOffsetY;
	public int atkWidth;
	public int atkHeight;
	public int areaX;
	public int areaY;
	public int areaW;
	public int areaH;
	public int rangeX;
	public int rangeW;
	public int rangeH;
	public int behavior;
	public int attackInterval;

	private Object[] table;
	private int[] frames;
	private int frame;
	private int frameTime;
	private boolean looping;
	private boolean finished = true;
	/**
	 * Bit 0 makes the hit box live and bit 1 the attack box, so 3 keeps both live until setStance
	 * says otherwise.
	 */
	private int stance = 3;
	private int lastX;
	private int lastY;

	public Entity()
	{
	}

	public Entity(int kind, int variant)
	{
		setup(kind, variant);
	}

	/**
	 * Becomes an entity of type kind, bound to the table GameCanvas.loadLevelTable has loaded for it (each type has one
	 * table, so variant picks nothing); kind < 0, or a type without a table, draws nothing.
	 */
	public void setup(int kind, int variant)
	{
		this.kind = kind;
		// The table is taken now and kept, so a type loaded or unloaded later does not change this
		// entity.
		table = GameCanvas.levelTable(kind);
		width = 0;
		height = 0;
		if (table != null)
		{
			int[] body = (int[]) table[1];
			width = body[0];
			height = body[1];
		}
		active = true;
		shown = true;
		stance = 3;
		animation = -1;
		frames = null;
		finished = true;
		refreshBoxes();
	}

	public void setAnimation(int animation, boolean loop, int variant)
	{
		this.animation = animation;
		animationVariant = variant;
		looping = loop;
		frame = 0;
		frameTime = 0;
		frames = null;
		if (table != null && animation >= 0)
		{
			int[][] anims = (int[][]) table[2];
			if (animation < anims.length && anims[animation] != null && anims[animation].length > 0)
			{
				frames = anims[animation];
			}
		}
		// A one-shot animation with no frames counts as finished at once. A looping one without
		// frames never finishes.
		finished = frames == null && !loop;
		refreshBoxes();
	}

	public void setAnimation(int animation, boolean loop)
	{
		setAnimation(animation, loop, animationVariant);
	}

	/** Moves the entity; moved is set when this is not where it was last put. */
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		// moved is only set here; it stays set until placeAt or some other code clears it.
		if (x != lastX || y != lastY)
		{
			moved = true;
		}
		lastX = x;
		lastY = y;
	}

	/** Puts the entity down where it starts; a placement is not a move. */
	public void placeAt(int x, int y)
	{
		this.x = x;
		this.y = y;
		lastX = x;
		lastY = y;
		moved = false;
	}

	/** Advances the animation by dt ms: a looping one wraps round, a one-shot one stops on its last frame. */
	public void animate(int dt)
	{
		// Nothing advances once a one-shot animation has stopped; setAnimation starts it again.
		if (frames == null || finished)
		{
			return;
		}
		int count = frames.length / FRAME_SIZE;
		int before = frame;
		frameTime += dt;
		// A large dt can pass several frames in one call. With 100 ms frames and dt 250, the
		// animation moves on two frames and keeps 50 ms.
		while (frameTime >= frameDuration())
		{
			frameTime -= frameDuration();
			if (frame + 1 < count)
			{
				frame++;
			}
			else if (looping)
			{
				frame = 0;
			}
			else
			{
				finished = true;
				// The leftover time is dropped so that a finished animation holds its last frame.
				frameTime = 0;
				break;
			}
		}
		// The boxes are only worked out again when the frame has changed.
		if (frame != before)
		{
			refreshBoxes();
		}
	}

	private int frameDuration()
	{
		int ms = frames[frame * FRAME_SIZE + 3];
		// A duration of 0 or less counts as 1 ms; otherwise the while loop in animate would never
		// end.
		return ms > 0 ? ms : 1;
	}

	/** True once a one-shot animation has played to its end. */
	public boolean isFinished()
	{
		return finished;
	}

	/** True while the entity is near enough the camera's view to be worth running (within half a view of it). */
	public boolean isAwake()
	{
		// With a 240 px wide view, the entity is awake from cameraX - 120 up to, but not
		// including, cameraX + 360.
		int marginX = GameMap.viewWidth >> 1;
		int marginY = GameMap.viewHeight >> 1;
		return x >= GameMap.cameraX - marginX && x < GameMap.cameraX + GameMap.viewWidth + marginX && y >= GameMap.cameraY - marginY
				&& y < GameMap.cameraY + GameMap.viewHeight + marginY;
	}

	/** Chooses which boxes of the current frame are live (bit 0 the hit box, bit 1 the attack box) and takes them up. */
	public void setStance(int boxes)
	{
		stance = boxes;
		refreshBoxes();
	}

	private void refreshBoxes()
	{
		hitOffsetX = 0;
		hitOffsetY = 0;
		hitWidth = 0;
		hitHeight = 0;
		atkOffsetX = 0;
		atkOffsetY = 0;
		atkWidth = 0;
		atkHeight = 0;
		if (frames == null)
		{
			return;
		}
		int f = frame * FRAME_SIZE;
		boolean mirrored = animationVariant == 2;
		if ((stance & 1) != 0 && frames[f + 6] > 0)
		{
			hitWidth = frames[f + 6];
			hitHeight = frames[f + 7];
			// Mirroring flips the box about the anchor. A box at 2 that is 10 wide spans -12 to -2
			// once mirrored.
			hitOffsetX = mirrored ? -(frames[f + 4] + hitWidth) : frames[f + 4];
			hitOffsetY = frames[f + 5];
		}
		if ((stance & 2) != 0 && frames[f + 10] > 0)
		{
			atkWidth = frames[f + 10];
			atkHeight = frames[f + 11];
			atkOffsetX = mirrored ? -(frames[f + 8] + atkWidth) : frames[f + 8];
			atkOffsetY = frames[f + 9];
		}
	}

	/** The index of the frame showing now. */
	public int countAdjacent()
	{
		return frame;
	}

	/** The area in px² that the rectangle (x, y, w, h) shares with this entity's hit box; 0 when they do not touch. */
	public int hitCount(int x, int y, int w, int h)
	{
		// An entity with no hit box, or an empty rectangle, never overlaps anything.
		if (hitWidth <= 0 || w <= 0 || h <= 0)
		{
			return 0;
		}
		int left = Math.max(x, this.x + hitOffsetX);
		int right = Math.min(x + w, this.x + hitOffsetX + hitWidth);
		int top = Math.max(y, this.y + hitOffsetY);
		int bottom = Math.min(y + h, this.y + hitOffsetY + hitHeight);
		if (right <= left || bottom <= top)
		{
			return 0;
		}
		// A 10 x 10 rectangle that shares 4 px across and 3 px down with the hit box gives 12.
		return (right - left) * (bottom - top);
	}

	public boolean overlaps(int x, int y, int w, int h)
	{
		return hitCount(x, y, w, h) > 0;
	}

	/** Lets go of the table and stops; the entity draws nothing afterwards. */
	public void release()
	{
		table = null;
		frames = null;
		finished = true;
		active = false;
		refreshBoxes();
	}

	/** Draws the current frame with the anchor at (x + dx, y + dy); inactive entities are not drawn. */
	public void draw(Graphics g, int dx, int dy)
	{
		if (!active || frames == null)
		{
			return;
		}
		int f = frame * FRAME_SIZE;
		GameCanvas[] images = (GameCanvas[]) table[0];
		int img = frames[f];
		if (img < 0 || img >= images.length || images[img] == null)
		{
			return;
		}
		GameCanvas image = images[img];
		int ox = frames[f + 1];
		if (animationVariant == 2)
		{
			// The image flips about the anchor the same way the boxes do in refreshBoxes.
			ox = -(ox + image.getWidth());
		}
		// Flip 2 is Sprite.TRANS_MIRROR, which matches animation variant 2.
		image.drawTile(g, x + dx + ox, y + dy + frames[f + 2], animationVariant == 2 ? 2 : 0);
	}

	/** Draws the entity where it stands on the screen (its x, y are screen coordinates). */
	public void paint(Graphics g)
	{
		draw(g, 0, 0);
	}
}
