/*
 * A falling-block puzzle game runs on a full-screen canvas in this class. run() is the frame loop:
 * it advances a state machine held in keyDownCode, turns the pending key bits into per-frame input
 * fields, repaints and waits 10 ms. The first real paint() call builds the screen buffers, menus
 * and prefs, and run() does nothing until that has happened. The key, command and pointer
 * callbacks feed pendingCommands and the pointer fields, which the loop reads. Level and
 * block-shape data come from a byte resource through loadLevel and spawnRandomBlock, and prefs and
 * high scores are kept in a record store by loadPrefs and savePrefs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Fields used here without a declaration in this class, such as keyDownCode and pendingCommands,
 * are reached from static methods, so they are static state shared by the frame loop thread and
 * the platform callbacks.
 */
public final class GameCanvas2 extends GameGraphics {
	/**
	 * paint() returns without drawing for its first five calls, counting this down to zero before
	 * any layout or loading happens.
	 */
	private int skipFrames = 5;
	/**
	 * Raw key codes of recent presses, written at keyHistoryIndex % 8 and shown across the top of
	 * the screen by paint() when the debug-keys property set isReady.
	 */
	private int[] keyHistory = new int[16];
	private int keyHistoryIndex = 0;
	/**
	 * Deadline set by mapRimKey for a few key codes; once it passes, run() clears every pending
	 * key bit, so those presses last about 150 ms even without a release event.
	 */
	private long keyRepeatUntil = 0L;
	/**
	 * True while the device orientation does not match the layout; run() then skips key decoding,
	 * touch handling and hit testing.
	 */
	private boolean orientationChanging = false;
	private int orientation = 0;
	private boolean spareFlag = false;
	/**
	 * Extra key codes that keyPressed treats as producing the select bit (softKeyLeft2) or the
	 * back bit (softKeyRight2).
	 */
	private static int softKeyLeft2 = -21;
	private static int softKeyRight2 = -22;
	private static int softKeyMenu = -20;
	private static int softKeyAlt = -21;
	/**
	 * Start and end offsets of the popup slide; paintState interpolates between them over
	 * frameDelay milliseconds.
	 */
	private static int cameraFromX;
	private static int cameraToX;
	private static int cameraFromY;
	private static int cameraToY;
	/**
	 * musicTrack is the track wanted for the current level; lastMusicTrack is the one last
	 * started, so a difference restarts the player.
	 */
	private static int musicTrack = 0;
	private static int lastMusicTrack = 0;
	/**
	 * Single player for the background MIDI track, created lazily in run() and closed and nulled
	 * by stopMusic.
	 */
	private static Player musicPlayer;
	/**
	 * Per-frame input decoded from the pending key bits in run(); direction fields are -1, 0 or 1,
	 * and the others are 0 or 1. Touch handling can also set them.
	 */
	static int inputX, inputY, inputFire, inputSelect, inputBack, inputAux, inputAux2, cursorX, cursorY;
	static boolean inputTriggered, allLevelsUnlocked;
	/**
	 * Held keys trigger at once, again after firstRepeatDelay (400 ms) and then every
	 * repeatInterval (100 ms); lastRepeat is the time of the last trigger.
	 */
	static long lastRepeat, firstRepeatDelay = 400L, repeatInterval = 100L;
	/**
	 * Ring of the last 16 triggered key masks, matched against two fixed sequences in run() to
	 * flip hidden options.
	 */
	static int[] keyHistory2 = new int[16];
	/**
	 * Touch ids: nextTouchId restarts at 4096 each frame and each hit test takes the next id, so
	 * an element keeps its id across frames while tests run in the same order. pressedId is the id
	 * pressed down, touchedId the last id under the pointer.
	 */
	static int keyHistoryIndex2, nextTouchId, touchedId, pressedId, focusedId, touchCount, keyCount, eventCount;
	/**
	 * lastPieceTime paces the final-level effect in paintState to one new piece every 250 ms;
	 * animDuration2 is the base length in milliseconds of the state 14 to 16 transitions.
	 */
	static long timeStamp, startMarker, lastPieceTime, animDuration2 = 1000L;
	/**
	 * fps is the frame count measured over the last second; speedFactor is an 8.8 fixed-point
	 * factor (256 means 1.0) that stretches drop delays when fps falls below targetFps.
	 */
	static int fps = 30, targetFps = 30, secondsCounter, speedFactor;
	static boolean resumePending, transitionFinished;
	static int canvasWidth, canvasHeight, blockSize, menuX2, menuY2, scrollbarWidth2, scrollbarHeight2;
	static int prevColumns, animStart, animEnd, fontSizeFrames, tileIds, lastPreviewId, selectedX, selectedY, commandNumber, commandType;
	static boolean compactText, hasFocus2;
	static int gameMode, pieceId, previousD, keyDownCode3, unlockedLevel, playTime, moveCount3, titleTextX, titleTextY, pendingRemovals;
	static int dropCount2, clearCount2, comboTarget, totalTime2, selectedIndex2, maxScore2, lastUpdateTime2;
	static boolean gameInProgress, isTitle, canDrop, forceDrop, levelComplete, readyToAdvance, skipLevel, messageShown;
	static int[] bufferSize;
	static String typedName, nameAlphabet, paymentText;
	/**
	 * keyDownCode2 is the index into nameAlphabet of the character being chosen in name entry;
	 * fadeDuration2 is the maximum name length.
	 */
	static int keyDownCode2, fadeDuration2 = 8;

	/**
	 * Reads the JAD properties and platform string, loads settings.ini and sizes the arrays;
	 * screen buffers and menus are only built later, on the first real paint().
	 */
	GameCanvas2() {
		midlet = GameMIDlet.getMIDlet();
		resourceClass = getClass();
		displayedCanvas = this;
		String appProperty;
		String appProperty1;
		String appProperty2;
		String appProperty3;
		String property;
		int i;
		// Full-screen mode is set before any size is read, so getWidth and getHeight in paint()
		// report the whole display.
		setFullScreenMode(true);
		// The upsell URL is kept only when its enabling property is exactly the text true.
		if ((appProperty = midlet.getAppProperty("Glu-Upsell-Enabled")) != null
				&& appProperty.equals("true"))
			returnUrl = midlet.getAppProperty("Glu-Upsell-URL");
		// Demo mode needs both its enabling property and a URL; without the URL isDemo stays
		// false.
		if ((appProperty1 = midlet.getAppProperty("Glu-Demo-Enabled")) != null
				&& appProperty1.equals("true"))
			if ((continueUrl = midlet.getAppProperty("Glu-Demo-URL")) != null)
				isDemo = true;
		// Demo limits: queueHead caps the level reached, checked in state 14, and queueSize caps
		// play time in seconds, checked against playTime in state 2.
		if (isDemo) {
			if ((appProperty2 = midlet.getAppProperty("Glu-Demo-Game-Limit")) != null)
				queueHead = Integer.valueOf(appProperty2).intValue();
			if ((appProperty3 = midlet.getAppProperty("Glu-Demo-Time-Limit")) != null)
				queueSize = Integer.valueOf(appProperty3).intValue();
		}
		// A locale property overrides the saved language later in paint(), and it also makes the
		// first menu shown the sound menu instead of the language menu.
		if ((appProperty2 = midlet.getAppProperty("Glu-Locale")) != null)
			serverUrl = appProperty2;
		// Any value of this property turns on the key-code overlay drawn at the end of paint().
		if (midlet.getAppProperty("debugKeys") != null)
			isReady = true;
		// The platform string is kept for the debug overlay. Substring matches set isGameOver and
		// isPendingRestart, which change how keys map and which Command types paint() creates.
		if ((property = System.getProperty("microedition.platform")) != null) {
			deviceModel = property;
			isGameOver = containsIgnoreCase("SonyEricsson", property);
			isPendingRestart = containsIgnoreCase("RIM Wireless Handheld", property)
					|| containsIgnoreCase("Blackberry", property);
			// When isPendingRestart holds, keys go through mapRimKey, vibrationEnabled makes
			// paint() add OK and back Commands, and isGameOver is forced off so those Commands use
			// types 4 and 2.
			if (isPendingRestart) {
				vibrationEnabled = true;
				isGameOver = false;
			}
		}
		// Any exception here, including a missing resource, is swallowed and construction carries
		// on with whatever properties were loaded.
		try {
			DataInputStream stream;
			loadProperties(stream = new DataInputStream(getClass()
					.getResourceAsStream("/settings.ini")));
			stream.close();
		} catch (Exception localException) {
		}
		currentLevel = 1;
		currentScore = 0;
		sprites = new SpriteSheet[cellSize];
		// A value of -1 means the real canvas width or height, which paint() fills in once the
		// canvas size is known.
		canvasWidth = getIntProperty("canvasWidth");
		canvasHeight = getIntProperty("canvasHeight");
		int[] is;
		// The base layout size: fontSize holds its width and fontStyle its height. getElementRect
		// and setSelectionRect scale against them, and paint() tests the height against 320
		// (rotate check) and 65 (compact text and layout).
		fontSize = (is = getIntArrayProperty(null, "basesize", null))[0];
		fontStyle = is[1];
		// Hundred zeroed hit rectangles; setHitRect fills them as things are drawn, and
		// handleInput and updateSelection test them the next frame.
		hitRects = new int[100][];
		for (i = 0; i < 100; i++)
			hitRects[i] = new int[] { 0, 0, 0, 0 };
		// State -1 clears the screen once and then moves to state 0, where game data is loaded.
		keyDownCode = -1;
		hasFocus2 = false;
	}

	/**
	 * Loads /<code>.lng and falls back to /en.lng. If both fail, StringTable keeps whatever it
	 * held before, and the returned array is StringTable.strings itself, not a copy.
	 */
	private static String[] loadLanguage(String s) {
		try {
			StringTable.loadStrings(new StringBuffer().append("/").append(s)
					.append(".lng").toString());
		} catch (Exception localException) {
			try {
				StringTable.loadStrings("/en.lng");
			} catch (Exception localException1) {
			}
		}
		// In demo mode string 38 is replaced by string 108, and any payment text is appended to
		// string 112 after a newline; currentLevel is reset to 1.
		if (isDemo) {
			paymentText = midlet.getAppProperty("Payment-Text");
			midlet.getAppProperty("Short-Number");
			midlet.getAppProperty("Code");
			StringTable.strings[38] = StringTable.strings[108];
			if (paymentText != null) {
				StringBuffer buffer = new StringBuffer();
				String[] strings;
				strings = StringTable.strings;
				strings[112] = buffer.append(strings[112]).append("\n").append(paymentText).toString();
			}
			currentLevel = 1;
		}
		// The %s in string 38 becomes the MIDlet-Version property, and this runs after the demo
		// swap above, so it applies to whichever text ended up in slot 38.
		StringTable.strings[38] = replace("%s", midlet
				.getAppProperty("MIDlet-Version"), StringTable.strings[38]);
		return StringTable.strings;
	}

	/**
	 * Picks a table. Page 0 uses the score, page 1 (isEndlessLevel, mode 0) uses startLevel, and page
	 * 2 (isEndlessLevel, other modes) uses seconds played. Each page has 5 entries in highScoreValues.
	 */
	private static boolean isHighScore() {
		int i;
		// totalTime holds the value to rank and bestTime the slot it would take, or -1; the
		// name-entry state 9 later uses both to insert the entry.
		pageIndex = 0;
		totalTime = currentScore;
		bestTime = -1;
		if (isEndlessLevel(currentLevel)) {
			if (gameMode == 0) {
				pageIndex = 1;
				totalTime = startLevel;
			} else {
				pageIndex = 2;
				totalTime = (int) dropTimer / 1000;
			}
		}
		// Scanning from the worst slot up leaves bestTime at the best-ranked slot beaten. Example:
		// page 0 values 100, 80, 60, 40, 20 with totalTime 70 beat slots 2, 3 and 4, so bestTime
		// ends as 2.
		for (i = 4; i >= 0; i--) {
			int index = pageIndex * 5 + i;
			if (highScoreValues[index] < totalTime)
				bestTime = index;
		}
		// A tie with a stored value does not qualify, because the comparison is strict.
		if (bestTime != -1)
			return true;
		return false;
	}

	/**
	 * Restores the default high-score table from the def_scores property, names every entry
	 * PLAYER, and zeroes startLevel and the per-level start scores.
	 */
	private static void resetDefaults() {
		int i;
		highScoreValues = parseIntArray("def_scores", null);
		for (i = 0; i < highScoreNames.length; i++)
			highScoreNames[i] = "PLAYER";
		startLevel = 0;
		for (i = 0; i < levelStartScores.length; i++)
			levelStartScores[i] = 0;
	}

	// key mapping used on BlackBerry devices
	private int mapRimKey(int i, boolean z) {
		// Returns the pendingCommands bit for key code i, with z true on release. For codes 1, 2,
		// 5, 6 and -8 a release returns 0, so the bit is not cleared by the release; instead
		// keyRepeatUntil lets run() clear all pending bits 150 ms after the press.
		if (i == 1 || i == 2 || i == 5 || i == 6 || i == -8)
			keyRepeatUntil = System.currentTimeMillis() + 150L;
		switch (i) {
		case -8:
			if (z)
				return 0;
			return 8192;
		case 1:
			if (z)
				return 0;
			return 2;
		case 2:
			if (z)
				return 0;
			return 4;
		case 5:
			if (z)
				return 0;
			return 32;
		case 6:
			if (z)
				return 0;
			return 64;
		}
		// Bits match how run() decodes them: 2 gives inputY -1, 4 gives inputX -1, 32 gives inputX
		// 1, 64 gives inputY 1, 256 gives fire, 8192 select and 16384 back.
		switch (i) {
		case -7:
		case 51:
		case 114:
			return 16384;
		case -6:
		case 49:
		case 119:
			return 8192;
		case 10:
		case 53:
		case 100:
			return 256;
		case 101:
			return 2;
		case 102:
			return 32;
		case 115:
			return 4;
		case 120:
			return 64;
		default:
			// Other codes go through the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2,
			// 5, 6, 8). getGameAction throws on invalid codes, and that case maps to 0.
			try {
				switch (displayedCanvas.getGameAction(i)) {
				case 1:
					return 2;
				case 2:
					return 4;
				case 5:
					return 32;
				case 6:
					return 64;
				case 8:
					return 256;
				default:
					return 0;
				}
			} catch (Exception exc) {
				return 0;
			}
		}
	}

	/**
	 * Maps a key code to one pendingCommands bit. keyPressed and keyReleased both use it, so a
	 * release clears exactly the bit its press set. Example: code 53 gives 256, which run() turns
	 * into inputFire.
	 */
	private static int mapKeyCode(int i) {
		switch (i) {
		case -60:
		case -23:
		case -20:
		case 10:
		case 53:
		case 102:
			return 256;
		case 50:
		case 114:
			return 2;
		case 52:
		case 100:
			return 4;
		case 54:
		case 103:
			return 32;
		case 56:
		case 99:
			return 64;
		default:
			try {
				switch (displayedCanvas.getGameAction(i)) {
				case 1:
					return 2;
				case 2:
					return 4;
				case 5:
					return 32;
				case 6:
					return 64;
				case 8:
					return 256;
				default:
					return 0;
				}
			} catch (Exception exc) {
				return 0;
			}
		}
	}

	public final void keyPressed(int i) {
		// Presses only set bits in pendingCommands; run() reads them once per frame, so a press
		// and release inside one frame can still be seen if the bit has not yet been cleared.
		keyHistory[keyHistoryIndex % 8] = i;
		keyHistoryIndex++;
		// When the mapped bits hold nothing other than fire, and no Commands are in use, the extra
		// key codes in the unnumbered branch below add select (0x2000) or back (0x4000).
		if (isPendingRestart) {
			pendingCommands |= mapRimKey(i, false);
			return;
		}
		// keys without a game action may be soft keys
		if (((pendingCommands |= mapKeyCode(i)) & ~0x100) == 0
				&& !vibrationEnabled)
			if (i == softKeyLeft2 || i == 21 || i == -6 || i == -1 || i == 105
					|| i == -202)
				pendingCommands |= 0x2000;
			else if (i == softKeyRight2 || i == 22 || i == -7 || i == -4
					|| i == 106 || i == -203)
				pendingCommands |= 0x4000;
		// If select or back is pending, fire is dropped, so one key cannot act as both fire and
		// select or back.
		if ((pendingCommands & 0x6000) != 0
				&& (pendingCommands & 0x100) != 0)
			pendingCommands &= ~0x100;
	}

	/**
	 * Select and back bits are also cleared by run() each frame, so releasing them here is mostly
	 * redundant for those two bits.
	 */
	public final void keyReleased(int i) {
		if (isPendingRestart) {
			pendingCommands &= ~mapRimKey(i, true);
			return;
		}
		pendingCommands &= ~mapKeyCode(i);
	}

	/**
	 * pendingEvents holds weighted spawn entries keyed by (row, kind). Setting a pair removes any
	 * earlier entries for it, then appends a new one unless the weight is 0, so weight 0 deletes.
	 * Re-added entries move to the end, which changes the order the weighted roll walks.
	 */
	private static void setPendingEntry(int i, int i1, int i2) {
		int i3;
		for (i3 = 0; i3 < pendingEvents.size(); i3++) {
			int[] is = (int[]) pendingEvents.elementAt(i3);
			if (i != is[0] || i1 != is[1])
				continue;
			// Decrementing the index after removal keeps the next element from being skipped.
			pendingEvents.removeElementAt(i3--);
		}
		if (i2 != 0)
			pendingEvents.addElement(new int[] { i, i1, i2 });
	}

