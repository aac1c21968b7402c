/*
 * Runs the game with the demo JAD and sends System.out into a buffer, so the platform requests the
 * host prints can be found by their text. After one campaign game the demo-over page must appear,
 * its buy item must lead to a request, and the main menu's upsell item must lead to another.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Issue 11: with the demo JAD one game is allowed, then the demo-over page offers the full game; the upsell item too. */
public class DemoTest {
  @Test
  public void demoEndsAfterItsGameLimitAndOffersTheFullGame() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Autoflush puts each printed line into the buffer at once, so the polling below can see it.
    System.setOut(new PrintStream(log, true));
    try {
      Emulator.start("--propertiesjad", "src/test/resources/demo.jad");
      Emulator.toMainMenu();
      String[] text = (String[]) Emulator.get("stringTable");
      Emulator.moveTo(102);
      Emulator.key(Emulator.FIRE);
      // Fire on New game shows the demo info state (17) before the mode page.
      assertEquals("demo info", 17, Emulator.i("keyDownCode"));
      Emulator.key(Emulator.FIRE);
      // sideways waits for the slide to end, since a key pressed mid-slide is dropped.
      Emulator.sideways(Emulator.RIGHT);
      assertEquals(801, Emulator.selected());
      Emulator.sideways(Emulator.LEFT);
      Emulator.campaignFromModePage();
      Emulator.waitFor("the demo-over page", () -> Emulator.i("keyDownCode") == 6, 120000);
      assertEquals(text[116], Emulator.get("lastMessage"));
      Emulator.key(Emulator.FIRE);
      assertEquals("buy page", 145, Emulator.page());
      assertEquals(143, Emulator.selected());
      Emulator.key(Emulator.FIRE);
      // The whole buffer is converted and searched on each poll.
      Emulator.waitFor("the platform request", () -> log.toString().contains("http://localhost/full-game"), 5000);
      Emulator.moveTo(0); // the blinking upsell item
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.UP);
      assertEquals(135, Emulator.selected());
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor("the upsell request", () -> log.toString().contains("http://localhost/upsell"), 5000);
    } finally {
      // Restored in finally, so a failed wait does not leave later tests printing into the buffer.
      System.setOut(out);
    }
  }
}
