import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A Phone in play: gets from the start-up into a level by key presses, holds keys down, and reads the game. */
final class Play
{
	private static final long TIMEOUT_MS = 20000;

	final Phone phone;

	Play(Phone phone)
	{
		this.phone = phone;
	}

	/** A new phone, a new game from the main menu, and level 1 under way. */
	static Play newGame() throws Exception
	{
		Play play = new Play(Phone.start().toMainMenu());
		play.phone.press(Phone.SELECT);
		play.startLevel();
		return play;
	}

	/** A new phone with levelsDone levels saved as done, and the level titled title, chosen under Continue, under way. */
	static Play continueAt(int levelsDone, String title) throws Exception
	{
		Phone first = Phone.start().toMainMenu();
		first.save(1, new byte[] {(byte) levelsDone, 0, 0, 6, 0});
		Play play = new Play(first.restart().toMainMenu());
		play.phone.choose("Continue");
		play.phone.waitForState(41);
		play.phone.choose(title);
		play.startLevel();
		return play;
	}

	/**
	 * From a level's loading screen: waits for the level, presses 5 until the play starts, then waits for the player
	 * to stand (he starts in no state and takes one only in a frame without a direction key).
	 */
	void startLevel() throws Exception
	{
		// State 27 with startPending is the loading screen waiting for a key; pressing earlier
		// could be swallowed by the loading.
		waitUntil(() -> phone.state() == 27 && (Boolean) phone.get("GameMap", "startPending"));
		// 101 is the play state; 5 is pressed until it is reached.
		phone.pressUntil('5', 101, 20);
		waitUntil(() -> intField(player(), "state") == 0);
	}

	/** Holds key down until done holds, then lets it go. */
	void hold(int key, BooleanSupplier done)
	{
		// Goes to the current MIDlet, which after a restart is the newest phone's game.
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		display.keyPressed(key);
		try
		{
			waitUntil(done);
		}
		finally
		{
			// Released even when the wait times out, so the key is not left down for the next
			// test.
			display.keyReleased(key);
		}
	}

	void waitUntil(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in screen state " + phone.state());
			}
			Phone.sleep(10);
		}
	}

	Object get(String className, String fieldName)
	{
		return phone.get(className, fieldName);
	}

	int getInt(String className, String fieldName)
	{
		return (Integer) get(className, fieldName);
	}

	void set(String className, String fieldName, Object value) throws Exception
	{
		// Writes the static of the game's copy, through the current MIDlet's loader as in call.
		Field field = loader().loadClass(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Calls a static method of a game class by name. */
	Object call(String className, String methodName, Object... args) throws Exception
	{
		for (Method method : loader().loadClass(className).getDeclaredMethods())
		{
			// Matches by name and argument count only. With overloads of equal count the first
			// found is called, and getDeclaredMethods gives no fixed order.
			if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length)
			{
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	Object player()
	{
		return get("GameMap", "player");
	}

	/** The first monster of the level of kind kind. */
	Object monster(int kind)
	{
		for (Object monster : (Object[]) get("GameMap", "monsters"))
		{
			// Empty slots in the monster array are null.
			if (monster != null && (Integer) field(monster, "kind") == kind)
			{
				return monster;
			}
		}
		throw new AssertionError("no monster of kind " + kind);
	}

	/** A field of a game object, declared in its class or a superclass. */
	static Object field(Object object, String name)
	{
		// Walks up from the object's class, so a field in a subclass hides one of the same name in
		// a superclass.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			}
			catch (NoSuchFieldException ex)
			{
				continue;
			}
			catch (IllegalAccessException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int intField(Object object, String name)
	{
		return (Integer) field(object, name);
	}

	/** The colour (0xRRGGBB) of a pixel of the picture the game last painted. */
	int pixel(int x, int y)
	{
		Image picture = (Image) field(get("GameCanvas", "currentScreen"), "buffer");
		int[] rgb = new int[1];
		picture.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	private ClassLoader loader()
	{
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}
}
