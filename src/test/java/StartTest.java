/*
 * Follows a fresh start through the language page, the sound prompt and the splashes to the main
 * menu. There it checks cursor movement, wrap-around, key repeat and entering and leaving a
 * submenu. It also calls the game's private line reader by reflection to check multi-byte UTF-8
 * decoding.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** Issue 3: the start-up pages up to the main menu, and moving around the menus. */
public class StartTest {
  @Test
  public void startsThroughLanguageSoundAndSplashesToTheMainMenu() throws Exception {
    Emulator.start();
    Emulator.waitState(1, 20000);
    // Index 1 of the loaded string table must be the English main menu title.
    assertEquals("Main menu title loaded from en.lng", "Main menu", ((String[]) Emulator.get("stringTable"))[1]);
    settingsLinesDecodeMultiByteCharacters();
    assertSame("language page", Emulator.get("languageMenu"), Emulator.get("rootMenu"));
    Emulator.key(Emulator.FIRE);
    assertSame("sound prompt", Emulator.get("soundMenu"), Emulator.get("rootMenu"));
    assertEquals("No is the default answer", 201, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    // Answering No moves to the splashes, state -2, before the menu (state 1) appears.
    assertEquals("splashes", -2, Emulator.i("keyDownCode"));
    Emulator.waitFor("the main menu", () -> Emulator.i("keyDownCode") == 1, 10000);
    assertEquals(100, Emulator.page());
    // Continue is hidden with no game, so the cursor starts on New game (102).
    assertEquals("Continue is hidden without a game", 102, Emulator.selected());
    // Index 2 of a hit rectangle is read as its width, which is nonzero only if the menu text was
    // measured.
    assertTrue("menu text is measured without a convtable", ((int[][]) Emulator.get("hitRects"))[17][2] > 0);
    Emulator.key(Emulator.DOWN);
    assertEquals(202, Emulator.selected());
    Emulator.key(Emulator.UP);
    Emulator.key(Emulator.UP);
    assertEquals("the cursor wraps to the last item", 139, Emulator.selected());
    Emulator.hold(Emulator.DOWN, 900);
    int id = Emulator.selected();
    // Holding Down for 900 ms must move past both the last item and the first two, so the key
    // repeated.
    assertTrue("a held key repeats: " + id, id != 139 && id != 102 && id != 202);
    Emulator.moveTo(202);
    Emulator.key(Emulator.FIRE);
    assertEquals("Fire opens Levels", 202, Emulator.page());
    Emulator.key(Emulator.BACK);
    assertEquals("Back returns", 100, Emulator.page());
  }

  /** The settings reader keeps two- and three-byte UTF-8 characters. */
  private static void settingsLinesDecodeMultiByteCharacters() throws Exception {
    // readLines is static and takes a stream and an int, so it is invoked with a null target.
    Method read = Emulator.game("GameCanvas").getDeclaredMethod("readLines", DataInputStream.class, int.class);
    read.setAccessible(true);
    // 'A', then C3 A9 (a two-byte é), then E2 82 AC (a three-byte €), then 10 to end the line,
    // which must read back as one line.
    byte[] text = {'A', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC, 10};
    assertEquals("[A\u00e9\u20ac]", read.invoke(null, new DataInputStream(new ByteArrayInputStream(text)), 0).toString());
  }
}
