/*
 * Plays the levels through the running game. Each test starts its own phone, mostly with
 * Play.newGame or Play.continueAt, and moves the player by holding keys until a game field shows
 * the wanted change. It then checks the game's static fields and objects by reflection. The waits
 * poll game fields, so a key is held only as long as its condition needs. The @After hook pauses
 * the phone so that its loop idles before the next test starts another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 4: the levels played through the real game by key presses. */
public class PlayTest
{
	private Play play;

	@After
	public void turnOff()
	{
		if (play != null)
		{
			play.phone.close();
		}
	}

	@Test
	public void newGameShowsLevelOneWithThePlayerAtTheStart() throws Exception
	{
		play = Play.newGame();
		assertEquals(1, play.getInt("GameMap", "level"));
		assertEquals(40, play.getInt("GameMap", "mapWidth"));
		Object player = play.player();
		// Tiles are 8 pixels, so tile column 14, row 20, plus 4 gives x 116, y 164.
		assertEquals(14 * 8 + 4, Play.intField(player, "x"));
		assertEquals(20 * 8 + 4, Play.intField(player, "y"));
		// The pause lets a frame be painted before the camera and the buffer's pixels are read.
		Phone.sleep(200);
		int left = play.getInt("GameMap", "cameraX");
		int top = play.getInt("GameMap", "cameraY");
		assertEquals("the wall along the left edge", 0x78A0C8, play.pixel(2 - left, 100));
		assertEquals("the player", 0x1E3CC8, play.pixel(14 * 8 + 4 - left, 20 * 8 + 4 - top + 16));
	}

	@Test
	public void walkingOntoAnAcornCountsIt() throws Exception
	{
		play = Play.newGame();
		Object acorn = play.monster(7);
		// Holding stops as soon as the count moves, so only one acorn is taken. The acorn may be
		// switched off a little later, hence a wait rather than a check.
		play.hold(Phone.RIGHT, () -> play.getInt("GameMap", "coinProgress") > 0);
		assertEquals(1, play.getInt("GameMap", "coinProgress"));
		assertEquals(1, play.getInt("GameMap", "coins"));
		play.waitUntil(() -> !(Boolean) Play.field(acorn, "active"));
	}

	@Test
	public void aDoubleTapRunsAndFireThrows() throws Exception
	{
		play = Play.newGame();
		// A press followed at once by a hold is the double tap. The player's state 2 is the run,
		// and the throw waits until he stands again at 0.
		play.phone.press(Phone.LEFT);
		play.hold(Phone.LEFT, () -> Play.intField(play.player(), "state") == 2);
		play.waitUntil(() -> Play.intField(play.player(), "state") == 0);
		Object thrown = play.get("GameMap", "shadow");
		play.phone.press(Phone.SELECT);
		play.waitUntil(() -> (Boolean) Play.field(thrown, "active"));
		int x = Play.intField(thrown, "x");
		play.waitUntil(() -> Play.intField(thrown, "x") != x);
	}

	@Test
	public void aBiteTakesALife() throws Exception
	{
		play = Play.newGame();
		play.hold(Phone.DOWN, () -> play.getInt("GameMap", "lives") < 6);
		assertEquals(5, play.getInt("GameMap", "lives"));
		assertEquals("the player reels", 6, Play.intField(play.player(), "state"));
		assertFalse((Boolean) play.get("GameMap", "gameOver"));
	}

	@Test
	public void losingEveryLifeOffersARetryThatStartsTheLevelAgain() throws Exception
	{
		play = Play.newGame();
		play.hold(Phone.DOWN, () -> (Boolean) play.get("GameMap", "gameOver"));
		play.waitUntil(() -> (Boolean) play.get("GameMap", "waitingForInput"));
		assertEquals("Game over", play.get("GameCanvas", "titleLine"));
		assertEquals("Try again?", play.get("GameCanvas", "hintLine"));
		// The left soft key takes the retry, which reloads level 1 with full lives and the start
		// position.
		play.phone.press(Phone.SOFT_LEFT);
		play.startLevel();
		assertEquals(1, play.getInt("GameMap", "level"));
		assertEquals(6, play.getInt("GameMap", "lives"));
		assertEquals(14 * 8 + 4, Play.intField(play.player(), "x"));
	}

	@Test
	public void pauseHoldsThePlayUntilResumed() throws Exception
	{
		play = Play.newGame();
		Object dinosaur = play.monster(2);
		play.phone.press(Phone.SOFT_RIGHT);
		play.phone.waitForState(29);
		// The dinosaur's stateTime is sampled in the pause menu and again 300 ms later. After
		// resuming, walking right gives frames in which it must advance.
		int time = Play.intField(dinosaur, "stateTime");
		Phone.sleep(300);
		assertEquals("nothing moves while paused", time, Play.intField(dinosaur, "stateTime"));
		assertEquals("Resume", play.phone.menuCursorLabel());
		play.phone.press(Phone.SELECT);
		play.phone.waitForState(101);
		play.hold(Phone.RIGHT, () -> Play.intField(play.player(), "x") > 14 * 8 + 4);
		assertNotEquals(time, Play.intField(dinosaur, "stateTime"));
	}

