/*
 * Checks that reaching level 2 opens it in the level list while level 3 stays disabled, and that
 * picking an open level mid-game asks first. Yes restarts that level with a zero score. After exit
 * and restart the opened level is still open, and the unlock sequence then enables levels 1 to 51.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 8: levels open as they are reached, stay open after a restart, and the key sequence opens all. */
public class LevelsTest {
  @Test
  public void reachedLevelsOpenAndStayOpen() throws Exception {
    Emulator.freshHome();
    Emulator.start("--rms", "file");
    Emulator.toMainMenu();
    Emulator.startCampaignAtLevel1();
    Emulator.waitFor("level 2's intro", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 2, 120000);
    // Fire leaves the intro for play, and Select opens the in-game menu where the level list is
    // reached.
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.SELECT);
    Emulator.moveTo(202);
    Emulator.key(Emulator.FIRE);
    Object list = Emulator.get("levelMenu");
    // Flags 0 mean open and 64 disabled, read from the list's children without selecting them.
    assertEquals("level 2 open", 0, Emulator.flags(list, 502));
    assertEquals("level 3 locked", 64, Emulator.flags(list, 503));
    Emulator.moveTo(502);
    Emulator.key(Emulator.FIRE);
    assertSame("switch level? page", Emulator.get("switchLevelMenu"), Emulator.member(Emulator.get("rootMenu"), "menu"));
    // The confirmation opens on 141, and Fire on it returns to the list (page 202).
    assertEquals(141, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    assertEquals("No returns to the list", 202, Emulator.page());
    Emulator.key(Emulator.FIRE);
    // Up selects 140, the confirming item, which restarts level 2.
    Emulator.key(Emulator.UP);
    assertEquals(140, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    // skipNameEntry only presses keys if the restart went through the name entry (state 9).
    Emulator.skipNameEntry();
    Emulator.waitFor("level 2 restarted", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 2, 20000);
    assertEquals("started afresh", 0, Emulator.i("currentScore"));
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.SELECT);
    Emulator.exit();

    Emulator.start("--rms", "file");
    Emulator.toMainMenu();
    // The list is read straight after start, so it reflects the stored progress alone.
    list = Emulator.get("levelMenu");
    assertEquals("level 2 still open", 0, Emulator.flags(list, 502));
    assertEquals(64, Emulator.flags(list, 503));
    Emulator.unlockAll();
    Emulator.moveTo(202);
    Emulator.key(Emulator.FIRE);
    for (int id = 501; id <= 551; id++) assertEquals("level " + (id - 500), 0, Emulator.flags(list, id));
  }
}
