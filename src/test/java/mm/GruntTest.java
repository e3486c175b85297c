/*
 * Fills the combo bar to 10 by holding fire, drops into the grunt's yard and waits for the first
 * hit. It then attacks whenever the hero stands, is within two tiles, the grunt is in none of
 * states 9–11 and its hurtTimer is 0. It requires the spin attack to have been used, the hero to
 * stay alive throughout and the grunt's id to be cleared.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GruntTest {
	@Test
	public void theGruntHurtsTheHeroAndFireWithTheSpinAttackKillsIt() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object hero = Phone.player();
		Phone.holdUntil(Phone.FIRE, "the combo bar full", () -> Phone.num("Sprite", "comboCount") == 10);
		Phone.waitFor("the hero to stand", () -> Phone.num(hero, "state") == 0);

		Phone.walkTo(Phone.find(11), -2, 1);
		Phone.holdUntil(Phone.RIGHT, "the drop into the grunt's yard", () -> Phone.num(hero, "state") == 4);
		Object grunt = Phone.find(3);
		Phone.waitFor("the grunt to hurt the hero", () -> Phone.num(hero, "health") < 12);

		boolean spun = false;
		// Compares by identity: the loop ends as soon as getSprite no longer returns this very
		// object for the grunt's id.
		while (Phone.call("GameWorld", "getSprite", Phone.num(grunt, "id")) == grunt) {
			int state = Phone.num(grunt, "state");
			int[] offset = Phone.offset(hero, grunt);
			boolean near = Math.abs(offset[0]) <= 2 && Math.abs(offset[1]) <= 2;
			if (Phone.num(hero, "state") == 0 && near && state != 9 && state != 10 && state != 11
					&& Phone.num(grunt, "hurtTimer") == 0) {
				if (!(Boolean) Phone.call(hero, "touches", grunt) && Phone.num("Sprite", "comboCount") < 10) {
					// A positive offset means the hero is that many steps past the grunt on that
					// axis, so the opposite arrow is tapped; x is settled before y.
					Phone.tap(offset[0] > 0 ? Phone.LEFT : offset[0] < 0 ? Phone.RIGHT : offset[1] > 0 ? Phone.DOWN : Phone.UP);
				}
				// Read before the tap, so spin records whether this attack starts with a full bar.
				boolean spin = Phone.num("Sprite", "comboCount") == 10;
				Phone.tap(Phone.FIRE);
				if (spin) {
					// The mask drops anim's lowest bit, so 46 and 47 both count as the spin
					// attack.
					Phone.waitFor("the spin attack", () -> (Phone.num(hero, "anim") & 0xfe) == 46);
					assertEquals(true, Phone.get("GameScreen", "spinnerActive"));
					spun = true;
				}
				Phone.waitFor("the attack to end", () -> Phone.num(hero, "state") != 12);
			}
			Phone.sleep(20);
			assertTrue("the hero lives", Phone.num(hero, "health") > 0);
		}
		assertTrue(spun);
		assertTrue("the grunt is gone for good", (Boolean) Phone.call("GameWorld", "isCleared", Phone.num(grunt, "id")));
	}
}
