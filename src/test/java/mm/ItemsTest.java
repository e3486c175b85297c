/*
 * Opens the chests holding items 2 and 5 and checks each becomes the selected item, with
 * potionCount 1. Keys 2 and 9 switch between them. Pound at health 5 must drink the potion,
 * leaving health 11, potionCount 0 and bombs selected, and a second pound must put a kind 21 actor
 * in the pool.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ItemsTest {
	@Test
	public void chestsGiveBombsAndAPotionTheKeysCycleThemAndPoundUsesThem() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object hero = Phone.player();
		Object bombs = Phone.chest(2);
		Object potion = Phone.chest(5);

		// No walkTo here: face(DOWN) walks from the start until a sprite is on the tile ahead, and
		// the wait below confirms it is the bombs chest.
		Phone.face(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		Phone.waitFor("the chest open", () -> Phone.num(bombs, "state") == 1);
		assertEquals(2, Phone.num("Sprite", "selectedItem"));

		Phone.walkTo(potion, 0, 2);
		Phone.face(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		assertEquals(5, Phone.num("Sprite", "selectedItem"));
		assertEquals(1, Phone.num("Sprite", "potionCount"));

		Phone.tap(Phone.KEY_2);
		Phone.waitFor("the bombs chosen", () -> Phone.num("Sprite", "selectedItem") == 2);
		Phone.tap(Phone.KEY_9);
		Phone.waitFor("the potion chosen", () -> Phone.num("Sprite", "selectedItem") == 5);

		Phone.put(hero, "health", (byte) 5);
		Phone.tap(Phone.POUND);
		// From 5 to 11: the test expects the potion to add 6 health.
		Phone.waitFor("the potion drunk", () -> Phone.num(hero, "health") == 11);
		assertEquals(0, Phone.num("Sprite", "potionCount"));
		assertEquals("back to the bombs", 2, Phone.num("Sprite", "selectedItem"));

		Phone.tap(Phone.POUND);
		assertNotNull("a bomb placed", Phone.find(21));
	}
}
