import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Level objects as the level loader builds them: a map row of bodies, its links and its paths. */
public class LevelObjectsTest {
  /** A 3x1 map with its middle cell empty: bodies at columns 0 and 2 in group -7. */
  private static void build(byte[] links) {
    GameCanvas.firstBox = null;
    GameCanvas.firstEdge = null;
    GameGraphics.buildMesh(new byte[] {1, 0, 1}, 0, links, 0, links.length, 0, 0, 3, 1, -7, new int[3], 0, true);
  }

  @Test
  public void aBodyLinkedToAnEmptyCellIsRemoved() {
    build(new byte[] {0, 1, -1});
    Box body = GameCanvas.firstBox.parent;
    assertEquals("column 0", 0, body.posX);
    body.timeStamp = 0;
    assertEquals(1, GameGraphics.harvestReached(1).size());
    assertNull("the link went with the body", GameCanvas.firstEdge);
    assertNull(GameCanvas.firstBox.parent);
  }

  @Test
  public void aGroupThatRotatesAndMovesDoesBoth() {
    build(new byte[0]);
    Box object = new Box(0, 0, -1, -1, 0, -7);
    object.pathYs = new int[] {1000, 180, 180}; // half a turn about the centre, column 1
    object.pathXs = new int[] {1000, 1, 0, 1, 0}; // one cell right
    Vector<Box> animations = new Vector<Box>();
    animations.addElement(object);
    GameGraphics.updateLinkedNodes(0, animations);
    Box left = GameCanvas.firstBox.parent;
    assertEquals("column 0 turns to column 2 and moves to 3", 3 << 16, left.startX, 1 << 12);
    assertEquals(0, left.startY, 1 << 12);
  }
}