	/**
	 * Picks the next block shape by a weighted roll over pendingEvents, stores its section in
	 * lockedRow for the preview and updateGame, and fills buttonX with its tile layout.
	 */
	private static void spawnRandomBlock() {
		// With no level data there is nothing to pick, and lockedRow keeps its old value.
		if (resourceBytes == null)
			return;
		int i = 0;
		int i1 = 0;
		// Entries of kind 3 and kind 2 at row 0 are offered with weight 1 only while bombCount or
		// dynamiteCount is non-zero, and never in mode 1.
		boolean hasDropBlocks = (bombCount != 0 && gameMode != 1);
		// The kind 3 and kind 2 entries at row 0 are re-added here on every call, so their weight
		// tracks the current bomb and dynamite counts.
		setPendingEntry(0, 3, hasDropBlocks ? 1 : 0);
		boolean hasClearBlocks = (dynamiteCount != 0 && gameMode != 1);
		setPendingEntry(0, 2, hasClearBlocks ? 1 : 0);
		// lockedRow -1 means no next block; updateGame then spawns nothing when a drop is due.
		if (pendingEvents.isEmpty()) {
			lockedRow = -1;
			return;
		}
		int i4 = 0;
		Enumeration enumeration = pendingEvents.elements();
		// Total weight of all entries; the roll falls in [0, total).
		while (enumeration.hasMoreElements())
			i4 += ((int[]) enumeration.nextElement())[2];
		int roll = randomInt(i4);
		// In tutorial levels (keyMode 0) the roll is keyState modulo the total, so blocks come in
		// a fixed order as updateGame increments keyState per spawn. Example: weights 2 and 1,
		// keyState 4, roll 4 % 3 = 1, which falls in the first entry's range 0 to 1.
		if (keyMode == 0 && i4 > 0 && keyState >= 0)
			roll = keyState % i4;
		if (roll < 0 || roll >= i4) {
			lockedRow = -1;
			return;
		}
		// A tutorial sequence stops once keyState passes the number of entries.
		if (keyMode == 0 && keyState > pendingEvents.size()) {
			lockedRow = -1;
			return;
		}
		int i5 = 0;
		enumeration = pendingEvents.elements();
		// Walks cumulative ranges. Example: weights 2, 1, 1 and roll 2 lands in the second entry,
		// whose range is [2, 3).
		while (enumeration.hasMoreElements()) {
			int[] is;
			i1 = (is = (int[]) enumeration.nextElement())[0];
			i = is[1];
			if (roll >= i5 && roll < i5 + is[2])
				break;
			i5 += is[2];
		}
		lockedRow = i1;
		// z is passed to autoTileMask: rowCount normally, 3 for kind 1, and 1 for kinds above 1.
		int z = GameCanvas2.rowCount;
		if (i == 1)
			z = 3;
		if (i > 1)
			z = 1;
		// Picking a kind 3 or kind 2 block uses up one bomb or dynamite.
		if (i == 3)
			bombCount--;
		if (i == 2)
			dynamiteCount--;
		// skipSections positions the reader at the shape; its first two bytes are width and
		// height, and the cell bytes start at readPosition + 1.
		skipSections((int) lockedRow);
		int width = readByte();
		int height = readByte();
		autoTileMask(resourceBytes, readPosition + 1, mapTileIndex(i), z, buttonX,
				width, height);
	}

	/**
	 * Draws the play board and its indicators. The flag z forces every indicator to redraw even
	 * when its value did not change.
	 */
	private static void paintBoard(Graphics graphics, boolean z) {
		// Nothing is drawn until loadGameData has set hasFocus2.
		if (!hasFocus2)
			return;
		// With blocks under 10 pixels during play, the clip covers the whole grid frame instead of
		// just the board.
		if (blockSize < 10 && keyDownCode == 2)
			graphics.setClip(menuX2, menuWidth, markerX, softKeyY);
		else
			graphics.setClip(scrollbarWidth, menuWidth, softKeyHeight,
					softKeyY);
		Graphics graphics1 = graphics;
		// Screen positions include scrollX and scrollY, the shake offsets set by updateGame.
		updateScreenPositions(scrollbarWidth + 1 + scrollX, menuWidth
				+ scrollY);
		// Option bit 0x1000 restores the board area from backgroundImage; otherwise it is filled
		// black.
		if ((optionBits & 0x1000) != 0)
			try {
				graphics1.drawImage(backgroundImage, 0, 0, 20);
			} catch (Exception localException) {
			}
		else {
			graphics1.setColor(0);
			graphics1
					.fillRect(scrollbarWidth, menuWidth, softKeyHeight, softKeyY);
		}
		drawParticles(graphics1, dropTimer);
		drawSpriteGroup(graphics, scrollbarWidth + scrollX, menuWidth
				+ scrollY, dropTimer, blockSize, animations);
		// The clip is reset to the full screen before the indicators, which each set and reset
		// their own clip.
		graphics.setClip(0, 0, bufferIndex, offsetX);
		boolean z1 = z;
		Graphics graphics2 = graphics;
		int i;
		// Points still needed to reach the level target, clamped at zero.
		if ((i = maxScore - currentScore) < 0)
			i = 0;
		int miscIndex = findSpriteIndex("misc");
		// Bomb and dynamite counters are hidden in mode 1 unless the level is endless.
		if (gameMode != 1 || isEndlessLevel(currentLevel)) {
			drawMenuItem(graphics2, 10, bombCount, null, 2, z1, miscIndex, 0, 0);
			drawMenuItem(graphics2, 11, dynamiteCount, null, 2, z1, miscIndex, 1, 0);
		}
		// Endless levels show startLevel (pieces cleared, counted in updateGame) in mode 0 and the
		// elapsed time in other modes.
		if (isEndlessLevel(currentLevel)) {
			if (gameMode == 0)
				drawMenuItem(graphics2, 3, startLevel, null, 2, z1, miscIndex, 2,
						0);
			else
				drawMenuItem(graphics2, 3, (int) dropTimer, null, 1, z1,
						miscIndex, 3, 0);
		} else
			switch (gameMode) {
			// Modes 0 and 4 show remaining points; mode 1 shows, per goal block kind, how many
			// remain in buttonY.
			case 0:
			case 4:
				drawMenuItem(graphics2, 5, i, null, 2, z1, miscIndex, 2, 0);
				break;
			case 1: {
				int blocksIndex = findSpriteIndex("mblocks");
				for (int i1 = 0; i1 < buttonWidths.length; i1++)
					drawMenuItem(graphics2, i1 + 12,
							buttonY[buttonWidths[i1]], null, 2, z1, blocksIndex,
							buttonWidths[i1], 0);
				break;
			}
			// Mode 2 packs the combo target and the combos still needed into one value. Example:
			// target 5 and 3 remaining give (5 << 8) + 3 = 1283, shown by format 8 as 5*3.
			case 2: {
				int i1;
				if ((i1 = dropCount2 - clearCount2) < 0)
					i1 = 0;
				drawMenuItem(graphics2, 7, (comboTarget << 8) + i1, null, 8,
						z1, miscIndex, 4, 0);
				break;
			}
			// Mode 3 shows remaining time; the extra 500 ms makes the displayed second round to
			// nearest.
			case 3: {
				long l;
				if ((l = totalTime2 - dropTimer + 500L) <= 0L)
					l = 0L;
				drawMenuItem(graphics2, 3, (int) l, null, 1, z1, miscIndex, 3, 0);
				break;
			}
			default:
				break;
			}
		// An out-of-range mode is reset to 0 here, so later shortcutCodes indexing stays in range.
		if (gameMode >= shortcutCodes.length || gameMode < 0)
			gameMode = 0;
		// Score is shown padded to 5 digits.
		drawMenuItem(graphics2, 0, currentScore, null, 2, z1, -1, -1, 5);
		drawMenuItem(graphics2, 2, gameMode, null, 32, z1, -1, -1, 0);
		// Endless, final and tutorial levels show a text label; other levels show the level
		// number.
		if (isEndlessLevel(currentLevel))
			drawMenuItem(graphics2, 1, stringTable[76], z1);
		else if (currentLevel == finalLevel)
			drawMenuItem(graphics2, 1, 50, null, 16, z1, -1, -1, 0);
		else if (isTutorialLevel(currentLevel))
			drawMenuItem(graphics2, 1, stringTable[59], z1);
		else
			drawMenuItem(graphics2, 1, currentLevel, null, 16, z1, -1, -1,
					0);
		int[] is1;
		// Indicator 4 is the next-block preview, placed relative to the base layout and shifted by
		// half the extra width and the full extra height.
		if ((is1 = indicators[4]) != null)
			drawAnimFrame(graphics2, textX + is1[0]
					+ (textWidth - fontSize) / 2, textY + is1[1]
					+ (textHeight - fontStyle), is1[2], is1[3], z1);
		graphics2.setClip(0, 0, bufferIndex, offsetX);
	}

	/**
	 * One step of play: applies input to the active piece, runs the simulation, decides whether to
	 * drop a new piece, then scores removed pieces, combos and bonus items.
	 */
	private static void updateGame() {
		// The simulation is scaled by measured versus target frame rate.
		setSimulationScale(fps, targetFps);
		cursorX += inputX;
		cursorY += inputY;
		// In tutorials, directional input does not push the active piece.
		if (!playingTutorial)
			applyImpulse(pieceId, inputX, inputY);
		rotateGroup(pieceId, inputFire);
		updateLinkedNodes(dropTimer, animations);
		stepSimulation(pieceId);
		boolean flag = false;
		// slow devices get a proportionally longer drop delay
		speedFactor = 256;
		if (fps < targetFps)
			speedFactor = (targetFps << 8) / (fps + 1) + 1;
		if (speedFactor > 400)
			speedFactor = 400;
		// A zero result from applyImpulse with no push also makes a drop due.
		if (applyImpulse(pieceId, 0, 0) == 0)
			flag = true;
		// A drop is due after animDuration milliseconds since the last drop, scaled. Example: the
		// default 5000 with speedFactor 256 gives 5 seconds.
		if (forceDrop
				|| dropTimer - animDuration * speedFactor
						/ 256 >= lastKeyTime)
			flag = true;
		// Any input restarts the idle timer.
		if (inputX != 0 || inputY != 0 || inputFire != 0)
			lastSaveTime = dropTimer;
		long l = dropTimer - lastSaveTime;
		long l1 = dropTimer - lastKeyTime;
		// A drop is also due when the player has been idle, and no drop has happened, for
		// moveDelay (scaled). A negative difference from a reset clock also counts.
		if ((l >= GameCanvas2.moveDelay * speedFactor / 256 || l < 0L)
				&& (l1 >= GameCanvas2.moveDelay * speedFactor
						/ 256 || l1 < 0L))
			flag = true;
		// canDrop is false while a level is complete, so no new piece falls then.
		if (flag && canDrop) {
			lastKeyTime = dropTimer;
			forceDrop = false;
		}
		if (flag && canDrop) {
			// topBodyY below zero ends the game through state 8, unless isTutorialLevel holds for
			// the level.
			if (topBodyY < 0L && !isTutorialLevel(currentLevel)) {
				highScores = null;
				keyDownCode = 8;
				sessionToken = stringTable[37];
				lastMessage = stringTable[100];
			} else if (lockedRow != -1) {
				// keyState counts spawns, which drives the fixed tutorial order in
				// spawnRandomBlock.
				keyState++;
				skipSections((int) lockedRow);
				int width = readByte();
				int height = readByte();
				// The spawn x is in 16.16 fixed point and centred. Example: 6 columns and a 2-wide
				// shape give 3.0 - 1.0 = 2.0, that is 131072.
				int i1 = (boardColumns << 16) / 2 - (width << 16)
						/ 2;
				// The piece starts its full height above the board top.
				int i2 = -(height << 16);
				// The byte after the width * height cells is the tile value; the bytes after it
				// are passed to buildMesh as a second array.
				byte tile = resourceBytes[readPosition + width * height + 1];
				buildMesh(resourceBytes, readPosition + 1, resourceBytes,
						readPosition + width * height + 2, tile, i1, i2,
						width, height, ++pieceId, buttonX, 0, false);
				// newestPieceGroup is the group that pointerPressed picks for dragging.
				newestPieceGroup = pieceId;
				// The preview is re-rolled right after the previous preview becomes the falling
				// piece.
				spawnRandomBlock();
			}
		}
		// Pieces that reached their goal are collected; is[1] is kept in pendingRemovals, which
		// state 2 checks before advancing.
		int[] is = countAndStampReached(dropTimer, tileIds);
		pieces = harvestReached(dropTimer);
		pendingRemovals = is[1];
		int size;
		// Points are one per removed piece plus 4 more for kinds 6 to 8. Example: 3 pieces, one of
		// kind 7, give 7 points; startLevel counts just the 3.
		int i1 = size = pieces.size();
		startLevel += size;
		Enumeration enumeration = pieces.elements();
		while (enumeration.hasMoreElements()) {
			Box piece;
			if ((piece = (Box) enumeration.nextElement()).kind >= 6
					&& piece.kind < 9)
				i1 += 4;
		}
		// Tutorials score nothing.
		if (!isTutorialLevel(currentLevel))
			currentScore += i1;
		// The shake offsets reset each step and are randomised while spawnTime, pushed forward by
		// dropInterval on any removal, is still ahead.
		scrollX = 0;
		scrollY = 0;
		if (size != 0)
			spawnTime = timeStamp + dropInterval;
		if (spawnTime > timeStamp) {
			scrollX = randomInt(4) - 2;
			scrollY = randomInt(4) - 2;
		}
		// Removed pieces count down the mode 1 goal counters, stopping at zero.
		for (int i2 = 0; i2 < pieces.size(); i2++) {
			Box piece = (Box) pieces.elementAt(i2);
			if (buttonY[piece.kind] > 0)
				buttonY[piece.kind]--;
		}
		// selectedIndex accumulates points for the current combo; lastUpdateTime marks the last
		// removal or pending removal.
		selectedIndex += i1;
		if (size != 0 || pendingRemovals != 0)
			lastUpdateTime = timeStamp;
		// A floating +n text appears at the average whole-unit position of the removed pieces.
		// Example: x values 2.5 and 4.0 in 16.16 give 2 and 4, average 3.
		if (size != 0) {
			int i2 = 0;
			int i3 = 0;
			for (int i4 = 0; i4 < size; i4++) {
				Box piece;
				(piece = (Box) pieces.elementAt(i4)).offset = (int) (piece.startX >> 16);
				piece.weight = (int) (piece.startY >> 16);
				i2 += piece.offset;
				i3 += piece.weight;
			}
			int i4 = i2 / size;
			int i5 = i3 / size;
			addTimedFrame(eventQueue, dropTimer, 1000L, i4, i5 + blockSize
					/ 2, new StringBuffer().append("+").append(i1).toString(),
					2, blockSize);
		}
		// A combo ends after comboDelay with no removals. The message shows only above 3 points
		// and before the level is complete, and in mode 2 only when the target was met. Reaching
		// comboTarget counts towards the mode 2 goal.
		if (timeStamp - lastUpdateTime > comboDelay && selectedIndex != 0) {
			scrollOffset = selectedIndex;
			String s = null;
			if (gameMode == 2) {
				if (selectedIndex >= comboTarget)
					s = formatIntArg(stringTable[101], comboTarget);
			} else
				s = formatIntArg(stringTable[57], scrollOffset);
			if (selectedIndex > 3 && !levelComplete)
				addTimedFrame(eventQueue, dropTimer, 2000L, scrollbarWidth
						+ softKeyHeight / 2, menuWidth + softKeyY / 2
						- 30, s, 8, 20);
			selectedIndex = 0;
			if (scrollOffset >= comboTarget)
				clearCount2++;
		}
		// Every 25 points since fadeStep award a bomb or dynamite at random, each capped at 9.
		// fadeStep moves to the current score even when the award was capped. Example: from 10 to
		// 36 points gives one award and fadeStep becomes 36.
		if (currentScore >= fadeStep + 25 && gameMode != 1) {
			int roll;
			if ((roll = randomInt(2)) == 0) {
				if (bombCount != 9) {
					bombCount++;
					addTimedFrame(eventQueue, dropTimer, 2000L, scrollbarWidth
							+ softKeyHeight / 2, menuWidth
							+ softKeyY / 2 + 30, stringTable[55],
							8, 20);
				}
			} else if (dynamiteCount != 9) {
				dynamiteCount++;
				addTimedFrame(eventQueue, dropTimer, 2000L, scrollbarWidth
						+ softKeyHeight / 2, menuWidth + softKeyY
						/ 2 + 30, stringTable[56], 8, 20);
			}
			fadeStep = currentScore;
		}
	}

	/**
	 * Fields must be read in exactly the order savePrefs writes them. Any failure, including a
	 * missing store or a short record, rewrites the store from the current values. Afterwards
	 * currentScore and startLevel come from titleTextX and titleTextY, which updateLevel sets
	 * when a level starts.
	 */
	private static void loadPrefs() {
		try {
			// Opening without create throws when the store is absent; the outer catch then writes
			// a new store from the current values.
			RecordStore store = RecordStore.openRecordStore("PREFS", false);
			try {
				// Record id 1 is read because savePrefs deletes and recreates the store, leaving
				// its single record at the first id of a new store.
				byte[] record = store.getRecord(1);
				DataInputStream stream;
				saveVersion = (stream = new DataInputStream(
						new ByteArrayInputStream(record, 0, record.length)))
						.readInt();
				userName = stream.readUTF();
				int readInt;
				// The low 16 bits are optionBits flags and the rest is upperOptionBits; savePrefs ORs
				// them back into one int.
				optionBits = (readInt = stream.readInt()) & 0xffff;
				upperOptionBits = readInt & ~0xffff;
				currentScore = stream.readInt();
				gameMode = stream.readInt();
				titleTextX = stream.readInt();
				titleTextY = stream.readInt();
				lastDrawTime = stream.readLong();
				currentLevel = stream.readInt();
				unlockedLevel = stream.readInt();
				transitionState = stream.readInt();
				playTime = stream.readInt();
				isMuted = stream.readBoolean();
				needsRedraw = stream.readBoolean();
				// Exactly 50 level start scores are stored; the count must match the loop in
				// savePrefs.
				for (int i = 0; i < 50; i++)
					levelStartScores[i] = stream.readInt();
				for (int i = 0; i < highScoreValues.length; i++)
					highScoreValues[i] = stream.readInt();
				for (int i = 0; i < highScoreNames.length; i++)
					highScoreNames[i] = stream.readUTF();
				store.closeRecordStore();
			} catch (Exception exc) {
				// A short or corrupt record is replaced by saving the current values, some of
				// which may already have been overwritten by the fields read before the failure.
				store.closeRecordStore();
				savePrefs();
			}
		} catch (Exception exc) {
			savePrefs();
		}
		// These run on success and failure alike, so the score and counter come from the values
		// saved at level start.
		startLevel = titleTextY;
		currentScore = titleTextX;
	}

