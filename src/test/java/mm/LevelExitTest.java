/*
 * Fire at the kind 16 door without the key must leave its state at 2. Once the chest holding item
 * 6 sets inventory bit 0x40, fire must open the door (state -1) and clear the bit. Holding up
 * through the kind 13 exit must then reach level 1 on the tile the exit's params name. Scene 1's
 * trigger must lead through the dialog, a scrolling closing message (state 18) and the credits (7)
 * back to the main menu (8).
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelExitTest {
	/** Round the block to the tile before the door, facing it. */
	private static void approach(Object door) {
		// Starts one right-arrow step and two down-arrow steps from the door, then holds left
		// until the x offset is 0.
		Phone.walkTo(door, 1, -2);
		Phone.holdUntil(Phone.LEFT, "the hero in line with the door", () -> Phone.offset(Phone.player(), door)[0] == 0);
		Phone.face(Phone.UP);
	}

	@Test
	public void theKeyOpensTheDoorTheExitLeadsToLevelOneWhoseSceneEndsInTheCredits() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object door = Phone.find(16);
		approach(door);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		assertEquals("locked without the key", 2, Phone.num(door, "state"));

		Phone.walkTo(Phone.chest(6), 0, 2);
		Phone.face(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		assertEquals(0x40, ((byte[]) Phone.get("Sprite", "inventory"))[0] & 0x40);

		approach(door);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		Phone.waitFor("the door open", () -> Phone.num(door, "state") == -1);
		assertEquals("the key is used up", 0, ((byte[]) Phone.get("Sprite", "inventory"))[0] & 0x40);

		Object exit = Phone.find(13);
		// Cloned before the hero leaves, so the values checked after the level change are the ones
		// the exit held.
		byte[] params = ((byte[]) Phone.field(exit, "params")).clone();
		Phone.holdUntil(Phone.UP, "the hero through the door and out", () -> Phone.state() != 2);
		Phone.waitFor("level 1", () -> Phone.state() == 2 && Phone.num("GameWorld", "currentLevel") == 1
				&& Phone.actor(0) != null && Phone.actor(0) == Phone.player());
		// The exit's params 1 and 2 are half the arrival tile: params[1] of 5 must put the hero on
		// tileX 10.
		assertEquals("the tile the exit names", params[1] * 2, Phone.num(Phone.player(), "tileX"));
		assertEquals(params[2] * 2, Phone.num(Phone.player(), "tileY"));

		Phone.walkTo(Phone.trigger(1), 0, -1);
		Phone.holdUntil(Phone.UP, "the last scene", () -> Phone.state() == 9);
		Phone.readDialog();
		Phone.waitFor("the closing message", () -> Phone.state() == 18);
		assertEquals("it scrolls", true, Phone.get("GameWorld", "scrollMessage"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the credits", () -> Phone.state() == 7);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == 8);
	}
}
