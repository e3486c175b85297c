package mm;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real MM MIDlet, started in MicroEmulator's Headless host. The game's classes live in the
 * MIDlet's class loader, so they are reached by reflection; keys go to GameScreen's own handlers.
 */
final class Phone {
	/**
	 * Negative codes are the arrows, fire and soft keys. Number keys and pound use their character
	 * codes, as MIDP's KEY_NUM0 = 48 and KEY_POUND = 35.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_9 = 57, POUND = 35;
	/**
	 * Every waitFor fails after 30 s and reports the screen and player state.
	 */
	private static final long TIMEOUT = 30000;
	private static ClassLoader loader;

	private Phone() {
	}

	/** Starts the MIDlet with an empty record store. */
	static void start() {
		// "--rms memory" keeps records in memory, so each start begins with no save.
		Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF", "--rms", "memory", "MM"});
		waitFor("the MIDlet MM", () -> midlet() != null && midlet().getClass().getName().equals("MM"));
		// type() resolves game classes through this loader. It is set only once the MIDlet is
		// running.
		loader = midlet().getClass().getClassLoader();
	}

	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Splash, loading, intro and the sound question answered Yes: the main menu. */
	static void toMainMenu() {
		toMainMenu(RIGHT_SOFT);
	}

	/** Splash, loading, intro and the sound question answered with a soft key (left: No): the main menu. */
	static void toMainMenu(int answer) {
		waitFor("the intro", () -> state() == 22);
		tap(FIRE);
		waitFor("the sound question", () -> state() == 21);
		tap(answer);
		waitFor("the main menu", () -> state() == 8);
	}

	/** From the main menu, New game with no save: play in level 0. */
	static void newGame() {
		tap(FIRE);
		waitFor("the story", () -> state() == 12);
		tap(FIRE);
		waitFor("play", () -> state() == 2 && actor(0) != null && actor(0) == player());
	}

	static Object player() {
		return get("Sprite", "player");
	}

	/** Waits for an active actor of a kind. */
	static Object find(int kind) {
		waitFor("an actor of kind " + kind, () -> actor(kind) != null);
		return actor(kind);
	}

	/** The first active actor of a kind, or null. */
	static Object actor(int kind) {
		// A kind is an actor's type field.
		return first(actor -> num(actor, "type") == kind);
	}

