/*
 * Plays one new game through terrain cases in order: a pit fall, a wall, a ledge drop and a jump
 * back up. Each step starts where the last one left the hero, so the order matters.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerrainTest {
	@Test
	public void pitCostsHealthAndRespawnsWallsBlockLedgesDropAndAreClimbed() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object hero = Phone.player();

		Phone.holdUntil(Phone.UP, "the pit ahead", () -> Phone.ahead() == 23);
		Phone.tap(Phone.KEY_1);
		Phone.waitFor("the fall", () -> Phone.state() == 16);
		Phone.waitFor("play again", () -> Phone.state() == 2);
		assertEquals("one health less", 11, Phone.num(hero, "health"));
		// The safe tile packs tileX into the high 16 bits and tileY into the low 16 bits, so tile
		// (3,7) gives (3 << 16) + 7 = 196615.
		assertEquals(Phone.num("Sprite", "lastSafeTile"), (Phone.num(hero, "tileX") << 16) + Phone.num(hero, "tileY"));

		Phone.holdUntil(Phone.LEFT, "the wall ahead", () -> Phone.ahead() == 24);
		Phone.hold(Phone.LEFT, 600);
		int x = Phone.num(hero, "posX");
		Phone.hold(Phone.LEFT, 400);
		assertEquals("the wall blocks", x, Phone.num(hero, "posX"));

		Phone.walkTo(Phone.chest(2), -1, 1);
		int top = Phone.num(hero, "groundY");
		Phone.holdUntil(Phone.RIGHT, "the drop off the ledge", () -> Phone.num(hero, "state") == 4);
		Phone.waitFor("the landing", () -> Phone.num(hero, "state") == 0);
		int bottom = Phone.num(hero, "groundY");
		assertTrue("one step down", bottom > top);
		Phone.holdUntil(Phone.LEFT, "the ledge ahead", () -> Phone.ahead() == 1);
		Phone.hold(Phone.LEFT, 300);
		// Ground heights are scaled by << 8, so walking may raise groundY by at most 6 << 8 =
		// 1536.
		assertTrue("the ledge blocks a walk up", Phone.num(hero, "groundY") >= bottom - (6 << 8));
		Phone.tap(Phone.KEY_1);
		Phone.waitFor("the jump", () -> Phone.num(hero, "state") == 13);
		Phone.waitFor("the landing", () -> Phone.num(hero, "state") == 0);
		// A smaller groundY is higher, so the jump must rise by more than 12 << 8 = 3072, twice
		// the walking allowance.
		assertTrue("a jump climbs the step: " + Phone.describe() + " from " + (bottom >> 8), Phone.num(hero, "groundY") < bottom - (12 << 8));
	}
}
