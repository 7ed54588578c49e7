/*
 * Holds a grid of tile indexes and draws single cells through a SpriteTable, optionally outlining
 * a rectangle attached to the tile. For each tile value, GameScreen.tileData at 7*tile+6 selects
 * one of the rectangle entries built by the constructor and addEntry. An outline is drawn only
 * when that entry index and its flag are both nonzero, in a colour taken from frameColor. The
 * grid, its size and the tile dimensions are static, so constructing a map replaces them for every
 * instance.
 */
package app.viewport;

import actionengine.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class TileMap {
   /**
    * Capacity is the 3 fixed entries plus rectCount; addEntry has no bound check, so calls beyond
    * capacity throw ArrayIndexOutOfBoundsException.
    */
   private short     capacity,
                     count;
   protected short[] heights;
   protected short[] flags;
   protected short[] widths;
   protected short[] offsetsX;
   protected short[] offsetsY;
   public static byte       tileHeight,
                     tileWidth;
   public static short      rows,
                     cols;
   public static byte[][]   tiles;
   private SpriteTable sprites;

   /**
    * map is indexed [row][column]; cols is taken from row 0, so the map needs at least one row.
    */
   public TileMap(SpriteTable sprites, byte[][] map, int tileW, int tileH, int selX, int selY, int selW, int selH, int rectCount) {
      this.sprites = sprites;
      tiles = map;
      cols = (short)tiles[0].length;
      rows = (short)tiles.length;
      tileWidth = (byte)tileW;
      tileHeight = (byte)tileH;

      capacity = (short)(3 + rectCount);
      count = 0;
      flags = new short[capacity];
      offsetsX = new short[capacity];
      offsetsY = new short[capacity];
      widths = new short[capacity];
      heights = new short[capacity];

      // add dummy entry first, so real add on index starts with 1
      addEntry(0, 0, 0, tileW, tileH);

      // entries of type 3 hold the rectangles outlined on tiles that refer to them
      addEntry(3, 0, 0, tileW, tileH);
      addEntry(3, selX, selY, selW, selH);
   }

   public final void addEntry(int type, int x, int y, int w, int h) {
      flags[count] = (short)type;
      offsetsX[count] = (short)x;
      offsetsY[count] = (short)y;
      widths[count] = (short)w;
      heights[count] = (short)h;
      count++;
   }

   /**
    * Pixel size is cell count times tile size, so 20 rows of 16-pixel tiles give 320.
    */
   public final int getPixelHeight() {
      return rows * tileHeight;
   }

   public final int getPixelWidth() {
      return cols * tileWidth;
   }

   /**
    * Cells outside the grid are ignored; x and y are screen cell positions scaled by tile size,
    * and drawing errors are printed instead of passed on.
    */
   protected final void drawTile(Graphics g, int tileX, int tileY, int x, int y) {
      if(tileX < 0 || tileX > tiles[0].length - 1) return;
      if(tileY < 0 || tileY > tiles.length - 1) return;
      try {
         sprites.drawTile(g, tiles[tileY][tileX], x * tileWidth, y * tileHeight);
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   protected final void drawTileHighlighted(Graphics g, int tileX, int tileY, int x, int y, int frameColor) {
      if(tileX < 0 || tileX > tiles[0].length - 1) return;
      if(tileY < 0 || tileY > tiles.length - 1) return;
      // draw the tile first
      sprites.drawTile(g, tiles[tileY][tileX], x * tileWidth, y * tileHeight);
      // then outline the rectangle entry the tile refers to, if any
      if(flags[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] != 0) {
         if(GameScreen.tileData[7 * tiles[tileY][tileX] + 6] != 0) {
            // The colour is frameColor shifted right 8 bits per entry index, so entry 1 turns
            // 0xFF00FF00 into 0x00FF00FF; width and height are reduced by 1 because drawRect
            // covers one extra pixel.
            g.setColor(frameColor >>> (8 * GameScreen.tileData[7 * tiles[tileY][tileX] + 6]));
            g.drawRect(x * tileWidth + offsetsX[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]],
                       y * tileHeight + offsetsY[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]],
                       widths[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] - 1,
                       heights[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] - 1);
         }
      }
   }

   /**
    * Skips tile value 0; unlike drawTile, x and y are pixel positions used as given.
    */
   protected final void drawNonEmptyTile(Graphics g, int tileX, int tileY, int x, int y) {
      if(tileX < 0 || tileX > tiles[0].length - 1) return;
      if(tileY < 0 || tileY > tiles.length - 1) return;

      if(tiles[tileY][tileX] == 0) return;
      sprites.drawTile(g, tiles[tileY][tileX], x, y);
   }

   /**
    * Draws only the outline, at pixel position x,y, without the entry offsets that
    * drawTileHighlighted adds.
    */
   protected final void drawTileBorder(Graphics g, int tileX, int tileY, int x, int y, int frameColor) {
      if(tileX < 0 || tileX > tiles[0].length - 1) return;
      if(tileY < 0 || tileY > tiles.length - 1) return;

      if(flags[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] != 0) {
         if(GameScreen.tileData[7 * tiles[tileY][tileX] + 6] != 0) {
            g.setColor(frameColor >>> (8 * GameScreen.tileData[7 * tiles[tileY][tileX] + 6]));
            g.drawRect(x, y, widths[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] - 1,
                       heights[GameScreen.tileData[7 * tiles[tileY][tileX] + 6]] - 1);
         }
      }
   }
}
