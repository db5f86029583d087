import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The real game MIDlet on a headless MicroEmulator 240x320 phone. Each Phone is a new emulator whose own MIDlet
 * class loader loads the game classes afresh (so their static state is new); keys go in through the emulator's
 * display, as from the keypad; the game is read by reflection through that class loader.
 */
final class Phone
{
	/**
	 * Soft and direction keys are negative codes. Digits go in as their character codes, so
	 * press('5') sends 53 and the two sets never clash.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static final long TIMEOUT_MS = 15000;
	/** The manifest attributes of the packed jar (pom.xml); a JAD's own lines replace them. */
	private static final String[] BASE_JAD = {"MIDlet-1: Ice Age 3,,GameMIDletIce3", "MIDlet-Name: Ice Age 3",
			"MIDlet-Vendor: Ice Age 3 developers", "MIDlet-Version: 1.0.0", "MicroEdition-Profile: MIDP-2.0",
			"MicroEdition-Configuration: CLDC-1.1"};

	/** The URLs that games asked the phone to open (platformRequest), in order. */
	static final List<String> requestedUrls = new ArrayList<String>();
	/**
	 * Registered once per JVM, not per phone, so every phone's URL requests land in this one list.
	 * Tests that check it clear it first.
	 */
	static
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable cause)
			{
				// Only messages carrying this prefix count; the URL is everything after its first
				// occurrence.
				String prefix = "the following URL: ";
				if (text != null && text.indexOf(prefix) != -1)
				{
					requestedUrls.add(text.substring(text.indexOf(prefix) + prefix.length()));
				}
			}
		});
	}

	final RecordStoreManager records;
	private final String[] attributes;
	private final MIDlet midlet;

	/** Starts the game with empty records; attributes are extra JAD lines such as "Ice3-Trial: true". */
	static Phone start(String... attributes) throws Exception
	{
		return new Phone(new MemoryRecordStoreManager(), attributes);
	}

	/** The attribute lines of a JAD file such as "ice3-trial.jad", to start the game as that JAD ships it. */
	static String[] jad(String path) throws Exception
	{
		return Files.readAllLines(Paths.get(path)).toArray(new String[0]);
	}

	private Phone(RecordStoreManager records, String[] attributes) throws Exception
	{
		this.records = records;
		this.attributes = attributes;
		File jad = File.createTempFile("ice3", ".jad");
		jad.deleteOnExit();
		// Keyed by attribute name, so a later line with the same name replaces the earlier one in
		// its place. Attribute lines override the base, and later attributes override earlier
		// ones.
		Map<String, String> lines = new LinkedHashMap<String, String>();
		for (String line : BASE_JAD)
		{
			lines.put(line.substring(0, line.indexOf(':')), line);
		}
		for (String line : attributes)
		{
			// Lines with no name before ':' (blank, or ':' first) are dropped rather than written
			// into the JAD.
			if (line.indexOf(':') > 0)
			{
				lines.put(line.substring(0, line.indexOf(':')), line);
			}
		}
		FileWriter out = new FileWriter(jad);
		for (String line : lines.values())
		{
			out.write(line + "\n");
		}
		out.close();
		// The emulator is reached through Headless's private field so the record store manager is
		// set before initMIDlet starts the game.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		emulator.setRecordStoreManager(records);
		List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "GameMIDletIce3",
				"--propertiesjad", jad.getPath()));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// A wrong MIDlet-1 line leaves another MIDlet or none. Failing here keeps later reflective
		// reads off the wrong class.
		if (midlet == null || !"GameMIDletIce3".equals(midlet.getClass().getName()))
		{
			throw new IllegalStateException("the emulator did not start the game: " + midlet);
		}
	}

	/** Turns this phone's game off and starts it again on the same records, as a player reopening it. */
	Phone restart() throws Exception
	{
		// close only pauses. The new phone shares the same record store manager, so the first
		// run's saves are what the second run reads.
		close();
		return new Phone(records, attributes);
	}

	/** Pauses the game the way the phone does on an interruption, so that its loop idles for good. */
	void close()
	{
		// With no context for the MIDlet there is nothing to pause, so close may be called again
		// or after the game has gone.
		if (MIDletBridge.getMIDletContext(midlet) == null)
		{
			return;
		}
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(100);
	}

	/** An interruption, such as a call: the phone pauses the game and then starts it again. */
	void interrupt() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(200);
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Presses and releases one key (a Phone constant, or a digit such as '5') and waits until a frame has handled it. */
	void press(int key) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		// Queued on the display after the key events; once it runs, the press and release have
		// been dispatched.
		final CountDownLatch delivered = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				delivered.countDown();
			}
		});
		// One deadline covers both waits. The latch's result is ignored; a timeout surfaces in the
		// loop below.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		delivered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		// Both counters zero means a frame has consumed the key; until then a second press could
		// merge with this one.
		while ((Integer) get("GameCanvas", "queuedInput") != 0 || (Integer) get("GameCanvas", "pendingInput") != 0)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the game did not take key " + key + " in state " + state());
			}
			sleep(5);
		}
	}

	/** From a fresh start to the main menu: English, no sound, the intro and slideshow skipped by key presses. */
	Phone toMainMenu() throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Only the language menu (state 4) needs a key before the sound prompt (30). There SELECT
		// takes the preselected "No", and '0' presses skip the intro from 9 to the main menu (18).
		// The loop gives up silently; waitForState(9) reports the failure.
		while (state() != 30 && System.currentTimeMillis() < end)
		{
			if (state() == 4)
			{
				press(SELECT);
			}
			sleep(10);
		}
		press(SELECT);
		waitForState(9);
		pressUntil('0', 18, 20);
		return this;
	}

	/** Writes record 1 of the game's record store "ice3_" + n, as the game would have saved it. */
	void save(int n, byte[] data) throws Exception
	{
		RecordStore rs = records.openRecordStore("ice3_" + n, true);
		// A new store has no records, and addRecord then gives ID 1, the ID that setRecord and
		// store use.
		if (rs.getNumRecords() == 0)
		{
			rs.addRecord(data, 0, data.length);
		}
		else
		{
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	/** Moves the menu cursor down to the entry labelled label and selects it. */
	void choose(String label) throws Exception
	{
		// 12 presses cover the longest menu. If the label never comes under the cursor, the
		// visible labels go into the failure.
		for (int i = 0; i < 12 && !label.equals(menuCursorLabel()); ++i)
		{
			press(DOWN);
		}
		if (!label.equals(menuCursorLabel()))
		{
			throw new AssertionError("no entry " + label + " in " + menuLabels());
		}
		press(SELECT);
	}

	/** Waits until the game has ended itself: state 39, left to the engine loop, which then destroys the MIDlet. */
	void waitForEnd() throws Exception
	{
		waitForState(39);
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!ended() && System.currentTimeMillis() < end)
		{
			sleep(10);
		}
		if (!ended())
		{
			throw new AssertionError("the game stays at state 39 without ending");
		}
	}

	/** Whether the game has ended itself (notifyDestroyed). */
	boolean ended() throws Exception
	{
		// The flag is private to the MIDlet base class; the game class only inherits it.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return (Boolean) destroyed.get(midlet);
	}

	/** Presses key, one press at a time, until the game shows state (at most presses times). */
	void pressUntil(int key, int state, int presses) throws InterruptedException
	{
		for (int i = 0; i < presses && state() != state; ++i)
		{
			press(key);
		}
		waitForState(state);
	}

	/** Waits until GameController.screenState is state; fails when it does not get there in time. */
	void waitForState(int state)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (state() != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("expected screen state " + state + " but the game stays at " + state());
			}
			sleep(10);
		}
	}

	int state()
	{
		return (Integer) get("GameController", "screenState");
	}

	/** The labels of the visible entries of the menu shown now, in order. */
	List<String> menuLabels()
	{
		// currentMenu as read here: [1] is an int array holding the visible-entry bit mask at [1]
		// and the cursor index at [3], [2] holds the labels, [3] the header.
		Object[] menu = (Object[]) get("GameCanvas", "currentMenu");
		String[] labels = (String[]) menu[2];
		int visible = ((int[]) menu[1])[1];
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < labels.length; ++i)
		{
			// Bit i of the mask shows label i; mask 5 (binary 101) shows entries 0 and 2.
			if ((visible & 1 << i) != 0)
			{
				shown.add(labels[i]);
			}
		}
		return shown;
	}

	/** The label under the menu cursor. */
	String menuCursorLabel()
	{
		Object[] menu = (Object[]) get("GameCanvas", "currentMenu");
		// The cursor indexes all labels, hidden ones included, not just the visible list.
		return ((String[]) menu[2])[((int[]) menu[1])[3]];
	}

	/** The title and body over the menu shown now (a yes/no prompt's question), or null. */
	String[] menuHeader()
	{
		return (String[]) ((Object[]) get("GameCanvas", "currentMenu"))[3];
	}

	/** The text of the text box shown now (help, about, notices). */
	String shownText()
	{
		return (String) get("GameCanvas", "uiText");
	}

	/** Record 1 of the game's record store "ice3_" + n, or null when the game has not written it. */
	byte[] store(int n) throws Exception
	{
		RecordStore rs;
		try
		{
			// false so that a store the game never made reads as null instead of being created
			// empty.
			rs = records.openRecordStore("ice3_" + n, false);
		}
		catch (javax.microedition.rms.RecordStoreNotFoundException ex)
		{
			return null;
		}
		try
		{
			return rs.getRecord(1);
		}
		catch (javax.microedition.rms.InvalidRecordIDException ex)
		{
			return null;
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** A static field of a game class, as loaded for this phone. */
	Object get(String className, String fieldName)
	{
		try
		{
			// Loaded through the game's own class loader; the test's copy of the class would be
			// another class with other statics.
			Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(className + "." + fieldName, ex);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag so the caller's next wait sees it.
			Thread.currentThread().interrupt();
		}
	}
}
