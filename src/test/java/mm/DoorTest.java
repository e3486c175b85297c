package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest {
	@Test
	public void theKeyFromTheChestOpensTheLockedDoor() {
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
		Phone.holdUntil(Phone.UP, "the hero through the door", () -> Phone.offset(Phone.player(), door)[1] >= 1);
	}

	/** Round the block to the tile before the door, facing it. */
	private static void approach(Object door) {
		Phone.walkTo(door, 1, -2);
		Phone.holdUntil(Phone.LEFT, "the hero in line with the door", () -> Phone.offset(Phone.player(), door)[0] == 0);
		Phone.face(Phone.UP);
	}
}
