/*
 * From the main menu, moves to item 5 and opens the exit question (state 19) twice: the left soft
 * key returns to the menu, the right soft key destroys the MIDlet, after which the current MIDlet
 * is no longer MM and GameScreen's state reads 3.
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void noReturnsToTheMenuAndYesDestroysTheMidlet() {
		Phone.start();
		Phone.toMainMenu();
		// Left from item 0 wraps round to the last item, 5.
		Phone.tap(Phone.LEFT);
		assertEquals(5, Phone.num("GameScreen", "selected"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("really exit?", () -> Phone.state() == 19);
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> Phone.state() == 8);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("really exit?", () -> Phone.state() == 19);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the MIDlet to be destroyed", () -> !Phone.midlet().getClass().getName().equals("MM"));
		assertEquals(3, Phone.state());
	}
}
