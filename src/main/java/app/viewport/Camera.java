/*
 * Keeps a tile-map view in step with a scroll position and draws it, its sprites and a backdrop
 * into view rectangles, and answers collision queries for sprite moves. Each ScrollBuffer holds
 * the scroll state and an optional wrap-around back image. scrollBy clamps a move, lets the buffer
 * work out which tile strips went stale, and then repaints only those strips. Per frame,
 * drawBuffer, drawBackdrop and the sprite-drawing methods each clip to a buffer's view and restore
 * the caller's clip afterwards. Sprite moves go through moveSprite, which undoes any step that
 * isBlocked rejects. The setters must run before any other call, because every method indexes the
 * arrays they supply.
 */
package app.viewport;

import actionengine.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
  /**
   * Tile type that moveSprite passes to hitsTerrain: only tiles whose tileData type equals it can
   * block.
   */
  private short blockingTileType;
  
  /**
   * Box index that moveSprite uses for both the moving sprite and the sprite it is tested against.
   */
  private short collisionBox;
  
  /**
   * When set, tiles draw highlighted or bordered, and sprites also draw their collision boxes in
   * overlayColor.
   */
  public boolean showCollisionBoxes = false;
  
  private ScrollBuffer[] buffers;
  
  private TileMap[] layers;
  
  private Sprite2[] sprites;
  
  /**
   * Step last applied by moveSprite, kept so the same step can be undone.
   */
  private int offsetX;
  
  private int offsetY;
  
  public int overlayColor = -65536;
  
  /**
   * Fill colour for the unbuffered view, and the colour passed to highlighted and bordered tiles.
   */
  public int clearColor = -65536;
  
  public Camera() {
    this.showCollisionBoxes = false;
    this.collisionBox = 2;
    this.blockingTileType = 1;
    this.showCollisionBoxes = false;
  }
  
  public final void setBuffers(ScrollBuffer[] buffers) {
    this.buffers = buffers;
  }
  
  public final void setLayers(TileMap[] layers) {
    this.layers = layers;
  }
  
  public final void setSprites(Sprite2[] sprites) {
    this.sprites = sprites;
  }
  
  /**
   * Releases the image of buffer 0 only; any other buffers keep theirs.
   */
  public final void releaseBuffers() {
    this.buffers[0].release();
  }
  
  /**
   * Scroll getters read buffer 0, which the view-edge checks below also treat as the main view.
   */
  public final int getScrollX() {
    return this.buffers[0].scrollX;
  }
  
  public final int getScrollY() {
    return this.buffers[0].scrollY;
  }
  
  /**
   * Resetting puts scroll, slack and tile origins back to zero, so the full redraw starts from the
   * map's top-left corner. Only layer 0 is drawn into the buffers.
   */
  public final void refresh() {
    for (int i = 0; i < this.buffers.length; i++) {
      this.buffers[i].reset();
      redrawBuffer(i, 0);
    } 
  }
  
  /**
   * Repaints every cell of the back image (wrapCols × wrapRows) with no effect when the buffer is
   * disabled. The first index pair counts from drawCol/drawRow; the second counts from
   * mapCol/mapRow, wrapped to the buffer grid.
   */
  private final void redrawBuffer(int bufferIndex, int layerIndex) {
    if (this.buffers[bufferIndex].enabled) {
      Graphics graphics = this.buffers[bufferIndex].graphics;
      short startCol = this.buffers[bufferIndex].drawCol;
      short startRow = this.buffers[bufferIndex].drawRow;
      short mapCol = this.buffers[bufferIndex].mapCol;
      short mapRow = this.buffers[bufferIndex].mapRow;
      for (int col = 0; col < this.buffers[bufferIndex].wrapCols; col++) {
        for (int row = 0; row < this.buffers[bufferIndex].wrapRows; row++) {
          if (!this.showCollisionBoxes) {
            this.layers[layerIndex].drawTile(graphics, startCol + col, startRow + row, this.buffers[bufferIndex].wrapCol(mapCol + col), this.buffers[bufferIndex]
                .wrapRow(mapRow + row));
          } else {
            this.layers[layerIndex].drawTileHighlighted(graphics, startCol + col, startRow + row, this.buffers[bufferIndex]
                .wrapCol(mapCol + col), this.buffers[bufferIndex]
                .wrapRow(mapRow + row), this.clearColor);
          } 
        } 
      } 
    } 
  }
  
  /**
   * Scrolls one buffer by up to (dx, dy) pixels within the map, then redraws only the strips that
   * ScrollBuffer.scroll marks as dirty. A request of (0, 0) does nothing.
   */
  public final void scrollBy(int bufferIndex, int layerIndex, int dx, int dy) {
    if (dx == 0 && dy == 0)
      return; 
    int maxX = 0;
    int maxY = 0;
    int targetX = this.buffers[bufferIndex].scrollX + dx;
    int targetY = this.buffers[bufferIndex].scrollY + dy;
    // clamp the scroll to the map bounds
    if (targetX < 0) {
      // Example: with a map 40 tiles of 16 px wide (640 px), viewWidth 176, scrollX 460 and dx 10,
      // the target right edge is 646, so maxX is 464 and dx is cut to 4.
      dx = 0 - this.buffers[bufferIndex].scrollX;
    } else if (targetX + this.buffers[bufferIndex].viewWidth > TileMap.cols * TileMap.tileWidth) {
      maxX = TileMap.cols * TileMap.tileWidth - this.buffers[bufferIndex].viewWidth;
      dx = maxX - this.buffers[bufferIndex].scrollX;
    } 
    if (targetY < 0) {
      dy = 0 - this.buffers[bufferIndex].scrollY;
    } else if (targetY + this.buffers[bufferIndex].viewHeight > TileMap.rows * TileMap.tileHeight) {
      maxY = TileMap.rows * TileMap.tileHeight - this.buffers[bufferIndex].viewHeight;
      dy = maxY - this.buffers[bufferIndex].scrollY;
    } 
    // Called even when clamping has reduced the move to zero. scroll updates scrollX/scrollY and,
    // if the buffer is enabled, drawCol, mapCol and the dirty flags used below.
    this.buffers[bufferIndex].scroll(dx, dy);
    if (this.buffers[bufferIndex].enabled) {
      Graphics graphics = this.buffers[bufferIndex].graphics;
      // Scroll has already moved drawCol and mapCol forward by stripCols. The newly exposed right
      // strip is therefore the last stripCols columns of the wrapped grid, read from mapCol minus
      // stripCols.
      if (this.buffers[bufferIndex].dirtyRight) {
        short count = this.buffers[bufferIndex].stripCols;
        short rows = this.buffers[bufferIndex].wrapRows;
        int startCol = this.buffers[bufferIndex].drawCol + this.buffers[bufferIndex].wrapCols - this.buffers[bufferIndex].stripCols;
        short startRow = this.buffers[bufferIndex].drawRow;
        int mapCol = this.buffers[bufferIndex].mapCol - this.buffers[bufferIndex].stripCols;
        short mapRow = this.buffers[bufferIndex].mapRow;
        for (int col = 0; col < count; col++) {
          for (int row = 0; row < rows; row++) {
            if (!this.showCollisionBoxes) {
              this.layers[layerIndex].drawTile(graphics, startCol + col, startRow + row, this.buffers[bufferIndex].wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row));
            } else {
              this.layers[layerIndex].drawTileHighlighted(graphics, startCol + col, startRow + row, this.buffers[bufferIndex]
                  .wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row), this.clearColor);
            } 
          } 
        } 
        // Flags are cleared only here. A strip that is not redrawn stays marked for a later call.
        this.buffers[bufferIndex].dirtyRight = false;
      } 
      if (this.buffers[bufferIndex].dirtyLeft) {
        short count = this.buffers[bufferIndex].stripCols;
        short rows = this.buffers[bufferIndex].wrapRows;
        short startCol = this.buffers[bufferIndex].drawCol;
        short startRow = this.buffers[bufferIndex].drawRow;
        // tileCols + 1 equals wrapCols (w/tw + 2 + 1), so after wrapping, this strip starts at
        // mapCol itself. The left strip is the first stripCols columns at drawCol.
        int mapCol = this.buffers[bufferIndex].mapCol + this.buffers[bufferIndex].tileCols + 1;
        short mapRow = this.buffers[bufferIndex].mapRow;
        for (int col = 0; col < count; col++) {
          for (int row = 0; row < rows; row++) {
            if (!this.showCollisionBoxes) {
              this.layers[layerIndex].drawTile(graphics, startCol + col, startRow + row, this.buffers[bufferIndex].wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row));
            } else {
              this.layers[layerIndex].drawTileHighlighted(graphics, startCol + col, startRow + row, this.buffers[bufferIndex]
                  .wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row), this.clearColor);
            } 
          } 
        } 
        this.buffers[bufferIndex].dirtyLeft = false;
      } 
      if (this.buffers[bufferIndex].dirtyBottom) {
        short count = this.buffers[bufferIndex].stripRows;
        short cols = this.buffers[bufferIndex].wrapCols;
        // Mirrors the right-strip case for rows: the last stripRows rows, taken from mapRow minus
        // stripRows.
        int startRow = this.buffers[bufferIndex].drawRow + this.buffers[bufferIndex].wrapRows - this.buffers[bufferIndex].stripRows;
        short startCol = this.buffers[bufferIndex].drawCol;
        int mapRow = this.buffers[bufferIndex].mapRow - this.buffers[bufferIndex].stripRows;
        short mapCol = this.buffers[bufferIndex].mapCol;
        for (int col = 0; col < cols; col++) {
          for (int row = 0; row < count; row++) {
            if (!this.showCollisionBoxes) {
              this.layers[layerIndex].drawTile(graphics, startCol + col, startRow + row, this.buffers[bufferIndex].wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row));
            } else {
              this.layers[layerIndex].drawTileHighlighted(graphics, startCol + col, startRow + row, this.buffers[bufferIndex]
                  .wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row), this.clearColor);
            } 
          } 
        } 
        this.buffers[bufferIndex].dirtyBottom = false;
      } 
      if (this.buffers[bufferIndex].dirtyTop) {
        short count = this.buffers[bufferIndex].stripRows;
        short cols = this.buffers[bufferIndex].wrapCols;
        short startRow = this.buffers[bufferIndex].drawRow;
        short startCol = this.buffers[bufferIndex].drawCol;
        // As with the left strip, tileRows + 1 equals wrapRows, so this resolves to mapRow after
        // wrapping.
        int mapRow = this.buffers[bufferIndex].mapRow + this.buffers[bufferIndex].tileRows + 1;
        short mapCol = this.buffers[bufferIndex].mapCol;
        for (int col = 0; col < cols; col++) {
          for (int row = 0; row < count; row++) {
            if (!this.showCollisionBoxes) {
              this.layers[layerIndex].drawTile(graphics, startCol + col, startRow + row, this.buffers[bufferIndex].wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row));
            } else {
              this.layers[layerIndex].drawTileHighlighted(graphics, startCol + col, startRow + row, this.buffers[bufferIndex]
                  .wrapCol(mapCol + col), this.buffers[bufferIndex]
                  .wrapRow(mapRow + row), this.clearColor);
            } 
          } 
        } 
        this.buffers[bufferIndex].dirtyTop = false;
      } 
    } 
  }
  
  // returns sprite indices ordered by descending posY
  public final int[] sortByDepth(Sprite2[] spriteList) {
    // Builds an index permutation instead of reordering spriteList. depths is indexed by the
    // original position. Equal posY values are never swapped. Example: posY {10, 30, 20} gives
    // order {1, 2, 0}.
    int[] order = new int[spriteList.length];
    int[] depths = new int[spriteList.length];
    for (int i = 0; i < spriteList.length; i++) {
      order[i] = i;
      depths[i] = spriteList[i].posY;
    } 
    for (int i = 0; i < spriteList.length; i++) {
      for (int j = i + 1; j < spriteList.length; j++) {
        if (depths[order[i]] < depths[order[j]]) {
          int temp = order[i];
          order[i] = order[j];
          order[j] = temp;
        } 
      } 
    } 
    return order;
  }
  
  /**
   * Paints the back image when the buffer is enabled, otherwise draws the tiles directly. Both
   * paths are clipped to the view, and the caller's clip is restored afterwards.
   */
  public final void drawBuffer(Graphics g, int bufferIndex) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(this.buffers[bufferIndex].viewX, this.buffers[bufferIndex].viewY, this.buffers[bufferIndex].viewWidth, this.buffers[bufferIndex].viewHeight);
    if (this.buffers[bufferIndex].enabled) {
      this.buffers[bufferIndex].paint(g);
    } else {
      drawTiles(g, bufferIndex);
    } 
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final void drawBackdrop(Graphics g, int bufferIndex, Image image) {
    // Integer division: any part of the map wider than a whole number of image widths gets no
    // extra copy. Horizontally the image moves at half of buffer 0's scrollX, so scrollX 100
    // shifts it left 50 px. Vertically it follows the given buffer's scrollY in full.
    int count = this.layers[0].getPixelWidth() / image.getWidth();
    for (int i = 0; i < count; i++)
      g.drawImage(image, i * image.getWidth() - this.buffers[0].scrollX / 2, - this.buffers[bufferIndex].scrollY, 0); 
  }
  
  /**
   * Draws sprites in world coordinates into the buffer's view, culling those outside it and
   * flagging each one's inView state. spriteList must have at least one element, because the draw
   * mode is read from spriteList[0].info[1].
   */
  public final void drawSprites(Graphics g, int bufferIndex, Sprite2[] spriteList) {
    int[] order = null;
    // For info[1] values 3, 4 and 5 the list order is kept as given. Otherwise the sprites are
    // depth sorted.
    if (spriteList[0].info[1] == 3 || spriteList[0].info[1] == 4 || spriteList[0].info[1] == 5) {
      order = null;
    } else {
      order = sortByDepth(spriteList);
    } 
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(this.buffers[bufferIndex].viewX, this.buffers[bufferIndex].viewY, this.buffers[bufferIndex].viewWidth, this.buffers[bufferIndex].viewHeight);
    // Walks backwards, so with descending-posY order the smallest posY is painted first and the
    // largest ends up on top.
    for (int i = spriteList.length - 1; i >= 0; i--) {
      int index;
      if (spriteList[0].info[1] == 3 || spriteList[0].info[1] == 4 || spriteList[0].info[1] == 5) {
        index = i;
      } else {
        index = order[i];
      } 
      // The horizontal test uses box 1's span. The vertical test allows 80 px of slack on both
      // sides plus half of firstPartHeight above the view.
      if (spriteList[index].visible && spriteList[index].posX + spriteList[index].boxOffsetX[1] < this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewWidth && spriteList[index].posX + spriteList[index].boxWidths[1] + spriteList[index].boxOffsetX[1] > this.buffers[bufferIndex].scrollX && spriteList[index].posY - 80 < this.buffers[bufferIndex].scrollY + this.buffers[bufferIndex].viewHeight && spriteList[index].posY + 80 > this.buffers[bufferIndex].scrollY - spriteList[index].firstPartHeight / 2) {
        spriteList[index].inView = true;
        // World-to-screen shift: with scrollX 200 and viewX 0, a sprite at posX 250 is drawn at x
        // 50.
        spriteList[index].offsetX = - this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewX;
        spriteList[index].offsetY = - this.buffers[bufferIndex].scrollY + this.buffers[bufferIndex].viewY;
        // While either skill flag is set, sprites with role 1 or info[0] 5 are not painted.
        // Culling, offsets and box drawing still apply to them.
        if ((GameScreen.skillTwoActive && spriteList[index].role != 1 && spriteList[index].info[0] != 5) || 
          GameScreen.skillOneActive && spriteList[index].role != 1 && spriteList[index].info[0] != 5 || (
          !GameScreen.skillTwoActive && !GameScreen.skillOneActive))
          try {
            // A failing paint is logged and the loop goes on, so one sprite cannot stop the others
            // from drawing.
            spriteList[index].paint(g);
          } catch (Exception exception) {
            System.out.println("the " + spriteList[index].info[0] + "is error");
          }  
        if (this.showCollisionBoxes)
          spriteList[index].paintBoxes(g, this.overlayColor); 
      } else {
        spriteList[index].inView = false;
      } 
      // enteredView goes from 0 to 1 only once the sprite's horizontal extent is at least 16 px
      // inside both view edges and no dialogue is active. Nothing here sets it back to 0.
      if (!GameScreen.dialogueActive && spriteList[index].posX + spriteList[index].boxWidths[1] / 2 < this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewWidth - 16 && spriteList[index].posX - spriteList[index].boxWidths[1] / 2 > this.buffers[bufferIndex].scrollX + 16 && spriteList[index].enteredView == 0)
        spriteList[index].enteredView = 1; 
    } 
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Draws one visible sprite without view culling, but with the same clip and offset handling as
   * drawSprites.
   */
  public final void drawSprite(Graphics g, int bufferIndex, Sprite2 sprite) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(this.buffers[bufferIndex].viewX, this.buffers[bufferIndex].viewY, this.buffers[bufferIndex].viewWidth, this.buffers[bufferIndex].viewHeight);
    if (sprite.visible) {
      sprite.inView = true;
      sprite.offsetX = - this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewX;
      sprite.offsetY = - this.buffers[bufferIndex].scrollY + this.buffers[bufferIndex].viewY;
      // Only skillTwoActive suppresses role-1 sprites here; skillOneActive has no effect.
      if ((GameScreen.skillTwoActive && sprite.role != 1) || !GameScreen.skillTwoActive)
        sprite.paint(g); 
      if (this.showCollisionBoxes)
        sprite.paintBoxes(g, this.overlayColor); 
    } else {
      sprite.inView = false;
    } 
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Draws the list in reverse index order without sorting, culling, or setting inView or offsets.
   * The sprites' existing offsets are used.
   */
  public final void drawSpritesPlain(Graphics g, int bufferIndex, Sprite2[] spriteList) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(this.buffers[bufferIndex].viewX, this.buffers[bufferIndex].viewY, this.buffers[bufferIndex].viewWidth, this.buffers[bufferIndex].viewHeight);
    for (int i = spriteList.length - 1; i >= 0; i--) {
      if (spriteList[i].visible)
        spriteList[i].paint(g); 
      // Boxes are drawn even for sprites that are not visible.
      if (this.showCollisionBoxes)
        spriteList[i].paintBoxes(g, this.overlayColor); 
    } 
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Returns true when the sprite at spriteIndex would hit terrain or a role-1 sprite. For sprite 0
   * only, it also returns true when box 2's horizontal half-extents cross buffer 0's view edges,
   * with rightViewMargin added on the right.
   */
  public final boolean isBlocked(int spriteIndex, int box, int otherBox, int mode, int layerIndex, int tileType) {
    if (spriteIndex == 0 && this.sprites[0].posX + this.sprites[0].boxWidths[2] / 2 + this.sprites[0].rightViewMargin > this.buffers[0].scrollX + this.buffers[0].viewWidth)
      return true; 
    if (spriteIndex == 0 && this.sprites[0].posX - this.sprites[0].boxWidths[2] / 2 < this.buffers[0].scrollX)
      return true; 
    if (hitsTerrain(spriteIndex, box, layerIndex, tileType) || hitsSprite(spriteIndex, box, otherBox, mode))
      return true; 
    return false;
  }
  
  /**
   * Before the game starts, only map-edge limits apply. After that, every tile under the box is
   * scanned. Both paths return false when terrain collision is off, the box flags are 0, or
   * boxCapacity is not positive.
   */
  public final boolean hitsTerrain(int spriteIndex, int box, int layerIndex, int tileType) {
    if (!GameScreen.gameStarted) {
      if (!this.sprites[spriteIndex].collidesWithTerrain || this.sprites[spriteIndex].boxFlags[box] == 0 || this.sprites[spriteIndex].boxCapacity <= 0)
        return false; 
      // The left test adds a fixed 15 px to the box offset. The right and bottom limits stop one
      // tile short of the map's last column and row.
      if (this.sprites[spriteIndex].posX - (this.sprites[spriteIndex].boxOffsetX[box] + 15) <= 0 || this.sprites[spriteIndex].posX + this.sprites[spriteIndex].boxOffsetX[box] >= (TileMap.cols - 1) * TileMap.tileWidth)
        return true; 
      if (this.sprites[spriteIndex].posY - this.sprites[spriteIndex].boxOffsetY[box] <= 0 || this.sprites[spriteIndex].posY + this.sprites[spriteIndex].boxOffsetY[box] >= (TileMap.rows - 1) * TileMap.tileHeight)
        return true; 
      return false;
    } 
    if (this.sprites[spriteIndex].collidesWithTerrain && this.sprites[spriteIndex].boxFlags[box] != 0 && this.sprites[spriteIndex].boxCapacity > 0) {
      // Covers one more column than the box width needs so a box straddling a tile boundary is
      // fully tested. Example: width 16 with 16 px tiles gives (15 / 16) + 2 = 2 columns.
      int startCol = (this.sprites[spriteIndex].posX - this.sprites[spriteIndex].boxWidths[box]) / TileMap.tileWidth;
      int startRow = (this.sprites[spriteIndex].posY + this.sprites[spriteIndex].boxOffsetY[box]) / TileMap.tileHeight;
      int cols = (this.sprites[spriteIndex].boxWidths[box] - 1) / TileMap.tileWidth + 2;
      int rows = (this.sprites[spriteIndex].boxHeights[box] - 1) / TileMap.tileHeight + 1;
      for (int row = startRow; row < startRow + rows; row++) {
        for (int col = startCol; col < startCol + cols; col++) {
          // outside the map counts as a hit
          if (col < 0 || col > (TileMap.tiles[0]).length - 1 || row < 0 || row > TileMap.tiles.length - 1)
            return true; 
          // The tile's type comes from tileData entry tile * 7 + 6. A positive tileType must match
          // it exactly, a negative one accepts any positive type, and 0 matches nothing. The box
          // flags must share a bit with the layer's flags for that type, and the box must overlap
          // the type's sub-rectangle inside the tile cell.
          if (((tileType > 0 && GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6] == tileType) || (tileType < 0 && GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6] > 0)) && (this.sprites[spriteIndex].boxFlags[box] & this.layers[layerIndex].flags[GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6]]) != 0 && 
            
            Sprite2.boxHits(this.sprites[spriteIndex], box, col * TileMap.tileWidth + this.layers[layerIndex].offsetsX[GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6]], row * TileMap.tileHeight + this.layers[layerIndex].offsetsY[GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6]], this.layers[layerIndex].widths[GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6]], this.layers[layerIndex].heights[GameScreen.tileData[TileMap.tiles[row][col] * 7 + 6]]))
            return true; 
        } 
      } 
      return false;
    } 
    return false;
  }
  
  /**
   * Tests only posX against buffer 0's horizontal view range. Both edges count as inside.
   */
  public final boolean isOutsideViewX(Sprite2 sprite, int ignored1, int ignored2, int ignored3) {
    if (sprite.posX <= this.buffers[0].scrollX + this.buffers[0].viewWidth && sprite.posX >= this
      .buffers[0].scrollX)
      return false; 
    return true;
  }
  
  public final boolean isOutsideView(Sprite2[] spriteList, int index, int ignored1, int ignored2, int ignored3) {
    // Returns false only if all four hold: box 1 overlaps the view horizontally, posY lies
    // strictly below the view top, and posY plus box 1's Y offset plus box 0's height stays above
    // the view bottom.
    if (spriteList[index].boxOffsetX[1] + spriteList[index].boxWidths[1] + spriteList[index].posX > this.buffers[0].scrollX && spriteList[index].posY > this.buffers[0].scrollY && spriteList[index].boxOffsetX[1] + spriteList[index].posX < this.buffers[0].viewWidth + this.buffers[0].scrollX && spriteList[index].posY + spriteList[index].boxOffsetY[1] + spriteList[index].boxHeights[0] < this.buffers[0].viewHeight + this.buffers[0].scrollY)
      return false; 
    return true;
  }
  
  /**
   * Scans every other visible sprite that also has sprite collision on. Only a hit against a
   * role-1 sprite returns true; contact with any other role is ignored.
   */
  public final boolean hitsSprite(int spriteIndex, int box, int otherBox, int mode) {
    if (this.sprites[spriteIndex].boxCapacity <= 0)
      return false; 
    if (this.sprites[spriteIndex].collidesWithSprites && this.sprites[spriteIndex].boxFlags[box] != 0) {
      for (int other = this.sprites.length - 1; other >= 0; other--) {
        if (spriteIndex != other && this.sprites[other].collidesWithSprites && 
          this.sprites[other].visible) {
          int kind;
          if (this.sprites[other].role == 1) {
            kind = 1;
          } else {
            kind = 2;
          } 
          // A non-negative mode tests the given boxes with collidesWith. A negative mode tests box
          // 2 against box 2 with boxesIntersect.
          if (mode >= 0 && Sprite2.collidesWith(this.sprites[spriteIndex], box, this.sprites[other], otherBox))
            if (kind == 1)
              return true;  
          if (mode < 0 && Sprite2.boxesIntersect(this.sprites[spriteIndex], 2, this.sprites[other], 2))
            if (kind == 1)
              return true;  
        } 
      } 
      return false;
    } 
    return false;
  }
  
  /**
   * Returns true when the move was refused, and sets moveBlocked to match. Invisible or immovable
   * sprites return false without moving.
   */
  public final boolean moveSprite(int spriteIndex, int layerIndex, int dx, int dy) {
    if (!this.sprites[spriteIndex].visible || !this.sprites[spriteIndex].movable)
      return false; 
    // If the sprite already overlaps something before the move (checked in mode -1), it is first
    // pushed back by (-dx, -dy).
    if (isBlocked(spriteIndex, this.collisionBox, this.collisionBox, -1, layerIndex, this.blockingTileType))
      this.sprites[spriteIndex].move(-dx, -dy); 
    this.offsetX = dx;
    this.offsetY = dy;
    this.sprites[spriteIndex].move(this.offsetX, this.offsetY);
    // The move is also refused when posY is at or above bgHeight minus buffer 0's scrollY. In that
    // case the step is undone with the saved offset.
    if (isBlocked(spriteIndex, this.collisionBox, this.collisionBox, this.collisionBox, layerIndex, this.blockingTileType) || this.sprites[spriteIndex].posY <= GameScreen.bgHeight - this.buffers[0].scrollY) {
      this.sprites[spriteIndex].move(-this.offsetX, -this.offsetY);
      this.sprites[spriteIndex].moveBlocked = true;
      return true;
    } 
    this.sprites[spriteIndex].moveBlocked = false;
    return false;
  }
  
  /**
   * Fallback used when a buffer has no back image. Layers are drawn from last to first over a
   * clearColor fill, so layer 0 ends up on top.
   */
  private final void drawTiles(Graphics g, int bufferIndex) {
    g.setColor(this.clearColor);
    g.fillRect(this.buffers[bufferIndex].viewX, this.buffers[bufferIndex].viewY, this.buffers[bufferIndex].viewWidth, this.buffers[bufferIndex].viewHeight);
    for (int layer = this.layers.length - 1; layer >= 0; layer--) {
      int startCol = this.buffers[bufferIndex].scrollX / TileMap.tileWidth;
      int startRow = this.buffers[bufferIndex].scrollY / TileMap.tileHeight;
      // Adds two tiles so partial tiles at both edges are covered. Example: viewWidth 176 with 16
      // px tiles gives 175 / 16 + 2 = 12 columns.
      int cols = (this.buffers[bufferIndex].viewWidth - 1) / TileMap.tileWidth + 2;
      int rows = (this.buffers[bufferIndex].viewHeight - 1) / TileMap.tileHeight + 2;
      for (int row = startRow; row < startRow + rows; row++) {
        for (int col = startCol; col < startCol + cols; col++) {
          // The screen position is the tile's world pixel position minus the scroll, plus the view
          // origin.
          this.layers[layer].drawNonEmptyTile(g, col, row, col * TileMap.tileWidth - this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewX, row * TileMap.tileHeight - this.buffers[bufferIndex].scrollY + this.buffers[bufferIndex].viewY);
          if (this.showCollisionBoxes)
            this.layers[layer].drawTileBorder(g, col, row, col * TileMap.tileWidth - this.buffers[bufferIndex].scrollX + this.buffers[bufferIndex].viewX, row * TileMap.tileHeight - this.buffers[bufferIndex].scrollY + this.buffers[bufferIndex].viewY, this.clearColor); 
        } 
      } 
    } 
  }
}
