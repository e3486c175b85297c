/*
 * Starts a new game, walks to the actor of kind 11 and holds fire until the hero's state is 8 and
 * the block's is 2, carries it right for 300 ms and taps fire. It then waits for both states to
 * return to 0 and checks the block has changed tile and rests with posY equal to groundY.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BlockTest {
	@Test
	public void fireLiftsTheBlockAndPutsItDownElsewhere() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object hero = Phone.player();
		Object block = Phone.find(11);
		// Packs both tile coordinates into one int, tileX in the high 16 bits and tileY in the low
		// ones, so one comparison covers both: tileX 3, tileY 5 gives 196613.
		int tile = (Phone.num(block, "tileX") << 16) + Phone.num(block, "tileY");

		Phone.walkTo(block, 0, -2);
		Phone.face(Phone.UP);
		Phone.holdUntil(Phone.FIRE, "the hero to carry the block", () -> Phone.num(hero, "state") == 8);
		Phone.waitFor("the block overhead", () -> Phone.num(block, "state") == 2);
		Phone.hold(Phone.RIGHT, 300);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the block set down", () -> Phone.num(block, "state") == 0);
		Phone.waitFor("the hero free", () -> Phone.num(hero, "state") == 0);
		assertNotEquals(tile, (Phone.num(block, "tileX") << 16) + Phone.num(block, "tileY"));
		assertEquals("it rests on the ground", Phone.num(block, "groundY"), Phone.num(block, "posY"));
	}
}
