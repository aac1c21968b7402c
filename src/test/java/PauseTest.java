/*
 * Pauses and resumes the MIDlet as the host would, checking that the drop timer stops while paused
 * and that the pause popup waits for Fire. Score and clock must carry on unchanged. The in-game
 * menu must then offer Continue first, and Back at its root returns to play.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 7: a host pause shows the pause popup and Fire continues; Select opens the in-game menu. */
public class PauseTest {
  @Test
  public void hostPauseShowsPausePopupAndFireContinues() throws Exception {
    Emulator.start();
    Emulator.toMainMenu();
    Emulator.startCampaignAtLevel1();
    Emulator.waitFor("some score", () -> Emulator.i("currentScore") > 0, 60000);
    MIDletBridge.getMIDletAccess().pauseApp(); // what MicroEmulator does when minimised
    int score = Emulator.i("currentScore");
    // Score and timer are read after the pause, so any change during the second of sleep shows the
    // game kept running.
    long time = (Long) Emulator.get("dropTimer");
    Thread.sleep(1000);
    assertEquals("the game stands still", time, ((Long) Emulator.get("dropTimer")).longValue());
    MIDletBridge.getMIDletAccess().startApp(); // ... and restored
    Emulator.waitState(3, 3000);
    // After another half second the state is still 3, showing the popup waits for a key rather
    // than closing itself.
    Thread.sleep(500);
    assertEquals(3, Emulator.i("keyDownCode"));
    Emulator.key(Emulator.FIRE);
    assertEquals(2, Emulator.i("keyDownCode"));
    assertEquals("same score", score, Emulator.i("currentScore"));
    // The timer must climb past its paused value, showing play really resumed.
    Emulator.waitFor("the clock running again", () -> (Long) Emulator.get("dropTimer") > time, 3000);
    Emulator.key(Emulator.SELECT);
    assertEquals("in-game menu", 1, Emulator.i("keyDownCode"));
    assertEquals("Continue is offered", 101, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    assertEquals(2, Emulator.i("keyDownCode"));
    Emulator.key(Emulator.SELECT);
    // Select then Back at the menu's top level returns to play (state 2) without choosing an item.
    Emulator.key(Emulator.BACK);
    assertEquals("Back at the menu's root returns to play", 2, Emulator.i("keyDownCode"));
  }
}
