import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine core: the main loop, resources, strings, records, sound, timers, keys and the menu engine. An
 * instance is either the engine (made once by the MIDlet) or an image that the game draws.
 */
public final class GameCanvas implements Runnable
{
	private static final int FRAME_MS = 40;

	public static GameMIDletIce3 midlet;
	public static Display display;
	public static GameFlags currentScreen;
	public static Thread[] threads = new Thread[1];
	public static int fixedStepMode;
	private static boolean paused;
	private static long lastFrameTime;

	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	public static int marginX;
	public static int marginY;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int offsetX;
	public static int offsetY;

	public static int blinkTick;
	private static int[] timers = new int[4];

	public static int heldKeys;
	public static int pendingInput;
	private static int queuedInput;
	public static int goldenAcornMask;
	public static boolean inputLocked;
	public static boolean transitioning;
	public static boolean redrawNeeded;
	public static boolean dirty;

	public static int progressValue;
	public static int batchLoadedCount;
	public static boolean batchLoading;
	public static String statusLabel;

	public static Hashtable resourceCache = new Hashtable();
	private static Hashtable intArrays = new Hashtable();
	private static Hashtable strings = new Hashtable();
	public static int[] languageIds;
	public static String[] languageCodes;
	public static String[] languageNames;
	public static int languageIndex = -1;
	public static String midletVersion;

	public static boolean musicOn;
	public static boolean sfxOn;
	public static boolean soundEnabled;
	private static Hashtable players = new Hashtable();
	private static Player currentPlayer;

	public static boolean[] demoFlagsArray = new boolean[3];
	public static int playLimit;
	public static int savedLevel;
	public static int level;
	public static int gameLimit;
	public static int timeLimit;
	public static int idleTime;
	public static boolean upsellEnabled;
	public static boolean useBackgroundMusic;
	public static String wapType;
	public static String demoUrl;
	public static String upsellUrl;
	public static String upgradePrompt;
	public static String demoInfoText;
	public static String playExpiredText;
	public static String timeExpiredText;
	public static String exitUrl;
	public static int lifeCount;
	public static int pendingSave;

	public static char[] softKeyCenterChars;
	public static char[] softKeyRightChars;
	public static char[] softKeyLeftChars;
	public static char[] softKeyBackChars;
	public static TextRenderer menuFont;
	public static TextRenderer font;
	public static boolean textMode;
	public static int pageIndex;
	public static int visibleRows;
	public static int currentSelection;
	public static int lastSelection;
	public static Entity cursorSprite;
	public static GameCanvas menuCursor;
	public static GameCanvas[] menuBoxes;
	public static int cursorTime;
	public static int optionIndex;
	public static boolean menuActive;
	public static boolean selectorShown;

	private Image image;

	/**
	 * This constructor makes the engine; only the owner is kept and the three ints are ignored.
	 */
	public GameCanvas(GameMIDletIce3 owner, int unusedA, int unusedB, int unusedC)
	{
		GameCanvas.midlet = owner;
	}

	public GameCanvas(byte[] data)
	{
		if (data != null)
		{
			image = Image.createImage(data, 0, data.length);
		}
	}

	public GameCanvas(GameCanvas source, int w, int h)
	{
		if (source.image != null)
		{
			// The crop is taken from the top-left corner and never exceeds the source: asking for
			// 40 x 40 of a 32 x 16 image gives 32 x 16.
			image = Image.createImage(source.image, 0, 0, Math.min(w, source.getWidth()), Math.min(h, source.getHeight()), Sprite.TRANS_NONE);
		}
	}

	// ------------------------------------------------------------------ engine loop

	public void startRendering()
	{
		new Thread(this).start();
	}

	public void run()
	{
		midlet.setupGame();
		midlet.refreshDisplay();
		lastFrameTime = System.currentTimeMillis();
		// The loop runs until screenState becomes 39. Sound is then stopped, exitUrl is opened
		// when one is set, and the MIDlet is destroyed.
		while (GameController.screenState != 39)
		{
			long start = System.currentTimeMillis();
			if (paused)
			{
				sleepMillis(100);
				// The clock is reset on every poll while paused, so the first frame after resuming
				// does not get the whole pause as its dt.
				lastFrameTime = System.currentTimeMillis();
				continue;
			}
			int dt = (int) (start - lastFrameTime);
			lastFrameTime = start;
			// dt is negative when the system clock goes back. In that case, and whenever
			// fixedStepMode is set, every frame counts as 40 ms.
			if (fixedStepMode > 0 || dt < 0)
			{
				dt = FRAME_MS;
			}
			// Presses gathered by keyEvent on the event thread are taken over and cleared in one
			// step under the same lock. A press that comes during the frame waits for the next
			// one.
			synchronized (GameCanvas.class)
			{
				pendingInput = queuedInput;
				queuedInput = 0;
			}
			try
			{
				GameController.updateFrame(dt);
			}
			catch (Exception ex)
			{
				// An exception in one frame is printed and the loop carries on with the next
				// frame.
				ex.printStackTrace();
			}
			// A press is seen by exactly one frame's update.
			pendingInput = 0;
			blinkTick += dt;
			if (redrawNeeded || dirty)
			{
				// Either flag makes the map redraw everything on the next paint.
				GameMap.redrawAll = true;
				redrawNeeded = false;
				dirty = false;
			}
			currentScreen.repaint();
			currentScreen.serviceRepaints();
			// Frames aim at 40 ms. The loop sleeps at least 5 ms even when the update ran late:
			// after 30 ms of work it sleeps 10 ms, after 60 ms it sleeps 5 ms.
			sleepMillis(Math.max(5, FRAME_MS - (System.currentTimeMillis() - start)));
		}
		stopSound();
		if (exitUrl != null)
		{
			try
			{
				midlet.platformRequest(exitUrl);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		midlet.notifyDestroyed();
	}

	public static GameFlags createScreen()
	{
		display = Display.getDisplay(midlet);
		currentScreen = new GameFlags();
		return currentScreen;
	}

	public static void pauseGame()
	{
		paused = true;
		stopSound();
	}

	public static void resumeGame()
	{
		// The clock is reset before paused is cleared, so the loop never works out a dt across the
		// pause.
		lastFrameTime = System.currentTimeMillis();
		paused = false;
	}

	public static void startThread()
	{
		threads[0] = new Thread(midlet);
		threads[0].start();
	}

	public static void sleepMillis(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/** Applies the screen size: geometry used by every screen. */
	public static void setScreenSize(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		halfWidth = w >> 1;
		halfHeight = h >> 1;
		marginX = w >> 4;
		marginY = h >> 3;
		offsetX = w >> 1;
		// With a 176 px high screen, offsetY is 80.
		offsetY = (h - 16) >> 1;
	}

	// ------------------------------------------------------------------ timers

	public static void startTimer(int index, int ms)
	{
		// index runs from 0 to 3.
		timers[index] = ms;
	}

	public static void resetTimer()
	{
		for (int i = 0; i < timers.length; ++i)
		{
			timers[i] = 0;
		}
	}

	/** Counts timer index down by dt; true once it has run out. */
	public static boolean tickCountdown(int index, int dt)
	{
		// The count goes on below zero, so once the timer has run out it keeps reporting true
		// until startTimer sets it again.
		timers[index] -= dt;
		return timers[index] <= 0;
	}

	// ------------------------------------------------------------------ keys

	/** Called by the canvas for every key press and release with the key's bits. */
	static synchronized void keyEvent(int bits, boolean pressed)
	{
		if (pressed)
		{
			heldKeys |= bits;
			// Every press also sets 0x100000, so isKeyPressed(0x100000) is true on any frame that
			// had a press.
			queuedInput |= bits | 0x100000;
		}
		else
		{
			// A release only clears the held bits. A press and release within one frame still
			// reach the next update through queuedInput.
			heldKeys &= ~bits;
		}
	}

	public static boolean isKeyPressed(int mask)
	{
		return (pendingInput & mask) != 0;
	}

	public static synchronized void clearKeys()
	{
		pendingInput = 0;
		queuedInput = 0;
		heldKeys = 0;
	}

	// ------------------------------------------------------------------ resources

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			if (in == null)
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n = in.read(chunk); n > 0; n = in.read(chunk))
			{
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception ex)
		{
			// A read error is treated the same as a missing resource.
			return null;
		}
	}

	/** Reads a UTF-8 text resource of "key=value" lines into a table by key; keys, when given, gets them in order. */
	private static Hashtable readTable(String name, Vector keys)
	{
		Hashtable table = new Hashtable();
		byte[] data = readResource(name);
		if (data == null)
		{
			return table;
		}
		String text;
		try
		{
			text = new String(data, "UTF-8");
		}
		catch (Exception ex)
		{
			text = new String(data);
		}
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// Lines without '=', or starting with it, are skipped. The key is trimmed and the
			// value is not. A repeated key keeps its last value but is added to keys again.
			if (eq > 0)
			{
				String key = line.substring(0, eq).trim();
				table.put(key, line.substring(eq + 1));
				if (keys != null)
				{
					keys.addElement(key);
				}
			}
			start = end + 1;
		}
		return table;
	}

