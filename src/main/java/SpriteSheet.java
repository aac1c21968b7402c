/*
 * A plain holder with no methods: other code fills and reads its images, frame sizes, origin and
 * id arrays, palette, raw bytes and cache.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    int count;

  Image[] images;

    int frameWidth;

    int frameHeight;

    int[] originY;

    int[] tileIds;
    int[] originX;

    int[] offsets;

    public int[] palette;

    public int paletteSize;
    Object owner = null;
  int counter = 0;
    boolean looping;
  int frameDelay;
    byte[] rawData;
    Hashtable cache;
}
