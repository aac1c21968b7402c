/*
 * Starts the endless time run (item 804, level 72, game mode 3), switches through the in-game menu
 * to endless blocks (801, level 58, mode 0), forces its goal and checks that level 59 follows
 * while play never leaves state 2. It then exits through the name entry and checks that the block
 * count is stored on the table's second page. Each step waits for the state that the next key
 * needs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5: the endless runs start on levels 72 and 58, advance in place, and score on their own page. */
public class EndlessTest {
  @Test
  public void endlessRunsAdvanceInPlaceAndScoreOnTheirOwnPage() throws Exception {
    Emulator.start();
    Emulator.toMainMenu();
    Emulator.key(Emulator.FIRE);
    // Two slides right from the mode page's default item reach endless time.
    Emulator.sideways(Emulator.RIGHT);
    Emulator.sideways(Emulator.RIGHT);
    assertEquals(804, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    // Endless runs also pass the tutorial intro first; Back skips it straight into play.
    Emulator.waitFor("the tutorial first", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("currentLevel") == 52, 20000);
    Emulator.key(Emulator.BACK);
    Emulator.waitFor("endless time", () -> Emulator.i("keyDownCode") == 2 && Emulator.i("currentLevel") == 72, 20000);
    assertEquals(3, Emulator.i("gameMode"));
    // Lets the run play for three seconds before it is left.
    Thread.sleep(3000);
    // Select opens the in-game menu; Down then Fire picks New game, which leads to the mode page.
    Emulator.key(Emulator.SELECT); // in-game menu, then New game -> endless blocks
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    Emulator.sideways(Emulator.RIGHT);
    assertEquals(801, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    // The confirmation page only appears while a game is under way; Up there selects 137, which
    // goes on with the new game.
    if (Emulator.get("rootMenu") != null && Emulator.i("keyDownCode") == 1) { // "new game?" page
      Emulator.key(Emulator.UP);
      assertEquals(137, Emulator.selected());
      Emulator.key(Emulator.FIRE);
    }
    Emulator.waitFor("endless blocks", () -> Emulator.i("keyDownCode") == 2 && Emulator.i("currentLevel") == 58, 20000);
    assertEquals(0, Emulator.i("gameMode"));
    // The goal of 30 met, as after 30 dropped blocks: unattended play can fill the board first.
    Emulator.set("startLevel", 30);
    Emulator.set("currentScore", 30);
    long end = System.currentTimeMillis() + 150000;
    // The loop fails on any state other than play while level 58 lasts, so a campaign-style intro
    // or a game over is caught, and it gives up after 150 s.
    while (Emulator.i("currentLevel") == 58) {
      assertEquals("no campaign transition", 2, Emulator.i("keyDownCode"));
      assertTrue("timed out before level 59", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    assertEquals(59, Emulator.i("currentLevel"));
    assertEquals(2, Emulator.i("keyDownCode"));
    // The block count at exit is what the table entry must hold.
    int blocks = Emulator.i("startLevel");
    Emulator.key(Emulator.SELECT); // Exit -> Yes goes through the name entry
    Emulator.key(Emulator.UP);
    assertEquals(139, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    // Up on Exit's confirmation selects 106, which leads into the name entry (state 9) instead of
    // ending the MIDlet.
    Emulator.key(Emulator.UP);
    assertEquals(106, Emulator.selected());
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(9, 5000);
    // Fire takes the name as it stands, looked up below as "A"; state 10 is the table.
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(10, 5000);
    Emulator.waitFor("the blocks page of the table", () -> Emulator.i("selectedButton") == 1, 3000);
    int rank = java.util.Arrays.asList((String[]) Emulator.get("highScoreNames")).indexOf("A");
    // Entries 5 to 9 of the one names array make the blocks page; 0 to 4 hold the campaign page.
    assertTrue("entered on the blocks page", rank >= 5 && rank < 10);
    assertEquals(blocks, ((int[]) Emulator.get("highScoreValues"))[rank]);
  }
}
