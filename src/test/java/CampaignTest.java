/*
 * Drives a new campaign from the main menu through two tutorial steps (levels 52 and 53), skips to
 * level 1, and steers the falling piece with keys and then a pointer drag until it scores and
 * reaches level 2. Every key is followed by a wait or check on the game's static fields, read
 * through Emulator, so each next key lands on the state it expects.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: a new campaign runs the tutorial, then level 1; play scores and moves to level 2. */
public class CampaignTest {
  @Test
  public void campaignRunsTutorialThenLevelOneToLevelTwo() throws Exception {
    Emulator.start();
    Emulator.toMainMenu();
    Emulator.key(Emulator.FIRE);
    assertEquals("mode page", 102, Emulator.page());
    Emulator.key(Emulator.FIRE);
    // State 7 is what the waits in these tests call an intro, and the tutorial opens on level 52,
    // as asserted next.
    Emulator.waitFor("the tutorial intro", () -> Emulator.i("keyDownCode") == 7, 20000);
    assertEquals(52, Emulator.i("currentLevel"));
    String[] text = (String[]) Emulator.get("stringTable");
    // The message is compared with the loaded string table rather than with literal text, so the
    // check holds for whatever language file was read.
    assertEquals(text[88], Emulator.get("lastMessage"));
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2, 5000);
    Emulator.key(Emulator.FIRE); // skips this tutorial step
    // Fire in play skips only the current step, so the next intro is on level 53, with text 90.
    Emulator.waitFor("the next tutorial step", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 53, 20000);
    assertEquals(text[90], Emulator.get("lastMessage"));
    // Back leaves the whole tutorial, so the next intro is level 1 rather than level 54.
    Emulator.key(Emulator.BACK); // skips the tutorial
    Emulator.waitFor("level 1's intro", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 1, 20000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2, 5000);
    // pieceX returns 0 when no body carries the current pieceId, so a nonzero value shows a piece
    // is falling.
    Emulator.waitFor("a falling piece", () -> Emulator.pieceX() != 0, 10000);
    long x = Emulator.pieceX();
    Emulator.hold(Emulator.RIGHT, 700);
    assertTrue("Right pushes the piece right", Emulator.pieceX() > x);
    x = Emulator.pieceX();
    Emulator.hold(Emulator.LEFT, 700);
    assertTrue("Left pushes the piece left", Emulator.pieceX() < x);
    x = Emulator.pieceX();
    int cell = Emulator.i("maxX"), left = Emulator.i("scrollbarWidth"), top = Emulator.i("menuWidth");
    // Piece coordinates are 16.16 fixed-point cells; adding 32768 (half a cell) and scaling by the
    // cell size gives the cell's pixel centre, e.g. x = 2<<16 with cell 20 gives (163840*20)>>16 =
    // 50, the middle of pixels 40 to 60.
    int px = left + (int) ((x + 32768) * cell >> 16);
    int py = top + (int) ((Emulator.piece("startY") + 32768) * cell >> 16);
    Emulator.display().pointerPressed(px, py);
    for (int step = 1; step <= 6; step++) {
      // Six drag steps of half a cell each, 60 ms apart, add up to three cells.
      Emulator.display().pointerDragged(px + step * cell / 2, py);
      Thread.sleep(60);
    }
    Thread.sleep(300);
    // 32768 is half a cell, so the piece must have moved more than half a cell right of where the
    // drag began.
    assertTrue("dragging pulls the piece right", Emulator.pieceX() > x + 32768);
    // The release point matches the last dragged point, px + 3 cells.
    Emulator.display().pointerReleased(px + 3 * cell, py);
    Emulator.waitFor("a chain removed", () -> Emulator.i("currentScore") > 0, 60000);
    // Up to two minutes of unattended play is allowed for the level goal to be met.
    Emulator.waitFor("level 2's intro", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 2, 120000);
    assertTrue("goal of 10 points met", Emulator.i("currentScore") >= 10);
  }
}
