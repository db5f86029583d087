/*
 * Drives the game through a Phone harness: it starts the game, reaches the main menu, presses
 * keys, waits for numbered states and reads GameCanvas and GameMap fields by name. Effects on disk
 * are checked in record store 0 for options and store 1 for progress. Each test keeps its Phone in
 * a field so that turnOff closes it after the test. withProgress saves a record and restarts, so
 * the menu is rebuilt from that record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Issue 3: every main-menu entry, dialog and text screen, and the menu rules they rest on. */
public class MenuTest
{
	/**
	 * Restart and withProgress replace this field, so it always holds the game that is currently
	 * running.
	 */
	private Phone phone;

	@After
	public void turnOff()
	{
		if (phone != null)
		{
			phone.close();
		}
	}

	/** A game at its main menu whose saved progress record (store 1) is progress. */
	private Phone withProgress(byte[] progress) throws Exception
	{
		phone = Phone.start().toMainMenu();
		// The record is written while the game runs; the restart that follows makes the menu read
		// it.
		phone.save(1, progress);
		phone = phone.restart().toMainMenu();
		return phone;
	}

	@Test
	public void hiddenEntriesAreSkippedAndTheCursorWraps() throws Exception
	{
		phone = Phone.start().toMainMenu();
		phone.press(Phone.DOWN);
		// One DOWN from New game lands on Options, so the hidden entries between them are skipped.
		assertEquals("Continue and More games are hidden without progress or a link", "Options", phone.menuCursorLabel());
		// Two UPs from New game reach Exit, so the cursor wraps from the top entry to the bottom;
		// the DOWN below wraps back.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals("Exit", phone.menuCursorLabel());
		phone.press(Phone.DOWN);
		assertEquals("New game", phone.menuCursorLabel());
	}

	@Test
	public void aTextLongerThanItsBoxScrollsWithUpAndDown() throws Exception
	{
		phone = Phone.start().toMainMenu();
		phone.choose("Help");
		phone.waitForState(25);
		// Forty lines ("first", then 2 to 40), more than the box set below can show.
		StringBuilder text = new StringBuilder("first");
		for (int i = 2; i <= 40; ++i)
		{
			text.append('\n').append(i);
		}
		Play help = new Play(phone);
		help.call("GameCanvas", "showInfoMenu", text.toString());
		help.call("GameCanvas", "setMenuBounds", 0, 160, 0, 240, 288);
		// UP at the first line leaves scrollLine at 0.
		phone.press(Phone.UP);
		assertEquals(0, phone.get("GameCanvas", "scrollLine"));
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(2, phone.get("GameCanvas", "scrollLine"));
		for (int i = 0; i < 40; ++i)
		{
			phone.press(Phone.DOWN);
		}
		int last = (Integer) phone.get("GameCanvas", "scrollLine");
		assertTrue("stops with the last line in the box", last < 40 && last > 20);
		phone.press(Phone.UP);
		assertEquals(last - 1, phone.get("GameCanvas", "scrollLine"));
	}

	@Test
	public void backFromTheMainMenuAsksAndYesEndsTheGame() throws Exception
	{
		phone = Phone.start().toMainMenu();
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(30);
		assertEquals(Arrays.asList("Exit", "Do you want to quit the game?"), Arrays.asList(phone.menuHeader()));
		// SELECT on the dialog's first entry answers No and returns to the menu.
		phone.press(Phone.SELECT);
		phone.waitForState(18);
		assertFalse("No keeps the game running", phone.ended());

		phone.choose("Exit");
		phone.waitForState(30);
		// DOWN picks the second entry, and SELECT on it ends the game.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForEnd();
	}

	@Test
	public void helpAndAboutShowTheirTextsAndBackRestoresTheCursor() throws Exception
	{
		phone = Phone.start().toMainMenu();
		phone.choose("Help");
		Object cursor = phone.get("GameCanvas", "cursorSprite");
		// Straight after the choice, the state is still 18 and the cursor's animation field is 3;
		// the new screen appears only after waitForState.
		assertEquals("the choice waits for the cursor's one-shot animation", 18, phone.state());
		assertEquals(3, cursor.getClass().getField("animation").get(cursor));
		phone.waitForState(25);
		assertTrue(phone.shownText().startsWith("Guide the herd through six levels"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		assertEquals("Help", phone.menuCursorLabel());

		phone.choose("About");
		phone.waitForState(26);
		assertTrue(phone.shownText(), phone.shownText().indexOf("version 1.0.0") != -1);
		assertTrue(phone.shownText(), phone.shownText().endsWith("Build: $Name: ICE3_20090430-1218_J $"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		assertEquals("About", phone.menuCursorLabel());
	}

	@Test
	public void theSoundOptionTogglesAndIsRestoredAtTheNextStart() throws Exception
	{
		phone = Phone.start().toMainMenu();
		phone.choose("Options");
		phone.waitForState(23);
		assertEquals("Sound Off", phone.menuLabels().get(0));
		// SELECT flips the label and GameCanvas.musicOn together.
		phone.press(Phone.SELECT);
		assertEquals("Sound On", phone.menuLabels().get(0));
		assertEquals(Boolean.TRUE, phone.get("GameCanvas", "musicOn"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		assertEquals("leaving options saves them", 1, phone.store(0)[0]);

		phone = phone.restart();
		// musicOn is read at state 30, before any answer, so it can only come from store 0.
		phone.waitForState(30);
		assertEquals("restored before the start-up sound question", Boolean.TRUE, phone.get("GameCanvas", "musicOn"));
	}

	@Test
	public void resetDataAfterItsConfirmClearsTheProgress() throws Exception
	{
		withProgress(new byte[] {2, 0, 0, 6, 0});
		assertTrue(phone.menuLabels().contains("Continue"));
		phone.choose("Options");
		phone.waitForState(23);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForState(30);
		assertEquals("Reset data", phone.menuHeader()[0]);
		// The second entry confirms the reset; key '5' then leaves state 45.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForState(45);
		assertNull("the progress record is emptied", phone.store(1));
		phone.press('5');
		phone.waitForState(23);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		assertFalse(phone.menuLabels().contains("Continue"));
	}

	@Test
	public void savedProgressUnlocksLevelsAndNewGameWarnsAboutIt() throws Exception
	{
		withProgress(new byte[] {2, 0, 0, 6, 0});
		// With progress saved, SELECT on New game shows a warning instead of starting, and Back
		// returns to the menu.
		phone.press(Phone.SELECT);
		phone.waitForState(43);
		assertTrue(phone.shownText().startsWith("You already have a saved game"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);

		phone.choose("Continue");
		phone.waitForState(41);
		assertEquals(Arrays.asList("Icy Plains", "Dino Eggs", "Underground Jungle"), phone.menuLabels());
		// The second listed level sets GameMap.level to 2.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForState(27);
		assertEquals(2, phone.get("GameMap", "level"));
	}

	@Test
	public void extrasOpenOnceEverySpecialIsFound() throws Exception
	{
		phone = Phone.start().toMainMenu();
		assertFalse(phone.menuLabels().contains("Extras"));
		// A record with 63 as its third byte makes Extras appear.
		withProgress(new byte[] {5, 0, 63, 6, 0});
		phone.choose("Extras");
		phone.waitForState(42);
		assertTrue(phone.shownText().startsWith("Congratulations!"));
		// Opening Extras leaves the stored record unchanged, byte for byte.
		assertArrayEquals(new byte[] {5, 0, 63, 6, 0}, phone.store(1));
	}
}
