/*
 * Runs the trial that ice3-trial.jad turns on, sometimes with one JAD line replaced. It covers the
 * plays counted in record store 2, the refusal screens when plays, levels or time run out, and the
 * buy entries that ask the phone to open a URL and then end the game. URLs are read from the
 * static Phone.requestedUrls list, which every phone in the JVM shares, so each test empties it
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The trial as the shipped ice3-trial.jad turns it on: plays, level cap, time cap and the buy link. */
public class TrialTest
{
	private static final String BUY_URL = "http://localhost/ice3/buy";
	private static final String PLAYS_OVER = "The trial is over.\nNo plays are left.";
	private static final String TIME_OVER = "The trial is over.\nBuy the full game to play on.";

	private Phone phone;

	@Before
	public void noUrlsYet()
	{
		Phone.requestedUrls.clear();
	}

	@After
	public void turnOff()
	{
		if (phone != null)
		{
			phone.close();
		}
	}

	/** The shipped trial JAD, with some of its lines replaced. */
	private static String[] trialJad(String... changes) throws Exception
	{
		// Changes go after the JAD's own lines, and Phone keeps the last line for each name, so a
		// change replaces the shipped value.
		List<String> lines = new ArrayList<String>(Arrays.asList(Phone.jad("ice3-trial.jad")));
		lines.addAll(Arrays.asList(changes));
		return lines.toArray(new String[0]);
	}

	/** From the main menu: selects the trial's first entry (string id 0, so no label), the new game. */
	private void newGame() throws Exception
	{
		assertEquals("", phone.menuCursorLabel());
		phone.press(Phone.SELECT);
	}

	@Test
	public void aNewGameShowsTheTrialInfoAndCountsOnePlay() throws Exception
	{
		phone = Phone.start(Phone.jad("ice3-trial.jad")).toMainMenu();
		assertEquals(Arrays.asList("", "Buy full game", "More games", "Options", "Help", "About", "Exit"), phone.menuLabels());
		assertNull(phone.store(2));
		newGame();

		phone.waitForState(31);
		assertEquals("Trial version\nPlays left: 3\nPlay time: 180 seconds\nLevels: 2", phone.shownText());
		assertNull("nothing is counted before the level starts", phone.store(2));
		phone.press(Phone.SELECT);
		phone.waitForState(27);
		// The shipped 3 plays drop to 2 once the level's loading screen, state 27, shows, so a
		// play counts only when a level starts.
		assertArrayEquals(new byte[] {2}, phone.store(2));
	}

	@Test
	public void withNoPlaysLeftANewGameIsRefusedAndBackReturnsToTheMenu() throws Exception
	{
		phone = Phone.start(Phone.jad("ice3-trial.jad")).toMainMenu();
		// A stored 0 means no plays are left; restart reopens the game on the same records so that
		// it reads them.
		phone.save(2, new byte[] {0});
		phone = phone.restart().toMainMenu();
		newGame();

		phone.waitForState(33);
		assertEquals(PLAYS_OVER, phone.shownText());
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		assertFalse(phone.ended());
		assertArrayEquals("no play is counted", new byte[] {0}, phone.store(2));

		// Goes through Options to the reset prompt, state 30, and answers with its second entry.
		// Even after state 45 the plays record is still 0, and the first main-menu entry is
		// refused again.
		phone.choose("Options");
		phone.waitForState(23);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForState(30);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitForState(45);
		assertArrayEquals("resetting the data gives no plays back", new byte[] {0}, phone.store(2));
		phone.press('5');
		phone.waitForState(23);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(18);
		phone.choose("");
		phone.waitForState(33);
	}

	@Test
	public void aLevelPastTheCapIsRefusedAndBackEndsTheGame() throws Exception
	{
		phone = Phone.start(trialJad("Ice3-Trial-Levels: 1")).toMainMenu();
		// One level is done and the cap is one level. Continue lists Dino Eggs, the second level,
		// but choosing it meets the refusal with the time-over text.
		phone.save(1, new byte[] {1, 0, 0, 6, 0});
		phone = phone.restart().toMainMenu();
		phone.choose("Continue");
		phone.waitForState(41);
		assertEquals(Arrays.asList("Icy Plains", "Dino Eggs"), phone.menuLabels());
		phone.press(Phone.DOWN);
		assertEquals("Dino Eggs", phone.menuCursorLabel());
		phone.press(Phone.SELECT);

		phone.waitForState(33);
		assertEquals(TIME_OVER, phone.shownText());
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForEnd();
		assertTrue("Back requests no URL", Phone.requestedUrls.isEmpty());
	}

	@Test
	public void whenThePlayTimeIsUsedUpSelectOpensTheBuyLinkAndEnds() throws Exception
	{
		phone = Phone.start(trialJad("Ice3-Trial-Seconds: 1")).toMainMenu();
		newGame();
		phone.waitForState(31);
		assertTrue(phone.shownText(), phone.shownText().contains("Play time: 1 seconds"));
		phone.press(Phone.SELECT);
		phone.waitForState(27);
		// The level start waits for a key, so SELECT is pressed until the play state, 100 or
		// above, is reached. With a one-second cap the time then runs out in play.
		long end = System.currentTimeMillis() + 15000;
		while (phone.state() == 27 && System.currentTimeMillis() < end)
		{
			phone.press(Phone.SELECT);
		}
		assertTrue("playing: " + phone.state(), phone.state() >= 100);

		phone.waitForState(33);
		assertEquals(TIME_OVER, phone.shownText());
		phone.press(Phone.SELECT);
		phone.waitForEnd();
		assertEquals(Arrays.asList(BUY_URL), Phone.requestedUrls);
	}

	@Test
	public void theMainMenuBuyEntryOpensTheBuyLinkAndEnds() throws Exception
	{
		phone = Phone.start(Phone.jad("ice3-trial.jad")).toMainMenu();
		phone.choose("Buy full game");

		phone.waitForState(32);
		assertEquals("Get the full game with all six levels!", phone.shownText());
		phone.press(Phone.SELECT);
		phone.waitForEnd();
		assertEquals(Arrays.asList(BUY_URL), Phone.requestedUrls);
	}

	@Test
	public void withoutTheTrialANewGameStartsAtOnceAndCountsNothing() throws Exception
	{
		phone = Phone.start().toMainMenu();
		assertEquals("New game", phone.menuCursorLabel());
		phone.press(Phone.SELECT);
		// Without the trial lines no trial screen comes between the menu and the level start, and
		// no plays record is written.
		phone.waitForState(27);
		Phone.sleep(300);
		assertEquals("the level start waits for the player", 27, phone.state());
		assertNull(phone.store(2));
	}
}
