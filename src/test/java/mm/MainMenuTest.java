/*
 * Starts the MIDlet once for the class with sound on and no save, so all tests share one running
 * game and each must end back on the menu (state 8). The tests check the item cycling and the
 * sound toggle, the help screen's scrolling and pages, and that the about text carries
 * MIDlet-Version from the built manifest.
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu with no save, and the screens it opens. Each test starts and ends on the menu. */
public class MainMenuTest {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMainMenu();
	}

	/**
	 * Taps right until the item is selected; without a save Continue (1) is always skipped, so
	 * select(1) would not return.
	 */
	private static void select(int item) {
		while (Phone.num("GameScreen", "selected") != item) {
			Phone.tap(Phone.RIGHT);
		}
	}

	@Test
	public void leftAndRightCycleTheItemsSkippingContinueAndSoundToggles() {
		select(0);
		Phone.tap(Phone.RIGHT);
		assertEquals("Continue is skipped without a save", 2, Phone.num("GameScreen", "selected"));
		Phone.tap(Phone.LEFT);
		assertEquals(0, Phone.num("GameScreen", "selected"));
		Phone.tap(Phone.LEFT);
		assertEquals("the items wrap round", 5, Phone.num("GameScreen", "selected"));
		select(2);
		Phone.tap(Phone.FIRE);
		// The first fire turns sound off after toMainMenu answered Yes, and the second turns it
		// back on, leaving the menu as it was.
		assertEquals(false, Phone.get("GameScreen", "soundOn"));
		Phone.tap(Phone.FIRE);
		assertEquals(true, Phone.get("GameScreen", "soundOn"));
		assertEquals(8, Phone.state());
	}

	@Test
	public void helpScrollsTurnsPagesAndFireReturns() {
		select(3);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("help", () -> Phone.state() == 6);
		assertEquals(0, Phone.num("GameScreen", "page"));
		Phone.tap(Phone.DOWN);
		// One down tap scrolls by one; turning the page resets scroll to 0.
		assertEquals(1, Phone.num("GameScreen", "scroll"));
		Phone.tap(Phone.RIGHT);
		assertEquals(1, Phone.num("GameScreen", "page"));
		assertEquals(0, Phone.num("GameScreen", "scroll"));
		Phone.tap(Phone.LEFT);
		assertEquals(0, Phone.num("GameScreen", "page"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the menu", () -> Phone.state() == 8);
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		String version = null;
		// Reads the manifest that Phone.start also passes as the JAD; substring(16) drops the 16
		// characters of "MIDlet-Version: ". Without that line version stays null and the check
		// looks for "null".
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/classes/META-INF/MANIFEST.MF"))) {
			if (line.startsWith("MIDlet-Version: ")) {
				version = line.substring(16);
			}
		}
		select(4);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("about", () -> Phone.state() == 7);
		String about = ((String[]) Phone.get("GameWorld", "labels"))[1];
		assertEquals(true, about.contains("|VERZE - " + version + "|"));
		// No key is tapped: about must return to the menu by itself once its text has scrolled
		// away.
		Phone.waitFor("the text to scroll away and the menu", () -> Phone.state() == 8);
	}
}
