/*
 * Plays level 50 on a file-backed record store until the board overflows and checks that the
 * forced high score goes through the name entry into the table. A second start then checks the
 * table survives. The first run ends with exit, so the scores are written before the second start
 * reads them.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 6: overflow ends the game, a high score takes a name, and the table keeps it. */
public class GameOverTest {
  @Test
  public void overflowLeadsToNameEntryAndTheTableKeepsIt() throws Exception {
    // A new home folder gives an empty record store, which both starts then share through "--rms
    // file".
    Emulator.freshHome();
    Emulator.start("--rms", "file");
    Emulator.toMainMenu();
    // Levels are locked on a new store, so the unlock sequence must come before level 50 can be
    // chosen.
    Emulator.unlockAll();
    Emulator.moveTo(202);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.UP);
    Emulator.key(Emulator.UP);
    // Level items are numbered 500 plus the level, so 550 is level 50.
    assertEquals(550, Emulator.selected()); // six colours, fast drops
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(7, 20000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2, 5000);
    // Back in play opens the goal popup (state 12) with text 68; Fire closes it and play resumes.
    Emulator.key(Emulator.BACK);
    assertEquals("goal popup", 12, Emulator.i("keyDownCode"));
    assertEquals(((String[]) Emulator.get("stringTable"))[68], Emulator.get("lastMessage"));
    Emulator.key(Emulator.FIRE);
    assertEquals(2, Emulator.i("keyDownCode"));
    Emulator.set("currentScore", 20); // a score that beats the lowest default, whatever the play
    // Game over (state 8) comes from overflow alone, so up to four minutes are allowed.
    Emulator.waitState(8, 240000);
    int score = Emulator.i("currentScore");
    assertTrue("score " + score + " beats the lowest default", score > 10);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(9, 10000);
    // Up changes the first letter from its start to B, Right moves on, two Ups make C, and Right
    // then Left adds and removes a third letter, leaving "BC".
    Emulator.key(Emulator.UP); // B
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.UP);
    Emulator.key(Emulator.UP); // C
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.LEFT); // deletes the third letter again
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(10, 5000);
    int rank = Arrays.asList((String[]) Emulator.get("highScoreNames")).indexOf("BC");
    assertTrue("on the campaign page", rank >= 0 && rank < 5);
    assertEquals(score, ((int[]) Emulator.get("highScoreValues"))[rank]);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(1, 5000);
    Emulator.exit();

    Emulator.start("--rms", "file");
    Emulator.toMainMenu();
    Emulator.moveTo(123);
    Emulator.key(Emulator.FIRE);
    assertEquals(10, Emulator.i("keyDownCode"));
    // The table page puts its text into sessionToken, so the saved name shows there after the
    // restart.
    assertTrue("the table lists BC", ((String) Emulator.get("sessionToken")).contains("BC"));
  }
}
