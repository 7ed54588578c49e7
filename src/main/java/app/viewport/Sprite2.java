/*
 * Models one animated game object built from image parts, with collision boxes and a stack of game
 * stats. addPart registers parts, taking each part's size from the SpriteTable, and the first part
 * also seeds a zero anchor, box 0 and the sequence {0}. Sequences list frame numbers, and each
 * frame number picks a row of partIndices naming the parts paint draws. advance, stepFrame and
 * seek move the frame cursor, and paint reads it, so at least one part must be added before
 * painting. The static helpers test box overlap through RenderUtil, and copy clones the object,
 * duplicating per-part and per-box arrays but sharing sequences and partIndices.
 */
package app.viewport;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    public int ticks;
    public int rage;
    /**
     * World position; paint adds offsetX/offsetY to it, while the collision helpers use it without
     * them.
     */
    public volatile int posX;
    public volatile int posY;
    public boolean flipped;
    public int stepCount;
    public volatile int pendingCount;
    public int enteredView;
    public volatile int action[];
    public volatile int actionFrame[];
    public volatile int info[];
    public int stateValue;
    public int exp;
    public int scratchY;
    public int scratchZ;
    public int scratchValue;
    public volatile int delayA;
    public volatile int delayB;
    public int moveRange;
    public int stateTimer;
    public int stateCounter;
    public int stateLimit;
    public boolean paused;
    public volatile byte renderMode;
    public volatile boolean hitByPlayer;
    public volatile boolean dirty;
    /**
     * Anchor relative to posX/posY, read by getAbsX/getAbsY, mirrorBoxes and the anchor pixel in
     * paintBoxes; addPart resets it to 0,0 when the first part is added.
     */
    public short anchorX;
    public short anchorY;
    public volatile boolean collidesWithTerrain;
    public byte kind;
    public byte sheetId;
    /**
     * Draw-only shift added by paint and paintBoxes; the collision helpers ignore it.
     */
    public volatile int offsetX;
    public volatile int offsetY;
    public boolean inView;
    public volatile boolean visible;
    public volatile boolean mirrored;
    public volatile boolean alerted;
    public volatile boolean ended;
    public boolean showHitFlash;
    public int hp;
    public int startIndex;
    public int threshold;
    public int stateLevel;
    public int frameDelay;
    public int stateTarget;
    public volatile int pendingFlags;
    public int stateStep;
    public int reserveValue;
    public int spareValue;
    public int stateExtra;
    public int stateOffset;
    public int stateCooldown;
    public int speed;
    public volatile int speedX;
    public volatile int speedY;
    public int role;
    public volatile boolean movable;
    public volatile boolean collidesWithSprites;
    public boolean locked;
    public int stateOwner;
    public boolean moveBlocked;
    public int itemType;
    public int spareCounter;
    public volatile int[] frameIds;
    // Stats, carried from map to map by copy().
    public int level;
    public int maxHp;
    public int maxRage;
    public int expToLevel;
    public int attack;
    public int defense;
    public int critRate;
    public int money;
    public int baseAttack;
    public int sightRange;
    public int rightViewMargin;
    // Per-map state, not copied.
    public int attackerIndex;
    public int eventId;
    public int targetY;
    public boolean entering;
    public int removalState;
    public boolean critical;
    public int lastDamage;
    public int effectFrame;
    public int floorY;
    public boolean wandering;
    public int wanderDir;
    public int wanderDuration;
    public int wanderTime;
    public int idleTicks;
    public boolean ready;
    public int pauseTime;
    /**
     * Size of the first part added, captured by addPart and carried over by copy.
     */
    protected short firstPartHeight = 0;
    protected short firstPartWidth = 0;

    short[][] sequences; //Frame sequences.
    private short seqIndex; //Current animation
    public short boxCapacity; //Maximum number of colliding boxes.
    private short boxCount; //Total colliding boxes.
    private short partCapacity; //Maximum number of parts.
    private short partCount; //Parts added so far.
    
    /**
     * Parallel per-part arrays sized to the constructor's parts count and filled in order by
     * addPart, so index p always describes part p.
     */
    protected byte[] partTransforms;
    protected short[] partHeights;
    protected short[] partWidths;
    protected short[] partTiles;
    protected short[] partX;
    protected short[] partY;
    /**
     * Parallel per-box arrays sized to boxCapacity; only the first boxCount entries are in use,
     * and offsets are relative to posX/posY.
     */
    public short[] boxFlags;
    public short[] boxHeights;
    public short[] boxOffsetX; //Box size & position.
    public short[] boxOffsetY;
    public short[] boxWidths;
    /**
     * Position within the current sequence; advance wraps it, stepFrame stops it at the last
     * frame, and seek sets it directly.
     */
    public short frameIndex;
    /**
     * One row per frame number, listing the parts drawn for that frame in draw order.
     */
    private short[][] partIndices;

    /**
     * Gives part sizes to addPart and does all drawing in paint; copy shares the same instance.
     */
    private SpriteTable renderer;

    static {
        byte flipLookup[][] = {

                {0, 2, 1, 3, 6, 5, 4, 7},
                {2, 0, 3, 1, 4, 7, 6, 5},
                {1, 3, 0, 2, 7, 4, 5, 6},
                {3, 1, 2, 0, 5, 6, 7, 4},
                {6, 7, 4, 5, 3, 0, 2, 1},
                {5, 4, 7, 6, 0, 3, 1, 2},
                {4, 5, 6, 7, 1, 2, 0, 3},
                {7, 6, 5, 4, 2, 1, 3, 0},

        };
    }

    /**
     * Sizes every part array to parts and every box array to boxes, and both counts start at zero.
     * The table must be non-null because addPart and paint call it. sheet is narrowed to a byte,
     * and parts and boxes are narrowed to shorts.
     */
    public Sprite2(SpriteTable table, int sheet, int parts, int boxes) {
        this.anchorX = 0;
        this.anchorY = 0;
        this.posX = 0;
        this.posY = 0;
        this.renderMode = 0x00;
        this.visible = true;
        this.alerted = false;
        this.ended = false;
        this.hitByPlayer = false;
        this.enteredView = 0;
        this.movable = true;
        this.dirty = true;
        this.collidesWithSprites = true;
        this.collidesWithTerrain = true;
        this.inView = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.mirrored = false;
        this.hp = 13;
        this.spareCounter = 0;
        this.frameDelay = 20;
        this.moveRange = 100;
        this.speed = 20;
        this.startIndex = 0;
        this.exp = 0;
        this.threshold = 50;
        this.role = 1;
        this.itemType = -1;
        this.renderer = table;
        this.sheetId = (byte) sheet;

        partCapacity = (short) parts;
        partCount = 0;

        partTransforms = new byte[parts];
        partTiles = new short[parts];
        partWidths = new short[parts];
        partHeights = new short[parts];
        partX = new short[parts];
        partY = new short[parts];

        boxCapacity = (short) boxes;
        boxCount = 0;

        boxFlags = new short[boxes];
        boxOffsetX = new short[boxes];
        boxOffsetY = new short[boxes];
        boxWidths = new short[boxes];
        boxHeights = new short[boxes];

        if (boxCapacity <= 3) {
            //Sprites with three boxes or fewer do not collide with other sprites.
            this.collidesWithSprites = false;
        }
        seqIndex = 0;
        frameIndex = 0;
        // Every row starts as the single entry {0}; addPart then sets row p to {p}, so by default
        // frame p draws just part p.
        partIndices = new short[parts][1];
    }

    /**
     * Called only by copy: it sets the same defaults as the public constructor but allocates no
     * arrays and sets no renderer, leaving copy to fill those in.
     */
    private Sprite2() {
        this.anchorX = 0;
        this.anchorY = 0;
        this.posX = 0;
        this.posY = 0;
        this.renderMode = 0x00;
        this.visible = true;
        this.alerted = false;
        this.ended = false;
        this.hitByPlayer = false;
        this.enteredView = 0;
        this.movable = true;
        this.dirty = true;
        this.collidesWithSprites = true;
        this.collidesWithTerrain = true;
        this.inView = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.mirrored = false;
        this.hp = 13;
        this.spareCounter = 0;
        this.frameDelay = 20;
        this.moveRange = 100;
        this.speed = 20;
        this.startIndex = 0;
        this.exp = 0;
        this.threshold = 50;
        this.role = 1;
        this.itemType = -1;
    }

    /**
     * Appends one sequence of frame numbers. The first call stores the caller's array itself. Each
     * later call rebuilds the outer array one longer, deep-copying every existing row and the new
     * one.
     */
    public final void addSequence(short[] indices) {

        if (sequences != null) {
            //Make a larger copy.
            short[][] temp = new short[sequences.length + 1][];

            // From the second call on, every row is a fresh copy, so the caller's first array
            // stops being shared with this sprite.
            for (int i = 0; i < sequences.length; i++) {
                temp[i] = new short[sequences[i].length];
                System.arraycopy(sequences[i], 0, temp[i], 0, sequences[i].length);
            }

            //Move ref to new.
            sequences = temp;

            sequences[sequences.length - 1] = new short[indices.length];
            System.arraycopy(indices, 0, sequences[sequences.length - 1], 0, indices.length);

        } else {

            //Allocate sequence array.
            sequences = new short[1][];
            //Point to real data.
            sequences[0] = indices;
        }

        // Asks the VM to collect the replaced arrays; the VM may ignore the request.
        System.gc();

    }

    /**
     * Records a box at the next free slot. The arrays hold boxCapacity entries, so callers must
     * not add more boxes than that; all values are narrowed to shorts.
     */
    public final void addBox(int flags, int x, int y, int w, int h) {

        // Past 128 boxes the call only logs a message and adds nothing.
        if (boxCount > 127) {
            RenderUtil.log("Out of Max CD Count !");
            return;
        }

        boxFlags[boxCount] = (short) flags;
        boxOffsetX[boxCount] = (short) x;
        boxOffsetY[boxCount] = (short) y;
        boxWidths[boxCount] = (short) w;
        boxHeights[boxCount] = (short) h;

        boxCount++;
    }

    /**
     * Adds a part drawn at (posX, posY) relative to the sprite, using tile id and a transform code
     * passed through to the renderer. Once partCapacity parts exist, further calls are silently
     * ignored.
     */
    public final void addPart(int posX, int posY, int id, int transform) {
        if (partCount < partCapacity) {

            partTiles[partCount] = (short) id;

            // If the renderer throws for this id, the part is given a fixed 29-wide, 30-high size
            // so it still gets dimensions.
            try {
                partHeights[partCount] = (short) renderer.getSpriteHeight(id);
                partWidths[partCount] = (short) renderer.getSpriteWidth(id);
            } catch (Exception e) {
                partHeights[partCount] = 30;
                partWidths[partCount] = 29;
            }

            // Only the first part sets the default anchor, a zero box 0 and the one-frame sequence
            // {0}; this lets paint run with a single part.
            if (partCount == 0) {
                firstPartHeight = partHeights[0];
                firstPartWidth = partWidths[0];
                setAnchor(0, 0);
                addBox(0, 0, 0, 0, 0);
                addSequence(new short[]{0});
            }

            partX[partCount] = (short) posX;
            partY[partCount] = (short) posY;
            partTransforms[partCount] = (byte) transform;
            // Row partCount of partIndices now holds just this part, so the frame with the same
            // number draws it alone.
            partIndices[partCount][0] = partCount;

            partCount++;
        }
    }

    /**
     * Builds a new sprite through the private constructor and copies rendering, geometry,
     * animation, state and stats fields. Part, box, frameIds, action, actionFrame and info arrays
     * are duplicated when non-null, so editing them on the clone leaves the source untouched.
     * Fields not assigned here, such as mirrored, alerted and ended, keep the constructor
     * defaults.
     */
    public final Sprite2 copy() {
        Sprite2 clone = new Sprite2();

        clone.renderer = this.renderer;
        clone.kind = this.kind;
        clone.sheetId = this.sheetId;

        clone.posX = this.posX;
        clone.posY = this.posY;
        clone.firstPartHeight = this.firstPartHeight;
        clone.firstPartWidth = this.firstPartWidth;
        clone.renderMode = this.renderMode;
        clone.anchorX = this.anchorX;
        clone.anchorY = this.anchorY;
        clone.inView = this.inView;
        clone.visible = this.visible;
        clone.movable = this.movable;
        clone.dirty = this.dirty;
        clone.collidesWithSprites = this.collidesWithSprites;
        clone.collidesWithTerrain = this.collidesWithTerrain;
        clone.offsetX = this.offsetX;
        clone.offsetY = this.offsetY;

        clone.partCount = this.partCount;
        clone.partCapacity = this.partCapacity;
        clone.stateOwner = this.stateOwner;
        // This reference is replaced by a fresh copy below whenever frameIds is non-null.
        clone.frameIds = this.frameIds;
        clone.role = this.role;

        clone.partTiles = this.partTiles;
        if (this.partTiles != null) {
            clone.partTiles = new short[this.partTiles.length];
            System.arraycopy(this.partTiles, 0, clone.partTiles, 0, this.partTiles.length);
        }

        clone.partTransforms = this.partTransforms;
        if (this.partTransforms != null) {
            clone.partTransforms = new byte[this.partTransforms.length];
            System.arraycopy(this.partTransforms, 0, clone.partTransforms, 0, this.partTransforms.length);
        }
        if (this.frameIds != null) {
            clone.frameIds = new int[this.frameIds.length];
            System.arraycopy(this.frameIds, 0, clone.frameIds, 0, this.frameIds.length);
        }
        clone.partWidths = this.partWidths;
        clone.partHeights = this.partHeights;
        clone.partX = this.partX;
        clone.partY = this.partY;
        if (this.partWidths != null) {
            clone.partWidths = new short[this.partWidths.length];
            System.arraycopy(this.partWidths, 0, clone.partWidths, 0, this.partWidths.length);
        }

        if (this.partHeights != null) {
            clone.partHeights = new short[this.partHeights.length];
            System.arraycopy(this.partHeights, 0, clone.partHeights, 0, this.partHeights.length);
        }
        if (this.partX != null) {
            clone.partX = new short[this.partX.length];
            System.arraycopy(this.partX, 0, clone.partX, 0, this.partX.length);
        }
        if (this.partY != null) {
            clone.partY = new short[this.partY.length];
            System.arraycopy(this.partY, 0, clone.partY, 0, this.partY.length);
        }
        clone.boxCount = this.boxCount;
        clone.boxCapacity = this.boxCapacity;

        clone.boxFlags = this.boxFlags;
        clone.boxOffsetX = this.boxOffsetX;
        clone.boxOffsetY = this.boxOffsetY;
        clone.boxWidths = this.boxWidths;
        clone.boxHeights = this.boxHeights;
        if (this.boxFlags != null) {
            clone.boxFlags = new short[this.boxFlags.length];
            System.arraycopy(this.boxFlags, 0, clone.boxFlags, 0, this.boxFlags.length);
        }
        if (this.boxOffsetX != null) {
            clone.boxOffsetX = new short[this.boxOffsetX.length];
            System.arraycopy(this.boxOffsetX, 0, clone.boxOffsetX, 0, this.boxOffsetX.length);
        }
        if (this.boxOffsetY != null) {
            clone.boxOffsetY = new short[this.boxOffsetY.length];
            System.arraycopy(this.boxOffsetY, 0, clone.boxOffsetY, 0, this.boxOffsetY.length);
        }
        if (this.boxWidths != null) {
            clone.boxWidths = new short[this.boxWidths.length];
            System.arraycopy(this.boxWidths, 0, clone.boxWidths, 0, this.boxWidths.length);
        }
        if (this.boxHeights != null) {
            clone.boxHeights = new short[this.boxHeights.length];
            System.arraycopy(this.boxHeights, 0, clone.boxHeights, 0, this.boxHeights.length);
        }

        // Shared, not copied: setSequenceAt or setPartIndices on either sprite changes what both
        // draw, until addSequence replaces one sprite's outer array.
        clone.partIndices = this.partIndices;

        clone.sequences = this.sequences;
        clone.seqIndex = this.seqIndex;
        clone.frameIndex = this.frameIndex;

        if (this.actionFrame != null) {
            clone.actionFrame = new int[this.actionFrame.length];
            System.arraycopy(this.actionFrame, 0, clone.actionFrame, 0, this.actionFrame.length);
        }
        if (this.action != null) {
            clone.action = new int[this.action.length];
            System.arraycopy(this.action, 0, clone.action, 0, this.action.length);
        }
        if (this.info != null) {
            clone.info = new int[this.info.length];
            System.arraycopy(this.info, 0, clone.info, 0, this.info.length);
        }

        clone.speedX = this.speedX;
        clone.speedY = this.speedY;
        clone.delayA = this.delayA;
        clone.delayB = this.delayB;
        clone.itemType = this.itemType;
        clone.hp = this.hp;
        clone.stateExtra = this.stateExtra;
        clone.stateTarget = this.stateTarget;
        clone.stateStep = this.stateStep;
        clone.startIndex = this.startIndex;
        clone.threshold = this.threshold;
        clone.exp = this.exp;
        clone.moveRange = this.moveRange;
        clone.frameDelay = this.frameDelay;
        clone.stateOffset = this.stateOffset;
        clone.stateCooldown = this.stateCooldown;
        clone.stateLimit = this.stateLimit;
        clone.stateCounter = this.stateCounter;
        clone.stateTimer = this.stateTimer;
        clone.stateValue = this.stateValue;
        clone.stateLevel = this.stateLevel;
        clone.speed = this.speed;
        clone.level = this.level;
        clone.maxHp = this.maxHp;
        clone.maxRage = this.maxRage;
        clone.expToLevel = this.expToLevel;
        clone.attack = this.attack;
        clone.defense = this.defense;
        clone.critRate = this.critRate;
        clone.money = this.money;
        clone.baseAttack = this.baseAttack;
        clone.sightRange = this.sightRange;
        clone.rightViewMargin = this.rightViewMargin;
        return clone;
    }

    /**
     * Index of the final frame in the current sequence; for a sequence of length 4 it returns 3.
     */
    public final int lastFrameIndex() {
        return sequences[seqIndex].length - 1;
    }

    public final int getAbsX() {
        return posX + anchorX;
    }

    public final int getAbsY() {
        return posY + anchorY;
    }

    /**
     * True for frames 0 to 5, whatever the sequence length.
     */
    public final boolean isNearStart() {
        return frameIndex < 6;
    }

    public final boolean isFirstFrame() {
        return frameIndex == 0;
    }

    /**
     * True for the last five frames; with length 8 this means frameIndex 3 or more. For sequences
     * shorter than 5 the bound is negative, so it is always true.
     */
    public final boolean isNearEnd() {
        return frameIndex >= (this.sequences[this.seqIndex].length - 5);
    }

    public final boolean animationDone() {
        return frameIndex == this.sequences[this.seqIndex].length - 1;
    }

    public final boolean isSecondToLast() {
        return frameIndex == this.sequences[this.seqIndex].length - 2;
    }

    public final boolean isThirdToLast() {
        return frameIndex == this.sequences[this.seqIndex].length - 3;
    }

    public final void move(int x, int y) {
        posX += x;
        posY += y;
    }

    /**
     * Moves one frame forward and wraps to 0 past the end: with a sequence of length 3, frame 2
     * goes to 3 and then resets to 0. Sprites with one part or none never change frame.
     */
    public final void advance() {
        if (partCount > 1) {

            frameIndex++;

            if (frameIndex < sequences[seqIndex].length) {
                return;
            }

            frameIndex = 0;
        }
    }

    public final boolean stepFrame() {
        //Advances one frame without wrapping; returns true when already at the last frame.
        boolean last = true;

        // With one part or none this stays true and the frame never moves, so such sprites always
        // report the animation as finished.
        if (partCount > 1) {

            if (frameIndex < (sequences[seqIndex].length-1)) {

                frameIndex++;
                last = false;

            }
        }

        return last;

    }

    /**
     * Draws every part listed in partIndices for the current frame number
     * sequences[seqIndex][frameIndex]. Each part is drawn at the sprite position plus its part
     * offset plus offsetX/offsetY, and renderMode is passed to the renderer with each part.
     */
    public final void paint(Graphics g) {
        if (visible) {
            for (int i = 0; i <= partIndices[sequences[seqIndex][frameIndex]].length - 1; i++) {
                // Mode 2 places parts mirrored about posX. For example, with posX 100, partX 10
                // and width 20, mode 0 draws at x 110, while mode 2 draws at 100-10-20 = 70,
                // covering 70 to 90 instead of 110 to 130.
                if (renderMode == 2) {
                    // For transform codes 5 and 6 the part's stored height replaces its width in
                    // the mirrored offset.
                    if (partTransforms[partIndices[sequences[seqIndex][frameIndex]][i]] == 5 || partTransforms[partIndices[sequences[seqIndex][frameIndex]][i]] == 6) {
                        renderer.drawSprite(g, partTiles[partIndices[sequences[seqIndex][frameIndex]][i]], posX - partX[partIndices[sequences[seqIndex][frameIndex]][i]] - partHeights[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetX, posY + partY[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetY, partTransforms[partIndices[sequences[seqIndex][frameIndex]][i]], renderMode);
                    } else {
                        renderer.drawSprite(g, partTiles[partIndices[sequences[seqIndex][frameIndex]][i]], posX - partX[partIndices[sequences[seqIndex][frameIndex]][i]] - partWidths[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetX, posY + partY[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetY, partTransforms[partIndices[sequences[seqIndex][frameIndex]][i]], renderMode);
                    }
                } else {
                    renderer.drawSprite(g, partTiles[partIndices[sequences[seqIndex][frameIndex]][i]], posX + partX[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetX, posY + partY[partIndices[sequences[seqIndex][frameIndex]][i]] + offsetY, partTransforms[partIndices[sequences[seqIndex][frameIndex]][i]], renderMode);
                }
            }
        }
    }

    /**
     * Outlines each non-empty box at its on-screen place and marks the anchor with a single pixel;
     * nothing is drawn when the sprite is hidden.
     */
    public final void paintBoxes(Graphics g, int color) {

        if (visible) {
            // Box i uses color shifted right by 8*i bits. With color 0x112233, box 0 gets 0x112233
            // and box 1 gets 0x1122. Java masks int shift counts to five bits, so box 4 shifts by
            // 0 again.
            for (int i = 0; i < boxCount; i++) {
                //Skip empty boxes.
                if (boxFlags[i] == 0) {
                    continue;
                }
                //visualise.
                g.setColor((color) >>> (i * 8));
                // drawRect outlines width+1 by height+1 pixels, so 1 is taken off each side to
                // match the box size.
                g.drawRect(posX + offsetX + boxOffsetX[i], posY + offsetY + boxOffsetY[i], boxWidths[i] - 1, boxHeights[i] - 1);
                g.fillRect(posX + offsetX + anchorX, posY + offsetY + anchorY, 1, 1);
            }
        }

    }

    /**
     * Replaces the row at position with the caller's array, keeping a reference to it. When no
     * sequences exist yet it appends instead and ignores position. Otherwise position must already
     * exist.
     */
    public final void setSequenceAt(int position, short[] indices) {

        if (sequences == null) {
            addSequence(indices);
        } else {
            sequences[position] = indices;
        }
    }

    /**
     * Reflects each non-empty box horizontally about anchorX; the effect only applies when the
     * sprite is visible.
     */
    public final void mirrorBoxes() {
        if (visible) {
            for (int i = 0; i < boxCount; i++) {

                // Box 2 is never reflected and keeps its offset.
                if (i == 2) {
                    continue;
                }
                //skip empty box.
                if (boxFlags[i] != 0) {

                    // New offset = anchorX - mx - w/2, which equals 2*anchorX - offset - w for
                    // even widths. For example, anchorX 0, offset 4 and width 10 give mx 9 and a
                    // new offset of -14, so the span 4..14 becomes -14..-4.
                    short mx = (short) (boxOffsetX[i] + (boxWidths[i] >> 1) - anchorX);
                    //flip coordinate.
                    boxOffsetX[i] = (short) (anchorX - mx - (boxWidths[i] >> 1));
                }
            }
        }

    }

    /**
     * Stores the caller's array as the part list for frame number position; rows may have any
     * length, since paint draws every entry.
     */
    public final void setPartIndices(int position, short[] indices) {

        partIndices[position] = indices;

    }

    /**
     * Jumps to a given sequence and frame, and is ignored for sprites with one part or none. No
     * range check is made, and paint and the frame queries index sequences with these values, so
     * both must be valid.
     */
    public final void seek(int index, int frame) {

        if (partCount > 1) {
            seqIndex = (short) index;
            frameIndex = (short) frame;
        }
    }

    /**
     * Values are narrowed to shorts.
     */
    public final void setAnchor(int x, int y) {
        anchorX = (short) x;
        anchorY = (short) y;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Tests box b1 of s1 against box b2 of s2 in world coordinates (position plus box offset,
     * without offsetX/offsetY). Both sprites must be visible.
     */
    public static final boolean collidesWith(Sprite2 s1, int b1, Sprite2 s2, int b2) {

        // Only negative hp blocks the test, so a sprite at exactly 0 hp still collides.
        if (s1.hp < 0) {
            return false;
        }

        // Only b2 is range-checked, against s2's box arrays; b1 must already be a valid index for
        // s1.
        if ((b2 + 1) > s2.boxWidths.length) {
            return false;
        }

        if (s1.visible && s2.visible) {

            if (RenderUtil.rectsIntersect(s1.posX + s1.boxOffsetX[b1], s1.posY + s1.boxOffsetY[b1], s1.boxWidths[b1], s1.boxHeights[b1], s2.posX + s2.boxOffsetX[b2], s2.posY + s2.boxOffsetY[b2], s2.boxWidths[b2], s2.boxHeights[b2])) {
                return true;
            }

        }
        return false;
    }

    /**
     * Same checks as collidesWith, but only the top half of s1's box counts. With integer
     * division, a height of 15 becomes 7.
     */
    public static final boolean collidesHalfHeight(Sprite2 s1, int b1, Sprite2 s2, int b2) {
        if (s1.hp < 0) {
            return false;
        }

        if ((b2 + 1) > s2.boxWidths.length) {
            return false;
        }

        if (s1.visible && s2.visible) {

            if (RenderUtil.rectsIntersect(s1.posX + s1.boxOffsetX[b1], s1.posY + s1.boxOffsetY[b1], s1.boxWidths[b1], s1.boxHeights[b1] / 2, s2.posX + s2.boxOffsetX[b2], s2.posY + s2.boxOffsetY[b2], s2.boxWidths[b2], s2.boxHeights[b2])) {
                return true;
            }

        }
        return false;
    }

    /**
     * Plain world-space overlap of two boxes with no hp, visibility or index checks.
     */
    public static final boolean boxesIntersect(Sprite2 s1, int b1, Sprite2 s2, int b2) {
        return RenderUtil.rectsIntersect(s1.posX + s1.boxOffsetX[b1], s1.posY + s1.boxOffsetY[b1], s1.boxWidths[b1], s1.boxHeights[b1], s2.posX + s2.boxOffsetX[b2], s2.posY + s2.boxOffsetY[b2], s2.boxWidths[b2], s2.boxHeights[b2]);
    }

    /**
     * Tests box i of s1, placed in world space, against a caller-given rectangle; no visibility
     * check is made.
     */
    public static final boolean boxHits(Sprite2 s1, int i, int x, int y, int w, int h) {
        return RenderUtil.rectsIntersect(s1.posX + s1.boxOffsetX[i], s1.posY + s1.boxOffsetY[i], s1.boxWidths[i], s1.boxHeights[i], x, y, w, h);
    }

    /**
     * Passes the same two world rectangles as boxesIntersect to RenderUtil.rangesOverlapY, with no
     * hp, visibility or index checks.
     */
    public static final boolean boxesTouch(Sprite2 s1, int b1, Sprite2 s2, int b2) {
        return RenderUtil.rangesOverlapY(s1.posX + s1.boxOffsetX[b1], s1.posY + s1.boxOffsetY[b1], s1.boxWidths[b1], s1.boxHeights[b1], s2.posX + s2.boxOffsetX[b2], s2.posY + s2.boxOffsetY[b2], s2.boxWidths[b2], s2.boxHeights[b2]);
    }
}
