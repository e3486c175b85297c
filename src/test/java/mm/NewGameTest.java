/*
 * Answers No to the sound question and starts a new game. It checks level 0 and a type 0 hero,
 * that holding right raises both posX and posY, and that holding left lowers posX.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void withTheSoundOffTheStoryThenLevelZeroThenPlayWhereTheArrowsMoveTheHero() {
		Phone.start();
		Phone.toMainMenu(Phone.LEFT_SOFT);
		assertEquals(false, Phone.get("GameScreen", "soundOn"));
		Phone.newGame();
		assertEquals(0, Phone.num("GameWorld", "currentLevel"));
		Object hero = Phone.get("Sprite", "player");
		assertEquals(0, Phone.num(hero, "type"));
		int x = Phone.num(hero, "posX");
		int y = Phone.num(hero, "posY");
		Phone.hold(Phone.RIGHT, 500);
		// Holding right for 500 ms must raise both coordinates, since on this map the right arrow
		// moves right and down.
		assertTrue("right walks right and down", Phone.num(hero, "posX") > x && Phone.num(hero, "posY") > y);
		x = Phone.num(hero, "posX");
		Phone.hold(Phone.LEFT, 500);
		assertTrue("left walks back", Phone.num(hero, "posX") < x);
	}
}
