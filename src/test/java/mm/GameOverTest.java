/*
 * Dies twice from the main menu and checks both answers on the game-over screen: the left soft key
 * returns to the menu, and the right soft key restarts level 0 with a hero at 12 health.
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
	/** With one health left, drops into the grunt's yard until it strikes: the game-over screen. */
	private static void die() {
		Phone.newGame();
		Phone.put(Phone.player(), "health", (byte) 1);
		// Stands two left-arrow steps and one up-arrow step from the kind 11 actor, then holds
		// right until the hero's state is 4, the drop.
		Phone.walkTo(Phone.find(11), -2, 1);
		Phone.holdUntil(Phone.RIGHT, "the drop into the grunt's yard", () -> Phone.num(Phone.player(), "state") == 4);
		Phone.waitFor("game over", () -> Phone.state() == 4);
	}

	@Test
	public void leftSoftKeyGoesToTheMenuAndRightSoftKeyContinues() {
		Phone.start();
		Phone.toMainMenu();
		die();
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.state() == 8);

		die();
		Phone.tap(Phone.RIGHT_SOFT);
		// The health check keeps the wait from ending on a player left from the lost game, which
		// need not have health above 0.
		Phone.waitFor("play again", () -> Phone.state() == 2 && Phone.player() != null && Phone.num(Phone.player(), "health") > 0);
		assertEquals(0, Phone.num("GameWorld", "currentLevel"));
		assertEquals(12, Phone.num(Phone.player(), "health"));
	}
}
