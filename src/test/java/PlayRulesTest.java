/*
 * Starts one new game at level 1 before all the tests of the class and pauses it after them, so
 * every test reads the same running level. The map tests reach the static GameCanvas and GameMap
 * methods through Play.call, on the classes the phone's class loader loaded and so on the live
 * map. The script-field and time tests call GameCanvas directly, on the copy the test's own class
 * loader sees, and pass all their input as arguments.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: the rules under the play, on level 1's map (a wall block at columns 5-12, rows 5-8) and on their own. */
public class PlayRulesTest
{
	private static Play play;

	@BeforeClass
	public static void startLevelOne() throws Exception
	{
		play = Play.newGame();
	}

	@AfterClass
	public static void turnOff()
	{
		play.phone.close();
	}

	private static boolean blocked(int dir, int x, int y) throws Exception
	{
		return (Boolean) play.call("GameCanvas", "isEdgeBlocked", dir, x, y, 6, 6);
	}

	@Test
	public void isEdgeBlockedTellsWhenAWallBlocksTheLeadingEdge() throws Exception
	{
		assertFalse("left edge on column 1", blocked(3, 8, 160));
		assertTrue("left edge on the border wall", blocked(3, 7, 160));
		assertFalse("bottom edge on row 4", blocked(2, 60, 34));
		assertTrue("bottom edge on the block's top row", blocked(2, 60, 35));
		assertFalse("a right edge in the open, the wall above does not count", blocked(1, 60, 34));
		assertTrue("the player stands clear", (Boolean) play.call("GameCanvas", "canSpriteMove", play.player()));
	}

	@Test
	public void findPathGoesRoundAWall() throws Exception
	{
		// Read as row then column, the start and the goal both sit on row 7, which the block spans
		// from column 5 to 12. Going round its bottom takes 2 steps down to row 9, 11 across from
		// column 3 to 14 and 2 back up: 15 steps, 16 points, 32 ints.
		int[] path = (int[]) play.call("GameCanvas", "findPath", 7, 3, 7, 14, false);
		assertEquals("15 steps round the bottom of the block", 16, path.length / 2);
		assertArrayEquals(new int[] {7, 3}, new int[] {path[0], path[1]});
		assertArrayEquals(new int[] {7, 14}, new int[] {path[30], path[31]});
		for (int i = 2; i < path.length; i += 2)
		{
			assertEquals("one step at a time", 1, Math.abs(path[i] - path[i - 2]) + Math.abs(path[i + 1] - path[i - 1]));
			assertTrue("over open ground", (Boolean) play.call("GameMap", "canMove", true, path[i + 1], path[i]));
		}
		assertNull("no way into a wall", play.call("GameCanvas", "findPath", 7, 3, 6, 8, false));
	}

	@Test
	public void scriptFieldsReadTheWayTheCommandsUseThem()
	{
		// Fields count from 0 and are split at commas with spaces trimmed, so field 1 is -5 and
		// field 2 is 10; a field that is not a number, or one past the end, reads as 0.
		assertEquals(-5, GameCanvas.parseIntField("2,-5, 10 ,x", 1));
		assertEquals(10, GameCanvas.parseIntField("2,-5, 10 ,x", 2));
		assertEquals("a bad field", 0, GameCanvas.parseIntField("2,-5, 10 ,x", 3));
		assertEquals("a missing field", 0, GameCanvas.parseIntField("2,-5, 10 ,x", 7));
		assertEquals("rex".hashCode(), GameCanvas.parseHashField("F,2,1500,1200, rex", 4));
		assertTrue(GameCanvas.parseBooleanField("G,3,0,1,sid", 3));
		assertFalse(GameCanvas.parseBooleanField("G,3,0,0,sid", 3));
		// The action sits in field 3 when the line starts with a number, and in field 1 when it
		// starts with G or L.
		assertEquals("walk: field 3", 4, GameCanvas.parseActionField("5,1250,850,4,1,24"));
		assertEquals("actor: field 1", 6, GameCanvas.parseActionField("G,6,1,0,rex"));
		assertEquals("player: field 1", 21, GameCanvas.parseActionField("L,21,0,0"));
		assertEquals(2, GameCanvas.parseTrailingInt("F,mammoth2,1600,800,sid"));
	}

	@Test
	public void formatTimeShowsTheTimeLeftAndWhetherItChanged()
	{
		char[] time = "00:00".toCharArray();
		// formatTime writes max minus elapsed with any part second rounded up, and returns whether
		// the text changed. 500 ms in leaves 89.5 s, still 01:30, so false; 89001 leaves 999 ms,
		// shown as 00:01; elapsed past max shows 00:00.
		assertTrue(GameCanvas.formatTime(time, 0, 90000));
		assertEquals("01:30", new String(time));
		assertFalse("a part second left rounds up", GameCanvas.formatTime(time, 500, 90000));
		GameCanvas.formatTime(time, 89001, 90000);
		assertEquals("00:01", new String(time));
		GameCanvas.formatTime(time, 95000, 90000);
		assertEquals("00:00", new String(time));
	}
}