	/** Loads the language list (languages.txt, "code=Name") and the int arrays (arrays.txt, "id=v1,v2,..."). */
	public static void loadIndex()
	{
		Vector codes = new Vector();
		Hashtable languages = readTable("/languages.txt", codes);
		languageIds = new int[codes.size()];
		languageCodes = new String[codes.size()];
		languageNames = new String[codes.size()];
		for (int i = 0; i < languageIds.length; ++i)
		{
			languageIds[i] = i;
			languageCodes[i] = (String) codes.elementAt(i);
			languageNames[i] = ((String) languages.get(languageCodes[i])).trim();
		}
		Vector ids = new Vector();
		Hashtable arrays = readTable("/arrays.txt", ids);
		intArrays = new Hashtable();
		for (int i = 0; i < ids.size(); ++i)
		{
			String id = (String) ids.elementAt(i);
			// arrays.txt ids are decimal ints; the values go through parseList, so a bad value
			// reads 0.
			intArrays.put(new Integer(Integer.parseInt(id)), parseList((String) arrays.get(id)));
		}
	}

	public static int[] loadIntArray(int id)
	{
		return (int[]) intArrays.get(new Integer(id));
	}

	/** Resource bytes, from the cache when batch-loaded, else from the jar; null when absent. */
	public static byte[] loadBytes(int id)
	{
		byte[] data = (byte[]) resourceCache.get(new Integer(id));
		if (data == null)
		{
			// Resources not batch-loaded are read from the jar on every call and are not cached.
			data = readResource("/" + id);
		}
		return data;
	}

	public static void loadBytesBatch(int[] ids)
	{
		for (int i = 0; i < ids.length; ++i)
		{
			byte[] data = readResource("/" + ids[i]);
			if (data != null)
			{
				resourceCache.put(new Integer(ids[i]), data);
			}
			// Missing resources count too, so batchLoadedCount reaches ids.length once the batch
			// is done.
			++batchLoadedCount;
		}
	}

	public static void evictCache(int id)
	{
		resourceCache.remove(new Integer(id));
	}

