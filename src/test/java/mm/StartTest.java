/*
 * Starts the game through the Phone helper, waits for state 0 and then state 5 (labelled as the
 * splash and loading), goes on to the main menu, and checks the sound flag, a menu label and the
 * sprite table.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLoadingIntroSoundQuestionThenMainMenu() {
		Phone.start();
		Phone.waitFor("the splash", () -> Phone.state() == 0);
		Phone.waitFor("loading", () -> Phone.state() == 5);
		Phone.toMainMenu();
		assertTrue(Phone.get("GameScreen", "soundOn").equals(true));
		assertEquals("New game", ((String[]) Phone.get("GameWorld", "labels"))[18]);
		assertTrue(((Object[]) Phone.get("GameWorld", "spriteDefs")).length >= 46);
	}
}
