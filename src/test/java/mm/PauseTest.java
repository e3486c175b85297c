/*
 * The first test opens the pause menu (state 15) with the right soft key and resumes with fire,
 * then reopens it and takes item 2 to the main menu. The second calls GameScreen's hideNotify and
 * showNotify directly. During the story that brings state 23, and during play it brings the pause
 * menu; in both the right soft key returns to where play was.
 */
package mm;

import org.junit.Test;

public class PauseTest {
	@Test
	public void thePauseMenuResumesAndLeavesForTheMainMenu() {
		Phone.start();
		Phone.toMainMenu();
		Phone.newGame();
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.state() == 15);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 2);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.state() == 15);
		Phone.tap(Phone.RIGHT);
		// One right tap from item 0 must land on 2, skipping Continue.
		Phone.waitFor("Main menu chosen, Continue skipped", () -> Phone.num("GameScreen", "selected") == 2);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.state() == 8);
	}

	@Test
	public void hidingTheScreenPausesAndTheRightSoftKeyResumes() {
		Phone.start();
		Phone.toMainMenu();
		Object screen = Phone.get("GameScreen", "instance");
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the story", () -> Phone.state() == 12);
		// Called directly, as the host would when the screen is hidden; showNotify alone must not
		// leave the interruption screen, so the right soft key is still needed.
		Phone.call(screen, "hideNotify");
		Phone.waitFor("the interruption screen", () -> Phone.state() == 23);
		Phone.call(screen, "showNotify");
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the story again", () -> Phone.state() == 12);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 2 && Phone.player() != null);
		Phone.call(screen, "hideNotify");
		Phone.waitFor("the pause menu", () -> Phone.state() == 15);
		Phone.call(screen, "showNotify");
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("play", () -> Phone.state() == 2);
	}
}
