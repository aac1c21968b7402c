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
    Emulator.waitFor("the tutorial intro", () -> Emulator.i("keyDownCode") == 7, 20000);
    assertEquals(52, Emulator.i("nextScreen"));
    String[] text = (String[]) Emulator.get("stringTable");
    assertEquals(text[88], Emulator.get("lastMessage"));
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2, 5000);
    Emulator.key(Emulator.FIRE); // skips this tutorial step
    Emulator.waitFor("the next tutorial step", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("nextScreen") == 53, 20000);
    assertEquals(text[90], Emulator.get("lastMessage"));
    Emulator.key(Emulator.BACK); // skips the tutorial
    Emulator.waitFor("level 1's intro", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("nextScreen") == 1, 20000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2, 5000);
    Emulator.waitFor("a falling piece", () -> Emulator.pieceX() != 0, 10000);
    long x = Emulator.pieceX();
    Emulator.hold(Emulator.RIGHT, 700);
    assertTrue("Right pushes the piece right", Emulator.pieceX() > x);
    x = Emulator.pieceX();
    Emulator.hold(Emulator.LEFT, 700);
    assertTrue("Left pushes the piece left", Emulator.pieceX() < x);
    Emulator.waitFor("a chain removed", () -> Emulator.i("previousScreen") > 0, 60000);
    Emulator.waitFor("level 2's intro", () -> Emulator.i("keyDownCode") == 7 && Emulator.i("nextScreen") == 2, 120000);
    assertTrue("goal of 10 points met", Emulator.i("previousScreen") >= 10);
  }
}