	/**
	 * Writes every persisted field in the exact order loadPrefs reads them. The store is deleted
	 * first, so it holds one record.
	 */
	private static void savePrefs() {
		try {
			RecordStore.deleteRecordStore("PREFS");
		} catch (Exception localException) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore("PREFS", true);
			// 768 is only the initial buffer size; the stream grows as needed.
			ByteArrayOutputStream stream = new ByteArrayOutputStream(768);
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeInt(saveVersion);
			stream1.writeUTF(userName);
			stream1.writeInt(optionBits | upperOptionBits);
			stream1.writeInt(currentScore);
			stream1.writeInt(gameMode);
			stream1.writeInt(titleTextX);
			stream1.writeInt(titleTextY);
			stream1.writeLong(lastDrawTime);
			stream1.writeInt(currentLevel);
			stream1.writeInt(unlockedLevel);
			stream1.writeInt(transitionState);
			stream1.writeInt(playTime);
			stream1.writeBoolean(isMuted);
			stream1.writeBoolean(needsRedraw);
			for (int i = 0; i < 50; i++)
				stream1.writeInt(levelStartScores[i]);
			for (int i = 0; i < highScoreValues.length; i++)
				stream1.writeInt(highScoreValues[i]);
			for (int i = 0; i < highScoreNames.length; i++)
				stream1.writeUTF(highScoreNames[i]);
			stream1.flush();
			stream1.close();
			byte[] bs = stream.toByteArray();
			// Any failure here is swallowed, so a failed save leaves either no store or an empty
			// one.
			store.addRecord(bs, 0, bs.length);
			store.closeRecordStore();
		} catch (Exception localException1) {
		}
	}

	/**
	 * Deletes saved prefs and restores defaults, including the first language in menuItems and the
	 * default option bits.
	 */
	private static void resetGame() {
		try {
			RecordStore.deleteRecordStore("PREFS");
		} catch (Exception localException) {
		}
		resetDefaults();
		userName = (String) menuItems.elementAt(0);
		currentLevel = 1;
		isMuted = false;
		needsRedraw = false;
		// saveVersion -1 differs from saveVersion3, which paint() compares against on the next
		// start.
		saveVersion = -1;
		unlockedLevel = -1;
		gameMode = 0;
		titleTextX = 0;
		titleTextY = 0;
		lastDrawTime = 0L;
		transitionState = 0;
		optionBits = defaultOptionBits;
		upperOptionBits = defaultUpperOptionBits;
		// Menus are reset only once they exist; with a demo URL the cursor goes to item 145,
		// otherwise to 102, the mode selection entry.
		if (rootMenu != null) {
			currentScore = 0;
			(rootMenu = gameMenu).applyMask(optionBits | upperOptionBits);
			rootMenu.setMenu(gameMenu);
			if (isDemo && continueUrl != null)
				rootMenu.selectById(145);
			else
				rootMenu.selectById(102);
		}
		gameInProgress = false;
		isFocusable = true;
	}

	/**
	 * Level records are 1-based. After readSectionOffset(i - 1) the fields are read in this order:
	 */
	private static void loadLevel(int i) {
		// Reads the level header for level i (1-based) from resourceBytes and resets the spawn
		// table, goal counters and timers.
		int i2;
		if (resourceBytes == null)
			return;
		readSectionOffset(i - 1);
		rowCount = readByte();
		int columns = readByte();
		gameMode = readByte();
		selectedIndex2 = readShort();
		comboTarget = readByte();
		dropCount2 = readByte();
		// A time limit of -1 means none; otherwise seconds become milliseconds. Example: 90
		// becomes 90000.
		if ((totalTime2 = readShort()) != -1)
			totalTime2 *= 1000;
		animDuration = readShort();
		int[] is;
		// The first four (kind, count) pairs are the mode 1 goals: buttonWidths[k] holds the kind
		// and buttonY[kind] the count. Example: bytes 3, 10 give buttonWidths[0] = 3 and
		// buttonY[3] = 10.
		if ((is = readByteArray()) != null && is.length >= 4)
			for (i2 = 0; i2 < 4; i2++) {
				int i1 = is[i2 << 1];
				int i3 = is[(i2 << 1) + 1];
				buttonWidths[i2] = i1;
				buttonY[i1] = i3;
			}
		GameCanvas2.bufferSize = readByteArray();
		// Tutorial levels use keyMode 0, which makes spawnRandomBlock follow a fixed order.
		if (isTutorialLevel(i))
			keyMode = 0;
		else
			keyMode = -1;
		int[] events = GameCanvas2.bufferSize;
		// keyState, the spawn table and the bomb and dynamite counts start empty before the
		// level's spawn table is read.
		keyState = 0;
		pendingEvents.removeAllElements();
		bombCount = 0;
		dynamiteCount = 0;
		// events are stored as triples
		if (events != null && events.length % 3 == 0)
			for (int i1 = 0; i1 < events.length; i1 += 3) {
				// Triples are (row, kind, weight), and kind 3 and kind 2 weights also feed
				// bombCount and dynamiteCount. A table whose length is not a multiple of 3 is ignored
				// entirely.
				if (events[i1 + 1] == 3)
					bombCount += events[i1 + 2];
				// Bomb and dynamite counts start at the summed weights of their spawn entries, and
				// spawning one uses one up.
				if (events[i1 + 1] == 2)
					dynamiteCount += events[i1 + 2];
				setPendingEntry(events[i1], events[i1 + 1],
						events[i1 + 2]);
			}
		// A column count of -1 keeps the previous board width.
		if (columns != -1)
			boardColumns = columns;
		// The target is relative to the score carried in, except where isEndlessLevel holds, where it
		// is absolute.
		maxScore = currentScore + selectedIndex2;
		if (isEndlessLevel(i))
			maxScore = selectedIndex2;
		// An animDuration of -1 falls back to a 5 second drop interval.
		if (animDuration == -1)
			animDuration = 5000;
		loadLevelObjects(i);
	}

	/**
	 * With z true the level is loaded and its intro text prepared; with z false only the goal is
	 * checked. Returns currentLevel, plus one when the goal is met, so any other result means the
	 * level is complete.
	 */
	private static int updateLevel(boolean z) {
		// i starts at the current level, and any increment marks the goal as met.
		int i = currentLevel;
		String s = "";
		if (z) {
			// Endless levels take their board width from the layout: gridLeft columns when the
			// base width is at least 240, otherwise 6.
			loadLevel(i);
			if (isEndlessLevel(i)) {
				if (fontSize >= 240)
					boardColumns = gridLeft;
				else
					boardColumns = 6;
				// The endless mode comes from selectedLevel; titleTextY records the start value
				// that loadPrefs later restores into startLevel.
				if ((gameMode = selectedLevel) == 0)
					titleTextY = startLevel;
				if (gameMode == 3)
					titleTextY = (int) dropTimer / 1000;
				// Levels 58 and 72, where startMode begins endless modes 0 and 3, skip the intro
				// texts.
				if (i != 58 && i != 72) {
					addTimedFrame(eventQueue, dropTimer, 3000L, scrollbarWidth
							+ softKeyHeight / 2, menuWidth
							+ softKeyY / 2 - 20 - getLineHeight(),
							stringTable[83], 8, 40);
					// A new record height is announced and stored in maxScore2.
					if (GameCanvas2.rowCount > maxScore2) {
						addTimedFrame(eventQueue, dropTimer, 3000L,
								scrollbarWidth + softKeyHeight
										/ 2, menuWidth
										+ softKeyY / 2 - 20,
								formatIntArg(
										stringTable[51],
										GameCanvas2.rowCount),
								8, 40);
						maxScore2 = GameCanvas2.rowCount;
					}
				}
				// -1 lets the first goal check advance even when the score is zero.
				lastUpdateTime2 = -1;
			} else {
				levelComplete = false;
				// Entering the first tutorial level sets hasPointer, which run() uses to restart
				// the music.
				if (i == firstTutorialLevel)
					hasPointer = true;
				fadeStep = currentScore;
				titleTextX = currentScore;
			}
			// Levels 1 to 49 record their start score in levelStartScores.
			if (i > 0 && i < 50)
				levelStartScores[i - 1] = currentScore;
			lastDrawTime = dropTimer;
		}
		if (isEndlessLevel(i)) {
			// Endless levels advance when the score reaches the target, except levels 71 and 85.
			// lastUpdateTime2 keeps one score value from advancing twice.
			if (i != 71 && i != 85 && currentScore >= maxScore
					&& currentScore != lastUpdateTime2) {
				i++;
				lastUpdateTime2 = currentScore;
			}
		} else
			switch (gameMode) {
			case 0:
				if (z) {
					s = new StringBuffer().append(stringTable[61]).append(
							"\n\n").append(
							formatIntArg(stringTable[69],
									selectedIndex2)).toString();
					break;
				}
				if (currentScore >= maxScore)
					i++;
				break;
			case 1: {
				if (z) {
					maxScore = 0;
					s = new StringBuffer().append(stringTable[62])
							.append("\n\n").append(
									stringTable[70]).toString();
					break;
				}
				// Mode 1 is complete once all four goal counters reach zero.
				int i1 = 1;
				for (int i2 = 0; i2 < 4; i2++)
					if (buttonY[buttonWidths[i2]] != 0)
						i1 = 0;
				if (i1 != 0)
					i++;
				break;
			}
			case 2:
				if (z) {
					maxScore = 0;
					clearCount2 = 0;
					s = new StringBuffer()
							.append(stringTable[63])
							.append("\n\n")
							.append(
									formatTemplate(
											stringTable[71],
											new String[] {
													String.valueOf(comboTarget),
													String.valueOf(dropCount2) }))
							.toString();
					break;
				}
				// Mode 2 needs dropCount2 combos that reached comboTarget.
				if (clearCount2 >= dropCount2)
					i++;
				break;
			case 3:
				if (z) {
					maxScore = 0;
					s = new StringBuffer().append(
							stringTable[64]).append("\n\n").append(
							formatStringArg(stringTable[72],
									formatTime(totalTime2)))
							.toString();
					break;
				}
				// Mode 3 is won by surviving until the time limit.
				if (dropTimer >= totalTime2)
					i++;
				break;
			case 4:
				if (z) {
					s = new StringBuffer().append(
							stringTable[65]).append("\n\n").append(
							formatIntArg(stringTable[73],
									selectedIndex2)).toString();
					break;
				}
				if (currentScore >= maxScore)
					i++;
				break;
			default:
				break;
			}
		// Outside mode 3 and isEndlessLevel levels, an expired time limit also ends the level; -1
		// means no limit.
		if (gameMode != 3 && !isEndlessLevel(i)
				&& dropTimer >= totalTime2 && totalTime2 != -1)
			i++;
		// Titles and bodies for the popup: level number by default, with tutorial, endless and
		// final levels overriding in that order.
		if (z) {
			lastMessage = new StringBuffer().append(stringTable[35])
					.append(" ").append(currentLevel).toString();
			if (isTutorialLevel(currentLevel)) {
				// Each such level has a title and body at 88 + 2k and 89 + 2k, where k is its
				// offset from firstTutorialLevel.
				int i1 = currentLevel - firstTutorialLevel;
				// Because state 2 calls this with z false every frame, sessionToken is reset from
				// deviceId each frame, keeping the intro text ready for the pause popup.
				lastMessage = stringTable[88 + (i1 << 1)];
				s = stringTable[89 + (i1 << 1)];
			}
			if (isEndlessLevel(currentLevel)) {
				lastMessage = stringTable[76];
				String s1 = new StringBuffer().append(
						stringTable[61 + gameMode]).append(
						"\n\n").toString();
				if (gameMode == 0)
					s = new StringBuffer().append(s1).append(
							stringTable[77]).toString();
				else
					s = new StringBuffer().append(s1).append(
							stringTable[104]).toString();
			}
			// The final level uses its own title and body.
			if (currentLevel == finalLevel) {
				lastMessage = stringTable[84];
				s = stringTable[85];
			}
			// deviceId keeps a copy of the body so later calls with z false can restore it.
			sessionToken = s;
			deviceId = s;
			highScores = null;
		} else {
			// With z false the title becomes string 68 and the body is restored from deviceId.
			sessionToken = deviceId;
			lastMessage = stringTable[68];
		}
		return i;
	}

	/**
	 * Starts the campaign at level i, where 0 means the first tutorial level. A qualifying score
	 * first goes to name entry (state 9), which returns to state 15; otherwise the score resets
	 * and state 15 loads previousScreen2.
	 */
	private static void startAtLevel(int i) {
		if (i == 0)
			i = firstTutorialLevel;
		isTitle = false;
		gameInProgress = true;
		rootMenu.setMenu(gameMenu);
		resetSettings();
		previousScreen2 = i;
		selectedLevel = -1;
		// Levels 1 to 50 start with no bombs or dynamite.
		if (i > 0 && i <= 50) {
			bombCount = 0;
			dynamiteCount = 0;
		}
		if (isHighScore()) {
			highScores = null;
			sessionToken = stringTable[40];
			lastMessage = stringTable[23];
			keyDownCode = 9;
			typedName = null;
			returnState = 15;
		} else {
			currentScore = 0;
			keyDownCode = 15;
		}
	}

	/**
	 * Chooses a mode title. Passing i as the icon index from the mode screen, or i1 as the mode
	 * number, gives string 61 for icon 1 or mode 0, string 64 for icon 2 or mode 3, and string 78
	 * otherwise.
	 */
	private static String getHelpText(int i, int i1) {
		if (i == 1 || i1 == 0)
			return stringTable[61];
		if (i == 2 || i1 == 3)
			return stringTable[64];
		return stringTable[78];
	}

	/**
	 * transitionState 1 makes startMode skip the tutorial and use the mode's own first level.
	 */
	private static void continueCampaign() {
		transitionState = 1;
		startMode(selectedLevel);
	}

	/**
	 * Begins a new game in a mode. The first game ever (transitionState 0) starts at the tutorial;
	 * later games start at level 58 for mode 0, level 72 for mode 3, or level 1 otherwise.
	 */
	private static void startMode(int mode) {
		gameInProgress = true;
		rootMenu.setMenu(gameMenu);
		resetSettings();
		GameCanvas2.selectedLevel = mode;
		if (transitionState == 0)
			previousScreen2 = firstTutorialLevel;
		else if (mode == 0)
			previousScreen2 = 58;
		else if (mode == 3)
			previousScreen2 = 72;
		else
			previousScreen2 = 1;
		// forceDrop makes the first piece fall at once, and startMarker 0 lets run() restart the
		// level clock when play begins.
		maxScore2 = 0;
		isFocusable = true;
		forceDrop = true;
		startMarker = 0L;
		bombCount = 0;
		dynamiteCount = 0;
		keyDownCode = 15;
		// As in startAtLevel, a qualifying score goes to name entry first, then to state 15.
		if (isHighScore()) {
			highScores = null;
			sessionToken = stringTable[40];
			lastMessage = stringTable[23];
			keyDownCode = 9;
			typedName = null;
			returnState = 15;
		} else
			currentScore = 0;
	}

	/**
	 * Syncs menu items with state: flag 64 marks an item unavailable (updateSelection skips items
	 * with 0x40) and 0 makes it available.
	 */
	private static void resetSettings() {
		rootMenu.applyMask(upperOptionBits | optionBits);
		if (gameInProgress)
			rootMenu.setFlagsById(101, 0);
		else {
			// Without a game in progress, the resume item 101 is disabled and the cursor moves off
			// it if it was there.
			rootMenu.setFlagsById(101, 64);
			int selected;
			if ((selected = rootMenu.selectedId()) == 101)
				if (isDemo && continueUrl != null)
					rootMenu.selectById(145);
				else
					rootMenu.selectById(102);
		}
		if (isMuted)
			rootMenu.setFlagsById(112, 0);
		else
			rootMenu.setFlagsById(112, 64);
		if (needsRedraw)
			rootMenu.setFlagsById(127, 0);
		else
			rootMenu.setFlagsById(127, 64);
		gameMenu.setFlagsById(132, 64);
		if (hasBackground)
			gameMenu.setFlagsById(132, 0);
		// The language item is disabled when only one language exists.
		if (menuItems.size() == 1)
			gameMenu.setFlagsById(125, 64);
		levelMenu.selectById(500);
		levelMenu.setFlagsById(500 + firstTutorialLevel, 0);
		// Levels up to unlockedLevel are selectable, or every level when allLevelsUnlocked was
		// toggled by the key sequence.
		for (int i = 1; i <= finalLevel; i++) {
			int i1 = 64;
			if (i < unlockedLevel + 1 || allLevelsUnlocked)
				i1 = 0;
			levelMenu.setFlagsById(i + 500, i1);
		}
	}

	/**
	 * Camera endpoints are read by the slide interpolation in paintState.
	 */
	private static void setCameraFrom(int fromX, int fromY) {
		GameCanvas2.cameraFromX = fromX;
		GameCanvas2.cameraFromY = fromY;
	}

	private static void setCameraTo(int toX, int toY) {
		GameCanvas2.cameraToX = toX;
		GameCanvas2.cameraToY = toY;
	}

	/**
	 * Draws the current state. isFocusable means a full redraw was requested and is cleared at the
	 * end. Popups are composed into tileImage through bufferGraphics, then blitted, possibly
	 * sliding between the camera endpoints.
	 */
	private static void paintState(Graphics graphics) {
		// Splash and clear states show backgroundImage, which run() draws into.
		if (keyDownCode == -1)
			graphics.drawImage(backgroundImage, 0, 0, 20);
		if (keyDownCode == -2)
			graphics.drawImage(backgroundImage, 0, 0, 20);
		if (keyDownCode == 0 && isFocusable) {
			graphics.setClip(0, 0, bufferIndex, offsetX);
			graphics.drawImage(backgroundImage, 0, 0, 20);
		}
		// Any forced redraw outside state 4 rebuilds the board background into screenGraphics
		// first.
		if (isFocusable && keyDownCode != 4) {
			paintBackground(screenGraphics, isFocusable);
			graphics.drawImage(backgroundImage, 0, 0, 20);
		}
		if (keyDownCode == 2) {
			if (isFocusable) {
				graphics.setClip(0, 0, bufferIndex, offsetX);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				// Soft-key labels during play; tutorials show a different pair.
				pageTitle = stringTable[41];
				pageUrl = stringTable[68];
				if (playingTutorial) {
					pageTitle = stringTable[42];
					pageUrl = stringTable[21];
				}
				paintPopup(graphics, pageTitle, pageUrl);
			}
			paintBoard(graphics, isFocusable);
			graphics.setClip(scrollbarWidth, menuWidth, softKeyHeight,
					softKeyY);
			// Option bit 0x40 enables spark effects, except on the final level.
			if ((optionBits & 0x40) != 0
					&& currentLevel != finalLevel)
				spawnSparks(graphics, fps, GameCanvas2.timeStamp,
						pieces, nextPieces, moveTimer2);
			drawExplosionsInternal(graphics, scrollbarWidth, softKeyHeight,
					blockSize, GameCanvas2.timeStamp, holdPieces, pieces);
			if (keyDownCode == 2 && (optionBits & 0x40) != 0)
				drawStarfield(graphics, scrollbarWidth, menuWidth,
						softKeyHeight, softKeyY, isFocusable,
						pieceId, blockSize, 6,
						GameCanvas2.timeStamp);
			// Tutorials drop queued floating texts so none are drawn.
			if (playingTutorial)
				eventQueue.removeAllElements();
			if (blockSize < 10 && keyDownCode == 2)
				graphics.setClip(menuX2, menuWidth, markerX, softKeyY);
			else
				graphics.setClip(scrollbarWidth, menuWidth,
						softKeyHeight, softKeyY);
			drawTimedFrames(graphics, eventQueue, dropTimer);
			// The compact layout overlays a cursor frame on the play area.
			if (compactLayout)
				drawSpriteFrame(graphics, findSpriteIndex("cursor"), 2,
						GameCanvas2.textX, GameCanvas2.textY,
						GameCanvas2.textWidth, GameCanvas2.textHeight, 34);
			graphics.setClip(0, 0, bufferIndex, offsetX);
		}
		// With no slide animation (isDirty), a pending blink is cancelled.
		if (isDirty)
			isBlinking = false;
		// Menu state: the list or the mode-selection screen is drawn into tileImage and then
		// blitted.
		if (keyDownCode == 1) {
			MenuItem menu = GameCanvas2.rootMenu;
			int x = GameCanvas2.nextX;
			int y = GameCanvas2.nextY;
			int width = GameCanvas2.scoreX;
			int height = GameCanvas2.scoreY;
			long now = GameCanvas2.timeStamp;
			boolean changed = menu.drawMenu(graphics, x, y, width, height,
					now, false, false, false);
			// i4 is 1 when the current menu is item 102, the mode-selection screen.
			int i4 = GameCanvas2.rootMenu.menu.itemId == 102 ? 1 : 0;
			// Horizontal input on the mode screen changes the shown mode, so it forces a redraw.
			if (!isActive && i4 != 0 && inputX != 0)
				changed = true;
			if (isFocusable || changed) {
				if (!isBlinking)
					resetSettings();
				pageTitle = stringTable[19];
				pageUrl = null;
				// A back label shows in submenus other than the sound menu, except for the demo
				// info state.
				if (GameCanvas2.rootMenu.menu != soundMenu
						&& GameCanvas2.rootMenu.menu.parent != null) {
					pageUrl = stringTable[26];
					if (isDemo && keyDownCode3 == 17)
						pageUrl = null;
				}
				if (GameCanvas2.rootMenu.menu == gameMenu && gameInProgress)
					pageUrl = stringTable[46];
				// In compact layout, a centred menu uses its two child captions as the soft-key
				// labels.
				if (compactLayout
						&& (GameCanvas2.rootMenu.menu.flags & 2) != 0
						&& GameCanvas2.rootMenu.menu.childCount == 1) {
					GameCanvas2.rootMenu.menu.centred = true;
					pageTitle = GameCanvas2.rootMenu.menu.firstChild.caption;
					pageUrl = GameCanvas2.rootMenu.menu.firstChild.nextSibling.caption;
				}
				screenGraphics.setClip(0, 0, bufferIndex, offsetX);
				graphics.setClip(0, 0, bufferIndex, offsetX);
				GameCanvas2.bufferGraphics.setClip(0, 0, bufferIndex, offsetX);
				paintBackground(screenGraphics, true);
				paintBoard(screenGraphics, true);
				paintPopup(screenGraphics, pageTitle, pageUrl);
				setSelectionRect(GameCanvas2.textX, GameCanvas2.textY,
						GameCanvas2.textWidth, GameCanvas2.textHeight,
						-1, menuLayout);
				if (!isBlinking) {
					// When tileImage is a separate buffer, it starts from the background copy.
					if (tileImage != backgroundImage)
						GameCanvas2.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
					drawWidget(GameCanvas2.bufferGraphics, findSpriteIndex("frame"),
							frameX, frameY,
							GameCanvas2.holdX, GameCanvas2.holdY,
							GameCanvas2.rootMenu.menu.caption);
					if (i4 == 0)
						GameCanvas2.rootMenu.drawMenuSimple(
								GameCanvas2.bufferGraphics, GameCanvas2.nextX,
								GameCanvas2.nextY,
								GameCanvas2.scoreX,
								GameCanvas2.scoreY,
								GameCanvas2.timeStamp, true, false);
					if (i4 != 0) {
						// mode selection screen: title, icon, arrows and description
						// The selected id minus 801 gives the mode. Modes -1, 0 and 3 map to icons
						// 0, 1 and 2, and others to -1.
						int i5 = GameCanvas2.rootMenu.selectedId() - 800 - 1;
						int i6 = -1;
						if (i5 == -1)
							i6 = 0;
						if (i5 == 0)
							i6 = 1;
						if (i5 == 3)
							i6 = 2;
						int i7 = i6;
						int i8 = getLineHeight() / 2;
						if (compactLayout)
							i8 = 0;
						int lineHeight = getLineHeight();
						String s = stringTable[79];
						if (i7 == 1)
							s = stringTable[77];
						else if (i7 == 2)
							s = stringTable[104];
						String s1 = wrapText(s,
								GameCanvas2.scoreX,
								GameCanvas2.scoreY, compactText);
						int iconIndex;
						int depth = getSpriteHeight(iconIndex = findSpriteIndex("icons"),
								i6);
						int span = getSpriteWidth(iconIndex, i6);
						int i13 = lineHeight + i8 + depth + (i8 + 2) + getTextHeight(s1);
						int i14 = GameCanvas2.nextX
								+ GameCanvas2.scoreX / 2;
						int i15 = GameCanvas2.nextY
								+ GameCanvas2.scoreY / 2 - i13 / 2;
						drawText(GameCanvas2.bufferGraphics, i14, i15,
								getHelpText(i7, -1), 8);
						int i17 = i15 + lineHeight + i8;
						// Hit slot 5 is the icon; slots 0 and 1 are the areas left and right of
						// it, each (scoreX - span) / 2 wide.
						setHitRect(hitRects[5], i14 - span / 2,
								i17, span, depth);
						drawSpriteAnchored(GameCanvas2.bufferGraphics, iconIndex, i6,
								i14, i17, 8);
						int keysIndex = findSpriteIndex("keys");
						int left = GameCanvas2.nextX;
						int i18 = i17;
						int i19 = (GameCanvas2.scoreX - span) / 2;
						int i20 = depth;
						setHitRect(hitRects[0], left, i18, i19,
								i20);
						drawSpriteFrame(GameCanvas2.bufferGraphics, keysIndex, 0,
								left, i18, i19, i20, 72);
						int i21 = GameCanvas2.nextX
								+ (GameCanvas2.scoreX + span) / 2;
						setHitRect(hitRects[1], i21, i18, i19,
								i20);
						drawSpriteFrame(GameCanvas2.bufferGraphics, keysIndex, 1,
								i21, i18, i19, i20, 72);
						int i23 = i17 + depth + (i8 + 2);
						drawMultilineText(GameCanvas2.bufferGraphics, i14, i23,
								0, 0, s1, 0, 0);
					}
				}
			}
			GameCanvas2.bufferGraphics.setClip(0, 0, bufferIndex, offsetX);
			// The composed popup is blitted, then the list is drawn again straight onto the screen
			// with different flags.
			graphics.drawImage(tileImage, 0, 0, 20);
			if (i4 == 0)
				GameCanvas2.rootMenu.drawMenuSimple(graphics,
						GameCanvas2.nextX,
						GameCanvas2.nextY,
						GameCanvas2.scoreX,
						GameCanvas2.scoreY,
						GameCanvas2.timeStamp, false, true);
		}
		// moveTimer -1, set by run() on entering states 14 to 16, starts a transition here. State
		// 14 adds flashDuration when the column count changed, and animStart is one block when the
		// board is narrower than the grid.
		if (moveTimer == -1L) {
			moveTimer = System.currentTimeMillis();
			fadeDuration = animDuration2;
			if (keyDownCode == 14) {
				if (boardColumns != prevColumns)
					fadeTimer = flashDuration;
				else
					fadeTimer = 0L;
				fadeDuration += fadeTimer;
				if (boardColumns != gridLeft)
					animStart = blockSize;
				else
					animStart = 0;
			}
		}
		// rotateTimer is clamped to fadeDuration, and transitionFinished is set once, which lets
		// run() leave the transition state.
		if (!transitionFinished
				&& (rotateTimer = System.currentTimeMillis()
						- moveTimer) >= fadeDuration) {
			rotateTimer = fadeDuration;
			transitionFinished = true;
		}
		// Level intro: the level clock stays at zero while the intro runs.
		if (keyDownCode == 14) {
			dropTimer = 0L;
			if (isFocusable) {
				pageTitle = stringTable[42];
				pageUrl = null;
				if (playingTutorial)
					pageUrl = stringTable[21];
				paintPopup(graphics, pageTitle, pageUrl);
				paintBoard(graphics, isFocusable);
			}
			// The frame narrows or widens over fadeTimer. Example: blockSize 12, 150 of 300 ms
			// gives an inset of 6; shrinking boards invert it. animEnd is the inset passed to
			// paintFrame.
			if (fadeTimer != 0L
					&& (rotateTimer <= fadeTimer || animEnd != animStart)) {
				int i;
				if ((i = (int) (blockSize * rotateTimer / fadeTimer)) > blockSize)
					i = blockSize;
				if (boardColumns < prevColumns)
					i = blockSize - i;
				animEnd = blockSize - i;
				graphics.setClip(scrollbarWidth2, scrollbarHeight2, cursorWidth,
						cursorHeight);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				paintFrame(graphics, animEnd);
			}
			// After the frame animation, the board slides up from below over animDuration2.
			// Example: softKeyY 200 and 500 of 1000 ms gives scrollY 100.
			if (rotateTimer > fadeTimer
					&& (rotateTimer - fadeTimer <= animDuration2 || !transitionFinished)) {
				scrollX = 0;
				scrollY = softKeyY
						- (int) (softKeyY * (rotateTimer - fadeTimer) / animDuration2);
				paintBoard(graphics, false);
			}
			// prevColumns is updated only when the transition ends, so paintBackground draws the
			// final frame.
			if (transitionFinished) {
				prevColumns = boardColumns;
				paintBackground(screenGraphics, true);
			}
		}
		// Level exit: the board slides down by its free height. Example: softKeyY 200, top body at
		// 50 and 500 of 1000 ms give (200 - 50) * 500 / 1000 = 75.
		if (keyDownCode == 15) {
			if (isFocusable) {
				pageTitle = stringTable[42];
				pageUrl = null;
				if (playingTutorial)
					pageUrl = stringTable[21];
				paintPopup(graphics, pageTitle, pageUrl);
			}
			scrollX = 0;
			// topBodyY is 16.16. The board moves by softKeyY minus its whole part, in proportion
			// to rotateTimer / fadeDuration.
			scrollY = (int) ((softKeyY - (topBodyY >> 16)) * rotateTimer / fadeDuration);
			paintBoard(graphics, isFocusable);
			if (isFocusable)
				paintPopup(graphics, stringTable[42], null);
		}
		// Game end: the whole board slides off by its height.
		if (keyDownCode == 16) {
			scrollX = 0;
			scrollY = (int) (softKeyY * rotateTimer / fadeDuration);
			paintBoard(graphics, isFocusable);
		}
		// Popup states: text is split into pages and composed into tileImage.
		if (isGameScreen(keyDownCode)) {
			String s = "";
			String title = GameCanvas2.lastMessage;
			// In the high-score view the title names the mode of the shown page.
			if (keyDownCode == 10)
				title = getHelpText(selectedButton, -1);
			if (isFocusable) {
				// Pages are built once per text (highScores null): the wrapped text is split on
				// carriage returns, which buildScoreText uses between tables.
				if (!isBlinking && highScores == null
						&& GameCanvas2.sessionToken != null) {
					selectedButton = hoverButton;
					String text = GameCanvas2.sessionToken;
					setSelectionRect(GameCanvas2.textX,
							GameCanvas2.textY, GameCanvas2.textWidth,
							GameCanvas2.textHeight, -1, popupLayout);
					Vector vector = split(wrapText(
							text, GameCanvas2.scoreX, GameCanvas2.scoreY,
							compactText), String.valueOf((char) 13));
					// Name entry keeps only the first page, so the second page is removed.
					if (keyDownCode == 9 && vector.size() > 1)
						vector.removeElementAt(1);
					hoverIndex = vector.size();
					frameX = -1;
					highScores = vector;
					hoverButton = 0;
				}
				// With several pages, a page counter is added with arrows towards existing
				// neighbours. Example: page 1 of 3 shows no left arrow and a trailing >. Compact
				// text puts it in the title, as title 1-3 >.
				if (hoverIndex != 0 && highScores != null) {
					s = (String) highScores.elementAt(selectedButton);
					if (hoverIndex != 1)
						if (!compactText) {
							String s1 = new StringBuffer().append(s)
									.append("\n\n").toString();
							String s2;
							if (selectedButton > 0)
								s2 = new StringBuffer().append(s1).append(
										"< ").toString();
							else
								s2 = new StringBuffer().append(s1).append(
										" ").toString();
							String s3 = new StringBuffer().append(
									s2).append(stringTable[43]).append(
									" ").append(
									selectedButton + 1).append(
									" ").append(stringTable[44])
									.append(" ").append(hoverIndex)
									.toString();
							if (selectedButton < hoverIndex - 1)
								s = new StringBuffer().append(
										s3).append(" >").toString();
							else
								s = new StringBuffer().append(
										s3).append(" ").toString();
						} else {
							if (selectedButton > 0)
								title = new StringBuffer().append(
										"< ").append(title).toString();
							title = new StringBuffer().append(title).append(
									" ").append(
									selectedButton + 1).append("-")
									.append(hoverIndex).toString();
							if (selectedButton < hoverIndex - 1)
								title = new StringBuffer().append(
										title).append(" >").toString();
						}
				}
				pageTitle = stringTable[42];
				pageUrl = null;
				if (keyDownCode == 17) {
					pageTitle = stringTable[16];
					pageUrl = stringTable[17];
				}
				if (keyDownCode == 11) {
					pageTitle = stringTable[111];
					pageUrl = stringTable[26];
				}
				// During name entry the second label is hidden while the name is a single
				// character.
				if (keyDownCode == 9) {
					pageTitle = stringTable[42];
					if (GameCanvas2.typedName == null
							|| GameCanvas2.typedName.length() == 1)
						pageUrl = null;
				}
				if (playingTutorial) {
					pageTitle = stringTable[42];
					pageUrl = stringTable[21];
				}
				paintBoard(screenGraphics, true);
				paintPopup(screenGraphics, pageTitle, pageUrl);
				if (!isBlinking) {
					GameCanvas2.bufferGraphics.setClip(0, 0, bufferIndex, offsetX);
					if (tileImage != backgroundImage)
						GameCanvas2.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
					Graphics target = GameCanvas2.bufferGraphics;
					String s1 = title;
					String s2 = s;
					int height = getTextHeight(s2);
					// frameX -1 means the popup has not been sized yet, so it is fitted to the
					// text height once.
					if (frameX == -1)
						setSelectionRect(GameCanvas2.textX,
								GameCanvas2.textY,
								GameCanvas2.textWidth,
								GameCanvas2.textHeight, height,
								popupLayout);
					drawWidget(target, findSpriteIndex("frame"),
							frameX, frameY, GameCanvas2.holdX,
							GameCanvas2.holdY, s1);
					int[] is;
					// drawMultilineText returns a position used to place the name field and its
					// cursor.
					if ((is = drawMultilineText(target,
							GameCanvas2.nextX, GameCanvas2.nextY,
							GameCanvas2.scoreX,
							GameCanvas2.scoreY, s2, height, 64)) != null) {
						selectedX = is[0];
						selectedY = is[1];
					}
					if (keyDownCode == 9) {
						// arrow keys around the name entry field
						Graphics keysGraphics = GameCanvas2.bufferGraphics;
						int keysIndex = findSpriteIndex("keys");
						int lineHeight = getLineHeight();
						int i = canvasWidth > 176 ? 4 : 1;
						int span = getSpriteWidth(keysIndex, 2);
						int span2 = getSpriteWidth(keysIndex, 2);
						int i1 = frameX + rowOffsets[0];
						int i2 = selectedY + lineHeight / 2 - span2
								/ 2;
						setHitRect(hitRects[0], i1, i2, span,
								span2);
						drawSpriteFrame(keysGraphics, keysIndex, 0, i1, i2,
								span, span2, 0);
						int i3 = i1
								+ (span + i);
						setHitRect(hitRects[2], i3, i2, span,
								span2);
						drawSpriteFrame(keysGraphics, keysIndex, 2, i3, i2,
								span, span2, 0);
						int i4 = frameX
								+ GameCanvas2.holdX
								- span - rowOffsets[2];
						setHitRect(hitRects[1], i4, i2, span,
								span2);
						drawSpriteFrame(keysGraphics, keysIndex, 1, i4, i2,
								span, span2, 0);
						int i5 = i4
								- (span + i);
						setHitRect(hitRects[3], i5, i2, span,
								span2);
						drawSpriteFrame(keysGraphics, keysIndex, 3, i5, i2,
								span, span2, 0);
					}
				}
			}
			graphics.drawImage(tileImage, 0, 0, 20);
			// name keeps the text from before the update below, and that is what drawText shows.
			if (keyDownCode == 9) {
				String name = GameCanvas2.typedName;
				if (GameCanvas2.typedName != null) {
					// replace the last character with the one being chosen
					(GameCanvas2.typedName = new StringBuffer()
							.append(
									GameCanvas2.typedName
											.substring(
													0,
													GameCanvas2.typedName
															.length() - 1))
							.append(
									nameAlphabet.substring(
											keyDownCode2,
											keyDownCode2 + 1))
							.toString()).length();
					// promptText follows the shown name.
					if (name.compareTo(promptText) != 0)
						promptText = name;
					// The cursor box spans the last character. Example: centre 100 and width 30
					// give start 85; advances 8, 8 and 10 end at 111, so the box starts at 101 and
					// is 11 wide.
					int i = selectedX
							- getTextWidth(GameCanvas2.typedName) / 2;
					int i1 = 0;
					for (int i2 = 0; i2 < GameCanvas2.typedName
							.length(); i2++) {
						i1 = getCharAdvance(GameCanvas2.typedName
								.charAt(i2));
						i += i1;
					}
					int i2 = i - i1;
					int cursorIndex;
					getSpriteHeight(cursorIndex = findSpriteIndex("cursor"), 2);
					int lineHeight = getLineHeight();
					int i3 = i1 + 1;
					// The cursor is two lines tall minus one pixel, starting half a line above the
					// text position.
					int i4 = lineHeight << 1;
					int i5 = selectedY - lineHeight / 2 + 1;
					i4--;
					drawSpriteFrame(graphics, cursorIndex, 3, i2, i5,
							i3, i4, 24);
					drawSpriteFrame(graphics, cursorIndex, 2, i2, i5,
							i3, i4, 40);
				}
				drawText(graphics, selectedX, selectedY,
						name, 8);
			}
		}
		// Slide animation of the popup, unless slides are disabled (isDirty).
		if (!isDirty
				&& (isGameScreen(keyDownCode) || keyDownCode == 1)) {
			// slide the popup in or out
			long currentTimeMillis = System.currentTimeMillis();
			// A new popup picks its slide. Without a blink it slides in: menus from above, other
			// popups from the side given by isConnected. With a blink the old content slides out
			// the opposite way.
			if (isFocusable) {
				isDragging = false;
				isActive = true;
				idleTime = currentTimeMillis;
				int i = GameCanvas2.rootMenu.menu.itemId == 102 ? 1 : 0;
				if (!isBlinking) {
					if (keyDownCode == 1 && i == 0) {
						setCameraFrom(0, -frameY
								- GameCanvas2.holdY);
						setCameraTo(0, 0);
					} else if (!isConnected) {
						setCameraFrom(GameCanvas2.textX
								+ GameCanvas2.textWidth - frameX,
								0);
						setCameraTo(0, 0);
					} else {
						setCameraFrom(-frameX
								- GameCanvas2.holdX, 0);
						setCameraTo(0, 0);
					}
				} else if (keyDownCode == 1 && i == 0) {
					setCameraFrom(0, 0);
					setCameraTo(0, -frameY
							- GameCanvas2.holdY);
				} else if (keyDownCode != 12 && !isConnected) {
					setCameraFrom(0, 0);
					setCameraTo(-frameX
							- GameCanvas2.holdX, 0);
				} else {
					setCameraFrom(0, 0);
					setCameraTo(GameCanvas2.textX
							+ GameCanvas2.textWidth - frameX, 0);
				}
			}
			int i;
			int i1;
			// Linear interpolation: from + (to - from) * elapsed / frameDelay. Example: from -200
			// to 0 over 300 ms, at 150 ms the offset is -100.
			if (currentTimeMillis - idleTime < GameCanvas2.frameDelay) {
				long l = currentTimeMillis - idleTime;
				long delay = GameCanvas2.frameDelay;
				long l1 = l;
				long l2 = cameraFromX
						+ (cameraToX - cameraFromX)
						* l1 / delay;
				long l3 = cameraFromY
						+ (cameraToY - cameraFromY)
						* l1 / delay;
				int[] is;
				i = (is = new int[] { (int) l2, (int) l3 })[0];
				i1 = is[1];
				isActive = true;
			} else {
				// When the slide is done, a blink sets isDragging so run() switches to the
				// deferred state, and isFocusable draws its content.
				i = cameraToX;
				i1 = cameraToY;
				if (isBlinking) {
					isDragging = true;
					isFocusable = true;
					resetSettings();
				}
				isBlinking = false;
			}
			if (isActive) {
				graphics.setClip(0, 0, bufferIndex, offsetX);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				// The clip is the popup rectangle intersected with the play area, so the sliding
				// image does not spill out.
				int i2 = frameX + i;
				int i3 = frameY + i1;
				int width = GameCanvas2.holdX;
				int height = GameCanvas2.holdY;
				int i4 = width;
				int i5 = i3;
				int i6 = i2;
				Graphics graphics1 = graphics;
				int left = GameCanvas2.textX;
				int top = GameCanvas2.textY;
				int areaWidth = GameCanvas2.textWidth;
				int areaHeight = GameCanvas2.textHeight;
				int i7 = i6;
				int i8 = i5;
				int i9 = i6 + i4;
				int i10 = i5 + height;
				if (i6 <= left)
					i7 = left;
				if (i5 <= top)
					i8 = top;
				if (i9 > areaWidth + left)
					i9 = areaWidth + left;
				if (i10 > areaHeight + top)
					i10 = areaHeight + top;
				graphics1.setClip(i7, i8, i9 - i7, i10 - i8);
				graphics.drawImage(tileImage, i, i1, 20);
				if (isBlinking)
					isFocusable = true;
			}
			// Reaching the target offset ends the slide.
			if (i == cameraToX && i1 == cameraToY)
				isActive = false;
		}
		// Final level intro: a new random piece every 250 ms feeds the spark effect.
		if (currentLevel == finalLevel && keyDownCode == 7 && !isActive) {
			pieces.removeAllElements();
			if (GameCanvas2.timeStamp - lastPieceTime > 250L) {
				int i = GameCanvas2.textX
						+ randomInt(GameCanvas2.textWidth);
				int i1 = GameCanvas2.textY
						+ randomInt(GameCanvas2.textHeight);
				int kind = randomInt(6);
				pieces.addElement(new Box(i << 16,
						i1 << 16, 0L, 0L, kind, 0));
				lastPieceTime = GameCanvas2.timeStamp;
			}
			graphics.setClip(GameCanvas2.textX, GameCanvas2.textY,
					GameCanvas2.textWidth, GameCanvas2.textHeight);
			spawnSparks(graphics, fps,
					GameCanvas2.timeStamp, pieces, nextPieces, moveTimer2);
		}
		// Redraw requests are consumed once per frame.
		isFocusable = false;
		isLoaded = false;
	}

	/**
	 * Lays out the play area of width by height, centred on the screen. gridsize gives grid
	 * columns and rows, and iframe gives the insets of the frame interior.
	 */
	private static void layoutBoard(int width, int height) {
		GameCanvas2.textWidth = width;
		GameCanvas2.textHeight = height;
		textX = bufferIndex / 2 - GameCanvas2.textWidth / 2;
		textY = offsetX / 2 - GameCanvas2.textHeight / 2;
		blockSize = getSectionIntProperty(null, "psize");
		int[] is;
		gridLeft = (is = getIntArrayProperty(null, "gridsize", null))[0];
		gridTop = is[1];
		int[] is1 = getIntArrayProperty(null, "iframe", null);
		scrollbarWidth2 = textX + is1[0];
		scrollbarHeight2 = textY + is1[1];
		cursorWidth = textX + GameCanvas2.textWidth
				- is1[2] - scrollbarWidth2;
		cursorHeight = textY + GameCanvas2.textHeight
				- is1[3] - scrollbarHeight2;
		// Grid size in pixels plus one for the border line. Example: block 12 and 10 columns give
		// 121.
		markerX = blockSize * gridLeft + 1;
		markerY = blockSize * gridTop + 1;
		// The grid is centred inside the frame interior.
		menuX2 = scrollbarWidth2 + cursorWidth / 2 - markerX / 2;
		menuY2 = scrollbarHeight2 + cursorHeight / 2 - markerY / 2;
	}

	/**
	 * Draws six frame pieces around the grid: full-width top and bottom bands, top and bottom caps
	 * inset by i on each side, and left and right pieces widened by i. Example: grid 121 wide, i
	 * 12 gives caps 97 wide.
	 */
	private static void paintFrame(Graphics graphics, int i) {
		int i1 = i;
		Graphics graphics1 = graphics;
		int i2 = menuY2 - scrollbarHeight2;
		int i3 = scrollbarHeight2 + cursorHeight
				- (menuY2 + markerY);
		drawWidget(graphics1, findSpriteIndex("topbg"), scrollbarWidth2,
				scrollbarHeight2, cursorWidth, i2, null);
		drawWidget(graphics1, findSpriteIndex("bottombg"), scrollbarWidth2,
				menuY2 + markerY, cursorWidth, i3, null);
		drawWidget(graphics1, findSpriteIndex("top"), menuX2 + i1,
				scrollbarHeight2, markerX - (i1 << 1), i2, null);
		drawWidget(graphics1, findSpriteIndex("bottom"), menuX2 + i1,
				menuY2 + markerY, markerX - (i1 << 1), i3, null);
		drawWidget(graphics, findSpriteIndex("left"), scrollbarWidth2, menuY2,
				menuX2 - scrollbarWidth2 + i, markerY, null);
		drawWidget(graphics, findSpriteIndex("right"), menuX2 + markerX - i,
				menuY2, scrollbarWidth2 + cursorWidth
						- (menuX2 + markerX) + i, markerY, null);
	}

	/**
	 * Before game data is loaded it just fills the screen with one colour.
	 */
	private static void paintBackground(Graphics graphics, boolean z) {
		if (!hasFocus2) {
			graphics.setClip(0, 0, bufferIndex, offsetX);
			graphics.setColor(992044);
			graphics.fillRect(0, 0, bufferIndex, offsetX);
			return;
		}
		// The board is centred in the grid. Example: grid 121 wide, 6 columns of 12 give 73, so
		// the board starts 24 px in.
		softKeyHeight = blockSize * boardColumns + 1;
		softKeyY = blockSize * boardRows + 1;
		scrollbarWidth = menuX2
				+ (markerX - softKeyHeight) / 2;
		menuWidth = menuY2 + (markerY - softKeyY)
				/ 2;
		// The simulation is re-initialised with the current board size on each call, including
		// forced redraws during play.
		initSimulation(boardColumns, boardRows, 1, blockSize, 14, fontSizeFrames);
		if (z) {
			graphics.setClip(0, 0, bufferIndex, offsetX);
			graphics.setColor(0);
			graphics.fillRect(0, 0, bufferIndex, offsetX);
			drawWidget(graphics, findSpriteIndex("bg"), textX, textY,
					textWidth, textHeight, null);
			graphics.setClip(scrollbarWidth2, scrollbarHeight2,
					cursorWidth, cursorHeight);
			// Option bit 0x1000 tiles the grid background; compact layout uses frame 0, others
			// frame 4.
			if ((optionBits & 0x1000) != 0) {
				if (compactLayout)
					fillTiled(graphics, findSpriteIndex("bg"), 0,
							menuX2, menuY2, markerX, markerY);
				else
					fillTiled(graphics, findSpriteIndex("bg"), 4,
							menuX2, menuY2, markerX, markerY);
			} else {
				graphics.setColor(0);
				graphics.fillRect(menuX2, menuY2, markerX, markerY);
			}
			// The frame is drawn only once the column count matches the last transition; 6-column
			// boards inset it by one block.
			if (prevColumns == boardColumns) {
				if (boardColumns == 6 && prevColumns == boardColumns) {
					paintFrame(graphics, blockSize);
					return;
				}
				paintFrame(graphics, 0);
			}
		}
	}

	/**
	 * Called from state 0: reads the level resource, loads more sprites, sets up the popup buffer
	 * and the first level, then sets hasFocus2.
	 */
	private void loadGameData() {
		int i;
		try {
			// Reads 7000 bytes; any failure is swallowed, and bytes not read stay zero.
			DataInputStream stream = new DataInputStream(
					getClass()
							.getResourceAsStream("/game.dat"));
			resourceBytes = new byte[7000];
			for (i = 0; i < resourceBytes.length; i++)
				resourceBytes[i] = stream.readByte();
			stream.close();
		} catch (Exception localException) {
		}
		Vector vector;
		int size = (vector = getListProperty("postload")).size();
		for (i = 0; i < size; i++) {
			String s;
			loadSprite(s = (String) vector.elementAt(i));
		}
		buttonX = new int[12];
		// An fx value of zero or less disables popup slides; otherwise it is the slide length in
		// milliseconds.
		if ((frameDelay = getIntProperty("fx")) <= 0L) {
			frameDelay = 0L;
			isDirty = true;
			isVisible = false;
		} else {
			isDirty = false;
			isVisible = true;
		}
		// A separate buffer lets popups slide. If it cannot be allocated, tileImage stays the
		// background image and slides are off.
		try {
			trackImageMemory(tileImage = Image.createImage(
					bufferIndex, offsetX), true);
			(bufferGraphics = tileImage.getGraphics()).setColor(0);
			bufferGraphics.fillRect(0, 0, bufferIndex, offsetX);
		} catch (OutOfMemoryError e1) {
			isDirty = true;
			isVisible = false;
		}
		// The current level's header is loaded so the board size is known before the first paint.
		loadLevel(currentLevel);
		resetSimulation();
		prevColumns = boardColumns;
		fontSizeFrames = getSectionIntProperty("blocks", "frames");
		int blocksIndex;
		// The block sprite's palette size is passed each frame to countAndStampReached.
		tileIds = getSprite(blocksIndex = findSpriteIndex("blocks")).paletteSize;
		hasFocus2 = true;
	}

	/**
	 * A property value of -1 leaves the default bit unchanged; 0 clears it and any other value
	 * sets it.
	 */
	private static void setFlags(String s, int i) {
		int value;
		if ((value = getIntProperty(s)) != -1)
			if (value == 0)
				defaultOptionBits &= ~i;
			else
				defaultOptionBits |= i;
	}

	/**
	 * States shown as text popups, which run() and paintState handle with paging and slides.
	 */
	private static boolean isGameScreen(int i) {
		if (i != 7 && i != 12 && i != 6
				&& i != 17 && i != 11 && i != 9 && i != 8
				&& i != 3 && i != 10)
			return false;
		return true;
	}

	/**
	 * The popup box comes from the margins in is, widened by how much the area exceeds the base
	 * layout. A content height i4 (when not compactLayout) shrinks the box to fit and recentres it.
	 * It is then centred on the play area, but never above textY + 2. nextX, nextY, scoreX and
	 * scoreY are the inner text rectangle inside rowOffsets.
	 */
	private static void setSelectionRect(int i, int i1, int i2, int i3,
			int i4, int[] is) {
		// The area's extra width over the base layout is split evenly. Example: base 176 and area
		// 240 add 32 on each side.
		frameX = i + is[0] + (GameCanvas2.textWidth - fontSize) / 2;
		frameY = i1 + is[1]
				+ (GameCanvas2.textHeight - fontStyle) / 2;
		holdX = i2 - is[0] - is[2]
				- (GameCanvas2.textWidth - fontSize);
		holdY = i3 - is[1] - is[3]
				- (GameCanvas2.textHeight - fontStyle);
		// Given a content height, the box shrinks to content plus margins and is recentred on its
		// old centre.
		if (i4 != -1 && !compactLayout) {
			int i5;
			frameY = (i5 = frameY + rowOffsets[1] + (holdY - rowOffsets[1] - rowOffsets[3])
					/ 2)
					- i4 / 2 - rowOffsets[1];
			holdY = rowOffsets[1] + i4 + rowOffsets[3];
		}
		boolean flag;
		if (!compactLayout)
			flag = true;
		else
			flag = false;
		// Before data is loaded, the box centres in the area and skips the frame-based centring.
		if (!hasFocus2) {
			flag = false;
			frameY = GameCanvas2.textY + GameCanvas2.textHeight / 2
					- holdY / 2;
		}
		if (flag
				&& (frameY = scrollbarHeight2 + cursorHeight / 2
						- holdY / 2) < GameCanvas2.textY + 2)
			frameY = GameCanvas2.textY + 2;
		nextX = frameX + rowOffsets[0];
		nextY = frameY + rowOffsets[1];
		GameCanvas2.scoreX = holdX - rowOffsets[0]
				- rowOffsets[2];
		GameCanvas2.scoreY = holdY - rowOffsets[1]
				- rowOffsets[3];
		// The menu gets its on and off labels and the inner text size.
		MenuItem menu = GameCanvas2.rootMenu;
		String s = stringTable[10];
		String s1 = stringTable[11];
		menu.onLabel = s;
		menu.offLabel = s1;
		menu.style = GameCanvas2.scoreX;
		menu.size = GameCanvas2.scoreY;
	}

	/**
	 * Three tables of five lines, each name then a tab then the value. The third table holds
	 * seconds shown as times; lines are split by newlines and tables by carriage returns, which
	 * paintState splits into pages.
	 */
	private static String buildScoreText() {
		String s = "";
		for (int i = 0; i < 3; i++) {
			for (int i1 = 0; i1 < 5; i1++) {
				int i2 = i * 5 + i1;
				if (i == 2)
					s = new StringBuffer().append(s)
							.append(highScoreNames[i2]).append("\t")
							.append(
									formatTime(highScoreValues[i2] * 1000L))
							.toString();
				else
					s = new StringBuffer().append(s)
							.append(highScoreNames[i2]).append("\t")
							.append(highScoreValues[i2]).toString();
				if (i1 != 4)
					s = new StringBuffer().append(s).append("\n")
							.toString();
			}
			if (i != 2)
				s = new StringBuffer().append(s).append("\r")
						.toString();
		}
		return s;
	}

	/**
	 * Draws the soft-key labels: the title at indicator 8, which handleInput treats as select, and
	 * the url at indicator 9, back.
	 */
	private static void paintPopup(Graphics graphics, String title,
			String url) {
		GameCanvas2.pageTitle = title;
		GameCanvas2.pageUrl = url;
		// Compact layouts draw labels only in the menu and popup states, on a solid box.
		if (compactLayout) {
			if (keyDownCode != 1 && !isGameScreen(keyDownCode))
				return;
			graphics.setColor(3292215);
			graphics.fillRect(textX, textY, textWidth, textHeight);
		}
		// In the language and sound menus the title is an icon instead of text.
		if (GameCanvas2.pageTitle != null)
			if (rootMenu != languageMenu && rootMenu != soundMenu)
				drawMenuItem(graphics, 8, GameCanvas2.pageTitle, true);
			else
				drawMenuItem(graphics, 8, -1, null, 64, true,
						findSpriteIndex("misc"), 2, 0);
		if (GameCanvas2.pageUrl != null)
			drawMenuItem(graphics, 9, GameCanvas2.pageUrl, true);
	}

	// preview of the next block
	private static void drawAnimFrame(Graphics graphics, int i, int i1, int i2,
			int i3, boolean z) {
		// The preview is redrawn only when a new piece spawned or a redraw is forced.
		if (lastPreviewId != pieceId || z) {
			lastPreviewId = pieceId;
			graphics.setClip(i, i1, i2, i3);
			try {
				graphics.drawImage(backgroundImage, 0, 0, 20);
			} catch (Exception localException) {
			}
			int row = (int) GameCanvas2.lockedRow;
			int i4 = i3;
			int i5 = i2;
			int i6 = i1;
			int i7 = i;
			int i8 = row;
			Graphics graphics1 = graphics;
			if (i8 != -1) {
				int blocksIndex;
				// The cell step is the sprite size minus one so borders overlap. Example: a 3x2
				// shape with 13-px sprites draws 37 by 25, centred.
				int i9 = getSpriteWidth(blocksIndex = findSpriteIndex("mblocks"),
						0) - 1;
				int i10 = getSpriteHeight(blocksIndex, 0) - 1;
				skipSections(i8);
				int width = readByte();
				int height = readByte();
				int i11 = readPosition + 1;
				int i12 = width * i9;
				i12++;
				int i13 = height * i10;
				i13++;
				int i14 = i7 + i5 / 2 - i12 / 2;
				int i15 = i6 + i4 / 2 - i13 / 2;
				for (int i16 = 0; i16 < width * height; i16++) {
					int i17 = i16 % width;
					int i18 = i16 / width;
					int i19;
					// Tile values from 11 up are drawn with the frame one lower.
					if ((i19 = buttonX[i16]) >= 11)
						i19--;
					if (resourceBytes[i11 + i16] != 0)
						drawSprite(graphics1, blocksIndex, i19,
								i14 + i17 * i9, i15 + i18
										* i10);
				}
			}
		}
	}

	/**
	 * Text variant, format 4, compared against the cached text.
	 */
	private static void drawMenuItem(Graphics graphics, int i, String s, boolean z) {
		drawMenuItem(graphics, i, 0, s, 4, z, -1, -1, 0);
	}

	private static void drawMenuItem(Graphics graphics, int i, int i1, String s,
			int i2, boolean z, int i3, int i4, int i5) {
		// Indicators missing from the layout are skipped.
		if (GameCanvas2.indicators[i] == null)
			return;
		boolean flag;
		// Redraws only when the value (or text, for format 4) changed since the last draw, or when
		// z forces it.
		switch (i2) {
		default:
			flag = i1 != indicatorValue[i];
			break;

		case 4:
			flag = !s.equals(indicatorText[i]);
			break;
		}
		String s1 = s;
		// Formats: 16 level label, 1 time, 2 zero-padded number, 8 high byte*low byte, 32 mode
		// shortcut, 64 empty text beside an icon.
		if (flag || z) {
			switch (i2) {
			case 16:
				s1 = new StringBuffer().append(stringTable[35]).append(" ").append(
						i1).toString();
				break;

			case 1:
				s1 = formatTime(i1);
				break;

			case 2:
				s1 = padNumber(i1, i5);
				break;

			case 8:
				s1 = new StringBuffer().append(i1 / 256).append("*").append(
						i1 % 256).toString();
				break;

			case 32:
				s1 = new StringBuffer().append(stringTable[60]).append(" ").append(
						shortcutCodes[i1]).toString();
				break;

			case 64:
				s1 = "";
				break;
			}
			// The cache is updated before drawing, so a failed draw is not retried until the value
			// changes.
			indicatorText[i] = s1;
			indicatorValue[i] = i1;
			int ai[] = {
				0, 0, 0, 0
			};
			getElementRect(i, ai);
			int i6 = ai[0];
			int i7 = ai[1];
			int i8 = ai[2];
			int i9 = ai[3];
			graphics.setClip(i6, i7, i8, i9);
			try {
				graphics.drawImage(backgroundImage, 0, 0, 20);
			} catch (Exception localException) {
			}
			// In the layout-tuning mode toggled by a key sequence, redrawn areas are filled with
			// random colours.
			if (hasRepeat) {
				graphics.setColor(randomInt(0xffffff));
				graphics.fillRect(i6, i7, i8, i9);
			}
			// With an icon, icon and text are centred together as one block.
			if (i4 != -1) {
				int span = getSpriteWidth(i3, i4);
				int i10 = i6 + (i8 / 2 - span / 2 - getTextWidth(s1) / 2);
				drawSpriteFrame(graphics, i3, i4, i10, i7, i8, i9, 64);
				drawAlignedText(graphics, i10 + span, i7, i8, i9, s1, 64);
			} else {
				drawAlignedText(graphics, i6, i7, i8, i9, s1, 72);
			}
			graphics.setClip(0, 0, bufferIndex, offsetX);
		}
	}

	/**
	 * Ends a demo session: shows a popup whose confirmation (returnState 11) opens the buy menu.
	 */
	private static void startTitle() {
		currentLevel = 1;
		previousScreen2 = 1;
		gameInProgress = false;
		highScores = null;
		keyDownCode = 6;
		lastMessage = stringTable[116];
		sessionToken = stringTable[117];
		isFocusable = true;
		returnState = 11;
	}

	/**
	 * Setting isPaused halts the frame loop in run(). The popup text is kept so state 3 can
	 * restore it.
	 */
	public final void pauseGame() {
		// The class object is the lock shared with showNotify.
		synchronized (getClass()) {
			isPaused = true;
		}
		// The popup texts are saved here; state 3 restores them when play resumes.
		stopMusic();
		resumePending = true;
		nickName = sessionToken;
		versionName = lastMessage;
	}

	/**
	 * Half-open test: the right and bottom edges are outside.
	 */
	private static boolean isInRect(int i, int i1, int i2, int i3) {
		if (pointerX >= i && pointerY >= i1 && pointerX < i + i2
				&& pointerY < i1 + i3)
			return true;
		return false;
	}

	/**
	 * Touch button logic. A press inside sets pressedId, and it returns true on release while the
	 * pointer is still over the same id.
	 */
	private static boolean isInside(int id, int i, int i1, int i2, int i3,
			String s, int i4) {
		// An id equal to the next free id takes a fresh one, so callers passing nextTouchId get
		// unique ids.
		if (id == nextTouchId)
			id = ++nextTouchId;
		if (isInRect(i, i1, i2, i3)) {
			GameCanvas2.touchedId = id;
			if (pressedId == 0 && isPointerDown) {
				pressedId = id;
				focusedId = id;
			}
		}
		// The first element tested in a frame gets focus when nothing else holds it.
		if (focusedId == 0)
			focusedId = id;
		if (!isPointerDown && GameCanvas2.touchedId == id
				&& pressedId == id) {
			focusedId = id;
			return true;
		}
		return false;
	}

	/**
	 * Only records a rectangle in a hitRects slot for hit testing; nothing is drawn. Slots 0 to
	 * 3 are the left, right, up and down arrows, 5 is the mode icon, and 16 onward are menu items.
	 */
	public static void setHitRect(int[] is, int i, int i1, int i2, int i3) {
		is[0] = i;
		is[1] = i1;
		is[2] = i2;
		is[3] = i3;
	}

	/**
	 * Indicator x values are relative to the base layout centre, scaled by textWidth / fontSize,
	 * and by a further 230/256 when the base is under 80% of the area width. Example: base 176,
	 * area 240, an edge 78 left of centre lands 95 left.
	 */
	private static void getElementRect(int i, int[] is) {
		if (indicators != null && indicators[i] != null) {
			int[] is1;
			int i1 = (is1 = indicators[i])[0];
			int i2 = 256;
			if (fontSize * 100 / GameCanvas2.textWidth < 80)
				i2 = 230;
			int i3 = textY + is1[1];
			// Indicators from 3 up are anchored to the bottom, moving down by the extra height.
			if (i >= 3)
				i3 += textHeight - fontStyle;
			int i4 = is1[2];
			int i5 = is1[3];
			int i6 = i1 - fontSize / 2;
			int i7 = i1 + i4 - fontSize / 2;
			int i8 = i6 * GameCanvas2.textWidth / fontSize * i2 / 256;
			int i9 = i7 * GameCanvas2.textWidth / fontSize * i2 / 256;
			int i10 = i8 + (textX + GameCanvas2.textWidth / 2);
			int i11 = i9 + (textX + GameCanvas2.textWidth / 2);
			int i12 = i10;
			int i13 = i11 - i10;
			is[0] = i12;
			is[1] = i3;
			is[2] = i13;
			is[3] = i5;
			return;
		}
	}

	/**
	 * Uses the next sequential id, so hit tests must keep the same order each frame for presses to
	 * match releases.
	 */
	private static boolean isTouchedRect(int[] is) {
		return isInside(nextTouchId++, is[0], is[1], is[2], is[3], null, 0);
	}

	/**
	 * Touch on menu items: visible, enabled items in the scroll window use ids 16 plus their
	 * sibling index.
	 */
	private static void updateSelection() {
		// During a forced redraw pressedId -1 blocks new presses for that frame.
		if (isFocusable)
			pressedId = -1;
		if (keyDownCode == 1 && rootMenu != null) {
			int i = 0;
			int j = rootMenu.menu.firstVisible;
			int k = rootMenu.menu.visibleCount;
			for (MenuItem item = rootMenu.menu.firstChild; item != null; item = item.nextSibling) {
				if ((item.flags & 0x40) == 0 && !rootMenu.menu.hidden && i >= j
						&& i < j + k) {
					int[] is = hitRects[16 + item.siblingIndex];
					int i1;
					if (isInside(i1 = 16 + item.siblingIndex, is[0],
							is[1], is[2], is[3], null, 0)) {
						inputTriggered = true;
						inputSelect = 1;
					}
					// Pressing an item moves the menu cursor to it.
					if (i1 == GameCanvas2.pressedId)
						item.menu.cursorIndex = item.siblingIndex;
				}
				i++;
			}
		}
	}

	/**
	 * Touch for soft keys, splash skipping, the mode screen, menu scroll arrows, name entry and
	 * popup paging; the order of tests fixes the ids they get.
	 */
	private static void handleInput() {
		int[] is = { 0, 0, 0, 0 };
		getElementRect(8, is);
		if (isTouchedRect(is)) {
			inputTriggered = true;
			inputSelect = 1;
		}
		getElementRect(9, is);
		if (isTouchedRect(is)) {
			inputTriggered = true;
			inputBack = 1;
		}
		// Any tap during splashes acts as fire.
		if (keyDownCode == -2
				&& isInside(nextTouchId++, 0, 0, bufferIndex, offsetX, null,
						0)) {
			inputTriggered = true;
			inputFire = 1;
		}
		if (keyDownCode == 1)
			if (GameCanvas2.rootMenu.menu.hidden) {
				if (isTouchedRect(hitRects[0])) {
					inputTriggered = true;
					inputX = -1;
					isConnected = true;
				}
				if (isTouchedRect(hitRects[1])) {
					inputTriggered = true;
					inputX = 1;
					isConnected = false;
				}
				// Tapping the mode icon starts it and slides the popup up.
				if (isTouchedRect(hitRects[5])) {
					inputTriggered = true;
					inputFire = 1;
					isConnected = false;
					setCameraFrom(0, 0);
					setCameraTo(0, -frameY - holdY);
				}
			} else {
				// Menu scroll arrows move the cursor to the saved window edge and scroll one step.
				if (isTouchedRect(hitRects[2])) {
					MenuItem menu;
					(menu = GameCanvas2.rootMenu).menu.cursorIndex = menu.savedStart;
					menu.scrollBy(0, -1);
				}
				if (isTouchedRect(hitRects[3])) {
					MenuItem menu;
					(menu = GameCanvas2.rootMenu).menu.cursorIndex = menu.savedEnd;
					menu.scrollBy(0, 1);
				}
			}
		if (isGameScreen(keyDownCode))
			if (keyDownCode == 9) {
				if (isTouchedRect(hitRects[0])) {
					inputTriggered = true;
					inputX = -1;
				}
				if (isTouchedRect(hitRects[1])) {
					inputTriggered = true;
					inputX = 1;
				}
				if (isTouchedRect(hitRects[2])) {
					inputTriggered = true;
					inputY = -1;
				}
				if (isTouchedRect(hitRects[3])) {
					inputTriggered = true;
					inputY = 1;
					return;
				}
			} else {
				// A tap on a popup turns to the next page, or selects on the last or only page.
				if (isInside(nextTouchId++, frameX, frameY,
						holdX, holdY, null, 0)) {
					if (hoverIndex == 1) {
						inputTriggered = true;
						inputSelect = 1;
						return;
					}
					if (selectedButton < hoverIndex - 1) {
						inputTriggered = true;
						isConnected = false;
						inputX = 1;
					}
					if (selectedButton == hoverIndex - 1) {
						inputTriggered = true;
						inputSelect = 1;
					}
				}
			}
	}

	public final void pointerPressed(int x, int y) {
		isPointerDown = true;
		GameCanvas2.pointerX = x;
		GameCanvas2.pointerY = y;
		// A press inside the board picks the newest piece for dragging.
		if (isInRect(scrollbarWidth, menuWidth, softKeyHeight, softKeyY)) {
			dragGroup = newestPieceGroup;
			pinnedNodeId = -1;
		}
	}

	public final void pointerReleased(int i, int i1) {
		isPointerDown = false;
	}

	public final void pointerDragged(int x, int y) {
		GameCanvas2.pointerX = x;
		GameCanvas2.pointerY = y;
	}

	/**
	 * Returns 2 when the first value is larger (wider), else 1.
	 */
	private static int compareOrientation(int i, int i1) {
		int i2;
		if (i > i1)
			return i2 = 2;
		else
			return i2 = 1;
	}

	/**
	 * The first real call builds buffers, loads sprites, languages, prefs and menus, then enters
	 * the menu; later calls just draw the state.
	 */
	public final void paint(Graphics graphics) {
		int i;
		if (skipFrames != 0) {
			skipFrames--;
			return;
		}
		// tall layouts ask the user to rotate the device when the orientation does not match
		if ((i = fontStyle > 320 ? 1 : 0) != 0) {
			// Tall layouts (base height over 320) check that width versus height matches the base
			// layout.
			int expected = compareOrientation(fontSize, fontStyle);
			int width = displayedCanvas.getWidth();
			int height = displayedCanvas.getHeight();
			int actual;
			// On mismatch a rotate prompt is drawn and the game pauses.
			if ((actual = compareOrientation(width, height)) != expected) {
				orientation = actual;
				orientationChanging = true;
				isFocusable = true;
				graphics.fillRect(0, 0, width, height);
				drawWidget(graphics, findSpriteIndex("rotate"), 0, 0,
						width, height, null);
				pauseGame();
				return;
			}
			// After a mismatch, a matching orientation resumes through showNotify.
			if (orientation != 0 && orientation != actual) {
				orientation = actual;
				orientationChanging = false;
				isFocusable = true;
				showNotify();
				return;
			}
		}
		GameCanvas2.offscreenGraphics = graphics;
		// backgroundImage null means this is the first real paint.
		if (backgroundImage == null) {
			offsetX = displayedCanvas.getHeight();
			bufferIndex = displayedCanvas.getWidth();
			// Configured sizes of -1 take the real canvas size.
			if (canvasWidth == -1)
				canvasWidth = bufferIndex;
			if (canvasHeight == -1)
				canvasHeight = offsetX;
			layoutBoard(canvasWidth, canvasHeight);
			trackImageMemory(backgroundImage = Image.createImage(bufferIndex,
					offsetX), true);
			isVisible = false;
			isDirty = true;
			// Until loadGameData makes a separate buffer, popups draw into the background image,
			// with slides off.
			tileImage = backgroundImage;
			Graphics imageGraphics = backgroundImage.getGraphics();
			bufferGraphics = imageGraphics;
			screenGraphics = imageGraphics;
			imageGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, bufferIndex, offsetX);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			Enumeration enumeration = getListProperty("preload").elements();
			while (enumeration.hasMoreElements()) {
				String s = (String) enumeration.nextElement();
				try {
					loadSprite(s);
				} catch (OutOfMemoryError e1) {
				}
			}

			// The splash count drives state -2.
			splashCount = getListProperty("splashes").size();
			resetDefaults();
			String s;
			if ((s = getStringProperty("setLanguage")) != null)
				languageCode = s;
			// Language codes are comma-separated; each code's label comes from the property of the
			// same name.
			Vector vector = split(languageCode, ",");
			for (int i1 = 0; i1 < vector.size(); i1++) {
				String s1 = (String) vector.elementAt(i1);
				menuItems.addElement(s1);
				menuLabels.addElement(getStringProperty(s1));
			}

			popupLayout = getIntArrayProperty(null, "popup", null);
			menuLayout = getIntArrayProperty(null, "menu", null);
			rowOffsets = getIntArrayProperty(null, "textmargin", null);
			Vector vector1;
			// One layout entry per indicator name; texts start empty so the first draw happens.
			indicators = new int[(vector1 = getListProperty("indicators")).size()][];
			indicatorText = new String[vector1.size()];
			indicatorValue = new int[vector1.size()];
			for (int i1 = 0; i1 < vector1.size(); i1++) {
				indicators[i1] = getIntArrayProperty("indicators",
						(String) vector1.elementAt(i1), null);
				indicatorText[i1] = "";
			}

			// With vibrationEnabled, OK and back are Commands: types 4 and 2 (OK and BACK), or
			// type 1 (SCREEN) for both when isGameOver holds.
			if (vibrationEnabled) {
				if (!isGameOver) {
					commandNumber = 4;
					commandType = 2;
				} else {
					commandNumber = 1;
					commandType = 1;
				}
				okCommand = new Command("", commandNumber, 1);
				displayedCanvas.addCommand(okCommand);
				backCommand = new Command("", commandType, 1);
				displayedCanvas.addCommand(backCommand);
			}
			// Layouts 65 pixels high or less use compact text and the compact layout (compactLayout).
			if (fontStyle <= 65) {
				compactText = true;
				compactLayout = true;
			}
			// Splashes start at the first one and no next block is chosen yet.
			loadingStep = 0;
			lockedRow = -1;
			gameInProgress = false;
			resetSimulation();
			saveVersion = saveVersion3;
			// Option bit 0x800 allows loading saved prefs.
			if ((defaultOptionBits & 0x800) != 0) {
				loadPrefs();
			}
			// With no saved language, English is used; the locale property overrides both.
			if (userName == null) {
				userName = "en";
			}
			if (serverUrl != null) {
				userName = serverUrl;
			}
			GameCanvas2.stringTable = loadLanguage(userName);
			buildMenus();
			setFlags("starsInGame", 64);
			setFlags("starsInMenu", 32);
			rootMenu = gameMenu;
			// hasBackground clears the music bits 0x300.
			if (hasBackground) {
				optionBits &= ~0x300;
				rootMenu = soundMenu;
				if (saveVersion != saveVersion3) {
					rootMenu = soundMenu;
				}
			}
			isDirty = true;
			isVisible = false;
			// With a demo time limit, play time resumes from the saved total.
			if (queueSize != 0) {
				moveCount3 = playTime;
			}
			// The first menu is language selection, or sound selection when the locale is fixed.
			rootMenu = languageMenu;
			if (serverUrl != null) {
				rootMenu = soundMenu;
			}
			resetSettings();
			keyDownCode = 1;
			resumePending = false;
		}
		paintState(graphics);
		// Debug overlay: the last eight key codes and the platform string.
		if (isReady) {
			graphics.fillRect(0, 0, bufferIndex, 16);
			for (int i1 = 0; i1 < 8; i1++) {
				int i2 = keyHistory[(i1 + keyHistoryIndex) % 8];
				drawText(graphics, i1 * 24, 0, new StringBuffer().append("")
						.append(i2).toString(), 0);
			}

			drawText(graphics, 0, 0, deviceModel, 0);
		}
	}

	/**
	 * Commands map to the same select and back bits as keys.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			pendingCommands |= 0x2000;
			return;
		}
		if (command == backCommand) {
			pendingCommands |= 0x4000;
		}
	}

	/**
	 * Frame loop: runs until state 4 sets isShuttingDown; while paused it only waits 150 ms per
	 * pass.
	 */
	public final void run() {
		while (!isShuttingDown) {
			long currentTimeMillis = System.currentTimeMillis();
			if (!isPaused) {
				// Touch ids restart at 4096 so menu ids (16 onward) stay clear of sequential ones.
				touchedId = 0;
				touchCount = 0;
				nextTouchId = 4096;
				long l = currentTimeMillis;
				GameCanvas2 le = this;
				GameCanvas2 le1 = this;
				frame: {
					// Nothing runs until paint() has created the buffers.
					if (backgroundImage != null) {
						int i = keyDownCode;
						if (isDirty) {
							isActive = false;
						}
						if (!isVisible) {
							isDirty = true;
						}
						// Tutorial handling applies only in the play, intro and transition states.
						playingTutorial = isTutorialLevel(currentLevel);
						if (keyDownCode != 7 && keyDownCode != 2 && keyDownCode != 14
								&& keyDownCode != 15) {
							playingTutorial = false;
						}
						// Level clock: milliseconds since level start, minus paused time and a 150
						// ms lead, clamped at zero. Example: 10000 - 2000 - 3000 - 150 = 4850.
						if (keyDownCode == 2 && (dropTimer = timeStamp - lastTime
								- pausedTime - 150L) < 0L)
							dropTimer = 0L;
						// isNewGame allows normal key repeat; some states clear it for this frame.
						isNewGame = true;
						if (!isPaused) {
							// Resuming shows the pause popup (state 3) and remembers the state in
							// previousD; keyDownCode3 becomes 3, which keeps music off.
							if (resumePending) {
								resumePending = false;
								if (keyDownCode != 3 && hasFocus2) {
									previousD = keyDownCode;
									keyDownCode = 3;
									inputSelect = 0;
									inputFire = 0;
									GameCanvas2.pendingCommands = 0;
									keyDownCode3 = keyDownCode;
									lastMessage = stringTable[103];
									sessionToken = stringTable[53];
									highScores = null;
								}
							}
							switch (keyDownCode) {
							case -2:
								// splash screens
								if (inputTriggered && (inputFire != 0 || inputSelect != 0)
										|| soundTimer2 == -1L
										|| timeStamp >= soundTimer2 || isFocusable) {
									// Splashes advance on tap, timeout or forced redraw; after the
									// last one comes state 0. A splash lasts its sprite's palette
									// size in ms, or 3000.
									if (loadingStep >= splashCount) {
										isActive = true;
										isFocusable = true;
										keyDownCode = 0;
										break frame;
									}
									int i1 = 3000;
									String s;
									loadSprite(s = (String) getListProperty(
											"splashes").elementAt(loadingStep));
									int splashIndex;
									SpriteSheet sprite;
									if ((sprite = getSprite(splashIndex = findSpriteIndex(s)))
											.paletteSize != 0)
										i1 = sprite.paletteSize;
									soundTimer2 = timeStamp + i1;
									screenGraphics.setClip(textX, textY, textWidth,
											textHeight);
									drawWidget(screenGraphics, splashIndex,
											textX, textY, textWidth,
											textHeight, null);
									// The last splash in demo mode carries a text line.
									if (isDemo
											&& loadingStep == splashCount - 1) {
										drawAlignedText(screenGraphics, textX,
												textY, textWidth, (textHeight << 2)
														/ 3, stringTable[105],
												72);
									}
									// Each splash is released after drawing into the screen
									// buffer.
									releaseSprite(splashIndex);
									loadingStep++;
								}
								break;

							case -1:
								screenGraphics.setClip(0, 0, bufferIndex, offsetX);
								offscreenGraphics.fillRect(0, 0, bufferIndex, offsetX);
								screenGraphics.fillRect(0, 0, bufferIndex, offsetX);
								keyDownCode = 0;
								break;

							// Loads game data, then enters the menu on the next frame.
							case 0:
								if (hasFocus2) {
									keyDownCode = 1;
								}
								if (!hasFocus2) {
									le1.loadGameData();
								}
								break;

							case 1: {
								highScores = null;
								// On the mode screen the list is hidden and left and right act as
								// up and down.
								boolean z = rootMenu.menu.itemId == 102;
								rootMenu.menu.hidden = z;
								if (z)
									inputY = inputX;
								if (z)
									isNewGame = false;
								boolean centred;
								// Centred menus skip scrolling and back-navigation.
								if (!(centred = rootMenu.menu.centred) && !isActive
										&& inputTriggered) {
									if (inputY != 0) {
										if (z) {
											isFocusable = true;
											isBlinking = true;
											keyDownCode3 = keyDownCode;
										}
										rootMenu.scrollBy(0, inputY);
									}
									// Back goes up one menu, or resumes play from the top of the
									// game menu.
									if (inputBack != 0 && rootMenu == gameMenu) {
										if (rootMenu.menu.parent != null)
											rootMenu.menu = rootMenu.menu.parent;
										else if (rootMenu.menu == gameMenu && gameInProgress) {
											keyDownCode = 2;
										}
									}
								}
								if (!isActive && inputTriggered
										&& (inputFire != 0 || inputSelect != 0
												|| centred && inputBack != 0)) {
									int selected = rootMenu.selectedId();
									// In centred menus fire picks the first child, back the
									// second, and select the one under the cursor.
									if (centred) {
										if (inputFire != 0 || inputBack != 0) {
											selected = rootMenu.menu.firstChild.itemId;
										}
										if (inputBack != 0) {
											selected = rootMenu.menu.firstChild.nextSibling.itemId;
										}
									}
									switch (selected) {
									case 101:
										keyDownCode = 2;
										break;

									case 104:
										keyDownCode = 6;
										lastMessage = stringTable[5];
										sessionToken = stringTable[38];
										break;

									case 105:
										keyDownCode = 6;
										lastMessage = stringTable[6];
										sessionToken = stringTable[54];
										break;

									// Exit with a qualifying score goes through name entry first;
									// state 4 saves and ends the loop.
									case 106:
										if (isHighScore()) {
											highScores = null;
											sessionToken = stringTable[40];
											lastMessage = stringTable[23];
											keyDownCode = 9;
											typedName = null;
											returnState = 4;
											break;
										}
										keyDownCode = 4;
										break;

									case 111:
										rootMenu.menu = rootMenu.menu.parent;
										break;

									case 115:
										resetGame();
										break;

									case 123:
										lastMessage = stringTable[24];
										sessionToken = buildScoreText();
										keyDownCode = 10;
										break;

									case 134:
										keyDownCode = 11;
										lastMessage = stringTable[111];
										sessionToken = stringTable[112];
										break;

									case 135:
									case 143:
										try {
											String s = selected == 143 ? continueUrl
													: returnUrl;
											boolean platformRequest;
											// A true result from platformRequest means the request
											// is handled only after the MIDlet exits, so the game
											// pauses.
											if (platformRequest = midlet
													.platformRequest(s)) {
												le1.pauseGame();
												break;
											}
											rootMenu.menu = rootMenu.menu.parent;
											break;
										} catch (Exception localException1) {
											break;
										}

									// With a game in progress, a new game asks for confirmation
									// first.
									case 136:
										if (gameInProgress && currentLevel > 0) {
											selectedLevel = -1;
											newGameMenu.caption = getHelpText(0, -1);
											rootMenu.setMenu(newGameMenu);
											rootMenu.selectById(138);
											break;
										}
										startMode(selectedLevel);
										break;

									case 137:
										rootMenu.setMenu(gameMenu);
										startMode(selectedLevel);
										break;

									case 138:
										rootMenu.setMenu(gameMenu);
										rootMenu.menu = rootMenu.selectedChild();
										break;

									case 140:
										startAtLevel(previousScreen2);
										break;

									case 141:
										rootMenu.setMenu(confirmReturnMenu);
										break;

									case 144:
										rootMenu.setMenu(gameMenu);
										gameMenu.cursorIndex = 0;
										break;

									// Items 200 and 201 turn music bits 0x300 on or off, then
									// start the splashes.
									case 200:
										hasPointer = true;
										optionBits |= 0x300;
										(rootMenu = gameMenu).setMenu(gameMenu);
										resetSettings();
										keyDownCode = -2;
										isDirty = true;
										break;

									case 201:
										hasPointer = true;
										optionBits &= ~0x300;
										(rootMenu = gameMenu).setMenu(gameMenu);
										resetSettings();
										keyDownCode = -2;
										isDirty = true;
										break;

									default: {
										// language entries
										if (selected >= 400
												&& selected < 400 + menuItems.size()) {
											// Picking from the first-run language menu moves on to
											// the sound menu; the choice is saved and the texts
											// refreshed.
											int i1 = 0;
											if (rootMenu == languageMenu) {
												i1 = 1;
											}
											stringTable = loadLanguage(userName = (String) menuItems
													.elementAt(selected - 400));
											buildMenus();
											if (i1 != 0) {
												(rootMenu = soundMenu)
														.selectById(201);
											}
											updateLevel(false);
											savePrefs();
											break;
										}
										// level entries
										if (selected >= 500 && selected < 650) {
											// Level entries start directly with no score;
											// otherwise a confirmation menu holds the target in
											// previousScreen2.
											int i1 = selected - 500;
											if (currentScore == 0) {
												startAtLevel(i1);
												break;
											}
											previousScreen2 = i1;
											confirmReturnMenu = rootMenu.menu;
											rootMenu.setMenu(GameCanvas2.switchLevelMenu);
											rootMenu.selectById(141);
											break;
										}
										// game mode entries
										if (selected >= 800) {
											// The demo allows only mode -1 (item 800); others end
											// the demo session.
											int i1;
											if ((i1 = selected - 800 - 1) != -1
													&& isDemo) {
												startTitle();
												break;
											}
											// With a running scored game, the new mode waits for
											// confirmation in selectedLevel.
											if (gameInProgress && currentLevel > 0
													&& currentScore != 0) {
												newGameMenu.caption = getHelpText(-1, i1);
												rootMenu.setMenu(newGameMenu);
												rootMenu.selectById(138);
												selectedLevel = i1;
												break;
											}
											startMode(i1);
											break;
										}
										// Other items run the menu's own action.
										rootMenu.activate();
										if (selected == 114) {
											hasPointer = true;
										}
										// Entering mode selection puts the cursor on item 800;
										// demos first show the limits.
										if (selected == 102) {
											rootMenu.selectById(800);
											if (isDemo) {
												keyDownCode = 17;
												lastMessage = stringTable[106];
												sessionToken = stringTable[107];
												if (queueHead != 0
														|| queueSize != 0) {
													sessionToken = new StringBuffer()
															.append(
																	sessionToken)
															.append("\n")
															.toString();
												}
												if (queueHead != 0) {
													sessionToken = new StringBuffer()
															.append(
																	sessionToken)
															.append("\n")
															.append(
																	replace(
																			"%U",
																			String
																					.valueOf(queueHead),
																			stringTable[115]))
															.toString();
												}
												if (queueSize != 0) {
													sessionToken = new StringBuffer()
															.append(
																	sessionToken)
															.append("\n")
															.append(
																	replace(
																			"%U",
																			String
																					.valueOf(queueSize
																							- playTime),
																			stringTable[114]))
															.toString();
												}
											}
										}
										// The exit prompt warns about an unfinished score.
										if (selected == 139) {
											if (currentScore != 0) {
												exitMenu.altText = new StringBuffer()
														.append(stringTable[102])
														.append("\n\n")
														.append(stringTable[27])
														.toString();
											} else {
												exitMenu.altText = stringTable[27];
											}
										}
										// Menu toggles live in the optionBits/upperOptionBits mask,
										// and prefs are saved only when it changed.
										int i1 = optionBits | upperOptionBits;
										// Toggles are read back from the menu and saved only if
										// they changed.
										int mask;
										optionBits = (mask = gameMenu
												.computeMask(upperOptionBits | optionBits)) & 0xffff;
										upperOptionBits = mask & ~0xffff;
										if (i1 != mask) {
											savePrefs();
										}
										break;
									}
									}
								}
								break;
							}

							case 2: {
								// Playing a level unlocks it in the level menu.
								if (unlockedLevel <= currentLevel && currentLevel >= 0
										&& currentLevel <= finalLevel) {
									unlockedLevel = currentLevel;
								}
								// In tutorials, select or fire skips the level and back jumps to
								// the campaign.
								playingTutorial = isTutorialLevel(currentLevel);
								if (inputTriggered && playingTutorial && !isActive) {
									if (inputSelect != 0 || inputFire != 0) {
										skipLevel = true;
									}
									if (inputBack != 0) {
										continueCampaign();
									}
								}
								// Outside tutorials select opens the menu, and back refreshes the
								// popup texts and shows them in state 12.
								if (inputTriggered && !playingTutorial) {
									if (inputSelect != 0) {
										keyDownCode = 1;
									}
									if (inputBack != 0) {
										updateLevel(false);
										keyDownCode = 12;
									}
								}
								// Goal check; a skipped tutorial counts as complete.
								int next = updateLevel(false);
								if (skipLevel && playingTutorial) {
									next++;
								}
								canDrop = true;
								// Advancing waits until no pieces are queued, moving or pending
								// removal.
								if (isQueueEmpty() && nextPieces.isEmpty()
										&& holdPieces.isEmpty() && pendingRemovals == 0
										|| skipLevel) {
									readyToAdvance = true;
								} else {
									readyToAdvance = false;
								}
								if (next != currentLevel) {
									levelComplete = true;
									canDrop = false;
								}
								if (skipLevel && playingTutorial) {
									levelComplete = true;
									readyToAdvance = true;
								}
								skipLevel = false;
								if (next != currentLevel && next == finalLevel) {
									isTitle = true;
								}
								// The completion message shows once per level.
								if (!isEndlessLevel(currentLevel) && !playingTutorial
										&& levelComplete && readyToAdvance
										&& !messageShown) {
									addTimedFrame(eventQueue, dropTimer, 2000L,
											scrollbarWidth + softKeyHeight / 2,
											menuWidth + softKeyY / 2 - 20,
											stringTable[66], 8, 30);
									messageShown = true;
									readyToAdvance = false;
								}
								// Endless levels advance without waiting for pieces to settle.
								if (isEndlessLevel(currentLevel) && levelComplete) {
									readyToAdvance = true;
								}
								// The final level ends the game: the exit slide when it was just
								// reached, else the menu.
								if (currentLevel == finalLevel) {
									gameInProgress = false;
									if (isTitle) {
										keyDownCode = 16;
									} else {
										keyDownCode = 1;
									}
								} else if (levelComplete && readyToAdvance) {
									// Goal counters reset; leaving the tutorial range starts the
									// campaign.
									int i1 = next;
									for (int i2 = 0; i2 < buttonY.length; i2++) {
										buttonY[i2] = 0;
									}
									previousScreen2 = i1;
									if (isTutorialLevel(currentLevel) && !isTutorialLevel(i1)
											&& i1 > currentLevel) {
										continueCampaign();
									}
									// Campaign levels go through the exit transition; endless
									// levels load the next in place.
									if (!isEndlessLevel(currentLevel)) {
										keyDownCode = 15;
									} else {
										currentLevel = i1;
										updateLevel(true);
										levelComplete = false;
									}
									messageShown = false;
								} else {
									// updateGame runs only while the level is neither complete nor
									// ready to advance.
									updateGame();
								}
								// Play time is saved time plus this level's seconds; in demos
								// reaching the limit ends the session.
								if (!isTutorialLevel(currentLevel) && keyDownCode == 2) {
									playTime = (int) (moveCount3 + dropTimer / 1000L);
									if (queueSize != 0 && playTime >= queueSize) {
										startTitle();
									}
								}
								break;
							}

							// Resume restores the saved state and popup texts.
							case 3:
								if (inputTriggered && (inputFire != 0 || inputSelect != 0)) {
									hasPointer = true;
									keyDownCode = previousD;
									sessionToken = nickName;
									lastMessage = versionName;
									highScores = null;
									isFocusable = true;
								}
								break;

							// Shared popup handling: left and right turn pages, and a page change
							// makes the popup blink.
							case 6:
							case 7:
							case 10:
							case 12:
							case 17:
								isNewGame = false;
								if (!isActive && inputTriggered) {
									int i1 = selectedButton;
									if (inputX > 0) {
										if (selectedButton < hoverIndex - 1) {
											selectedButton++;
										}
									} else if (inputX < 0 && selectedButton > 0) {
										selectedButton--;
									}
									if (i1 != selectedButton) {
										isFocusable = true;
										isBlinking = true;
									}
									// Level intro: fire or select starts play; back in a tutorial
									// jumps to the campaign.
									if (keyDownCode == 7) {
										if (inputFire != 0 || inputSelect != 0) {
											rootMenu.setMenu(gameMenu);
											rootMenu.selectById(101);
											keyDownCode = 2;
										}
										if (inputBack != 0 && playingTutorial) {
											continueCampaign();
										}
										break;
									}
									if (keyDownCode == 12) {
										if (inputFire == 0 && inputSelect == 0) {
											break;
										}
										keyDownCode = 2;
										break;
									}
									// Demo info: select or fire continues to returnState, back
									// returns to the menu.
									if (keyDownCode == 17) {
										if (inputSelect == 0 && inputFire == 0) {
											if (inputBack != 0) {
												rootMenu.setMenu(gameMenu);
												rootMenu.selectById(101);
												keyDownCode = 1;
											}
										} else {
											keyDownCode = returnState;
										}
										returnState = 1;
										break;
									}
									// Other popups return to returnState; 11 opens the buy menu.
									if (inputFire == 0 && inputSelect == 0) {
										break;
									}
									keyDownCode = returnState;
									if (returnState == 11) {
										rootMenu.setMenu(buyMenu);
										buyMenu.cursorIndex = 0;
										keyDownCode = 1;
									}
									returnState = 1;
									rootMenu.startTime = 0L;
								}
								break;

							// Game over continues to the exit slide.
							case 8:
								if (inputTriggered && (inputFire != 0 || inputSelect != 0)) {
									keyDownCode = 16;
								}
								break;

							case 9:
								// high score name entry
								nameAlphabet = stringTable[39];
								// Name entry starts with the first alphabet character.
								if (typedName == null) {
									typedName = new String(nameAlphabet.substring(0, 1));
								}
								// Up and down cycle through the characters of nameAlphabet with
								// wrap-around. Right adds a position, up to fadeDuration2
								// characters, starting at the first character. Left removes the
								// last position and resumes on the character now last. Fire or
								// select stores the name.
								if (inputTriggered && !isBlinking) {
									// Key handling below edits the last character and the length,
									// which paintState draws.
									int length = typedName.length();
									int length1 = nameAlphabet.length();
									if (inputSelect == 0 && inputFire == 0) {
										if (inputY < 0) {
											if (++keyDownCode2 >= length1) {
												keyDownCode2 = 0;
											}
											break;
										}
										if (inputY > 0) {
											if (--keyDownCode2 < 0) {
												keyDownCode2 = length1 - 1;
											}
											break;
										}
										if (inputX > 0 && length < fadeDuration2) {
											typedName = new StringBuffer().append(
													typedName).append(" ").toString();
											keyDownCode2 = 0;
											if (length == 1) {
												isFocusable = true;
												isDirty = true;
											}
											break;
										}
										if (inputX < 0 && length > 1) {
											// indexOf gives that character's place in nameAlphabet,
											// so the picker resumes there.
											keyDownCode2 = nameAlphabet.indexOf(typedName
													.substring(length - 2, length - 1));
											typedName = typedName.substring(0,
													length - 1);
											if (length == 2) {
												isFocusable = true;
												isDirty = true;
											}
										}
										break;
									}
									// Shifts lower entries down within the page and inserts the
									// name. Example: page 1 and bestTime 7 move 8 to 9 and 7 to 8,
									// then write 7.
									if (bestTime != -1) {
										int i1;
										for (int i2 = (i1 = 5 * (pageIndex + 1)) - 1; i2 > bestTime; i2--) {
											highScoreValues[i2] = highScoreValues[i2 - 1];
											highScoreNames[i2] = highScoreNames[i2 - 1];
										}
										highScoreValues[(int) bestTime] = (int) totalTime;
										highScoreNames[(int) bestTime] = typedName;
									}
									// Then the high scores show, on the page for the mode played.
									isFocusable = true;
									isBlinking = true;
									currentScore = 0;
									startLevel = 0;
									dropTimer = 0L;
									lastMessage = stringTable[24];
									sessionToken = buildScoreText();
									keyDownCode = 10;
									highScores = null;
									if (isEndlessLevel(currentLevel)) {
										if (gameMode == 0) {
											hoverButton = 1;
										}
										if (gameMode == 3) {
											hoverButton = 2;
										}
									}
									// The slide is skipped if slides are off.
									isDirty = !isVisible;
								}
								break;

							// Both keys return to the menu.
							case 11:
								if (inputTriggered && inputSelect != 0) {
									keyDownCode = 1;
									i = 1;
									previousD = keyDownCode;
								}
								if (inputTriggered && inputBack != 0) {
									keyDownCode = 1;
								}
								break;

							case 14:
								// After the intro, the level popup (state 7) shows; endless levels
								// go straight to play. A demo stops past its level limit.
								if (transitionFinished) {
									keyDownCode = 7;
									if (isEndlessLevel(previousScreen2)) {
										rootMenu.setMenu(gameMenu);
										rootMenu.selectById(101);
										keyDownCode = 2;
									}
									if (isDemo && currentLevel == queueHead + 1) {
										isTitle = false;
										startTitle();
									}
								}
								break;

							case 15:
								// Loads previousScreen2 with a clean simulation and queues, picks
								// the first preview, then starts the intro transition.
								if (transitionFinished) {
									int i1 = currentLevel = previousScreen2;
									startLevel = 0;
									isFocusable = true;
									resetSimulation();
									nextPieces.removeAllElements();
									pieces.removeAllElements();
									eventQueue.removeAllElements();
									isFocusable = true;
									forceDrop = true;
									lockedRow = -1;
									selectedIndex = 0;
									startMarker = 0L;
									levelComplete = false;
									currentLevel = i1;
									updateLevel(true);
									rootMenu.selectById(101);
									if (lockedRow == -1) {
										spawnRandomBlock();
									}
									moveCount3 = playTime;
									transitionFinished = false;
									keyDownCode = 14;
								}
								break;

							case 16:
								// After the exit slide, name entry if the score qualifies, else
								// the menu.
								if (transitionFinished) {
									resetSimulation();
									rootMenu.setMenu(gameMenu);
									gameInProgress = false;
									if (isHighScore()) {
										highScores = null;
										sessionToken = stringTable[40];
										lastMessage = stringTable[23];
										keyDownCode = 9;
										typedName = null;
										break;
									}
									keyDownCode = 1;
								}
								break;

							default:
								break;
							}
							// Popup state changes are deferred: the old state is kept and the new
							// one stored in keyDownCode3 while the old popup slides out.
							int i1 = 0;
							if (isGameScreen(i) || i == 1) {
								i1 = 1;
							}
							if (!isDirty && i1 != 0) {
								eventQueue.removeAllElements();
								if (currentLevel != finalLevel || keyDownCode != 7 || isActive) {
									nextPieces.removeAllElements();
									pieces.removeAllElements();
								}
								if (keyDownCode != i) {
									keyDownCode3 = keyDownCode;
									keyDownCode = i;
									if (!isActive) {
										isFocusable = true;
										isBlinking = true;
									}
								}
								// Once the slide-out ends (isDragging), the deferred state takes
								// effect.
								if (isDragging) {
									keyDownCode = keyDownCode3;
									isFocusable = true;
								}
							}
							// Any state change clears pending keys and forces a redraw.
							if (keyDownCode != i) {
								isFocusable = true;
								GameCanvas2.pendingCommands = 0;
							}
							boolean z;
							if (keyDownCode == 2) {
								z = false;
							} else {
								z = true;
							}
							// track time spent outside the game screen
							if (z != wasPaused) {
								// Time spent outside state 2 accumulates in pausedTime, which the
								// level clock subtracts.
								if (z) {
									pauseStart = timeStamp;
								} else {
									pausedTime += timeStamp - pauseStart;
								}
							}
							wasPaused = z;
							// Entering a transition restarts its timer.
							if (keyDownCode != i
									&& (keyDownCode == 14 || keyDownCode == 15
											|| keyDownCode == 16)) {
								moveTimer = -1L;
								transitionFinished = false;
							}
							// First entry into play for a level starts the level clock.
							if (keyDownCode != i && keyDownCode == 2
									&& startMarker == 0L) {
								lastTime = timeStamp - pausedTime;
								startMarker = 1L;
							}
							if (keyDownCode != i) {
								isConnected = false;
							}
						}
					}
				}
				// Key decoding is skipped while the orientation is wrong.
				if (!le.orientationChanging) {
					GameCanvas2 le2 = le;
					int keys = GameCanvas2.pendingCommands;
					// Select and back bits are cleared after the snapshot, so each press acts
					// once; direction and fire persist until released.
					GameCanvas2.pendingCommands2 = (GameCanvas2.pendingCommands2 |= 0x2000) | 0x4000;
					GameCanvas2.pendingCommands &= ~GameCanvas2.pendingCommands2;
					GameCanvas2.pendingCommands2 = 0;
					int i = keys;
					inputTriggered = false;
					// key repeat handling
					if (i == 0 && inputFire == 0
							&& inputBack == 0
							&& inputSelect == 0
							&& inputAux == 0
							&& inputAux2 == 0) {
						// Without input, the repeat resets so the next press triggers at once.
						// Example: holding a direction in play triggers at 0, 400, 500 and 600 ms.
						repeatDelay = 0L;
						lastRepeat = timeStamp;
					} else if (timeStamp >= lastRepeat + repeatDelay) {
						inputTriggered = true;
						lastRepeat = timeStamp;
						if (repeatDelay == 0L) {
							repeatDelay = firstRepeatDelay;
						} else {
							repeatDelay = repeatInterval;
						}
						// Where isNewGame was cleared and tuning mode is off, repeat waits 10 s,
						// so one trigger per press.
						if (!isNewGame && !hasRepeat) {
							repeatDelay = 10000L;
						}
					}
					inputSelect = 0;
					inputBack = 0;
					inputFire = 0;
					inputY = 0;
					inputX = 0;
					if ((i & 0x100) != 0)
						inputFire = 1;
					if ((i & 0x4000) != 0)
						inputBack = 1;
					if ((i & 0x2000) != 0)
						inputSelect = 1;
					if ((i & 4) != 0)
						inputX = -1;
					if ((i & 0x20) != 0)
						inputX = 1;
					if ((i & 2) != 0)
						inputY = -1;
					if ((i & 0x40) != 0)
						inputY = 1;
					// isConnected records a leftward move; fire, back or a rightward move clear
					// it, choosing the popup slide direction.
					if (inputFire != 0 || inputBack != 0) {
						isConnected = false;
					}
					if (inputX == 1) {
						isConnected = false;
					}
					if (inputX == -1) {
						isConnected = true;
					}
					inputAux = 0;
					inputAux2 = 0;
					// Bits 0x8000 and 0x10000 become the auxiliary inputs.
					if ((i & 0x8000) != 0)
						inputAux = 1;
					if ((i & 0x10000) != 0)
						inputAux2 = 1;
					if (inputTriggered && inputAux == 1 && hasRepeat) {
						hasRepeat = false;
					}
					if (inputTriggered) {
						// key sequences toggling hidden options
						keyHistory2[keyHistoryIndex2 % 16] = i;
						// Masks 4, 4, 4, 32, 4 in the menu toggle all levels unlocked; 32, 32, 32,
						// 32768, 32 toggle the layout-tuning mode.
						int ai[] = {
								4, 4, 4, 32, 4
						};
						int ai1[] = {
								32, 32, 32, 32768, 32
						};
						if (matchCyclic(keyHistory2, keyHistoryIndex2, ai)
								&& keyDownCode == 1) {
							allLevelsUnlocked = !allLevelsUnlocked;
							isFocusable = true;
						}
						if (matchCyclic(keyHistory2, keyHistoryIndex2, ai1)) {
							hasRepeat = !hasRepeat;
							isFocusable = true;
							isDirty = hasRepeat;
						}
						keyHistoryIndex2++;
					}
					if (inputTriggered && hasRepeat
							&& (inputX != 0 || inputY != 0 || inputFire != 0)) {
						// Tuning mode: directions resize the area by one pixel; fire restores the
						// configured size.
						textWidth += inputX;
						textHeight += inputY;
						if (inputFire != 0) {
							textWidth = canvasWidth;
							textHeight = canvasHeight;
						}
						layoutBoard(textWidth, textHeight);
						isFocusable = true;
						paintBackground(screenGraphics, isFocusable);
					}
					// The deadline from mapRimKey clears all pending bits.
					if (le2.keyRepeatUntil != 0L
							&& le2.keyRepeatUntil < System.currentTimeMillis()) {
						GameCanvas2.pendingCommands = 0;
						le2.keyRepeatUntil = 0L;
					}
				}
				// Tracks cycle from 1 to 5 with the level: level 1 plays 3 and level 4 plays 1.
				// Levels where isTutorialLevel holds use 1, and isEndlessLevel levels use 3.
				int track = (currentLevel + 1) % 5 + 1;
				// Tutorials use track 1 and endless levels track 3.
				if (isTutorialLevel(currentLevel)) {
					track = 1;
				}
				if (isEndlessLevel(currentLevel)) {
					track = 3;
				}
				// A track change restarts the music through hasPointer.
				if (musicTrack != track) {
					hasPointer = true;
				}
				musicTrack = track;
				if (hasPointer) {
					stopMusic();
				}
				// Music plays only with bit 0x200 and outside the load, clear and pause states.
				if ((optionBits & 0x200) != 0 && keyDownCode != 0
						&& keyDownCode != -1 && keyDownCode != 3 && keyDownCode3 != 3) {
					try {
						if (musicTrack != lastMusicTrack) {
							stopMusic();
						}
						// The player is created on demand from /<track>.mid.
						if (musicPlayer == null) {
							InputStream resourceAsStream;
							(musicPlayer = Manager
									.createPlayer(
											resourceAsStream = resourceClass
													.getResourceAsStream(new StringBuffer()
															.append("/")
															.append(musicTrack)
															.append(".mid")
															.toString()),
											"audio/midi")).realize();
							musicPlayer.prefetch();
						}
						// A player that dropped back to REALIZED is
						// prefetched again before start.
						if (musicPlayer.getState() != Player.STARTED) {
							if (musicPlayer.getState() == Player.REALIZED) {
								musicPlayer.prefetch();
							}
							musicPlayer.start();
						}
					} catch (Exception ignored) {
					}
					lastMusicTrack = musicTrack;
				}
				hasPointer = false;
				timeStamp = l;
				// fps is the frame count over the last second; the first second is not used.
				if (l - elapsedTime >= 1000L) {
					if (elapsedTime != 0L) {
						fps = pauseCount;
					}
					pauseCount = 0;
					elapsedTime = timeStamp;
					secondsCounter++;
				}
				pauseCount++;
				// State 4 saves and ends the loop.
				if (keyDownCode == 4) {
					savePrefs();
					isShuttingDown = true;
				}
				// serviceRepaints makes the paint happen before touch handling below.
				GameCanvas2.displayedCanvas.repaint();
				GameCanvas2.displayedCanvas.serviceRepaints();
				// Touch runs after paint so hit rects match what was drawn.
				if (!orientationChanging) {
					handleInput();
					updateSelection();
				}
				// Holding the pointer without hitting anything sets pressedId to -1, so dragging
				// onto a button does not press it.
				if (!isPointerDown) {
					pressedId = 0;
				} else if (pressedId == 0) {
					pressedId = -1;
				}
				keyCount = 0;
				eventCount = 0;
				// Waits 10 ms per frame; continue skips the 150 ms paused wait.
				try {
					synchronized (this) {
						wait(10L);
						continue;
					}
				} catch (InterruptedException e1) {
					continue;
				}
			}
			try {
				synchronized (this) {
					wait(150L);
				}
			} catch (InterruptedException e1) {
			}
		}
		// After the loop ends, the MIDlet is destroyed.
		midlet.destroyApp(false);
		midlet.quit();
	}

	/**
	 * Hiding the canvas pauses the game.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Clearing isPaused restarts the frame loop, and resumePending makes it show the pause screen
	 * first.
	 */
	public final void showNotify() {
		synchronized (getClass()) {
			isPaused = false;
		}
		resumePending = true;
	}

	/**
	 * Steps the player down: stop, deallocate, close. Each test re-reads the state, so a started
	 * player goes through all three; errors are ignored and the player is dropped.
	 */
	private static void stopMusic() {
		try {
			if (musicPlayer != null) {
				if (musicPlayer.getState() == Player.STARTED) {
					musicPlayer.stop();
				}
				if (musicPlayer.getState() == Player.PREFETCHED) {
					musicPlayer.deallocate();
				}
				if (musicPlayer.getState() == Player.REALIZED
						|| musicPlayer.getState() == Player.UNREALIZED) {
					musicPlayer.close();
				}
			}
		} catch (Exception ignored) {
		}
		musicPlayer = null;
	}
}