	private static Object first(Predicate<Object> wanted) {
		Object[] pool = (Object[]) get("GameWorld", "actorPool");
		// Only the first activeCount slots of the pool are live; later slots are ignored.
		for (int i = 0; i < num("GameWorld", "activeCount"); i++) {
			if (wanted.test(pool[i])) {
				return pool[i];
			}
		}
		return null;
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void holdUntil(int key, String what, BooleanSupplier condition) {
		Object screen = get("GameScreen", "instance");
		call(screen, "keyPressed", key);
		try {
			waitFor(what, condition);
		} finally {
			call(screen, "keyReleased", key);
		}
	}

	/** Where a sprite stands from another, in tiles: {right arrow steps, up arrow steps}. */
	static int[] offset(Object from, Object to) {
		int[] cells = cells(from, to);
		// Six cell units make one tile, rounded to the nearest. For example, cells {-13, 5} give
		// {-2, 1}.
		return new int[] {Math.round(cells[0] / 6f), Math.round(cells[1] / 6f)};
	}

	/** Walks the player, right/left then up/down, to the middle of the tile du, dv tiles from the sprite. */
	static void walkTo(Object target, int du, int dv) {
		for (int axis = 0; axis < 2; axis++) {
			final int a = axis;
			// Targets are in cell units. Within 1 of the target counts as arrived, as exact cells
			// are not always reachable.
			final int want = 6 * (axis == 0 ? du : dv);
			while (Math.abs(cells(player(), target)[a] - want) > 1) {
				// Per axis 0, RIGHT increases cells[0] and LEFT decreases it. Per axis 1, UP
				// increases cells[1] and DOWN decreases it.
				int key = cells(player(), target)[a] < want ? (a == 0 ? RIGHT : UP) : (a == 0 ? LEFT : DOWN);
				holdUntil(key, "the player " + du + ", " + dv + " steps from the target",
						() -> Math.abs(cells(player(), target)[a] - want) <= 1);
			}
		}
		// Lets the player come to rest before the caller acts.
		sleep(200);
	}

	private static int[] cells(Object from, Object to) {
		// The tile axes are diagonal on screen. The sum and difference of tileX and tileY give the
		// right-arrow and up-arrow distances.
		return new int[] {num(from, "tileX") + num(from, "tileY") - num(to, "tileX") - num(to, "tileY"),
				num(from, "tileX") - num(from, "tileY") - num(to, "tileX") + num(to, "tileY")};
	}

	/** Taps fire through the lines of the open dialog. */
	static void readDialog() {
		waitFor("a dialog", () -> num("GameScreen", "dialogMode") != -1);
		while (num("GameScreen", "dialogMode") != -1) {
			tap(FIRE);
			sleep(200); // the frame after a line's last key closes the dialog
		}
	}

	/** Walks the player with a key until a sprite stands on the tile ahead. */
	static void face(int key) {
		// Bit 0x80 of tileCodeAhead marks a sprite on the tile ahead. The low 7 bits are the
		// terrain, as ahead() shows.
		holdUntil(key, "a sprite ahead", () -> ((Integer) call(player(), "tileCodeAhead") & 0x80) != 0);
		sleep(200);
	}

	/** The terrain code of the tile ahead of the player. */
	static int ahead() {
		return (Integer) call(player(), "tileCodeAhead") & 0x7f;
	}

	/** Waits for a dialog, taps fire until it is closed, and waits for the player to stand again. */
	static void closeDialog() {
		readDialog();
		// The player must stand (state 0) before the next key, or the key may be taken by the
		// ending dialog.
		waitFor("the player to stand", () -> num(player(), "state") == 0);
	}

	/** The chest that holds an item (Sprite.enterHeroState's pickup numbers). */
	static Object chest(int item) {
		// Waits for any chest to be active. The one asked for may still be absent, and then the
		// result is null.
		find(15);
		return first(actor -> num(actor, "type") == 15 && ((byte[]) field(actor, "params"))[0] == item);
	}

	/** The trigger (kind 23) whose first param is the given one: -1 checkpoint, -2 strongman, n scene n. */
	static Object trigger(int param) {
		find(23);
		return first(actor -> num(actor, "type") == 23 && ((byte[]) field(actor, "params"))[0] == param);
	}

	/** From play, through the pause menu, to the main menu. */
	static void quitToMainMenu() {
		tap(RIGHT_SOFT);
		waitFor("the pause menu", () -> state() == 15);
		// Main menu is item 2 of the pause menu.
		while (num("GameScreen", "selected") != 2) {
			tap(RIGHT);
		}
		tap(FIRE);
		waitFor("the main menu", () -> state() == 8);
	}

	static int state() {
		return (Integer) get("GameScreen", "state");
	}

	static Object get(String className, String field) {
		return read(null, type(className), field);
	}

	static int num(String className, String field) {
		return ((Number) get(className, field)).intValue();
	}

	static void put(Object target, String field, Object value) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones. The same holds for field and num.
			find(target.getClass(), field).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object target, String field) {
		return read(target, target.getClass(), field);
	}

	static int num(Object target, String field) {
		return ((Number) field(target, field)).intValue();
	}

	static Object call(Object target, String method, Object... args) {
		// A String target names a class, and the method is called statically. Methods match by
		// name and argument count, and the first match wins.
		Class<?> type = target instanceof String ? type((String) target) : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + method);
	}

	/** Presses a key until a frame of the game has read it, then lets it go. */
	static void tap(int key) {
		Object screen = get("GameScreen", "instance");
		// A new press must start with no keys held, or the frame could not tell the tap apart from
		// the last one.
		waitFor("a frame to see the keys let go", () -> num("GameScreen", "keysHeld") == 0);
		sleep(100); // a frame that is changing the screen clears the keys: let it end
		call(screen, "keyPressed", key);
		// Ends when a frame has copied the key into keysHeld, or when a frame cleared keyBits and
		// so dropped it.
		waitFor("a frame to read key " + key,
				() -> num("GameScreen", "keysHeld") != 0 || num("GameScreen", "keyBits") == 0);
		call(screen, "keyReleased", key);
	}

	/** Holds a key for some frames, as a player walks. */
	static void hold(int key, long millis) {
		Object screen = get("GameScreen", "instance");
		call(screen, "keyPressed", key);
		sleep(millis);
		call(screen, "keyReleased", key);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (" + describe() + ")");
			}
			sleep(10);
		}
	}

	/** The screen and the player, for failure messages. */
	static String describe() {
		String text = "GameScreen state " + state();
		Object p = get("Sprite", "player");
		if (p != null) {
			// posX and groundY are shifted right by 8 to drop their low 8 bits. For example,
			// 0x1280 shows as 18.
			text += ", player kind " + num(p, "type") + " state " + num(p, "state") + " anim " + num(p, "anim") + " at "
					+ (num(p, "posX") >> 8) + "," + (num(p, "groundY") >> 8) + " health " + num(p, "health");
		}
		return text;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Object read(Object target, Class<?> type, String name) {
		try {
			return find(type, name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