	@Test
	public void anInterruptionOpensThePauseMenu() throws Exception
	{
		play = Play.newGame();
		play.phone.interrupt();
		play.phone.waitForState(29);
		assertEquals("Resume", play.phone.menuCursorLabel());
		play.phone.press(Phone.SELECT);
		play.phone.waitForState(101);
	}

	@Test
	public void finishingALevelShowsTheNextTitleAndSavesTheProgress() throws Exception
	{
		play = Play.newGame();
		// Holding right walks to the exit; state 27 is the next level's loading screen. The save
		// may land after that, so the test polls byte 0, the levels done. Byte 3 keeps the 6
		// lives, the layout Play.continueAt writes.
		play.hold(Phone.RIGHT, () -> play.phone.state() == 27);
		assertEquals(2, play.getInt("GameMap", "level"));
		assertEquals("Dino Eggs", play.get("GameController", "titleText"));
		play.waitUntil(() -> saved(0) == 1);
		assertEquals("lives kept", 6, saved(3));
		play.startLevel();
		assertEquals(2, play.getInt("GameMap", "level"));
	}

	@Test
	public void aCountdownLevelEndsWhenTheTimeRunsOut() throws Exception
	{
		play = Play.newGame();
		play.hold(Phone.RIGHT, () -> play.phone.state() == 27);
		play.startLevel();
		assertEquals("level 2 gives 90 s", 90000, play.getInt("GameCanvas", "maxTime"));
		play.waitUntil(() -> "01:29".equals(new String((char[]) play.get("GameMap", "timeText"))));
		// Setting elapsed to 89000 of the 90000 ms leaves one second before the time runs out.
		play.set("GameMap", "elapsed", 89000);
		play.waitUntil(() -> (Boolean) play.get("GameMap", "gameOver"));
		play.waitUntil(() -> (Boolean) play.get("GameMap", "waitingForInput"));
	}

	@Test
	public void theLastLevelEndsTheGame() throws Exception
	{
		play = Play.continueAt(5, "Rudy's Lair");
		assertEquals(6, play.getInt("GameMap", "level"));
		play.hold(Phone.RIGHT, () -> (Boolean) play.get("GameMap", "showingMessage"));
		play.phone.press(Phone.SELECT);
		play.waitUntil(() -> "The End".equals(play.get("GameCanvas", "titleLine")));
		assertTrue((Boolean) play.get("GameMap", "introActive"));
		assertTrue(play.phone.shownText().startsWith("Rudy is beaten"));
		play.phone.pressUntil('5', 46, 3);
		// Byte 2 holds one bit per level done: six levels set bits 0 to 5, 2^6 - 1 = 63.
		assertEquals("every level marked done", 63, saved(2));
	}

	@Test
	public void theHopperHopsDownFromItsGroundLineAndWalksBackUp() throws Exception
	{
		play = Play.continueAt(2, "Underground Jungle");
		Object hopper = play.monster(3);
		// The ground line is tile row 16, y 132. Sampling every 5 ms for 4 s checks that each
		// position stays within 28 px below it, and that state 2, the hop, shows at least once.
		int ground = 16 * 8 + 4;
		boolean hopped = false;
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Phone.sleep(5))
		{
			int depth = Play.intField(hopper, "y") - ground;
			assertTrue("between its ground line and 28 px below it, not " + depth, depth >= 0 && depth <= 28);
			hopped |= Play.intField(hopper, "state") == 2;
		}
		assertTrue("it hopped", hopped);
	}

	@Test
	public void theHoppersGuardRunsDownOnceAFrame() throws Exception
	{
		play = Play.continueAt(2, "Underground Jungle");
		Object hopper = play.monster(3);
		int frames = play.getInt("GameCanvas", "playFrames");
		// A large guard timer cannot run out in 500 ms, so its decrements can be compared with the
		// frames played. The extra 1 allows for a frame that counted before playFrames was read.
		hopper.getClass().getField("invulnTimer").setInt(hopper, 10000);
		Phone.sleep(500);
		int counted = 10000 - Play.intField(hopper, "invulnTimer");
		int played = play.getInt("GameCanvas", "playFrames") - frames;
		assertTrue(counted + " guard frames counted in " + played + " frames", played >= 5 && counted <= played + 1);
	}

	/** A byte of the saved progress (record store "ice3_1" record 1), -1 before there is one. */
	private int saved(int slot)
	{
		try
		{
			byte[] record = play.phone.store(1);
			// The byte is read unsigned, 0 to 255.
			return record == null ? -1 : record[slot] & 0xFF;
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
