/*
 * Fixed-size table of image regions, one row per sprite holding source x, y, width, height and an
 * index into GameScreen.images. Rows are filled in order by addSprite, then drawn by row index
 * through RenderUtil.drawTransformedRegion.
 */
package app.viewport;

import actionengine.GameScreen;
import javax.microedition.lcdui.Graphics;

// table of sprite regions: x, y, width, height and image index per entry
public final class SpriteTable {
   private int   count;
   public int   capacity;
   public int[][] cells;

   public SpriteTable(int sz) {
      capacity = sz;
      cells = new int[capacity][5];
      count = 0;
   }

   /**
    * Appends at the next free row; once capacity rows are filled it stores nothing and returns
    * false.
    */
   public final boolean addSprite(int imageX, int imageY, int imageWidth, int imageHeight, int imageIndex) {
      if(count < capacity) {
         cells[count][0]       = imageX;
         cells[count][1]       = imageY;
         cells[count][2]   = imageWidth;
         cells[count][3]  = imageHeight;
         cells[count][4]  = imageIndex;
         count++;
         return true;
      }
      return count < capacity;
   }

   public final int getSpriteHeight(int index) {
      return cells[index][3];
   }

   public final int getSpriteWidth(int index) {
      return cells[index][2];
   }

   public final void drawSprite(Graphics g, int index, int x, int y, int transform, int mirror) {
      RenderUtil.drawTransformedRegion(g,
                          GameScreen.images[cells[index][4]],
                          cells[index][0], cells[index][1],
                          cells[index][2], cells[index][3],
                          x, y,
                          transform, mirror);
   }


   /**
    * Like drawSprite, but the transform comes from the tile's row in GameScreen.tileData (7 values
    * per tile, offset 5), so tile 3 reads tileData[26], and mirror is 0.
    */
   public final void drawTile(Graphics g, int index, int x, int y) {
      RenderUtil.drawTransformedRegion(g,
                          GameScreen.images[cells[index][4]],
                          cells[index][0], cells[index][1],
                          cells[index][2], cells[index][3],
                          x, y,
                          GameScreen.tileData[7 * index + 5], 0);
   }
}
