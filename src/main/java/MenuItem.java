/*
 * Holds a menu as a tree of items linked by parent, first child and next sibling, while the `menu`
 * field points at the page now shown. Navigation moves that page's cursorIndex, which is matched
 * against each child's siblingIndex. Items flagged 4 or 8 are on/off toggles tied to one bit of an
 * int mask, which applyMask sets and computeMask reads back. drawMenu lays out and pages the
 * current page, records touch rectangles, and compares what it drew with the state it saved on the
 * last call made with blink false.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
  int flags;
  String caption;
  String altText;
  int itemId;
  int cursorIndex = 0;
  int savedStart = 0;
  int savedEnd = 0;
  int siblingIndex = 0;
  int childCount = 0;
  String onLabel = "On";
  String offLabel = "Off";
  int style = 0;
  int size = 0;
  MenuItem parent = null;
  MenuItem nextSibling = null;
  MenuItem firstChild = null;
  private int bitMask;
  /**
   * Page whose children are listed and navigated; a new child starts with it set to the child's
   * parent.
   */
  MenuItem menu = null;
  private MenuItem lastMenu = null;
  private int lastMask = 0;
  private int savedMask = 0;
  private int scratch = 0;
  private boolean blinkOn = false;
  long startTime = 0L;
  boolean centred = false;
  boolean hidden = false;
  int firstVisible = 0;
  int visibleCount = 0;

  public MenuItem(int flags, int id, int mask, String text) {
    this.caption = text;
    this.altText = text;
    this.flags = flags;
    this.itemId = id;
    this.bitMask = mask;
  }

  public final MenuItem addOption(
          int flags, int id, int mask, String text, String caption) {
    MenuItem item = this.addChild(flags, id, mask, text);
    item.altText = caption;
    return item;
  }

  /**
   * Appends at the end of the sibling chain. The first child keeps siblingIndex 0 and each later
   * one takes ++childCount, so three children get indices 0, 1, 2 with childCount 2, and the
   * cursor range is 0..childCount.
   */
  public final MenuItem addChild(int flags, int id, int mask, String text) {
    MenuItem last;
    MenuItem item;
    if (this.firstChild == null) {
      item = this.firstChild = new MenuItem(flags, id, mask, text);
    } else {
      for (last = this.firstChild; last.nextSibling != null;
              last = last.nextSibling)
        ;
      last.nextSibling = new MenuItem(flags, id, mask, text);
      item = last.nextSibling;
      item.siblingIndex = ++this.childCount;
    }

    item.parent = this;
    item.menu = this;
    return item;
  }

  public final void scrollBy(int dummy, int scroll) {
    int index;
    MenuItem selected;
    // The cursor wraps at both ends and keeps moving past items flagged 64, for at most one round
    // of the page, so a step of 0 or a page with every item flagged leaves it where it ends.
    int steps = this.menu.childCount + 1;
    // Example: childCount 2, cursor 0, scroll -1 gives index -1, which wraps to 2; scroll +1 from
    // 2 wraps to 0.
    do {
      index = this.menu.cursorIndex + (scroll != 0 ? scroll : 0);
      if (index < 0) index = this.menu.childCount;

      if (index > this.menu.childCount) index = 0;

      this.menu.cursorIndex = index;
    } while (scroll != 0 && --steps > 0 && (selected = this.selectedChild()) != null
            && (selected.flags & 64) != 0);
  }

  /**
   * Depth-first: this item first, then each child's subtree in order, so the first match in that
   * order wins; null when nothing matches.
   */
  private MenuItem findById(int id) {
    if (this.itemId == id) {
      return this;
    } else {
      for (MenuItem child = this.firstChild; child != null;
              child = child.nextSibling) {
        MenuItem found;
        if ((found = child.findById(id)) != null) return found;
      }

      return null;
    }
  }

  /**
   * Looks only at the current page's direct children; with duplicate ids the last match wins, and
   * with no match the cursor stays put.
   */
  public final void selectById(int id) {
    for (MenuItem child = this.menu.firstChild; child != null;
            child = child.nextSibling) {
      if (child.itemId == id) this.menu.cursorIndex = child.siblingIndex;
    }
  }

  public final void setFlagsById(int id, int flags) {
    MenuItem found;
    if ((found = this.findById(id)) != null) found.flags = flags;
  }

  /**
   * Only items already flagged 4 or 8 change: bitMask 2 with mask 3 gives on (4), with mask 1
   * gives off (8); -9 and -5 clear 8 and 4. Recursing into next sibling and first child covers
   * this item, its later siblings and all their descendants.
   */
  public final void applyMask(int mask) {
    if ((this.flags & 4) != 0 || (this.flags & 8) != 0) {
      if ((mask & this.bitMask) != 0) {
        this.flags |= 4;
        this.flags &= -9;
      }

      if ((mask & this.bitMask) == 0) {
        this.flags |= 8;
        this.flags &= -5;
      }
    }

    if (this.nextSibling != null) this.nextSibling.applyMask(mask);

    if (this.firstChild != null) this.firstChild.applyMask(mask);

    this.lastMask = mask;
  }

  /**
   * Walks the same items in the same order as applyMask; an on item sets its bit and an off item
   * clears it, so for a shared bit the last item visited decides. Example: mask 0 and one on item
   * with bit 1 gives 1.
   */
  public final int computeMask(int mask) {
    if ((this.flags & 4) != 0 || (this.flags & 8) != 0) {
      if ((this.flags & 4) != 0) mask |= this.bitMask;

      if ((this.flags & 8) != 0) mask &= ~this.bitMask;
    }

    if (this.nextSibling != null) mask = this.nextSibling.computeMask(mask);

    if (this.firstChild != null) mask = this.firstChild.computeMask(mask);

    this.lastMask = mask;
    return mask;
  }

  /**
   * A zero startTime makes the next drawMenu restart the blink timing.
   */
  public final void setMenu(MenuItem menu) {
    this.menu = menu;
    this.startTime = 0L;
  }

  /**
   * Opening a selected item that has children makes it the current page.
   */
  public final void activate() {
    MenuItem selected;
    if ((selected = this.selectedChild()).firstChild != null) this.menu = selected;

    // XOR with 12 turns flag 4 into 8 and 8 into 4.
    if ((selected.flags & 4) != 0 || (selected.flags & 8) != 0)
      selected.flags ^= 12;

    // Flag 32 moves up one level from the page current at this point and restarts blink timing.
    if ((selected.flags & 32) != 0) {
      this.menu = this.menu.parent;
      this.startTime = 0L;
    }
  }

  /**
   * Returns null when no child's siblingIndex equals the cursor.
   */
  public final MenuItem selectedChild() {
    MenuItem selected = null;

    for (MenuItem child = this.menu.firstChild; child != null;
            child = child.nextSibling) {
      if (this.menu.cursorIndex == child.siblingIndex) selected = child;
    }

    return selected;
  }

  public final int selectedId() {
    int id = -1;

    for (MenuItem child = this.menu.firstChild; child != null;
            child = child.nextSibling) {
      if (this.menu.cursorIndex == child.siblingIndex) id = child.itemId;
    }

    return id;
  }

  // Lays out and draws the current menu page; returns true when a redraw is needed.
  public final boolean drawMenu(Graphics graphics, int x, int y, int width,
          int height, long time, boolean doDraw, boolean arrow, boolean blink) {
    boolean changed = false;
    // Zero means not yet started, so the first call sets the blink origin.
    if (this.startTime == 0L) this.startTime = time;

    int lineHeight = GameGraphics.getLineHeight();
    int rows = height / lineHeight;
    // A centred page marks every child 64, so no rows are drawn and only the title is placed,
    // centred in the area.
    if (this.menu.centred)
      for (MenuItem child = this.menu.firstChild; child != null;
              child = child.nextSibling)
        child.flags |= 64;

    int selectedRow = this.menu.cursorIndex;
    int hiddenSelected = 0;
    int lastIndex = 0;
    int visibleItems = 0;

    for (MenuItem child = this.menu.firstChild; child != null;
            child = child.nextSibling) {
      if ((child.flags & 64) != 0) {
        if (this.menu.cursorIndex == child.siblingIndex) ++hiddenSelected;
      } else {
        if ((child.flags & 128) != 0) {
          // Time is taken within a 2000 ms cycle, and blinkOn is true for the part after 1500 ms,
          // during which the text is left out; an elapsed 1700 gives true.
          boolean on = (time - this.startTime) % 2000L > 1500L;
          if (child.blinkOn != on) changed = true;

          child.blinkOn = on;
        }

        if (this.menu.cursorIndex == child.siblingIndex) selectedRow = visibleItems;

        lastIndex = child.siblingIndex;
        ++visibleItems;
      }
    }

    // If the cursor sits on an item flagged 64, it moves to the last visible item.
    if (hiddenSelected != 0) {
      this.menu.cursorIndex = lastIndex;
      selectedRow = visibleItems - 1;
    }

    int listHeight = rows * lineHeight;
    if (visibleItems < rows) listHeight = visibleItems * lineHeight;

    boolean scrollUp = false;
    boolean scrollDown = false;
    int firstRow = 0;
    // The first page shows rows - 1 items, leaving room for a down arrow, and later pages show
    // rows - 2, leaving room for both arrows. Example: rows 5, ten visible items, selectedRow 6
    // gives firstRow 4. Both arrows then show, leaving three item rows, 4 to 6.
    if (rows != 0 && visibleItems > rows) {
      int pageRows = rows - 1;

      // Guard caps the paging loop at 128 steps.
      for (int guard = 0;
              selectedRow > firstRow + pageRows - 1 && guard < 128; guard++) {
        firstRow += pageRows;
        pageRows = rows - 1;
        if (selectedRow > pageRows && visibleItems - firstRow > pageRows)
          pageRows = rows - 2;
      }

      if (firstRow != 0) scrollUp = true;

      if (firstRow <= visibleItems - rows) scrollDown = true;

      if (scrollUp) --rows;

      if (scrollDown) --rows;
    }

    int centreX = x + width / 2;
    int rowY = y + height / 2 - listHeight / 2;
    MenuItem current;
    // Flag 2 draws the wrapped altText as a title and starts the rows below it.
    if (((current = this.menu).flags & 2) != 0) {
      String title =
              GameGraphics.wrapText(current.altText, this.style, this.size, true);
      int titleHeight = GameGraphics.getTextHeight(title) + lineHeight / 2;
      int titleY = rowY - titleHeight / 2;

      if (this.menu.centred)
        titleY = y + height / 2 - GameGraphics.getTextHeight(title) / 2 + 1;

      if (blink)
        GameGraphics.drawMultilineText(graphics, centreX, titleY, 0, 0,
                title, 0, 0);

      rowY = titleY + titleHeight;
    }

    int row = 0;
    int itemX = centreX;
    int cursorSprite = GameGraphics.findSpriteIndex("cursor");
    GameGraphics.getSpriteHeight(cursorSprite, 0);
    int cursorOffset = GameGraphics.fontBaseline;
    if (scrollUp) {
      if (blink)
        GameGraphics.drawSpriteFrame(graphics, cursorSprite, 3, centreX,
                rowY + cursorOffset, 1, 1, 72);

      // Touch rectangle 2 covers the up arrow; a zero rectangle disables it.
      GameCanvas2.setHitRect(GameCanvas2.hitRects[2], centreX - 16, rowY,
              32, lineHeight);
      rowY += lineHeight;
    } else
      GameCanvas2.setHitRect(GameCanvas2.hitRects[2], 0, 0, 0, 0);

    this.menu.firstVisible = firstRow;
    this.menu.visibleCount = rows;

    for (MenuItem child = this.menu.firstChild; child != null;
            child = child.nextSibling) {
      // row counts only items not flagged 64, so paging ignores skipped items; a hidden page draws
      // no rows.
      if ((child.flags & 64) == 0 && !this.menu.hidden) {
        if (row >= firstRow && row < firstRow + rows) {
          if (row % 2 == 0) centreX = itemX;
          else
            centreX = itemX;

          int textWidth = GameGraphics.getTextWidth(child.caption);
          int textLeft = centreX - textWidth / 2;
          // Each drawn item's touch rectangle sits at index 16 plus its siblingIndex.
          GameCanvas2.setHitRect(GameCanvas.hitRects[16 + child.siblingIndex],
                  textLeft, rowY - 2, textWidth, lineHeight + 4);
          // Text is drawn only when both blink and doDraw are set and the item is not in its
          // blink-off phase.
          boolean drawText = blink && doDraw && !child.blinkOn;
          if (drawText || arrow) {
            boolean selected = this.menu.cursorIndex == child.siblingIndex;
            String label = child.caption;
            if ((child.flags & 4) != 0)
              label = label + ": " + this.onLabel;

            if ((child.flags & 8) != 0)
              label = label + ": " + this.offLabel;

            if (drawText)
              GameGraphics.drawText(graphics, centreX, rowY, label, 8);

            // The cursor sprite is drawn 3 pixels to the left and right of the selected label.
            if (selected && arrow) {
              String marker = ">";
              int labelWidth = GameGraphics.getTextWidth(label);
              GameGraphics.getTextWidth(marker);
              int arrowSprite = GameGraphics.findSpriteIndex("cursor");
              int arrowWidth = GameGraphics.getSpriteWidth(arrowSprite, 0);
              int labelLeft = centreX - labelWidth / 2;
              int leftX = labelLeft - arrowWidth - 3;
              int arrowY = rowY + GameGraphics.fontBaseline;
              GameGraphics.drawSpriteFrame(graphics, arrowSprite, 0, leftX,
                      arrowY, arrowWidth, 1, 64);
              GameGraphics.drawSpriteFrame(graphics, arrowSprite, 1,
                      labelLeft + labelWidth + 3, arrowY, arrowWidth, 1, 64);
            }
          }

          rowY += lineHeight;
        }

        ++row;
      }
    }

    if (scrollDown) {
      if (blink)
        GameGraphics.drawSpriteFrame(graphics, cursorSprite, 2, centreX,
                rowY + lineHeight - cursorOffset, 1, 1, 72);

      GameCanvas2.setHitRect(GameCanvas2.hitRects[3], centreX - 16, rowY,
              32, lineHeight);
    } else
      GameCanvas2.setHitRect(GameCanvas2.hitRects[3], 0, 0, 0, 0);

    // A change of first row, mask, or page since the last saved call asks for a redraw; a new page
    // also restarts blink timing.
    if (this.savedStart != firstRow) changed = true;

    if (this.savedMask != this.lastMask) changed = true;

    if (this.lastMenu != this.menu) {
      changed = true;
      this.startTime = 0L;
    }

    // State is saved only on calls with blink false, so calls with blink true compare against
    // older values.
    if (!blink) {
      this.savedStart = firstRow;
      this.lastMenu = this.menu;
      this.savedMask = this.lastMask;
      this.savedEnd = firstRow + rows - 1;
    }

    return changed;
  }

  /**
   * Always passes blink true, so it never saves the state used for change detection.
   */
  public final void drawMenuSimple(Graphics graphics, int x, int y, int width,
          int height, long time, boolean doDraw, boolean arrow) {
    this.drawMenu(graphics, x, y, width, height, time, doDraw, arrow, true);
  }
}
