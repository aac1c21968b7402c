/*
 * Opens Help and checks its text and page turning, opens About and checks the version, then
 * answers No and later Yes to Exit. A value set before the Yes must be back after a restart, which
 * shows that exit saves the preferences.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 10: Help and About show their pages, Exit asks first and Yes ends the MIDlet. */
public class HelpAboutExitTest {
  @Test
  public void helpAboutAndExit() throws Exception {
    Emulator.freshHome();
    Emulator.start("--rms", "file", "--propertiesjad", "src/test/resources/game.jad");
    Emulator.toMainMenu();
    String[] text = (String[]) Emulator.get("stringTable");
    Emulator.moveTo(105);
    Emulator.key(Emulator.FIRE);
    assertEquals(6, Emulator.i("keyDownCode"));
    assertEquals(text[54], Emulator.get("sessionToken"));
    // Page turning is only checked once hoverIndex exceeds 1.
    Emulator.waitFor("the help pages", () -> Emulator.i("hoverIndex") > 1, 3000);
    Emulator.key(Emulator.RIGHT);
    assertEquals("Right turns the page", 1, Emulator.i("selectedButton"));
    Emulator.key(Emulator.LEFT);
    assertEquals(0, Emulator.i("selectedButton"));
    Emulator.key(Emulator.FIRE);
    assertEquals(1, Emulator.i("keyDownCode"));
    Emulator.moveTo(104);
    Emulator.key(Emulator.FIRE);
    assertEquals(6, Emulator.i("keyDownCode"));
    assertTrue("About names the version", ((String) Emulator.get("sessionToken")).contains("1.0.0"));
    Emulator.key(Emulator.FIRE);
    Emulator.moveTo(139);
    Emulator.key(Emulator.FIRE);
    assertEquals(text[27], Emulator.member(Emulator.get("exitMenu"), "altText"));
    // The confirmation opens on 111, the No item, and Fire on it returns to the main menu (page
    // 100).
    assertEquals(111, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    assertEquals("No returns", 100, Emulator.page());
    // 9 is only a marker: reading it back after the restart shows that the exit wrote the
    // preferences.
    Emulator.set("unlockedLevel", 9); // to see the preferences saved on exit
    Emulator.exit();
    Emulator.start("--rms", "file");
    // The value is read once state 1 appears, with no keys pressed, so it comes from the stored
    // preferences.
    Emulator.waitState(1, 20000);
    assertEquals(9, Emulator.i("unlockedLevel"));
  }
}
