/*
 * Opens the chest that holds item 2, sets health to 9 and saves by walking onto the checkpoint
 * trigger, then quits and continues. It checks the level, tile, health, selected item, inventory
 * bit 0x04 and open chest survive, and that the checkpoint's id counts as cleared. Last, it checks
 * that New game over the save asks first (state 20) and that the left soft key leaves for the
 * menu.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {
	@Test
	public void theCheckpointSavesAndContinueRestoresLevelTileHealthItemsAndFlags() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Object hero = Phone.player();
		Object bombs = Phone.chest(2);
		Phone.face(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.closeDialog();
		// Uses a value other than the 12 a restarted hero has in GameOverTest, so the later check
		// can only pass if health was saved.
		Phone.put(hero, "health", (byte) 9);

		Object checkpoint = Phone.trigger(-1);
		int id = Phone.num(checkpoint, "id");
		Phone.walkTo(checkpoint, 0, -1);
		assertTrue("the sign beside shows its hint", (Boolean) Phone.get("GameScreen", "hintShown"));
		assertEquals(((String[]) Phone.get("GameWorld", "stringTable"))[1], Phone.get("GameScreen", "hintText"));
		// Holding up steps onto the checkpoint; the wait ends when GameScreen.hideOption turns
		// false, which the test takes as the save.
		Phone.holdUntil(Phone.UP, "the save", () -> Phone.get("GameScreen", "hideOption").equals(false));
		int tileX = Phone.num(hero, "tileX");
		int tileY = Phone.num(hero, "tileY");

		Phone.quitToMainMenu();
		// With a save, one right tap from item 0 must stop on Continue (1), where MainMenuTest
		// sees it skipped to 2.
		Phone.tap(Phone.RIGHT);
		assertEquals("Continue is offered", 1, Phone.num("GameScreen", "selected"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 2 && Phone.actor(0) != null && Phone.actor(0) == Phone.player());
		// Read again because the test accepts only the pool's first kind 0 actor being the player,
		// not the object held before the quit.
		hero = Phone.player();
		assertEquals(0, Phone.num("GameWorld", "currentLevel"));
		assertEquals(tileX, Phone.num(hero, "tileX"));
		assertEquals(tileY, Phone.num(hero, "tileY"));
		assertEquals(9, Phone.num(hero, "health"));
		assertEquals(2, Phone.num("Sprite", "selectedItem"));
		assertEquals(4, ((byte[]) Phone.get("Sprite", "inventory"))[0] & 4);
		Phone.waitFor("the chest, still open", () -> Phone.chest(2) != null && Phone.num(Phone.chest(2), "state") == 1);
		assertTrue("the checkpoint is used up", (Boolean) Phone.call("GameWorld", "isCleared", id));

		Phone.quitToMainMenu();
		// Fire on New game (item 0), now that a save exists, must bring state 20 rather than the
		// story.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the question to overwrite the save", () -> Phone.state() == 20);
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.state() == 8);
	}
}
