/*
 * Keeps up to eight text items drawn in one shared viewport and scrolls them by whole pages.
 * setViewport empties the list, so it has to come before addItem; updateScroll reads keys, and
 * drawList or drawItems render every item through WormsCanvas.textRenderer at the current offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
   private static int[] itemIds = new int[8];
   private static int[] itemStates = new int[8];
   private static int itemCount = 0;
   private static int viewX;
   private static int viewY;
   private static int viewW;
   private static int viewH;
   private static int scrollOffset = 0;
   private static int drawIndex;
   private static boolean hasMore = false;

   /**
    * Items past the eighth are dropped; each new item starts with state 0.
    */
   public static void addItem(int id, int flags) {
      if (itemCount < itemIds.length) {
         itemIds[itemCount] = id;
         itemStates[itemCount] = 0;
         ++itemCount;
      }

   }

   public static void setViewport(int x, int y, int w, int h) {
      itemCount = 0;
      viewX = x;
      viewY = y;
      viewW = w;
      viewH = h;
      scrollOffset = 0;
   }

   public static void updateScroll() {
      if (WormsCanvas.keyUp) {
         // Up moves one page minus a 16-pixel line toward 0 and never past it; with viewH 148 a
         // page is 132.
         scrollOffset += viewH - 16;
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }
      }

      if (WormsCanvas.keyDown) {
         // Down moves only when the last draw left hasMore false; the offset has no lower limit
         // here.
         if (!hasMore) {
            scrollOffset -= viewH - 16;
         }
      }

   }

   public static void drawList(Graphics g) {
      for(drawIndex = 0; drawIndex < itemCount; ++drawIndex) {
         // hasMore keeps only the last item's return value.
         hasMore = WormsCanvas.textRenderer.drawWrapped(g, itemIds[drawIndex], viewX, viewY, viewW, viewH, 16, WormsCanvas.highlightColor, itemStates[drawIndex], scrollOffset);
      }

      // Chevrons are drawn through SpriteRenderer.graphics, not g: an up mark on the left while
      // the offset is below 0, and a down mark on the right while hasMore is false.
      if (scrollOffset < 0) {
         SpriteRenderer.graphics.drawLine(25, 174, 33, 166);
         SpriteRenderer.graphics.drawLine(41, 174, 33, 166);
      }

      if (!hasMore) {
         SpriteRenderer.graphics.drawLine(91, 166, 99, 174);
         SpriteRenderer.graphics.drawLine(107, 166, 99, 174);
      }

   }

   public static void drawItems(Graphics graphics) {
      for(drawIndex = 0; drawIndex < itemCount; ++drawIndex) {
         hasMore = WormsCanvas.textRenderer.drawWrapped(graphics, itemIds[drawIndex], viewX, viewY, viewW, viewH, 16, WormsCanvas.highlightColor, itemStates[drawIndex], scrollOffset);
      }

   }
}
