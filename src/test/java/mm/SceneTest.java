/*
 * Starts the MIDlet once; each test starts a new game and holds up on scene 0's trigger until
 * state 9. The first test follows the scene: three scene actors with a kind 37 one, the guard's
 * line and the hero's answer, hint string 3, the spinner, the fade (16), a still message (18) at
 * scroll 4, and play again. The second skips it with the right soft key. Each test quits to the
 * main menu so the next can start a new game.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMainMenu();
	}

	/** New game, then the hero walks onto scene 0's trigger. */
	private static void enterScene() {
		Phone.newGame();
		Object trigger = Phone.trigger(0);
		// Stops one down-arrow step from the trigger so that holding up steps onto it.
		Phone.walkTo(trigger, 0, -1);
		Phone.holdUntil(Phone.UP, "the scene", () -> Phone.state() == 9);
	}

	@Test
	public void theSceneWalksTalksHintsSpinsThenFadesAndShowsItsMessage() {
		enterScene();
		assertEquals(3, Phone.num("GameWorld", "sceneActorCount"));
		assertEquals("a scene-only actor", 37, Phone.num(((Object[]) Phone.get("GameWorld", "sceneActors"))[2], "type"));
		Phone.waitFor("the guard to speak", () -> Phone.num("GameScreen", "dialogMode") == 2
				&& Phone.get("GameScreen", "lineActive").equals(true));
		assertEquals("the speaker: the guard", 37, Phone.num("GameScreen", "dialogIconId"));
		assertEquals("Halt! The valley is closed to strangers.", Phone.get("GameScreen", "currentLine"));
		// Fire moves to the next line, spoken by icon 0, the hero.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the hero's answer", () -> Phone.num("GameScreen", "dialogIconId") == 0);
		assertEquals("We are no strangers: we came for the stones.", Phone.get("GameScreen", "currentLine"));
		Phone.readDialog();
		String[] strings = (String[]) Phone.get("GameWorld", "stringTable");
		Phone.waitFor("the hint", () -> Phone.get("GameScreen", "hintShown").equals(true));
		assertEquals(strings[3], Phone.get("GameScreen", "hintText"));
		Phone.waitFor("the spinner", () -> Phone.get("GameScreen", "spinnerActive").equals(true));
		Phone.waitFor("the fade", () -> Phone.state() == 16);
		Phone.waitFor("the message", () -> Phone.state() == 18);
		assertEquals(4, Phone.num("GameScreen", "scroll"));
		// Unlike the closing message in LevelExitTest, this one must not scroll, and play resumes
		// without a tap.
		assertEquals("the message stands still", false, Phone.get("GameWorld", "scrollMessage"));
		Phone.waitFor("play", () -> Phone.state() == 2);
		Phone.quitToMainMenu();
	}

	@Test
	public void theRightSoftKeySkipsTheScene() {
		enterScene();
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the fade", () -> Phone.state() == 16);
		// By the fade, skipping must already have closed any open dialog.
		assertTrue("no dialog left open", Phone.num("GameScreen", "dialogMode") == -1);
		Phone.waitFor("the message", () -> Phone.state() == 18);
		// After a skip, the message needs fire to return to play.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 2);
		Phone.quitToMainMenu();
	}
}
