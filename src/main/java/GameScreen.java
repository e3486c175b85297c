/*
 * Runs the game's screen as a state machine driven by a frame thread: run repaints about every 66
 * ms, and paint reads the input latched by the key callbacks, then draws and advances whichever
 * numbered state is current. setState and advanceState choose the next state, and prevState lets
 * the pause, help and confirmation screens return to where they came from. Nearly all data is
 * static and shared with GameWorld and Sprite. The drawing helpers expect paint to have set
 * graphics and directGraphics first. Dialogs, hints, the HUD, falling stars and sounds are layered
 * onto the play and cutscene states from here.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	static Sprite iconSprite = null;
	static Sprite overlaySprite = null;
	static Graphics graphics;
	static GameWorld world;
	/**
	 * Bits latched by keyPressed and wiped by keyReleased; paint copies them into keysHeld once
	 * per frame through updateKeys.
	 */
	public static int keyBits = 0;
	public static int keysHeld = 0;
	/**
	 * Bits that became set since the previous frame, so a held key triggers a menu action only
	 * once.
	 */
	public static int keysPressed = 0;
	static int prevState = -1;
	/**
	 * setState updates both state fields, while hideNotify and state 23 swap them directly so that
	 * frame and scroll are kept.
	 */
	static int state = -1;
	/**
	 * Per-state counter that setState resets; most states add one per frame, and the wipe in state
	 * 16 adds ten.
	 */
	static int frame = 0;
	/**
	 * Reused per state: the help scroll position in 6, the message index in 18, a music-started
	 * marker in 12, and in 16 a flag that the wipe came from advanceState.
	 */
	static int scroll;
	/**
	 * Help page, 0 or 1; in play state 2 a nonzero value also changes how keyPressed maps the
	 * codes -1 to -4 to bits.
	 */
	static byte page = 0;
	static int selected = 0;
	/**
	 * Entries are indexes into GameWorld.labels, and handleMenuInput dispatches on these same
	 * numbers.
	 */
	public static final int[] mainMenu = {18, 19, 23, 24, 21, 22};
	public static final int[] pauseMenu = {27, 19, 17, 23, 24, 22};
	static String[] helpLines;
	static int textColor = 8367357;
	static int highlightColor = 16766976;
	static boolean needsRedraw = true;
	static GameScreen instance;
	static Image logoImage;
	public static boolean paused = false;
	static final Random random;
	public static boolean frozen = false;
	public static boolean soundOn = true;
	static Image copyrightImage;
	/**
	 * Top of the message text clip: 60 when a message icon takes the top of the screen, otherwise
	 * 0.
	 */
	static int messageTop;
	/**
	 * When set, menu navigation steps over entry 19, and entry 18 starts a new game without the
	 * confirmation screen.
	 */
	public static boolean hideOption = false;
	/**
	 * Marks dialogFlags as carrying an icon id for the next dialog line; advanceDialog toggles
	 * this bit on every line.
	 */
	public static final int DIALOG_HAS_ICON = 65536;
	static int digitWidth = 6;
	static int digitHeight = 8;
	static String dialogText = "";
	/**
	 * dialogStart and dialogIndex walk the '|' separated segments of dialogText. dialogMode 2
	 * pages through those segments, 3 shows a single box and -1 means no dialog is open.
	 */
	static int dialogStart = 0;
	static int dialogIndex = 0;
	static int dialogMode = -1;
	static int dialogFlags = 0;
	static Sprite dialogSprite = null;
	/**
	 * Character offset in currentLine where the visible wrapped text begins.
	 */
	static int textPos = 0;
	static boolean lineActive = false;
	static boolean letterbox = false;
	static int dialogIconId = -1;
	static String currentLine;
	static boolean hintShown = false;
	static String hintText = "";
	/**
	 * Counts down to -1 before the hint hides, so a hint stays for 41 drawn frames.
	 */
	static int hintTimer = 40;
	static Image[] images;
	static DirectGraphics directGraphics = null;
	/**
	 * Target of drawTile, set by setDirectGraphics, so tiles can be drawn somewhere other than the
	 * screen.
	 */
	static DirectGraphics directGraphicsBuffer = null;
	/**
	 * Each tile is copied into this 16 by 8 image before it is drawn with flip flags; anything
	 * larger than that is cut off.
	 */
	static Image scratchImage = Image.createImage(16, 8);
	static Graphics scratchGraphics = scratchImage.getGraphics();
	static int soundCount;
	static boolean resumeMusic = false;
	/**
	 * Index of the sound last started, and -1 once the main menu opens. setState does not stop
	 * sound 3, and playSound ignores requests while it plays.
	 */
	static int currentSound = 0;
	static Sound[] sounds = null;
	static Sound playingSound = null;
	/**
	 * Sixty stars with pixel positions and per-frame speeds; the static block creates the arrays
	 * before the constructor fills them.
	 */
	static final int[] starX;
	static final int[] starY;
	static final byte[] starYSpeed;
	static final byte[] starXSpeed;
	static final int[] starSize;
	/**
	 * Horizontal drift added to every star, chosen again each time windTimer runs out.
	 */
	static int wind;
	static int windTimer;
	static boolean spinnerActive = false;
	static boolean cameraMoving = false;
	static boolean actionHeld = false;

	/**
	 * Registers the single instance the static helpers call back into, seeds the stars, clears the
	 * three spawn and inventory slots, and starts in the logo state.
	 */
	public GameScreen() {
		instance = this;
		initStars();
		Sprite.spawnX = new int[3];
		Sprite.spawnY = new int[3];
		Sprite.inventory = new byte[3];
		for (int i = 0; i < 3; i++) {
			Sprite.spawnY[i] = 0;
			Sprite.spawnX[i] = 0;
			Sprite.inventory[i] = 0;
		}
		setState(0);
	}

	/**
	 * Records whether a sound was playing (state 0, the same test stopSound uses) so showNotify
	 * can resume it, then stops it. Play state 2 moves to the pause menu through setState. The
	 * other listed states go to state 23 by writing state directly, which keeps frame and scroll
	 * so the screen picks up where it stopped.
	 */
	protected final void hideNotify() {
		if (playingSound != null) {
			resumeMusic = playingSound.getState() == 0;
		}
		stopSound();
		switch (state) {
			case 2:
				setState(15);
				return;
			case 4:
			case 5:
			case 6:
			case 8:
			case 11:
			case 13:
			case 17:
				return;
			case 7:
			case 9:
			case 12:
			case 16:
			case 18:
			case 22:
				prevState = state;
				state = 23;
				break;
			case 19:
			case 20:
			case 21:
				return;
		}
	}

	/**
	 * Does nothing during the loading states 1 and 5. Otherwise it resumes music only if
	 * hideNotify saw it playing, drops keys held across the interruption and asks for a HUD
	 * redraw.
	 */
	protected final void showNotify() {
		if (MM.display != null && state != 5 && state != 1) {
			if (resumeMusic) {
				resumeSound();
			}
			clearKeys();
			needsRedraw = true;
			return;
		}
	}

	static final void updateKeys(int keys) {
		// Example: with keysHeld 0x100 and keys 0x500, keysPressed becomes 0x400.
		keysPressed = ~keysHeld & keys;
		keysHeld = keys;
	}

	static final void clearKeys() {
		keysPressed = 0;
		keysHeld = 0;
		keyBits = 0;
	}

	/**
	 * Latches bits into keyBits for paint to read on the next frame. Codes -1, -2, -3 and -4 set
	 * bits 4, 8, 1 and 2. In play with a nonzero page they set bits 1, 2, 8 and 4 instead. These
	 * codes then fall through the second switch untouched.
	 */
	protected final void keyPressed(int keyCode) {
		if (state == 2) {
			if (page == 0) {
				switch (keyCode) {
					case -4:
						keyBits |= 2;
						break;
					case -3:
						keyBits |= 1;
						break;
					case -2:
						keyBits |= 8;
						break;
					case -1:
						keyBits |= 4;
						break;
					default:
						break;
				}
			} else {
				switch (keyCode) {
					case -4:
						keyBits |= 4;
						break;
					case -3:
						keyBits |= 8;
						break;
					case -2:
						keyBits |= 2;
						break;
					case -1:
						keyBits |= 1;
						break;
					default:
						break;
				}
			}
		} else {
			switch (keyCode) {
				case -4:
					keyBits |= 2;
					break;
				case -3:
					keyBits |= 1;
					break;
				case -2:
					keyBits |= 8;
					break;
				case -1:
					keyBits |= 4;
					break;
				default:
					break;
			}
		}
		// -7 and 22 share bit 0x400, and -5 and star share 0x100; these are the two bits
		// isConfirmPressed accepts. The number keys 4, 6 and 8 clear every latched bit instead of
		// setting one.
		switch (keyCode) {
			case -7:
			case 22:
				keyBits |= 0x400;
				break;
			case -6:
			case 21:
				keyBits |= 0x1000;
				return;
			case -5:
			case KEY_STAR:
				keyBits |= 0x100;
				return;
			case KEY_POUND:
				keyBits |= 0x40;
				return;
			case KEY_NUM0:
				keyBits |= 0x2000;
				return;
			case KEY_NUM1:
				keyBits |= 0x10;
				return;
			case KEY_NUM2:
				keyBits |= 0x20;
				return;
			case KEY_NUM4:
				keyBits = 0;
				return;
			case KEY_NUM6:
				keyBits = 0;
				return;
			case KEY_NUM8:
				keyBits = 0;
				return;
			case KEY_NUM9:
				keyBits |= 0x80;
				return;
			default:
				break;
		}
	}

	/**
	 * Any release clears all latched bits, so releasing one of two held keys drops both. Releasing
	 * 20, -5 or star also ends Sprite's combo.
	 */
	protected final void keyReleased(int keyCode) {
		keyBits = 0;
		if (keyCode == 20 || keyCode == -5 || keyCode == KEY_STAR) {
			Sprite.comboActive = false;
		}
	}

	/**
	 * Reloads the stored record data and re-enters level loading state 1 for
	 * GameWorld.currentLevel.
	 */
	static final void endLevel() {
		letterbox = false;
		world.loadRecordStore();
		instance.setState(1);
	}

	/**
	 * Each pass repaints synchronously, then busy-waits until 66 ms have passed since the pass
	 * began, giving about 15 frames a second. While paused the loop only yields. State 3, set from
	 * the quit confirmation, ends the loop and the MIDlet.
	 */
	public final void run() {
		while (state != 3) {
			if (paused) {
				Thread.yield();
				continue;
			}
			long frameEnd = System.currentTimeMillis() + 66L;
			repaint();
			serviceRepaints();
			while (frameEnd > System.currentTimeMillis()) {
			}
		}
		MM.midlet.destroyApp(true);
	}

	/**
	 * Clears the full 176 by 208 screen to black and resets the clip, so later drawing is not
	 * clipped.
	 */
	static final void clearScreen() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * True only for a fresh 0x100 or 0x400 press. On success it clears all key state, consuming
	 * the press, so a second check in the same frame sees nothing.
	 */
	static final boolean isConfirmPressed() {
		if ((keysPressed & 0x100) == 0 && (keysPressed & 0x400) == 0) {
			return false;
		}
		clearKeys();
		return true;
	}

	/**
	 * Puts the MIDlet-Version property into label 1. It keeps the text up to nine characters past
	 * the start of the |VERZE marker and continues from the next '|'.
	 */
	static final void injectVersion() {
		String appProperty = MM.midlet.getAppProperty("MIDlet-Version");
		String text;
		int start = (text = GameWorld.labels[1]).indexOf("|VERZE");
		int end = text.indexOf('|', start + 1);
		String updated = new StringBuffer().append(text.substring(0, start + 9)).append(
				appProperty).append(text.substring(end)).toString();
		GameWorld.labels[1] = updated;
	}

	/**
	 * Records the old state, restarts frame and scroll, and stops the current sound unless it is
	 * sound 3, then runs per-state setup. Callers that need scroll must set it after this call, as
	 * advanceState does. State 0 ignores image load failures, and state 12 wipes saved progress
	 * and player stats for a new game.
	 */
	final void setState(int newState) {
		prevState = state;
		state = newState;
		frame = 0;
		scroll = 0;
		if (currentSound != 3) {
			stopSound();
		}
		switch (state) {
			case 0:
				try {
					logoImage = Image.createImage("/logo.png");
					copyrightImage = Image.createImage("/2004.png");
					return;
				}
				catch (Exception ex) {
					return;
				}
			case 1:
				hintShown = false;
				dialogMode = -1;
				spinnerActive = false;
				needsRedraw = false;
				dialogIndex = 0;
				dialogStart = 0;
				lineActive = false;
				textPos = 0;
				return;
			case 2:
				clearKeys();
				return;
			case 5:
				world = new GameWorld();
				return;
			case 8:
				clearKeys();
				logoImage = null;
				currentSound = -1;
				textColor = 8367357;
				playSound(7, 1);
				return;
			case 9:
				if (GameWorld.sceneMusic) {
					playSound(6, -1);
					return;
				}
				break;
			case 12:
				for (int i = 0; i < GameWorld.recordData.length; i++) {
					GameWorld.recordData[i] = 0;
				}
				for (int i = 0; i < 3; i++) {
					Sprite.spawnX[i] = 0;
					Sprite.spawnY[i] = 0;
					GameWorld.savedHealths[i] = 0;
				}
				Sprite.savedHealth = 0;
				for (int i = 0; i < 3; i++) {
					Sprite.inventory[i] = 0;
				}
				Sprite.selectedItem = -1;
				Sprite.potionCount = 0;
				Sprite.comboCount = 0;
				Sprite.maxHealth = 12;
				return;
			case 18:
				if (GameWorld.messageMusic) {
					playSound(6, -1);
				}
				break;
		}
	}

	/**
	 * Runs one frame of the current state. Input is sampled once at the start, and graphics is
	 * published for the static helpers. After a normal frame graphics is set back to null, so
	 * drawHud does nothing when called outside paint. Any exception silently drops the rest of the
	 * frame.
	 */
	public final void paint(Graphics canvasGraphics) {
		canvasGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		try {
			updateKeys(keyBits);
			graphics = canvasGraphics;
			directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
			switch (state) {
				case 0:
					clearScreen();
					canvasGraphics.drawImage(logoImage, 88, 104, 3);
					// The logo stays for at least 20 frames, then leaves on confirm or on its own
					// at frame 50.
					if (frame >= 20 && (isConfirmPressed() || frame >= 50)) {
						setState(5);
					}
					frame++;
					break;
				case 1: {
					frame++;
					clearScreen();
					overlaySprite.advanceAnimation(-88, -104);
					drawOutlinedText(true, 0, 8367357, GameWorld.labels[6],
							76222, 88, 156, 17);
					// One loading step per frame for frames 1 to 7. The level then opens with
					// cutscene state 9 if the level changed, or goes straight into play.
					world.loadLevelStep(frame);
					if (frame >= 7) {
						resetLevel();
						if (GameWorld.levelChanged) {
							world.loadScene(GameWorld.pendingScene);
							setState(9);
						} else {
							clearKeys();
							setState(2);
						}
					}
					System.gc();
					break;
				}
				case 2:
					// Only 0x400 held on its own opens the pause menu.
					if (keysHeld == 1024) {
						setState(15);
						break;
					}
					frame++;
					// The play area is drawn 28 pixels lower, below the HUD strip; the translation
					// is undone before the HUD and corner marker are drawn.
					canvasGraphics.translate(0, 28);
					if (!frozen) {
						GameWorld.updateActors();
						// updateActors can switch to cutscene state 9; drawing for this frame
						// stops here.
						if (state == 9) {
							break;
						}
					}
					GameWorld.drawView();
					GameWorld.sortActors();
					// Stars fall over levels 8 to 10 and over level 14.
					if (GameWorld.currentLevel >= 8 && GameWorld.currentLevel <= 10
							|| GameWorld.currentLevel == 14) {
						drawStars();
					}
					if (hintShown) {
						drawHint();
					}
					if (dialogMode == 2) {
						advanceDialog();
					} else if (dialogMode == 3) {
						drawDialog();
					}
					if (spinnerActive) {
						drawSpinner();
					}
					canvasGraphics.translate(0, -28);
					drawTransition(false, 4);
					if (needsRedraw) {
						drawHud();
						needsRedraw = false;
					}
					break;
				case 4:
					clearScreen();
					// Shows the first type-0 actor at the screen centre with animation 16 over the
					// retry prompt. 0x1000 goes to the main menu and 0x400 reloads the level.
					Sprite sprite = Sprite.player.findByType(0);
					sprite.posY = 0;
					sprite.posX = 0;
					sprite.setAnim(16, true);
					sprite.advanceAnimation(-88, -104);
					drawFooter(76222, GameWorld.labels[31], GameWorld.labels[36],
							GameWorld.labels[37]);
					drawOutlinedText(true, 0, textColor, GameWorld.labels[20],
							76222, 88, 134, 17);
					if ((keysPressed & 0x1000) != 0) {
						setState(8);
						break;
					} else if ((keysPressed & 0x400) != 0) {
						endLevel();
					}
					break;
				case 5:
					clearScreen();
					world.loadGameStep(frame);
					// 42 loading steps. The bar is 126 pixels wide, so frame * 3 fills it when
					// frame reaches 42.
					if (frame >= 42) {
						setState(22);
					}
					canvasGraphics.setColor(76222);
					canvasGraphics.fillRect(25, 138, 126, 3);
					canvasGraphics.setColor(8367357);
					canvasGraphics.fillRect(25, 138, frame * 3, 3);
					frame++;
					break;
				case 6: {
					clearScreen();
					if ((keysPressed & 8) != 0) {
						// The number of scroll positions is the help lines after the first seven
						// and page one's title, taken six at a time and rounded up. With 26 lines,
						// (26 - 8) / 6 gives 3 positions, and scrolling wraps both ways.
						scroll++;
						if (scroll >= (helpLines.length - 1 - 7) / 6
								+ ((helpLines.length - 1 - 7) % 6 == 0 ? 0 : 1)) {
							scroll = 0;
						}
					} else if ((keysPressed & 4) != 0) {
						scroll--;
						if (scroll < 0) {
							scroll = (helpLines.length - 1 - 7) / 6
									+ ((helpLines.length - 1 - 7) % 6 == 0 ? 0 : 1) - 1;
						}
					} else if (keysPressed == 1 || keysPressed == 2) {
						// Only a lone 1 or 2 key bit switches the page, and the new page starts at
						// the top.
						page ^= 1;
						scroll = 0;
					} else if (isConfirmPressed()) {
						scroll = 0;
						// Help opened from the in-game confirmation (state 25) returns to the
						// pause menu, not to that confirmation.
						if (prevState == 25) {
							setState(15);
						} else {
							setState(prevState);
						}
						clearKeys();
					}
					graphics.setColor(85);
					graphics.fillRoundRect(10, 30, 156, 146, 10, 10);
					graphics.setColor(16776960);
					graphics.drawRoundRect(10, 30, 156, 146, 10, 10);
					drawOutlinedText(true, 0, textColor, helpLines[page * 7],
							76222, 88, 13, 17);
					graphics.setColor(127, 172, 253);
					drawArrow(graphics, 37, 18, 3);
					drawArrow(graphics, 133, 18, 1);
					drawArrow(graphics, 88, 39, 0);
					drawArrow(graphics, 88, 167, 2);
					drawTransition(false, 4);
					canvasGraphics.setColor(16777215);
					for (int row = 1; row < 7; row++) {
						int index;
						if (page == 1) {
							index = row + scroll * 6 + 7;
						} else if ((index = row + scroll * 6) >= 7) {
							index = row + scroll * 6 + 7;
						}
						if (index >= helpLines.length) {
							break;
						}
						canvasGraphics.drawString(helpLines[index], 20, 17 * (2 + row), 20);
					}
					break;
				}
				case 7:
					clearScreen();
					// The credits scroll until drawScrollingText reports the text has left the
					// top, or until confirm is pressed.
					if (isConfirmPressed() || drawScrollingText(GameWorld.labels[1])) {
						setState(8);
						clearKeys();
					}
					drawTransition(false, 4);
					frame++;
					break;
				case 8: {
					clearScreen();
					directGraphics.drawImage(images[21], 85, 94, 3, 0);
					directGraphics.drawImage(copyrightImage, 88, 198, 17, 0);
					// The sound entry has the on or off label appended to its text.
					String text = GameWorld.labels[mainMenu[selected]];
					if (mainMenu[selected] == 23) {
						if (soundOn) {
							text = new StringBuffer().append(text).append(GameWorld.labels[28]).toString();
						} else {
							text = new StringBuffer().append(text).append(GameWorld.labels[29]).toString();
						}
					}
					drawButtonLabel(canvasGraphics, text);
					drawTransition(false, 4);
					handleMenuInput(mainMenu);
					break;
				}
				case 9:
					letterbox = true;
					canvasGraphics.translate(0, 28);
					// updateScene returning true ends the cutscene, and advanceState decides what
					// follows.
					if (world.updateScene()) {
						letterbox = false;
						advanceState();
					}
					if (hintShown) {
						drawHint();
					}
					if (dialogMode == 2) {
						advanceDialog();
					}
					if (spinnerActive) {
						drawSpinner();
					}
					canvasGraphics.translate(0, -28);
					if (needsRedraw) {
						drawHud();
					}
					break;
				case 12:
					clearScreen();
					// Starts the music on the first frame where no sound is playing; setting
					// scroll to 1 keeps it from starting again.
					if (scroll == 0 && (currentSound < 0 || sounds[currentSound].getState() != 0)) {
						playSound(6, -1);
						scroll = 1;
					}
					if (isConfirmPressed() || drawScrollingText(GameWorld.labels[0])) {
						// A new game always starts loading at level 0.
						GameWorld.currentLevel = 0;
						setState(1);
					}
					frame++;
					break;
				case 15:
					frozen = true;
					canvasGraphics.translate(0, 28);
					GameWorld.drawView();
					GameWorld.sortActors();
					canvasGraphics.translate(0, -28);
					drawHud();
					canvasGraphics.setColor(16777215);
					canvasGraphics.setClip(0, 0, 176, 208);
					// Menu rows are 17 pixels apart starting at y 51, and the selected row uses
					// the highlight colour.
					for (int i = 0; i < pauseMenu.length; i++) {
						String text = GameWorld.labels[pauseMenu[i]];
						if (pauseMenu[i] == 23) {
							if (soundOn) {
								text = new StringBuffer().append(text).append(GameWorld.labels[28]).toString();
							} else {
								text = new StringBuffer().append(text).append(GameWorld.labels[29]).toString();
							}
						}
						if (i == selected) {
							drawOutlinedText(false, 0, highlightColor, text, 0, 88, 17 * (3 + i), 17);
						} else {
							drawOutlinedText(false, 0, textColor, text, 0, 88, 17 * (3 + i), 17);
						}
						canvasGraphics.setColor(16777215);
					}
					drawTransition(false, 4);
					handleMenuInput(pauseMenu);
					break;
				case 16:
					canvasGraphics.translate(0, 28);
					// A wipe entered from advanceState (scroll 1) only continues the pending chain
					// once it ends.
					if (scroll > 0) {
						if (frame > 90) {
							advanceState();
							canvasGraphics.translate(0, -28);
							break;
						}
					} else {
						GameWorld.drawView();
						GameWorld.sortActors();
						if (frame > 90) {
							// When the wipe ends: with no health left it goes to the retry screen.
							// A negative savedHealth costs one health point and respawns the
							// player on the last safe tile, unless that leaves no health.
							// Otherwise a cutscene plays.
							if (Sprite.player.health <= 0) {
								setState(4);
							} else if (Sprite.savedHealth < 0) {
								Sprite.player.health = (byte) (Sprite.player.health - 1);
								Sprite.savedHealth = Sprite.player.health;
								if (Sprite.player.health <= 0) {
									endLevel();
								} else {
									// lastSafeTile holds the tile column in its high 16 bits and
									// the row in its low 16 bits: 0x00050003 gives column 5, row
									// 3.
									Sprite.player.tileX = Sprite.lastSafeTile >> 16;
									Sprite.player.tileY = Sprite.lastSafeTile & 65535;
									Sprite.player.placeOnTile(Sprite.player.tileX, Sprite.player.tileY);
									Sprite.player.posY = Sprite.player.groundY;
									Sprite.player.setState(0);
									setState(2);
								}
							} else {
								setState(9);
							}
						}
					}
					canvasGraphics.setClip(0, 0, 176, 208);
					canvasGraphics.setColor(0);
					// Four black bars grow inward 10 pixels per frame from each edge of the 176 by
					// 180 play area and cover it once frame passes 90.
					canvasGraphics.fillRect(0, 0, 176, frame);
					canvasGraphics.fillRect(0, 0, frame, 180);
					canvasGraphics.fillRect(0, 180 - frame, 176, frame);
					canvasGraphics.fillRect(176 - frame, 0, frame, 180);
					frame += 10;
					canvasGraphics.translate(0, -28);
					drawHud();
					break;
				case 18: {
					clearScreen();
					// Message icon 1 uses animation 1, and any other positive value uses animation
					// 4.
					if (GameWorld.messageIcon > 0) {
						if (GameWorld.messageIcon == 1) {
							iconSprite.setAnim(1, true);
						} else {
							iconSprite.setAnim(4, true);
						}
						iconSprite.advanceAnimation(-5, -30);
					}
					frame++;
					if (GameWorld.scrollMessage) {
						// A scrolling message rises 2 pixels per frame from y 213, and a fixed
						// message stays for 50 frames. Confirm skips either one.
						if (isConfirmPressed() || drawTextLines(GameWorld.stringTable[scroll], 0, 213 - frame * 2, 2, 1, messageTop, 208)) {
							advanceState();
							needsRedraw = true;
						}
					} else {
						drawTextLines(GameWorld.stringTable[scroll], 0, 60,
								2, 1, messageTop, 208);
						if (isConfirmPressed() || frame >= 50) {
							advanceState();
							needsRedraw = true;
						}
					}
					break;
				}
				case 19:
					// The quit confirmation redraws the background of whichever screen opened it,
					// the pause menu or the main menu.
					if (prevState == 15) {
						canvasGraphics.translate(0, 28);
						GameWorld.drawView();
						GameWorld.sortActors();
						canvasGraphics.translate(0, -28);
						drawHud();
					} else if (prevState == 8) {
						clearScreen();
						directGraphics.drawImage(images[21], 85, 94, 3, 0);
						directGraphics.drawImage(copyrightImage, 88, 198, 17, 0);
					}
					drawFooter(prevState == 15 ? 0 : 76222, GameWorld.labels[33],
							GameWorld.labels[36], GameWorld.labels[37]);
					if ((keysPressed & 0x1000) != 0) {
						setState(prevState);
						break;
					} else if ((keysPressed & 0x400) != 0) {
						// State 3 makes run leave its loop and destroy the MIDlet.
						setState(3);
					}
					break;
				case 20:
					clearScreen();
					drawFooter(76222, GameWorld.labels[34],
							GameWorld.labels[36], GameWorld.labels[37]);
					if ((keysPressed & 0x1000) != 0) {
						setState(8);
						break;
					} else if ((keysPressed & 0x400) != 0) {
						setState(12);
					}
					break;
				case 21:
					clearScreen();
					drawFooter(0, GameWorld.labels[30],
							GameWorld.labels[36], GameWorld.labels[37]);
					if ((keysPressed & 0x1000) != 0) {
						// The startup sound question: 0x1000 turns sound off and 0x400 turns it
						// on, and both lead to the main menu.
						soundOn = false;
						setState(8);
						break;
					} else if ((keysPressed & 0x400) != 0) {
						soundOn = true;
						setState(8);
					}
					break;
				case 22:
					clearScreen();
					if (isConfirmPressed() || drawScrollingText(GameWorld.labels[3])) {
						setState(21);
						clearKeys();
					}
					frame++;
					drawTransition(false, 4);
					break;
				case 23: {
					frozen = true;
					// Suspended state after hideNotify. A cutscene background is redrawn with
					// every scene actor at the camera offset. Only a lone 0x400 press resumes, and
					// it restores state without setState so frame and scroll carry on.
					if (prevState == 9) {
						canvasGraphics.translate(0, 28);
						GameWorld.drawView();
						for (int i = 0; i < GameWorld.sceneActorCount; i++) {
							GameWorld.visibleActors[i].advanceAnimation(GameWorld.cameraX, GameWorld.cameraY);
						}
						canvasGraphics.translate(0, -28);
						drawHud();
					}
					drawOutlinedText(true, 0, highlightColor, GameWorld.labels[27], 0, 88, 85, 17);
					if (keysPressed == 1024) {
						clearKeys();
						state = prevState;
						// A paged dialog keeps the world frozen after resuming.
						if (dialogMode != 2) {
							frozen = false;
						}
					}
					break;
				}
				case 25:
					frozen = true;
					canvasGraphics.translate(0, 28);
					GameWorld.drawView();
					GameWorld.sortActors();
					canvasGraphics.translate(0, -28);
					drawHud();
					drawFooter(0, GameWorld.labels[35],
							GameWorld.labels[36], GameWorld.labels[37]);
					if ((keysPressed & 0x1000) != 0) {
						frozen = false;
						setState(prevState);
						break;
					} else if ((keysPressed & 0x400) != 0) {
						setState(6);
					}
					break;
			}
			// The cutscene bars cover y 28 to 43 and 193 to 208. Once the sequence has finished,
			// label 41 is drawn in the bottom right corner (anchor 40 is bottom plus right).
			if (letterbox) {
				canvasGraphics.setClip(0, 0, 176, 208);
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(0, 28, 176, 15);
				canvasGraphics.fillRect(0, 193, 176, 15);
				if (state == 9 && GameWorld.sequenceDone) {
					drawOutlinedText(true, 0, textColor, GameWorld.labels[41], 0,
							175, 207, 40);
				}
				if (state == 23 || state == 15) {
					drawTransition(false, 4);
				}
			}
			graphics = null;
			return;
		} catch (Exception exception) {
		}
	}

	/**
	 * Chooses what follows a cutscene, message or wipe, in a fixed priority: a pending wipe, a
	 * pending message, the next scene, then exitTarget. exitTarget -1 returns to play with the
	 * player refocused, -2 shows the credits, and any other value is the level number to load.
	 * Each pending item is cleared when it is taken, so repeated calls walk the chain one step at
	 * a time.
	 */
	final void advanceState() {
		if (GameWorld.fadePending) {
			setState(16);
			// Set after setState, which zeroes scroll; state 16 reads this value as a wipe that
			// came from here.
			scroll = 1;
			GameWorld.fadePending = false;
			return;
		}
		if (GameWorld.pendingMessage >= 0) {
			setState(18);
			messageTop = GameWorld.messageIcon != 0 ? 60 : 0;
			scroll = GameWorld.pendingMessage;
			GameWorld.pendingMessage = -1;
			return;
		}
		// exitTarget -5 stops scene chaining. If loadScene sets levelChanged, the state is not
		// changed here.
		if (GameWorld.nextScene >= 0 && GameWorld.exitTarget != -5) {
			GameWorld.pendingActor = null;
			world.loadScene(GameWorld.nextScene);
			if (!GameWorld.levelChanged) {
				setState(9);
				needsRedraw = true;
			}
			return;
		}
		if (GameWorld.exitTarget == -1) {
			GameWorld.setFocus(Sprite.player);
			if (Sprite.player.isParamSet(11)) {
				Sprite.player.setState(8);
			} else {
				Sprite.player.setState(0);
			}
			setState(2);
			return;
		}
		if (GameWorld.exitTarget == -2) {
			setState(7);
			return;
		}
		GameWorld.currentLevel = GameWorld.exitTarget;
		setState(1);
	}

	/**
	 * Acts only on exact key values: a lone 4 or 1 moves up and a lone 8 or 2 moves down, wrapping
	 * at both ends. Entry 19 is stepped over while hideOption is set. Moving plays sound 4, and
	 * confirm runs the selected entry and plays sound 0. When no dialog is open, confirming also
	 * unfreezes the world.
	 */
	final void handleMenuInput(int[] items) {
		if (keysPressed != 4 && keysPressed != 1) {
			if (keysPressed != 8 && keysPressed != 2) {
				if (isConfirmPressed()) {
					if (dialogMode == -1) {
						frozen = false;
					}
					// Entry 22 opens the quit confirmation and 27 returns to play. Entry 23 only
					// flips soundOn, so its label changes on the next frame.
					switch (items[selected]) {
						case 17:
							selected = 0;
							setState(8);
							break;
						case 18:
							if (!hideOption) {
								setState(20);
								break;
							}
							setState(12);
							break;
						case 19:
							selected = 0;
							endLevel();
							break;
						case 21:
							setState(7);
							break;
						case 22:
							frozen = true;
							setState(19);
							break;
						case 23:
							soundOn = !soundOn;
							break;
						case 24:
							setState(6);
							break;
						case 27:
							setState(2);
							break;
					}
					playSound(0, 1);
				}
				return;
			}
			selected++;
			if (selected > items.length - 1) {
				selected = 0;
			}
			if (hideOption && items[selected] == 19) {
				selected++;
			}
			playSound(4, 1);
			return;
		}
		selected--;
		if (selected < 0) {
			selected = items.length - 1;
		}
		if (hideOption && items[selected] == 19) {
			selected--;
		}
		playSound(4, 1);
	}

	/**
	 * Draws the digits from right to left, ending at left. Each glyph comes from image 16 through
	 * a one-digit clip. Digits 0 to 4 sit in the image's first row and 5 to 9 in its second, so
	 * the image is shifted up by digitHeight for those. For 37 at left 166, the 7 lands at x 160
	 * and the 3 at x 154. A single digit is placed two widths to the left, and zero draws nothing.
	 */
	static final void drawNumber(int value, int left, int top) {
		int original = value;
		while (value != 0) {
			left -= original < 10 ? digitWidth << 1 : digitWidth;
			graphics.setClip(left, top, digitWidth, digitHeight);
			if (value % 10 < 5) {
				drawImageAt(16, -(value % 10) * digitWidth + left, top);
			} else {
				drawImageAt(16, -(value % 10 - 5) * digitWidth + left,
						top - digitHeight);
			}
			value /= 10;
		}
	}

	/**
	 * Freezes the world and opens a dialog. Mode 2 pages through '|' separated text with
	 * advanceDialog, and mode 3 shows a single box with drawDialog. In mode 2, nonzero flags
	 * become the icon id of the first line. Any hint is hidden.
	 */
	static final void showDialog(int mode, int flags, String text) {
		textPos = 0;
		frozen = true;
		dialogMode = mode;
		dialogText = text;
		dialogFlags = flags;
		hintShown = false;
		if (dialogMode == 2 && flags != 0) {
			dialogFlags |= DIALOG_HAS_ICON;
		}
	}

	/**
	 * Unfreezes the world and drops pending keys so the closing press does nothing else.
	 */
	static final void hideDialog() {
		frozen = false;
		clearKeys();
		dialogMode = -1;
		lineActive = false;
	}

	/**
	 * Centres the text by the default font's width, draws the flags' animation on dialogSprite and
	 * closes on confirm.
	 */
	static final void drawDialog() {
		graphics.setClip(20, 60, 138, 82);
		graphics.setColor(85);
		graphics.fillRoundRect(20, 60, 136, 80, 10, 10);
		graphics.setColor(16776960);
		graphics.drawRoundRect(20, 60, 137, 81, 10, 10);
		drawOutlinedText(false, 0, textColor, dialogText, 0, 88 - Font.getDefaultFont().stringWidth(dialogText) / 2, 116, 20);
		dialogSprite.setAnim(dialogFlags, true);
		dialogSprite.advanceAnimation(-89, -98);
		if (isConfirmPressed()) {
			hideDialog();
		}
	}

	/**
	 * Draws the speaker icon and name label chosen by dialogIconId: ids 4 and 6 get no icon, and
	 * unknown ids get neither. Then it draws up to four wrapped lines of currentLine from textPos.
	 * Any newly pressed key moves textPos to where the drawn text ended. At the end of the line
	 * lineActive clears, so advanceDialog takes the next segment.
	 */
	static final void drawDialogLine() {
		int showIcon = 1;
		graphics.setColor(textColor);
		String text;
		switch (dialogIconId) {
			case 0:
				iconSprite.setAnim(1, true);
				text = GameWorld.labels[10];
				break;
			case 1:
				iconSprite.setAnim(4, true);
				text = GameWorld.labels[12];
				break;
			case 2:
				iconSprite.setAnim(3, true);
				text = GameWorld.labels[13];
				break;
			case 4:
				showIcon = 0;
				text = GameWorld.labels[14];
				break;
			case 6:
				showIcon = 0;
				text = GameWorld.labels[16];
				break;
			case 12:
				iconSprite.setAnim(2, true);
				text = GameWorld.labels[11];
				break;
			case 37:
				iconSprite.setAnim(5, true);
				text = GameWorld.labels[15];
				break;
			default:
				showIcon = 0;
				text = "";
				break;
		}
		if (showIcon != 0) {
			iconSprite.advanceAnimation(0, -81);
		}
		graphics.setColor(textColor);
		graphics.setClip(0, 72, 176, 90);
		graphics.setColor(textColor);
		if (text.length() > 0) {
			drawOutlinedText(false, 0, textColor, text, 0, 26, 72, 20);
		}
		int nextPos = drawOutlinedText(false, textPos, textColor, currentLine, 0, 26, 90, 20);
		if (keysPressed != 0) {
			textPos = nextPos;
			if (textPos >= currentLine.length()) {
				textPos = 0;
				lineActive = false;
			}
		}
	}

	/**
	 * Takes the next '|' separated segment of dialogText each time the previous line finishes.
	 * dialogIndex steps past each separator, so after the last segment it equals length + 1, which
	 * closes the dialog. The XOR alternates the icon bit: with flags 2 plus the bit, segments 1, 3
	 * and 5 use icon 2 and segments 2 and 4 use icon 0.
	 */
	static final void advanceDialog() {
		if (lineActive) {
			drawDialogLine();
			return;
		}
		// Clearing keys stops the press that ended the last line from also skipping the new one.
		clearKeys();
		int length = dialogText.length();
		if (dialogIndex == length + 1) {
			hideDialog();
			dialogIndex = 0;
			dialogStart = 0;
			return;
		}
		dialogStart = dialogIndex;
		while (dialogIndex < dialogText.length() && dialogText.charAt(dialogIndex) != '|') {
			dialogIndex++;
		}
		currentLine = dialogText.substring(dialogStart, dialogIndex++);
		lineActive = true;
		if ((dialogFlags & DIALOG_HAS_ICON) != 0) {
			dialogIconId = dialogFlags ^ DIALOG_HAS_ICON;
		} else {
			dialogIconId = 0;
		}
		dialogFlags ^= DIALOG_HAS_ICON;
	}

	/**
	 * Draws the hint every frame while counting hintTimer down, then hides it and resets the timer
	 * for the next hint.
	 */
	static final void drawHint() {
		graphics.setClip(18, 48, 150, 120);
		graphics.setColor(textColor);
		drawOutlinedText(false, 0, textColor, hintText, 0, 18, 96, 20);
		hintTimer--;
		if (hintTimer < 0) {
			hintTimer = 40;
			hintShown = false;
		}
	}

	/**
	 * Redraws the 28 pixel strip above the play area, and draws nothing when graphics is null.
	 * Player type 0 shows a bar 3 pixels wide per combo point, and types 1 and 2 show an icon.
	 * Health, the selected item and, for item 5, the potion count follow.
	 */
	static final void drawHud() {
		if (graphics == null) {
			return;
		}
		byte healthCount = 0;
		if (Sprite.player != null) {
			healthCount = Sprite.player.health;
		}
		graphics.setClip(0, 0, 176, 28);
		if (Sprite.player != null) {
			if (Sprite.player.type == 0) {
				iconSprite.setAnim(0, true);
			} else {
				iconSprite.setAnim(9, true);
			}
		} else {
			iconSprite.setAnim(0, true);
		}
		iconSprite.advanceAnimation(-88, -26);
		graphics.setClip(0, 0, 176, 28);
		if (Sprite.player != null) {
			if (Sprite.player.type == 2) {
				iconSprite.setAnim(3, true);
				iconSprite.advanceAnimation(-2, -2);
			} else if (Sprite.player.type == 1) {
				iconSprite.setAnim(4, true);
				iconSprite.advanceAnimation(-2, -2);
			} else {
				graphics.setColor(65280);
				graphics.fillRect(98, 12, Sprite.comboCount * 30 / 10, 4);
			}
		}
		if (healthCount > 0) {
			// One full icon per two health points, four icons to a row, a half icon for an odd point.
			int remaining = healthCount / 2;
			int row = 0;
			iconSprite.setAnim(6, false);
			// Example: health 11 gives five full icons, four in row 0 and one in row 1, then a
			// half icon at column 1 of row 1. Icons and rows are 8 pixels apart.
			while (remaining >= 4) {
				for (int slot = 0; slot < 4; slot++) {
					iconSprite.advanceAnimation(-46 - slot * 8, -7 - row * 8);
				}
				remaining -= 4;
				row++;
			}
			int col;
			for (col = 0; col < remaining; col++) {
				iconSprite.advanceAnimation(-46 - col * 8, -7 - row * 8);
			}
			if (healthCount % 2 != 0) {
				iconSprite.setAnim(7, false);
				iconSprite.advanceAnimation(-46 - col * 8, -7 - row * 8);
			}
		}
		// The selected item is shown only while the player is type 0.
		if (Sprite.selectedItem != -1 && Sprite.player.type == 0) {
			dialogSprite.setAnim(Sprite.selectedItem, true);
			dialogSprite.advanceAnimation(-146, -20);
			if (Sprite.selectedItem == 5) {
				drawNumber(Sprite.potionCount, 166, 18);
			}
		}
	}

	/**
	 * Scrolls centred text up 2 pixels per frame from y 213, returning true once it has left the
	 * top.
	 */
	static final boolean drawScrollingText(String text) {
		return drawTextLines(text, 5, 213 - frame * 2, 2, 1, 0, 208);
	}

	static final boolean drawTextLines(String text, int x, int y,
			int align, int color, int top, int bottom) {
		int lineStart = 0;
		int charIndex = 0;
		int lineY = y;
		graphics.setColor(color == 1 ? 8957181 : color);
		graphics.setClip(0, top, 176, bottom - top);
		while (true) {
			if (charIndex < text.length() && text.charAt(charIndex) != '|') {
				charIndex++;
				continue;
			}
			String line = text.substring(lineStart, charIndex);
			if (lineY <= bottom && lineY >= top) {
				if (align == 2) {
					graphics.drawString(line, 88, lineY, 17);
				} else if (align == 1) {
					graphics.drawString(line, x, lineY, 24);
				} else {
					graphics.drawString(line, x, lineY, 20);
				}
			}
			lineY += 18;
			charIndex++;
			lineStart = charIndex;
			if (charIndex >= text.length()) {
				if (lineY < 23) {
					return true;
				}
				return false;
			}
		}
	}

	/**
	 * Draws a 5 pixel wide arrowhead at x, y: direction 0 points up, 1 right, 2 down and 3 left.
	 */
	public final void drawArrow(Graphics graphics, int x, int y, int direction) {
		graphics.setClip(0, 0, 176, 208);
		switch (direction) {
			case 0:
				graphics.drawLine(x, y - 2, x, y - 2);
				graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
				graphics.drawLine(x - 2, y, x + 2, y);
				return;
			case 1:
				graphics.drawLine(x, y - 2, x, y + 2);
				graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
				graphics.drawLine(x + 2, y, x + 2, y);
				return;
			case 2:
				graphics.drawLine(x, y + 2, x, y + 2);
				graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
				graphics.drawLine(x - 2, y, x + 2, y);
				return;
			case 3:
				graphics.drawLine(x, y - 2, x, y + 2);
				graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
				graphics.drawLine(x - 2, y, x - 2, y);
				break;
		}
	}

	/**
	 * Word-wraps text from start into at most four lines of about 24 characters, 18 pixels apart.
	 * Each break falls after the last space at or before start + 24. Every line is drawn four
	 * times in shadowColor, one pixel left, right, up and down, then once in color on top. Returns
	 * the index where drawing stopped, so a caller can continue from there. For 60 characters with
	 * a space at index 20, the first line covers 0 to 21.
	 */
	static final int drawOutlinedText(boolean clip, int start, int color,
			String text, int shadowColor, int x, int y, int align) {
		int length = text.length();
		int end = start;
		if (clip) {
			graphics.setClip(0, 0, 176, 208);
		}
		for (int lineIndex = 0; lineIndex < 4; lineIndex++) {
			end += 24;
			if (end < length) {
				for (; end > start && text.charAt(end) != ' '; end--) {
				}
				if (end > start) {
					end++;
				}
			} else {
				end = length;
			}
			graphics.setColor(shadowColor);
			graphics.drawString(text.substring(start, end), x - 1, y + lineIndex * 18, align);
			graphics.drawString(text.substring(start, end), x + 1, y + lineIndex * 18, align);
			graphics.drawString(text.substring(start, end), x, y - 1 + lineIndex * 18, align);
			graphics.drawString(text.substring(start, end), x, y + 1 + lineIndex * 18, align);
			graphics.setColor(color);
			graphics.drawString(text.substring(start, end), x, y + lineIndex * 18, align);
			start = end;
			if (end >= length) {
				break;
			}
		}
		return end;
	}

	/**
	 * Draws the menu entry text with a left arrow at x 42 and a right arrow at x 128.
	 */
	final void drawButtonLabel(Graphics graphics, String text) {
		graphics.setClip(0, 0, 176, 208);
		drawOutlinedText(false, 0, 8367357, text, 76222, 87, 164, 17);
		graphics.setColor(127, 172, 253);
		drawArrow(graphics, 42, 169, 3);
		drawArrow(graphics, 128, 169, 1);
	}

	/**
	 * Clears the actors and the focus, picks the text and highlight colours for the current level,
	 * and forces a HUD redraw. A field value of 2 selects the second colour pair, and every other
	 * value selects the first.
	 */
	final void resetLevel() {
		GameWorld.resetActors();
		GameWorld.setFocus(null);
		long palette;
		// Two bits per level select the text palette.
		if ((palette = 156232209408L >> (GameWorld.currentLevel << 1) & 3L) == 0L) {
			textColor = 9043966;
			highlightColor = 15990528;
		} else if (palette == 2L) {
			textColor = 14184447;
			highlightColor = 16769828;
		} else {
			textColor = 9043966;
			highlightColor = 15990528;
		}
		needsRedraw = true;
		frozen = false;
		System.gc();
	}

	/**
	 * Draws a small downward triangle in a bottom corner: size rows, each one pixel narrower per
	 * side, outlined in the highlight colour. With size 4 on the right side the centre is x 165,
	 * and rows 197 to 200 span 9, 7, 5 and 3 pixels.
	 */
	final void drawTransition(boolean fromLeft, int size) {
		if (graphics == null || size < 1) {
			return;
		}
		int centerX;
		if (fromLeft) {
			centerX = 7 + size;
		} else {
			centerX = 169 - size;
		}
		int rowY = 201 - size;
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(8367357);
		for (int halfWidth = size; halfWidth > 0; rowY++) {
			graphics.drawLine(centerX - halfWidth, rowY, centerX + halfWidth, rowY);
			halfWidth--;
		}
		int tipY = 201 - size;
		graphics.setColor(highlightColor);
		graphics.drawLine(centerX + size, tipY, centerX - size, tipY);
		graphics.drawLine(centerX + size, tipY, centerX, tipY + size);
		graphics.drawLine(centerX - size, tipY, centerX, tipY + size);
	}

	/**
	 * Draws the title centred near the top, leftText at x 14 and rightText at x 146 along the
	 * bottom. The screens that use this act on the 0x1000 and 0x400 keys.
	 */
	final void drawFooter(int shadowColor, String title, String rightText, String leftText) {
		graphics.setClip(0, 0, 176, 208);
		drawOutlinedText(false, 0, textColor, title, shadowColor, 88, 35, 17);
		drawOutlinedText(false, 0, textColor, leftText, shadowColor, 14, 188, 20);
		drawOutlinedText(false, 0, textColor, rightText, shadowColor, 146, 188, 20);
	}

	/**
	 * Builds the flip bits that drawImageFlipped tests and passes to DirectGraphics as its
	 * manipulation.
	 */
	static final int buildFlags(boolean flipH, boolean flipV) {
		return (flipH ? 8192 : 0) | (flipV ? 16384 : 0);
	}

	static final void drawImageAt(int imageIndex, int x, int y) {
		directGraphics.drawImage(images[imageIndex], x, y, 20, 0);
	}

	/**
	 * Draws the whole image at a position that puts the source rectangle at x, y, and only the
	 * clip limits what shows. A flip mirrors where the rectangle sits: with width 64, srcX 16 and
	 * srcW 16, the image is drawn at x - 16 normally and at x - 32 when flipped horizontally.
	 */
	static final void drawImageFlipped(int imageIndex,
			int srcX, int srcY, int srcW, int srcH, int flags, int x, int y) {
		int drawX;
		if ((flags & 0x2000) != 0) {
			drawX = x - (getImageWidth(imageIndex) - srcX - srcW);
		} else {
			drawX = x - srcX;
		}
		int drawY;
		if ((flags & 0x4000) != 0) {
			drawY = y - (getImageHeight(imageIndex) - srcY - srcH);
		} else {
			drawY = y - srcY;
		}
		directGraphics.drawImage(images[imageIndex], drawX, drawY, 20, flags);
	}

	/**
	 * Copies the region at srcX, srcY into the scratch image, then draws it with the flip flags
	 * through directGraphicsBuffer, so setDirectGraphics must have been called first.
	 */
	static final void drawTile(int imageIndex,
			int srcX, int srcY, int flags, int x, int y) {
		DirectUtils.getDirectGraphics(scratchGraphics).drawImage(images[imageIndex], -srcX, -srcY, 20, 0);
		directGraphicsBuffer.drawImage(scratchImage, x, y, 20, flags);
	}

	static final void setDirectGraphics(Graphics graphics) {
		directGraphicsBuffer = DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Loads an image into its slot only once and returns the slot index either way; a failed load
	 * leaves the slot null. Garbage collection is requested before each new load.
	 */
	static final int loadImage(String path, int index) {
		try {
			if (images[index] != null) {
				return index;
			}
			System.gc();
			images[index] = Image.createImage(path);
		} catch (Exception exception) {
		}
		return index;
	}

	static final int getImageWidth(int index) {
		return images[index].getWidth();
	}

	static final int getImageHeight(int index) {
		return images[index].getHeight();
	}

	/**
	 * Reads the sound section, with entryTotal giving the count and sectionSize(i) each clip's
	 * byte length, read back to back. Each clip gets gain 60. An error leaves the remaining
	 * entries null, which playSound checks for.
	 */
	static final void loadSounds() {
		try {
			DataInputStream stream = GameWorld.openSection(2, 0);
			soundCount = GameWorld.entryTotal;
			sounds = new Sound[soundCount];
			for (int i = 0; i < soundCount; i++) {
				byte[] data = new byte[GameWorld.sectionSize(i)];
				stream.readFully(data);
				sounds[i] = new Sound(data, 1);
				sounds[i].setGain(60);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Does nothing while sound is off or the index is past soundCount. While sound 3 is playing
	 * nothing else can start; otherwise the current sound is stopped first. A negative loop count,
	 * which music callers pass as -1, is sent as 0.
	 */
	static final void playSound(int index, int loopCount) {
		if (soundOn) {
			if (index >= soundCount) {
				return;
			}
			if (currentSound != 3 || sounds[currentSound].getState() != 0) {
				stopSound();
				if (sounds != null && sounds[index] != null) {
					try {
						playingSound = sounds[index];
						playingSound.play(loopCount < 0 ? 0 : loopCount);
						currentSound = index;
					} catch (Exception exception) {
					}
				}
			}
		}
	}

	/**
	 * Stops only a sound in state 0, the value hideNotify treats as playing, and ignores errors.
	 */
	static final void stopSound() {
		try {
			if (playingSound == null) {
				return;
			}
			if (playingSound.getState() == 0) {
				playingSound.stop();
			}
		} catch (Exception exception) {
		}
	}

	static final void resumeSound() {
		if (soundOn) {
			try {
				if (playingSound != null) {
					playingSound.resume();
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Java's % keeps the sign of nextInt, so nextInt() % 100 lies between -99 and 99. Start x
	 * therefore ranges from -174 to 174, y speeds from 1 to 11 and x speeds from -1 to 7.
	 * drawStars wraps negative x back onto the screen.
	 */
	static final void initStars() {
		for (int i = 0; i < 60; i++) {
			starX[i] = random.nextInt() % 100 * 176 / 100;
			starY[i] = random.nextInt() % 100 * 180 / 100;
			starYSpeed[i] = (byte)(6 + random.nextInt() % 100 * 6 / 100);
			starXSpeed[i] = (byte)(3 + random.nextInt() % 100 * 5 / 100);
			starSize[i] = (byte)(random.nextInt() % 2);
		}
	}

	/**
	 * Moves and draws the stars each frame. Every 121 to 279 frames the wind is chosen again
	 * between -9 and 9. A star passing the bottom returns to y 0, and x wraps across the width.
	 * One random number serves nine stars, one decimal digit each: a 9 raises the star's x speed
	 * and a digit below 2 lowers it. Speeds below 0 become 0, and speeds above 5 are reset to 4.
	 */
	static final void drawStars() {
		int rand = 0;
		graphics.setClip(0, 0, 176, 180);
		graphics.setColor(255, 255, 255);
		if (windTimer > 1) {
			windTimer--;
		} else {
			windTimer = 200 + random.nextInt() % 100 * 80 / 100;
			wind = random.nextInt() % 100 * 10 / 100;
		}
		for (int i = 0; i < 60; i++) {
			if (i % 9 == 0) {
				rand = random.nextInt();
			}
			starY[i] += starYSpeed[i];
			if (starY[i] > 180) {
				starY[i] = 0;
			}
			starX[i] += starXSpeed[i] + wind;
			if (starX[i] > 176) {
				starX[i] = 0;
			}
			if (starX[i] < 0) {
				starX[i] += 176;
			}
			int digit = rand % 10;
			rand /= 10;
			if (digit > 8) {
				starXSpeed[i]++;
			}
			if (digit < 2) {
				starXSpeed[i]--;
			}
			if (starXSpeed[i] < 0) {
				starXSpeed[i] = 0;
			}
			if (starXSpeed[i] > 5) {
				starXSpeed[i] = 4;
			}
			graphics.drawRect(starX[i], starY[i], starSize[i], starSize[i]);
		}
	}

	/**
	 * Draws eight 10 degree spokes on a 180 pixel circle centred 20 pixels above the focus actor,
	 * turning 10 degrees per frame. Actor positions carry 8 fractional bits, hence the shift. Each
	 * call also advances the shared frame counter.
	 */
	static final void drawSpinner() {
		frame++;
		int centerX = (GameWorld.focusActor.posX >> 8) - GameWorld.cameraX;
		int centerY = (GameWorld.focusActor.posY >> 8) - GameWorld.cameraY - 20;
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(16777215);
		for (int i = 0; i < 8; i++) {
			graphics.fillArc(centerX - 90, centerY - 90, 180, 180, 360 * i / 8 + 22 + frame * 10, 10);
		}
	}

	static {
		// These are created before any instance exists, so the constructor's initStars can fill
		// them.
		random = new Random();
		starX = new int[60];
		starY = new int[60];
		starYSpeed = new byte[60];
		starXSpeed = new byte[60];
		starSize = new int[60];
	}
}
