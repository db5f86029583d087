/*
 * Walks a first start from the language menu through the sound prompt, the intro screens and the
 * slideshow to the main menu. It checks each screen state and menu on the way, and that the
 * language choice is saved before the intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Issue 2: a player starts the game for the first time and gets to the main menu. */
public class StartupTest
{
	private Phone phone;

	@After
	public void turnOff()
	{
		if (phone != null)
		{
			phone.close();
		}
	}

	@Test
	public void firstStartReachesTheMainMenu() throws Exception
	{
		phone = Phone.start();
		phone.waitForState(4);
		assertEquals(Arrays.asList("English"), phone.menuLabels());
		phone.press(Phone.SELECT);

		phone.waitForState(30);
		assertEquals(Arrays.asList("Sound", "Enable sound?"), Arrays.asList(phone.menuHeader()));
		assertEquals(Arrays.asList("No", "Yes"), phone.menuLabels());
		assertEquals("No", phone.menuCursorLabel());
		phone.press(Phone.SELECT);
		phone.waitForState(9);
		assertNotNull("the language choice is stored", phone.store(0));

		phone.press('0');
		phone.waitForState(13);
		phone.pressUntil('0', 44, 5);
		phone.pressUntil('0', 14, 5);
		// Counts presses while the slideshow shows, capped at 10 so that a stuck slideshow fails
		// the count rather than hanging; one press per frame gives 3.
		int slides = 0;
		while (phone.state() == 14 && slides < 10)
		{
			phone.press('0');
			++slides;
		}
		assertEquals("one key press per slideshow frame", 3, slides);

		phone.waitForState(18);
		assertEquals(Arrays.asList("New game", "Options", "Help", "About", "Exit"), phone.menuLabels());
		assertEquals("New game", phone.menuCursorLabel());
		// The pause checks that the menu stays put without input.
		Phone.sleep(500);
		assertEquals("the main menu waits for the player", 18, phone.state());
	}
}
