/*
 * Answers Yes at the start-up sound prompt, turns music off in the options, and checks the music
 * player goes away. It then turns both graphics options off, and after a restart finds them still
 * off, until Reset brings back the defaults and locks the levels again. The checks read option
 * bits rather than menu text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 9: the sound prompt and the options set music and graphics, are saved, and reset. */
public class OptionsTest {
  /**
   * Bit 0x200 tracks music, and 0x1040 covers the two graphics options checked together.
   */
  static int bits() throws Exception { return Emulator.i("optionBits"); }

  @Test
  public void optionsAreSavedAndResetRestoresTheDefaults() throws Exception {
    Emulator.freshHome();
    Emulator.start("--rms", "file");
    // toMainMenu is not used because it answers No at the sound prompt; here Up picks Yes (200).
    Emulator.waitState(1, 20000);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.UP); // Yes to music
    assertEquals(200, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    assertEquals("music on", 0x200, bits() & 0x200);
    Emulator.waitFor("the main menu", () -> Emulator.i("keyDownCode") == 1, 10000);
    // The player is created only after the menu appears, so this waits rather than asserting at
    // once.
    Emulator.waitFor("a music player", () -> Emulator.get("musicPlayer") != null, 3000);
    // Options (103), then 132, then 114 turn music off.
    Emulator.moveTo(103);
    Emulator.key(Emulator.FIRE);
    Emulator.moveTo(132);
    Emulator.key(Emulator.FIRE);
    Emulator.moveTo(114);
    Emulator.key(Emulator.FIRE);
    assertEquals("music off", 0, bits() & 0x200);
    Emulator.waitFor("the player stopped", () -> Emulator.get("musicPlayer") == null, 3000);
    Emulator.key(Emulator.BACK);
    // Back leaves the music page, and Down from there selects Graphics.
    Emulator.key(Emulator.DOWN); // Graphics
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE); // background off
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE); // stars off
    assertEquals("both graphics options off", 0, bits() & 0x1040);
    Emulator.key(Emulator.BACK);
    Emulator.key(Emulator.BACK);
    Emulator.exit();

    Emulator.start("--rms", "file");
    Emulator.toMainMenu();
    assertEquals("graphics options kept", 0, bits() & 0x1040);
    Emulator.moveTo(103);
    Emulator.key(Emulator.FIRE);
    // Up from the first item moves the cursor to the last one.
    Emulator.key(Emulator.UP); // Reset, the last item
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.UP);
    // The reset confirmation opens on another item; Up reaches 115, which confirms.
    assertEquals(115, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    assertEquals("defaults back", 0x1040, bits() & 0x1040);
    assertEquals("levels locked again", -1, Emulator.i("unlockedLevel"));
  }
}
