/*
 * Holds one view rectangle's scroll position and, when enabled, a wrap-around back image a few
 * tiles larger than the view. scroll converts pixel moves into strips of tile columns or rows that
 * have left the image, sets dirty flags and advances the grid origin. The caller redraws those
 * strips and clears the flags. paint then copies the image to the screen in up to four pieces so
 * the wrap seam falls in place. A disabled buffer tracks only the scroll position and the view
 * rectangle.
 */
package app.viewport;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {
  protected Image image;
  
  protected Graphics graphics;
  
  protected short tileCols;
  
  protected short tileRows;
  
  protected short wrapCols;
  
  protected short wrapRows;
  
  protected short tileWidth;
  
  protected short tileHeight;
  
  protected short bufferWidth;
  
  protected short bufferHeight;
  
  /**
   * Pixels of drawn image still unused beyond each view edge. When one goes negative, scroll marks
   * a strip dirty.
   */
  private short slackLeft;
  
  private short slackRight;
  
  private short slackTop;
  
  private short slackBottom;
  
  /**
   * Grid cell, wrapped to wrapCols/wrapRows, that corresponds to the current top-left tile.
   * Camera's strip redraws read from it.
   */
  protected short mapCol;
  
  protected short mapRow;
  
  /**
   * Scroll position wrapped to the image size; paint uses it as the source origin.
   */
  protected short tileOffsetX;
  
  protected short tileOffsetY;
  
  /**
   * Unwrapped column and row that count the strips consumed. Camera passes them on as the first
   * tile index pair.
   */
  protected short drawCol;
  
  protected short drawRow;
  
  /**
   * Size of the strip found by the last scroll call; reset to 0 at the start of every call.
   */
  protected short stripCols;
  
  protected short stripRows;
  
  public int scrollX;
  
  public int scrollY;
  
  protected boolean dirtyLeft;
  
  protected boolean dirtyRight;
  
  protected boolean dirtyTop;
  
  protected boolean dirtyBottom;
  
  protected boolean enabled = false;
  
  public short viewX;
  
  public short viewY;
  
  public short viewWidth;
  
  public short viewHeight;
  
  /**
   * Example: width 176 with 16 px tiles gives tileCols 13, wrapCols 14 and a 224 px wide image, so
   * 48 px of right slack after reset.
   */
  public ScrollBuffer(int x, int y, int width, int height, int tileWidth, int tileHeight, int color, boolean enabled) {
    this.viewX = (short)x;
    this.viewY = (short)y;
    this.viewWidth = (short)width;
    this.viewHeight = (short)height;
    this.enabled = enabled;
    if (!this.enabled)
      return; 
    this.tileCols = (short)(width / tileWidth + 2);
    this.tileRows = (short)(height / tileHeight + 2);
    this.tileWidth = (short)tileWidth;
    this.tileHeight = (short)tileHeight;
    this.wrapCols = (short)(width / tileWidth + 3);
    this.wrapRows = (short)(height / tileHeight + 3);
    this.bufferWidth = (short)((width / tileWidth + 3) * tileWidth);
    this.bufferHeight = (short)((height / tileHeight + 3) * tileHeight);
    this.image = Image.createImage(this.bufferWidth, this.bufferHeight);
    RenderUtil.log("Create BackBuffer : " + this.bufferWidth + " x " + this.bufferHeight);
    this.graphics = this.image.getGraphics();
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    reset();
  }
  
  /**
   * Java's % keeps the sign of a negative input, so it is shifted by the grid size. Example: with
   * wrapCols 14, -3 gives 11.
   */
  protected final int wrapCol(int col) {
    if (col >= 0)
      return col % this.wrapCols; 
    return this.wrapCols + col % this.wrapCols;
  }
  
  protected final int wrapRow(int row) {
    if (row >= 0)
      return row % this.wrapRows; 
    return this.wrapRows + row % this.wrapRows;
  }
  
  protected final int wrapPixelX(int x) {
    if (x >= 0)
      return x % this.bufferWidth; 
    return this.bufferWidth + x % this.bufferWidth;
  }
  
  protected final int wrapPixelY(int y) {
    if (y >= 0)
      return y % this.bufferHeight; 
    return this.bufferHeight + y % this.bufferHeight;
  }
  
  /**
   * Clears only the image reference.
   */
  final void release() {
    this.image = null;
  }
  
  /**
   * Puts the view at the image's top-left corner, so all spare pixels sit on the right and bottom.
   */
  protected final void reset() {
    this.scrollX = 0;
    this.scrollY = 0;
    this.slackLeft = 0;
    this.slackRight = (short)(this.bufferWidth - this.viewWidth);
    this.slackTop = 0;
    this.slackBottom = (short)(this.bufferHeight - this.viewHeight);
    this.tileOffsetX = 0;
    this.tileOffsetY = 0;
    this.stripCols = 0;
    this.stripRows = 0;
    this.mapCol = 0;
    this.mapRow = 0;
    this.drawCol = 0;
    this.drawRow = 0;
  }
  
  // moves the view and marks the tile strips that must be redrawn
  protected final void scroll(int dx, int dy) {
    // The scroll position moves even when disabled, because Camera's unbuffered tile drawing reads
    // it.
    this.scrollX += dx;
    this.scrollY += dy;
    if (!this.enabled)
      return; 
    this.slackLeft = (short)(this.slackLeft + dx);
    this.slackRight = (short)(this.slackRight - dx);
    this.slackTop = (short)(this.slackTop + dy);
    this.slackBottom = (short)(this.slackBottom - dy);
    this.stripCols = 0;
    this.stripRows = 0;
    this.tileOffsetX = (short)wrapPixelX(this.scrollX);
    this.tileOffsetY = (short)wrapPixelY(this.scrollY);
    if (this.slackRight < 0) {
      this.dirtyRight = true;
      // Example: 16 px tiles, slack 48 and dx 50 leave slackRight at -2. That gives 1 strip,
      // slackLeft 34 and slackRight 14.
      this.stripCols = (short)(Math.abs(this.slackRight) / this.tileWidth + 1);
      this.drawCol += this.stripCols;
      this.mapCol = (short)wrapCol(this.mapCol + this.stripCols);
      this.slackLeft = (short)(this.slackLeft - this.tileWidth * this.stripCols);
      this.slackRight = (short)(this.slackRight + this.tileWidth * this.stripCols);
    } 
    // Mirrors the right case. If both sides are hit in one call, this count replaces stripCols.
    if (this.slackLeft < 0) {
      this.dirtyLeft = true;
      this.stripCols = (short)(Math.abs(this.slackLeft) / this.tileWidth + 1);
      this.drawCol -= this.stripCols;
      this.mapCol = (short)wrapCol(this.mapCol - this.stripCols);
      this.slackLeft = (short)(this.slackLeft + this.tileWidth * this.stripCols);
      this.slackRight = (short)(this.slackRight - this.tileWidth * this.stripCols);
    } 
    if (this.slackBottom < 0) {
      this.dirtyBottom = true;
      this.stripRows = (short)(Math.abs(this.slackBottom) / this.tileHeight + 1);
      this.drawRow += this.stripRows;
      this.mapRow = (short)wrapRow(this.mapRow + this.stripRows);
      this.slackTop = (short)(this.slackTop - this.tileHeight * this.stripRows);
      this.slackBottom = (short)(this.slackBottom + this.tileHeight * this.stripRows);
    } 
    // Mirrors the bottom case for upward moves.
    if (this.slackTop < 0) {
      this.dirtyTop = true;
      this.stripRows = (short)(Math.abs(this.slackTop) / this.tileHeight + 1);
      this.drawRow -= this.stripRows;
      this.mapRow = (short)wrapRow(this.mapRow - this.stripRows);
      this.slackTop = (short)(this.slackTop + this.tileHeight * this.stripRows);
      this.slackBottom = (short)(this.slackBottom - this.tileHeight * this.stripRows);
    } 
  }
  
  // draws the wrapped back buffer in up to four pieces
  protected final void paint(Graphics g) {
    // firstWidth and firstHeight are the image pixels from tileOffset to the image edge, capped at
    // the view size. Example: image 224, offset 100 and view 176 give 124 then 52 px.
    int firstWidth = this.bufferWidth - this.tileOffsetX;
    int firstHeight = this.bufferHeight - this.tileOffsetY;
    if (firstWidth > this.viewWidth)
      firstWidth = this.viewWidth; 
    if (firstHeight > this.viewHeight)
      firstHeight = this.viewHeight; 
    int restWidth = this.viewWidth - firstWidth;
    int restHeight = this.viewHeight - firstHeight;
    // The piece from the scroll origin goes at the view's top-left.
    if (firstWidth > 0 && firstHeight > 0)
      RenderUtil.drawTransformedRegion(g, this.image, this.tileOffsetX, this.tileOffsetY, firstWidth, firstHeight, this.viewX + 0, this.viewY + 0, 0, 0); 
    // The wrapped corner, from the image origin, goes at the bottom-right.
    if (restWidth > 0 && restHeight > 0)
      RenderUtil.drawTransformedRegion(g, this.image, 0, 0, restWidth, restHeight, this.viewX + firstWidth, this.viewY + firstHeight, 0, 0); 
    // The lower-left piece, whose rows wrap to the image top.
    if (firstWidth > 0 && restHeight > 0)
      RenderUtil.drawTransformedRegion(g, this.image, this.tileOffsetX, 0, firstWidth, restHeight, this.viewX + 0, this.viewY + firstHeight, 0, 0); 
    // The upper-right piece, whose columns wrap to the image's left edge.
    if (restWidth > 0 && firstHeight > 0)
      RenderUtil.drawTransformedRegion(g, this.image, 0, this.tileOffsetY, restWidth, firstHeight, this.viewX + firstWidth, this.viewY + 0, 0, 0); 
  }
}
