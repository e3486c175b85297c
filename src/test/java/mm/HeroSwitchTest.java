/*
 * Key 0 must hand control from the first hero to the type 2 actor and back, with
 * GameWorld.focusActor following the player each time and only the controlled hero moving. Holding
 * up on a type 23 trigger must hand control to type 1, after which key 0 returns to the first
 * hero.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroSwitchTest {
	@Test
	public void keyZeroAndTheTriggerSwitchThePlayerAndTheCameraFollows() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object first = Phone.player();
		int firstX = Phone.num(first, "posX");
		Phone.tap(Phone.KEY_0);
		Phone.waitFor("the archer to take over", () -> Phone.num(Phone.player(), "type") == 2);
		assertSame(Phone.player(), Phone.get("GameWorld", "focusActor"));
		int x = Phone.num(Phone.player(), "posX");
		Phone.hold(Phone.RIGHT, 400);
		assertTrue("the archer walks", Phone.num(Phone.player(), "posX") > x);
		// The first hero's x must stay put while the right arrow drives the archer.
		assertEquals("the first hero stays", firstX, Phone.num(first, "posX"));
		Phone.tap(Phone.KEY_0);
		Phone.waitFor("the first hero to take over", () -> Phone.player() == first);
		assertSame(first, Phone.get("GameWorld", "focusActor"));

		// find returns the first active kind 23 actor in the pool, not one picked by its param as
		// Phone.trigger does.
		Phone.walkTo(Phone.find(23), 0, -1);
		Phone.holdUntil(Phone.UP, "the trigger to hand over to the strongman", () -> Phone.num(Phone.player(), "type") == 1);
		assertSame(Phone.player(), Phone.get("GameWorld", "focusActor"));
		Phone.tap(Phone.KEY_0);
		Phone.waitFor("the first hero to take over", () -> Phone.player() == first);
	}
}
