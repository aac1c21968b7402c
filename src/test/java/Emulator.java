import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host, presses keys as a player does,
 * and reads the game's static fields through the MIDlet's own class loader.
 */
final class Emulator {
  static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SELECT = -6, BACK = -7;
  /** The class loader of the last MIDlet started, still readable once that MIDlet has ended. */
  private static ClassLoader loader;

  /** Starts GameMIDlet with MicroEmulator's arguments (e.g. --rms file, --propertiesjad x). */
  static void start(String... args) throws Exception {
    String[] all = new String[args.length + 1];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = "GameMIDlet";
    Headless.main(all);
    waitFor("a canvas", () -> MIDletBridge.getCurrentMIDlet() != null && display() != null
        && display().getCurrent() != null, 20000);
    loader = midlet().getClass().getClassLoader();
  }

  /** From a fresh start: English, no music, past the splashes to the main menu. */
  static void toMainMenu() throws Exception {
    waitState(1, 20000);
    key(FIRE);
    key(FIRE);
    waitFor("the main menu", () -> i("keyDownCode") == 1 && page() == 100, 20000);
  }

  /** A record store kept in files under a new home folder, for starts that must remember. */
  static void freshHome() throws Exception {
    System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
  }

  /** Main menu, Exit, Yes: the preferences are saved and the MIDlet ends. */
  static void exit() throws Exception {
    MIDlet game = midlet();
    moveTo(139);
    key(FIRE);
    key(UP);
    key(FIRE);
    if (midlet() == game) skipNameEntry();
    waitFor("the MIDlet to end", () -> midlet() != game, 10000);
  }

  /** A high score opens the name entry: Fire takes the name, Fire again leaves the table. */
  static void skipNameEntry() throws Exception {
    if (i("keyDownCode") == 9) { key(FIRE); key(FIRE); }
  }

  /** The key sequence Left, Left, Left, Right, Left on the menus unlocks every level. */
  static void unlockAll() throws Exception {
    for (int k : new int[] {LEFT, LEFT, LEFT, RIGHT, LEFT}) key(k);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

  static Class<?> game(String name) throws Exception {
    return Class.forName(name, true, loader);
  }

  private static Field field(String name) throws Exception {
    for (Class<?> c = game("GameCanvas2"); c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name)) { f.setAccessible(true); return f; }
    throw new NoSuchFieldException(name);
  }

  static Object get(String name) throws Exception { return field(name).get(null); }

  static int i(String name) throws Exception { return ((Number) get(name)).intValue(); }

  static void set(String name, Object value) throws Exception { field(name).set(null, value); }

  /** The menu page shown now, as the id of its root item. */
  static int page() throws Exception {
    return (Integer) member(member(get("rootMenu"), "menu"), "itemId");
  }

  /** The id of the item under the cursor. */
  static int selected() throws Exception {
    Object root = get("rootMenu");
    return (Integer) root.getClass().getMethod("selectedId").invoke(root);
  }

  /** Moves the cursor down to the item with this id. */
  static void moveTo(int id) throws Exception {
    for (int n = 0; selected() != id; n++) {
      if (n > 60) throw new AssertionError("no item " + id + " on page " + page());
      key(DOWN);
    }
  }

  /** Flags of the item with this id (64 = disabled). */
  static int flags(Object menu, int id) throws Exception {
    for (Object c = member(menu, "firstChild"); c != null; c = member(c, "nextSibling"))
      if ((Integer) member(c, "itemId") == id) return (Integer) member(c, "flags");
    throw new AssertionError("no item " + id);
  }

  /** A field of one of the game's objects (a MenuItem, say). */
  static Object member(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Mean x (16.16 cells) of the bodies of the falling piece. */
  static long pieceX() throws Exception { return piece("startX"); }

  /** Mean of one coordinate (startX or startY) of the bodies of the falling piece. */
  static long piece(String coordinate) throws Exception {
    long sum = 0, n = 0;
    int group = i("pieceId");
    for (Object b = get("firstBox"); b != null; b = member(b, "parent"))
      if ((Integer) member(b, "layer") == group) { sum += (Long) member(b, coordinate); n++; }
    return n == 0 ? 0 : sum / n;
  }

  /** Holds a key down for the given time. */
  static void hold(int code, long millis) throws Exception {
    display().keyPressed(code);
    Thread.sleep(millis);
    display().keyReleased(code);
    Thread.sleep(100);
  }

  /** Presses and releases a key, each held for two frames of the game (at most a second). */
  static void key(int code) throws Exception {
    DisplayAccess display = display();
    display.keyPressed(code);
    frames(2);
    display.keyReleased(code);
    frames(2);
  }

  /** On the mode page: waits for the page to stop sliding, which drops keys, then presses. */
  static void sideways(int code) throws Exception {
    waitFor("the page to stop sliding", () -> !(Boolean) get("isActive"), 5000);
    key(code);
  }

  private static void frames(int n) throws Exception {
    MIDlet game = midlet();
    long end = System.currentTimeMillis() + 1000;
    for (long t = -1; n >= 0 && System.currentTimeMillis() < end; Thread.sleep(5)) {
      if (midlet() != game) return;
      long now = (Long) get("timeStamp");
      if (now != t) { t = now; n--; }
    }
  }

  interface Check { boolean ok() throws Exception; }

  static void waitFor(String what, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  /** New game, campaign, Back at the tutorial's first intro: level 1 in play. */
  static void startCampaignAtLevel1() throws Exception {
    key(FIRE);
    campaignFromModePage();
  }

  /** Campaign on the mode page, Back at the tutorial's first intro: level 1 in play. */
  static void campaignFromModePage() throws Exception {
    key(FIRE);
    waitFor("the tutorial intro", () -> i("keyDownCode") == 7 && i("currentLevel") == 52, 20000);
    key(BACK);
    waitFor("level 1's intro", () -> i("keyDownCode") == 7 && i("currentLevel") == 1, 20000);
    key(FIRE);
    waitState(2, 5000);
  }

  static void waitState(int state, long millis) throws Exception {
    waitFor("state " + state, () -> i("keyDownCode") == state, millis);
  }
}