	public static DataInputStream openResourceStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
	}

	/** The text of string id in the current language; "" for ids that are not strings (0, 0x7fff). */
	public static String loadString(int id)
	{
		String text = (String) strings.get(String.valueOf(id));
		return text == null ? "" : text;
	}

	public static void setLocale(String code)
	{
		// An unknown code loads an empty table, so every string becomes "", and languageIndex
		// keeps its old value.
		strings = readTable("/strings_" + code + ".txt", null);
		for (int i = 0; i < languageCodes.length; ++i)
		{
			if (languageCodes[i].equals(code))
			{
				languageIndex = i;
			}
		}
		saveSettings();
	}

	// ------------------------------------------------------------------ settings, records, trial

	/**
	 * initial: the MIDlet's attributes (version and the trial, which a JAD turns on), the plays left and the
	 * saved language; otherwise the menu sprites, which need the loaded resources.
	 */
	public static void loadSettings(boolean initial)
	{
		if (initial)
		{
			midletVersion = midlet.getProperty("MIDlet-Version", "");
			demoFlagsArray[0] = "true".equals(midlet.getProperty("Ice3-More-Games", "false"));
			demoFlagsArray[1] = "true".equals(midlet.getProperty("Ice3-Upsell", "false"));
			demoFlagsArray[2] = "true".equals(midlet.getProperty("Ice3-Trial", "false"));
			playLimit = Integer.parseInt(midlet.getProperty("Ice3-Trial-Plays", "0"));
			gameLimit = Integer.parseInt(midlet.getProperty("Ice3-Trial-Levels", "0"));
			timeLimit = Integer.parseInt(midlet.getProperty("Ice3-Trial-Seconds", "0")) * 1000;
			wapType = midlet.getProperty("Ice3-Wap-Type", null);
			demoUrl = midlet.getProperty("Ice3-Buy-URL", null);
			upsellUrl = midlet.getProperty("Ice3-More-Games-URL", null);
			upgradePrompt = midlet.getProperty("Ice3-Buy-Text", null);
			demoInfoText = midlet.getProperty("Ice3-Trial-Text", null);
			playExpiredText = midlet.getProperty("Ice3-Plays-Expired-Text", null);
			timeExpiredText = midlet.getProperty("Ice3-Time-Expired-Text", null);
			GameController.messages[3] = midlet.getProperty("Ice3-Buy-Caption", null);
			byte[] plays = readRecord(2, 1);
			// Record 1 of store 2 holds the plays left in its first byte. With none saved, the
			// full playLimit applies.
			savedLevel = plays == null ? playLimit : plays[0];
			String code = null;
			DataInputStream settings = settings();
			if (settings != null)
			{
				try
				{
					// The layout is the one saveSettings writes: music and sfx flags, then the
					// language code. Only the code is needed here.
					settings.readBoolean();
					settings.readBoolean();
					code = settings.readUTF();
				}
				catch (Exception ex)
				{
					code = null;
				}
			}
			languageIndex = -1;
			for (int i = 0; i < languageCodes.length; ++i)
			{
				if (languageCodes[i].equals(code))
				{
					languageIndex = i;
				}
			}
			// With no saved code, or one that is not listed, the first language in languages.txt
			// is used.
			strings = readTable("/strings_" + languageCodes[languageIndex == -1 ? 0 : languageIndex] + ".txt", null);
			return;
		}
		// The first image is the list cursor; the rest are the boxes that notices draw, indexed by
		// optionIndex - 1.
		int[] images = loadIntArray(622068038);
		menuCursor = new GameCanvas(loadBytes(images[0]));
		menuBoxes = new GameCanvas[images.length - 1];
		for (int i = 1; i < images.length; ++i)
		{
			menuBoxes[i - 1] = new GameCanvas(loadBytes(images[i]));
		}
		// Table 0 has to be loaded before the cursor sprite is made, because Entity.setup binds to
		// the table that exists at that moment.
		loadLevelTable(0, 0);
		cursorSprite = new Entity(0, 0);
		cursorSprite.setAnimation(2, true, 0);
	}

	/** The settings saved in record store 0 (music, sfx, language code), or null when none are saved. */
	private static DataInputStream settings()
	{
		byte[] data = readRecord(0, 1);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Restores the sound options saved in record store 0. */
	public static void loadSoundSettings()
	{
		DataInputStream settings = settings();
		if (settings == null)
		{
			return;
		}
		try
		{
			musicOn = settings.readBoolean();
			sfxOn = settings.readBoolean();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Saves the sound options and the language to record store 0. */
	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(musicOn);
			out.writeBoolean(sfxOn);
			// With no language chosen, "" is saved; loadSettings then matches none and falls back
			// to the first language.
			out.writeUTF(languageIndex == -1 ? "" : languageCodes[languageIndex]);
			writeRecord(0, 1, bytes.toByteArray());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Record rec of store ("ice3_" + store), or null when there is none. */
	public static byte[] readRecord(int store, int rec)
	{
		RecordStore rs = null;
		try
		{
			// The store is opened without creating it, so a read never leaves an empty store
			// behind.
			rs = RecordStore.openRecordStore("ice3_" + store, false);
			return rs.getRecord(rec);
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			closeStore(rs);
		}
	}

	public static void writeRecord(int store, int rec, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("ice3_" + store, true);
			// Record ids are handed out from 1 upwards, and setRecord fails on an id that does not
			// exist yet. Empty records are therefore added until rec exists: writing record 3 to a
			// new store adds records 1, 2 and 3.
			while (rs.getNextRecordID() <= rec)
			{
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(rec, data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs)
	{
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/** Empties save slot (record slot + 1 of the progress store 1); 1 when there was one to empty. */
	public static int clearSaveSlot(int slot)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("ice3_1", false);
			// Save slot 0 is record 1. A store or record that does not exist gives 0.
			rs.setRecord(slot + 1, new byte[0], 0, 0);
			return 1;
		}
		catch (Exception ex)
		{
			return 0;
		}
		finally
		{
			closeStore(rs);
		}
	}

	/** Puts the in-memory lives and collected counts back to a new game's. */
	public static void resetScores()
	{
		GameMap.maxLives = 6;
		GameMap.checkpointLives = 6;
		GameMap.savedCoins = 0;
		GameMap.checkpointCoins = 0;
	}

	// ------------------------------------------------------------------ sound

	private static Player player(int id)
	{
		Integer key = new Integer(id);
		Player p = (Player) players.get(key);
		if (p == null)
		{
			byte[] data = loadBytes(id);
			if (data == null)
			{
				return null;
			}
			try
			{
				// The player is realized and prefetched now so that start has no loading delay. It
				// stays in players until releasePlayer closes it.
				p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
				p.realize();
				p.prefetch();
				players.put(key, p);
			}
			catch (Exception ex)
			{
				System.out.println("sound " + id + " unavailable: " + ex);
				return null;
			}
		}
		return p;
	}

	/** Loads sound id and readies its player, so that it starts at once when asked; 0 is no sound. */
	public static void prefetchSound(int id)
	{
		if (id != 0)
		{
			player(id);
		}
	}

	/** Plays music id over and over, when music is on; from its start when restart is set. */
	public static void startSound(int id, boolean restart)
	{
		if (!musicOn)
		{
			return;
		}
		stopSound();
		Player p = player(id);
		if (p == null)
		{
			return;
		}
		try
		{
			// A loop count of -1 repeats the music until it is stopped.
			p.setLoopCount(-1);
			if (restart)
			{
				// Without restart the music goes on from where it was stopped.
				p.setMediaTime(0);
			}
			p.start();
			currentPlayer = p;
		}
		catch (Exception ex)
		{
			System.out.println("sound " + id + " not started: " + ex);
		}
	}

	public static void stopSound()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (Exception ex)
			{
			}
			// currentPlayer is cleared even when stop throws.
			currentPlayer = null;
		}
	}

	public static void releasePlayer(int id)
	{
		Player p = (Player) players.get(new Integer(id));
		if (p != null)
		{
			// The player is taken out of the table before it is closed, so player(id) builds a new
			// one on the next use.
			players.remove(new Integer(id));
			if (p == currentPlayer)
			{
				currentPlayer = null;
			}
			p.close();
		}
	}

	// ------------------------------------------------------------------ helpers

	public static int bitMask(int n)
	{
		// bitMask(3) is 7. Java masks the shift count, so bitMask(32) is 0.
		return (1 << n) - 1;
	}

	public static int boolsToMask(boolean[] bits)
	{
		int mask = 0;
		for (int i = 0; i < bits.length; ++i)
		{
			if (bits[i])
			{
				// Only the first 32 flags can be represented in the int.
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/** Replaces each %i in template with args[i]. */
	public static String formatArgs(String template, String[] args)
	{
		for (int i = 0; i < args.length; ++i)
		{
			template = replaceAll(template, "%" + i, args[i]);
		}
		return template;
	}

	/** Literal replacement of every find in s; a null replacement removes it. */
	public static String replaceAll(String s, String find, String replacement)
	{
		if (s == null)
		{
			return null;
		}
		if (replacement == null)
		{
			replacement = "";
		}
		StringBuffer out = new StringBuffer();
		int start = 0;
		// find must not be empty: indexOf("") always matches, and the loop would not end.
		for (int at = s.indexOf(find); at != -1; at = s.indexOf(find, start))
		{
			out.append(s.substring(start, at)).append(replacement);
			start = at + find.length();
		}
		return out.append(s.substring(start)).toString();
	}

	public static void fillScreen(Graphics g, int rgb)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(rgb);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	// ------------------------------------------------------------------ images

	public int getWidth()
	{
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight()
	{
		return image == null ? 0 : image.getHeight();
	}

	public void draw(Graphics g, int x, int y)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawAnchored(Graphics g, int x, int y, int anchor, int transform)
	{
		if (image != null)
		{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}
	}

	/** Draws the image down both sides of a frame: every step px from top to bottom, at left and mirrored at right. */
	public void draw(Graphics g, int left, int top, int step, int right, int bottom)
	{
		if (image == null || step <= 0)
		{
			return;
		}
		// bottom is included: top 0, bottom 16 and step 8 draw at 0, 8 and 16.
		for (int y = top; y <= bottom; y += step)
		{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, left, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, right, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/** The UI clock: the time the blinking and the menu animations run by. */
	public int getValue()
	{
		return blinkTick;
	}

	// ------------------------------------------------------------------ menu engine

	private static final int UI_NONE = 0;
	private static final int UI_LIST = 1;
	private static final int UI_TEXT = 2;
	private static final int UI_LABEL = 3;
	private static final int UI_IMAGE = 4;
	private static final int UI_NOTICE = 5;
	private static final int PAD = 4;
	private static final int CURSOR_GUTTER = 18;
	private static int uiKind;
	static Object[] currentMenu;
	private static boolean cursorStyle;
	private static int menuMode;
	private static String uiText;
	private static String[] uiLines = new String[0];
	private static String[] headerLines = new String[0];
	private static GameCanvas uiImage;
	private static String titleLine;
	private static String hintLine;
	private static int[] bounds;
	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int scrollLine;
	private static int softKeys;
	private static int uiState;

	/**
	 * The list-menu engine. op 0 creates a menu from args {entry ids, {enabledMask, visibleMask, nameSpec, cursor},
	 * header id pair or null} and makes it current; op 1 lays out the current UI with args {{x, y, w, h, flags}};
	 * op 2 draws the current UI on args {Graphics}; op 3 moves the cursor with up/down and runs the cursor
	 * animation for args {{dt}}.
	 */
	public static Object[] dispatchMenu(int menuId, int op, Object[] args, Object[] menuData)
	{
		switch (op)
		{
		case 0:
			// Slots: 0 entry ids, 1 spec {enabled, visible, nameSpec, cursor}, 2 labels, 3 header
			// texts, 5 header id pair. Slot 4 is not set here.
			Object[] menu = new Object[6];
			menu[0] = args[0];
			menu[1] = args[1];
			menu[5] = args[2];
			// Labels are resolved only after slots 0, 1 and 5 are filled, because resolveLabels is
			// given the menu.
			menu[2] = GameController.resolveLabels(menuId, 0, menu);
			menu[3] = GameController.resolveLabels(menuId, 1, menu);
			currentMenu = menu;
			uiKind = UI_LIST;
			// -1 binds the UI to whatever screen first draws or updates it (see uiShown).
			uiState = -1;
			cursorStyle = false;
			titleLine = null;
			hintLine = null;
			int[] spec = (int[]) menu[1];
			if (!selectable(spec, spec[3]))
			{
				// Starting from -1 with step 1 scans from entry 0, so the cursor goes to the first
				// selectable entry.
				spec[3] = nextEntry(spec, -1, 1);
			}
			return menu;
		case 1:
			int[] b = (int[]) args[0];
			setMenuBounds(b[0], b[1], b[2], b[3], b[4]);
			return currentMenu;
		case 2:
			drawMenu((Graphics) args[0]);
			return menuData;
		case 3:
			int dt = ((int[]) args[0])[0];
			if (uiKind == UI_LIST && uiShown())
			{
				int[] s = (int[]) currentMenu[1];
				// Bit 1 is up and bit 4 is down, as in direction().
				if (isKeyPressed(1))
				{
					s[3] = nextEntry(s, s[3], -1);
				}
				else if (isKeyPressed(4))
				{
					s[3] = nextEntry(s, s[3], 1);
				}
			}
			if (cursorSprite != null)
			{
				cursorSprite.animate(dt);
			}
			return menuData;
		}
		return null;
	}

	/**
	 * Whether the current UI is up: it belongs to the screen that was current when it was first drawn or updated
	 * (a screen left without a new UI leaves it stale), and in play it shows only while a prompt is up.
	 */
	private static boolean uiShown()
	{
		if (uiState == -1)
		{
			uiState = GameController.screenState;
		}
		return uiState == GameController.screenState && (uiState < 100 || menuActive);
	}

	private static boolean selectable(int[] spec, int entry)
	{
		// An entry must be both enabled and visible. Entries 32 and above can never be selected,
		// because the masks are ints.
		return entry >= 0 && entry < 32 && (spec[0] & spec[1] & (1 << entry)) != 0;
	}

	/** The next selectable entry from entry in direction step; in menu mode 0 the cursor wraps at the ends. */
	private static int nextEntry(int[] spec, int entry, int step)
	{
		int count = ((int[]) currentMenu[0]).length;
		// At most count steps are taken, so the scan ends even when nothing is selectable; the
		// cursor then stays where it was.
		for (int i = 0; i < count; ++i)
		{
			entry += step;
			if (entry < 0 || entry >= count)
			{
				if (menuMode != 0)
				{
					return spec[3];
				}
				// Wrapping: with 4 entries, stepping down from 3 goes to 0 and stepping up from 0
				// goes to 3.
				entry = entry < 0 ? count - 1 : 0;
			}
			if (selectable(spec, entry))
			{
				return entry;
			}
		}
		return spec[3];
	}

	/** Global menu style: 0 = list cursors wrap around at the ends, otherwise they stop there. */
	public static void setMenuMode(int mode)
	{
		menuMode = mode;
	}

	/** Lays out the current list in the main-menu style: centred, with the animated cursor beside the entry. */
	public static void layoutOptions()
	{
		cursorStyle = true;
		// 0xB0 is 0x10 | 0x20 | 0x80: centred both ways, with the height taken from the content.
		setMenuBounds(halfWidth, halfHeight, screenWidth * 3 / 4, 0, 0xB0);
	}

	private static void showBox(int kind, String text)
	{
		uiKind = kind;
		uiState = -1;
		uiText = text;
		uiLines = new String[0];
		titleLine = null;
		hintLine = null;
		uiImage = null;
		cursorStyle = false;
		scrollLine = 0;
	}

	public static void showInfoMenu(String text)
	{
		showBox(UI_TEXT, text);
		textMode = false;
	}

	public static void showNotice(String text)
	{
		showBox(UI_NOTICE, text);
	}

	/** A one-line label with the loading progress (progressValue) under it. */
	public static void showProgressLabel(String text)
	{
		showBox(UI_LABEL, text);
	}

	public static void showImageMenu(GameCanvas picture)
	{
		showBox(UI_IMAGE, null);
		uiImage = picture;
	}

	/** A two-line box on its own: a prompt and the hint under it. */
	public static void setHelpText(String prompt, String hint)
	{
		showBox(UI_TEXT, null);
		titleLine = prompt;
		hintLine = hint;
	}

	/** A title over the current box's text and a hint under it. */
	public static void setTitleText(String title, String hint)
	{
		titleLine = title;
		hintLine = hint;
		if (bounds != null)
		{
			setMenuBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
		}
	}

	private static Font uiFont()
	{
		return menuFont == null ? Font.getDefaultFont() : menuFont.font;
	}

	/**
	 * Places the current UI. flags: 0x10 x is the centre (else the left edge), 0x20 y is the centre (else the top),
	 * 0x200 y is the bottom, 0x40 the width shrinks to the content, 0x80 the height comes from the content;
	 * a width of 0 without 0x40 is the whole screen width, a height of 0 is the content's.
	 */
	public static void setMenuBounds(int x, int y, int w, int h, int flags)
	{
		bounds = new int[] {x, y, w, h, flags};
		Font f = uiFont();
		int lineH = f.getHeight();
		int contentW = 0;
		int rows = 0;
		String[] labels = null;
		if (uiKind == UI_LIST)
		{
			labels = (String[]) currentMenu[2];
			int[] spec = (int[]) currentMenu[1];
			for (int i = 0; i < labels.length; ++i)
			{
				if ((spec[1] & (1 << i)) != 0)
				{
					// The cursor gutter is added on both sides so that the label text stays
					// centred.
					contentW = Math.max(contentW, f.stringWidth(text(labels[i])) + (cursorStyle ? 2 * CURSOR_GUTTER : 0));
					++rows;
				}
			}
		}
		else if (uiKind == UI_IMAGE)
		{
			contentW = uiImage.getWidth();
		}
		else
		{
			// The width is measured with text wrapped to the whole screen, because the box width
			// is not known yet.
			String[] plain = wrap(uiText, f, screenWidth - 2 * PAD);
			for (int i = 0; i < plain.length; ++i)
			{
				contentW = Math.max(contentW, f.stringWidth(plain[i]));
			}
			contentW = Math.max(contentW, Math.max(f.stringWidth(text(titleLine)), f.stringWidth(text(hintLine))));
		}
		String[] header = uiKind == UI_LIST ? (String[]) currentMenu[3] : null;
		if (header != null)
		{
			contentW = Math.max(contentW, Math.max(f.stringWidth(text(header[0])), f.stringWidth(text(header[1]))));
		}
		int width = w;
		// A width larger than the screen is treated the same as 0.
		if (width <= 0 || width > screenWidth)
		{
			width = (flags & 0x40) != 0 ? Math.min(contentW + 2 * PAD, screenWidth) : screenWidth;
		}
		int inner = width - 2 * PAD;
		headerLines = new String[0];
		if (header != null)
		{
			String[] title = wrap(header[0], f, inner);
			String[] body = wrap(header[1], f, inner);
			headerLines = new String[title.length + body.length];
			System.arraycopy(title, 0, headerLines, 0, title.length);
			System.arraycopy(body, 0, headerLines, title.length, body.length);
		}
		int contentH;
		if (uiKind == UI_LIST)
		{
			// Header lines and list rows each take lineH + 2 px.
			contentH = (headerLines.length + rows) * (lineH + 2);
		}
		else if (uiKind == UI_IMAGE)
		{
			contentH = uiImage.getHeight();
		}
		else if (uiKind == UI_LABEL)
		{
			contentH = lineH + 4;
		}
		else
		{
			uiLines = wrap(uiText, f, inner);
			contentH = (uiLines.length + (titleLine != null ? 1 : 0) + (hintLine != null ? 1 : 0)) * lineH;
		}
		int height = h;
		if (height <= 0 || (flags & 0x80) != 0)
		{
			// The height never exceeds the screen less two lines. With a 208 px screen and 14 px
			// lines the limit is 180.
			height = Math.min(contentH + 2 * PAD, screenHeight - 2 * lineH);
		}
		boxW = width;
		boxH = height;
		boxX = (flags & 0x10) != 0 ? x - width / 2 : x;
		boxY = (flags & 0x200) != 0 ? y - height : (flags & 0x20) != 0 ? y - height / 2 : y;
		// The box is pushed back onto the screen if the flags placed it partly off.
		boxX = Math.max(0, Math.min(boxX, screenWidth - width));
		boxY = Math.max(0, Math.min(boxY, screenHeight - height));
		scrollLine = 0;
		pageIndex = 0;
		// List rows exclude the header lines. The result can be 0 or less on a short box; drawMenu
		// treats it as at least 1.
		visibleRows = uiKind == UI_LIST ? (height - 2 * PAD) / (lineH + 2) - headerLines.length : linesPerPage();
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}

	/** Breaks text into lines no wider than width, at '\n' and between words. */
	private static String[] wrap(String text, Font f, int width)
	{
		Vector lines = new Vector();
		if (text != null)
		{
			int start = 0;
			// The <= means text ending in '\n' gives a final empty line, and "" gives one empty
			// line.
			while (start <= text.length())
			{
				int end = text.indexOf('\n', start);
				if (end == -1)
				{
					end = text.length();
				}
				String paragraph = text.substring(start, end);
				int from = 0;
				while (f.stringWidth(paragraph.substring(from)) > width)
				{
					int cut = from + 1;
					int space = -1;
					// cut ends up at the last index whose prefix still fits. It is at least from +
					// 1, so every pass moves on even when one character is wider than width.
					for (int i = from + 1; i < paragraph.length() && f.substringWidth(paragraph, from, i - from) <= width; ++i)
					{
						cut = i;
						if (paragraph.charAt(i) == ' ')
						{
							space = i;
						}
					}
					// A space after from is preferred as the break, so words stay whole when they
					// can.
					if (space > from)
					{
						cut = space;
					}
					lines.addElement(paragraph.substring(from, cut));
					from = cut;
					// Spaces at a break are dropped from the start of the next line.
					while (from < paragraph.length() && paragraph.charAt(from) == ' ')
					{
						++from;
					}
				}
				lines.addElement(paragraph.substring(from));
				start = end + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int linesPerPage()
	{
		int lineH = uiFont().getHeight();
		int fixed = (titleLine != null ? 1 : 0) + (hintLine != null ? 1 : 0);
		// The result is at least 1, so updateMenu can divide by it.
		return Math.max(1, (boxH - 2 * PAD) / lineH - fixed);
	}

	/** Scrolls the current text box with up/down when its text is longer than the box. */
	public static void updateMenu(int dt)
	{
		if ((uiKind != UI_TEXT && uiKind != UI_NOTICE) || !uiShown())
		{
			return;
		}
		int page = linesPerPage();
		// The text moves one line per press and stops when the last line is showing.
		if (isKeyPressed(1) && scrollLine > 0)
		{
			--scrollLine;
		}
		else if (isKeyPressed(4) && scrollLine + page < uiLines.length)
		{
			++scrollLine;
		}
		pageIndex = scrollLine / page;
	}

	private static void drawPanel(Graphics g)
	{
		g.setColor(0xF4F8FC);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(0x1B4F8F);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
	}

	/** Draws the current UI: a list menu, a text box, a notice, a label with the progress, or an image. */
	public static void drawMenu(Graphics g)
	{
		if (uiKind == UI_NONE || !uiShown())
		{
			return;
		}
		resetClip(g);
		Font f = uiFont();
		g.setFont(f);
		int lineH = f.getHeight();
		int cx = boxX + boxW / 2;
		int y = boxY + PAD;
		if (uiKind == UI_LABEL)
		{
			g.setColor(0xFFFFFF);
			g.drawString(text(uiText), cx, boxY, Graphics.HCENTER | Graphics.TOP);
			g.drawRect(boxX, boxY + lineH + 1, boxW - 1, 2);
			// progressValue is a percentage: with a 120 px box, 50 fills 60 px.
			g.fillRect(boxX, boxY + lineH + 1, boxW * progressValue / 100, 3);
			return;
		}
		if (uiKind == UI_IMAGE)
		{
			drawPanel(g);
			uiImage.drawAnchored(g, cx, boxY + boxH / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
			return;
		}
		// An empty notice draws nothing at all, not even its panel.
		if (uiKind == UI_NOTICE && text(uiText).length() == 0 && titleLine == null && hintLine == null)
		{
			return;
		}
		drawPanel(g);
		if (uiKind == UI_NOTICE && optionIndex > 0)
		{
			menuBoxes[optionIndex - 1].draw(g, boxX - menuBoxes[optionIndex - 1].getWidth() - 2, boxY);
		}
		g.setClip(boxX, boxY, boxW, boxH);
		if (uiKind == UI_LIST)
		{
			g.setColor(0x1B4F8F);
			for (int i = 0; i < headerLines.length; ++i, y += lineH + 2)
			{
				g.drawString(headerLines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
			}
			String[] labels = (String[]) currentMenu[2];
			int[] spec = (int[]) currentMenu[1];
			int row = 0;
			int cursorRow = 0;
			// cursorRow counts the visible entries before the cursor, which gives the cursor's row
			// among the shown rows.
			for (int i = 0; i < labels.length && i < spec[3]; ++i)
			{
				if ((spec[1] & (1 << i)) != 0)
				{
					++cursorRow;
				}
			}
			// The list scrolls so that the cursor is on the last shown row: with 4 rows and
			// cursorRow 6, the list shows from row 3.
			int first = Math.max(0, cursorRow - Math.max(1, visibleRows) + 1);
			for (int i = 0; i < labels.length; ++i)
			{
				// row only counts visible entries.
				if ((spec[1] & (1 << i)) == 0 || row++ < first)
				{
					continue;
				}
				if (i == spec[3])
				{
					g.setColor(0xC7E0EE);
					g.fillRect(boxX + 2, y, boxW - 4, lineH + 2);
					if (cursorStyle && cursorSprite != null)
					{
						cursorSprite.draw(g, boxX + CURSOR_GUTTER / 2 + 2, y + (lineH + 2) / 2);
					}
				}
				// Enabled entries are drawn in black and disabled ones in grey.
				g.setColor((spec[0] & (1 << i)) != 0 ? 0x000000 : 0x808080);
				g.drawString(text(labels[i]), cx, y + 1, Graphics.HCENTER | Graphics.TOP);
				y += lineH + 2;
			}
			resetClip(g);
			return;
		}
		g.setColor(0x1B4F8F);
		if (titleLine != null)
		{
			g.drawString(titleLine, cx, y, Graphics.HCENTER | Graphics.TOP);
			y += lineH;
		}
		g.setColor(0x000000);
		int page = linesPerPage();
		for (int i = scrollLine; i < uiLines.length && i < scrollLine + page; ++i, y += lineH)
		{
			if (textMode || uiKind == UI_NOTICE)
			{
				g.drawString(uiLines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				g.drawString(uiLines[i], boxX + PAD, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (hintLine != null)
		{
			g.setColor(0x1B4F8F);
			g.drawString(hintLine, cx, boxY + boxH - PAD - lineH, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0x1B4F8F);
		if (scrollLine > 0)
		{
			g.drawString("^", boxX + boxW - PAD, boxY + PAD, Graphics.RIGHT | Graphics.TOP);
		}
		if (scrollLine + page < uiLines.length)
		{
			g.drawString("v", boxX + boxW - PAD, boxY + boxH - PAD - lineH, Graphics.RIGHT | Graphics.TOP);
		}
		resetClip(g);
	}

	/** Chooses the soft-key captions: 1 select, 2 back, 4 change, 8 pause (in play); 0x10 adds no back key. */
	public static void setSoftKeyLabels(int flags)
	{
		softKeys = flags;
	}

	/** Draws the captions chosen by setSoftKeyLabels along the bottom of the screen. */
	static void drawSoftKeys(Graphics g)
	{
		if (menuFont == null)
		{
			return;
		}
		Font f = menuFont.font;
		g.setFont(f);
		resetClip(g);
		int y = screenHeight - 1;
		drawCaption(g, f, (softKeys & 1) != 0 ? softKeyLeftChars : null, 1, y, Graphics.LEFT | Graphics.BOTTOM);
		drawCaption(g, f, (softKeys & 4) != 0 ? softKeyCenterChars : null, halfWidth, y, Graphics.HCENTER | Graphics.BOTTOM);
		// On the right key, back (2) takes priority over pause (8).
		char[] right = (softKeys & 2) != 0 ? softKeyBackChars : (softKeys & 8) != 0 ? softKeyRightChars : null;
		drawCaption(g, f, right, screenWidth - 1, y, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private static void drawCaption(Graphics g, Font f, char[] caption, int x, int y, int anchor)
	{
		if (caption == null)
		{
			return;
		}
		int w = f.charsWidth(caption, 0, caption.length) + 4;
		int left = (anchor & Graphics.LEFT) != 0 ? x : (anchor & Graphics.RIGHT) != 0 ? x - w : x - w / 2;
		g.setColor(0x1B4F8F);
		g.fillRect(left, y - f.getHeight(), w, f.getHeight());
		g.setColor(0xFFFFFF);
		g.drawChars(caption, 0, caption.length, left + 2, y - f.getHeight(), Graphics.LEFT | Graphics.TOP);
	}

	// ------------------------------------------------------------------ play

	public static Random random = new Random();
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int targetX;
	public static int targetY;
	public static int targetSpeed;
	public static int[] moveTargetsX;
	public static int[] moveTargetsY;
	public static int[] moveSteps;
	public static int moveTargetCount;
	public static int timerMode;
	public static int maxTime;
	public static boolean demoActive;
	public static boolean godMode;
	public static boolean unlocked;
	public static int inputCount;
	public static int[] cooldowns = new int[4];
	private static final int DOUBLE_TAP_MS = 300;
	private static final int[] STEP_ROW = {
		-1, 0, 1, 0, -1, -1, 1, 1
	};
	private static final int[] STEP_COL = {
		0, 1, 0, -1, -1, 1, -1, 1
	};
	private static Object[][] levelTables;
	private static int playFrames;

	/** A map tile: one 8x8 image (mode 5, the only one the maps use, takes the image as it is). */
	public GameCanvas(byte[] data, int mode)
	{
		this(data);
	}

	/** Draws the whole image with its top-left at (x, y); flip is 0 or 2 (Sprite.TRANS_MIRROR). */
	public void drawTile(Graphics g, int x, int y, int flip)
	{
		if (image != null)
		{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads the animation table of entity type `type` once; types below 0 have none (variant is always 0). Int array
	 * 622068039 gives, at index type, the id of the table: a text resource, one entry a line (blank lines and lines
	 * starting with '#' are skipped):
	 *   i=ID        the next image, PNG resource ID; images are numbered 0, 1, ... in the order they come
	 *   b=W,H       the body: a W x H box centred on the anchor, the one the collision tests use
	 *   A=IMG,OX,OY,MS[,HX,HY,HW,HH[,AX,AY,AW,AH]]
	 *               appends a frame to animation A (0, 1, ...): image IMG (-1 = nothing) drawn with its top-left at
	 *               anchor + (OX, OY) for MS ms, with a hit box and an attack box relative to the anchor (width 0 or
	 *               left out = no box). Mirrored (variant 2) the image and both boxes flip about the anchor.
	 * GameMap draws an entity at its map position minus the camera while the map starts 16 px down the screen, so the
	 * frames of the types seen in play carry those 16 px in OY.
	 */
	public static void loadLevelTable(int type, int variant)
	{
		int[] ids = loadIntArray(622068039);
		// Each type is loaded once; asking again leaves the loaded table as it is.
		if (type < 0 || ids == null || type >= ids.length || levelTable(type) != null)
		{
			return;
		}
		byte[] data = loadBytes(ids[type]);
		if (data == null)
		{
			return;
		}
		Vector images = new Vector();
		Vector anims = new Vector();
		int[] body = new int[2];
		// The text is decoded in the platform's default encoding.
		String text = new String(data);
		for (int start = 0; start < text.length();)
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
			{
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			// eq < 1 skips blank lines and lines with no key.
			if (eq < 1 || line.charAt(0) == '#')
			{
				continue;
			}
			String key = line.substring(0, eq).trim();
			int[] values = parseList(line.substring(eq + 1));
			if (key.equals("i"))
			{
				images.addElement(new GameCanvas(loadBytes(values[0])));
			}
			else if (key.equals("b"))
			{
				body[0] = values[0];
				// A single value gives a square body: "b=12" is 12 x 12.
				body[1] = values.length > 1 ? values[1] : values[0];
			}
			else
			{
				// A key that is not a number reads 0, so its frame is added to animation 0.
				int anim = toInt(key);
				if (anim >= anims.size())
				{
					anims.setSize(anim + 1);
				}
				if (anims.elementAt(anim) == null)
				{
					anims.setElementAt(new Vector(), anim);
				}
				int[] frame = new int[12];
				// Fields left out stay 0, so a frame with fewer than 12 values has no box where
				// its width is missing. Fields beyond 12 are dropped.
				System.arraycopy(values, 0, frame, 0, Math.min(values.length, frame.length));
				((Vector) anims.elementAt(anim)).addElement(frame);
			}
		}
		GameCanvas[] sheet = new GameCanvas[images.size()];
		images.copyInto(sheet);
		int[][] frames = new int[anims.size()][];
		for (int a = 0; a < frames.length; ++a)
		{
			Vector list = (Vector) anims.elementAt(a);
			if (list != null)
			{
				// Each animation is flattened into 12 ints per frame. Animation numbers never
				// given stay null.
				frames[a] = new int[list.size() * 12];
				for (int f = 0; f < list.size(); ++f)
				{
					System.arraycopy((int[]) list.elementAt(f), 0, frames[a], f * 12, 12);
				}
			}
		}
		// The table array grows to the length of the id list, so every type index fits.
		if (levelTables == null || levelTables.length < ids.length)
		{
			Object[][] grown = new Object[ids.length][];
			if (levelTables != null)
			{
				System.arraycopy(levelTables, 0, grown, 0, levelTables.length);
			}
			levelTables = grown;
		}
		levelTables[type] = new Object[] {
			sheet, body, frames
		};
	}

	/** The loaded table of type {images, body {w, h}, frames per animation}, or null. */
	static Object[] levelTable(int type)
	{
		if (levelTables == null || type < 0 || type >= levelTables.length)
		{
			return null;
		}
		return levelTables[type];
	}

	/** Forgets the table of type; entities already made with it keep theirs. */
	public static void unloadLevelTable(int type, int variant)
	{
		if (levelTable(type) != null)
		{
			levelTables[type] = null;
		}
	}

	public static void unloadAll()
	{
		levelTables = null;
	}

	/** "v1,v2,..." as ints. */
	private static int[] parseList(String list)
	{
		int count = 1;
		// The count is the number of commas plus one, so "" gives one field that reads 0.
		for (int i = list.indexOf(','); i != -1; i = list.indexOf(',', i + 1))
		{
			++count;
		}
		int[] values = new int[count];
		for (int i = 0; i < count; ++i)
		{
			values[i] = toInt(listField(list, i));
		}
		return values;
	}

	private static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/** Field i (from 0) of a comma-separated list, trimmed; "" when there is none. */
	private static String listField(String list, int i)
	{
		int start = 0;
		for (int k = 0; k < i; ++k)
		{
			// indexOf returns -1 when there are no more commas, which makes start 0; that marks a
			// field that does not exist.
			start = list.indexOf(',', start) + 1;
			if (start == 0)
			{
				return "";
			}
		}
		int end = list.indexOf(',', start);
		return list.substring(start, end == -1 ? list.length() : end).trim();
	}

	/** Writes the time left, max - elapsed ms (seconds rounded up, never below 0), as "mm:ss"; true if buf changed. */
	public static boolean formatTime(char[] buf, int elapsed, int max)
	{
		int left = max - elapsed;
		// Seconds are rounded up: 1001 ms left shows 00:02, and at or after max it shows 00:00.
		int seconds = left > 0 ? (left + 999) / 1000 : 0;
		int minutes = seconds / 60;
		seconds %= 60;
		// The time stops at 99:59 so that it fits in five characters.
		if (minutes > 99)
		{
			minutes = 99;
			seconds = 59;
		}
		char[] text = {
			(char) ('0' + minutes / 10), (char) ('0' + minutes % 10), ':', (char) ('0' + seconds / 10), (char) ('0' + seconds % 10)
		};
		boolean changed = false;
		for (int i = 0; i < text.length; ++i)
		{
			// buf needs at least 5 chars. Only characters that differ are written, so the return
			// value tells the caller whether to redraw.
			if (buf[i] != text[i])
			{
				buf[i] = text[i];
				changed = true;
			}
		}
		return changed;
	}

	/** Sorts order[0..last] by the y of GameMap.dynamicEntities[order[k]], top first (so lower ones draw over). */
	public static void sortByY(int[] order, int last)
	{
		Entity[] list = GameMap.dynamicEntities;
		for (int i = 1; i <= last; ++i)
		{
			int index = order[i];
			int y = list[index] == null ? Integer.MAX_VALUE : list[index].y;
			int j = i - 1;
			// The comparison is strict, so entries with equal y keep their order. Null entries
			// count as infinitely low and end up last.
			while (j >= 0 && (list[order[j]] == null ? Integer.MAX_VALUE : list[order[j]].y) > y)
			{
				order[j + 1] = order[j];
				--j;
			}
			order[j + 1] = index;
		}
	}

	/**
	 * The shortest walk over open tiles (GameMap.canMove) from (row, col) to (targetRow, targetCol), breadth first,
	 * diagonal steps allowed when both tiles beside one are open: {row0, col0, row1, col1, ...} from the start to the
	 * target, or null when there is none.
	 */
	public static int[] findPath(int row, int col, int targetRow, int targetCol, boolean diagonal)
	{
		int w = GameMap.mapWidth;
		int h = GameMap.mapHeight;
		if (row < 0 || col < 0 || row >= h || col >= w || !GameMap.canMove(true, targetCol, targetRow))
		{
			return null;
		}
		int start = row * w + col;
		int goal = targetRow * w + targetCol;
		int[] cameFrom = new int[w * h];
		int[] queue = new int[w * h];
		int head = 0;
		int tail = 0;
		// cameFrom holds the previous cell + 1, so 0 means not yet reached. The start points to
		// itself.
		cameFrom[start] = start + 1;
		queue[tail++] = start;
		// The search stops as soon as the target is reached. Breadth first gives the fewest steps,
		// with a diagonal counting as one step.
		while (head < tail && cameFrom[goal] == 0)
		{
			int cell = queue[head++];
			int r = cell / w;
			int c = cell % w;
			for (int d = 0; d < (diagonal ? 8 : 4); ++d)
			{
				int nr = r + STEP_ROW[d];
				int nc = c + STEP_COL[d];
				// A diagonal step (d >= 4) also needs both straight neighbours open, so a path
				// never cuts the corner of a solid tile.
				if (!GameMap.canMove(true, nc, nr) || cameFrom[nr * w + nc] != 0
						|| d >= 4 && (!GameMap.canMove(true, nc, r) || !GameMap.canMove(true, c, nr)))
				{
					continue;
				}
				cameFrom[nr * w + nc] = cell + 1;
				queue[tail++] = nr * w + nc;
			}
		}
		if (cameFrom[goal] == 0)
		{
			return null;
		}
		int length = 1;
		for (int cell = goal; cell != start; cell = cameFrom[cell] - 1)
		{
			++length;
		}
		// From (1, 1) to (1, 3) the result is {1, 1, 1, 2, 1, 3}.
		int[] path = new int[length << 1];
		for (int cell = goal, i = length - 1; i >= 0; cell = cameFrom[cell] - 1, --i)
		{
			path[i << 1] = cell / w;
			path[(i << 1) + 1] = cell % w;
		}
		return path;
	}

	/** True if some pixel of the rectangle lies on a solid tile or off the map (tested every 8 px and at the edges). */
	private static boolean isBlocked(int x, int y, int w, int h)
	{
		// A width or height of 0 is tested as 1 px.
		int right = x + Math.max(w, 1) - 1;
		int bottom = y + Math.max(h, 1) - 1;
		// The coordinate steps 8 px at a time but is clamped to the far edge, so the last pixel is
		// always tested. x 0 and w 20 test 0, 8, 16 and 19.
		for (int py = y;; py = Math.min(py + 8, bottom))
		{
			for (int px = x;; px = Math.min(px + 8, right))
			{
				if (!GameMap.canMove(false, px, py))
				{
					return true;
				}
				if (px == right)
				{
					break;
				}
			}
			if (py == bottom)
			{
				return false;
			}
		}
	}

	/** True if e's body, where e stands now, lies wholly on open tiles of the map. */
	public static boolean canSpriteMove(Entity e)
	{
		return !isBlocked(e.x - (e.width >> 1), e.y - (e.height >> 1), e.width, e.height);
	}

	/** True when the rectangle is blocked on its leading edge for a move in dir (0 up, 1 right, 2 down, 3 left). */
	public static boolean isEdgeBlocked(int dir, int x, int y, int w, int h)
	{
		switch (dir)
		{
			case 0:
				return isBlocked(x, y, w, 1);
			case 1:
				return isBlocked(x + w - 1, y, 1, h);
			case 2:
				return isBlocked(x, y + h - 1, w, 1);
			case 3:
				return isBlocked(x, y, 1, h);
			default:
				return isBlocked(x, y, w, h);
		}
	}

	/** True if the strip just beyond the actor's body in dir is open; the other entity (the player) never blocks it. */
	public static boolean canActorMove(Entity actor, Entity other, int dir)
	{
		int w = Math.max(actor.width, 1);
		int h = Math.max(actor.height, 1);
		int left = actor.x - (w >> 1);
		int top = actor.y - (h >> 1);
		switch (dir)
		{
			case 0:
				return !isBlocked(left, top - 1, w, 1);
			case 1:
				// The strip tested is 1 px wide, just beyond the body on the side of dir.
				return !isBlocked(left + w, top, 1, h);
			case 2:
				return !isBlocked(left, top + h, w, 1);
			default:
				return !isBlocked(left - 1, top, 1, h);
		}
	}

	/** True when e stands off the map or outside its patrol area (an area of width or height 0 is open that way). */
	public static boolean isOutOfBounds(Entity e)
	{
		// The map size is in tiles; shifting by 3 gives pixels, with 8 px tiles.
		if (e.x < 0 || e.y < 0 || e.x >= GameMap.mapWidth << 3 || e.y >= GameMap.mapHeight << 3)
		{
			return true;
		}
		if (e.areaW > 0 && (e.x < e.areaX || e.x >= e.areaX + e.areaW))
		{
			return true;
		}
		return e.areaH > 0 && (e.y < e.areaY || e.y >= e.areaY + e.areaH);
	}

	/** True when e is within a quarter view of the left or right edge of the view, where the camera should follow. */
	public static boolean isAtEdge(Entity e)
	{
		int onScreen = e.x - GameMap.cameraX;
		int margin = GameMap.viewWidth >> 2;
		// With a 240 px view the margin is 60, so the camera follows below 60 or above 180.
		return onScreen < margin || onScreen > GameMap.viewWidth - margin;
	}

	/** True on every second play frame (counted by tick): the patrolling monsters think on the others. */
	public static boolean checkSecond()
	{
		return (playFrames & 1) != 0;
	}

	/** The direction held: 0 up, 1 right, 2 down, 3 left, 4 up-left, 5 up-right, 6 down-left, 7 down-right; -1 none. */
	public static int getDirectionKey()
	{
		return direction(heldKeys);
	}

	private static int direction(int keys)
	{
		// Opposite keys held together cancel each other out.
		boolean up = (keys & 1) != 0 && (keys & 4) == 0;
		boolean down = (keys & 4) != 0 && (keys & 1) == 0;
		boolean right = (keys & 2) != 0 && (keys & 8) == 0;
		boolean left = (keys & 8) != 0 && (keys & 2) == 0;
		if (up)
		{
			return left ? 4 : right ? 5 : 0;
		}
		if (down)
		{
			return left ? 6 : right ? 7 : 2;
		}
		return right ? 1 : left ? 3 : -1;
	}

	/** The straight direction (0..3) pressed this frame, -1 for none or a diagonal. */
	public static int getDirectionPressed()
	{
		int dir = direction(pendingInput);
		return dir < 4 ? dir : -1;
	}

	/**
	 * A tap on the direction flagged (left, right, up, down): true when the same direction was tapped less than
	 * DOUBLE_TAP_MS before (a double tap: run). cooldowns[dir] is the time since the last tap, which the player counts up.
	 */
	public static boolean isDoubleTap(boolean left, boolean right, boolean up, boolean down)
	{
		int dir = up ? 0 : right ? 1 : down ? 2 : left ? 3 : -1;
		if (dir == -1)
		{
			return false;
		}
		// A tap 250 ms after the last one in the same direction is a double tap; at 300 ms or more
		// it is not. Either way the count starts again.
		boolean doubleTap = cooldowns[dir] < DOUBLE_TAP_MS;
		cooldowns[dir] = 0;
		return doubleTap;
	}

	public static boolean hasAnyKey()
	{
		return getDirectionKey() != -1;
	}

	/** The action key (FIRE or 5) pressed this frame. */
	public static boolean isActionPressed()
	{
		return isKeyPressed(16 | 32768);
	}

	/**
	 * Field i of a level-script line. A line is "C,f1,f2,...": C is one character, 48 + the command number (so
	 * commands 10 and up are ':', ';', '<', ...), then comma-separated fields, each trimmed (a field holds no comma);
	 * a trigger's script is such lines joined by '\n'. Coordinates are in 1/100 tile. An absent or bad field reads 0.
	 */
	public static int parseIntField(String s, int i)
	{
		return toInt(listField(s, i));
	}

	/** The hash of name field i: actors are keyed by the hash of their name ("pc" is the player). */
	public static int parseHashField(String s, int i)
	{
		return listField(s, i).hashCode();
	}

	/** Field i as a flag: 1, true, t, y or yes. */
	public static boolean parseBooleanField(String s, int i)
	{
		String flag = listField(s, i).toLowerCase();
		return flag.equals("1") || flag.equals("true") || flag.equals("t") || flag.equals("y") || flag.equals("yes");
	}

	/** The animation of a line: field 1 for commands 23 and 28 ('G', 'L'), field 3 for the others (5 and 41). */
	public static int parseActionField(String s)
	{
		int command = s.charAt(0) - 48;
		// The character after '0' gives the command number, so 'G' is 23 and 'L' is 28.
		return parseIntField(s, command == 23 || command == 28 ? 1 : 3);
	}

	/** The entity type of a command 22 line: the digits that end field 1 ("2" and "mammoth2" are both 2); -1 if none. */
	public static int parseTrailingInt(String s)
	{
		String name = listField(s, 1);
		int start = name.length();
		while (start > 0 && name.charAt(start - 1) >= '0' && name.charAt(start - 1) <= '9')
		{
			--start;
		}
		// A name with no trailing digits, such as "mammoth", gives -1.
		return start == name.length() ? -1 : toInt(name.substring(start));
	}

	/** Per-frame play bookkeeping: counts the play frames that checkSecond alternates on. */
	public static void tick()
	{
		++playFrames;
	}
}
