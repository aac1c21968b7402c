/*
 * Provides an abstract LCDUI canvas whose static fields hold the shared game state, plus static
 * helpers that other code calls without an instance. Text settings flow from loadProperties into
 * the settings table and back out through the get*Property readers, which fall back from a
 * "section:key" name to the bare key. Binary resources are read from resourceBytes through the
 * shared readPosition cursor, so skipSections or readSectionOffset must place the cursor first,
 * and the read* calls must then follow the data's order. buildMenus assembles the menu tree from
 * stringTable, menuItems and menuLabels, which must be filled beforehand, and commandAction turns
 * the OK and back commands into bits in pendingCommands.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Being abstract, concrete subclasses must supply Canvas painting and the Runnable body; this
 * class contributes command handling and the static helpers below.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static boolean musicEnabled;
	static boolean wasPaused;
	static boolean isGameOver;
	static boolean isPaused;
	private static Random random;
	/**
	 * Holds every key=value pair read by loadProperties; keys inside a section are stored as
	 * "section:key", and a later duplicate replaces the earlier value.
	 */
	private static Hashtable<String, String> settings;
	static MenuItem switchLevelMenu;
	static MenuItem confirmReturnMenu;
	static GameMIDlet midlet;
	static Canvas displayedCanvas;
	/**
	 * Volatile so that a write made on one thread is seen by another thread that polls the flag.
	 */
	static volatile boolean stopRequested;
	/**
	 * Bit set filled by commandAction: 8192 for okCommand, 16384 for backCommand.
	 */
	static int pendingCommands;
	static int pendingCommands2;
	static Command okCommand;
	static Command backCommand;
	static int fontSprite;
	static int fontLineHeight;
	static int fontCharWidth;
	static int fontBaseline;
	static String fontCharset;
	static String fontCharWidths;
	static String fontConvTable;
	static Class resourceClass;
	static int cellSize;
	static SpriteSheet[] sprites;
	static int frameCounter;
	static int gridLeft;
	static int gridTop;
	static int gridWidth;
	static int gridHeight;
	static Hashtable imageCache;
	/**
	 * Name lists of this kind can be passed to parseIntArray, which turns a matching entry into
	 * 8192 plus its index; with alignmentNames, "center" becomes 8193 and "bottom" 8197.
	 */
	static String[] fillModeNames;
	static String[] frameTypeNames;
	public static String[] alignmentNames;
	/**
	 * the resource contents to parse
	 */
	static byte[] resourceBytes;
	/**
	 * byte position for the reading procedure
	 */
	static int readPosition;
	static int resourceCount;
	static int layoutMode;
	static String[] stringTable;
	static int defaultOptionBits;
	static int optionBits;
	static int longPressDelay;
	static long repeatDelay;
	static int menuIndex;
	static String pageTitle;
	static String pageUrl;
	static long lastUpdateTime;
	static int selectedIndex;
	static int scrollOffset;
	static int moveDelay;
	static int comboDelay;
	static int columnCount;
	static int rowCount;
	static int hoverIndex;
	static int focusIndex;
	static String lastMessage;
	static long startTime;
	static long elapsedTime;
	static int pauseCount;
	static long lastKeyTime;
	static long totalTime;
	static long bestTime;
	static int keyDownCode;
	static int keyUpCode;
	static int keyRepeatCode;
	static boolean isMuted;
	static boolean playingTutorial;
	static long frameDelay;
	static boolean isVisible;
	static boolean isDirty;
	static boolean wrapEnabled;
	static boolean isSelecting;
	static long idleTime;
	static boolean isDragging;
	static boolean isBlinking;
	static boolean isConnected;
	static boolean isActive;
	static long spawnTime;
	static long dropInterval;
	static long dropTimer;
	static long lockedRow;
	static long moveTimer;
	static long rotateTimer;
	static long fadeDuration;
	static long flashDuration;
	static long fadeTimer;
	static long animDuration;
	static boolean isPlayingSound;
	static long soundTimer;
	static String languageCode;
	static Vector menuItems;
	static Vector menuLabels;
	static String userName;
	static String serverUrl;
	static String sessionToken;
	static String deviceId;
	static Vector highScores;
	static String nickName;
	static String versionName;
	static boolean hasBackground;
	static boolean hasSound;
	static boolean isPortrait;
	static boolean isFullscreen;
	static boolean isInitialized;
	static long lastSaveTime;
	static int leftKey;
	static int rightKey;
	static int upKey;
	static int boardRows;
	static int boardColumns;
	static int softKeyLeft;
	static int softKeyRight;
	static int selectedKey;
	static int[][] indicators;
	static String[] indicatorText;
	static int[] indicatorValue;
	static int[] keyValues;
	static int hoveredKey;
	static int keyMode;
	static int keyState;
	static final String[] shortcutCodes;
	static Vector pendingEvents;
	static Vector eventQueue;
	static Vector animations;
	static int previousScreen2;
	static int currentLevel;
	static int currentScore;
	static int transitionState;
	static int cursorPhase;
	static int turnCount;
	static int moveCount;
	static int bombCount;
	static int dynamiteCount;
	static int comboCount;
	static int startLevel;
	static int maxScore;
	static long lastTime;
	static long pausedTime;
	static long pauseStart;
	static boolean isNewGame;
	static Vector pieces;
	static Vector nextPieces;
	static Vector holdPieces;
	static int rowsScored;
	static int tetrisCount;
	static int comboLevel;
	static int lastCombo;
	static long moveTimer2;
	static String statusText;
	static String infoText;
	static String promptText;
	static int fontSize;
	static int fontStyle;
	static int fontFace;
	static int textAlign;
	static int saveVersion3;
	static int transparentColor;
	static int clipX;
	static int clipY;
	static boolean isTouch;
	static boolean isSmallScreen;
	static boolean isColor;
	static boolean hasTouchEvents;
	static boolean hasPointer;
	static boolean hasRepeat;
	static boolean hasFocus;
	static boolean hasSavedGame;
	static int finalLevel;
	static int firstTutorialLevel;
	static private int tutorialLevelCount;
	static String lastError;
	static int[] buffer;
	static int bufferIndex;
	static boolean isDrawing;
	static boolean needsRedraw;
	static Graphics screenGraphics;
	static Graphics bufferGraphics;
	static Graphics offscreenGraphics;
	static int offsetX;
	static int offsetY;
	static int scrollX;
	static int scrollY;
	static int maxScroll;
	static int panelX;
	static int panelY;
	static int panelWidth;
	static long lastDrawTime;
	static Image backgroundImage;
	static Image tileImage;
	static long soundTimer2;
	static int loadingStep;
	static int splashCount;
	static boolean isLoaded;
	static int titleWidth;
	static int titleHeight;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int itemHeight;
	static int itemSpacing;
	static int selectedRow;
	static int columns;
	static int softKeyHeight;
	static int softKeyY;
	static int scrollbarWidth;
	static int scrollbarHeight;
	static int scrollThumbY;
	static int scrollThumbHeight;
	static int markerX;
	static int markerY;
	static int cursorWidth;
	static int cursorHeight;
	static int cursorAnimStep;
	static int cursorAnimMax;
	static int textX;
	static int textY;
	static int textWidth;
	static int textHeight;
	static int fadeStep;
	static int fadeAlpha;
	static int hintX;
	static int hintY;
	static int[] popupLayout;
	static int[] menuLayout;
	static int[] rowOffsets;
	static int frameX;
	static int frameY;
	static int holdX;
	static int holdY;
	static int nextX;
	static int nextY;
	static int scoreX;
	static int scoreY;
	static boolean isDemo;
	static boolean compactLayout;
	static int tutorialStep;
	static int blinkPhase;
	static int lastKey;
	static int lastAction;
	static int dropMs;
	static int lockMs;
	static int bgAlpha;
	static int shakeX;
	static int dragGroup;
	static int shakeTimer;
	static boolean isFocusable;
	static int selectedButton;
	static int hoverButton;
	static int[] buttonX;
	static int[] buttonY;
	static int[] buttonWidths;
	static MenuItem rootMenu;
	static MenuItem gameMenu;
	static MenuItem levelMenu;
	static MenuItem soundMenu;
	static MenuItem languageMenu;
	static MenuItem exitMenu;
	static MenuItem newGameMenu;
	static MenuItem buyMenu;
	static int selectedLevel;
	static int pageIndex;
	static int[] highScoreValues;
	static String[] highScoreNames;
	static int[] levelStartScores;
	static int upperOptionBits;
	public static long topBodyY;
	static boolean hasLeaderboard;
	static int defaultUpperOptionBits;
	static long accumulatedTime;
	static long fallAcceleration;
	static long gravityX;
	static long sessionEnd;
	static long frameStart;
	static long frameEnd;
	static int minX;
	static int minY;
	static int maxX;
	static int maxY;
	static Box firstBox;
	static Edge firstEdge;
	static int retryCount;
	static int lastRetryTime;
	static private volatile Thread gameThread;
	static int[] starTile;
	static int[] starX;
	static int[] starY;
	static int[] starFlags;
	static long frameCounterOffset;
	static int queueSize;
	static int queueHead;
	static String returnUrl;
	static String continueUrl;
	static int returnState;
	static int maxMemory;
	static int sentBytes;
	static int receivedBytes;
	static int errorCount;
	static int retries;
	static int timeoutCount;
	static int skippedFrames;
	static boolean isPointerDown;
	static int saveVersion;
	static int pointerY;
	static int pointerX;
	static int[][] hitRects;
	static boolean isReady;
	static boolean isPendingRestart;
	static boolean isShuttingDown;
	static String deviceModel;

	static {
		GameCanvas.soundEnabled=false;
		GameCanvas.vibrationEnabled=false;
		GameCanvas.musicEnabled=false;
		GameCanvas.wasPaused=false;
		GameCanvas.isGameOver=false;
		// In this group of flags only isPaused starts true, so the game begins paused.
		GameCanvas.isPaused=true;
		GameCanvas.random=new Random();
		GameCanvas.settings=new Hashtable<String, String>();
		GameCanvas.stopRequested=false;
		GameCanvas.fontSprite=0;
		GameCanvas.cellSize=64;
		GameCanvas.frameCounter=0;
		GameCanvas.imageCache=new Hashtable();
		GameCanvas.fillModeNames=new String[] { "solid", "hgrad", "vgrad" };
		GameCanvas.frameTypeNames=new String[] { "aframe", "frame", "tile", "splash", "panel" };
		GameCanvas.alignmentNames=new String[] { "left", "center", "right", "top", "middle", "bottom" };
		new StringTable();
		GameCanvas.layoutMode=0;
		GameCanvas.defaultOptionBits=15424;
		GameCanvas.optionBits=15424;
		GameCanvas.longPressDelay=5000;
		GameCanvas.repeatDelay=3000;
		GameCanvas.lastUpdateTime=0L;
		GameCanvas.selectedIndex=0;
		GameCanvas.scrollOffset=0;
		GameCanvas.moveDelay=1500;
		GameCanvas.comboDelay=1000;
		GameCanvas.columnCount=4;
		GameCanvas.rowCount=6;
		GameCanvas.hoverIndex=0;
		GameCanvas.focusIndex=0;
		GameCanvas.lastMessage="";
		GameCanvas.startTime=0L;
		GameCanvas.elapsedTime=0L;
		GameCanvas.pauseCount=0;
		GameCanvas.lastKeyTime=-1L;
		GameCanvas.totalTime=0L;
		GameCanvas.bestTime=0L;
		GameCanvas.keyDownCode=-1;
		GameCanvas.keyUpCode=-1;
		GameCanvas.keyRepeatCode=-1;
		GameCanvas.isMuted=false;
		GameCanvas.playingTutorial=false;
		GameCanvas.frameDelay=300L;
		GameCanvas.isVisible=true;
		GameCanvas.isDirty=false;
		GameCanvas.wrapEnabled=false;
		GameCanvas.isSelecting=false;
		GameCanvas.idleTime=0L;
		GameCanvas.isDragging=false;
		GameCanvas.isBlinking=false;
		GameCanvas.isConnected=false;
		GameCanvas.isActive=true;
		GameCanvas.spawnTime=0L;
		GameCanvas.dropInterval=300L;
		GameCanvas.dropTimer=0L;
		GameCanvas.lockedRow=-1L;
		GameCanvas.moveTimer=0L;
		GameCanvas.rotateTimer=0L;
		GameCanvas.fadeDuration=500L;
		GameCanvas.flashDuration=250L;
		GameCanvas.fadeTimer=0L;
		GameCanvas.animDuration=500L;
		GameCanvas.isPlayingSound=false;
		GameCanvas.soundTimer=0L;
		GameCanvas.languageCode="en";
		GameCanvas.menuItems=new Vector();
		GameCanvas.menuLabels=new Vector();
		GameCanvas.serverUrl=null;
		GameCanvas.sessionToken="";
		GameCanvas.deviceId="";
		GameCanvas.highScores=new Vector();
		new Vector();
		GameCanvas.nickName="";
		GameCanvas.versionName="";
		GameCanvas.hasBackground=true;
		GameCanvas.hasSound=true;
		GameCanvas.isPortrait=false;
		GameCanvas.isFullscreen=false;
		GameCanvas.isInitialized=false;
		lastSaveTime=0L;
		GameCanvas.leftKey=0;
		GameCanvas.rightKey=0;
		GameCanvas.upKey=0;
		GameCanvas.boardRows=8;
		GameCanvas.boardColumns=8;
		GameCanvas.softKeyLeft=8;
		GameCanvas.softKeyRight=8;
		GameCanvas.selectedKey=-1;
		GameCanvas.hoveredKey=-1;
		GameCanvas.keyMode=1;
		GameCanvas.keyState=0;
		shortcutCodes=new String[] { "cl", "e", "ch", "m", "p" };
		GameCanvas.pendingEvents=new Vector();
		GameCanvas.eventQueue=new Vector();
		GameCanvas.animations=new Vector();
		GameCanvas.previousScreen2=-1;
		GameCanvas.currentLevel=1;
		GameCanvas.currentScore=0;
		GameCanvas.transitionState=0;
		GameCanvas.cursorPhase=0;
		GameCanvas.turnCount=0;
		GameCanvas.moveCount=0;
		GameCanvas.bombCount=0;
		GameCanvas.dynamiteCount=0;
		GameCanvas.comboCount=0;
		GameCanvas.startLevel=50;
		GameCanvas.maxScore=1000;
		GameCanvas.lastTime=0L;
		GameCanvas.pausedTime=0L;
		GameCanvas.pauseStart=0L;
		GameCanvas.isNewGame=true;
		GameCanvas.pieces=new Vector();
		new Vector();
		GameCanvas.nextPieces=new Vector();
		GameCanvas.holdPieces=new Vector();
		GameCanvas.rowsScored=0;
		GameCanvas.tetrisCount=0;
		GameCanvas.comboLevel=0;
		GameCanvas.lastCombo=0;
		GameCanvas.moveTimer2=1000L;
		GameCanvas.promptText="";
		GameCanvas.fontSize=8;
		GameCanvas.fontStyle=0;
		GameCanvas.fontFace=0;
		GameCanvas.textAlign=0;
		GameCanvas.saveVersion3=53553694;
		GameCanvas.transparentColor=-1;
		clipX=0;
		clipY=0;
		GameCanvas.isTouch=false;
		GameCanvas.isSmallScreen=true;
		GameCanvas.isColor=true;
		GameCanvas.hasTouchEvents=false;
		GameCanvas.hasPointer=false;
		GameCanvas.hasRepeat=false;
		GameCanvas.hasFocus=false;
		GameCanvas.hasSavedGame=false;
		// finalLevel is the last numbered entry that buildMenus puts in the level menu, tutorial
		// levels start right after it at 52, and levelStartScores below has the same count of 51
		// slots.
		GameCanvas.finalLevel=51;
		GameCanvas.firstTutorialLevel=52;
		GameCanvas.tutorialLevelCount=6;
		GameCanvas.lastError=null;
		GameCanvas.buffer=new int[16];
		bufferIndex=0;
		GameCanvas.isDrawing=false;
		GameCanvas.needsRedraw=false;
		GameCanvas.screenGraphics=null;
		GameCanvas.bufferGraphics=null;
		GameCanvas.offscreenGraphics=null;
		offsetX=0;
		offsetY=0;
		scrollX=0;
		scrollY=0;
		GameCanvas.maxScroll=50;
		GameCanvas.panelX=0;
		GameCanvas.panelY=0;
		GameCanvas.panelWidth=0;
		lastDrawTime=0L;
		backgroundImage=null;
		GameCanvas.soundTimer2=-1L;
		GameCanvas.loadingStep=0;
		GameCanvas.splashCount=0;
		GameCanvas.isLoaded=false;
		GameCanvas.itemSpacing=0;
		GameCanvas.selectedRow=0;
		GameCanvas.columns=1;
		GameCanvas.fadeStep=0;
		GameCanvas.fadeAlpha=0;
		GameCanvas.isDemo=false;
		GameCanvas.compactLayout=false;
		GameCanvas.lastKey=-1;
		GameCanvas.lastAction=-1;
		GameCanvas.dropMs=50;
		GameCanvas.lockMs=35;
		GameCanvas.bgAlpha=256;
		GameCanvas.shakeX=0;
		GameCanvas.dragGroup=0;
		GameCanvas.shakeTimer=0;
		GameCanvas.isFocusable=true;
		GameCanvas.selectedButton=-1;
		GameCanvas.hoverButton=0;
		GameCanvas.buttonY=new int[14];
		GameCanvas.buttonWidths=new int[4];
		GameCanvas.rootMenu=null;
		GameCanvas.selectedLevel=-1;
		GameCanvas.pageIndex=0;
		GameCanvas.highScoreValues=new int[15];
		GameCanvas.highScoreNames=new String[15];
		GameCanvas.levelStartScores=new int[51];
		GameCanvas.upperOptionBits=281935872;
		GameCanvas.hasLeaderboard=false;
		GameCanvas.defaultUpperOptionBits=15424;
		minY=0;
		firstBox=null;
		GameCanvas.firstEdge=null;
		GameCanvas.retryCount=0;
		GameCanvas.lastRetryTime=0;
		GameCanvas.gameThread=null;
		GameCanvas.frameCounterOffset=0L;
		GameCanvas.queueSize=0;
		GameCanvas.queueHead=0;
		GameCanvas.returnUrl=null;
		GameCanvas.continueUrl=null;
		GameCanvas.returnState=1;
		GameCanvas.maxMemory=4096;
		GameCanvas.sentBytes=0;
		GameCanvas.receivedBytes=0;
		GameCanvas.errorCount=0;
		GameCanvas.retries=0;
		GameCanvas.timeoutCount=0;
		GameCanvas.skippedFrames=0;
		GameCanvas.isPointerDown=false;
		GameCanvas.saveVersion=0;
		GameCanvas.pointerY=0;
		GameCanvas.isReady=false;
		GameCanvas.isPendingRestart=false;
		GameCanvas.isShuttingDown=false;
		GameCanvas.deviceModel=null;
	}

	/**
	 * Registers this canvas as its own listener so that commands attached to it arrive in
	 * commandAction.
	 */
	GameCanvas() {
		this.setCommandListener(this);
	}

	/**
	 * Cuts s at each occurrence of s2 and keeps empty pieces, so n delimiters give n+1 elements:
	 * split("a,,b", ",") gives "a", "", "b", and a string without the delimiter gives one element.
	 * A null argument gives an empty Vector instead of throwing.
	 */
	static Vector split(String s, String s2) {
		Vector<String> vt=new Vector<String>();
		if(s == null || s2 == null)return vt;
		int fromIndex=0;
		int length=s2.length();
		while(true) {
			int index=s.indexOf(s2, fromIndex);
			if(index == -1)break;
			vt.addElement(s.substring(fromIndex, index));
			// Resumes after the delimiter so its characters never appear in a piece.
			fromIndex=(index + length);
		}
		// The text after the last delimiter is added even when empty, so "a," yields "a" and "".
		vt.addElement(s.substring(fromIndex));
		return vt;
	}

	/**
	 * Replaces every occurrence of s in s3 with s2 (pattern, replacement, subject) by splitting s3
	 * on s and rejoining with s2; replace(",", ";", "a,b") gives "a;b". A null s3 splits to
	 * nothing and yields "".
	 */
	static String replace(String s, String s2, String s3) {
		Vector vt=split(s3, s);
		StringBuffer sb=new StringBuffer();
		for(int i=0; i < vt.size(); ++i) {
			// The separator goes only between pieces, so none leads or trails.
			if(i > 0) {
				sb.append(s2);
			}
			sb.append((String)vt.elementAt(i));
		}
		return sb.toString();
	}

	/**
	 * Tests whether s occurs in s2 ignoring case; the needle comes first. An empty s always
	 * matches, and a null argument throws from toLowerCase.
	 */
	static boolean containsIgnoreCase(String s, String s2) {
		return s2.toLowerCase().indexOf(s.toLowerCase()) != -1;
	}

	/**
	 * Makes nextInt non-negative by negating it and takes the remainder, so for positive n the
	 * result lies in 0..n-1; n of 0 returns 0 rather than dividing by zero.
	 */
	static int randomInt(int n) {
		if(n == 0) {
			return 0;
		}
		int nextInt;
		if((nextInt=GameCanvas.random.nextInt()) < 0) {
			nextInt=-nextInt;
		}
		return nextInt % n;
	}

	/**
	 * Parses INI-style text: "[name]" starts a section, lines beginning with ";" are skipped, and
	 * "key = value" lines are stored trimmed, with the key prefixed "name:" inside a section. For
	 * "[game]" then "speed = 3" the entry is "game:speed" to "3". Returns true when the stream
	 * held any non-empty line, even if no entry was stored.
	 */
	static boolean loadProperties(DataInputStream dataInputStream) {
		Vector<String> lines=readLines(dataInputStream, 0);
		String substring;
		String s=substring=null;
		for(int i=0; i < lines.size(); ++i) {
			String s2;
			if((s2=lines.elementAt(i)).startsWith("[")) {
				int index;
				// A "[" line with no "]" leaves the current section unchanged.
				if((index=s2.indexOf("]")) != -1) {
					substring=s2.substring(1, index).trim();
				}
			}
			else if(!s2.startsWith(";") && !s2.startsWith("[")) {
				int index;
				// Lines without "=" are ignored; only the first "=" splits, so a value may itself
				// contain "=".
				if((index=s2.indexOf("=")) == -1)continue;
				s=s2.substring(0, index).trim();
				String substring2=s2.substring(index+1).trim();
				if(substring != null) {
					s=substring + ":" + s;
				}
				GameCanvas.settings.put(s, substring2);
			}
		}
		if(!lines.isEmpty())return true;
		return false;
	}

	/**
	 * Reads the stream up to its end as lines, decoding multi-byte sequences.
	 */
	private static Vector readLines(DataInputStream dataInputStream, int n) {
		StringBuffer sb=new StringBuffer();
		Vector<String> vt=new Vector<String>();
		int i2;
		int n3;
		int n4;
		int n2;
		// Decoding state: n4 is 1 while inside a multi-byte sequence, n3 is its total length, i2
		// counts the bytes read so far and n5 accumulates the code bits.
		int n5 = (i2 = (n2 = (n3 = (n4 = 0))));
		try {
			while(true) {
				// The loop ends only when readUnsignedByte throws at the end of the stream,
				// handled by the catch below.
				int n7=dataInputStream.readUnsignedByte();
				if(n4 == 1) {
					n2=n7;
					// While n4 is 1, neither the lead byte nor the middle continuation bytes reach
					// the buffer; only the completed code point left in n7 is appended.
					if(++i2 < n3) {
						n5=(n5 << 6) + (n2 & 63);
					}
					else {
						n4=0;
						// Each byte adds six bits and the last completes the character: for C3 A9
						// the lead gives 0x03, and (0x03 << 6) + (0xA9 & 63) = 0xE9.
						n7=(n5 << 6) + (n2 & 63);
					}
				}
				else if((n7 & 128) != 0) {
					n4=1;
					i2=1;
					if((n7 & 224) == 192) {
						n3=2;
					}
					else if((n7 & 240) == 224) {
						n3=3;
					}
					else if((n7 & 248) == 240) {
						n3=4;
					}
					// The lead keeps 5, 4 or 3 bits for sequences of 2, 3 or 4 bytes.
					n5=n7 & (127 >> n3);
				}
				// CR and LF end a line; since an empty buffer is never added, CRLF pairs and blank
				// lines produce no empty entries.
				if(n7 != 10 && n7 != 13) {
					if(n4 == 0 && n7 != 4799) {
						sb.append((char)n7);
					}
					continue;
				}
				if(sb.length() <= 0) {
					continue;
				}
				vt.addElement(sb.toString());
				sb.setLength(0);
			}
		}
		catch(Exception ex) {
			// Keeps a final line that had no line break after it.
			if(sb.length() != 0) {
				vt.addElement(sb.toString());
			}
		}
		return vt;
	}

	/**
	 * Looks up the full key first; if absent and the key holds ":", retries with the part after
	 * the first ":", so "game:speed" falls back to a global "speed". Returns null when neither
	 * exists; a null key throws from Hashtable.get.
	 */
	private static String getProperty(String s) {
		String s2;
		if((s2=(String) GameCanvas.settings.get(s)) != null) {
			return s2;
		}
		int index;
		if((index=s.indexOf(":")) != -1) {
			s2=s.substring(index + 1);
			return (String) GameCanvas.settings.get(s2);
		}
		return s2;
	}

	/**
	 * Reads digits from the last character to the first, adding digit times weight and multiplying
	 * the weight by the radix only for valid digits, while other characters are skipped. "1F" in
	 * radix 16 gives 15 + 1*16 = 31, and "1 2" in radix 10 gives 12. A "-" anywhere negates the
	 * result; null or empty gives -1.
	 */
	private static int parseRadix(String s, int n) {
		if(s == null || s.length() == 0) {
			return -1;
		}
		long n3=0L;
		int n2=1;
		// Upper-casing lets lowercase hex digits match the digit table.
		String upperCase=s.toUpperCase();
		int index=upperCase.length() - 1;
		while(index >= 0) {
			int indexOf;
			if((indexOf="0123456789ABCDEF".indexOf(upperCase.charAt(index))) >= 0 && indexOf < n) {
				n3+=indexOf * n2;
				n2*=n;
			}
			--index;
		}
		if(upperCase.indexOf("-") != -1) {
			n3=-n3;
		}
		return (int)n3;
	}
	
	/**
	 * "0x" (lowercase x only) anywhere switches to hex for the text after it, so "0x1F" gives 31;
	 * otherwise the whole string is read as decimal. Null gives -1.
	 */
	static int parseInt(String s) {
		if(s == null)return -1;
		int index;
		String s2;
		if ((index = s.indexOf("0x")) != -1) {
			s2=s.substring(index + 2).trim();
			return parseRadix(s2, 16);
		}
		try {
			return parseRadix(s, 10);
		}catch(Exception ex) {
		}
		return 0;
	}

	/**
	 * A missing key reaches parseInt as null and yields -1, the same value as a stored "-1".
	 */
	static int getIntProperty(String s) {
		try {
			return parseInt(getProperty(s));
		}catch(Exception ex) {
			return -1;
		}
	}

	/**
	 * Builds "section:key", so the lookup falls back to the bare key when the section has none.
	 */
	static int getSectionIntProperty(String s, String s2) {
		return getIntProperty(s + ":" + s2);
	}

	/**
	 * A null section reads the bare key.
	 */
	static int[] getIntArrayProperty(String s, String s2, String[] array) {
		if(s != null) {
			s2=s + ":" + s2;
		}
		return parseIntArray(s2, array);
	}

	/**
	 * Each comma-separated item is trimmed and matched against array; a match becomes 8192 plus
	 * its index, anything else goes through parseInt, so with alignmentNames "left, 0x10" gives
	 * {8192, 16}. A missing key returns null, while a key with an empty value gives {-1}, since ""
	 * splits to one empty item and parseRadix returns -1 for it.
	 */
	static int[] parseIntArray(String s, String[] array) {
		Vector vectorProperty;
		int size;
		if((size=(vectorProperty=getListProperty(s)).size()) == 0) {
			return null;
		}
		int[] array2=new int[size];
		for(int i=0; i < size; ++i) {
			String substring;
			int n=-1;
			substring=((String)vectorProperty.elementAt(i)).trim();
			if(array != null) {
				for(int j=0; j < array.length; ++j) {
					// There is no break, so with duplicate names the last matching index wins.
					if(substring.equals(array[j])) {
						n=j + 8192;
					}
				}
			}
			if(n == -1) {
				array2[i] = parseInt(substring);
			}
			else {
				array2[i]=n;
			}
		}
		return array2;
	}

	/**
	 * A missing key gives an empty Vector, because split returns one for null.
	 */
	static Vector getListProperty(String s) {
		return split(getProperty(s), ",");
	}

	/**
	 * Returns null for a missing key and also for a null key, whose lookup throws inside
	 * getProperty.
	 */
	static String getStringProperty(String s) {
		try {
			return getProperty(s);
		}catch(Exception ex) {
			return null;
		}
	}

	static String getSectionProperty(String s, String s2) {
		return getStringProperty(s + ":" + s2);
	}

	static String formatIntArg(String s, int i) {
		return formatTemplate(s, new String[]{ String.valueOf(i) });
	}

	static String formatStringArg(String s, String s2) {
		return formatTemplate(s, new String[]{ s2 });
	}

	/**
	 * Rejoins the pieces that GameCanvas2.split returns for the "%s" marker, putting array[n]
	 * after piece n as long as such an argument exists; nothing follows the last piece. Surplus
	 * arguments are dropped and missing ones leave the gap empty, so for pieces "Level " and ""
	 * with {"5"} the result is "Level 5".
	 */
	static String formatTemplate(String s, String[] array) {
		Vector vectorProperty;
		int size=(vectorProperty=GameCanvas2.split(s, "%s")).size();
		String string="";
		int n=0;
		for(int j=0; j < size; ++j) {
			string+=vectorProperty.elementAt(j);
			// n equals j here; the length check avoids indexing past array.
			if(j != size - 1 && array.length >= n + 1) {
				string+=array[n];
			}
			++n;
		}
		return string;
	}

	/**
	 * Every stringTable index read here must exist (the largest is 113, read when isDemo is
	 * set), and menuLabels needs at least as many elements as menuItems, or elementAt throws.
	 */
	static void buildMenus() {
		// Used as the title of both the language and the sound menus.
		String title="\u042d\u043a\u0441\u0442\u0440\u0435\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u0442\u0440\u0438\u0441";
		MenuItem languageMenu = GameCanvas.languageMenu = new MenuItem(0, 0, 0, title);
		// One entry per element of menuItems, with ids 400, 401 and so on; labels come from
		// menuLabels at the same index.
		for (int n = 0; n < GameCanvas.menuItems.size(); ++n) {
			languageMenu.addChild(0, n + 400, 0, (String)GameCanvas.menuLabels.elementAt(n));
		}
		GameCanvas.languageMenu.setMenu(GameCanvas.languageMenu);
		(GameCanvas.soundMenu = new MenuItem(2, 0, 0, title)).altText = GameCanvas.stringTable[15];
		GameCanvas.soundMenu.addChild(0, 200, 0, GameCanvas.stringTable[16]);
		GameCanvas.soundMenu.addChild(0, 201, 0, GameCanvas.stringTable[17]);
		// cursorIndex is set to 1 here and for the exit and confirm menus below, while newGameMenu
		// and switchLevelMenu keep their default.
		GameCanvas.soundMenu.cursorIndex = 1;
		GameCanvas.soundMenu.setMenu(GameCanvas.soundMenu);
		// newGameMenu and switchLevelMenu each get two children labelled stringTable[16] and [17],
		// with ids 137/138 and 140/141; this method does not attach them to gameMenu.
		MenuItem newGameMenu = GameCanvas.newGameMenu = new MenuItem(2, 0, 0, GameCanvas.stringTable[3]);
		newGameMenu.altText = GameCanvas.stringTable[102] + "\n\n" + GameCanvas.stringTable[87];
		newGameMenu.addChild(0, 137, 0, GameCanvas.stringTable[16]);
		newGameMenu.addChild(0, 138, 0, GameCanvas.stringTable[17]);
		MenuItem switchLevelMenu = GameCanvas.switchLevelMenu = new MenuItem(2, 0, 0, GameCanvas.stringTable[58]);
		switchLevelMenu.altText = GameCanvas.stringTable[102] + "\n\n" + GameCanvas.stringTable[87];
		switchLevelMenu.addChild(0, 140, 0, GameCanvas.stringTable[16]);
		switchLevelMenu.addChild(0, 141, 0, GameCanvas.stringTable[17]);

		// Root of the main tree; each later addChild and addOption hangs under it or under one of
		// its descendants.
		GameCanvas.gameMenu = new MenuItem(0, 100, 0, GameCanvas.stringTable[1]);
		
		// The buy page is added only in a demo build (isDemo) with continueUrl set.
		if (isDemo && continueUrl != null) {
			// Added before any other gameMenu child, with children 143 and 144 and cursorIndex 0.
			GameCanvas.buyMenu = gameMenu.addOption(2, 145, 0, stringTable[111], stringTable[112]);
			GameCanvas.buyMenu.addChild(0, 143, 0, GameCanvas.stringTable[16]);
			GameCanvas.buyMenu.addChild(0, 144, 0, GameCanvas.stringTable[17]);
			GameCanvas.buyMenu.cursorIndex = 0;
		}
		
		GameCanvas.gameMenu.addChild(64, 101, 0, GameCanvas.stringTable[2]);
		// isDemo changes only the label of entry 102 (stringTable[113] instead of [3]); its three
		// children 800, 801 and 804 are the same either way.
		MenuItem menuItem = GameCanvas.isDemo ? GameCanvas.gameMenu.addChild(0, 102, 0, GameCanvas.stringTable[113]) : GameCanvas.gameMenu.addChild(0, 102, 0, GameCanvas.stringTable[3]);
		menuItem.addChild(2, 800, 0, GameCanvas.stringTable[80]);
		menuItem.addChild(0, 801, 0, GameCanvas.stringTable[81]);
		menuItem.addChild(0, 804, 0, GameCanvas.stringTable[82]);
		MenuItem levelMenu;
		(levelMenu = GameCanvas.levelMenu = GameCanvas.gameMenu.addChild(0, 202, 0, GameCanvas.stringTable[58])).addChild(32, 111, 0, GameCanvas.stringTable[12]);
		levelMenu.addChild(0, 500, 0, GameCanvas.stringTable[59]);
		// After entry 500, ids run 501 to 500 + finalLevel; with finalLevel 51 that is 501..551,
		// where 501..550 read stringTable[35] plus the number and 551 shows stringTable[84]
		// instead.
		for (int n3 = 1; n3 <= finalLevel; ++n3) {
			String titleText = GameCanvas.stringTable[35] + " " + n3;
			if (n3 == finalLevel) {
				titleText = GameCanvas.stringTable[84];
			}
			levelMenu.addChild(0, n3 + 500, 0, titleText);
		}
		GameCanvas.gameMenu.addChild(0, 123, 0, GameCanvas.stringTable[24]);
		MenuItem optionsItem = GameCanvas.gameMenu.addChild(0, 103, 0, GameCanvas.stringTable[25]);
		MenuItem controlMenu;
		// The entry built from stringTable[109] and [110] appears only when returnUrl is set.
		if (GameCanvas.returnUrl != null) {
			(controlMenu = GameCanvas.gameMenu.addOption(130, 0, 0, stringTable[109], stringTable[110])).addChild(0, 135, 0, GameCanvas.stringTable[16]);
			controlMenu.addChild(32, 0, 0, GameCanvas.stringTable[17]);
			controlMenu.cursorIndex = 1;
		}
		GameCanvas.gameMenu.addChild(0, 105, 0, GameCanvas.stringTable[6]);
		GameCanvas.gameMenu.addChild(0, 104, 0, GameCanvas.stringTable[5]);
		// controlMenu is reused: here it becomes exitMenu, with children 106 and 111.
		GameCanvas.exitMenu = controlMenu = GameCanvas.gameMenu.addOption(2, 139, 0, GameCanvas.stringTable[7], GameCanvas.stringTable[27]);
		controlMenu.addChild(0, 106, 0, GameCanvas.stringTable[16]);
		controlMenu.addChild(32, 111, 0, GameCanvas.stringTable[17]);
		controlMenu.cursorIndex = 1;
		(controlMenu = optionsItem).addChild(32, 111, 0, GameCanvas.stringTable[12]);
		MenuItem leaderboardMenu;
		leaderboardMenu=controlMenu.addChild(0, 132, 0, GameCanvas.stringTable[28]);
		MenuItem checkMenu = controlMenu.addChild(0, 0, 0, GameCanvas.stringTable[29]);
		// built but not attached to any parent
		MenuItem listMenu = new MenuItem(0, 125, 0, GameCanvas.stringTable[30]);
		MenuItem confirmMenu = controlMenu.addOption(2, 0, 0, GameCanvas.stringTable[31], GameCanvas.stringTable[32]);
		confirmMenu.addChild(1, 115, 0, GameCanvas.stringTable[16]);
		confirmMenu.addChild(32, 111, 0, GameCanvas.stringTable[17]);
		confirmMenu.cursorIndex = 1;
		listMenu.addChild(32, 111, 0, GameCanvas.stringTable[12]);
		// Uses the same 400+n id scheme as languageMenu, so both lists carry identical ids.
		for (int i = 0; i < GameCanvas.menuItems.size(); ++i) {
			listMenu.addChild(0, i + 400, 0, (String)GameCanvas.menuLabels.elementAt(i));
		}
		leaderboardMenu.addChild(32, 111, 0, GameCanvas.stringTable[12]);
		leaderboardMenu.addChild(4, 114, 512, GameCanvas.stringTable[14]);
		checkMenu.addChild(32, 111, 0, GameCanvas.stringTable[12]);
		checkMenu.addChild(4, 0, 4096, GameCanvas.stringTable[13]);
		checkMenu.addChild(4, 0, 64, GameCanvas.stringTable[47]);
		// applyMask runs only after the whole tree exists, with optionBits and upperOptionBits
		// combined, and rootMenu is assigned last.
		GameCanvas.gameMenu.setMenu(GameCanvas.gameMenu);
		GameCanvas.gameMenu.applyMask(GameCanvas.optionBits | GameCanvas.upperOptionBits);
		GameCanvas.rootMenu = GameCanvas.gameMenu;
	}

	/**
	 * Reads a count byte and then that many signed bytes (each -128..127), advancing readPosition
	 * by count+1. A count of 0 returns null, not an empty array, and a negative count throws
	 * NegativeArraySizeException.
	 */
	static int[] readByteArray() {
		int readByte;
		if((readByte=readByte()) == 0) {
			return null;
		}
		int[] array=new int[readByte];
		for(int i=0; i < readByte; ++i) {
			array[i]=readByte();
		}
		return array;
	}

	/**
	 * Same count byte, then one 2-byte value followed by count-1 single bytes: 03, 01 00, 05, 06
	 * gives {256, 5, 6} and advances 5 bytes.
	 */
	static int[] readMixedArray() {
		int readByte;
		if((readByte=readByte()) == 0) {
			return null;
		}
		int[] array=new int[readByte];
		for(int i=0; i < readByte; ++i) {
			if(i == 0) {
				array[i]=readShort();
			}
			else {
				array[i]=readByte();
			}
		}
		return array;
	}

	/**
	 * Each element takes 2 bytes, so a count c advances 1 + 2c bytes.
	 */
	static int[] readShortArray() {
		int readByte;
		if((readByte=readByte()) == 0) {
			return null;
		}
		int[] array=new int[readByte];
		for(int i=0; i < readByte; ++i) {
			array[i]=readShort();
		}
		return array;
	}

	/**
	 * Reads a big-endian 4-byte integer.
	 */
	private static int readInt32() {
		int n=0;
		for(int i=0; i < 4; ++i) {
			// The byte at offset 3-i goes to bit 8*i, so 00 00 01 02 gives 258.
			n+=(resourceBytes[readPosition + 3 - i] & 255) << (i << 3);
		}
		readPosition+=4;
		return n;
	}

	/**
	 * Reads a big-endian signed 2-byte value.
	 */
	static int readShort() {
		int n=0;
		for(int i=0; i < 2; ++i) {
			n+=(resourceBytes[readPosition + 1 - i] & 255) << (i << 3);
		}
		// FF FE first reads as 65534 and becomes -2.
		if(n > 32767) {
			n-=65536;
		}
		readPosition+=2;
		return n;
	}

	static int readByte() {
		// Java bytes are signed, so 0xFF returns -1; the post-increment advances the cursor by
		// one.
		return resourceBytes[readPosition++];
	}

	/**
	 * Skips n length-prefixed records, then the following 4-byte length.
	 */
	private static void skipRecords(int n) {
		// Each record starts with its 4-byte length and its body is stepped over unread. After n
		// records the cursor also passes the next length, landing on the body of record n counting
		// from 0.
		for(int i=0; i < n; ++i) {
			int n2=readInt32();
			readPosition+=n2;
		}
		readPosition+=4;
	}

	static void skipSections(int n) {
		// The first 4 bytes are a header, so records start at offset 4; skipSections(0) lands on
		// the body of the first record.
		readPosition=4;
		skipRecords(n);
	}

	static void readSectionOffset(int n) {
		// The header int at offset 0 becomes the start offset of a second record list, which is
		// then walked like skipSections.
		readPosition=0;
		readPosition=readInt32();
		skipRecords(n);
	}

	/**
	 * True from firstTutorialLevel to firstTutorialLevel + tutorialLevelCount - 1, which is 52 to 57 with the
	 * defaults.
	 */
	static boolean isTutorialLevel(int n) {
		if(n >= firstTutorialLevel && n < GameCanvas.firstTutorialLevel + GameCanvas.tutorialLevelCount) {
			return true;
		}
		return false;
	}

	static boolean isEndlessLevel(int keyCode) {
		// True for 58 through 85 inclusive, formed by the adjacent ranges 58..71 and 72..85.
		if((keyCode >= 72 && keyCode < 86) || (keyCode >= 58 && keyCode < 72)) {
			return true;
		}
		return false;
	}

	/**
	 * Prepends one zero for each bound 10, 100, ... (j-1 bounds in all) that i is below, so
	 * padNumber(7, 3) gives "007" and padNumber(42, 3) "042", while a value with at least j
	 * digits, or j of 1 or less, gets no zeros.
	 */
	static String padNumber(int i, int j) {
		String string="";
		int k= 10;
		for(int n=0; n < j - 1; ++n) {
			if(i < k) {
				string+="0";
			}
			k*=10;
		}
		return string + String.valueOf(i);
	}

	/**
	 * Converts milliseconds to "MM:SS": 125000 gives minutes 2 and seconds 5, shown "02:05".
	 * Minutes are taken mod 100, so 6000000 ms (100 minutes) shows "00:00".
	 */
	static String formatTime(long longValue) {
		String string2;
		String string=(string2=String.valueOf(longValue / 1000L / 60L % 100L));
		if(string.length() == 1) {
			string="0" + string;
		}
		string2=String.valueOf(longValue / 1000L % 60L);
		if(string2.length() == 1) {
			string2="0" + string2;
		}
		return string+":"+string2;
	}

	/**
	 * Records the command as a bit with |= so bits already pending stay set; this method never
	 * clears them, and any other command is ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(command == GameCanvas.okCommand) {
			GameCanvas.pendingCommands|=8192;
		}
		else if(command == GameCanvas.backCommand) {
			GameCanvas.pendingCommands|=16384;
		}
	}
}
