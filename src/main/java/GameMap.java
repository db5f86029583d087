/*
 * Loads a level in stages, keeps its tile grid, entities and scripted trigger regions in static
 * fields, and drives each frame's update and drawing. loadLevel is called over and over while
 * phase rises: phase 0 reads the level header, the steps below 60 load one entity table per script
 * byte, readLevelData then builds tiles, entities, monsters and triggers, and later steps create
 * the player, the HUD sprites and the wrap-around map image. update moves monsters, player and
 * camera, and it runs a script taken from trigger text, which runCommand carries out one line per
 * frame while messageMode is 2; in messageMode 1 it waits for a camera pan, an actor move or an
 * animation to finish. render redraws only newly exposed tile rows and columns into an off-screen
 * image, copies it to the screen in up to four pieces, then draws the entities sorted by y and the
 * HUD. readLevelData adds to the entity counts and the map size instead of setting them, so reset
 * must run before another level is loaded.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
	/**
	 * Screen state that update returns once the pending prompt is dismissed; the values 28 and 18
	 * also set exitFlag.
	 */
	private static int nextScreen;
	public static boolean exitFlag;
	public static boolean pauseRequested;
	/**
	 * Three prompt flags: [0] closes the prompt on any pending input or when countdown 0 runs out,
	 * [1] closes it on the confirm bit of pendingInput (or the countdown on screen 100 or in
	 * demo), and [2] tells the next update to close the menu or show pendingMessageId.
	 */
	private static boolean[] pendingFlags;
	private static String promptText;
	private static String subText;
	/**
	 * Tile sheets of the current level; a stored tile id k is drawn with sprites[k - 1], and id 0
	 * means no tile.
	 */
	private static GameCanvas[] sprites;
	/**
	 * Map size in 8-pixel tiles, summed over all layers along the stacking axis; pixel sizes are
	 * these values shifted left by 3.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Top-left of the visible area in map pixels, kept inside the map (and inside the bounds box
	 * when useBounds is set) by scrollBy.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Size of the wrap-around map image in tiles: one or two more than the view, so a view that
	 * starts part way into a tile is still fully covered.
	 */
	private static int viewTilesX;
	private static int viewTilesY;
	/**
	 * True when the level's layers are stacked top to bottom, false when they sit side by side; it
	 * decides how a global tile position is split into layer and local position.
	 */
	private static boolean verticalLayers = false;
	/**
	 * Entry 0 is the level's own resource index; later entries come from the level header, each
	 * minus 1, and pick the resources of the further layers.
	 */
	private static int[] layerIndices;
	/**
	 * Per layer {height, width} in tiles; height comes first, unlike the width-then-height order
	 * in the data.
	 */
	private static int[][] layerSizes;
	private static int[] layerIds;
	private static Entity focusEntity;
	/**
	 * Tile ids and tile flag bytes, indexed [layer][row][column] with layer-local rows and
	 * columns.
	 */
	private static byte[][][] tileIds;
	private static byte[][][] tileFlags;
	private static byte[][][] overlayIds;
	private static byte[][][] overlayFlags;
	private static boolean hasOverlay;
	/**
	 * Coloured rectangles in layer-local tile coordinates, read only from the first layer;
	 * renderTiles paints them over the background colour before the tile itself.
	 */
	private static int regionCount;
	private static int[] regionX;
	private static int[] regionY;
	private static int[] regionW;
	private static int[] regionH;
	private static int[] regionR;
	private static int[] regionG;
	private static int[] regionB;
	/**
	 * Index in messageList of the script line run last; -1 before the first line, so the first
	 * pre-increment reads element 0.
	 */
	private static int messageIndex;
	/**
	 * Non-blank lines of the script being run, filled by splitMessages.
	 */
	private static Vector messageList = new Vector();
	/**
	 * Script actors, keyed by the Integer returned by GameCanvas.parseHashField for their name.
	 */
	private static Hashtable actorTable = new Hashtable();
	/**
	 * 0 is normal play, 1 waits for the effect of the current script line to finish, and 2 runs
	 * the next script line on each update.
	 */
	public static int messageMode;
	/**
	 * Trigger rectangles in map pixels, with their script text; a text entry becomes null once it
	 * has been used so the trigger does not fire again.
	 */
	private static int messageCount;
	private static int[] messageX;
	private static int[] messageY;
	private static int[] messageW;
	private static int[] messageH;
	private static String[] messageTexts;
	/**
	 * Monsters created in bulk by script command 16; the pool size comes from command 15.
	 */
	private static int actorPoolSize;
	private static int[] extraParams;
	private static Monster[] actorPool;
	/**
	 * Automatic camera scrolling started by script commands 32 and 37; each step is a divisor of
	 * the frame time.
	 */
	public static boolean scrollXEnabled = false;
	public static int scrollXStep = 0;
	public static boolean scrollYEnabled = false;
	public static int scrollYStep = 0;
	public static boolean scrollYBlocked = false;
	/**
	 * Box in map pixels that scrollBy keeps the camera inside while useBounds is set; it is set by
	 * script command 2 and cleared by command 1 and reset.
	 */
	public static boolean useBounds = false;
	public static int boundsMinY;
	public static int boundsMinX;
	public static int boundsMaxX;
	public static int boundsMaxY;
	/**
	 * Camera pixels moved per frame by approachX and approachY during a scripted pan; script
	 * command 13 changes it.
	 */
	private static int approachStep = 4;
	/**
	 * While set, render blacks out the whole screen and forces a HUD redraw.
	 */
	private static boolean pendingNotice = false;
	private static String[] promptLabels;
	public static Player2 player;
	private static int totalEntries;
	private static int staticCount;
	private static int dynamicCount;
	private static int fixedCount;
	private static Entity[] staticEntities;
	public static Entity[] dynamicEntities;
	private static Entity[] fixedEntities;
	public static Monster[] monsters;
	/**
	 * Indices into dynamicEntities, rebuilt and sorted by y on each render; it is sized to the
	 * entity count plus 20 when the player is added.
	 */
	private static int[] drawOrder;
	public static Monster shadow;
	/**
	 * Drawn above the player while GameCanvas.selectorShown is set.
	 */
	public static Monster cursorMonster;
	private static Entity cursorEntity;
	private static Entity hintEntity;
	private static int promptWidth;
	static int pushTimer;
	static int holdTime;
	/**
	 * Lives shown in the HUD bar, which fills lives / 6 of its width.
	 */
	static int maxLives = 6;
	static int lives = 6;
	static int viewWidth;
	static int viewHeight;
	static int coinProgress = 0;
	static int savedCoins = 0;
	static int checkpointCoins;
	static int checkpointLives;
	static int level = 1;
	static int progress = 0;
	static int coins = 0;
	/**
	 * Time accumulated in timer modes 2 and 3, only while no script runs; passing
	 * GameCanvas.maxTime ends the turn.
	 */
	private static int elapsed = 0;
	public static boolean gameOver = false;
	public static boolean introActive = false;
	public static boolean waitingForInput = false;
	public static boolean demoActive = false;
	private static GameCanvas titleSprite;
	private static GameCanvas clockSprite;
	private static GameCanvas scoreSprite;
	/**
	 * HUD layout in screen pixels, worked out once in the loading step before phase 100.
	 */
	private static int hudHeight;
	private static int hudLeft;
	private static int barWidth;
	private static int barHeight;
	private static int barX;
	private static int clockX;
	public static boolean startPending;
	/**
	 * Loading progress: 0 starts a load, 1 to 59 follow the script bytes, then 70, 80, 90 and 100
	 * mark the later steps.
	 */
	public static int phase;
	/**
	 * Path segments filled by script commands 40 and 41; while segmentCount is above 0, update
	 * watches actorCoins against half of maxTime.
	 */
	public static int segmentCount;
	public static int segmentIndex;
	private static int segmentNext;
	public static int[] targetCols;
	public static int[] targetRows;
	public static int[] segmentAnims;
	public static int[] segmentSpeeds;
	public static int actorCoins;
	private static int titleKind;
	/**
	 * Coin counter for the HUD: render writes coinProgress into the first two characters as
	 * decimal digits.
	 */
	private static char[] counterText = {
		'0', '0', '/', '1', '0', '0'
	};
	/**
	 * Time text that GameCanvas.formatTime fills from elapsed and maxTime.
	 */
	private static char[] timeText = {
		'0', '0', ':', '0', '0'
	};
	/**
	 * Off-screen image of viewTilesX by viewTilesY tiles that works as a wrap-around buffer: tile
	 * column c is kept at x = (c mod viewTilesX) * 8.
	 */
	private static Image mapImage;
	private static Graphics mapGraphics;
	/**
	 * Range of map tile columns and rows held in mapImage, used to find the newly exposed strips
	 * after the camera moves.
	 */
	private static int drawnLeft;
	private static int drawnTop;
	private static int mapPixelW;
	private static int mapPixelH;
	private static int drawnRight;
	private static int drawnBottom;
	private static boolean mapDirty;
	public static int panelWidth;
	public static int panelHeight;
	public static int loadBarWidth;
	public static int loadBarHeight;
	/**
	 * Per-level list of entity type bytes, one loaded with GameCanvas.loadLevelTable per loading
	 * step.
	 */
	private static byte[] script;
	private static int scriptPos;
	private static int startTileY = 0;
	private static int startTileX = 0;
	private static int newPlayer = 0;
	private static int levelKind = 0;
	/**
	 * Level flag byte: bit 0 is newPlayer, bits 1 and 2 are levelKind, bits 3 and 4 become
	 * GameCanvas.timerMode.
	 */
	private static int flags;
	private static int bgR;
	private static int bgG;
	private static int bgB;
	/**
	 * Set to repaint the whole HUD strip on the next render.
	 */
	public static boolean redrawAll;
	public static boolean showingMessage;
	public static int messageId;
	public static int pendingMessageId;
	/**
	 * Horizontal span of the timer text, stored when the HUD is drawn so the timer alone can be
	 * redrawn.
	 */
	private static int timerLeftX;
	private static int timerRightX;
	private static boolean timerDirty = false;

	/**
	 * Does one loading step per call, chosen by phase, so the caller can show progress between
	 * calls; id is the 1-based level number. Once phase reaches 100, one more call creates the map
	 * image and sets startPending, which handleEvent(100) waits for.
	 */
	private static void loadLevel(int id)
	{
		// Phase 0 clears caches and counters and reads the level header: a script length byte, the
		// script bytes, the flag byte, a time byte and three background colour bytes.
		if (GameMap.phase == 0)
		{
			GameCanvas.stopSound();
			GameCanvas.resourceCache.clear();
			GameCanvas.collectGarbage();
			GameMap.viewWidth = GameCanvas.screenWidth;
			GameMap.viewHeight = GameCanvas.screenHeight - 16;
			GameMap.coins = 0;
			GameMap.actorCoins = 0;
			GameMap.elapsed = 0;
			// Only this step makes id 0-based; later calls get the 1-based number again, which is
			// why the data step passes id - 1.
			id--;
			try
			{
				DataInputStream din;
				// The first byte gives the script length, so a script holds at most 255 entity
				// types.
				GameMap.script = new byte[(din = GameCanvas.openResourceStream(GameCanvas.loadIntArray(622068047)[id])).read()];
				din.read(GameMap.script);
				GameMap.scriptPos = 0;
				// Example: flag byte 11 (binary 01011) gives newPlayer 1, levelKind (11 & 6) >> 1
				// = 1 and timerMode (11 & 24) >> 3 = 1.
				GameMap.newPlayer = (GameMap.flags = din.read()) & 1;
				GameMap.levelKind = (GameMap.flags & 6) >> 1;
				GameCanvas.timerMode = (GameMap.flags & 24) >> 3;
				GameCanvas.maxTime = din.read() & 255;
				if (GameCanvas.timerMode == 2 || GameCanvas.timerMode == 3)
				{
					// In timer modes 2 and 3 the time byte is scaled by 10000, so a byte of 6
					// gives maxTime 60000.
					GameCanvas.maxTime *= 10000;
				}
				GameMap.bgR = din.read() & 255;
				GameMap.bgG = din.read() & 255;
				GameMap.bgB = din.read() & 255;
				din.close();
				GameCanvas.collectGarbage();
			}
			catch (final Exception ex)
			{
			}
			// Phase moves to 1 before the tile set is chosen, so the next call already starts on
			// the script.
			GameMap.phase = 1;
			GameCanvas.loadLevelTable(-1, 0);
			(GameMap.cursorEntity = new Entity(-1, -1)).setup(-1, -1);
			GameMap.cursorEntity.setAnimation(-1, false, 0);
			// levelKind selects the tile sheets, and titleKind later selects the music that render
			// starts on the first full map draw.
			if (GameMap.levelKind == 0)
			{
				GameMap.loadTiles(622068044);
				GameMap.titleKind = 1;
			}
			else
			{
				if (GameMap.levelKind == 1)
				{
					GameMap.loadTiles(622068042);
					GameMap.titleKind = 3;
					return;
				}
				if (GameMap.levelKind == 2)
				{
					GameMap.loadTiles(622068045);
					GameMap.titleKind = 4;
					return;
				}
				if (GameMap.levelKind == 3)
				{
					GameMap.loadTiles(622068043);
					GameMap.titleKind = 2;
					return;
				}
			}
		}
		else
		{
			if (GameMap.phase < 60)
			{
				// One script byte per call; phase is the fraction done, scaled to 60. Example:
				// with a 30-byte script, phase is 30 after 15 bytes and reaches 60 after the last
				// one, which moves loading to the data step.
				GameCanvas.loadLevelTable(GameMap.script[GameMap.scriptPos++], 0);
				GameMap.phase = GameMap.scriptPos * 60 / GameMap.script.length;
				Thread.yield();
				return;
			}
			if (GameMap.phase < 70)
			{
				// id is still 1-based here because only the phase 0 branch decremented it.
				GameMap.readLevelData(id - 1);
				GameMap.phase = 70;
				return;
			}
			if (GameMap.phase < 80)
			{
				// Timer modes 1 and 2 place the cursor entity near the bottom of the screen and
				// set its animation.
				if (GameCanvas.timerMode == 1)
				{
					GameMap.placeCursor();
					GameMap.cursorEntity.setAnimation(-1, true, 0);
				}
				else if (GameCanvas.timerMode == 2)
				{
					GameMap.placeCursor();
					GameMap.cursorEntity.setAnimation(-1, true, 0);
				}
				GameCanvas.resourceCache.clear();
				GameCanvas.collectGarbage();
				GameMap.phase = 80;
				return;
			}
			if (GameMap.phase < 90)
			{
				// When bit 0 of the flag byte is clear a new Player2 is made; otherwise the
				// current player object is used again.
				if (GameMap.newPlayer == 0)
				{
					GameMap.player = new Player2();
				}
				// The player takes one of the 20 spare slots that readLevelData leaves at the end
				// of dynamicEntities.
				GameMap.dynamicEntities[GameMap.dynamicCount++] = GameMap.player;
				// Tile to pixel centre: start tile (3, 5) gives position (28, 44).
				GameMap.player.placeAt((GameMap.startTileX << 3) + 4, (GameMap.startTileY << 3) + 4);
				// The camera centres on the player through scrollBy with a delta, so the same
				// clamping as during play applies.
				final int n = (GameMap.focusEntity = GameMap.player).x - GameMap.viewWidth / 2;
				final int n2 = GameMap.focusEntity.y - GameMap.viewHeight / 2;
				scrollBy(n - GameMap.cameraX, n2 - GameMap.cameraY);
				GameMap.drawOrder = new int[GameMap.dynamicCount + 20];
				GameMap.phase = 90;
				return;
			}
			if (GameMap.phase < 100)
			{
				// The HUD height is the tallest of the three HUD sprites plus 4. Example for a
				// 240-pixel-wide screen: barWidth 60, barX 240 * 47 / 100 = 112 and clockX 184.
				GameMap.titleSprite = new GameCanvas(GameCanvas.loadBytes(33554814));
				GameMap.clockSprite = new GameCanvas(GameCanvas.loadBytes(33554808));
				GameMap.scoreSprite = new GameCanvas(GameCanvas.loadBytes(33554818));
				GameMap.hudHeight = Math.max(GameMap.titleSprite.getHeight(), Math.max(GameMap.clockSprite.getHeight(), GameMap.scoreSprite.getHeight()));
				GameMap.hudHeight += 4;
				GameMap.hudLeft = 2;
				GameMap.barWidth = GameCanvas.screenWidth >> 2;
				GameMap.barHeight = GameMap.hudHeight / 3;
				GameMap.barX = GameCanvas.screenWidth * 47 / 100;
				GameMap.clockX = GameCanvas.screenWidth * 77 / 100;
				GameMap.messageList = new Vector();
				GameCanvas.loadLevelTable(9, 0);
				(GameMap.hintEntity = new Entity(9, 0)).setup(9, 0);
				GameMap.hintEntity.setAnimation(0, false, 0);
				GameCanvas.loadLevelTable(1, 0);
				(GameMap.cursorMonster = new Monster(1)).setAnimation(5, true, 0);
				GameMap.pendingFlags = new boolean[3];
				(GameMap.promptLabels = new String[5])[0] = GameCanvas.loadString(570360065);
				GameMap.promptLabels[1] = GameCanvas.loadString(570360212);
				GameMap.promptLabels[2] = GameCanvas.loadString(570360208);
				GameMap.promptLabels[3] = GameCanvas.loadString(0);
				GameMap.promptLabels[4] = GameCanvas.loadString(570360253);
				GameMap.phase = 100;
				// A new level starts with the coin progress cleared and lives refilled from the
				// checkpoint value.
				GameMap.savedCoins = 0;
				GameMap.coinProgress = 0;
				GameMap.checkpointCoins = GameMap.savedCoins;
				GameMap.lives = (GameMap.maxLives = GameMap.checkpointLives);
				return;
			}
			// The map image is made only on the first load; reset does not clear it, so later
			// loads reuse it.
			if (GameMap.mapImage == null)
			{
				GameMap.mapPixelW = (GameMap.mapImage = Image.createImage(GameMap.viewTilesX << 3, GameMap.viewTilesY << 3)).getWidth();
				GameMap.mapPixelH = GameMap.mapImage.getHeight();
				GameMap.mapGraphics = GameMap.mapImage.getGraphics();
			}
			// mapDirty makes the next render repaint the whole map image; startPending lets
			// handleEvent(100) show the start prompt.
			GameMap.mapDirty = true;
			GameMap.startPending = true;
			GameMap.redrawAll = true;
		}
	}

	/**
	 * Centres the panel plus a 16-pixel prompt across the screen and places the cursor 16 pixels
	 * plus screenHeight / 64 above the bottom. Example: a 240x320 screen with panelWidth 100 gives
	 * (62, 299).
	 */
	private static void placeCursor()
	{
		GameMap.promptWidth = 16;
		final int n2 = GameCanvas.screenWidth - (GameMap.panelWidth + GameMap.promptWidth) >> 1;
		final int n3 = GameCanvas.screenHeight - 16 - (GameCanvas.screenHeight >> 6);
		GameMap.cursorEntity.setPosition(n2, n3);
	}

	/**
	 * Loads every sheet listed in the int array with id n, then sizes the map image. Example:
	 * viewWidth 240 gives 240 / 8 + 1 = 31 columns; viewWidth 180 is not a multiple of 8 and gives
	 * 22 + 2 = 24.
	 */
	private static void loadTiles(final int n)
	{
		final int[] array = GameCanvas.loadIntArray(n);
		GameMap.sprites = new GameCanvas[array.length];
		for (int i = 0; i < GameMap.sprites.length; ++i)
		{
			GameMap.sprites[i] = new GameCanvas(GameCanvas.loadBytes(array[i]), 5);
		}
		if (GameMap.sprites[0] != null)
		{
			GameMap.viewTilesX = GameMap.viewWidth / 8 + ((GameMap.viewWidth % 8 == 0) ? 1 : 2);
			GameMap.viewTilesY = GameMap.viewHeight / 8 + ((GameMap.viewHeight % 8 == 0) ? 1 : 2);
		}
	}

	/**
	 * Reads the map data of level n (0-based) and of any further layers, each from its own
	 * resource, then puts each layer's entities, monsters and triggers into global arrays. Entity
	 * and trigger positions of later layers are shifted by the pixel size of the layers before
	 * them. An exception ends the read silently, with the fields filled only as far as it got.
	 */
	private static void readLevelData(final int n)
	{
		DataInputStream stream = GameCanvas.openResourceStream(GameCanvas.loadIntArray(622068046)[n]);
		try
		{
			int read;
			// A header byte of 128 or more means vertically stacked layers; the low 7 bits give
			// how many layer resource indices follow, which are stored in layerIndices after entry
			// n.
			if ((read = stream.read()) >= 128)
			{
				GameMap.verticalLayers = true;
				read -= 128;
			}
			else
			{
				GameMap.verticalLayers = false;
			}
			(GameMap.layerIndices = new int[read + 1])[0] = n;
			int offsetX = 0;
			int offsetY = 0;
			int monsterTotal = 0;
			int messageTotal = 0;
			Entity[][] staticLayers;
			Entity[][] dynamicLayers;
			Entity[][] fixedLayers;
			Monster[][] monsterLayers;
			int[][] messageXs;
			int[][] messageYs;
			int[][] messageWs;
			int[][] messageHs;
			String[][] messageTextLayers;
			if (read > 0)
			{
				for (int i = 1; i <= read; ++i)
				{
					GameMap.layerIndices[i] = (stream.read() & 255) - 1;
				}
				int layerCount;
				GameMap.layerIds = new int[layerCount = stream.read()];
				for (int j = 0; j < layerCount; ++j)
				{
					GameMap.layerIds[j] = stream.read() & 255;
				}
				GameMap.tileIds = new byte[layerCount][][];
				GameMap.tileFlags = new byte[layerCount][][];
				GameMap.overlayIds = new byte[layerCount][][];
				GameMap.overlayFlags = new byte[layerCount][][];
				GameMap.layerSizes = new int[layerCount][2];
				staticLayers = new Entity[layerCount][];
				dynamicLayers = new Entity[layerCount][];
				fixedLayers = new Entity[layerCount][];
				monsterLayers = new Monster[layerCount][];
				messageXs = new int[layerCount][];
				messageYs = new int[layerCount][];
				messageWs = new int[layerCount][];
				messageHs = new int[layerCount][];
				messageTextLayers = new String[layerCount][];
			}
			else
			{
				(GameMap.layerIds = new int[1])[0] = 0;
				// Without extra layer indices the level has one layer with id 0, read from the
				// stream already open.
				GameMap.tileIds = new byte[1][][];
				GameMap.tileFlags = new byte[1][][];
				GameMap.overlayIds = new byte[1][][];
				GameMap.overlayFlags = new byte[1][][];
				GameMap.layerSizes = new int[1][2];
				staticLayers = new Entity[1][];
				dynamicLayers = new Entity[1][];
				fixedLayers = new Entity[1][];
				monsterLayers = new Monster[1][];
				messageXs = new int[1][];
				messageYs = new int[1][];
				messageWs = new int[1][];
				messageHs = new int[1][];
				messageTextLayers = new String[1][];
			}
			// Each pass reads one layer: size, tiles, optional overlay, entity groups, entities,
			// start tile, triggers, monster settings, and regions for the first layer only.
			for (int k = 0; k < GameMap.layerIds.length; ++k)
			{
				if (k > 0)
				{
					// every further layer comes from its own resource; skip its layer header
					int skip;
					// The resource is found through layerIndices, offset by 6 for nonzero layer
					// ids; its header bytes are read and dropped.
					if ((skip = (stream = GameCanvas.openResourceStream(GameCanvas.loadIntArray(622068046)[GameMap.layerIndices[GameMap.layerIds[k]] + ((GameMap.layerIds[k] == 0) ? 0 : 6)])).read()) > 0)
					{
						if (skip >= 128)
						{
							skip -= 128;
						}
						for (int l = 0; l < skip; ++l)
						{
							stream.read();
						}
						final int skip2 = stream.read();
						for (int l = 0; l < skip2; ++l)
						{
							stream.read();
						}
					}
					// The offset is the pixel size of the map built so far, taken before this
					// layer's size is added. Example: side-by-side layers with a first layer 40
					// tiles wide put the second layer's entities at offsetX 320.
					if (GameMap.verticalLayers)
					{
						offsetY = GameMap.mapHeight << 3;
					}
					else
					{
						offsetX = GameMap.mapWidth << 3;
					}
				}
				final int width = stream.read() & 255;
				final int height = stream.read() & 255;
				// The layer data gives width then height, but the pair is stored height-first.
				GameMap.layerSizes[k][0] = height;
				GameMap.layerSizes[k][1] = width;
				// Stacked layers add their heights and take the width of the last layer read;
				// side-by-side layers add their widths and take the height of the last layer read.
				if (GameMap.verticalLayers)
				{
					GameMap.mapHeight += height;
					GameMap.mapWidth = width;
				}
				else
				{
					GameMap.mapHeight = height;
					GameMap.mapWidth += width;
				}
				// Tile data holds width*height id bytes followed by width*height flag bytes, each
				// row-major.
				final byte[] tileData = new byte[height * width << 1];
				// Overlay ids take one byte per tile and overlay flags half a byte, rounded up.
				// Example: a 5x3 layer needs 15 + 8 = 23 bytes.
				final byte[] overlayData = new byte[height * width + (height * width + 1) / 2];
				GameMap.tileIds[k] = new byte[height][width];
				GameMap.tileFlags[k] = new byte[height][width];
				stream.read(tileData);
				int pos = 0;
				for (int row = 0; row < height; ++row)
				{
					for (int col = 0; col < width; ++col)
					{
						GameMap.tileIds[k][row][col] = tileData[pos];
						pos++;
					}
				}
				for (int row = 0; row < height; ++row)
				{
					for (int col = 0; col < width; ++col)
					{
						GameMap.tileFlags[k][row][col] = tileData[pos];
						pos++;
					}
				}
				// A byte of 1 after the tile data means an overlay follows.
				if ((byte)stream.read() == 1)
				{
					int overlayPos = 0;
					GameMap.hasOverlay = true;
					GameMap.overlayIds[k] = new byte[height][width];
					GameMap.overlayFlags[k] = new byte[height][width];
					stream.read(overlayData);
					for (int row = 0; row < height; ++row)
					{
						for (int col = 0; col < width; ++col)
						{
							GameMap.overlayIds[k][row][col] = overlayData[overlayPos];
							overlayPos++;
						}
					}
					// overlay flags are packed two per byte
					final byte[] unpacked = new byte[width * height];
					int u = 0;
					while (u < unpacked.length)
					{
						// Bits 0-2 of a byte give the first tile and bits 4-6 the second; with an
						// odd tile count only the low half of the last byte is used.
						unpacked[u] = (byte)(overlayData[overlayPos] & 7);
						if (u + 1 >= unpacked.length)
						{
							break;
						}
						unpacked[u + 1] = (byte)(overlayData[overlayPos] >> 4 & 7);
						u += 2;
						overlayPos++;
					}
					for (int row = 0; row < height; ++row)
					{
						for (int col = 0; col < width; ++col)
						{
							GameMap.overlayFlags[k][row][col] = unpacked[row * width + col];
						}
					}
				}
				// draw group per entity type, packed four per byte
				final int typeCount;
				// Each byte holds four 2-bit groups with the highest bits first. Example: 0x64
				// gives groups 1, 2, 1 and 0 for four types in a row.
				final byte[] typeGroups = new byte[typeCount = stream.read()];
				for (int t = 0; t < typeCount; t += 4)
				{
					final byte packed = (byte)stream.read();
					typeGroups[t] = (byte)(packed >> 6);
					if (t + 1 < typeCount)
					{
						typeGroups[t + 1] = (byte)((packed & 48) >> 4);
					}
					if (t + 2 < typeCount)
					{
						typeGroups[t + 2] = (byte)((packed & 12) >> 2);
					}
					if (t + 3 < typeCount)
					{
						typeGroups[t + 3] = (byte)(packed & 3);
					}
				}
				// The three entity counts are 16-bit big-endian values, as are all later positions
				// and sizes.
				final byte monsterCount = (byte)stream.read();
				final int staticNum = stream.read() << 8 | (stream.read() & 255);
				final int dynamicNum = stream.read() << 8 | (stream.read() & 255);
				final int fixedNum = stream.read() << 8 | (stream.read() & 255);
				final int entityNum = staticNum + dynamicNum + fixedNum;
				GameMap.staticCount += staticNum;
				GameMap.dynamicCount += dynamicNum;
				GameMap.fixedCount += fixedNum;
				GameMap.totalEntries += entityNum;
				monsterTotal += monsterCount;
				final int[] monsterSlots = new int[entityNum];
				staticLayers[k] = new Entity[staticNum];
				dynamicLayers[k] = new Entity[dynamicNum];
				fixedLayers[k] = new Entity[fixedNum];
				monsterLayers[k] = new Monster[monsterCount];
				int monsterIndex = 0;
				int staticIndex = 0;
				int fixedIndex = 0;
				int dynamicIndex = 0;
				// Each entity record is a type byte, 16-bit x and y in pixels, and a byte whose
				// low 7 bits are the animation and whose bit 7 means mirrored.
				for (int index = 0; index < entityNum; ++index)
				{
					final int type = stream.read() & 255;
					final int posX = offsetX + (stream.read() << 8 | (stream.read() & 255));
					final int posY = offsetY + (stream.read() << 8 | (stream.read() & 255));
					int packed;
					final byte animation = (byte)((packed = stream.read()) & 127);
					final int flipped = (packed >> 7 != 0) ? 1 : 0;
					GameCanvas.loadLevelTable(type, 0);
					Entity entity;
					// type comes from an unsigned byte (0..255), so only types 2, 3, 6, 7 and 10
					// become Monster objects here; every other type becomes a plain Entity.
					if (type != -1 && type != 2 && type != -1 && type != 7 && type != -1 && type != 3 && type != -1
							&& type != -1 && type != 6 && type != -1 && type != -1 && type != -1 && type != -1 && type != -1
							&& type != -1 && type != -1 && type != -1 && type != -1 && type != 10 && type != -1)
					{
						entity = new Entity(type, 0);
					}
					else
					{
						// monsterSlots maps the entity's index in this layer to its monster slot,
						// because the monster settings below point at entities by that index.
						monsterLayers[k][monsterIndex] = new Monster(type);
						monsterSlots[index] = monsterIndex;
						// For type 2 the starting direction follows the stored animation: 0 gives
						// 1 (or 3 if mirrored), 9 gives 2 and 16 gives 0.
						if (type == 2)
						{
							monsterLayers[k][monsterIndex].state = 0;
							if (animation == 0)
							{
								if (flipped != 0)
								{
									monsterLayers[k][monsterIndex].direction = 3;
								}
								else
								{
									monsterLayers[k][monsterIndex].direction = 1;
								}
							}
							else if (animation == 9)
							{
								monsterLayers[k][monsterIndex].direction = 2;
							}
							else if (animation == 16)
							{
								monsterLayers[k][monsterIndex].direction = 0;
							}
						}
						else if (type == -1)
						{
							monsterLayers[k][monsterIndex].state = 1;
							if (flipped != 0)
							{
								monsterLayers[k][monsterIndex].direction = 3;
							}
							else
							{
								monsterLayers[k][monsterIndex].direction = 1;
							}
						}
						else if (type != 3 && type != -1 && type != -1)
						{
							if (type == 6 || type == -1)
							{
								monsterLayers[k][monsterIndex].state = 0;
							}
							else if (type == -1 || type == -1 || type == -1 || type == -1 || type == -1)
							{
								monsterLayers[k][monsterIndex].state = 0;
							}
						}
						else
						{
							monsterLayers[k][monsterIndex].state = 0;
						}
						entity = monsterLayers[k][monsterIndex++];
					}
					// The group comes from the entity's own kind field: 0 is static, 1 is dynamic
					// and any other value is fixed.
					if (typeGroups[entity.kind] == 0)
					{
						staticLayers[k][staticIndex++] = entity;
					}
					else if (typeGroups[entity.kind] == 1)
					{
						dynamicLayers[k][dynamicIndex++] = entity;
					}
					else
					{
						fixedLayers[k][fixedIndex++] = entity;
					}
					// Mirrored records pass 2 as the third setAnimation argument.
					entity.placeAt(posX, posY);
					entity.setAnimation(animation, true, (flipped != 0) ? 2 : 0);
					if (type == -1)
					{
						if (flipped == 0)
						{
							entity.direction = 1;
						}
						else
						{
							entity.direction = 3;
						}
					}
					else if (type == 2)
					{
						entity.direction = 3;
					}
					else if (type == -1)
					{
						entity.direction = 2;
						entity.setAnimation(-1, true, 0);
					}
					else if (type == 3)
					{
						// Type 3 always starts with direction 1 and animation 0, whatever
						// animation the record holds.
						entity.direction = 1;
						entity.setAnimation(0, true, 0);
					}
				}
				// The start tile is a row-major index into the first layer. Example: width 40 and
				// index 85 give row 2, column 5.
				final int start = stream.read() << 8 | (stream.read() & 255);
				if (k == 0)
				{
					GameMap.startTileY = start / GameMap.mapWidth;
					GameMap.startTileX = start % GameMap.mapWidth;
				}
				// Triggers: x and y are shifted by the layer offset, width and height are stored
				// as read, and the script text is a UTF string.
				final int triggerNum = stream.read() & 255;
				messageTotal += triggerNum;
				messageXs[k] = new int[triggerNum];
				messageYs[k] = new int[triggerNum];
				messageWs[k] = new int[triggerNum];
				messageHs[k] = new int[triggerNum];
				messageTextLayers[k] = new String[triggerNum];
				for (int t = 0; t < triggerNum; ++t)
				{
					messageXs[k][t] = offsetX + (stream.read() << 8 | (stream.read() & 255));
					messageYs[k][t] = offsetY + (stream.read() << 8 | (stream.read() & 255));
					messageWs[k][t] = stream.read() << 8 | (stream.read() & 255);
					messageHs[k][t] = stream.read() << 8 | (stream.read() & 255);
					messageTextLayers[k][t] = stream.readUTF();
				}
				// Monster settings refer to entities by their 16-bit index in this layer, which
				// monsterSlots turns into the monster slot.
				for (int m = 0; m < monsterCount; ++m)
				{
					final int slot = monsterSlots[stream.read() << 8 | (stream.read() & 255)];
					monsterLayers[k][slot].areaX = offsetX + (stream.read() << 8 | (stream.read() & 255));
					monsterLayers[k][slot].areaY = offsetY + (stream.read() << 8 | (stream.read() & 255));
					monsterLayers[k][slot].areaW = stream.read() << 8 | (stream.read() & 255);
					monsterLayers[k][slot].areaH = stream.read() << 8 | (stream.read() & 255);
					monsterLayers[k][slot].rangeX = offsetX + (stream.read() << 8 | (stream.read() & 255));
					monsterLayers[k][slot].baseY = offsetY + (stream.read() << 8 | (stream.read() & 255));
					monsterLayers[k][slot].rangeW = stream.read() << 8 | (stream.read() & 255);
					monsterLayers[k][slot].rangeH = stream.read() << 8 | (stream.read() & 255);
					monsterLayers[k][slot].behavior = stream.read() & 255;
					// A nonzero rate becomes 1000 / rate and is then multiplied by 24 / 8.
					// Example: rate 50 gives 20 and then 60. A zero rate leaves the Monster's own
					// value, which is still multiplied by 3.
					int walkRate;
					if ((walkRate = stream.read() & 255) != 0)
					{
						monsterLayers[k][slot].moveDivisor = 1000 / walkRate;
					}
					int runRate;
					if ((runRate = stream.read() & 255) != 0)
					{
						monsterLayers[k][slot].jumpDivisor = 1000 / runRate;
					}
					int attackRate;
					if ((attackRate = stream.read() & 255) != 0)
					{
						monsterLayers[k][slot].attackInterval = 1000 / attackRate;
					}
					monsterLayers[k][slot].moveDivisor = monsterLayers[k][slot].moveDivisor * 24 / 8;
					monsterLayers[k][slot].jumpDivisor = monsterLayers[k][slot].jumpDivisor * 24 / 8;
					monsterLayers[k][slot].attackInterval = monsterLayers[k][slot].attackInterval * 24 / 8;
					// Delay bytes count in steps of 100.
					monsterLayers[k][slot].walkDelay = (stream.read() & 255) * 100;
					monsterLayers[k][slot].attackDelay = (stream.read() & 255) * 100;
					// Size bytes are scaled by 8 / 24. Example: 48 gives 16.
					monsterLayers[k][slot].spriteWidth = ((stream.read() & 255) << 3) / 24;
					monsterLayers[k][slot].spriteHeight = ((stream.read() & 255) << 3) / 24;
				}
				// The && skips the read for later layers, so only the first layer's data carries a
				// region count; each region is seven bytes: x, y, width, height in tiles, then
				// red, green and blue.
				if (k == 0 && (GameMap.regionCount = stream.read() & 255) > 0)
				{
					GameMap.regionX = new int[GameMap.regionCount];
					GameMap.regionY = new int[GameMap.regionCount];
					GameMap.regionW = new int[GameMap.regionCount];
					GameMap.regionH = new int[GameMap.regionCount];
					GameMap.regionR = new int[GameMap.regionCount];
					GameMap.regionG = new int[GameMap.regionCount];
					GameMap.regionB = new int[GameMap.regionCount];
					for (int r = 0; r < GameMap.regionCount; ++r)
					{
						GameMap.regionX[r] = stream.read() & 255;
						GameMap.regionY[r] = stream.read() & 255;
						GameMap.regionW[r] = stream.read() & 255;
						GameMap.regionH[r] = stream.read() & 255;
						GameMap.regionR[r] = stream.read() & 255;
						GameMap.regionG[r] = stream.read() & 255;
						GameMap.regionB[r] = stream.read() & 255;
					}
				}
				stream.close();
				stream = null;
				GameCanvas.collectGarbage();
			}
			// dynamicEntities gets 20 spare slots for the player and for actors that scripts add;
			// monsters gets 5 spare slots, which script command 29 fills.
			GameMap.staticEntities = new Entity[GameMap.staticCount];
			GameMap.dynamicEntities = new Entity[GameMap.dynamicCount + 20];
			GameMap.fixedEntities = new Entity[GameMap.fixedCount];
			GameMap.monsters = new Monster[monsterTotal + 5];
			int n67 = 0;
			int n68 = 0;
			int n69 = 0;
			int n70 = 0;
			for (int n71 = 0; n71 < GameMap.layerIds.length; ++n71)
			{
				for (int n72 = 0; n72 < staticLayers[n71].length; ++n72)
				{
					GameMap.staticEntities[n67++] = staticLayers[n71][n72];
				}
				for (int n73 = 0; n73 < dynamicLayers[n71].length; ++n73)
				{
					GameMap.dynamicEntities[n68++] = dynamicLayers[n71][n73];
				}
				for (int n74 = 0; n74 < fixedLayers[n71].length; ++n74)
				{
					GameMap.fixedEntities[n69++] = fixedLayers[n71][n74];
				}
				for (int n75 = 0; n75 < monsterLayers[n71].length; ++n75)
				{
					GameMap.monsters[n70++] = monsterLayers[n71][n75];
				}
			}
			// Triggers are joined in layer order, so index i matches across the five message
			// arrays.
			GameMap.messageCount = messageTotal;
			GameMap.messageX = new int[messageTotal];
			GameMap.messageY = new int[GameMap.messageCount];
			GameMap.messageW = new int[GameMap.messageCount];
			GameMap.messageH = new int[GameMap.messageCount];
			GameMap.messageTexts = new String[GameMap.messageCount];
			int n76 = 0;
			int n77 = 0;
			int n78 = 0;
			int n79 = 0;
			int n80 = 0;
			for (int n81 = 0; n81 < GameMap.layerIds.length; ++n81)
			{
				for (int n82 = 0; n82 < messageXs[n81].length; ++n82)
				{
					GameMap.messageX[n76++] = messageXs[n81][n82];
				}
				for (int n83 = 0; n83 < messageYs[n81].length; ++n83)
				{
					GameMap.messageY[n77++] = messageYs[n81][n83];
				}
				for (int n84 = 0; n84 < messageWs[n81].length; ++n84)
				{
					GameMap.messageW[n78++] = messageWs[n81][n84];
				}
				for (int n85 = 0; n85 < messageHs[n81].length; ++n85)
				{
					GameMap.messageH[n79++] = messageHs[n81][n85];
				}
				for (int n86 = 0; n86 < messageTextLayers[n81].length; ++n86)
				{
					GameMap.messageTexts[n80++] = messageTextLayers[n81][n86];
				}
			}
			// Clears the scripted-sequence state so no scroll, segment or intro mode carries over
			// into the new level.
			GameMap.scrollXEnabled = false;
			GameMap.gameOver = false;
			GameMap.demoActive = false;
			GameMap.introActive = false;
			GameMap.scrollYEnabled = false;
			GameMap.segmentCount = 0;
			GameMap.segmentIndex = 0;
			GameMap.segmentNext = 0;
			GameMap.actorCoins = 0;
			GameMap.targetCols = null;
			GameMap.targetRows = null;
			GameMap.segmentAnims = null;
			GameMap.segmentSpeeds = null;
			GameCanvas.resourceCache.clear();
			System.gc();
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Releases all entities and actors and clears the tile data, script state and counters.
	 * readLevelData adds to the counts and map size, so they must start at zero. The map image is
	 * kept.
	 */
	public static void reset()
	{
		GameMap.messageMode = 0;
		GameCanvas.selectorShown = false;
		GameMap.waitingForInput = false;
		if (GameMap.player != null)
		{
			GameCanvas.unloadLevelTable(11, 0);
			GameMap.player = null;
		}
		if (GameMap.staticEntities != null)
		{
			for (int i = 0; i < GameMap.staticEntities.length; ++i)
			{
				if (GameMap.staticEntities[i] != null)
				{
					GameMap.staticEntities[i].release();
				}
			}
		}
		if (GameMap.dynamicEntities != null)
		{
			for (int j = 0; j < GameMap.dynamicEntities.length; ++j)
			{
				if (GameMap.dynamicEntities[j] != null)
				{
					GameMap.dynamicEntities[j].release();
				}
			}
		}
		if (GameMap.fixedEntities != null)
		{
			for (int k = 0; k < GameMap.fixedEntities.length; ++k)
			{
				if (GameMap.fixedEntities[k] != null)
				{
					GameMap.fixedEntities[k].release();
				}
			}
		}
		// Each monster also sits in one of the three entity lists, which have already released it,
		// so it is only dropped here.
		if (GameMap.monsters != null)
		{
			for (int l = 0; l < GameMap.monsters.length; ++l)
			{
				GameMap.monsters[l] = null;
			}
		}
		GameMap.staticEntities = null;
		GameMap.dynamicEntities = null;
		GameMap.fixedEntities = null;
		GameMap.monsters = null;
		GameMap.drawOrder = null;
		GameMap.staticCount = 0;
		GameMap.dynamicCount = 0;
		GameMap.fixedCount = 0;
		GameMap.regionX = null;
		GameMap.regionY = null;
		GameMap.regionW = null;
		GameMap.regionH = null;
		GameMap.regionR = null;
		GameMap.regionG = null;
		GameMap.regionB = null;
		GameMap.regionCount = 0;
		GameMap.useBounds = false;
		GameMap.boundsMinY = 0;
		GameMap.boundsMaxY = 0;
		GameMap.boundsMaxX = 0;
		GameMap.boundsMinX = 0;
		GameCanvas.unloadAll();
		if (GameMap.shadow != null)
		{
			GameMap.shadow.release();
		}
		GameMap.shadow = null;
		if (GameMap.cursorMonster != null)
		{
			GameMap.cursorMonster.release();
		}
		GameMap.cursorMonster = null;
		if (GameMap.actorPool != null)
		{
			for (int n = 0; n < GameMap.actorPool.length; ++n)
			{
				GameMap.actorPool[n].release();
			}
			GameMap.actorPool = null;
		}
		if (!GameMap.actorTable.isEmpty())
		{
			GameMap.actorTable.clear();
		}
		GameCanvas.resourceCache.clear();
		if (!GameMap.messageList.isEmpty())
		{
			GameMap.messageList.removeAllElements();
		}
		GameMap.messageMode = 0;
		GameMap.messageIndex = -1;
		GameCanvas.clearKeys();
		GameCanvas.clearKeys();
		GameCanvas.clearKeys();
		GameCanvas.clearKeys();
		GameCanvas.clearKeys();
		GameMap.sprites = null;
		GameMap.tileIds = null;
		GameMap.tileFlags = null;
		GameMap.overlayIds = null;
		GameMap.overlayFlags = null;
		GameMap.mapHeight = 0;
		GameMap.mapWidth = 0;
		GameMap.titleSprite = null;
		GameMap.clockSprite = null;
		GameCanvas.optionIndex = 0;
		GameMap.demoActive = false;
		GameMap.promptText = null;
		GameMap.subText = null;
		GameMap.exitFlag = false;
		GameCanvas.collectGarbage();
	}

	/**
	 * Handles a screen event: 100 goes on with loading or shows the start prompt, 101 closes the
	 * menu, 102 shows the retry prompt and 105 resets and opens the intro screen. A prompt set by
	 * the switch is then shown by the code after it.
	 */
	public static void handleEvent(final int n)
	{
		GameMap.pauseRequested = false;
		switch (n)
		{
			// Until loading is done, each event 100 on screen 27 runs one loading step. Once
			// startPending is set, the start prompt is shown with a 2000 countdown, leads to
			// screen 101, and phase returns to 0 for the next load.
			case 100:
			{
				if (!GameMap.startPending)
				{
					if (GameController.screenState == 27)
					{
						loadLevel(GameMap.level);
					}
					break;
				}
				GameMap.promptText = GameMap.promptLabels[2];
				GameMap.nextScreen = 101;
				GameMap.startPending = false;
				GameMap.phase = 0;
				GameMap.pendingFlags[1] = true;
				GameCanvas.startTimer(0, 2000);
				GameCanvas.setSoftKeyLabels(1);
				break;
			}
			case 101:
			{
				GameCanvas.menuActive = false;
				if (!GameMap.demoActive)
				{
					GameCanvas.setSoftKeyLabels(8);
				}
				break;
			}
			// Retry prompt: waitingForInput sends the next gameplay update to the confirm and back
			// handling.
			case 102:
			{
				GameMap.promptText = GameMap.promptLabels[1];
				GameMap.subText = GameMap.promptLabels[4];
				GameMap.waitingForInput = true;
				playMusic(0);
				GameCanvas.setSoftKeyLabels(3);
				break;
			}
			case 105:
			{
				reset();
				GameCanvas.optionIndex = 0;
				GameMap.promptText = GameCanvas.loadString(570360250);
				GameMap.subText = GameCanvas.loadString(570360209);
				GameMap.introActive = true;
				GameCanvas.showNotice(GameCanvas.loadString(570360215));
				GameCanvas.setMenuBounds(GameCanvas.marginX, GameCanvas.screenHeight / 3, GameCanvas.screenWidth * 7 / 8, GameCanvas.screenHeight / 3, 5);
				break;
			}
			default:
			{
				break;
			}
		}
		// Event 102 becomes help text and event 105 a title with no close flag; the others open an
		// info menu. Event 100 closes on confirm or countdown through flag 1, the rest on any
		// input through flag 0.
		if (GameMap.promptText != null)
		{
			GameCanvas.menuActive = true;
			if (n == 102)
			{
				GameCanvas.setHelpText(GameMap.promptText, GameMap.subText);
			}
			else
			{
				if (n == 105)
				{
					GameCanvas.setTitleText(GameMap.promptText, GameMap.subText);
					return;
				}
				if (n != 100)
				{
					GameCanvas.setSoftKeyLabels(0);
				}
				GameCanvas.showInfoMenu(GameMap.promptText);
			}
			GameCanvas.setMenuBounds(GameCanvas.screenWidth >>> 1, GameCanvas.screenHeight >>> 1, 0, 0, 432);
			if (n == 100)
			{
				GameMap.pendingFlags[1] = true;
				return;
			}
			GameMap.pendingFlags[0] = true;
		}
	}

	/**
	 * 0 leaves the current sound playing, a negative id only stops it, and a positive id stops it
	 * and starts sound n.
	 */
	public static void playMusic(final int n)
	{
		if (n == 0)
		{
			return;
		}
		GameCanvas.stopSound();
		if (n >= 0)
		{
			GameCanvas.startSound(n, false);
		}
	}

	/**
	 * Moves the camera by the delta, then clamps it first to the bounds box, if any, and then to
	 * the map edges, which have the last word. Example: a 40-tile (320-pixel) map with a 240-pixel
	 * view clamps cameraX 100 to 80. If the map is narrower than the view, the camera ends up
	 * negative.
	 */
	public static void scrollBy(final int n, final int n2)
	{
		GameMap.cameraX += n;
		GameMap.cameraY += n2;
		if (GameMap.useBounds)
		{
			if (GameMap.cameraX < GameMap.boundsMinX)
			{
				GameMap.cameraX = GameMap.boundsMinX;
			}
			else if (GameMap.cameraX + GameMap.viewWidth > GameMap.boundsMaxX)
			{
				GameMap.cameraX = GameMap.boundsMaxX - GameMap.viewWidth;
			}
			if (GameMap.cameraY < GameMap.boundsMinY)
			{
				GameMap.cameraY = GameMap.boundsMinY;
			}
			else if (GameMap.cameraY + GameMap.viewHeight > GameMap.boundsMaxY)
			{
				GameMap.cameraY = GameMap.boundsMaxY - GameMap.viewHeight;
			}
		}
		if (GameMap.cameraX < 0)
		{
			GameMap.cameraX = 0;
		}
		else if (GameMap.cameraX + GameMap.viewWidth > GameMap.mapWidth << 3)
		{
			GameMap.cameraX = (GameMap.mapWidth << 3) - GameMap.viewWidth;
		}
		if (GameMap.cameraY < 0)
		{
			GameMap.cameraY = 0;
			return;
		}
		if (GameMap.cameraY + GameMap.viewHeight > GameMap.mapHeight << 3)
		{
			GameMap.cameraY = (GameMap.mapHeight << 3) - GameMap.viewHeight;
		}
	}

	/**
	 * Runs one frame with n units of elapsed time and returns the next screen state, or 0 to stay.
	 * Prompt handling comes before gameplay, and gameplay runs only on screen 101.
	 */
	public static int update(int n)
	{
		if (GameCanvas.demoActive)
		{
			updateTurn();
		}
		// The time step is capped at 100 so a long stall cannot move things in one big jump.
		if (n > 100)
		{
			n = 100;
		}
		int result = 0;
		final int screenState = GameController.screenState;
		try
		{
			// Flag 2 is set whenever a prompt closes; this frame either shows the queued message
			// or closes the menu.
			if (GameMap.pendingFlags[2])
			{
				if (GameMap.pendingMessageId > 0)
				{
					showStringMenu(GameMap.pendingMessageId);
					GameMap.pendingMessageId = 0;
				}
				else
				{
					GameCanvas.menuActive = false;
					GameMap.showingMessage = false;
					GameMap.messageId = 0;
				}
				GameMap.pendingFlags[2] = false;
			}
			// A pause request opens the pause state and returns 29. Outside mode 1, messageIndex
			// steps back one so the last script line runs again after resuming.
			if (GameMap.pauseRequested && !GameMap.gameOver && !GameMap.introActive)
			{
				showMessage(101);
				GameCanvas.cursorTime = GameCanvas.menuCursor.getValue();
				GameMap.redrawAll = true;
				GameCanvas.stopSound();
				GameMap.pendingFlags[0] = false;
				GameMap.pendingFlags[1] = false;
				GameMap.pendingFlags[2] = true;
				if (GameMap.messageMode != 1)
				{
					--GameMap.messageIndex;
				}
				return 29;
			}
			if (GameMap.pendingFlags[0] && !GameMap.gameOver)
			{
				// Flag 0 closes on any pending input or when countdown 0 runs out; until then the
				// frame does nothing more.
				if (GameCanvas.pendingInput == 0 && !GameCanvas.tickCountdown(0, n))
				{
					return result;
				}
				if ((result = GameMap.nextScreen) == 28 || result == 18)
				{
					GameMap.exitFlag = true;
				}
				GameMap.promptText = null;
				GameMap.pendingFlags[0] = false;
				GameMap.pendingFlags[1] = false;
				GameMap.pendingFlags[2] = true;
				return result;
			}
			if (GameMap.pendingFlags[1] && !GameMap.gameOver)
			{
				// Flag 1 closes on the 0x1000000 bit of pendingInput; the countdown can close it
				// only on screen 100 or in demo mode.
				boolean b = (GameCanvas.pendingInput & 0x1000000) != 0x0;
				if ((GameController.screenState == 100 || GameMap.demoActive) && !b)
				{
					b = GameCanvas.tickCountdown(0, n);
				}
				if (b)
				{
					if ((result = GameMap.nextScreen) == 28 || result == 18)
					{
						GameMap.exitFlag = true;
					}
					GameMap.promptText = null;
					GameMap.pendingFlags[0] = false;
					GameMap.pendingFlags[1] = false;
					GameMap.pendingFlags[2] = true;
				}
				// The back key opens the pause state over a confirm prompt, except on screen 100
				// or in demo mode.
				if (GameCanvas.isKeyPressed(2097152) && GameController.screenState != 100 && !GameMap.demoActive)
				{
					showMessage(101);
					GameCanvas.cursorTime = GameCanvas.menuCursor.getValue();
					result = 29;
					GameMap.redrawAll = true;
					GameCanvas.stopSound();
					GameMap.pendingFlags[0] = false;
					GameMap.pendingFlags[1] = false;
					GameMap.pendingFlags[2] = true;
					if (GameMap.messageMode != 1)
					{
						--GameMap.messageIndex;
					}
				}
				return result;
			}
		}
		catch (final Exception obj)
		{
			obj.printStackTrace();
		}
		switch (screenState)
		{
			case 101:
			{
				final boolean backPressed = GameCanvas.isKeyPressed(2097152);
				final boolean confirmPressed = GameCanvas.isKeyPressed(4194304);
				// On the retry prompt, back returns 18 and sets exitFlag. Confirm reloads the
				// current level from the checkpoint coins and lives and returns 27.
				if (GameMap.waitingForInput)
				{
					if (backPressed)
					{
						GameMap.exitFlag = true;
						GameMap.promptText = null;
						GameMap.pendingFlags[0] = false;
						GameMap.pendingFlags[1] = false;
						GameMap.pendingFlags[2] = true;
						GameCanvas.cursorTime = GameCanvas.menuCursor.getValue();
						GameCanvas.startSound(184549809, false);
						return 18;
					}
					if (confirmPressed)
					{
						reset();
						GameMap.promptText = null;
						GameMap.pendingFlags[0] = false;
						GameMap.pendingFlags[1] = false;
						GameMap.pendingFlags[2] = true;
						GameMap.savedCoins = GameMap.checkpointCoins;
						GameMap.maxLives = GameMap.checkpointLives;
						loadLevel(GameMap.level);
						handleEvent(100);
						GameController.showLevelTitle(GameMap.level);
						return 27;
					}
					break;
				}
				// The intro screen waits for one of two keys and then returns 46.
				if (GameMap.introActive)
				{
					if (!GameCanvas.isKeyPressed(32768) && !GameCanvas.isKeyPressed(16))
					{
						break;
					}
					GameMap.promptText = null;
					GameMap.pendingFlags[0] = false;
					GameMap.pendingFlags[1] = false;
					GameMap.pendingFlags[2] = true;
					GameCanvas.cursorTime = GameCanvas.menuCursor.getValue();
					return 46;
				}
				// The frame runs unless back was pressed or a pause was requested; game over or
				// demo mode still runs it. Otherwise the code falls through to the pause state
				// below.
				if (!backPressed && !GameMap.pauseRequested || GameMap.gameOver || GameMap.demoActive)
				{
					try
					{
						// The timer advances only during normal play. At 90 percent of maxTime the
						// cursor entity's animation is set to -1, and past maxTime the timer stops
						// and the turn ends. Example: maxTime 60000 switches the animation at
						// 54000.
						if (GameCanvas.timerMode == 2 || GameCanvas.timerMode == 3)
						{
							if (GameMap.messageMode == 0)
							{
								GameMap.elapsed += n;
							}
							if (GameMap.cursorEntity.animation != -1 && GameMap.elapsed > GameCanvas.maxTime * 90 / 100)
							{
								GameMap.cursorEntity.setAnimation(-1, true, 0);
							}
							if (GameMap.elapsed > GameCanvas.maxTime)
							{
								GameCanvas.timerMode = 0;
								endTurn();
							}
						}
						// Once segments are set and actorCoins passes half of maxTime, the first
						// unused trigger text is started as a script and the segments are cleared.
						if (GameMap.segmentCount > 0 && GameMap.actorCoins > GameCanvas.maxTime >> 1 && GameMap.messageMode == 0)
						{
							for (int n2 = 0; n2 < GameMap.messageTexts.length; ++n2)
							{
								if (GameMap.messageTexts[n2] != null)
								{
									splitMessages(GameMap.messageTexts[n2]);
									GameMap.messageTexts[n2] = null;
									break;
								}
							}
							GameMap.messageMode = 2;
							GameMap.segmentCount = 0;
						}
						if (GameMap.player != null)
						{
							GameMap.player.moved = false;
						}
						// Monsters fill the array from the front, so the loop stops at the first
						// empty slot.
						for (int n3 = 0; n3 < GameMap.monsters.length && GameMap.monsters[n3] != null; ++n3)
						{
							if (GameMap.monsters[n3].isAwake() || GameMap.monsters[n3].kind == -1 || GameMap.monsters[n3].kind == -1)
							{
								GameMap.monsters[n3].update(n);
							}
						}
						// In normal play the player and cursor update and the camera stays centred
						// on focusEntity unless auto-scroll is on. With auto-scroll each frame
						// moves by n / step. Example: n 60 with step 15 moves 4 pixels.
						if (GameMap.messageMode == 0)
						{
							if (GameMap.player != null && GameMap.player.active)
							{
								GameMap.player.update(n);
							}
							if (GameMap.cursorMonster != null && GameCanvas.selectorShown)
							{
								GameMap.cursorMonster.update(n);
							}
							if (!GameMap.scrollXEnabled && !GameMap.scrollYEnabled)
							{
								final int n4 = GameMap.focusEntity.x - GameMap.viewWidth / 2;
								final int n5 = GameMap.focusEntity.y - GameMap.viewHeight / 2;
								scrollBy(n4 - GameMap.cameraX, n5 - GameMap.cameraY);
							}
							if (GameMap.shadow != null && GameMap.shadow.active)
							{
								GameMap.shadow.update(n);
							}
							if (GameMap.scrollXEnabled)
							{
								scrollBy(n / GameMap.scrollXStep, 0);
							}
							if (GameMap.scrollYEnabled && !GameMap.scrollYBlocked)
							{
								scrollBy(n / GameMap.scrollYStep, 0);
							}
						}
						else
						{
							// While a script runs, the player is only animated, not moved by
							// input.
							if (GameMap.player != null && GameMap.player.active)
							{
								GameMap.player.animate(n);
							}
							if (GameMap.cursorMonster != null)
							{
								GameMap.cursorMonster.update(n);
							}
						}
						GameCanvas.tick();
						// do-while is only reached when the table is not empty, so the first
						// nextElement call has an element.
						if (!GameMap.actorTable.isEmpty())
						{
							final Enumeration elements = GameMap.actorTable.elements();
							do
							{
								((Monster)elements.nextElement()).update(n);
							}
							while (elements.hasMoreElements());
						}
						int n6 = n;
						// Mode 2 runs one script line per frame. After the last line the script
						// ends, play goes back to mode 0 and the blackout is cleared.
						if (GameMap.messageMode == 2)
						{
							if (GameMap.messageIndex < GameMap.messageList.size() - 1)
							{
								runCommand((String)GameMap.messageList.elementAt(++GameMap.messageIndex));
							}
							else
							{
								GameMap.messageMode = 0;
								GameMap.messageList.removeAllElements();
								GameMap.pendingNotice = false;
							}
						}
						else if (GameMap.messageMode == 1)
						{
							// Mode 1 waits on the line at messageIndex; its first character minus
							// '0' is the command code, matching runCommand.
							final String str;
							final int n7;
							if ((n7 = (str = (String)GameMap.messageList.elementAt(GameMap.messageIndex)).charAt(0) - 48) == 14)
							{
								final boolean doneX = approachX(GameCanvas.cameraTargetX);
								final boolean doneY = approachY(GameCanvas.cameraTargetY);
								if (doneX && doneY)
								{
									GameMap.messageMode = 2;
								}
							}
							else if (n7 == 33)
							{
								// The name "pc" stands for the player; any other name is looked up
								// in actorTable. The found target gets the camera focus once the
								// pan ends.
								final int key = GameCanvas.parseHashField(str, 1);
								Monster target = null;
								if (key == "pc".hashCode())
								{
									if (GameMap.player != null)
									{
										target = GameMap.player;
									}
								}
								else
								{
									target = (Monster)GameMap.actorTable.get(new Integer(key));
								}
								final boolean doneX = approachX(GameCanvas.cameraTargetX);
								final boolean doneY = approachY(GameCanvas.cameraTargetY);
								if (doneX && doneY)
								{
									GameMap.focusEntity = target;
									GameMap.messageMode = 2;
								}
							}
							else if (n7 == 23)
							{
								// Command 23 waits until the actor's animation reports it is
								// finished.
								final int key = GameCanvas.parseHashField(str, 4);
								if (((Monster)GameMap.actorTable.get(new Integer(key))).isFinished())
								{
									GameMap.messageMode = 2;
								}
							}
							else if (n7 == 24)
							{
								boolean b2 = true;
								// Each target moves by its step on each axis and snaps to its goal
								// once within half a step, rounded up. Example: step 4, goal 100,
								// x 98 moves to 102, which is inside 98..102, so x becomes 100.
								// The wait ends when every target has snapped.
								for (int n8 = 0; n8 < GameCanvas.moveTargetCount; ++n8)
								{
									final int int2 = GameCanvas.parseHashField(str, (n8 << 2) + 2);
									final Monster monster;
									if ((monster = (Monster)GameMap.actorTable.get(new Integer(int2))).x > GameCanvas.moveTargetsX[n8])
									{
										monster.x -= GameCanvas.moveSteps[n8];
									}
									else if (monster.x < GameCanvas.moveTargetsX[n8])
									{
										monster.x += GameCanvas.moveSteps[n8];
									}
									if (monster.y > GameCanvas.moveTargetsY[n8])
									{
										monster.y -= GameCanvas.moveSteps[n8];
									}
									else if (monster.y < GameCanvas.moveTargetsY[n8])
									{
										monster.y += GameCanvas.moveSteps[n8];
									}
									if (monster.x >= GameCanvas.moveTargetsX[n8] - (GameCanvas.moveSteps[n8] + 1) / 2 && monster.x <= GameCanvas.moveTargetsX[n8] + (GameCanvas.moveSteps[n8] + 1) / 2 && monster.y >= GameCanvas.moveTargetsY[n8] - (GameCanvas.moveSteps[n8] + 1) / 2 && monster.y <= GameCanvas.moveTargetsY[n8] + (GameCanvas.moveSteps[n8] + 1) / 2)
									{
										monster.x = GameCanvas.moveTargetsX[n8];
										monster.y = GameCanvas.moveTargetsY[n8];
									}
									else
									{
										b2 = false;
									}
								}
								if (b2)
								{
									GameMap.messageMode = 2;
								}
							}
							else if (n7 == 5)
							{
								final Entity entity =
									GameMap.player;
								// The player walks n / targetSpeed pixels per axis each frame and
								// snaps when the rest is no larger than one step. Example: n 50
								// and speed 10 give 5 pixels; with 3 pixels left it snaps to the
								// target. The camera follows by the same amount except on level 4.
								final int n9 = GameCanvas.targetX - entity.x;
								final int n10 = GameCanvas.targetY - entity.y;
								if (n9 == 0 && n10 == 0)
								{
									GameMap.messageMode = 2;
								}
								else
								{
									int n11 = 0;
									int n12 = 0;
									if (n9 > 0)
									{
										n11 = n6 / GameCanvas.targetSpeed;
									}
									else if (n9 < 0)
									{
										n11 = -n6 / GameCanvas.targetSpeed;
									}
									if (n10 > 0)
									{
										n12 = n6 / GameCanvas.targetSpeed;
									}
									else if (n10 < 0)
									{
										n12 = -n6 / GameCanvas.targetSpeed;
									}
									if (Math.abs(n9) > Math.abs(n11))
									{
										entity.x += n11;
									}
									else
									{
										n11 = n9;
										entity.x = GameCanvas.targetX;
									}
									if (Math.abs(n10) > Math.abs(n12))
									{
										entity.y += n12;
									}
									else
									{
										n12 = n10;
										entity.y = GameCanvas.targetY;
									}
									if (GameMap.level != 4)
									{
										scrollBy(n11, n12);
									}
									entity.animate(n6);
								}
							}
						}
						result = 0;
						break;
					}
					catch (final Exception obj2)
					{
						obj2.printStackTrace();
						break;
					}
				}
				// Reached when back was pressed or a pause was requested during play: opens the
				// pause state and returns 29.
				try
				{
					showMessage(101);
					GameCanvas.cursorTime = GameCanvas.menuCursor.getValue();
					result = 29;
					GameMap.redrawAll = true;
					GameCanvas.stopSound();
					break;
				}
				catch (final Exception obj3)
				{
					obj3.printStackTrace();
					break;
				}
			}
			default:
			{
				break;
			}
		}
		return result;
	}

	/**
	 * Sets screenState to 101 only for the GameController.pushState call, then restores the
	 * caller's screen state.
	 */
	private static void showMessage(final int n)
	{
		final int screenState = GameController.screenState;
		GameController.screenState = 101;
		GameController.pushState();
		GameController.screenState = screenState;
	}

	/**
	 * Draws map tiles from columns left..right and rows top..bottom (inclusive, in global tile
	 * coordinates) into the wrap-around image; tiles outside the map are skipped. Each cell gets
	 * the background colour, then any matching region colours, then the tile and its overlay, with
	 * flag bit 1 passed to drawTile.
	 */
	private static void renderTiles(final int left, final int top, final int right, final int bottom)
	{
		GameMap.mapGraphics.setColor(0);
		for (int col = left; col <= right; ++col)
		{
			if (col >= 0 && col < GameMap.mapWidth)
			{
				// The wrap-around x position. Example: with viewTilesX 31, column 40 goes to x =
				// (40 % 31) * 8 = 72.
				final int n4 = col % GameMap.viewTilesX << 3;
				for (int row = top; row <= bottom; ++row)
				{
					if (row >= 0 && row < GameMap.mapHeight)
					{
						int n6 = row;
						int n7 = col;
						int j = 0;
						// find the layer holding this tile and the tile's position inside it
						if (GameMap.layerIds != null)
						{
							if (GameMap.verticalLayers)
							{
								j = 0;
								while (true)
								{
									if (j >= GameMap.layerIds.length)
									{
										break;
									}
									if ((n6 -= GameMap.layerSizes[j][0]) < 0)
									{
										n6 += GameMap.layerSizes[j][0];
										break;
									}
									++j;
								}
							}
							else
							{
								for (j = 0; j < GameMap.layerIds.length; ++j)
								{
									if ((n7 -= GameMap.layerSizes[j][1]) < 0)
									{
										n7 += GameMap.layerSizes[j][1];
										break;
									}
								}
							}
						}
						// The clip keeps each draw inside its own 8x8 cell of the image.
						final int n11 = row % GameMap.viewTilesY << 3;
						GameMap.mapGraphics.setClip(n4, n11, 8, 8);
						GameMap.mapGraphics.setColor(GameMap.bgR, GameMap.bgG, GameMap.bgB);
						GameMap.mapGraphics.fillRect(n4, n11, 8, 8);
						// Regions are tested against layer-local coordinates. Example:
						// side-by-side layers 40 and 30 wide put global column 55 at layer 1,
						// column 15.
						for (int l = 0; l < GameMap.regionCount; ++l)
						{
							if (GameMap.regionX[l] <= n7 && GameMap.regionX[l] + GameMap.regionW[l] > n7 && GameMap.regionY[l] <= n6 && GameMap.regionY[l] + GameMap.regionH[l] > n6)
							{
								GameMap.mapGraphics.setColor(GameMap.regionR[l], GameMap.regionG[l], GameMap.regionB[l]);
								GameMap.mapGraphics.fillRect(n4, n11, 8, 8);
							}
						}
						if (GameMap.tileIds[j][n6][n7] != 0)
						{
							GameMap.sprites[GameMap.tileIds[j][n6][n7] - 1].drawTile(GameMap.mapGraphics, n4, n11, GameMap.tileFlags[j][n6][n7] & 2);
						}
						if (GameMap.hasOverlay && GameMap.overlayIds[j][n6][n7] != 0)
						{
							GameMap.sprites[GameMap.overlayIds[j][n6][n7] - 1].drawTile(GameMap.mapGraphics, n4, n11, GameMap.overlayFlags[j][n6][n7] & 2);
						}
					}
				}
			}
		}
	}

	public static void render(final Graphics g)
	{
		// The game-over screen shows only a filled background and the player; the intro screen
		// shows only the background.
		if (GameMap.gameOver)
		{
			GameCanvas.fillScreen(g, 13099502);
			if (GameMap.player != null)
			{
				GameMap.player.paint(g);
				return;
			}
		}
		else
		{
			if (GameMap.introActive)
			{
				GameCanvas.fillScreen(g, 13099502);
				return;
			}
			final Graphics graphics = g;
			g.setClip(0, 16, GameMap.viewWidth, GameMap.viewHeight);
			// Visible tile range. Example: cameraX 100 with viewTilesX 31 covers columns 12 to 42.
			final int n = GameMap.cameraX / 8;
			final int n2 = GameMap.cameraY / 8;
			final int n3 = n + GameMap.viewTilesX - 1;
			final int n4 = n2 + GameMap.viewTilesY - 1;
			// A full repaint also starts the level music, chosen by titleKind.
			if (GameMap.mapDirty)
			{
				GameMap.mapDirty = false;
				GameMap.mapGraphics.setColor(GameMap.bgR, GameMap.bgG, GameMap.bgB);
				GameMap.mapGraphics.fillRect(0, 0, GameMap.mapPixelW, GameMap.mapPixelH);
				renderTiles(n, n2, n3, n4);
				GameMap.drawnLeft = n;
				GameMap.drawnRight = n3;
				GameMap.drawnTop = n2;
				GameMap.drawnBottom = n4;
				if (GameMap.titleKind == 1)
				{
					playMusic(184549768);
				}
				else if (GameMap.titleKind == 2)
				{
					playMusic(184549747);
				}
				else if (GameMap.titleKind == 3)
				{
					playMusic(184549759);
				}
				else if (GameMap.titleKind == 4)
				{
					playMusic(184549788);
				}
			}
			// the map image wraps around, so only newly exposed columns and rows are redrawn
			if (GameMap.drawnLeft != n)
			{
				int drawnLeft;
				int drawnRight;
				// Scrolling left draws the new columns from the new left edge up to one before the
				// old left edge, capped at the new right edge; scrolling right draws from one past
				// the old right edge, raised to the new left edge. Only the rows already held are
				// drawn, and the row step below then covers the new rows across the new columns.
				if (n < GameMap.drawnLeft)
				{
					drawnLeft = n;
					if ((drawnRight = GameMap.drawnLeft - 1) > n3)
					{
						drawnRight = n3;
					}
				}
				else
				{
					drawnLeft = GameMap.drawnRight + 1;
					drawnRight = n3;
					if (drawnLeft < n)
					{
						drawnLeft = n;
					}
				}
				renderTiles(drawnLeft, GameMap.drawnTop, drawnRight, GameMap.drawnBottom);
				GameMap.drawnLeft = n;
				GameMap.drawnRight = n3;
			}
			if (GameMap.drawnTop != n2)
			{
				int drawnTop;
				int drawnBottom;
				if (n2 < GameMap.drawnTop)
				{
					drawnTop = n2;
					if ((drawnBottom = GameMap.drawnTop - 1) > n4)
					{
						drawnBottom = n4;
					}
				}
				else
				{
					drawnTop = GameMap.drawnBottom + 1;
					drawnBottom = n4;
					if (drawnTop < n2)
					{
						drawnTop = n2;
					}
				}
				renderTiles(GameMap.drawnLeft, drawnTop, GameMap.drawnRight, drawnBottom);
				GameMap.drawnTop = n2;
				GameMap.drawnBottom = n4;
			}
			// Positions of the view's edges inside the wrap-around image; when the end is not past
			// the start, the view wraps on that axis.
			final int n6 = GameMap.cameraX % GameMap.mapPixelW;
			final int n7 = (GameMap.cameraX + GameMap.viewWidth) % GameMap.mapPixelW;
			final int n8 = GameMap.cameraY % GameMap.mapPixelH;
			final int n9 = (GameMap.cameraY + GameMap.viewHeight) % GameMap.mapPixelH;
			// Example: image width 248, view width 240, cameraX 100 give start 100 and end 92, so
			// the view wraps: image x 100..247 goes to screen x 0..147 and image x 0..91 goes to
			// screen x 148 onward.
			if (n7 > n6)
			{
				if (n9 > n8)
				{
					// The +16 moves the map below the 16-pixel HUD strip that viewHeight leaves
					// out.
					graphics.drawImage(GameMap.mapImage, -n6, -n8 + 16, 0);
				}
				else
				{
					graphics.setClip(0, 16, GameMap.viewWidth, GameMap.mapPixelH - n8);
					graphics.drawImage(GameMap.mapImage, -n6, -n8 + 16, 0);
					graphics.setClip(0, GameMap.mapPixelH - n8 + 16, GameMap.viewWidth, n9);
					graphics.drawImage(GameMap.mapImage, -n6, GameMap.mapPixelH - n8 + 16, 0);
				}
			}
			else if (n9 > n8)
			{
				graphics.setClip(0, 16, GameMap.mapPixelW - n6, GameMap.viewHeight);
				graphics.drawImage(GameMap.mapImage, -n6, -n8 + 16, 0);
				graphics.setClip(GameMap.mapPixelW - n6, 16, n7, GameMap.viewHeight);
				graphics.drawImage(GameMap.mapImage, GameMap.mapPixelW - n6, -n8 + 16, 0);
			}
			else
			{
				graphics.setClip(0, 16, GameMap.mapPixelW - n6, GameMap.mapPixelH - n8);
				graphics.drawImage(GameMap.mapImage, -n6, -n8 + 16, 0);
				graphics.setClip(GameMap.mapPixelW - n6, 16, n7, GameMap.mapPixelH - n8);
				graphics.drawImage(GameMap.mapImage, GameMap.mapPixelW - n6, -n8 + 16, 0);
				graphics.setClip(0, GameMap.mapPixelH - n8 + 16, GameMap.mapPixelW - n6, n9);
				graphics.drawImage(GameMap.mapImage, -n6, GameMap.mapPixelH - n8 + 16, 0);
				graphics.setClip(GameMap.mapPixelW - n6, GameMap.mapPixelH - n8 + 16, n7, n9);
				graphics.drawImage(GameMap.mapImage, GameMap.mapPixelW - n6, GameMap.mapPixelH - n8 + 16, 0);
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			final Graphics graphics2 = g;
			g.setClip(0, 16, GameMap.viewWidth, GameMap.viewHeight);
			// Static entities are drawn first, then dynamic ones in y order, then fixed ones, so
			// later groups cover earlier ones.
			for (int i = 0; i < GameMap.staticCount; ++i)
			{
				GameMap.staticEntities[i].draw(graphics2, -GameMap.cameraX, -GameMap.cameraY);
			}
			// The order is reset to identity each frame before sorting, because entities move and
			// slots change between frames.
			for (int j = 0; j < GameMap.drawOrder.length; ++j)
			{
				GameMap.drawOrder[j] = j;
			}
			GameCanvas.sortByY(GameMap.drawOrder, GameMap.dynamicCount - 1);
			for (int k = 0; k < GameMap.dynamicCount; ++k)
			{
				final int n10 = GameMap.drawOrder[k];
				if ((!GameMap.scrollXEnabled || GameMap.dynamicEntities[n10].kind != -1) && (GameMap.dynamicEntities[n10].kind != -1 || GameMap.messageMode > 0 || GameMap.dynamicEntities[n10].shown))
				{
					GameMap.dynamicEntities[n10].draw(graphics2, -GameMap.cameraX, -GameMap.cameraY);
				}
			}
			for (int l = 0; l < GameMap.fixedCount; ++l)
			{
				GameMap.fixedEntities[l].draw(graphics2, -GameMap.cameraX, -GameMap.cameraY);
			}
			if (GameMap.shadow != null && GameMap.shadow.active)
			{
				GameMap.shadow.draw(g, -GameMap.cameraX, -GameMap.cameraY);
			}
			if (GameCanvas.selectorShown)
			{
				// While the cursor monster has an animation it is drawn 20 pixels higher above the
				// player.
				int n11 = 0;
				if (GameMap.cursorMonster.animation != -1)
				{
					n11 = 20;
				}
				if (GameMap.player != null)
				{
					GameMap.cursorMonster.draw(g, GameMap.player.x - GameMap.cameraX, GameMap.player.y - GameMap.cameraY - n11);
				}
				else
				{
					GameMap.cursorMonster.draw(g, GameMap.player.x - GameMap.cameraX, GameMap.player.y - GameMap.cameraY - n11);
				}
			}
			if (GameMap.pendingNotice)
			{
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameMap.redrawAll = true;
			}
			// formatTime reports a change in the time text, which leads to a redraw of only the
			// timer area.
			if (GameCanvas.formatTime(GameMap.timeText, GameMap.elapsed, GameCanvas.maxTime))
			{
				GameMap.timerDirty = true;
			}
			// Full HUD repaint: title sprite, life bar, score sprite with the time, and clock
			// sprite with the coin counter. Example: lives 3 with barWidth 60 fills 30 pixels.
			if (GameMap.redrawAll)
			{
				GameMap.redrawAll = false;
				final Graphics graphics3 = g;
				GameCanvas.resetClip(g);
				graphics3.setColor(13099502);
				graphics3.fillRect(0, 0, GameCanvas.screenWidth, GameMap.hudHeight - 1);
				int n12 = GameMap.hudLeft;
				final int n13 = GameMap.hudHeight >> 1;
				GameMap.titleSprite.drawAnchored(graphics3, n12, n13, 6, 0);
				n12 += GameMap.titleSprite.getWidth() + 2;
				GameCanvas.resetClip(graphics3);
				int n14 = n13 - (GameMap.barHeight >> 1);
				++n14;
				graphics3.setColor(16777215);
				graphics3.fillRect(n12, n14, GameMap.barWidth, GameMap.barHeight);
				final int n15 = GameMap.lives * GameMap.barWidth / 6;
				graphics3.setColor(16737792);
				graphics3.fillRect(n12, n14, n15, GameMap.barHeight);
				graphics3.setColor(10027008);
				graphics3.drawRect(n12 - 1, n14 - 1, GameMap.barWidth, GameMap.barHeight);
				final int n16 = GameMap.barX;
				GameMap.scoreSprite.drawAnchored(graphics3, n16, n13, 3, 0);
				final int n17;
				// The span between the score sprite and the clock sprite is stored so the timer
				// can be repainted alone.
				GameMap.timerLeftX = (n17 = n16 + ((GameMap.scoreSprite.getWidth() >> 1) + 3));
				GameCanvas.font.drawChars(graphics3, GameMap.timeText, 0, GameMap.timeText.length, n17, n13, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 6);
				final int clockLeft;
				GameMap.timerRightX = (clockLeft = GameMap.clockX) - GameMap.clockSprite.getWidth() / 2 - 2;
				GameMap.clockSprite.drawAnchored(graphics3, clockLeft, n13, 3, 0);
				final int counterX = clockLeft + ((GameMap.clockSprite.getWidth() >> 1) + 3);
				// Example: coinProgress 7 writes "07", and the draw starts at index 1 so the
				// leading zero is skipped; from 10 upward it starts at index 0.
				GameMap.counterText[0] = (char)(GameMap.coinProgress / 10 + 48);
				GameMap.counterText[1] = (char)(GameMap.coinProgress % 10 + 48);
				int n18 = 1;
				if (GameMap.coinProgress / 10 > 0)
				{
					n18 = 0;
				}
				GameCanvas.font.drawChars(graphics3, GameMap.counterText, n18, GameMap.counterText.length - n18 - 1, counterX, n13, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 6);
			}
			// Timer-only repaint: clears the stored span and redraws the time text within a clip.
			if (GameMap.timerDirty)
			{
				GameMap.timerDirty = false;
				final Graphics graphics4 = g;
				g.setClip(GameMap.timerLeftX, 0, GameMap.timerRightX - GameMap.timerLeftX, GameMap.hudHeight - 1);
				graphics4.setColor(13099502);
				graphics4.fillRect(GameMap.timerLeftX, 0, GameMap.timerRightX - GameMap.timerLeftX, GameMap.hudHeight - 1);
				final int n19 = GameMap.timerLeftX;
				final int n20 = GameMap.hudHeight >> 1;
				GameCanvas.font.drawChars(graphics4, GameMap.timeText, 0, GameMap.timeText.length, n19, n20, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 6);
			}
		}
	}

	/**
	 * Fills the panel rectangle and draws a border; drawRect covers one pixel more than the fill
	 * in each direction.
	 */
	public static void drawPanel(final Graphics graphics, final int n, final int n2)
	{
		graphics.setColor(2571085);
		graphics.fillRect(n, n2, GameMap.panelWidth, GameMap.panelHeight);
		graphics.setColor(6190000);
		graphics.drawRect(n, n2, GameMap.panelWidth, GameMap.panelHeight);
	}

	public static void drawHighlight(final Graphics graphics, int arecount, int pagecount, final int x, final int y)
	{
		graphics.setColor(16776960);
		graphics.fillRect(x + 1, y + 1, arecount, pagecount);
	}

	/**
	 * Moves cameraY one pixel at a time toward n, at most approachStep pixels per call, and
	 * returns true once it reaches or passes n. Example: from 10 to 3 with step 4 it stops at 6
	 * and returns false; the next call reaches 3 and returns true. No clamping is applied here.
	 */
	private static boolean approachY(final int n)
	{
		if (GameMap.cameraY == n)
		{
			return true;
		}
		if (GameMap.cameraY > n)
		{
			for (int i = 0; i < GameMap.approachStep; ++i)
			{
				if (--GameMap.cameraY <= n)
				{
					return true;
				}
			}
		}
		else if (GameMap.cameraY < n)
		{
			for (int j = 0; j < GameMap.approachStep; ++j)
			{
				if (++GameMap.cameraY >= n)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same stepping as approachY, applied to cameraX.
	 */
	private static boolean approachX(final int n)
	{
		if (GameMap.cameraX == n)
		{
			return true;
		}
		if (GameMap.cameraX > n)
		{
			for (int i = 0; i < GameMap.approachStep; ++i)
			{
				if (--GameMap.cameraX <= n)
				{
					return true;
				}
			}
		}
		else if (GameMap.cameraX < n)
		{
			for (int j = 0; j < GameMap.approachStep; ++j)
			{
				if (++GameMap.cameraX >= n)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the flag byte (0..255) of tile column n and row n2, or -1 when either is negative or
	 * the position falls outside its layer's arrays. Bit 0 blocks movement, bit 1 is a drawing
	 * flag, bits 2-3 and the high nibble are tested by the checks below.
	 */
	private static int getTileValue(int n, int n2)
	{
		if (n >= 0 && n2 >= 0)
		{
			int n5 = 0;
			if (GameMap.layerIds != null)
			{
				// The global position is turned into a layer index and a layer-local position by
				// subtracting layer sizes along the stacking axis.
				if (GameMap.verticalLayers)
				{
					n5 = 0;
					while (true)
					{
						if (n5 >= GameMap.layerIds.length)
						{
							break;
						}
						if ((n2 -= GameMap.layerSizes[n5][0]) < 0)
						{
							n2 += GameMap.layerSizes[n5][0];
							break;
						}
						++n5;
					}
				}
				else
				{
					for (n5 = 0; n5 < GameMap.layerIds.length; ++n5)
					{
						if ((n -= GameMap.layerSizes[n5][1]) < 0)
						{
							n += GameMap.layerSizes[n5][1];
							break;
						}
					}
				}
			}
			if (n5 < GameMap.tileFlags.length && n2 < GameMap.tileFlags[n5].length && n < GameMap.tileFlags[n5][n2].length)
			{
				return GameMap.tileFlags[n5][n2][n] & 255;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Takes pixel coordinates and returns bits 2-3 of the tile's flags when they are 2 or 3, else
	 * 0. -1 reads as 3 in those bits, so positions that give -1 return 3.
	 */
	public static int tileAt(final int n, final int n2)
	{
		final int n3 = n2 / 8;
		int n5;
		if ((n5 = getTileValue(n / 8, n3) >> 2 & 3) != 2 && n5 != 3)
		{
			return 0;
		}
		return n5;
	}

	/**
	 * When b is set, n and n2 are tile coordinates; otherwise they are pixels, divided by 8.
	 * Movement fails outside the map or on tiles with bit 0 set; -1 has bit 0 set, so a failed
	 * lookup blocks too.
	 */
	public static boolean canMove(final boolean b, final int n, final int n2)
	{
		if (b)
		{
			final int tileValue = getTileValue(n, n2);
			if (n < 0 || n >= GameMap.mapWidth || n2 < 0 || n2 >= GameMap.mapHeight || (tileValue & 0x1) != 0x0)
			{
				return false;
			}
		}
		else
		{
			if (n < 0 || n / 8 >= GameMap.mapWidth || n2 < 0 || n2 / 8 >= GameMap.mapHeight)
			{
				return false;
			}
			final int n4 = n2 / 8;
			if ((getTileValue(n / 8, n4) & 0x1) != 0x0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the high nibble of the tile's flags is 3.
	 */
	public static boolean isTileKindThree(final int n, final int n2)
	{
		if (getTileValue(n, n2) >> 4 == 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * High nibbles 4 and 10 count as a hazard.
	 */
	public static boolean isHazard(final int n, final int n2)
	{
		int tileValue;
		if ((tileValue = getTileValue(n, n2)) >> 4 != 4 && tileValue >> 4 != 10)
		{
			return false;
		}
		return true;
	}

	public static boolean isTileKindFive(final int n, final int n2)
	{
		if (getTileValue(n, n2) >> 4 == 5)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the high nibble of the flags, with 10 mapped to 2 and anything above 2 mapped to 0.
	 * Rows within two of the bottom return -1. Example: mapHeight 30 gives -1 for rows 28 and 29.
	 */
	public static int tileType(final int n, final int n2)
	{
		if (n2 + 2 < GameMap.mapHeight && n < GameMap.mapWidth)
		{
			int n3;
			if ((n3 = getTileValue(n, n2) >> 4) == 10)
			{
				n3 = 2;
			}
			if (n3 > 2)
			{
				n3 = 0;
			}
			return n3;
		}
		return -1;
	}

	/**
	 * Takes pixel coordinates; true when bits 2-3 of the tile's flags equal 1.
	 */
	public static boolean isWall(final int n, final int n2)
	{
		if (n / 8 < GameMap.mapWidth && n2 / 8 < GameMap.mapHeight)
		{
			final int n3 = n2 / 8;
			if ((getTileValue(n / 8, n3) >> 2 & 3) == 1)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Starts the script of any trigger whose inclusive pixel rectangle holds the point, during
	 * normal play and outside the intro. Setting messageMode stops later triggers in the same call
	 * from matching, so one trigger fires per call at most. Scripts starting with code 39 or 42
	 * keep their text and can fire again.
	 */
	public static void probeAt(final int n, final int n2)
	{
		for (int n3 = 0; n3 < GameMap.messageCount; ++n3)
		{
			if (n >= GameMap.messageX[n3] && n <= GameMap.messageX[n3] + GameMap.messageW[n3] && n2 >= GameMap.messageY[n3] && n2 <= GameMap.messageY[n3] + GameMap.messageH[n3] && GameMap.messageTexts[n3] != null && GameMap.messageMode == 0 && !GameMap.introActive)
			{
				GameMap.messageMode = 1;
				splitMessages(GameMap.messageTexts[n3]);
				if (GameMap.messageTexts[n3].charAt(0) - 48 != 39 && GameMap.messageTexts[n3].charAt(0) - 48 != 42)
				{
					GameMap.messageTexts[n3] = null;
				}
				GameMap.messageMode = 2;
			}
		}
	}

	/**
	 * Splits the script at newlines into trimmed, non-blank lines and sets messageIndex to -1. The
	 * newline added at the end makes the last line count. Example: "2,1\n\n4" gives ["2,1", "4"].
	 */
	private static boolean splitMessages(final String str)
	{
		final String text = new StringBuffer().append(str).append('\n').toString();
		int start = 0;
		GameMap.messageIndex = -1;
		GameMap.messageList.removeAllElements();
		for (int i = 0; i < text.length(); ++i)
		{
			if (text.charAt(i) == '\n')
			{
				final String trim = text.substring(start, i).trim();
				start = i;
				if (trim.length() > 0)
				{
					GameMap.messageList.addElement(trim);
				}
			}
		}
		System.gc();
		return true;
	}

	/**
	 * Shows string id as a centred notice that closes through prompt flag 1.
	 */
	public static void showStringMenu(final int id)
	{
		GameMap.showingMessage = true;
		GameMap.messageId = id;
		final String text = GameCanvas.loadString(id);
		GameCanvas.optionIndex = 0;
		GameCanvas.menuActive = true;
		GameCanvas.showNotice(text);
		final int n = GameCanvas.screenHeight >>> 1;
		GameCanvas.setMenuBounds(GameCanvas.screenWidth >>> 1, n, 0, 0, 432);
		GameMap.pendingFlags[1] = true;
	}

	/**
	 * Runs one script line: its first character minus '0' is the command code (':' gives 10).
	 * Positions in script fields count in hundredths of a tile and are turned into pixels by (v <<
	 * 3) / 100. Example: 1250 gives 100 pixels. Some commands set messageMode 1 so update waits
	 * for their effect.
	 */
	private static boolean runCommand(final String str)
	{
		final int n = str.charAt(0) - 48;
		GameMap.pendingNotice = false;
		switch (n)
		{
			case 1:
			{
				GameMap.useBounds = false;
				break;
			}
			// Sets the camera bounds box, clamped to 0 and to the map's pixel size.
			case 2:
			{
				GameMap.useBounds = true;
				GameMap.boundsMinX = (GameCanvas.parseIntField(str, 1) << 3) / 100;
				GameMap.boundsMinY = (GameCanvas.parseIntField(str, 2) << 3) / 100;
				GameMap.boundsMaxX = (GameCanvas.parseIntField(str, 3) << 3) / 100;
				GameMap.boundsMaxY = (GameCanvas.parseIntField(str, 4) << 3) / 100;
				GameMap.boundsMinY = ((GameMap.boundsMinY < 0) ? 0 : GameMap.boundsMinY);
				GameMap.boundsMinX = ((GameMap.boundsMinX < 0) ? 0 : GameMap.boundsMinX);
				GameMap.boundsMaxX = ((GameMap.boundsMaxX > GameMap.mapWidth << 3) ? (GameMap.mapWidth << 3) : GameMap.boundsMaxX);
				GameMap.boundsMaxY = ((GameMap.boundsMaxY > GameMap.mapHeight << 3) ? (GameMap.mapHeight << 3) : GameMap.boundsMaxY);
				break;
			}
			// Shows a message string chosen by field 1; a nonzero option index in field 2 places
			// the menu beside the matching menu box.
			case 3:
			{
				GameMap.showingMessage = true;
				GameMap.demoActive = false;
				final int n3 = 570360063 + GameCanvas.parseIntField(str, 1);
				GameCanvas.optionIndex = GameCanvas.parseIntField(str, 2);
				final String text = GameCanvas.loadString(n3);
				GameCanvas.menuActive = true;
				GameCanvas.showNotice(text);
				final int n4 = GameCanvas.screenHeight >>> 1;
				if (GameCanvas.optionIndex > 0)
				{
					GameCanvas.setMenuBounds(GameCanvas.menuBoxes[GameCanvas.optionIndex - 1].getWidth() + 4, n4, GameCanvas.screenWidth - GameCanvas.menuBoxes[GameCanvas.optionIndex - 1].getWidth() - 4, 0, 161);
				}
				else
				{
					GameCanvas.setMenuBounds(GameCanvas.screenWidth >>> 1, n4, 0, 0, 432);
				}
				GameMap.pendingFlags[1] = true;
				break;
			}
			case 4:
			{
				endTurn();
				break;
			}
			// Sets the player's walk target, animation, mirroring and speed, then waits in mode 1
			// until update brings the player there.
			case 5:
			{
				GameCanvas.targetX = (GameCanvas.parseIntField(str, 1) << 3) / 100;
				GameCanvas.targetY = (GameCanvas.parseIntField(str, 2) << 3) / 100;
				final int animation = GameCanvas.parseActionField(str);
				final int n18 = (GameCanvas.parseIntField(str, 4) != 0) ? 2 : 0;
				GameCanvas.targetSpeed = GameCanvas.parseIntField(str, 5);
				if (GameMap.player != null)
				{
					GameMap.player.setAnimation(animation, true, n18);
				}
				GameMap.messageMode = 1;
				break;
			}
			// Ends the script at once.
			case 10:
			{
				GameMap.messageMode = 0;
				GameMap.messageList.removeAllElements();
				break;
			}
			// Goes to the next level: resets, saves the checkpoint, starts loading, and writes
			// progress, the two bytes of goldenAcornMask, maxLives and the checkpoint coins as a
			// 5-byte record.
			case 11:
			{
				reset();
				GameMap.level++;
				if (GameCanvas.demoFlagsArray[2] && GameCanvas.gameLimit < GameMap.level)
				{
					GameCanvas.unlocked = true;
				}
				GameMap.checkpointCoins = (GameMap.savedCoins = GameMap.coinProgress);
				GameMap.checkpointLives = GameMap.maxLives;
				handleEvent(100);
				GameController.showLevelTitle(GameMap.level);
				GameController.processState(27);
				if (GameMap.progress < GameMap.level - 1 && (!GameCanvas.demoFlagsArray[2] || GameCanvas.gameLimit >= GameMap.level || !GameCanvas.unlocked))
				{
					GameMap.progress = GameMap.level - 1;
				}
				GameCanvas.writeRecord(1, 1, new byte[] {
					(byte)GameMap.progress, (byte)(GameCanvas.goldenAcornMask >> 8), (byte)GameCanvas.goldenAcornMask, (byte)GameMap.maxLives, (byte)GameMap.checkpointCoins
				});
				break;
			}
			case 13:
			{
				GameMap.approachStep = GameCanvas.parseIntField(str, 1);
				break;
			}
			// Sets a camera pan target, shifted by GameCanvas.offsetX and offsetY and clamped so a
			// full screen stays inside the map; mode 1 waits for approachX and approachY to reach
			// it.
			case 14:
			{
				GameCanvas.cameraTargetX = (GameCanvas.parseIntField(str, 1) << 3) / 100 - GameCanvas.offsetX;
				GameCanvas.cameraTargetY = (GameCanvas.parseIntField(str, 2) << 3) / 100 - GameCanvas.offsetY;
				if (GameCanvas.cameraTargetX < 0)
				{
					GameCanvas.cameraTargetX = 0;
				}
				if (GameCanvas.cameraTargetY < 0)
				{
					GameCanvas.cameraTargetY = 0;
				}
				if (GameCanvas.cameraTargetX > (GameMap.mapWidth << 3) - GameCanvas.screenWidth)
				{
					GameCanvas.cameraTargetX = (GameMap.mapWidth << 3) - GameCanvas.screenWidth;
				}
				if (GameCanvas.cameraTargetY > (GameMap.mapHeight << 3) - GameCanvas.screenHeight)
				{
					GameCanvas.cameraTargetY = (GameMap.mapHeight << 3) - GameCanvas.screenHeight;
				}
				GameMap.messageMode = 1;
				break;
			}
			// Sets the pool size; command 16 then fills the pool.
			case 15:
			{
				GameMap.actorPool = new Monster[GameMap.actorPoolSize = GameCanvas.parseIntField(str, 1)];
				GameMap.cursorEntity.setAnimation(-1, true, 0);
				break;
			}
			// Spawns every pool monster at one point into the spare dynamicEntities slots; the
			// player already takes one of the 20 spare slots.
			case 16:
			{
				final int n12 = (GameCanvas.parseIntField(str, 1) << 3) / 100;
				final int n13 = (GameCanvas.parseIntField(str, 2) << 3) / 100;
				int n11;
				if (GameMap.level == 3)
				{
					n11 = 2;
				}
				else
				{
					n11 = 0;
				}
				for (int n14 = 0; n14 < GameMap.actorPoolSize; ++n14)
				{
					GameCanvas.loadLevelTable(2, 0);
					GameMap.actorPool[n14] = new Monster(2);
					GameMap.actorPool[n14].setPosition(n12, n13);
					GameMap.actorPool[n14].setAnimation(0, true, n11);
					GameMap.actorPool[n14].direction = 1;
					GameMap.actorPool[n14].shown = false;
					GameMap.dynamicEntities[GameMap.dynamicCount++] = GameMap.actorPool[n14];
				}
				break;
			}
			// Stores twice field 1 values, read from field 2 onward.
			case 17:
			{
				GameMap.extraParams = new int[GameCanvas.parseIntField(str, 1) << 1];
				for (int l = 0; l < GameMap.extraParams.length; ++l)
				{
					GameMap.extraParams[l] = GameCanvas.parseIntField(str, l + 2);
				}
				break;
			}
			case 18:
			{
				GameCanvas.parseIntField(str, 1);
				break;
			}
			case 19:
			{
				GameCanvas.parseIntField(str, 1);
				break;
			}
			// Creates a named actor, starts it inactive, and adds it to actorTable and to the
			// spare dynamicEntities slots.
			case 22:
			{
				final int int2 = GameCanvas.parseTrailingInt(str);
				final int n9 = (GameCanvas.parseIntField(str, 2) << 3) / 100;
				final int n10 = (GameCanvas.parseIntField(str, 3) << 3) / 100;
				final int key = GameCanvas.parseHashField(str, 4);
				GameCanvas.loadLevelTable(int2, 0);
				final Entity actor;
				(actor = new Monster(int2)).setPosition(n9, n10);
				actor.setAnimation(0, true, 0);
				actor.active = false;
				GameMap.actorTable.put(new Integer(key), actor);
				GameMap.dynamicEntities[GameMap.dynamicCount++] = actor;
				if (GameCanvas.screenWidth > 320 && actor.isAwake())
				{
					GameMap.pendingNotice = true;
				}
				break;
			}
			// Starts an animation on a named actor; when field 3 is false the script waits in mode
			// 1 until the animation reports it is finished.
			case 23:
			{
				final int animation = GameCanvas.parseActionField(str);
				final int n5 = (GameCanvas.parseIntField(str, 2) != 0) ? 2 : 0;
				final boolean booleanField = GameCanvas.parseBooleanField(str, 3);
				final int key = GameCanvas.parseHashField(str, 4);
				final Entity actor;
				(actor = (Monster)GameMap.actorTable.get(new Integer(key))).setAnimation(animation, booleanField, n5);
				actor.active = true;
				if (!booleanField)
				{
					GameMap.messageMode = 1;
				}
				break;
			}
			// Sets up to field 1 move targets, four fields apart from field 3 on; steps are scaled
			// by 8 / 24 with a minimum of 1, so the move in update always ends.
			case 24:
			{
				GameCanvas.moveTargetsX = new int[GameCanvas.moveTargetCount = GameCanvas.parseIntField(str, 1)];
				GameCanvas.moveTargetsY = new int[GameCanvas.moveTargetCount];
				GameCanvas.moveSteps = new int[GameCanvas.moveTargetCount];
				for (int i = 0; i < GameCanvas.moveTargetCount; ++i)
				{
					GameCanvas.moveTargetsX[i] = (GameCanvas.parseIntField(str, (i << 2) + 3) << 3) / 100;
					GameCanvas.moveTargetsY[i] = (GameCanvas.parseIntField(str, (i << 2) + 4) << 3) / 100;
					GameCanvas.moveSteps[i] = (GameCanvas.parseIntField(str, (i << 2) + 5) << 3) / 24;
					if (GameCanvas.moveSteps[i] == 0)
					{
						GameCanvas.moveSteps[i] = 1;
					}
				}
				GameMap.messageMode = 1;
				break;
			}
			// Removes the named actor from the table and drops the last dynamicEntities slot,
			// which is taken to hold that actor.
			case 26:
			{
				if (GameCanvas.screenWidth > 320 && GameMap.dynamicEntities[GameMap.dynamicCount - 1].isAwake())
				{
					GameMap.pendingNotice = true;
				}
				final int key = GameCanvas.parseHashField(str, 1);
				GameMap.actorTable.remove(new Integer(key));
				GameMap.dynamicEntities[GameMap.dynamicCount - 1] = null;
				--GameMap.dynamicCount;
				break;
			}
			case 28:
			{
				final int animation = GameCanvas.parseActionField(str);
				final int flip = (GameCanvas.parseIntField(str, 2) != 0) ? 2 : 0;
				final int state = GameCanvas.parseIntField(str, 3);
				if (GameMap.player != null)
				{
					GameMap.player.setAnimation(animation, true, flip);
					GameMap.player.state = state;
				}
				break;
			}
			// Moves the named actor from the table into the first empty monster slot, so update
			// drives it like a level monster; if no slot is empty it leaves the table anyway.
			case 29:
			{
				final int key = GameCanvas.parseHashField(str, 1);
				final Monster value = (Monster)GameMap.actorTable.remove(new Integer(key));
				for (int j = 0; j < GameMap.monsters.length; ++j)
				{
					if (GameMap.monsters[j] == null)
					{
						GameMap.monsters[j] = value;
						return true;
					}
				}
				return true;
			}
			// Starts horizontal auto-scroll; the step is field 1 times 3, and update divides the
			// frame time by it.
			case 32:
			{
				GameMap.scrollXEnabled = true;
				GameMap.scrollXStep = GameCanvas.parseIntField(str, 1) * 24 / 8;
				break;
			}
			// When field 2 is true the camera follows the actor from now on; otherwise mode 1 pans
			// to its position first.
			case 33:
			{
				final int key = GameCanvas.parseHashField(str, 1);
				final boolean booleanField2 = GameCanvas.parseBooleanField(str, 2);
				final Entity actor = (Monster)GameMap.actorTable.get(new Integer(key));
				if (booleanField2)
				{
					GameMap.focusEntity = actor;
					break;
				}
				GameCanvas.cameraTargetX = actor.x;
				GameCanvas.cameraTargetY = actor.y;
				GameMap.messageMode = 1;
				break;
			}
			case 34:
			{
				GameMap.scrollXEnabled = false;
				break;
			}
			case 35:
			{
				GameMap.pendingNotice = true;
				break;
			}
			case 36:
			{
				GameMap.pendingNotice = false;
				break;
			}
			// Starts vertical auto-scroll and sets the player's animation and state.
			case 37:
			{
				GameMap.scrollYEnabled = true;
				GameMap.scrollYStep = GameCanvas.parseIntField(str, 1);
				if (GameMap.player != null)
				{
					GameMap.player.setAnimation(22, true, 0);
					GameMap.player.state = 11;
				}
				break;
			}
			case 39:
			{
				if (GameMap.player != null)
				{
					GameMap.player.velocityX = 0;
					GameMap.player.velocityY = 0;
				}
				else
				{
					GameMap.player.velocityX = 0;
					GameMap.player.velocityY = 0;
				}
				// With fewer than 10 coins, messageIndex moves forward to the line "8", so the
				// script goes on after it. Without such a line it runs past the end and the script
				// stops.
				if (GameMap.coins < 10)
				{
					for (int n16 = GameMap.messageIndex; n16 < GameMap.messageList.size() && ((String)GameMap.messageList.elementAt(n16)).compareTo("8") != 0; ++n16)
					{
						++GameMap.messageIndex;
					}
				}
				break;
			}
			// Allocates the path segment arrays; command 41 fills them one at a time.
			case 40:
			{
				GameMap.targetCols = new int[GameMap.segmentCount = GameCanvas.parseIntField(str, 1)];
				GameMap.targetRows = new int[GameMap.segmentCount];
				GameMap.segmentAnims = new int[GameMap.segmentCount];
				GameMap.segmentSpeeds = new int[GameMap.segmentCount];
				break;
			}
			// Fills the next segment slot and ignores lines beyond the count given by command 40.
			case 41:
			{
				if (GameMap.segmentNext < GameMap.targetCols.length)
				{
					GameMap.targetCols[GameMap.segmentNext] = GameCanvas.parseIntField(str, 1);
					GameMap.targetRows[GameMap.segmentNext] = GameCanvas.parseIntField(str, 2);
					GameMap.segmentAnims[GameMap.segmentNext] = GameCanvas.parseActionField(str);
					GameMap.segmentSpeeds[GameMap.segmentNext] = GameCanvas.parseIntField(str, 4) * 24 / 8;
					++GameMap.segmentNext;
				}
				break;
			}
			// Same skip to "8" as command 39, taken while coins are at most half of maxTime.
			case 42:
			{
				if (GameMap.coins <= GameCanvas.maxTime / 2)
				{
					for (int k = GameMap.messageIndex; k < GameMap.messageList.size() && ((String)GameMap.messageList.elementAt(k)).compareTo("8") != 0; ++k)
					{
						++GameMap.messageIndex;
					}
				}
				break;
			}
			// Same skip, taken while actorCoins are at most half of maxTime.
			case 43:
			{
				if (GameMap.actorCoins <= GameCanvas.maxTime / 2)
				{
					for (int n15 = GameMap.messageIndex; n15 < GameMap.messageList.size() && ((String)GameMap.messageList.elementAt(n15)).compareTo("8") != 0; ++n15)
					{
						++GameMap.messageIndex;
					}
				}
				break;
			}
			// Skips to "8" unless a random number from 0 to 99 falls below field 1. Example: 30
			// runs the following lines about 30 percent of the time.
			case 44:
			{
				final int int1 = GameCanvas.parseIntField(str, 1);
				if ((GameCanvas.random.nextInt() >>> 1) % 100 >= int1)
				{
					for (int n8 = GameMap.messageIndex; n8 < GameMap.messageList.size() && ((String)GameMap.messageList.elementAt(n8)).compareTo("8") != 0; ++n8)
					{
						++GameMap.messageIndex;
					}
				}
				break;
			}
			// Saves the checkpoint, ends the script and opens the intro screen.
			case 45:
			{
				GameMap.checkpointCoins = GameMap.coinProgress;
				GameMap.checkpointLives = GameMap.maxLives;
				GameMap.messageMode = 0;
				GameMap.messageList.removeAllElements();
				GameMap.messageIndex = -1;
				handleEvent(105);
				break;
			}
			// Field 1 values 1 to 4 select a music id; 5 to 8 pass 0, which leaves the current
			// sound playing.
			case 46:
			{
				final int int5;
				if ((int5 = GameCanvas.parseIntField(str, 1)) == 1)
				{
					playMusic(184549768);
					break;
				}
				if (int5 == 2)
				{
					playMusic(184549747);
					break;
				}
				if (int5 == 3)
				{
					playMusic(184549759);
					break;
				}
				if (int5 == 4)
				{
					playMusic(184549788);
					break;
				}
				if (int5 == 5)
				{
					playMusic(0);
					break;
				}
				if (int5 == 6)
				{
					playMusic(0);
					break;
				}
				if (int5 == 7)
				{
					playMusic(0);
					break;
				}
				if (int5 == 8)
				{
					playMusic(0);
				}
				break;
			}
			// Shows a demo prompt with a 2000 countdown that closes through flag 1.
			case 47:
			{
				GameCanvas.optionIndex = 0;
				GameCanvas.menuActive = true;
				GameMap.demoActive = true;
				GameCanvas.showInfoMenu(GameCanvas.loadString(570360065));
				final int n17 = GameCanvas.screenHeight >>> 2;
				GameCanvas.setMenuBounds(GameCanvas.screenWidth >>> 1, n17, 0, 0, 432);
				GameMap.pendingFlags[1] = true;
				GameCanvas.startTimer(0, 2000);
				GameCanvas.setSoftKeyLabels(1);
				break;
			}
			default:
			{
				break;
			}
		}
		return true;
	}

	/**
	 * Damages the player: in demo mode lives go to 0 and the turn ends at once. Otherwise a life
	 * is lost only while the player is active, not in state 6, not in vertical auto-scroll and
	 * with invulnTimer at or below 0. The player then plays animation 15 in state 6 with
	 * invulnTimer 16, so hits right after are ignored.
	 */
	public static void updateTurn()
	{
		if (GameCanvas.demoActive)
		{
			GameMap.lives = 0;
			endTurn();
			return;
		}
		if (GameCanvas.godMode)
		{
			return;
		}
		if (GameMap.gameOver)
		{
			return;
		}
		if (GameMap.player != null && GameMap.player.invulnTimer <= 0 && !GameMap.scrollYEnabled && GameMap.player.active && GameMap.player.state != 6 && GameMap.lives > 0)
		{
			--GameMap.lives;
			GameMap.redrawAll = true;
			GameCanvas.selectorShown = false;
			if (GameMap.player.state == 7)
			{
				GameCanvas.selectorShown = false;
			}
			if (GameMap.lives <= 0)
			{
				endTurn();
				return;
			}
			// Directions 3 and 0 play the animation mirrored (argument 2); 1 and 2 do not.
			if (GameMap.player.direction == 3)
			{
				GameMap.player.setAnimation(15, false, 2);
			}
			else if (GameMap.player.direction == 1)
			{
				GameMap.player.setAnimation(15, false, 0);
			}
			else if (GameMap.player.direction == 0)
			{
				GameMap.player.setAnimation(15, false, 2);
			}
			else if (GameMap.player.direction == 2)
			{
				GameMap.player.setAnimation(15, false, 0);
			}
			GameMap.player.state = 6;
			GameMap.player.invulnTimer = 16;
		}
	}

	/**
	 * Ends the game unless godMode is on: the player plays animation 20, enters state 9, moves to
	 * the screen centre and stays active for the game-over screen, and any running script is
	 * dropped.
	 */
	public static void endTurn()
	{
		if (GameCanvas.godMode)
		{
			return;
		}
		if (GameCanvas.demoActive)
		{
			GameCanvas.demoActive = false;
		}
		if (GameMap.player != null)
		{
			if (GameMap.player.direction == 3)
			{
				GameMap.player.setAnimation(20, false, 2);
			}
			else if (GameMap.player.direction == 1)
			{
				GameMap.player.setAnimation(20, false, 0);
			}
			else if (GameMap.player.direction == 0)
			{
				GameMap.player.setAnimation(20, false, 2);
			}
			else if (GameMap.player.direction == 2)
			{
				GameMap.player.setAnimation(20, false, 0);
			}
			GameMap.player.state = 9;
			GameMap.gameOver = true;
			GameMap.player.setPosition(GameCanvas.halfWidth, GameCanvas.halfHeight);
			GameMap.player.active = true;
		}
		GameMap.messageMode = 0;
		GameMap.messageList.removeAllElements();
	}

	/**
	 * Loses a life unless godMode is on and ends the game when none are left; otherwise it shows
	 * the selector with the cursor monster on animation 5.
	 */
	public static void countdownTurn()
	{
		GameCanvas.inputCount = 0;
		if (!GameCanvas.godMode)
		{
			--GameMap.lives;
		}
		GameMap.redrawAll = true;
		if (GameMap.lives <= 0)
		{
			endTurn();
			return;
		}
		GameCanvas.selectorShown = true;
		if (GameMap.cursorMonster.animation != 5)
		{
			GameMap.cursorMonster.setAnimation(5, true, 0);
		}
	}

	/**
	 * Counts a press of any of three keys into GameCanvas.inputCount, which countdownTurn sets
	 * back to 0.
	 */
	public static void checkKeys()
	{
		if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(16777216))
		{
			++GameCanvas.inputCount;
		}
	}
}
