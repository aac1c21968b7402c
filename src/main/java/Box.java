/**
 * rectangle
 */
public final class Box {
    long startX;//left
    long startY;//top
    long endX;
    long endY;
    long posX;
    long posY;
    int priority;
    int kind;
    int colour;
    int layer;
    int baseLayer;
    int offset;
    int weight;
    Box parent = null;
    Box firstChild = null;
    Box neighbour = null;
    Box owner = null;
    int[] pathXs = null;
    int[] pathYs = null;
    int[] pathZs = null;
    long timeStamp = -1L;
    int state = 0;
    long elapsed;
    long duration;
    boolean visible = false;
    boolean solid = false;
    boolean dirty = false;
    int hits = 0;
    int gravityFlag = 0;
    int health = 0;
  int onTarget = 0;

  /**
   * Start corner and current position both begin at (x, y), and the end corner is start plus size,
   * so x 10, y 20, width 5, height 8 ends at (15, 28); layer and baseLayer start equal.
   */
  Box(long x, long y, long width, long height, int kind, int layer) {
    this.startX = x;
    this.startY = y;
    this.posX = x;
    this.posY = y;
    this.endX = x + width;//right
    this.endY = y + height;//bottom
    this.kind = kind;//type
    this.layer = layer;
    this.baseLayer = layer;
  }
}
