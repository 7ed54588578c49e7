/*
 * Runs one side-scrolling brawler level as a Scene: it reads a map file and builds its sprites
 * over numbered loading steps, advances input, enemies, hazards and special skills in update, and
 * draws the world, HUD, dialogue and menus in render. All actors share the static sprites array,
 * with the player in slot 0, map objects next and spawned enemies after them. Collision, damage,
 * the camera and script calls all index into that array. Flags such as screenMode, screenState,
 * paused, dialogueActive and the two skill flags pick which update and render paths run. Player
 * and enemy numbers come from level-based formulas over unitStats.
 */
package actionengine;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import app.viewport.Camera;
import app.viewport.RenderUtil;
import app.viewport.ScrollBuffer;
import app.viewport.Sprite2;
import app.viewport.SpriteTable;
import app.viewport.TileMap;

public final class GameScreen implements Scene {
    /**
     * Sprite slot whose facing updateCamera reads to choose which side the view leads on; the
     * constructor sets it to 0, and the camera follows slot 0's position in any case.
     */
    int playerIndex;
    /**
     * Rebuilt by updateEnemies every frame: it stays true only when no visible, unfinished enemy
     * of types below 5 or 6 to 8 remains. It gates respawns, unlocks the camera and lets the go
     * arrow appear.
     */
    public static boolean enemiesSettled;
    /**
     * Three input marks: [0] is set by a down press in updateIdle, [1] by an up press soon after a
     * down press, and [2] by the special key. Each attack request clears all three.
     */
    static byte[] skillFlags;
    /**
     * Arrows that fall to a landing row and can hurt the player once; updateDroppedArrows moves
     * them and render draws copies of them merged into the main sprite list.
     */
    public static Vector droppedArrows;
    /**
     * System time at which the meteor skill finished, or 0 when inactive. While set, calcDamage
     * adds levelBonus and changeAction turns actions 9 and 14 into 17; updatePlayer clears it
     * after 30 seconds.
     */
    public static long superTimer;
    /**
     * Cutscene picture for screenState 1, loaded from /res/cg<cgIndex>.png by loadMapData; when it
     * is null, render fills the screen black instead.
     */
    public static Image cgImage;
    public static int cgIndex;
    /**
     * Screen size copied from GameCanvas2 in loadPart; initCamera sizes the viewport from these
     * two fields, so loadPart has to run before loading step 4.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Enemy level for each subLevel, read by scaleEnemy; subLevels past the end use the last
     * entry.
     */
    int[] levelTable;
    /**
     * Height of the loaded background image, set together with background in loadMapData.
     */
    public static int bgHeight;
    /**
     * The action a sprite was in just before the latest changeAction call; the tutorial checks
     * compare it against the move each step expects.
     */
    static int lastAction;
    /**
     * System time at which skill two finished, or 0. While set, calcDamage adds comboBonus and
     * changeAction turns actions 9 and 17 into 14; updatePlayer clears it after 30 seconds.
     */
    public static long comboTimer;
    /**
     * Pairs of image file name and images[] slot, as text, read from the map file; loadMapImages
     * loads each slot that is still empty.
     */
    String[][] mapResources;
    /**
     * While true, render draws killImage in the screen center and keeps setting shakeVertical, so
     * the camera shakes for as long as the banner shows.
     */
    static boolean showBanner;
    /**
     * How far the combo counter has slid in from the right edge; render grows it by 14 per frame
     * up to 42.
     */
    public static int comboSlideOffset;
    /**
     * Number of claw hits in the current chain; updateEnemies resets it after more than one second
     * without a hit, and render shows it only above 1.
     */
    public static int hitCount;
    /**
     * System time of the latest claw hit, used to expire hitCount.
     */
    public static long lastHitTime;
    /**
     * Set by soft-left during play; while true, update skips all gameplay and render draws the
     * pause menu on top.
     */
    static boolean paused;
    /**
     * Slot of the sprite damaged most recently; drawDamageNumbers shows its lastDamage and drawHud
     * shows its health panel.
     */
    int targetIndex;
    /**
     * Game clock in milliseconds. Cooldowns, popups, the idle timer and the go arrow all divide it
     * by 1000 and work in whole seconds.
     */
    static long gameTimeMillis;
    static long tickTimer;
    /**
     * Base name of the level resources: /res/<mapName>.bin for the map and
     * /res/event/event_<mapName>.txt for the script.
     */
    public static String mapName;
    /**
     * Twelve-int save record: level, hp, maxHp, rage, maxRage, exp, expToLevel, attack, defense,
     * critRate, money, and moneyBonus in slot 11.
     */
    int[] savedData;
    /**
     * Seconds each timed effect lasts, by the same index as skillCooldowns: two 30-second skill
     * slots and three 20-second slots.
     */
    final int[] durations;
    /**
     * While true, updateCamera stops scrolling right once scrollX passes scrollLimitX;
     * updateEnemies clears it as soon as the enemies have settled.
     */
    public static boolean cameraLocked;
    /**
     * Game second at which each timed effect started, or 0 when it is idle or ready. Index 0 and 1
     * are the two big skills, 2 the claw, 3 doubles attack in calcDamage, 4 halves damage taken in
     * updateHurt.
     */
    int[] skillCooldowns;
    /**
     * Copy of the player taken in loadStep before a map reload replaces the sprites array, so that
     * createPlayer can carry level and stats into the next map.
     */
    Sprite2 pendingPlayer;
    /**
     * Text of the sliding popup, or null when none is showing.
     */
    String popupText;
    /**
     * Game second at which the popup was shown; drawPopup removes it after more than three
     * seconds.
     */
    int popupStartTime;
    /**
     * Width of the popup box so far; it grows each frame until it fits the text.
     */
    int popupWidth;
    /**
     * Top of the popup box, two text lines and 6 pixels above the bottom edge.
     */
    int popupY;
    /**
     * Set by soft-right during play outside the tutorial; it freezes gameplay in update and makes
     * render draw the game menu.
     */
    static boolean gameMenuOpen;
    /**
     * Falling hazards in flight; updateTraps staggers, moves and removes them.
     */
    static Vector trapObjects;
    /**
     * Horizontal projectiles; updateArrows moves them and removes them on a hit or once they leave
     * the screen.
     */
    static Vector arrows;
    /**
     * Pickups; each element is a one-element Sprite2 array whose itemType chooses the effect in
     * updateConsumables.
     */
    static Vector consumables;
    /**
     * Running hazards; updateWolves moves them and drops each once it leaves the view.
     */
    public static Vector wolves;
    /**
     * Pager for the help text; drawHelp builds it on its first call and reuses it afterwards.
     */
    TextPager dialogBox;
    /**
     * Height of the help box body, two thirds of the screen height.
     */
    int dialogHeight;
    /**
     * Top of the help box, one twelfth of the screen height.
     */
    int dialogTop;
    /**
     * Count of leading player slots in sprites; with 1, map objects start at slot 1.
     */
    static int playerCount = 1;
    /**
     * Player spawn point, copied from defaultSpawnX and defaultSpawnY by createPlayer.
     */
    int spawnX;
    int spawnY;
    /**
     * One hundred shared image slots; the map file names which slot each image goes into, and a
     * few slots are fixed (11, 77, 78, 79).
     */
    public static Image[] images;
    /**
     * Raw tile entries from the map file, seven bytes each: an id, then two bytes each for x and
     * y, then two bytes this class does not read.
     */
    public static byte[] tileData;
    public static Image background;
    /**
     * Single scroll buffer built by initCamera and shared with worldRenderer.
     */
    private ScrollBuffer[] viewports;
    /**
     * Characters typed so far for each dialog line; drawDialogue indexes it by line, so it needs
     * one counter per entry of dialogLines.
     */
    static int[] textCharCounts;
    /**
     * Flash frames shown before a skill animation starts; it runs from 0 to 4.
     */
    int fadeStep;
    /**
     * Flash frames shown after a skill animation ends, before the skill's damage is applied.
     */
    int flashStep;
    /**
     * Frame count used only to alternate the tutorial hint's bob.
     */
    int frameCounter;
    /**
     * Frames spent in a skill charge action; drawSkillEffects waits for 10 of them before the
     * flash and the animation begin.
     */
    static int attackTicks;
    /**
     * Game second at which the player last went back to idle, or 0 after any other action;
     * updateIdle starts the idle fidget once more than 10 seconds have passed.
     */
    static int lastActionTime;
    /**
     * Trigger rows as read from the map file: tile x, tile y and event id.
     */
    static byte[][] triggerData;
    /**
     * Dialog line that received a character most recently; a fire press completes this line.
     */
    static int lastTextIndex;
    /**
     * First dialog line on screen; it moves in steps of two because the box shows two lines at a
     * time.
     */
    public static int scrollOffset;
    /**
     * Number of spawn rows with a non-zero type, which is the number of enemy slots after the map
     * objects.
     */
    static int secondaryCount;
    /**
     * Copy of triggerData that checkTriggers tests the player against; each tile is 16 by 16
     * pixels.
     */
    private byte[][] triggerTiles = null;
    public static ScriptRunner eventController;
    /**
     * npcTable row loaded as the falling-hazard template.
     */
    public static int trapNpcIndex;
    /**
     * Tutorial steps already completed; update runs the next script action once tutorialStep has
     * moved one past it.
     */
    static int stageProgress;
    Image separatorImage;
    /**
     * npcTable row loaded as the arrow template, also the source of the slash sprite's fourth
     * loadMap argument.
     */
    int arrowNpcIndex;
    /**
     * Game second at which the go arrow started, or 0; drawGoArrow hides the arrow six seconds
     * later.
     */
    int goArrowStartSecond;
    /**
     * Light hits taken within two seconds of one another; it counts up and wraps to 0 after 4.
     */
    public static int hitsTaken;
    /**
     * System time of the latest light hit, used to decide whether the next one extends hitsTaken.
     */
    public static long lastHitMillis;
    /**
     * System time of the latest basic attack that connected; the next one extends the combo only
     * if it comes within one second.
     */
    public static long lastSkillMillis;
    /**
     * Four hit-flash frames; drawHitFlashes plays 0, 1, 2, or 3, 1, 2 after a critical hit.
     */
    Image[] effectFrames;
    public static Image shadowImage;
    /**
     * Digit strip used for critical hits, drawn one strip height higher than the normal numbers.
     */
    Image critDigitsImage;
    Image blackImage;
    Image buyBanner;
    Image[] portraits;
    Image gameOverImage;
    Image goImage;
    Image[] shopIcons;
    Image[] cornerIcons;
    Image killImage;
    Image[] menuImages;
    Image numberImage;
    Image bigNumberImage;
    Image arrowImage;
    Image teachImage;
    Image[] playerUi;
    Image[] uiImages;
    Image[] uiSprites;
    Image[] cloudImages;
    Image zhanImage;
    /**
     * The most recently built instance, set in the constructor.
     */
    static GameScreen instance;
    /**
     * Frame counter shared by the vertical and horizontal camera shakes; a shake ends when it
     * passes 3.
     */
    int shakeFrame;
    /**
     * Set by a fire press while idle or running; the next updateEnemies uses it to choose a combo
     * step and clears it.
     */
    static boolean skillRequested;
    /**
     * Set by key 3 when the player has at least 20 rage; updateEnemies turns it into action 12.
     */
    static boolean specialRequested;
    /**
     * While true, render's screenState 2 path draws the centered text and update waits.
     */
    static boolean centeredTextShown;
    /**
     * True from the pound-key skill start until updateSkillOne applies its damage; meanwhile
     * update only advances the player.
     */
    public static boolean skillOneActive;
    /**
     * True from the star-key skill start until updateSkillTwo applies its damage.
     */
    public static boolean skillTwoActive;
    /**
     * Passed to the ScrollBuffer constructor in initCamera.
     */
    public static boolean gameStarted;
    /**
     * While true, render's cutscene path draws the scrolling text and update waits.
     */
    static boolean scrollingTextShown;
    /**
     * Starts a 2-pixel sideways camera shake lasting four frames.
     */
    boolean shakeHorizontal;
    /**
     * While true, gameplay freezes: update only animates visible sprites and clears pending damage
     * numbers, and render draws the dialogue box.
     */
    public static boolean dialogueActive;
    /**
     * Latch set when the player enters a trigger tile, so that standing in it does not queue the
     * event every frame.
     */
    boolean inTrigger;
    /**
     * Makes the next calcDamage call a critical hit; the call clears it.
     */
    boolean critNext;
    /**
     * Set by fire while running; updateEnemies turns it into action 13.
     */
    static boolean dashAttackRequested;
    /**
     * Lets the tutorial run its first script action once before the normal step checks.
     */
    static boolean firstRun;
    /**
     * Starts a four-frame vertical camera shake of 8 pixels.
     */
    boolean shakeVertical;
    /**
     * True while the slash from updateWaveAttack is in flight; updateWholeAttack moves it and
     * clears the flag once it leaves the view.
     */
    boolean wholeAttack;
    /**
     * While true, render draws only the help pager over the level.
     */
    boolean helpOpen;
    /**
     * Set when the map lists the image that also selects background type 1; render then draws
     * drifting clouds.
     */
    boolean hasClouds;
    /**
     * Go arrow is showing; drawGoArrow blinks it.
     */
    boolean goArrowShown;
    boolean cloud1Active;
    boolean cloud2Active;
    /**
     * While true, render draws the sound toggle box and returns early.
     */
    boolean soundOptionOpen;
    /**
     * Lets the go arrow show once; it is re-armed each frame the camera is locked, so the arrow
     * shows once per cleared area.
     */
    boolean goArrowArmed;
    /**
     * checkCheatCode does nothing unless this is true.
     */
    boolean cheatEnabled;
    /**
     * Its size is the number of keys matched so far in the level-up sequence; the elements
     * themselves carry no meaning.
     */
    Vector keySequence;
    /**
     * Millisecond times of the last up, down, left and right presses, plus a second down time at
     * index 4; the -99 start values make the first press always a single tap.
     */
    static long[] lastKeyTimes;
    /**
     * The tutorial logic in update and changeAction runs only while this is 0.
     */
    public static byte modeFlag;
    /**
     * Source rectangles (x, y, width, height) in images[77] for the three level-up frames.
     */
    int[][] levelUpRegions;
    /**
     * Saved into slot 11 of the save record.
     */
    public static int moneyBonus;
    /**
     * Level-up frame being drawn; it counts up to 2 and then stays there.
     */
    int levelUpFrame;
    /**
     * Pixels the level-up graphic has risen so far; it grows by 2 per drawn frame.
     */
    int levelUpOffset;
    private TileMap[] tileMaps;
    private SpriteTable spriteTable = null;
    /**
     * 0 plays the level, 1 shows a cutscene picture with dialogue or scrolling text, 2 shows
     * centered text on black.
     */
    static int screenState;
    /**
     * Pause menu row, 0 to 2.
     */
    int menuSelection;
    /**
     * Game menu row, 0 to 1.
     */
    int optionSelection;
    /**
     * Set from the image names in the map file, 0 to 4; it also selects the music file
     * /res/<mapType>.mid.
     */
    int mapType;
    /**
     * Dialogue portrait: 0 is drawn at the left with the text indented past it, 1 to 5 at the
     * right, anything else draws no portrait.
     */
    static int dialogIndex;
    /**
     * Text lines for the dialogue, scrolling text and centered text views.
     */
    static String[] dialogLines;
    /**
     * One row per NPC type, indexed by type + 1: data file, image, two loadMap arguments, the slot
     * of the first loaded sprite of that type (or "-1"), and x and y offsets used when copies are
     * placed.
     */
    static String[][] npcTable;
    /**
     * Spawn rows: x, y, type (reduced by one on load, 0 meaning no sprite) and the event id given
     * to the spawned sprite.
     */
    static short[][] spawnTable;
    /**
     * Base stats per row: hp, rage, attack, defense, level. Row 0 is the player; enemy type t
     * reads row t + 1.
     */
    static int[][] unitStats;
    /**
     * Ten floating damage-number slots: x, y and an active flag (1 while shown).
     */
    static int[][] hitEffects;
    /**
     * Animation frame of each damage-number slot.
     */
    static int[] hitEffectFrame;
    /**
     * Per-frame rise of each damage-number slot, which grows so the numbers speed up.
     */
    static int[] hitEffectOffset;
    /**
     * Incremented once per object spawn, so map objects fill slots playerCount to playerCount +
     * enemyCount - 1 and enemies start right after them.
     */
    static int enemyCount;
    /**
     * One row per map object type: data file, image, a loadMap argument, the slot of the first
     * loaded copy (or "-1"), and x and y offsets for later copies.
     */
    static final String[][] objectTable;
    /**
     * Object spawns: x, y and type, the type already reduced by one on load.
     */
    static short[][] objectSpawns;
    /**
     * Set by onHide; render then shows a still screen until soft-right clears it, and update does
     * nothing.
     */
    boolean suspended;
    /**
     * Price of each shop row, in the same order as shopDescriptions and the shop icons.
     */
    int[] shopPrices;
    static Random random;
    /**
     * Record store holding the save record under the name "data", record 1.
     */
    IntArrayStore store;
    /**
     * Two presses of the same direction within this many milliseconds make a run instead of a
     * walk.
     */
    static int comboWindowMillis;
    /**
     * Seconds elapsed for each timed effect, kept by drawHud and used to shade its icon.
     */
    int[] effectElapsed;
    /**
     * Every actor in the level; slot 0 is the player, then the map objects, then the spawned
     * enemies.
     */
    static Sprite2[] sprites;
    /**
     * Player spawn point used by createPlayer for every map.
     */
    static int defaultSpawnX;
    static int defaultSpawnY;
    /**
     * Hazard template loaded only when the map spawns NPC type 4.
     */
    static Sprite2[] trapTemplate;
    /**
     * Arrow template loaded only when the map spawns NPC type 8.
     */
    static Sprite2[] arrowTemplate;
    static Sprite2[] slashSprite;
    static Sprite2[] meteorSprites;
    public static Sprite2[] healthSmall;
    public static Sprite2[] attackCharm;
    public static Sprite2[] defenseCharm;
    public static Sprite2[] coinSprite;
    static Sprite2[] fallingArrows;
    static Sprite2[] bigArrows;
    static Sprite2[] dragonSprite;
    static Sprite2[] clawSprite;
    static Sprite2[] birdSprite;
    static Sprite2[] fireballSprites;
    static Sprite2[] wolfSprites;
    static Sprite2[] chargerSprites;
    public static Sprite2[] healthLarge;
    /**
     * 1 plays, 3 shows the shop, 5 shows the shop with the buy box, 6 shows the status panel, 4
     * draws only the player; update runs gameplay only in mode 1.
     */
    static int screenMode;
    /**
     * Level number: 0 and 1 give the player fixed hp, 2 runs the tutorial with all damage at 0,
     * values above 2 restore full stats, and 100 marks challenge mode.
     */
    public static byte subLevel;
    /**
     * Frames since the last tutorial step, capped in effect by the 5-frame checks.
     */
    static int tutorialTicks;
    /**
     * Current tutorial step, 0 to 8; each step waits for one particular move.
     */
    static int tutorialStep;
    /**
     * Alternates between 1 and -1 each frame to bob the tutorial hint.
     */
    int bobOffset;
    /**
     * Scroll x past which a locked camera will not move right.
     */
    public static int scrollLimitX;
    /**
     * Pixels the scrolling text has moved up.
     */
    static int creditsScroll;
    /**
     * Key matched last in the level-up sequence; seeing it again does not reset the sequence.
     */
    int lastSequenceKey;
    /**
     * Shop bonuses kept apart from level-based stats so that recalcPlayerStats can add them back
     * after a level-up.
     */
    int bonusDefense;
    int bonusAttack;
    /**
     * Set to 2 by the last shop item.
     */
    public static int expMultiplier;
    int bonusRage;
    /**
     * Scrolling description shown under the shop list, one per shop row.
     */
    String[] shopDescriptions;
    /**
     * How far the shop description has scrolled left, in pixels.
     */
    int descriptionScroll;
    /**
     * Highlighted shop row on screen, 0 to 5; shopRow + shopScroll is the item index.
     */
    int shopRow;
    /**
     * Items scrolled past at the top of the shop list.
     */
    int shopScroll;
    /**
     * Buy box choice; an even value means buy and an odd value means cancel.
     */
    int shopCursorFrame;
    /**
     * Data file and image for each effect sprite, indexed directly by createEffects.
     */
    static String[][] textureTable = {{"tx0.pak", "bisha1.png"}, {"tx1.pak", "bisha3.png"}, {"tx2.pak", "qinglong.png"},
            {"tx3.pak", "feizhua.png"}, {"tx4.pak", "zhuque.png"}, {"tx5.pak", "zhuquehuo.png"},
            {"tx6.pak", "shoushang.png"}, {"tx7.pak", "lang.png"}, {"tx8.pak", "enemy7.png"},
            {"tx9.pak", "dl_blood_1.png"}, {"tx10.pak", "dl_blood_2.png"}, {"tx11.pak", "dl_shanhu.png"},
            {"tx12.pak", "dl_manao.png"}, {"tx13.pak", "dl_money.png"}, {"tx14.pak", "luojian.png"},
            {"tx15.pak", "luojian.png"}, {"tx16.pak", ""}};
    /**
     * Start of each meteor: x, starting y and the y it lands on.
     */
    int[][] meteorStarts;
    /**
     * Translucent pixel block for drawRGB; every entry holds the same value, so any offset into it
     * looks the same.
     */
    int[] shadePixels;
    /**
     * Camera that owns the scroll buffer, the tile layers and the sprite list, and performs moves
     * and drawing.
     */
    static Camera worldRenderer;
    /**
     * Two independent clouds: distance drifted, screen row, world scroll x when spawned, and
     * whether each is active.
     */
    int cloud1Offset;
    int cloud1Y;
    int cloud2Offset;
    int cloud2Y;
    int cloud1StartX;
    int cloud2StartX;
    /**
     * Last GameCanvas this class put on the display.
     */
    public static GameCanvas currentScreen;

    static {
        // Row 0 has only two columns, which is why resetLevel starts clearing column 5 at row 1.
        npcTable = new String[][]{{"", ""}, {"npc1.dat", "guai1.png", "0", "1", "1", "-1", "null", "null"},
                {"npc2.dat", "enemy3.png", "0", "1", "1", "-1", "null", "null"},
                {"npc3.dat", "enemy4.png", "0", "1", "1", "-1", "null", "null"},
                {"npc4.dat", "enemy6.png", "0", "2", "1", "-1", "null", "null"},
                {"npc5.dat", "enemy7.png", "0", "6", "1", "-1", "null", "null"},
                {"npc6.dat", "baoxiang.png", "0", "-1", "1", "-1", "null", "null"},
                {"npc7.dat", "boss.png", "0", "4", "1", "-1", "null", "null"},
                {"npc8.dat", "enemy2.png", "0", "3", "1", "-1", "null", "null"},
                {"npc9.dat", "enemy5.png", "0", "7", "1", "-1", "null", "null"},
                {"npc10.dat", "yan.png", "3", "-1", "1", "-1", "null", "null"},
                {"npc11.dat", "gong.png", "0", "1", "1", "-1", "null", "null"},
                {"npc12.dat", "lang.png", "0", "1", "1", "-1", "null", "null"},
                {"npc13.dat", "luojian.png", "0", "1", "1", "-1", "null", "null"},
                {"npc14.dat", "enemy2.png", "4", "1", "1", "-1", "null", "null"},
                {"npc15.dat", "huo.png", "7", "-1", "1", "-1", "null", "null"},
                {"npc16.dat", "huo.png", "7", "-1", "1", "-1", "null", "null"},
                {"npc17.dat", "huo.png", "1", "-1", "1", "-1", "null", "null"},
                {"npc18.dat", "huo.png", "7", "-1", "1", "-1", "null", "null"},
                {"npc19.dat", "huo.png", "7", "-1", "1", "-1", "null", "null"},
                {"npc20.dat", "huo.png", "7", "-1", "1", "-1", "null", "null"}};
        // Row 0 is the player (1000 hp, 100 rage, 60 attack, 10 defense, level 1); rows from 1 are
        // enemy types 0 and up.
        unitStats = new int[][]{{1000, 100, 60, 10, 1}, {800, 0, 40, 10, 0}, {500, 0, 80, 0, 0}, {800, 0, 30, 0, 0},
                {2000, 0, 50, 5, 0}, {8000, 0, 80, 5, 0}, {1, 1, 0, 0, 0}, {15000, 0, 200, 5, 0}, {500, 0, 30, 5, 0},
                {8000, 0, 60, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0},
                {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0}, {5, 5, 5, 5, 0},
                {5, 5, 5, 5, 0}};
        // Every row starts with "-1" in column 3, so the first object of each type is loaded from
        // file.
        objectTable = new String[][]{{"obj0.bin", "wall2.png", "0", "-1", "null", "null"},
                {"obj1.bin", "wall3.png", "0", "-1", "null", "null"},
                {"obj2.bin", "wall4.png", "0", "-1", "null", "null"},
                {"obj3.bin", "wll5.png", "0", "-1", "null", "null"},
                {"obj4.bin", "wall6.png", "0", "-1", "null", "null"},
                {"obj5.bin", "wall7.png", "0", "-1", "null", "null"},
                {"obj6.bin", "wall8.png", "0", "-1", "null", "null"},
                {"obj7.bin", "xue.png", "0", "-1", "null", "null"},
                {"obj8.bin", "zhalan.png", "0", "-1", "null", "null"},
                {"obj9.bin", "tree0.png", "0", "-1", "null", "null"},
                {"obj10.bin", "cao.png", "0", "-1", "null", "null"},
                {"obj11.bin", "cao1.png", "0", "-1", "null", "null"},
                {"obj12.bin", "zhuzi.png", "0", "-1", "null", "null"},
                {"obj13.bin", "qiang2.png", "0", "-1", "null", "null"},
                {"obj14.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj15.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj16.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj17.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj18.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj19.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj20.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj21.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj22.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj23.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj24.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj25.bin", "xue1.png", "0", "-1", "null", "null"},
                {"obj26.bin", "xue2.png", "0", "-1", "null", "null"},
                {"obj27.bin", "xue3.png", "0", "-1", "null", "null"},
                {"obj28.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj29.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj30.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj31.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj32.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj33.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj34.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj35.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj36.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj37.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj38.bin", "shitou2.png", "0", "-1", "null", "null"},
                {"obj39.bin", "shitou2.png", "0", "-1", "null", "null"}};
        paused = false;
        gameMenuOpen = false;
        comboWindowMillis = 500;
        shadowImage = null;
        moneyBonus = 0;
        firstRun = true;
        gameTimeMillis = 0L;
        tickTimer = 0L;
        lastTextIndex = 0;
        images = new Image[100];
        mapName = "0";
        cgIndex = 0;
        screenState = 0;
        // npcTable row 10 is the source of the falling-hazard template.
        trapNpcIndex = 10;
        gameStarted = true;
        arrows = new Vector();
        wolves = new Vector();
        consumables = new Vector();
        droppedArrows = new Vector();
        trapObjects = new Vector();
        hitCount = 0;
        comboSlideOffset = 0;
        lastHitTime = 0L;
        lastSkillMillis = 0L;
        scrollLimitX = 0;
        // The -99 start times keep the first press of each direction from looking like a double
        // tap.
        lastKeyTimes = new long[]{-99L, -99L, -99L, -99L, -99L};
        skillFlags = new byte[]{0, 0, 0};
        hitsTaken = 0;
        lastHitMillis = 0L;
        lastActionTime = 0;
        superTimer = 0L;
        comboTimer = 0L;
        // Every map spawns the player at (32, 256); subLevel 2 adds 20 to x.
        defaultSpawnX = 32;
        defaultSpawnY = 256;
        tutorialStep = 0;
        expMultiplier = 1;
    }

    /**
     * Sets per-instance defaults, registers this instance, calls GameCanvas2.startLoading(7) and
     * then picks the first map: the challenge map, a saved game when MainMenu.started is set, or
     * the opening cutscene.
     */
    public GameScreen() {
        tileMaps = null;
        viewports = null;
        portraits = new Image[6];
        menuImages = new Image[]{null, null};
        numberImage = null;
        bigNumberImage = null;
        zhanImage = null;
        teachImage = null;
        arrowImage = null;
        playerUi = null;
        separatorImage = null;
        blackImage = null;
        goImage = null;
        cloudImages = null;
        skillCooldowns = new int[]{0, 0, 0, 0, 0, 0};
        effectElapsed = new int[]{0, 0, 0, 0, 0, 0};
        durations = new int[]{30, 30, 20, 20, 20};
        savedData = new int[12];
        goArrowArmed = true;
        goArrowStartSecond = 0;
        menuSelection = 0;
        optionSelection = 0;
        // Help box: it starts one twelfth down the screen and is two thirds of the screen tall.
        dialogTop = GameCanvas2.screenHeight / 12;
        dialogHeight = GameCanvas2.screenHeight * 2 / 3;
        dialogBox = null;
        popupWidth = 0;
        // Popup sits two text lines plus 6 pixels above the bottom edge.
        popupY = GameCanvas2.screenHeight - Scene.lineHeight * 2 - 6;
        popupStartTime = 0;
        popupText = null;
        int[][] frameRects = {{0, 0, 38, 41, 0, 0}, {38, 0, 36, 46, -5, -13}, {74, 0, 18, 19, 26, 9}};
        int[][] bigFrameRects = {{92, 0, 75, 41, 0, 0}, {0, 46, 72, 61, -32, -14}, {74, 41, 110, 62, -36, -25}};
        targetIndex = 0;
        mapType = 0;
        String[][] items = {{"T\u00fai l\u1edbn", "150", "2"}, {"T\u00fai nh\u1ecf", "100", "2"},
                {"Ti\u1ec1n", "100", "2"}, {"Ng\u1ecdc xanh", "500", "2"}, {"Ng\u1ecdc b\u00edch", "100", "2"},
                {"Tr\u00e2n ch\u00e2u", "100", "2"}, {"Hoa \u0111\u1eadu t\u00eda", "100", "1"},
                {"H\u1ed3i m\u00e1u", "100", "1"}, {"Chim nh\u1ea1n", "100", "1"},
                {"\u0110\u1ea1i b\u00e0ng", "100", "1"}, {"B\u1ed3 c\u00e2u", "100", "1"}};
        int[] itemQuantity = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        shopRow = 0;
        shopScroll = 0;
        shopDescriptions = new String[]{"H\u1ed3i sinh nh\u1ecf", "H\u1ed3i  sinh l\u1edbn",
                "N\u00e2ng cao l\u1ef1c t\u1ea5n c\u00f4ng\uff0cth\u1eddi gian duy tr\u00ec 20 gi\u00e2y",
                "N\u00e2ng cao l\u1ef1c ph\u00f2ng ng\u1ef1 b\u1ea3n th\u00e2n\uff0cth\u1eddi gian duy tr\u00ec 20 gi\u00e2y",
                "gi\u1edbi h\u1ea1n n\u1ed9 kh\u00ed+5",
                "L\u1ef1c t\u1ea5n c\u00f4ng v\u0129nh vi\u1ec5n+5",
                "L\u1ef1c ph\u00f2ng ng\u1ef1 v\u0129nh vi\u1ec5n+5", "Nh\u1ea3y damage+4",
                "Kinh nghi\u1ec7m t\u0103ng g\u1ea5p \u0111\u00f4i"};
        descriptionScroll = 0;
        // Index i of this array, of shopDescriptions and of the shop icons always refer to the
        // same shop item.
        shopPrices = new int[]{200, 400, 2000, 2000, 10000, 10000, 10000, 30000, 50000};
        shopCursorFrame = 0;
        // Three meteors: x, starting y above the screen and landing y; meteor 0 falls from -50 to
        // 222.
        meteorStarts = new int[][]{{52, -50, 222}, {141, -200, 123}, {183, -110, 217}};
        arrowNpcIndex = 14;
        critNext = false;
        inTrigger = false;
        // Three source rectangles in the level-up image; drawLevelUp steps through them.
        levelUpRegions = new int[][]{{0, 49, 30, 15}, {0, 27, 41, 21}, {0, 0, 50, 26}};
        levelUpFrame = 2;
        bonusRage = 0;
        bonusAttack = 0;
        bonusDefense = 0;
        // Indexed by subLevel, so subLevel 5 gives enemies level 2 and any subLevel of 35 or more
        // uses the last entry, 30.
        levelTable = new int[]{1, 1, 1, 1, 1, 2, 5, 5, 7, 8, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14, 19, 20, 21, 22, 23,
                23, 25, 26, 27, 27, 28, 29, 30, 30, 30};
        keySequence = new Vector();
        lastSequenceKey = 0;
        cheatEnabled = false;
        SmsSender.loadState();
        GameCanvas2.startLoading(7);
        // Set before any loading so other classes can reach this screen.
        instance = this;
        playerIndex = 0;
        random = new Random();
        new Random();
        RenderUtil.initFont();
        store = new IntArrayStore();
        cornerIcons = new Image[2];
        uiImages = new Image[10];
        uiSprites = new Image[11];
        hitEffects = new int[10][3];
        hitEffectFrame = new int[10];
        hitEffectOffset = new int[10];
        cloudImages = new Image[2];
        shopIcons = new Image[9];
        gameTimeMillis = 0L;
        stageProgress = 0;
        tutorialTicks = 0;
        // Challenge mode: the map comes from StageSelect and subLevel 100, which also stops
        // loadStep from saving.
        if (StageSelect.challengeMode) {
            mapName = StageSelect.selectedMap;
            subLevel = 100;
            screenState = 0;
            cgIndex = 0;
            return;
        }
        // Saved game: the record is read now, and loadStep step 2 later copies the stats onto the
        // player.
        if (store.hasRecord("data", 1) && MainMenu.started) {
            savedData = store.loadInts(savedData, "data", 1);
            // The map number comes from slot 11 of the record, so a value of 4 loads "map4".
            mapName = new StringBuffer().append("map").append(savedData[11]).toString();
            System.out.println(new StringBuffer().append("RESNAME=").append(mapName).toString());
            subLevel = (byte) savedData[11];
            System.out.println(new StringBuffer().append("subLevel=").append(subLevel).toString());
            screenState = 0;
        } else {
            // No saved game: the opening cutscene cg0 starts with cgIndex 0 and screenState 1.
            MainMenu.started = false;
            mapName = "cg0";
            screenState = 1;
            subLevel = 0;
            cgIndex = 0;
        }
        tutorialTicks = 0;
        tutorialStep = 0;
        firstRun = true;
    }

    /**
     * Draws every dialog line in white, stacked in the middle of the screen with rows lineHeight +
     * 2 apart, and hides the block when fire is pressed; render calls it only for screenState 2.
     */
    public final void drawCenteredText(Graphics graphics) {
        for (int line = 0; line < dialogLines.length; line++) {
            // Lines are top-anchored and the block starts length / 2 rows above the middle; four
            // lines span exactly two rows above and two below, while three lines start one row up
            // and so sit half a row low.
            RenderUtil.drawOutlinedString(graphics, dialogLines[line], GameCanvas2.screenWidth / 2,
                    GameCanvas2.screenHeight / 2 - dialogLines.length / 2 * (Scene.lineHeight + 2)
                            + line * (Scene.lineHeight + 2),
                    16777215, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
        // Clearing the key consumes the press here so it does not reach another handler.
        if (GameCanvas2.isFirePressed()) {
            centeredTextShown = false;
            GameCanvas2.clearKey();
        }
    }

    /**
     * Shows dialogLines rising upward under the cutscene picture by one pixel per frame, with a
     * skip hint at the top; it clears scrollingTextShown when the text has passed or fire is
     * pressed.
     */
    public final void drawScrollingText(Graphics graphics) {
        int lineStep = Scene.lineHeight + 4;
        // Window height is four fifths of the screen minus the picture height: a 320-pixel screen
        // and a 100-pixel picture give a 156-pixel window starting at y 164.
        int viewHeight = GameCanvas2.screenHeight * 4 / 5 - cgImage.getHeight();
        graphics.setColor(16777215);
        // The hint is drawn before the clip is narrowed, so it stays visible above the picture.
        graphics.drawString("Nh\u1ea5n n\u00fat \u0111\u1ec3 b\u1ecf qua", GameCanvas2.screenWidth / 2, Scene.lineHeight, Graphics.TOP | Graphics.HCENTER);
        // Clip to the text window so lines outside it are not drawn.
        graphics.setClip(0, GameCanvas2.screenHeight / 5 + cgImage.getHeight(), GameCanvas2.screenWidth, viewHeight);
        for (int line = 0; line < dialogLines.length; line++) {
            // Each line starts one text row above the bottom edge plus its offset in the list, and
            // everything moves up by creditsScroll.
            RenderUtil.drawOutlinedString(graphics, dialogLines[line], 0,
                    GameCanvas2.screenHeight - Scene.lineHeight + line * lineStep - creditsScroll, 16777215, 16777215, 0);
        }
        // The black image is drawn at the bottom edge and once more, through drawRegion with
        // transform 1, at the top of the text window.
        graphics.drawImage(blackImage, 0, GameCanvas2.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        RenderUtil.drawRegion(blackImage, 0, 0, blackImage.getWidth(), blackImage.getHeight(), 1, 0,
                GameCanvas2.screenHeight / 5 + cgImage.getHeight(), 0, graphics);
        creditsScroll++;
        // Ends once the last line has cleared the window: with 20-pixel rows, 10 lines and a
        // 156-pixel window, that is after creditsScroll passes 356.
        if (creditsScroll > lineStep * dialogLines.length + viewHeight || GameCanvas2.isFirePressed()) {
            scrollingTextShown = false;
            creditsScroll = 0;
            // -99 is the "no key" value; writing it consumes the press.
            GameCanvas2.lastKey = -99;
        }
    }

    /**
     * Blinks the go arrow at the right edge while goArrowShown is set and hides it six seconds
     * after goArrowStartSecond.
     */
    final void drawGoArrow(Graphics graphics) {
        if (goArrowShown) {
            // Visible during even seconds of the game clock, hidden during odd ones.
            if (gameTimeMillis / 1000L % 2L == 0L) {
                graphics.drawImage(goImage, GameCanvas2.screenWidth, GameCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
            // Resetting the start second lets updateCamera record a new one, but goArrowArmed is
            // false by then, so the arrow stays hidden until the camera has locked again.
            if (gameTimeMillis / 1000L - goArrowStartSecond >= 6L) {
                goArrowStartSecond = 0;
                goArrowShown = false;
            }
        }
    }

    /**
     * Draws the popup as a shaded box sliding in from the right edge with the text inside it, and
     * drops the popup after more than three seconds.
     */
    final void drawPopup(Graphics graphics) {
        if (popupText == null) {
            return;
        }
        // Target width is the text width plus 3 pixels of padding on each side.
        int targetWidth = Scene.font.stringWidth(popupText) + 6;
        // The box grows by scrollStep each frame and is then clamped, so the last step never
        // overshoots the text width.
        if (popupWidth < targetWidth) {
            popupWidth += Scene.scrollStep;
        }
        if (popupWidth > targetWidth) {
            popupWidth = targetWidth;
        }
        // Box is anchored to the right edge; the x is floored at 0 and the width capped at the
        // screen width, so a very long text fills the screen.
        graphics.drawRGB(shadePixels, targetWidth, 0, Math.max(GameCanvas2.screenWidth - popupWidth, 0), popupY,
                Math.min(popupWidth, GameCanvas2.screenWidth), Scene.lineHeight + 6, true);
        graphics.setColor(16777215);
        // Text starts 3 pixels inside the box's left edge, so it slides in together with the box.
        graphics.drawString(popupText, GameCanvas2.screenWidth + 3 - popupWidth, popupY + 3, 0);
        // Strictly more than three seconds: a popup shown in second 10 is gone in second 14.
        if (gameTimeMillis / 1000L - popupStartTime > 3L) {
            popupText = null;
        }
    }

    /**
     * Sets an enemy's level from the current subLevel and derives its hp, defense, attack and exp
     * from that level; types 3, 4, 6 and 8 keep the stats createEnemies gave them.
     */
    final void scaleEnemy(int index) {
        if (sprites[index].info[0] != 3 && sprites[index].info[0] != 6 && sprites[index].info[0] != 8
                && sprites[index].info[0] != 4) {
            int levelSlot;
            // subLevel values beyond levelTable use the last entry.
            if (subLevel >= levelTable.length) {
                levelSlot = levelTable.length - 1;
            } else {
                levelSlot = subLevel;
            }
            // Challenge mode always uses entry 1, which is level 1.
            if (StageSelect.challengeMode) {
                levelSlot = 1;
            }
            int level = levelTable[levelSlot];
            sprites[index].level = level;
            // maxHp is set before hp so the enemy starts fully healed.
            sprites[index].maxHp = enemyHp(index, level);
            sprites[index].hp = sprites[index].maxHp;
            sprites[index].defense = enemyDefense(index, level);
            sprites[index].attack = enemyAttack(index, level);
            // enemyExp reads the player's expToLevel, so slot 0 has to exist before any enemy is
            // scaled.
            sprites[index].exp = enemyExp(index, level);
        }
    }

    /**
     * Damage of the pound-key skill: 200, plus 40 for each level after the first, plus 20 more for
     * each level from 7 on in steps of six; level 3 gives 280 and level 8 gives 520.
     */
    final int skillDamage(int level) {
        int damage = 200;
        for (int step = 2; step < level + 1; step++) {
            // (step - 1) / 6 is integer division, so the extra 20 starts at step 7 and doubles
            // from step 13.
            damage += (step - 1) / 6 * 20 + 40;
        }
        return damage;
    }

    /**
     * Bonus added to damage while superTimer runs, and part of ultimateDamage: 10, plus 5 per
     * level after the first, plus one more per level from 7 on; level 3 gives 20.
     */
    final int levelBonus(int level) {
        int bonus = 10;
        for (int step = 2; step < level + 1; step++) {
            bonus += (step - 1) / 6 + 5;
        }
        return bonus;
    }

    /**
     * Enemy defense: the type's base from unitStats plus 2 per level after the first, plus 1 more
     * per level from 11; a type-0 enemy at level 5 has 10 + 8 = 18.
     */
    final int enemyDefense(int index, int level) {
        int defense = unitStats[sprites[index].info[0] + 1][3];
        for (int step = 2; step < level + 1; step++) {
            defense += (step - 1) / 10 + 2;
        }
        return defense;
    }

    /**
     * Enemy attack: the type's base plus 5 per level after the first, plus 1 more per level from
     * 6; a type-0 enemy at level 5 has 40 + 20 = 60.
     */
    final int enemyAttack(int index, int level) {
        int attack = unitStats[sprites[index].info[0] + 1][2];
        for (int step = 2; step < level + 1; step++) {
            attack += (step - 1) / 5 + 5;
        }
        return attack;
    }

    /**
     * Exp an enemy gives: the player's current expToLevel divided by the enemy level and then by
     * 5, so 600 and level 5 give 24.
     */
    final int enemyExp(int index, int level) {
        return sprites[0].expToLevel / level / 5;
    }

    /**
     * Enemy hp: the type's base plus 40 per level after the first, plus 40 more per level from 11;
     * a type-0 enemy at level 5 has 800 + 160 = 960.
     */
    final int enemyHp(int index, int level) {
        int hp = unitStats[sprites[index].info[0] + 1][0];
        for (int step = 2; step < level + 1; step++) {
            hp += (step - 1) / 10 * 40 + 40;
        }
        System.out.println(hp);
        return hp;
    }

    /**
     * Exp needed for the next level: 100, plus step times 100 for each level after the first, the
     * factor rising by 50 every six levels; level 2 needs 300 and level 3 needs 600.
     */
    final int expForLevel(int level) {
        int exp = 100;
        for (int step = 2; step < level + 1; step++) {
            exp += step * ((step - 1) / 6 * 50 + 100);
        }
        return exp;
    }

    /**
     * Player defense before shop bonuses: 10 plus 1 per level after the first, with 5 more per
     * level from 11; level 3 has 12.
     */
    final int playerDefense(int level) {
        int defense = unitStats[0][3];
        for (int step = 2; step < level + 1; step++) {
            defense += (step - 1) / 10 * 5 + 1;
        }
        return defense;
    }

    /**
     * Player attack before shop bonuses: 60 plus 20 per level after the first, with 6 more per
     * level from 7; level 3 has 100.
     */
    final int playerAttack(int level) {
        int attack = unitStats[0][2];
        for (int step = 2; step < level + 1; step++) {
            attack += (step - 1) / 6 * 6 + 20;
        }
        return attack;
    }

    /**
     * Player max hp: 1000 plus 25 per level after the first, with 5 more per level from 11; level
     * 3 has 1050.
     */
    final int playerHp(int level) {
        int hp = unitStats[0][0];
        for (int step = 2; step < level + 1; step++) {
            hp += (step - 1) / 10 * 5 + 25;
        }
        return hp;
    }

    /**
     * Damage of the star-key skill: three times levelBonus plus skillDamage, so level 3 gives 3 *
     * 20 + 280 = 340.
     */
    final int ultimateDamage(int level) {
        return levelBonus(level) * 3 + skillDamage(level);
    }

    /**
     * Damage added while comboTimer runs: twice the player level.
     */
    final int comboBonus(int level) {
        return level * 2;
    }

    /**
     * Puts a dead enemy back at its spawn row, rescaled and in its start state, unless the player
     * is close enough that the spawn point is near the view.
     */
    private void respawnEnemy(int index) {
        // The sprite's position among the enemy slots; rows with type 0 made no sprite, so the
        // loop below moves past them to reach the matching spawn row.
        int spawn = index - playerCount - enemyCount;
        // The bound grows as spawn grows: for row types {0, 3, 0, 5}, the second enemy starts at
        // 1, skips rows 0 and 2 and ends on row 3.
        for (int row = 0; row <= spawn; row++) {
            if (spawnTable[row][2] == 0) {
                spawn++; // an empty row makes no sprite
            }
        }
        // Respawn waits until the player is at least one and a half view widths from the spawn x;
        // updateEnemies keeps calling until then.
        if (Math.abs(sprites[0].posX - spawnTable[spawn][0]) < viewports[0].viewWidth * 3 / 2) {
            return;
        }
        // Offsets come from columns 6 and 7 of the type's npcTable row, and the event id is
        // restored so a scripted enemy stays scripted.
        sprites[index].setPosition(spawnTable[spawn][0] + Integer.parseInt(npcTable[sprites[index].info[0] + 1][6]),
                spawnTable[spawn][1] + Integer.parseInt(npcTable[sprites[index].info[0] + 1][7]));
        sprites[index].eventId = spawnTable[spawn][3];
        sprites[index].role = 2;
        // scaleEnemy refills hp, which is why the dying-state check in updateEnemies no longer
        // matches afterwards.
        scaleEnemy(index);
        sprites[index].hitByPlayer = false;
        sprites[index].alerted = false;
        sprites[index].enteredView = 0;
        // Marking it ended keeps the respawned sprite from holding enemiesSettled false in
        // updateEnemies.
        sprites[index].ended = true;
        setState(sprites[index], Scene.stateStart[sprites[index].info[0]], sprites[index].info[0]);
    }

    /**
     * Loads each image the map file asked for into its slot, plus four fixed slots, skipping any
     * slot that already holds an image so images shared between maps load only once.
     */
    final void loadMapImages() {
        for (int i = 0; i < mapResources.length; i++) {
            String name = mapResources[i][0];
            int slot = Integer.parseInt(mapResources[i][1]);
            if (images[slot] == null) {
                images[slot] = RenderUtil.loadImage(new StringBuffer().append("/res/").append(name).toString());
            }
        }
        // Slot 77 is the image drawLevelUp draws; the other fixed slots are loaded whatever the
        // map lists.
        if (images[77] == null) {
            images[77] = RenderUtil.loadImage("/res/shengji.png");
        }
        if (images[78] == null) {
            images[78] = RenderUtil.loadImage("/res/shengjitx.png");
        }
        if (images[79] == null) {
            images[79] = RenderUtil.loadImage("/res/jian2.png");
        }
        if (images[11] == null) {
            images[11] = RenderUtil.loadImage("/res/enemy6.png");
        }
    }

    /**
     * Rebuilds the player's stats from its level and fully heals; the shop bonuses are added back,
     * while critRate is left alone because the shop raises it directly.
     */
    final void recalcPlayerStats() {
        sprites[0].expToLevel = expForLevel(sprites[0].level);
        sprites[0].attack = playerAttack(sprites[0].level) + bonusAttack;
        sprites[0].baseAttack = sprites[0].attack;
        sprites[0].maxHp = playerHp(sprites[0].level);
        sprites[0].hp = sprites[0].maxHp;
        sprites[0].defense = playerDefense(sprites[0].level) + bonusDefense;
        sprites[0].maxRage = 100 + bonusRage;
    }

    /**
     * Draws a box frame of twice the corner image's width centered on the screen: a top edge
     * (titled or plain), a shaded body of the given height, a bottom edge and three-pixel side
     * borders.
     */
    public final void drawFrame(Graphics graphics, Image title, int top, int height) {
        // Both halves of each edge are drawn at the screen center, one anchored right and one
        // anchored left, so they meet in the middle.
        int frameWidth = uiImages[0].getWidth() * 2;
        int left = (GameCanvas2.screenWidth - frameWidth) / 2;
        int headerHeight;
        // Titled frames use uiImages[0] for the top edge and draw the title 4 pixels below the
        // top; plain frames use uiImages[1], and headerHeight follows whichever was used.
        if (title != null) {
            headerHeight = uiImages[0].getHeight();
            RenderUtil.drawRegionAt(graphics, uiImages[0], GameCanvas2.screenWidth / 2, top, 0, Graphics.TOP | Graphics.RIGHT);
            RenderUtil.drawRegionAt(graphics, uiImages[0], GameCanvas2.screenWidth / 2, top, 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(title, GameCanvas2.screenWidth / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
        } else {
            RenderUtil.drawRegionAt(graphics, uiImages[1], GameCanvas2.screenWidth / 2, top, 1, Graphics.TOP | Graphics.RIGHT);
            RenderUtil.drawRegionAt(graphics, uiImages[1], GameCanvas2.screenWidth / 2, top, 3, Graphics.TOP | Graphics.LEFT);
            headerHeight = uiImages[1].getHeight();
        }
        // Screens at least 240 wide get the translucent shade; narrower screens get a solid black
        // fill.
        if (GameCanvas2.screenWidth >= 240) {
            graphics.drawRGB(shadePixels, 0, frameWidth, left, top + headerHeight, frameWidth, height, true);
        } else {
            graphics.setColor(0);
            graphics.fillRect(left, top + headerHeight, frameWidth, height);
        }
        // Bottom edge sits right under the body, at top + headerHeight + height.
        RenderUtil.drawRegionAt(graphics, uiImages[1], GameCanvas2.screenWidth / 2, top + height + headerHeight, 0, Graphics.TOP | Graphics.RIGHT);
        RenderUtil.drawRegionAt(graphics, uiImages[1], GameCanvas2.screenWidth / 2, top + height + headerHeight, 2, Graphics.TOP | Graphics.LEFT);
        // Three one-pixel lines in three colors on each side, in mirrored order so both sides look
        // alike.
        graphics.setColor(3617559);
        graphics.drawLine(left, top + headerHeight, left, top + headerHeight + height);
        graphics.setColor(16249799);
        graphics.drawLine(left + 1, top + headerHeight, left + 1, top + headerHeight + height);
        graphics.setColor(7301439);
        graphics.drawLine(left + 2, top + headerHeight, left + 2, top + headerHeight + height);
        graphics.setColor(3617559);
        graphics.drawLine(left + frameWidth - 1, top + headerHeight, left + frameWidth - 1, top + headerHeight + height);
        graphics.setColor(16249799);
        graphics.drawLine(left + frameWidth - 2, top + headerHeight, left + frameWidth - 2, top + headerHeight + height);
        graphics.setColor(7301439);
        graphics.drawLine(left + frameWidth - 3, top + headerHeight, left + frameWidth - 3, top + headerHeight + height);
    }

    // Key sequence 1-5-9-3-5-7 raises the player's level by ten.
    public final void checkCheatCode() {
        // The matched count is the size of keySequence: key 1 always restarts it, each following
        // key is accepted only at its position, and the sixth key raises the level and plays the
        // level-up action.
        if (!cheatEnabled) {
            return;
        }
        // -99 means no key this frame, so the sequence stays as it is.
        if (GameCanvas2.lastKey != -99) {
            if (GameCanvas2.lastKey == Canvas.KEY_NUM1) {
                keySequence.removeAllElements();
                keySequence.addElement("key");
                lastSequenceKey = GameCanvas2.lastKey;
                return;
            }
            if (GameCanvas2.lastKey == Canvas.KEY_NUM5 && keySequence.size() == 1) {
                keySequence.addElement("key");
                lastSequenceKey = GameCanvas2.lastKey;
                return;
            }
            if (GameCanvas2.lastKey == Canvas.KEY_NUM9 && keySequence.size() == 2) {
                keySequence.addElement("key");
                lastSequenceKey = GameCanvas2.lastKey;
                return;
            }
            if (GameCanvas2.lastKey == Canvas.KEY_NUM3 && keySequence.size() == 3) {
                keySequence.addElement("key");
                lastSequenceKey = GameCanvas2.lastKey;
                return;
            }
            if (GameCanvas2.lastKey == Canvas.KEY_NUM5 && keySequence.size() == 4) {
                keySequence.addElement("key");
                lastSequenceKey = GameCanvas2.lastKey;
                return;
            }
            if (GameCanvas2.lastKey == Canvas.KEY_NUM7 && keySequence.size() == 5) {
                keySequence.removeAllElements();
                lastSequenceKey = GameCanvas2.lastKey;
                if (sprites != null && sprites[0] != null) {
                    // Level only rises while below 90, so the sequence can lift the player to 99
                    // at most; recalcPlayerStats then heals fully.
                    if (sprites[0].level < 90) {
                        sprites[0].level += 10;
                    }
                    recalcPlayerStats();
                    changeAction(sprites[0], 25, 0);
                }
                return;
            }
            // Any other key resets the sequence, but seeing the key matched last again does not,
            // so a press still reported on the next frame does not break it.
            if (GameCanvas2.lastKey != lastSequenceKey) {
                keySequence.removeAllElements();
            }
        }
    }

    /**
     * Light attack: the player creeps one pixel a frame in the facing direction and goes back to
     * idle when the animation ends.
     */
    private void updateAttack(int index) {
        if (sprites[0].renderMode == 0) {
            sprites[0].speedX = 1;
        } else {
            sprites[0].speedX = -1;
        }
        if (sprites[index].animationDone()) {
            changeAction(sprites[index], 0, index);
        }
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
    }

    /**
     * Wave attack: when the animation ends it launches the slash sprite 10 pixels ahead of the
     * player, mirrored to the player's facing, and sets wholeAttack so updateWholeAttack moves it.
     */
    private void updateWaveAttack(int index) {
        if (sprites[index].animationDone()) {
            wholeAttack = true;
            if (sprites[0].renderMode == 0) {
                slashSprite[0].renderMode = 0;
                slashSprite[0].mirrorBoxes();
                slashSprite[0].posX = sprites[0].posX + 10;
                slashSprite[0].posY = sprites[0].posY;
            } else {
                slashSprite[0].renderMode = 2;
                slashSprite[0].mirrorBoxes();
                slashSprite[0].posX = sprites[0].posX - 10;
                slashSprite[0].posY = sprites[0].posY;
            }
            changeAction(sprites[index], 0, index);
        }
        // Shakes the camera on the third-to-last frame, the same frame updateEnemies applies melee
        // damage on.
        if (sprites[0].isThirdToLast()) {
            shakeVertical = true;
        }
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
    }

    /**
     * Skill charge: only counts frames; drawSkillEffects starts the effect once attackTicks
     * reaches 10.
     */
    private void updateSkillOneCharge(int index) {
        attackTicks++;
    }

    /**
     * Heavy attack: like the light attack but moving two pixels a frame.
     */
    private void updateHeavyAttack(int index) {
        if (sprites[0].renderMode == 0) {
            sprites[0].speedX = 2;
        } else {
            sprites[0].speedX = -2;
        }
        if (sprites[index].animationDone()) {
            changeAction(sprites[index], 0, index);
        }
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
    }

    /**
     * Idle fidget: plays once and returns to idle, and since returning to idle resets
     * lastActionTime, the fidget repeats after every further ten idle seconds.
     */
    private void updateIdleFidget(int index) {
        if (sprites[index].animationDone()) {
            changeAction(sprites[index], 0, index);
        }
    }

    /**
     * When the death animation ends: on subLevel 0, queues the event of the first enemy slot that
     * has one; on any other level, puts a new GameCanvas(1) on the display.
     */
    private void updateDeath(int index) {
        if (sprites[index].animationDone()) {
            if (subLevel == 0) {
                for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                    if (sprites[i].eventId != 0) {
                        ScriptRunner.enqueue(sprites[i].eventId);
                        return;
                    }
                }
                return;
            }
            System.out.println("=!!!!!!!!ttttttttt");
            currentScreen = new GameCanvas(1);
            Display.getDisplay(MIDlet1.instance).setCurrent(currentScreen);
        }
    }

    /**
     * Hurt or knockdown: applies the knockback speed set by updatePlayer, takes damage on the
     * first frame only, and at the end goes to the death action when hp is gone or back to idle.
     */
    private void updateHurt(int index) {
        Math.abs(random.nextInt());
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
        // Until the last three frames, the player cannot be knocked past x 0.
        if (sprites[index].frameIndex < sprites[index].lastFrameIndex() - 3 && sprites[index].posX < 0) {
            sprites[index].posX = 0;
        }
        if (sprites[index].isFirstFrame()) {
            // Damage is the attacker's attack minus a random 0 to defense - 1: attack 60, defense
            // 12 and a roll of 5 give 55, or 27 with the defense effect in slot 4.
            int damageTaken = sprites[sprites[0].attackerIndex].attack - Math.abs(random.nextInt() % sprites[0].defense);
            if (skillCooldowns[4] != 0) {
                damageTaken /= 2;
            }
            // Negative results become 1; a result of exactly 0 stays 0.
            if (damageTaken < 0) {
                damageTaken = 1;
            }
            // The tutorial level takes no damage.
            if (subLevel == 2) {
                damageTaken = 0;
            }
            // Light hit (action 3): a hit that drops hp to 0 or below turns into the knockdown
            // action 6 at once, and the damage is applied again when action 6 starts.
            if (sprites[0].action[1] == 3) {
                sprites[0].hp -= damageTaken;
                if (sprites[0].hp <= 0) {
                    changeAction(sprites[0], 6, 0);
                    return;
                }
                // A hit within two seconds of the previous one counts up hitsTaken (wrapping to 0
                // after 4); a later hit restarts the count at 0.
                if (System.currentTimeMillis() - lastHitMillis < 2000L) {
                    lastHitMillis = System.currentTimeMillis();
                    hitsTaken++;
                    if (hitsTaken > 4) {
                        hitsTaken = 0;
                    }
                } else {
                    lastHitMillis = System.currentTimeMillis();
                    hitsTaken = 0;
                }
            } else if (sprites[0].action[1] == 6) {
                sprites[0].hp -= damageTaken;
            }
        }
        // If hp is gone when the animation ends, the death action 8 follows; otherwise the player
        // returns to idle.
        if (sprites[index].animationDone()) {
            if (sprites[0].hp <= 0) {
                changeAction(sprites[0], 8, 0);
                return;
            }
            changeAction(sprites[index], 0, index);
        }
    }

    private void updateSkillTwoCharge(int index) {
        attackTicks++;
    }

    /**
     * Running: the first key that matches in this order decides the frame; the facing direction
     * keeps 10 px per frame, the opposite direction stops, and up or down change lanes at 9 px per
     * frame.
     */
    private void updateRun(int index) {
        // Pressing against the facing direction ends the run instead of turning round.
        if (GameCanvas2.isLeftPressed()) {
            if (sprites[0].renderMode == 0) {
                changeAction(sprites[0], 0, 0);
            } else {
                if (sprites[index].renderMode == 0) {
                    sprites[index].renderMode = 2;
                    sprites[index].mirrorBoxes();
                }
                sprites[index].speedX = -10;
            }
        } else if (GameCanvas2.isRightPressed()) {
            if (sprites[0].renderMode == 2) {
                changeAction(sprites[0], 0, 0);
            } else {
                if (sprites[index].renderMode == 2) {
                    sprites[index].renderMode = 0;
                    sprites[index].mirrorBoxes();
                }
                sprites[index].speedX = 10;
            }
        } else if (GameCanvas2.isUpPressed()) {
            // Pressing the opposite vertical direction stops the run and all movement.
            if (sprites[index].speedY > 0) {
                sprites[index].speedY = 0;
                sprites[index].speedX = 0;
                changeAction(sprites[0], 0, 0);
            } else {
                sprites[index].speedY = -9;
            }
        } else if (GameCanvas2.isDownPressed()) {
            if (sprites[index].speedY < 0) {
                sprites[index].speedY = 0;
                sprites[index].speedX = 0;
                changeAction(sprites[0], 0, 0);
            } else {
                sprites[index].speedY = 9;
            }
        } else if (GameCanvas2.isFirePressed()) {
            playSound(1);
            dashAttackRequested = true;
        } else if (GameCanvas2.lastKey == Canvas.KEY_STAR) {
            if (skillCooldowns[0] == 0) {
                changeAction(sprites[0], 16, 0);
                skillTwoActive = true;
            } else {
                showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
            }
        } else if (GameCanvas2.lastKey == Canvas.KEY_POUND) {
            if (skillCooldowns[1] == 0) {
                changeAction(sprites[0], 19, 0);
                skillOneActive = true;
            } else {
                showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
            }
        } else if (GameCanvas2.lastKey == Canvas.KEY_NUM0 && !clawSprite[0].visible) {
            if (skillCooldowns[2] == 0) {
                if (sprites[0].renderMode == 0) {
                    clawSprite[0].posX = sprites[0].posX + 60;
                    clawSprite[0].posY = sprites[0].posY - sprites[0].boxHeights[1] + 20;
                    clawSprite[0].renderMode = 0;
                    clawSprite[0].mirrorBoxes();
                    clawSprite[0].speedX = 15;
                    changeAction(sprites[0], 4, 0);
                } else {
                    clawSprite[0].posX = sprites[0].posX - 60;
                    clawSprite[0].posY = sprites[0].posY - sprites[0].boxHeights[1] + 20;
                    clawSprite[0].renderMode = 2;
                    clawSprite[0].mirrorBoxes();
                    clawSprite[0].speedX = -15;
                    changeAction(sprites[0], 4, 0);
                }
                clawSprite[0].visible = true;
                // Cooldown slot 2 records the start second; drawHud clears it after 20 seconds.
                skillCooldowns[2] = (int) gameTimeMillis / 1000;
                effectElapsed[2] = 0;
            } else {
                showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
            }
        } else if (GameCanvas2.isFirePressed()) {
            sprites[index].speedX = 0;
            sprites[index].speedY = 0;
            playSound(1);
            skillFlags[0] = skillFlags[1] = skillFlags[2] = 0;
            skillRequested = true;
        } else if (GameCanvas2.lastKey == Canvas.KEY_NUM3) {
            if (sprites[0].rage >= 20) {
                skillFlags[2] = 1;
                specialRequested = true;
                skillFlags[0] = skillFlags[1] = skillFlags[2] = 0;
                sprites[0].rage -= 20;
            } else {
                showPopup("N\u1ed9 kh\u00ed kh\u00f4ng \u0111\u1ee7");
                skillFlags[0] = 0;
                skillFlags[1] = 0;
            }
        }
        // Horizontal and vertical moves go to the camera separately, one axis at a time.
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
        worldRenderer.moveSprite(index, 0, 0, sprites[index].speedY);
    }

    private void updateDashAttack(int index) {
        if (sprites[index].animationDone()) {
            changeAction(sprites[index], 0, index);
        }
        if (sprites[index].renderMode == 0) {
            sprites[index].speedX = 12;
        } else {
            sprites[index].speedX = -12;
        }
        worldRenderer.moveSprite(index, 0, sprites[index].speedX, 0);
    }

    /**
     * Idle: direction keys walk, or run after a double tap; star and pound each spend 50 rage on a
     * big skill; key 0 throws the claw; fire and key 3 queue attacks; with no input the player
     * stops.
     */
    private void updateIdle(int index) {
        if (GameCanvas2.isUpPressed()) {
            long now;
            // A second press of up within 500 ms runs: a press at 1000 ms walks and a press at
            // 1300 ms runs at 12 px per frame; the press time is stored either way.
            if ((now = System.currentTimeMillis()) - lastKeyTimes[0] > comboWindowMillis) {
                changeAction(sprites[0], 1, 0);
            } else {
                sprites[index].speedY = -12;
                changeAction(sprites[0], 2, 0);
            }
            lastKeyTimes[0] = now;
            // Up soon after a down press sets the second skill mark; otherwise the first mark is
            // cleared.
            if (now - lastKeyTimes[4] < comboWindowMillis) {
                skillFlags[1] = 1;
            } else {
                skillFlags[0] = 0;
            }
            return;
        }
        if (GameCanvas2.isLeftPressed()) {
            // Turning left mirrors the sprite and its collision boxes before moving.
            if (sprites[index].renderMode == 0) {
                sprites[index].renderMode = 2;
                sprites[index].mirrorBoxes();
            }
            long now;
            if ((now = System.currentTimeMillis()) - lastKeyTimes[2] > comboWindowMillis) {
                changeAction(sprites[0], 1, 0);
            } else {
                sprites[index].speedX = -12;
                changeAction(sprites[0], 2, 0);
            }
            lastKeyTimes[2] = now;
            return;
        }
        if (GameCanvas2.isRightPressed()) {
            if (sprites[index].renderMode == 2) {
                sprites[index].renderMode = 0;
                sprites[index].mirrorBoxes();
            }
            long now;
            if ((now = System.currentTimeMillis()) - lastKeyTimes[3] > comboWindowMillis) {
                changeAction(sprites[0], 1, 0);
            } else {
                sprites[index].speedX = 12;
                changeAction(sprites[0], 2, 0);
            }
            lastKeyTimes[3] = now;
            return;
        }
        // Down also stores its time in slot 4 and sets the first skill mark, which a following up
        // press builds on.
        if (GameCanvas2.isDownPressed()) {
            long now;
            if ((now = System.currentTimeMillis()) - lastKeyTimes[1] > comboWindowMillis) {
                changeAction(sprites[0], 1, 0);
            } else {
                sprites[index].speedY = 12;
                changeAction(sprites[0], 2, 0);
            }
            lastKeyTimes[1] = now;
            lastKeyTimes[4] = now;
            skillFlags[0] = 1;
            return;
        }
        if (GameCanvas2.lastKey == Canvas.KEY_STAR) {
            // Rage has to be strictly above 50, so exactly 50 is not enough; the cost is 50.
            if (sprites[0].rage > 50) {
                if (skillCooldowns[0] == 0) {
                    sprites[0].rage -= 50;
                    changeAction(sprites[0], 16, 0);
                    skillTwoActive = true;
                } else {
                    showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
                }
            } else {
                showPopup("N\u1ed9 kh\u00ed kh\u00f4ng \u0111\u1ee7");
            }
            return;
        }
        if (GameCanvas2.lastKey == Canvas.KEY_POUND) {
            if (sprites[0].rage > 50) {
                if (skillCooldowns[1] == 0) {
                    sprites[0].rage -= 50;
                    changeAction(sprites[0], 19, 0);
                    skillOneActive = true;
                } else {
                    showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
                }
            } else {
                showPopup("N\u1ed9 kh\u00ed kh\u00f4ng \u0111\u1ee7");
            }
            return;
        }
        // Same claw launch as in updateRun, with cooldown slot 2 and a popup when it is still
        // cooling.
        if (GameCanvas2.lastKey == Canvas.KEY_NUM0 && !clawSprite[0].visible) {
            if (skillCooldowns[2] == 0) {
                if (sprites[0].renderMode == 0) {
                    clawSprite[0].posX = sprites[0].posX + 60;
                    clawSprite[0].posY = sprites[0].posY - sprites[0].boxHeights[1] + 20;
                    clawSprite[0].renderMode = 0;
                    clawSprite[0].mirrorBoxes();
                    clawSprite[0].speedX = 15;
                    changeAction(sprites[0], 4, 0);
                } else {
                    clawSprite[0].posX = sprites[0].posX - 60;
                    clawSprite[0].posY = sprites[0].posY - sprites[0].boxHeights[1] + 20;
                    clawSprite[0].renderMode = 2;
                    clawSprite[0].mirrorBoxes();
                    clawSprite[0].speedX = -15;
                    changeAction(sprites[0], 4, 0);
                }
                clawSprite[0].visible = true;
                skillCooldowns[2] = (int) gameTimeMillis / 1000;
                effectElapsed[2] = 0;
            } else {
                showPopup("K\u1ef9 n\u0103ng l\u00e0m l\u1ea1nh");
            }
            return;
        }
        // Fire queues a basic attack; updateEnemies picks its combo step on the same frame.
        if (GameCanvas2.isFirePressed()) {
            playSound(1);
            skillFlags[0] = skillFlags[1] = skillFlags[2] = 0;
            skillRequested = true;
            return;
        }
        if (GameCanvas2.lastKey == Canvas.KEY_NUM3) {
            // Key 3 needs at least 20 rage and costs 20.
            if (sprites[0].rage >= 20) {
                skillFlags[2] = 1;
                specialRequested = true;
                skillFlags[0] = skillFlags[1] = skillFlags[2] = 0;
                sprites[0].rage -= 20;
            } else {
                showPopup("N\u1ed9 kh\u00ed kh\u00f4ng \u0111\u1ee7");
                skillFlags[0] = 0;
                skillFlags[1] = 0;
            }
            return;
        }
        // No input: stop, and after more than ten seconds idle start the fidget.
        sprites[index].speedX = 0;
        sprites[index].speedY = 0;
        if (lastActionTime != 0 && gameTimeMillis / 1000L - lastActionTime > 10L) {
            changeAction(sprites[0], 7, 0);
        }
    }

    /**
     * Throw: returns to idle when the animation ends.
     */
    private void updateThrow(int index) {
        if (sprites[index].animationDone()) {
            changeAction(sprites[index], 0, index);
        }
    }

    /**
     * Walking at 6 px per frame in the held direction; releasing every key (lastKey -99) returns
     * to idle.
     */
    private void updateWalk(int index) {
        if (GameCanvas2.lastKey == -99) {
            changeAction(sprites[0], 0, 0);
            return;
        }
        if (GameCanvas2.isLeftPressed()) {
            if (sprites[index].renderMode == 0) {
                sprites[index].renderMode = 2;
                sprites[index].mirrorBoxes();
            }
            sprites[index].speedX = -6;
            sprites[index].speedY = 0;
            worldRenderer.moveSprite(index, 0, sprites[index].speedX, sprites[index].speedY);
            return;
        }
        if (GameCanvas2.isRightPressed()) {
            if (sprites[index].renderMode == 2) {
                sprites[index].renderMode = 0;
                sprites[index].mirrorBoxes();
            }
            sprites[index].speedX = 6;
            sprites[index].speedY = 0;
            worldRenderer.moveSprite(index, 0, sprites[index].speedX, sprites[index].speedY);
            return;
        }
        if (GameCanvas2.isUpPressed()) {
            sprites[index].speedX = 0;
            sprites[index].speedY = -6;
            worldRenderer.moveSprite(index, 0, sprites[index].speedX, sprites[index].speedY);
            return;
        }
        if (GameCanvas2.isDownPressed()) {
            sprites[index].speedX = 0;
            sprites[index].speedY = 6;
            worldRenderer.moveSprite(index, 0, sprites[index].speedX, sprites[index].speedY);
        }
    }

    /**
     * Builds the scroll buffer and camera for a level; the view is centered when the map is
     * smaller than the screen, e.g. a 200-pixel-wide map on a 240-pixel screen gets x 20 and width
     * 200.
     */
    private void initCamera() {
        if (screenState != 0) {
            return;
        }
        viewports = new ScrollBuffer[1];
        // Tiles are 16 by 16 pixels; checkTriggers and the map data assume the same size.
        TileMap.tileWidth = 16;
        TileMap.tileHeight = 16;
        viewports[0] = new ScrollBuffer(
                screenWidth < tileMaps[0].getPixelWidth() ? 0 : (screenWidth - tileMaps[0].getPixelWidth()) >> 1,
                screenHeight < tileMaps[0].getPixelHeight() ? 0 : (screenHeight - tileMaps[0].getPixelHeight()) >> 1,
                screenWidth < tileMaps[0].getPixelWidth() ? screenWidth : tileMaps[0].getPixelWidth(),
                screenHeight < tileMaps[0].getPixelHeight() ? screenHeight : tileMaps[0].getPixelHeight(), 16, 16, 0,
                gameStarted);
        worldRenderer = new Camera();
        worldRenderer.setBuffers(viewports);
        worldRenderer.setLayers(tileMaps);
        worldRenderer.setSprites(sprites);
        worldRenderer.refresh();
        worldRenderer.showCollisionBoxes = false;
        System.gc();
    }

    public final void setScreenMode(int mode) {
        GameScreen.screenMode = mode;
    }

    /**
     * Returns an array of the given length with every entry null.
     */
    final Image[] newImageArray(int length) {
        Image[] array = new Image[length];
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
        return array;
    }

    /**
     * Resets the level and drops the images and sprites so they can be collected; images gets a
     * fresh empty array, so the next level reloads every slot.
     */
    public final void onExit() {
        resetLevel();
        uiImages = newImageArray(uiImages.length);
        uiSprites = newImageArray(uiSprites.length);
        shopIcons = newImageArray(shopIcons.length);
        effectFrames = newImageArray(effectFrames.length);
        portraits = newImageArray(portraits.length);
        menuImages = newImageArray(menuImages.length);
        critDigitsImage = null;
        images = newImageArray(images.length);
        arrowImage = null;
        playerUi = newImageArray(playerUi.length);
        separatorImage = null;
        blackImage = null;
        goImage = null;
        cloudImages = newImageArray(cloudImages.length);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;
        gameOverImage = null;
        buyBanner = null;
        numberImage = null;
        bigNumberImage = null;
        zhanImage = null;
        teachImage = null;
        arrowImage = null;
        killImage = null;
    }

    /**
     * Runs the update for the player's current action and then advances its animation; action 24
     * only steps the frame.
     */
    private void updatePlayer(int index) {
        // Tolerates a missing sprites array or player, which can happen between loads.
        if (sprites != null && sprites.length >= index && sprites[index] != null) {
            switch (sprites[index].action[1]) {
                case 0:
                    updateIdle(index);
                    break;
                case 1:
                    updateWalk(index);
                    break;
                case 2:
                    updateRun(index);
                    break;
                case 3:
                    // Light hit knockback: half the enemy speed, away from the direction the
                    // player faces.
                    if (sprites[0].renderMode == 0) {
                        sprites[index].speedX = -EnemyAi.hSpeed / 2;
                    } else {
                        sprites[index].speedX = EnemyAi.hSpeed / 2;
                    }
                    updateHurt(index);
                    break;
                case 4:
                    updateThrow(index);
                    break;
                case 6:
                    // Knockdown slides at twice the enemy speed until near the end of the
                    // animation, then stops.
                    if (!sprites[0].isNearEnd()) {
                        if (sprites[0].renderMode == 0) {
                            sprites[index].speedX = -EnemyAi.hSpeed * 2;
                        } else {
                            sprites[index].speedX = EnemyAi.hSpeed * 2;
                        }
                    } else {
                        sprites[index].speedX = 0;
                    }
                    updateHurt(index);
                    break;
                case 7:
                    updateIdleFidget(index);
                    break;
                case 8:
                    updateDeath(index);
                    break;
                case 9:
                case 14:
                case 17:
                    updateAttack(index);
                    break;
                case 10:
                    updateHeavyAttack(index);
                    break;
                case 11:
                case 15:
                case 18:
                    updateWaveAttack(index);
                    break;
                case 12:
                    updateWaveAttack(index);
                    break;
                case 13:
                case 20:
                case 21:
                    updateDashAttack(index);
                    break;
                case 16:
                    updateSkillTwoCharge(index);
                    break;
                case 19:
                    updateSkillOneCharge(index);
                    break;
                case 25:
                    updateLevelUp();
                    break;
                // Action 26 is the second combo step: like the light attack, one pixel a frame
                // forward, then idle.
                case 26: {
                    if (sprites[0].renderMode == 0) {
                        sprites[0].speedX = 1;
                    } else {
                        sprites[0].speedX = -1;
                    }
                    if (sprites[0].animationDone()) {
                        changeAction(sprites[0], 0, 0);
                    }
                    worldRenderer.moveSprite(0, 0, sprites[0].speedX, 0);
                    break;
                }
                default:
                    break;
            }
            // Both skill after-effects last 30 seconds from the time their skill finished.
            if (comboTimer != 0L && System.currentTimeMillis() - comboTimer > 30000L) {
                comboTimer = 0L;
            }
            if (superTimer != 0L && System.currentTimeMillis() - superTimer > 30000L) {
                superTimer = 0L;
            }
            // Action 24 steps the frame with stepFrame instead of advance.
            if (sprites[0].action[1] != 24) {
                sprites[index].advance();
                return;
            }
            sprites[0].stepFrame();
        }
    }

    /**
     * Moves each falling hazard down to its target row, hurts the player near that row, plays the
     * impact animation, and removes hazards that have become invisible.
     */
    private void updateTraps() {
        if (trapObjects.size() > 0) {
            for (int i = 0; i < trapObjects.size(); i++) {
                Sprite2 trap = (Sprite2) trapObjects.elementAt(i);
                trap.ticks++;
                // Hazard i waits until its tick count reaches 3 * i, so the third one (i = 2)
                // starts at tick 6; the return ends the pass, so every later hazard waits as well.
                if (trap.ticks < 3 * i) {
                    return;
                }
                // Still above its row: it falls and hits the player only when the player's y is
                // within 8 pixels of the target row.
                if (trap.posY < trap.targetY) {
                    trap.visible = true;
                    if (!trap.paused) {
                        trap.posY += trap.speedY;
                        trap.posX += trap.speedX;
                        if (Sprite2.collidesWith(sprites[0], 1, trap, 1) && Math.abs(sprites[0].posY - trap.targetY) < 8) {
                            setState(trap, Scene.trapImpactAnim[0], 0);
                            trap.paused = true;
                            // Player is turned to face right when hit by a hazard moving left.
                            if (trap.speedX < 0 && sprites[0].renderMode != 0) {
                                sprites[0].renderMode = 0;
                                sprites[0].mirrorBoxes();
                            }
                            setState(sprites[0], 3, 0);
                            sprites[0].attackerIndex = trap.attackerIndex;
                        }
                    } else if (trap.animationDone()) {
                        trap.visible = false;
                    }
                } else if (!trap.paused) {
                    setState(trap, Scene.trapImpactAnim[0], 0);
                    trap.paused = true;
                } else {
                    // After the impact, the hazard hurts the player on contact with box 2 until
                    // its animation ends.
                    if (Sprite2.collidesWith(sprites[0], 2, trap, 1)) {
                        if (trap.speedX < 0 && sprites[0].renderMode != 0) {
                            sprites[0].renderMode = 0;
                            sprites[0].mirrorBoxes();
                        }
                        setState(sprites[0], 3, 0);
                        sprites[0].attackerIndex = trap.attackerIndex;
                    }
                    if (trap.animationDone()) {
                        trap.visible = false;
                    }
                }
                trap.advance();
                if (trapObjects.size() > 0) {
                    trapObjects.setElementAt(trap, i);
                }
                // Removing at i shifts the next hazard into i, so that one is not processed until
                // the next frame.
                if (!trap.visible) {
                    trapObjects.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Updates every enemy slot: visibility, respawn, AI, movement, facing and stuck detection,
     * then turns queued attack requests into player actions and applies melee damage on the
     * third-to-last attack frame.
     */
    private void updateEnemies() {
        // hitCount resets after more than a second without a claw hit.
        if (hitCount > 0 && System.currentTimeMillis() - lastHitTime > 1000L) {
            hitCount = 0;
        }
        enemiesSettled = true;
        for (int i = playerCount + enemyCount; i < sprites.length; i++) {
            // Any visible, unfinished enemy of types 0 to 4 or 6 to 8 keeps the area unsettled.
            if (!sprites[i].ended && !isHidden(sprites[i])
                    && (sprites[i].info[0] < 5 || sprites[i].info[0] == 6 || sprites[i].info[0] == 7
                            || sprites[i].info[0] == 8)) {
                enemiesSettled = false;
            }
            if (sprites[i].hp > 0) {
                // Living enemies become visible once they have entered the view, except types 5,
                // 17, 18 and 19, which stay as createEnemies set them.
                if (sprites[i].enteredView == 1 && sprites[i].info[0] != 17 && sprites[i].info[0] != 18
                        && sprites[i].info[0] != 19 && sprites[i].info[0] != 5) {
                    sprites[i].visible = true;
                }
            } else if (sprites[i].action[1] == Scene.stateDying[sprites[i].info[0]] && enemiesSettled
                    && (sprites[i].info[2] == 0 || sprites[i].info[2] == 1 || sprites[i].info[2] == 2
                            || sprites[i].info[2] == 3)) {
                respawnEnemy(i);
            }
            if (sprites[i].visible) {
                // AI runs and the animation advances before the move, so the move uses the speeds
                // the AI just set.
                EnemyAi.update(sprites[0], sprites[i], i);
                sprites[i].advance();
                // Locked enemies turn to face the way they are moving.
                if (sprites[i].locked) {
                    if (sprites[i].speedX > 0) {
                        if (sprites[i].renderMode != 0) {
                            sprites[i].renderMode = 0;
                            sprites[i].mirrorBoxes();
                        }
                    } else if (sprites[i].speedX < 0 && sprites[i].renderMode != 2) {
                        sprites[i].renderMode = 2;
                        sprites[i].mirrorBoxes();
                    }
                }
                int oldX = sprites[i].posX;
                int oldY = sprites[i].posY;
                worldRenderer.moveSprite(i, 0, sprites[i].speedX, 0);
                worldRenderer.moveSprite(i, 0, 0, sprites[i].speedY);
                // Enemy with info[1] 0 that was chasing, did not move and finished its animation
                // is stuck; type 3 teleports, the others go idle.
                if (sprites[i].info[1] == 0 && sprites[i].info[0] != 5 && oldX == sprites[i].posX
                        && oldY == sprites[i].posY && sprites[i].action[1] == Scene.stateChase[sprites[i].info[0]]
                        && sprites[i].animationDone()) {
                    if (sprites[i].info[0] == 3) {
                        setState(sprites[i], Scene.stateTeleport[sprites[i].info[0]], sprites[i].info[0]);
                    } else {
                        setState(sprites[i], Scene.stateIdle[sprites[i].info[0]], sprites[i].info[0]);
                    }
                }
                // Horizontal speed is kept during the fall state so knockback continues; vertical
                // speed never carries over.
                if (sprites[i].action[1] != Scene.stateFall[sprites[i].info[0]] && sprites[i].animationDone()) {
                    sprites[i].speedX = 0;
                }
                sprites[i].speedY = 0;
            }
            // Enemies with info[1] 1 start an attack every 30 ticks while in action 0.
            if (sprites[i].info[1] == 1 && sprites[i].action[1] == 0 && MIDlet1.tickCount % 30L == 0L) {
                setState(sprites[i], Scene.stateAttack[sprites[i].info[0]], i);
            }
            // Contact with an info[1] 1 enemy in action 1, within 8 pixels of the player's row,
            // knocks the player down.
            if (sprites[i].action[1] == 1 && sprites[0].action[1] != 6 && Sprite2.collidesWith(sprites[0], 1, sprites[i], 1)
                    && sprites[i].info[1] == 1 && Math.abs(sprites[i].posY - sprites[0].posY) < 8) {
                changeAction(sprites[0], 6, 0);
            }
        }
        if (enemiesSettled) {
            cameraLocked = false;
        }
        int hitFound = 0;
        // A basic attack connects if some visible on-screen enemy touches the player's attack
        // boxes; on the tutorial level any visible on-screen sprite counts.
        if (skillRequested) {
            for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                if (sprites[i].visible && !worldRenderer.isOutsideView(sprites, i, 1, 0, -1)) {
                    if (subLevel != 2 && (sprites[i].info[1] != 0 || !Sprite2.collidesWith(sprites[0], 3, sprites[i], 1)
                            || !Sprite2.boxesTouch(sprites[0], 2, sprites[i], 2))) {
                        sprites[0].speedX = 0;
                    } else {
                        hitFound = 1;
                        if (sprites[i].info[1] != 0) {
                            break;
                        }
                    }
                }
            }
            // Chaining: a connecting attack within a second of the last moves the combo on (action
            // 9, then 26, 10, 10, 11); a miss or a pause restarts at 9, e.g. five quick hits end
            // in the wave attack and the chain restarts.
            if (hitFound == 0) {
                EnemyAi.comboStep = 0;
            } else {
                if (System.currentTimeMillis() - lastSkillMillis < 1000L) {
                    EnemyAi.comboStep++;
                    if (EnemyAi.comboStep > 4) {
                        EnemyAi.comboStep = 0;
                    }
                } else {
                    EnemyAi.comboStep = 0;
                }
                lastSkillMillis = System.currentTimeMillis();
            }
            // The key is consumed so the attack is not requested again on the next frame.
            GameCanvas2.lastKey = -99;
            if (EnemyAi.comboStep == 0) {
                changeAction(sprites[0], 9, 0);
            } else if (EnemyAi.comboStep == 1) {
                changeAction(sprites[0], 26, 0);
            } else if (EnemyAi.comboStep == 2) {
                changeAction(sprites[0], 10, 0);
            } else if (EnemyAi.comboStep == 3) {
                changeAction(sprites[0], 10, 0);
            } else if (EnemyAi.comboStep == 4) {
                changeAction(sprites[0], 11, 0);
                EnemyAi.comboStep = 0;
            }
            skillRequested = false;
        } else if (specialRequested || dashAttackRequested) {
            // The special attack takes priority over the dash attack when both were requested.
            if (specialRequested) {
                changeAction(sprites[0], 12, 0);
            } else if (dashAttackRequested) {
                changeAction(sprites[0], 13, 0);
            }
            dashAttackRequested = false;
            specialRequested = false;
        }
        // Melee damage lands only on the player's third-to-last frame, and only for the attack
        // actions listed.
        if (sprites[0].isThirdToLast()) {
            for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                if (!worldRenderer.isOutsideView(sprites, i, 1, 0, -1) && (sprites[0].action[1] == 26
                        || sprites[0].action[1] == 9 || sprites[0].action[1] == 11 || sprites[0].action[1] == 12
                        || sprites[0].action[1] == 10 || sprites[0].action[1] == 13 || sprites[0].action[1] == 14
                        || sprites[0].action[1] == 15 || sprites[0].action[1] == 20 || sprites[0].action[1] == 17
                        || sprites[0].action[1] == 18 || sprites[0].action[1] == 21) && sprites[i].info[1] == 0
                        && Sprite2.boxesTouch(sprites[0], 2, sprites[i], 2)
                        && Sprite2.collidesWith(sprites[0], 3, sprites[i], 1)) {
                    // Knockdown attacks (13, 11, 12, 21, 18, 20, 15) are handled in the else
                    // branch; all other attacks only stagger.
                    if (sprites[0].action[1] != 13 && sprites[0].action[1] != 11 && sprites[0].action[1] != 12
                            && sprites[0].action[1] != 21 && sprites[0].action[1] != 18 && sprites[0].action[1] != 20
                            && sprites[0].action[1] != 15) {
                        // Type 5 sprites vanish on the first touch and queue their event; the
                        // return ends this whole update for the frame.
                        if (sprites[i].info[0] == 5) {
                            playSound(1);
                            sprites[i].visible = false;
                            if (sprites[i].eventId != 0) {
                                ScriptRunner.enqueue(sprites[i].eventId);
                                return;
                            }
                            return;
                        }
                        // Enemies already falling or dying, and role 1 sprites, take no damage.
                        if ((sprites[i].action[1] == Scene.stateHit[sprites[i].info[0]]
                                || sprites[i].action[1] == Scene.stateIdle[sprites[i].info[0]]
                                || sprites[i].action[1] == Scene.stateChase[sprites[i].info[0]])
                                && sprites[i].role != 1) {
                            // Target turns to face the player.
                            if (sprites[0].renderMode == 0) {
                                if (sprites[i].renderMode != 2) {
                                    sprites[i].renderMode = 2;
                                    sprites[i].mirrorBoxes();
                                }
                            } else if (sprites[i].renderMode != 0) {
                                sprites[i].renderMode = 0;
                                sprites[i].mirrorBoxes();
                            }
                            sprites[i].speedX = 0;
                            setState(sprites[i], Scene.stateHit[sprites[i].info[0]], sprites[i].info[0]);
                            targetIndex = i;
                            sprites[i].lastDamage = calcDamage(sprites[0].attack, sprites[i].defense);
                            sprites[i].hp -= sprites[i].lastDamage;
                            for (int slot = 0; slot < hitEffects.length; slot++) {
                                if (hitEffects[slot][2] == 0) {
                                    // dx can be negative because % keeps the sign, so numbers land
                                    // up to one box width either side; dy stays within the box
                                    // height.
                                    int dx = random.nextInt() % sprites[i].boxWidths[1];
                                    int dy = Math.abs(random.nextInt()) % sprites[i].boxHeights[1];
                                    hitEffects[slot][2] = 1;
                                    hitEffects[slot][0] = sprites[i].offsetX + sprites[i].posX + dx;
                                    hitEffects[slot][1] = sprites[i].offsetY + sprites[i].posY - sprites[i].boxHeights[1] + dy;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (sprites[i].info[0] == 5) {
                            playSound(1);
                            sprites[i].visible = false;
                            if (sprites[i].eventId != 0) {
                                ScriptRunner.enqueue(sprites[i].eventId);
                                return;
                            }
                            return;
                        }
                        if ((sprites[i].action[1] == Scene.stateHit[sprites[i].info[0]]
                                || sprites[i].action[1] == Scene.stateIdle[sprites[i].info[0]]
                                || sprites[i].action[1] == Scene.stateChase[sprites[i].info[0]])
                                && sprites[i].role != 1) {
                            // Knockdown: the target starts falling and slides away at four times
                            // the enemy speed, and the hit is marked critical.
                            sprites[i].hitByPlayer = true;
                            if (sprites[0].renderMode == 0) {
                                if (sprites[i].renderMode != 2) {
                                    sprites[i].renderMode = 2;
                                    sprites[i].mirrorBoxes();
                                }
                            } else if (sprites[i].renderMode != 0) {
                                sprites[i].renderMode = 0;
                                sprites[i].mirrorBoxes();
                            }
                            setState(sprites[i], Scene.stateFall[sprites[i].info[0]], sprites[i].info[0]);
                            if (sprites[i].renderMode == 0) {
                                sprites[i].speedX = EnemyAi.hSpeed * 4;
                            } else if (sprites[i].renderMode == 2) {
                                sprites[i].speedX = -EnemyAi.hSpeed * 4;
                            }
                            targetIndex = i;
                            sprites[i].lastDamage = calcDamage(sprites[0].attack, sprites[i].defense);
                            sprites[i].hp -= sprites[i].lastDamage;
                            sprites[i].critical = true;
                            for (int slot = 0; slot < hitEffects.length; slot++) {
                                if (hitEffects[slot][2] == 0) {
                                    int dx = random.nextInt() % sprites[i].boxWidths[1];
                                    int dy = Math.abs(random.nextInt()) % sprites[i].boxHeights[1];
                                    hitEffects[slot][2] = 1;
                                    hitEffects[slot][0] = sprites[i].offsetX + sprites[i].posX + dx;
                                    hitEffects[slot][1] = sprites[i].offsetY + sprites[i].posY - sprites[i].boxHeights[1] + dy;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves horizontal arrows, hurts the player when an arrow overlaps within 8 pixels of its row,
     * and removes arrows that hit or left the screen.
     */
    private void updateArrows() {
        for (int i = 0; i < arrows.size(); i++) {
            Sprite2 arrow = (Sprite2) arrows.elementAt(i);
            if (Sprite2.collidesWith(sprites[0], 1, arrow, 1) && Math.abs(sprites[0].posY - arrow.targetY) < 8) {
                // The player is immune while a big skill runs or while already hurt, but the arrow
                // is still removed.
                if (!skillTwoActive && !skillOneActive && !isHurt(sprites[0])) {
                    if (arrow.speedX < 0) {
                        if (arrow.renderMode == 2) {
                            arrow.renderMode = 0;
                            arrow.mirrorBoxes();
                        }
                    } else if (arrow.renderMode == 0) {
                        arrow.renderMode = 2;
                        arrow.mirrorBoxes();
                    }
                    changeAction(sprites[0], 3, 0);
                }
                // attackerIndex points updateHurt at the shooter's stats; info[3] holds that
                // shooter's sprite slot.
                sprites[0].attackerIndex = arrow.info[3];
                arrow.visible = false;
                arrows.removeElementAt(i);
            } else if (arrow.speedX < 0 && arrow.posX + arrow.boxWidths[1] / 2 < worldRenderer.getScrollX()
                    || arrow.speedX > 0 && arrow.posX - arrow.boxWidths[1] / 2 > worldRenderer.getScrollX() + GameCanvas2.screenWidth) {
                arrow.visible = false;
                if (arrows.size() > 0) {
                    arrows.removeElementAt(i);
                }
                arrow.ticks = 0;
            }
            arrow.posX += arrow.speedX;
        }
    }

    /**
     * Moves each visible charger, turns it to face its movement, hurts the player on a half-height
     * overlap within 16 pixels of its row, and hides it once it leaves the view.
     */
    private void updateChargers() {
        for (int i = 0; i < chargerSprites.length; i++) {
            if (chargerSprites[i].visible) {
                chargerSprites[i].posX += chargerSprites[i].speedX;
                if (chargerSprites[i].speedX < 0) {
                    if (chargerSprites[i].renderMode == 0) {
                        chargerSprites[i].renderMode = 2;
                        chargerSprites[i].mirrorBoxes();
                    }
                } else if (chargerSprites[i].renderMode == 2) {
                    chargerSprites[i].renderMode = 0;
                    chargerSprites[i].mirrorBoxes();
                }
                if (Sprite2.collidesHalfHeight(sprites[0], 1, chargerSprites[i], 1)
                        && Math.abs(sprites[0].posY - chargerSprites[i].targetY) < 16 && !skillTwoActive && !skillOneActive
                        && !isHurt(sprites[0])) {
                    sprites[0].attackerIndex = chargerSprites[i].info[3];
                    changeAction(sprites[0], 3, 0);
                }
                if (worldRenderer.isOutsideView(chargerSprites, i, 1, 0, -1)) {
                    chargerSprites[i].visible = false;
                }
                chargerSprites[i].advance();
            }
        }
    }

    /**
     * Moves each wolf, knocks the player down on overlap within 16 pixels of the wolf's row, and
     * drops wolves that have left the view.
     */
    private void updateWolves() {
        if (wolves.size() > 0) {
            for (int i = 0; i < wolves.size(); i++) {
                Sprite2 wolf = (Sprite2) wolves.elementAt(i);
                wolf.visible = true;
                wolf.posX += wolf.speedX;
                if (wolf.speedX < 0) {
                    if (wolf.renderMode == 0) {
                        wolf.renderMode = 2;
                        wolf.mirrorBoxes();
                    }
                } else if (wolf.renderMode == 2) {
                    wolf.renderMode = 0;
                    wolf.mirrorBoxes();
                }
                if (Sprite2.collidesWith(sprites[0], 1, wolf, 2) && Math.abs(sprites[0].posY - wolf.posY) < 16
                        && !skillTwoActive && !skillOneActive) {
                    if (!skillTwoActive && !skillOneActive) {
                        // Player is turned toward the wolf, which means away from the wolf's own
                        // facing.
                        if (sprites[0].renderMode == 0) {
                            if (wolf.renderMode == 0) {
                                sprites[0].renderMode = 2;
                                sprites[0].mirrorBoxes();
                            }
                        } else if (wolf.renderMode == 2) {
                            sprites[0].renderMode = 0;
                            sprites[0].mirrorBoxes();
                        }
                    }
                    changeAction(sprites[0], 6, 0);
                    sprites[0].attackerIndex = wolf.info[3];
                }
                // Leaving the view clears EnemyAi.wolfReleased along with hiding the wolf.
                if (worldRenderer.isOutsideViewX(wolf, 0, 0, 0)) {
                    wolf.visible = false;
                    EnemyAi.wolfReleased = false;
                }
                wolf.advance();
                if (!wolf.visible) {
                    wolves.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Level-up: exp over the threshold is dropped. At level 2 (300 needed), 340 exp gives level 3
     * with 0 exp and 600 needed, plus full hp.
     */
    final void checkLevelUp(int unused) {
        if (sprites[0].exp >= sprites[0].expToLevel) {
            sprites[0].exp = 0;
            sprites[0].level++;
            recalcPlayerStats();
            changeAction(sprites[0], 25, 0);
        }
    }

    /**
     * Drops each fallen arrow until its landing height, lets it hurt the player once on contact,
     * and hides it 30 ticks after landing.
     */
    private void updateDroppedArrows() {
        if (droppedArrows.size() != 0) {
            for (int i = 0; i < droppedArrows.size(); i++) {
                Sprite2 arrow = (Sprite2) droppedArrows.elementAt(i);
                // Landing y is the target row raised by twice the arrow's box-2 height and lowered
                // by the player's box-2 height.
                if (arrow.posY < arrow.targetY - arrow.boxHeights[2] * 2 + sprites[0].boxHeights[2]) {
                    arrow.posY += arrow.speedY;
                } else {
                    // alerted is a one-shot flag: it is cleared on the first hit, and a player
                    // already in action 3 or out of hp is not hit.
                    if (arrow.alerted && Sprite2.collidesWith(sprites[0], 2, arrow, 2) && sprites[0].action[1] != 3
                            && sprites[0].hp > 0) {
                        changeAction(sprites[0], 3, 0);
                        sprites[0].attackerIndex = arrow.attackerIndex;
                        arrow.alerted = false;
                    }
                    arrow.ticks++;
                    if (arrow.ticks > 30) {
                        arrow.visible = false;
                    }
                }
                arrow.stepFrame();
                if (droppedArrows.size() > 0) {
                    droppedArrows.setElementAt(arrow, i);
                }
            }
        }
    }

    /**
     * Animates each visible pickup and applies it when the player touches it: itemType 0 heals 60,
     * 1 heals 30, 2 starts the attack effect, 3 the defense effect, 4 gives money.
     */
    private void updateConsumables() {
        if (consumables.size() > 0) {
            for (int i = 0; i < consumables.size(); i++) {
                Sprite2[] item = (Sprite2[]) consumables.elementAt(i);
                switch (item[0].itemType) {
                    case 0:
                        if (item[0].visible) {
                            item[0].advance();
                            if (Sprite2.collidesWith(sprites[0], 2, item[0], 2)) {
                                item[0].visible = false;
                                consumables.removeElementAt(i);
                                // Healing is capped at maxHp.
                                sprites[0].hp += 60;
                                if (sprites[0].hp > sprites[0].maxHp) {
                                    sprites[0].hp = sprites[0].maxHp;
                                }
                                showPopup("H\u1ed3i ph\u1ee5c 60 \u0111i\u1ec3m sinh m\u1ec7nh");
                            }
                        }
                        break;
                    case 1:
                        if (item[0].visible) {
                            item[0].advance();
                            if (Sprite2.collidesWith(sprites[0], 2, item[0], 2)) {
                                item[0].visible = false;
                                consumables.removeElementAt(i);
                                sprites[0].hp += 30;
                                if (sprites[0].hp > sprites[0].maxHp) {
                                    sprites[0].hp = sprites[0].maxHp;
                                }
                                showPopup("H\u1ed3i ph\u1ee5c 30 \u0111i\u1ec3m sinh m\u1ec7nh ");
                            }
                        }
                        break;
                    case 2:
                        if (item[0].visible) {
                            item[0].advance();
                            if (Sprite2.collidesWith(sprites[0], 2, item[0], 2)) {
                                item[0].visible = false;
                                consumables.removeElementAt(i);
                                // Pickup effects reuse cooldown slots 3 and 4, so drawHud times
                                // them out after 20 seconds.
                                skillCooldowns[3] = (int) gameTimeMillis / 1000;
                                effectElapsed[3] = 0;
                                showPopup("N\u00e2ng c\u1ea5p t\u1ea5n c\u00f4ng,duy tr\u00ec 20 gi\u00e2y");
                            }
                        }
                        break;
                    case 3:
                        if (item[0].visible) {
                            item[0].advance();
                            if (Sprite2.collidesWith(sprites[0], 2, item[0], 2)) {
                                item[0].visible = false;
                                consumables.removeElementAt(i);
                                skillCooldowns[4] = (int) gameTimeMillis / 1000;
                                effectElapsed[4] = 0;
                                showPopup("N\u00e2ng cao ph\u00f2ng ng\u1ef1 100%,duy tr\u00ec 20 gi\u00e2y");
                            }
                        }
                        break;
                    case 4:
                        if (item[0].visible) {
                            item[0].advance();
                            if (Sprite2.collidesWith(sprites[0], 2, item[0], 2)) {
                                item[0].visible = false;
                                consumables.removeElementAt(i);
                                // Money grows with the level: on subLevel 3 with a roll of 7 it is
                                // 3 * 200 + 7 * 3 = 621.
                                int amount = 200 * subLevel + Math.abs(random.nextInt() % 20) * subLevel;
                                sprites[0].money += amount;
                                showPopup(new StringBuffer().append("\u0110\u1ea1t \u0111\u01b0\u1ee3c").append(amount)
                                        .append("Ti\u1ec1n m\u1eb7t ").toString());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves the claw, damages each standing enemy it touches within 5 pixels of the player's row,
     * and hides it once it leaves the view or falls behind the player.
     */
    private void updateProjectile() {
        if (clawSprite[0].visible) {
            for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                if (Sprite2.collidesWith(sprites[i], 1, clawSprite[0], 2) && sprites[i].info[1] == 0 && sprites[i].visible
                        && Math.abs(sprites[i].posY - sprites[0].posY) < 5
                        && Sprite2.collidesWith(sprites[i], 1, clawSprite[0], 2)
                        && sprites[i].action[1] != Scene.stateHit[sprites[i].info[0]]
                        && sprites[i].action[1] != Scene.stateDying[sprites[i].info[0]] && sprites[i].hp > 0) {
                    // Claw damage is half the player's attack and ignores defense; the tutorial
                    // level deals 0.
                    if (subLevel != 2) {
                        sprites[i].lastDamage = sprites[0].attack / 2;
                    } else {
                        sprites[i].lastDamage = 0;
                    }
                    targetIndex = i;
                    sprites[i].hp -= sprites[i].lastDamage;
                    // Marks the hit critical on the player so the crit digits and flash frame are
                    // used, and the hit counts toward hitCount.
                    sprites[0].critical = true;
                    lastHitTime = System.currentTimeMillis();
                    hitCount++;
                    setState(sprites[i], Scene.stateFall[sprites[i].info[0]], sprites[i].info[0]);
                    for (int slot = 0; slot < hitEffects.length; slot++) {
                        if (hitEffects[slot][2] == 0) {
                            int dx = random.nextInt() % sprites[i].boxWidths[1];
                            int dy = Math.abs(random.nextInt()) % sprites[i].boxHeights[1];
                            hitEffects[slot][2] = 1;
                            hitEffects[slot][0] = sprites[i].offsetX + sprites[i].posX + dx;
                            hitEffects[slot][1] = sprites[i].offsetY + sprites[i].posY - sprites[i].boxHeights[1] + dy;
                            break;
                        }
                    }
                }
            }
            clawSprite[0].posX += clawSprite[0].speedX;
            if (worldRenderer.isOutsideView(clawSprite, 0, 1, 0, -1)) {
                clawSprite[0].visible = false;
            }
            // Claw disappears once it is level with or behind the player in the facing direction.
            if (sprites[0].renderMode == 0) {
                if (clawSprite[0].posX <= sprites[0].posX) {
                    clawSprite[0].visible = false;
                }
            } else if (clawSprite[0].posX >= sprites[0].posX) {
                clawSprite[0].visible = false;
            }
        }
        clawSprite[0].advance();
    }

    /**
     * While the slash is in flight, damages idle or chasing enemies it touches, moves it 15 pixels
     * a frame and ends it once it leaves the view.
     */
    private void updateWholeAttack() {
        if (wholeAttack) {
            for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                if (!worldRenderer.isOutsideViewX(sprites[i], 1, 0, 0) && sprites[i].info[1] == 0
                        && Sprite2.collidesWith(sprites[i], 2, slashSprite[0], 2)) {
                    // Type 5 sprites vanish on contact and queue their event, and the break ends
                    // the pass.
                    if (sprites[i].info[0] == 5) {
                        playSound(1);
                        sprites[i].visible = false;
                        if (sprites[i].eventId != 0) {
                            ScriptRunner.enqueue(sprites[i].eventId);
                        }
                        break;
                    }
                    if (sprites[i].action[1] == Scene.stateChase[sprites[i].info[0]]
                            || sprites[i].action[1] == Scene.stateIdle[sprites[i].info[0]]) {
                        setState(sprites[i], Scene.stateHit[sprites[i].info[0]], -1);
                        // Enemy turns to face the player.
                        if (sprites[0].posX > sprites[i].posX) {
                            if (sprites[i].renderMode != 0) {
                                sprites[i].renderMode = 0;
                                sprites[i].mirrorBoxes();
                            }
                        } else if (sprites[i].renderMode != 2) {
                            sprites[i].renderMode = 2;
                            sprites[i].mirrorBoxes();
                        }
                        targetIndex = i;
                        sprites[i].lastDamage = calcDamage(sprites[0].attack, sprites[i].defense);
                        sprites[i].hp -= sprites[i].lastDamage;
                        for (int slot = 0; slot < hitEffects.length; slot++) {
                            if (hitEffects[slot][2] == 0) {
                                int dx = random.nextInt() % sprites[i].boxWidths[1];
                                int dy = Math.abs(random.nextInt()) % sprites[i].boxHeights[1];
                                hitEffects[slot][2] = 1;
                                hitEffects[slot][0] = sprites[i].offsetX + sprites[i].posX + dx;
                                hitEffects[slot][1] = sprites[i].offsetY + sprites[i].posY - sprites[i].boxHeights[1] + dy;
                                break;
                            }
                        }
                    }
                }
            }
            slashSprite[0].advance();
            if (slashSprite[0].renderMode == 0) {
                slashSprite[0].posX += 15;
            } else {
                slashSprite[0].posX -= 15;
            }
            if (worldRenderer.isOutsideView(slashSprite, 0, 1, 0, -1)) {
                wholeAttack = false;
                slashSprite[0].frameIndex = 0;
            }
        }
    }

    /**
     * Meteor skill: meteors fall with rising speed, and when the last one lands and finishes, four
     * flash frames play before skillDamage hits every eligible enemy and the after-effect timers
     * and cooldown start.
     */
    private void updateSkillOne(Sprite2[] meteors, Graphics graphics) {
        for (int i = 0; i < meteors.length; i++) {
            shakeVertical = true;
            // Landed meteors are pinned to their row and play their impact frames.
            if (meteors[i].posY >= meteors[i].floorY) {
                meteors[i].posY = meteors[i].floorY;
                meteors[i].stepFrame();
                if (i == meteors.length - 1 && meteors[i].animationDone()) {
                    int[] flashColors = {0, 16777215, 0, 16777215};
                    // Each call draws one flash color until four have been shown; only then does
                    // the damage apply.
                    if (flashStep >= flashColors.length) {
                        superTimer = System.currentTimeMillis();
                        comboTimer = 0L;
                        skillCooldowns[1] = (int) gameTimeMillis / 1000;
                        effectElapsed[1] = 0;
                        changeAction(sprites[0], 0, 0);
                        skillOneActive = false;
                        resetSkillEffects();
                        int damage = skillDamage(sprites[0].level);
                        // Eligible: not type 5, info[1] 0, not role 1, already entered the view,
                        // alive and not yet falling or dying.
                        for (int j = playerCount + enemyCount; j < sprites.length; j++) {
                            if (sprites[j].info[0] != 5 && sprites[j].info[1] == 0 && sprites[j].role != 1
                                    && sprites[j].enteredView == 1 && sprites[j].hp > 0
                                    && sprites[j].action[1] != Scene.stateFall[sprites[j].info[0]]
                                    && sprites[j].action[1] != Scene.stateDying[sprites[j].info[0]]) {
                                setState(sprites[j], Scene.stateFall[sprites[j].info[0]], j);
                                targetIndex = j;
                                sprites[j].lastDamage = damage;
                                sprites[j].hp -= sprites[j].lastDamage;
                                sprites[j].critical = true;
                                for (int slot = 0; slot < hitEffects.length; slot++) {
                                    if (hitEffects[slot][2] == 0) {
                                        int dx = random.nextInt() % sprites[j].boxWidths[1];
                                        int dy = Math.abs(random.nextInt()) % sprites[j].boxHeights[1];
                                        hitEffects[slot][2] = 1;
                                        hitEffects[slot][0] = sprites[j].offsetX + sprites[j].posX + dx;
                                        hitEffects[slot][1] = sprites[j].offsetY + sprites[j].posY - sprites[j].boxHeights[1] + dy;
                                        break;
                                    }
                                }
                            }
                        }
                        // resetSkillEffects already moved the meteors back up; the continue ends
                        // the pass since this was the last meteor.
                        continue;
                    }
                    graphics.setColor(flashColors[flashStep]);
                    graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    flashStep++;
                }
            } else {
                // Speed starts at 10 and grows by 4 per frame: meteor 0 falls 10, 24, 42, ... and
                // passes its 272-pixel drop on the tenth frame.
                meteors[i].posY += meteors[i].speedY;
                meteors[i].speedY += 4;
            }
        }
    }

    /**
     * Holds the dragon at a fixed screen spot and animates it.
     */
    private void placeDragon(Sprite2[] dragon) {
        dragon[0].posX = 60;
        dragon[0].posY = 116;
        dragon[0].advance();
    }

    /**
     * Moves the bird 15 pixels right and about 15 pixels up per frame; with a 208-pixel screen,
     * 208 / (208 / 15) = 16.
     */
    private void moveBird(Sprite2[] bird) {
        for (int i = 0; i < bird.length; i++) {
            bird[i].posX += 15;
            bird[i].posY -= GameCanvas2.screenHeight / (GameCanvas2.screenHeight / 15);
            bird[i].advance();
        }
    }

    /**
     * Skill two: fireballs fly right 18 px per frame, and after the last passes 70 pixels beyond
     * the right edge, four flash frames play before ultimateDamage hits every eligible enemy.
     */
    private void updateSkillTwo(Sprite2[] fireballs, Graphics graphics) {
        for (int i = 0; i < fireballs.length; i++) {
            fireballs[i].posX += 18;
            fireballs[i].advance();
            // Last fireball starts at x -480, so on a 240-pixel screen it passes 310 after 44
            // frames.
            if (i == fireballs.length - 1 && fireballs[i].posX > GameCanvas2.screenWidth + 70) {
                int[] flashColors = {0, 16777215, 0, 16777215};
                if (flashStep >= flashColors.length) {
                    int damage = ultimateDamage(sprites[0].level);
                    comboTimer = System.currentTimeMillis();
                    superTimer = 0L;
                    skillCooldowns[0] = (int) gameTimeMillis / 1000;
                    effectElapsed[0] = 0;
                    changeAction(sprites[0], 0, 0);
                    for (int j = playerCount + enemyCount; j < sprites.length; j++) {
                        if (sprites[j].info[0] != 5 && sprites[j].info[1] == 0 && sprites[j].role != 1
                                && sprites[j].enteredView == 1 && sprites[j].hp > 0
                                && sprites[j].action[1] != Scene.stateFall[sprites[j].info[0]]
                                && sprites[j].action[1] != Scene.stateDying[sprites[j].info[0]]) {
                            setState(sprites[j], Scene.stateFall[sprites[j].info[0]], j);
                            sprites[j].lastDamage = damage;
                            targetIndex = j;
                            sprites[j].hp -= sprites[j].lastDamage;
                            sprites[j].critical = true;
                            for (int slot = 0; slot < hitEffects.length; slot++) {
                                if (hitEffects[slot][2] == 0) {
                                    int dx = random.nextInt() % sprites[j].boxWidths[1];
                                    int dy = Math.abs(random.nextInt()) % sprites[j].boxHeights[1];
                                    hitEffects[slot][2] = 1;
                                    hitEffects[slot][0] = sprites[j].offsetX + sprites[j].posX + dx;
                                    hitEffects[slot][1] = sprites[j].offsetY + sprites[j].posY - sprites[j].boxHeights[1] + dy;
                                    break;
                                }
                            }
                        }
                    }
                    skillTwoActive = false;
                    resetSkillEffects();
                    continue;
                }
                graphics.setColor(flashColors[flashStep]);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                flashStep++;
            }
        }
    }

    /**
     * Runs the entry behavior for every enemy slot flagged entering.
     */
    private void updateEnemyAi() {
        if (sprites != null) {
            for (int i = playerCount + enemyCount; i < sprites.length; i++) {
                if (sprites[i].entering) {
                    EnemyAi.updateIntro(sprites[i], sprites[0]);
                }
            }
        }
    }

    /**
     * Drifts up to two clouds leftward across the screen at 4 and 2 pixels per frame, each
     * respawning at a random row once it has fully left at the left edge.
     */
    final void drawClouds(Graphics graphics) {
        if (!cloud1Active) {
            // random.nextInt() % 100 lies in -99 to 99, so a new cloud starts on about 45 percent
            // of frames.
            if (random.nextInt() % 100 > 10) {
                cloud1Offset = 0;
                cloud1StartX = worldRenderer.getScrollX();
                cloud1Y = Math.abs(random.nextInt() % GameCanvas2.screenHeight);
                cloud1Active = true;
            }
        } else {
            // Cloud x is fixed in the world where it spawned, so camera scrolling moves it too; it
            // retires once its right edge is past the left screen edge.
            if (-worldRenderer.getScrollX() + GameCanvas2.screenWidth - cloud1Offset + cloud1StartX > -cloudImages[0].getWidth()) {
                cloud1Offset += 4;
            } else {
                cloud1Active = false;
            }
            graphics.drawImage(cloudImages[0], -worldRenderer.getScrollX() + GameCanvas2.screenWidth - cloud1Offset + cloud1StartX,
                    cloud1Y - worldRenderer.getScrollY(), 0);
        }
        if (!cloud2Active) {
            if (random.nextInt() % 100 > 10) {
                cloud2Offset = 0;
                cloud2StartX = worldRenderer.getScrollX();
                cloud2Y = Math.abs(random.nextInt() % GameCanvas2.screenHeight);
                cloud2Active = true;
            }
            return;
        }
        if (-worldRenderer.getScrollX() + GameCanvas2.screenWidth - cloud2Offset + cloud2StartX > -cloudImages[1].getWidth()) {
            cloud2Offset += 2;
        } else {
            cloud2Active = false;
        }
        graphics.drawImage(cloudImages[1], -worldRenderer.getScrollX() + GameCanvas2.screenWidth - cloud2Offset + cloud2StartX,
                cloud2Y - worldRenderer.getScrollY(), 0);
    }

    /**
     * Draws the running big skill on top of the world: after 10 charge frames, four
     * black-and-white flash frames, then the skill's moving sprites each frame.
     */
    final void drawSkillEffects(Graphics graphics) {
        if (dialogueActive) {
            return;
        }
        if (skillTwoActive) {
            int[] flashColors = {0, 16777215, 0, 16777215};
            if (attackTicks >= 10) {
                if (fadeStep < flashColors.length) {
                    graphics.setColor(flashColors[fadeStep]);
                    graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    fadeStep++;
                } else {
                    // Skill two moves the bird and fireballs, then updateSkillTwo may apply damage
                    // and end the skill.
                    moveBird(birdSprite);
                    updateSkillTwo(fireballSprites, graphics);
                    worldRenderer.drawSpritesPlain(graphics, 0, fireballSprites);
                    worldRenderer.drawSpritesPlain(graphics, 0, birdSprite);
                }
            }
            return;
        }
        if (skillOneActive) {
            int[] flashColors = {0, 16777215, 0, 16777215};
            if (attackTicks >= 10) {
                if (fadeStep < flashColors.length) {
                    graphics.setColor(flashColors[fadeStep]);
                    graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    fadeStep++;
                    return;
                }
                // Skill one moves the meteors, holds the dragon in place and draws both.
                updateSkillOne(meteorSprites, graphics);
                placeDragon(dragonSprite);
                worldRenderer.drawSpritesPlain(graphics, 0, meteorSprites);
                worldRenderer.drawSpritesPlain(graphics, 0, dragonSprite);
            }
        }
    }

    /**
     * Plays a three-frame hit flash over each enemy that has showHitFlash set, 36 pixels above its
     * position, and clears the flag afterwards.
     */
    final void drawHitFlashes(Graphics graphics) {
        int[] frames = {0, 1, 2};
        if (sprites[0].critical) {
            // Critical hits swap the first frame for frame 3.
            frames[0] = 3;
        }
        for (int i = playerCount + enemyCount; i < sprites.length; i++) {
            if (sprites[i].showHitFlash) {
                if (sprites[i].effectFrame < frames.length) {
                    graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    graphics.drawImage(effectFrames[frames[sprites[i].effectFrame]], sprites[i].posX + sprites[i].offsetX,
                            sprites[i].posY + sprites[i].offsetY - 36, Graphics.VCENTER | Graphics.HCENTER);
                    sprites[i].effectFrame++;
                } else {
                    sprites[i].effectFrame = 0;
                    sprites[i].showHitFlash = false;
                }
            }
        }
    }

    /**
     * Draws the dialogue box: portrait, up to two lines typed one character per frame, and a
     * bobbing arrow; fire completes the current line, then pages on, and closes the box after the
     * last line.
     */
    final void drawDialogue(Graphics graphics) {
        int textLeft = 0;
        int bottom = GameCanvas2.screenHeight;
        // Box is two text lines plus the arrow's height plus 10 pixels tall, at the bottom of the
        // screen.
        int boxHeight = Scene.lineHeight * 2 + arrowImage.getHeight() + 10;
        drawShade(graphics, 0, GameCanvas2.screenHeight - boxHeight, GameCanvas2.screenWidth, boxHeight);
        graphics.setColor(16777215);
        if (dialogIndex == 0) {
            textLeft = portraits[dialogIndex].getWidth();
            graphics.drawImage(portraits[dialogIndex], 0, bottom, Graphics.BOTTOM | Graphics.LEFT);
        } else if (dialogIndex < 6) {
            graphics.drawImage(portraits[dialogIndex], GameCanvas2.screenWidth, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Two lines are shown at a time, typed out one character per frame.
        for (int line = scrollOffset; line < scrollOffset
                + (dialogLines.length > 1 ? scrollOffset + 1 < dialogLines.length ? 2 : dialogLines.length % 2
                        : dialogLines.length % 2)
                && line <= dialogLines.length; line++) {
            if (line == 0) {
                if (textCharCounts[line] < dialogLines[line].length()) {
                    textCharCounts[line]++;
                    lastTextIndex = line;
                }
            } else if (textCharCounts[line - 1] >= dialogLines[line - 1].length()
                    && textCharCounts[line] < dialogLines[line].length()) {
                textCharCounts[line]++;
                lastTextIndex = line;
            }
            // Even lines are drawn on the first row and odd lines on the second, so a pair always
            // fills the box.
            if (textCharCounts[line] != 0) {
                RenderUtil.drawOutlinedString(graphics, dialogLines[line].substring(0, textCharCounts[line]), textLeft + 5,
                        GameCanvas2.screenHeight - boxHeight + 5 + Scene.lineHeight * (line % 2), 0, 16777215, 0);
            }
            // Arrow sits on the side opposite the portrait and bobs through 5 pixels with the tick
            // count.
            graphics.drawImage(arrowImage, dialogIndex == 0 ? GameCanvas2.screenWidth - 5 : 5,
                    GameCanvas2.screenHeight - 5 + (int) MIDlet1.tickCount % 5,
                    dialogIndex == 0 ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
        }
        // Until the last line is fully typed, fire completes the current line, and completing the
        // second line of a pair moves scrollOffset on by two, capped at the line count.
        if (textCharCounts[dialogLines.length - 1] <= dialogLines[dialogLines.length - 1].length() - 1) {
            if (GameCanvas2.isFirePressed()) {
                textCharCounts[lastTextIndex] = dialogLines[lastTextIndex].length();
                if (lastTextIndex < dialogLines.length && (lastTextIndex + 1) % 2 == 0) {
                    scrollOffset += 2;
                    if (scrollOffset > dialogLines.length) {
                        scrollOffset = dialogLines.length;
                    }
                }
                if (textCharCounts[dialogLines.length - 1] >= dialogLines[dialogLines.length - 1].length()) {
                    GameCanvas2.lastKey = -99;
                }
                GameCanvas2.lastKey = -99;
            }
            return;
        }
        // Once everything is typed, fire closes the dialogue.
        if (GameCanvas2.isFirePressed()) {
            dialogueActive = false;
        }
        GameCanvas2.lastKey = -99;
    }

    /**
     * Fills a rectangle with the translucent shade pixels.
     */
    final void drawShade(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRGB(shadePixels, 0, width, x, y, width, height, true);
    }

    /**
     * Draws the last damage of targetIndex at every active number slot, rising faster each frame,
     * and frees each slot after seven frames.
     */
    final void drawDamageNumbers(Graphics graphics) {
        Image digits = numberImage;
        int lift = 0;
        if (sprites[0].critical) {
            // Critical hits use the crit digit strip, lifted by its own height.
            lift = -(digits = critDigitsImage).getHeight();
        }
        if (dialogueActive) {
            return;
        }
        if (sprites == null) {
            return;
        }
        if (sprites.length < targetIndex) {
            return;
        }
        int damage;
        // Reads the damage defensively; a failed read skips drawing for this frame.
        try {
            damage = sprites[targetIndex].lastDamage;
        } catch (Exception e1) {
            return;
        }
        int digitCount = 0;
        // Digit count centers the number in its first two frames only; values from 1000 up get no
        // shift.
        if (damage >= 100 && damage < 1000) {
            digitCount = 3;
        } else if (damage >= 10 && damage < 100) {
            digitCount = 2;
        } else if (damage >= 0 && damage < 10) {
            digitCount = 1;
        }
        for (int slot = 0; slot < hitEffects.length; slot++) {
            if (hitEffects[slot][2] == 1) {
                // Frames 0 and 1 are shifted left and up 7 pixels, frames 2 to 4 sit unshifted,
                // and frames 5 and 6 use the half-size digits.
                if (hitEffectFrame[slot] < 2) {
                    RenderUtil.drawDigits(graphics, digits, damage, hitEffects[slot][0] - digitCount * 7,
                            hitEffects[slot][1] - hitEffectFrame[slot] * hitEffectOffset[slot] - 7 + lift);
                } else if (hitEffectFrame[slot] >= 2 && hitEffectFrame[slot] < 5) {
                    RenderUtil.drawDigits(graphics, digits, damage, hitEffects[slot][0],
                            hitEffects[slot][1] - hitEffectFrame[slot] * hitEffectOffset[slot] + lift);
                } else {
                    RenderUtil.drawDigitsHalf(graphics, digits, damage, hitEffects[slot][0],
                            hitEffects[slot][1] - hitEffectFrame[slot] * hitEffectOffset[slot] + lift);
                }
                // Rise per frame is 0 for the first three frames and then grows by 2: at frame 6
                // the offset is 8, so the number sits 48 pixels above its start.
                if (hitEffectFrame[slot] < 6) {
                    hitEffectFrame[slot]++;
                    if (hitEffectFrame[slot] >= 3) {
                        hitEffectOffset[slot] += 2;
                    } else {
                        hitEffectOffset[slot] = 0;
                    }
                } else {
                    hitEffects[slot][2] = 0;
                    hitEffectFrame[slot] = 0;
                    hitEffectOffset[slot] = 0;
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    /**
     * Draws the shop: a framed list of six rows over the nine items, a scrolling description of
     * the highlighted item and the player's money; in mode 3 it also handles moving, buying and
     * leaving.
     */
    public final void drawShop(Graphics graphics) {
        int top = GameCanvas2.screenHeight / 12;
        int frameWidth = uiImages[0].getWidth() * 2;
        int frameHeight = GameCanvas2.screenHeight * 2 / 3;
        int left = (GameCanvas2.screenWidth - frameWidth) / 2;
        int cornerHeight = uiImages[0].getHeight();
        uiImages[1].getHeight();
        int titleHeight = uiImages[5].getHeight();
        int rowHeight = uiImages[2].getHeight();
        int dividerHeight = uiImages[3].getHeight();
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        drawFrame(graphics, uiImages[4], top, frameHeight);
        graphics.drawImage(uiImages[5], GameCanvas2.screenWidth / 2, top + cornerHeight, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(7301439);
        graphics.drawLine(left + 3, top + cornerHeight + titleHeight, left + frameWidth - 4, top + cornerHeight + titleHeight);
        graphics.setColor(16249799);
        graphics.drawLine(left + 3, top + cornerHeight + titleHeight + 1, left + frameWidth - 4, top + cornerHeight + titleHeight + 1);
        graphics.setColor(7301439);
        graphics.drawLine(left + 3, top + cornerHeight + titleHeight + 2, left + frameWidth - 4, top + cornerHeight + titleHeight + 2);
        RenderUtil.drawRegionAt(graphics, uiImages[3], GameCanvas2.screenWidth / 2, top + cornerHeight + titleHeight + 3, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(10053222);
        // Darker panel behind the six rows, 7 pixels taller than the rows.
        graphics.fillRect(left + 9, top + cornerHeight + titleHeight + 3 + dividerHeight - 1 + 4, frameWidth - 18, 7 + rowHeight * 6);
        if (screenMode == 3) {
            if (GameCanvas2.isUpPressed()) {
                // Up moves the highlight and then scrolls the list; down does the reverse, so with
                // nine items shopScroll runs from 0 to 3.
                if (shopRow > 0) {
                    shopRow--;
                } else if (shopScroll > 0) {
                    shopScroll--;
                }
                descriptionScroll = 0;
                GameCanvas2.clearKey();
            } else if (GameCanvas2.isDownPressed()) {
                if (shopRow < 5) {
                    shopRow++;
                } else if (shopScroll < shopIcons.length - 6) {
                    shopScroll++;
                }
                descriptionScroll = 0;
                GameCanvas2.clearKey();
            } else if (GameCanvas2.isFirePressed()) {
                // Fire opens the buy box with the cursor on buy, since 0 is even.
                setScreenMode(5);
                descriptionScroll = 0;
                shopCursorFrame = 0;
                GameCanvas2.clearKey();
            } else if (GameCanvas2.isSoftRightPressed()) {
                setScreenMode(1);
                descriptionScroll = 0;
                GameCanvas2.clearKey();
            }
        }
        // Item index is row + shopScroll for the icon, the name band, the price and the
        // description.
        for (int row = 0; row < 6; row++) {
            int rowY = top + cornerHeight + titleHeight + 3 + dividerHeight + row * (rowHeight + 1) + 4;
            if (row == shopRow) {
                graphics.setColor(6371641);
            } else {
                graphics.setColor(8672083);
            }
            graphics.fillRect(left + 10, rowY, frameWidth - 20, rowHeight);
            graphics.drawImage(uiImages[2], left + frameWidth - 10, rowY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(shopIcons[row + shopScroll], left + 20, rowY + 2, 0);
            // Item names come from uiImages[6] split into nine equal horizontal bands.
            RenderUtil.drawRegion(uiImages[6], 0, uiImages[6].getHeight() / 9 * (row + shopScroll), uiImages[6].getWidth(),
                    uiImages[6].getHeight() / 9, 0, GameCanvas2.screenWidth / 2, rowY + 2, Graphics.TOP | Graphics.HCENTER, graphics);
            // Price is right-aligned by reserving six glyphs of the 14-glyph digit strip.
            RenderUtil.drawDigitsTall(graphics, uiImages[7], shopPrices[row + shopScroll],
                    left + frameWidth - 20 - uiImages[7].getWidth() / 14 * 6, rowY + 3);
        }
        RenderUtil.drawRegionAt(graphics, uiImages[3], GameCanvas2.screenWidth / 2,
                top + cornerHeight + titleHeight + 3 + dividerHeight + 6 * (rowHeight + 1) + 4 + 4, 0, Graphics.TOP | Graphics.HCENTER);
        int lineY = top + cornerHeight + titleHeight + 3 + dividerHeight + 6 * (rowHeight + 1) + 4 + 4 + dividerHeight;
        graphics.setColor(7301439);
        graphics.drawLine(left + 3, lineY, left + frameWidth - 4, lineY);
        graphics.setColor(16249799);
        graphics.drawLine(left + 3, lineY + 1, left + frameWidth - 4, lineY + 1);
        graphics.setColor(7301439);
        graphics.drawLine(left + 3, lineY + 2, left + frameWidth - 4, lineY + 2);
        // Description scrolls 4 pixels per frame from the right edge until it has fully left on
        // the left, then starts over.
        if (descriptionScroll < frameWidth + Scene.font.stringWidth(shopDescriptions[shopRow + shopScroll])) {
            descriptionScroll += 4;
        } else {
            descriptionScroll = 0;
        }
        graphics.setColor(16777215);
        graphics.setClip(left + 3, top + frameHeight - Scene.lineHeight, frameWidth - 6, Scene.lineHeight);
        graphics.drawString(shopDescriptions[shopRow + shopScroll], left + frameWidth - descriptionScroll,
                top + frameHeight - Scene.lineHeight, 0);
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        graphics.drawString(new StringBuffer().append("Th\u1eeba ti\u1ec1n:").append(sprites[0].money).toString(), left + 4,
                top + frameHeight, 0);
    }

    /**
     * Buy box: up and down toggle between buy and cancel; buy applies the item if the player can
     * afford it, subtracts the price and saves; cancel or soft-right return to the list.
     */
    final void drawBuyConfirm(Graphics graphics) {
        int centerY = GameCanvas2.screenHeight / 3;
        int halfHeight = buyBanner.getHeight() / 2;
        int width = buyBanner.getWidth();
        if (GameCanvas2.isUpPressed()) {
            shopCursorFrame--;
            GameCanvas2.clearKey();
        } else if (GameCanvas2.isDownPressed()) {
            shopCursorFrame++;
            GameCanvas2.clearKey();
        } else if (GameCanvas2.isFirePressed()) {
            // Even cursor values mean buy; since Java's -1 % 2 is -1, negative odd values count as
            // cancel too.
            if (shopCursorFrame % 2 == 0) {
                if (sprites[0].money >= shopPrices[shopRow + shopScroll]) {
                    // Items 0 and 1 heal, 2 and 3 start the timed attack and defense effects, 4 to
                    // 7 raise stats for good, and 8 doubles expMultiplier.
                    switch (shopRow + shopScroll) {
                        case 0:
                            sprites[0].hp += 50;
                            if (sprites[0].hp > sprites[0].maxHp) {
                                sprites[0].hp = sprites[0].maxHp;
                            }
                            showPopup("H\u1ed3i ph\u1ee5c 50 \u0111i\u1ec3m sinh m\u1ec7nh");
                            break;
                        case 1:
                            sprites[0].hp += 100;
                            if (sprites[0].hp > sprites[0].maxHp) {
                                sprites[0].hp = sprites[0].maxHp;
                            }
                            showPopup("H\u1ed3i ph\u1ee5c 100 \u0111i\u1ec3m sinh m\u1ec7nh");
                            break;
                        case 2:
                            skillCooldowns[3] = (int) gameTimeMillis / 1000;
                            effectElapsed[3] = 0;
                            showPopup("N\u00e2ng c\u1ea5p t\u1ea5n c\u00f4ng,duy tr\u00ec 20 gi\u00e2y");
                            break;
                        case 3:
                            skillCooldowns[4] = (int) gameTimeMillis / 1000;
                            effectElapsed[4] = 0;
                            showPopup("N\u00e2ng cao ph\u00f2ng ng\u1ef1 100%,duy tr\u00ec 20 gi\u00e2y");
                            break;
                        case 4:
                            // Bonus fields are raised together with the live stat so
                            // recalcPlayerStats keeps the gain after a level-up.
                            bonusRage += 5;
                            sprites[0].maxRage += 5;
                            showPopup("T\u0103ng 5 \u0111i\u1ec3m n\u1ed9 kh\u00ed");
                            break;
                        case 5:
                            bonusAttack += 5;
                            sprites[0].attack += 5;
                            showPopup("T\u0103ng 5 \u0111i\u1ec3m t\u1ea5n c\u00f4ng");
                            break;
                        case 6:
                            bonusDefense += 5;
                            sprites[0].defense += 5;
                            showPopup("T\u0103ng 5 \u0111i\u1ec3m ph\u00f2ng ng\u1ef1");
                            break;
                        case 7:
                            sprites[0].critRate += 4;
                            showPopup("T\u0103ng 4 \u0111i\u1ec3m nh\u1ea3y damage");
                            break;
                        case 8:
                            expMultiplier = 2;
                            showPopup("Kinh nghi\u1ec7m t\u0103ng l\u00ean 100%");
                            break;
                        default:
                            break;
                    }
                    sprites[0].money -= shopPrices[shopRow + shopScroll];
                } else {
                    // Without enough money, a GameCanvas(2) is put on the display and a popup is
                    // shown instead.
                    currentScreen = new GameCanvas(2);
                    Display.getDisplay(MIDlet1.instance).setCurrent(currentScreen);
                    showPopup("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n");
                }
                // The record is written after every buy attempt, in the same 12-value layout as
                // savedData.
                int[] state = {sprites[0].level, sprites[0].hp, sprites[0].maxHp, sprites[0].rage, sprites[0].maxRage,
                        sprites[0].exp, sprites[0].expToLevel, sprites[0].attack, sprites[0].defense, sprites[0].critRate,
                        sprites[0].money, moneyBonus};
                store.saveInts(state, "data", 1);
            } else {
                setScreenMode(3);
            }
            GameCanvas2.clearKey();
        } else if (GameCanvas2.isSoftRightPressed()) {
            setScreenMode(3);
            GameCanvas2.clearKey();
        }
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(GameCanvas2.screenWidth / 2 - width / 2 - 4, centerY - halfHeight - 6, width + 8, buyBanner.getHeight() + 12);
        graphics.setColor(16249799);
        graphics.drawRect(GameCanvas2.screenWidth / 2 - width / 2 - 3, centerY - halfHeight - 5, width + 6, buyBanner.getHeight() + 10);
        graphics.setColor(0);
        // Black bar behind the chosen half of the banner marks the cursor.
        if (shopCursorFrame % 2 == 0) {
            graphics.fillRect(GameCanvas2.screenWidth / 2 - width / 2 - 2, centerY - halfHeight - 4, width + 5, halfHeight + 4);
        } else {
            graphics.fillRect(GameCanvas2.screenWidth / 2 - width / 2 - 2, centerY + 1, width + 5, halfHeight + 4);
        }
        RenderUtil.drawRegion(buyBanner, 0, 0, width, halfHeight, 0, GameCanvas2.screenWidth / 2, centerY - 2, Graphics.BOTTOM | Graphics.HCENTER, graphics);
        RenderUtil.drawRegion(buyBanner, 0, halfHeight, width, halfHeight, 0, GameCanvas2.screenWidth / 2, centerY + 2, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    /**
     * Draws the key glyphs for the current tutorial step centered 78 pixels above the player,
     * bobbing by one pixel every other frame.
     */
    final void drawTutorialHint(Graphics graphics) {
        // One glyph list per step 0 to 7; render skips step 8, which has no row here.
        int[][] hints = {{5}, {5, 5, 5, 5, 5}, {15, 15}, {15, 15, 5}, {3}, {11}, {10}, {0}};
        int glyphWidth = teachImage.getWidth() / 16;
        int height = teachImage.getHeight();
        frameCounter++;
        if (frameCounter % 2 == 0) {
            bobOffset = 1;
        } else {
            bobOffset = -1;
        }
        for (int i = 0; i < hints[tutorialStep].length; i++) {
            // Glyphs are columns of teachImage split 16 ways, centered as a group on the player.
            RenderUtil.drawImageClipped(graphics, teachImage,
                    sprites[0].offsetX + sprites[0].posX - hints[tutorialStep].length * glyphWidth / 2 + i * glyphWidth,
                    sprites[0].offsetY + sprites[0].posY - 78 - height + bobOffset, hints[tutorialStep][i] * glyphWidth, 0,
                    glyphWidth, height);
        }
    }

    /**
     * Draws the player's hp, rage and exp bars with the level, the health panel of the last hit
     * enemy while it is alerted, and the five effect icons with their remaining time shaded.
     */
    final void drawHud(Graphics graphics) {
        int[][] barPositions = {{25, 6}, {25, 20}, {25, 34}};
        int[][] barValues = {{sprites[0].hp, sprites[0].maxHp}, {sprites[0].rage, sprites[0].maxRage},
                {sprites[0].exp, sprites[0].expToLevel}};
        int[] levelPosition = {26, 46};
        graphics.drawImage(uiSprites[0], 0, 0, 0);
        for (int i = 0; i < barPositions.length; i++) {
            drawBar(graphics, uiSprites[1 + i], barValues[i][0], barValues[i][1], barPositions[i][0], barPositions[i][1]);
        }
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].level, levelPosition[0], levelPosition[1]);
        // Enemy panel uses one of eight portraits; types missing from portraitTypes, such as 5,
        // fall back to portrait 0.
        if (sprites != null && sprites.length >= targetIndex && sprites[targetIndex].alerted) {
            int panelY = GameCanvas2.screenHeight - Scene.lineHeight - uiSprites[5].getHeight();
            int barX = 8 + uiSprites[6].getWidth() / 8;
            int[] barOffset = {7, 14};
            int[] portraitTypes = {0, 1, 2, 3, 4, 6, 7, 8};
            int portrait = 0;
            for (int i = 0; i < portraitTypes.length; i++) {
                if (sprites[targetIndex].info[0] == portraitTypes[i]) {
                    portrait = i;
                }
            }
            RenderUtil.drawRegion(uiSprites[6], portrait * (uiSprites[6].getWidth() / 8), 0, uiSprites[6].getWidth() / 8,
                    uiSprites[6].getHeight(), 0, 3, panelY, 0, graphics);
            int frameSlot = 5;
            int barSlot = 4;
            // Types 3, 4, 6 and 8 use a different frame and bar image.
            if (sprites[targetIndex].info[0] == 3 || sprites[targetIndex].info[0] == 4
                    || sprites[targetIndex].info[0] == 6 || sprites[targetIndex].info[0] == 8) {
                frameSlot = 9;
                barSlot = 10;
            }
            graphics.drawImage(uiSprites[frameSlot], barX, panelY, 0);
            drawBar(graphics, uiSprites[barSlot], sprites[targetIndex].hp, sprites[targetIndex].maxHp, barX + barOffset[0],
                    panelY + barOffset[1]);
        }
        // Icons run right to left from the top-right corner, one per timed effect slot.
        for (int i = 0; i < 5; i++) {
            RenderUtil.drawRegion(uiSprites[7], uiSprites[7].getWidth() / 5 * i, 0, uiSprites[7].getWidth() / 5,
                    uiSprites[7].getHeight(), 0, GameCanvas2.screenWidth - (3 + uiSprites[7].getWidth() / 5) * i - 3, 3, Graphics.TOP | Graphics.RIGHT,
                    graphics);
            // Elapsed time is updated while below the duration, and the slot is cleared once it
            // reaches it: started at second 100 with 30 seconds, the slot frees at second 130.
            if (skillCooldowns[i] != 0) {
                if (effectElapsed[i] < durations[i]) {
                    effectElapsed[i] = (int) gameTimeMillis / 1000 - skillCooldowns[i];
                } else {
                    skillCooldowns[i] = 0;
                }
                // Shade begins lower as time passes: a 33-pixel icon 15 seconds into 30 starts its
                // shade 15 pixels down.
                int filled = (uiSprites[7].getHeight() - 3) * (effectElapsed[i] * 1000) / durations[i] / 1000;
                graphics.drawRGB(shadePixels, 0, uiSprites[7].getWidth() / 5,
                        GameCanvas2.screenWidth - (3 + uiSprites[7].getWidth() / 5) * i - 3 - (uiSprites[7].getWidth() / 5 - 3),
                        6 + filled, uiSprites[7].getWidth() / 5 - 6, uiSprites[7].getHeight() - 6 - filled, true);
            }
        }
    }

    /**
     * Shows the help text in a frame with up and down scrolling; soft-left closes it and rewinds
     * to the first line.
     */
    final void drawHelp(Graphics graphics) {
        if (dialogBox == null) {
            // First call only builds the pager and returns, so the help appears on the next frame.
            dialogBox = new TextPager(GameCanvas2.screenWidth / 2 - uiImages[1].getWidth() + Scene.scrollStep,
                    dialogTop + uiImages[0].getHeight() + uiImages[3].getHeight(), uiImages[1].getWidth() * 2 - Scene.scrollStep * 2,
                    dialogHeight, 16777215, 16777215, Scene.font, MainMenu.helpText, true, 0);
            return;
        }
        drawFrame(graphics, uiImages[9], dialogTop, dialogHeight);
        RenderUtil.drawRegionAt(graphics, uiImages[3], GameCanvas2.screenWidth / 2, dialogTop + uiImages[0].getHeight(), 3, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(uiImages[3], GameCanvas2.screenWidth / 2, dialogTop + dialogHeight + uiImages[0].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        dialogBox.draw(graphics);
        if (GameCanvas2.isDownPressed()) {
            // Scrolling stops once the last page fills the box.
            if (dialogBox.firstLine < dialogBox.lines.length - dialogBox.visibleLines) {
                dialogBox.firstLine++;
            }
            return;
        }
        if (GameCanvas2.isUpPressed()) {
            if (dialogBox.firstLine > 0) {
                dialogBox.firstLine--;
            }
            return;
        }
        if (GameCanvas2.isSoftLeftPressed()) {
            helpOpen = false;
            GameCanvas2.clearKey();
            dialogBox.firstLine = 0;
        }
    }

    /**
     * Draws a bar image clipped to value / max of its width, e.g. 80 pixels at 250 of 1000 hp
     * gives 20.
     */
    final void drawBar(Graphics graphics, Image image, int value, int max, int x, int y) {
        // Negative values draw an empty bar, and a max of 0 or less is replaced by the value so
        // the bar shows full.
        if (value < 0) {
            value = 0;
        }
        if (max <= 0) {
            max = value;
        }
        graphics.setClip(x, y, image.getWidth() * value * 10 / (max * 10), image.getHeight());
        graphics.drawImage(image, x, y, 0);
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    /**
     * Damage the player deals in melee: attack minus defense plus a small random term and the
     * active timer bonuses, doubled on a critical hit, at least 1, and 0 on the tutorial level.
     */
    public final int calcDamage(int attack, int defense) {
        int superBonus = 0;
        int comboExtra = 0;
        if (superTimer != 0L) {
            superBonus = levelBonus(sprites[0].level);
        }
        if (comboTimer != 0L) {
            comboExtra = comboBonus(sprites[0].level);
        }
        // Attack doubles while the attack effect in slot 3 runs.
        if (skillCooldowns[3] != 0) {
            attack *= 2;
        }
        // random.nextInt() % 5 ranges from -4 to 4; attack 100, defense 18 and a roll of 3 give
        // 85.
        int damage = attack - defense + random.nextInt() % 5 + superBonus + comboExtra;
        // A forced critical hit is used up, and otherwise the chance is critRate / 2 percent, so
        // critRate 10 gives 5 percent; critical hits double and shake the camera.
        if (critNext) {
            damage *= 2;
            sprites[0].critical = true;
            shakeVertical = true;
            critNext = false;
        } else if (Math.abs(random.nextInt() % 100) < sprites[0].critRate / 2) {
            damage *= 2;
            sprites[0].critical = true;
            shakeVertical = true;
        } else {
            sprites[0].critical = false;
        }
        if (damage < 0) {
            damage = 1;
        }
        if (subLevel == 2) {
            damage = 0;
        }
        return damage;
    }

    /**
     * When the screen is hidden, ends a run, stops the music and sets suspended so render shows
     * the paused screen.
     */
    public final void onHide() {
        if (sprites != null && sprites[0].action[1] == 2) {
            changeAction(sprites[0], 0, 0);
        }
        if (SoundPlayer.soundOn && SoundPlayer.players[0] != null) {
            try {
                SoundPlayer.players[0].stop();
            } catch (MediaException e1) {
                e1.printStackTrace();
            }
        }
        suspended = true;
    }

    /**
     * Starts a load step: switches to play mode and records the screen size before loadStep uses
     * it.
     */
    public final void loadPart() {
        screenMode = 1;
        screenWidth = GameCanvas2.screenWidth;
        screenHeight = GameCanvas2.screenHeight;
        loadStep();
    }

    /**
     * Puts the skill sprites back at their start positions and clears the flash and charge
     * counters so the next skill starts fresh.
     */
    private void resetSkillEffects() {
        flashStep = 0;
        fadeStep = 0;
        for (int i = 0; i < 5; i++) {
            // Fireball i starts 70 pixels further left and 70 higher than fireball i - 1, so they
            // arrive in a staggered line.
            fireballSprites[i].posX = -200 - 70 * i;
            fireballSprites[i].posY = GameCanvas2.screenHeight - 70 * i;
            if (i < 3) {
                meteorSprites[i].posX = meteorStarts[i][0];
                meteorSprites[i].posY = meteorStarts[i][1];
                meteorSprites[i].floorY = meteorStarts[i][2];
                meteorSprites[i].speedY = 10;
                meteorSprites[i].frameIndex = 0;
            }
        }
        birdSprite[0].posX = -110;
        birdSprite[0].posY = GameCanvas2.screenHeight + 50;
        fadeStep = 0;
        attackTicks = 0;
    }

    /**
     * True for actions 3, 6 and 8, which updatePlayer routes to updateHurt and updateDeath.
     */
    public static final boolean isHurt(Sprite2 sprite) {
        if (sprite.action[1] != 3 && sprite.action[1] != 6 && sprite.action[1] != 8) {
            return false;
        }
        return true;
    }

    /**
     * Queues the event of the first trigger tile the player's box enters and latches inTrigger;
     * the latch is cleared when a later check meets a tile the box does not overlap.
     */
    private boolean checkTriggers(Sprite2 sprite) {
        for (int i = 0; i < triggerTiles.length; i++) {
            // Trigger tiles are in tile units and become 16-pixel squares here.
            if (!inTrigger && RenderUtil.rectsIntersect(sprite.posX + sprite.boxOffsetX[1], sprite.posY + sprite.boxOffsetY[1],
                    sprite.boxWidths[1], sprite.boxHeights[1], triggerTiles[i][0] * 16, triggerTiles[i][1] * 16, 16, 16)) {
                inTrigger = true;
                ScriptRunner.enqueue(triggerTiles[i][2]);
                return true;
            }
            if (inTrigger && !RenderUtil.rectsIntersect(sprite.posX + sprite.boxOffsetX[1], sprite.posY + sprite.boxOffsetY[1],
                    sprite.boxWidths[1], sprite.boxHeights[1], triggerTiles[i][0] * 16, triggerTiles[i][1] * 16, 16, 16)) {
                inTrigger = false;
            }
        }
        return false;
    }

    /**
     * True when the sprite is not visible.
     */
    private boolean isHidden(Sprite2 sprite) {
        if (sprite.visible) {
            return false;
        }
        return true;
    }

    /**
     * Draws the level-up graphic above the player, rising 2 pixels per frame and stepping through
     * three frames before holding the last.
     */
    private void drawLevelUp(Graphics graphics) {
        if (levelUpFrame < 2) {
            levelUpFrame++;
        }
        levelUpOffset += 2;
        RenderUtil.drawRegion(images[77], levelUpRegions[levelUpFrame][0], levelUpRegions[levelUpFrame][1],
                levelUpRegions[levelUpFrame][2], levelUpRegions[levelUpFrame][3], 0, sprites[0].posX - worldRenderer.getScrollX(),
                sprites[0].posY - worldRenderer.getScrollY() - images[77].getHeight() - levelUpOffset,
                Graphics.BOTTOM | Graphics.HCENTER, graphics);
    }

    /**
     * Puts the player in slot 0: a copy of pendingPlayer when one was kept from the previous map,
     * otherwise a new sprite from player.dat with level-1 stats and the saved money.
     */
    private void createPlayer() {
        if (screenState != 0) {
            return;
        }
        spawnX = defaultSpawnX;
        spawnY = defaultSpawnY;
        if (pendingPlayer != null) {
            sprites[0] = pendingPlayer.copy();
            pendingPlayer = null;
            // Tutorial level spawns 20 pixels further right.
            sprites[0].setPosition(subLevel == 2 ? spawnX + 20 : spawnX, spawnY);
            if (sprites[0].renderMode != 0) {
                sprites[0].renderMode = 0;
                sprites[0].mirrorBoxes();
            }
            sprites[0].attackerIndex = 0;
            // subLevel 0 sets hp to 500 and subLevel 1 sets hp and maxHp to 1000; above 2,
            // recalcPlayerStats heals fully.
            if (subLevel == 0) {
                sprites[0].hp = 500;
            }
            if (subLevel == 1) {
                sprites[0].hp = sprites[0].maxHp = 1000;
            }
            if (subLevel > 2) {
                recalcPlayerStats();
            }
            // Ends in idle so a carried-over player does not keep its old action.
            changeAction(sprites[0], 0, 0);
            return;
        }
        sprites[0] = MapLoader.loadMap("player.dat", "player.png", spawnX, spawnY, 0, "0", "0");
        sprites[0].role = 0;
        sprites[0].hp = unitStats[0][0];
        sprites[0].maxHp = unitStats[0][0];
        sprites[0].maxHp = unitStats[0][0];
        sprites[0].attack = unitStats[0][2];
        sprites[0].baseAttack = unitStats[0][2];
        sprites[0].sightRange = 650;
        sprites[0].defense = unitStats[0][3];
        sprites[0].rage = 0;
        sprites[0].maxRage = unitStats[0][1];
        sprites[0].level = unitStats[0][4];
        sprites[0].rightViewMargin = 50;
        sprites[0].attackerIndex = 0;
        // recalcPlayerStats replaces the table values just set with the level formulas and refills
        // hp.
        recalcPlayerStats();
        if (subLevel == 0) {
            sprites[0].hp = 500;
            sprites[0].maxHp = 500;
        }
        if (sprites[0] == null) {
            System.out.println("=11111111111112222");
        } else {
            System.out.println("=33333333333333344");
        }
        // Only money comes from the save here; loadStep restores the other stats later.
        if (store.hasRecord("data", 1)) {
            savedData = store.loadInts(savedData, "data", 1);
            sprites[0].money = savedData[10];
        }
    }

    /**
     * Reads /res/<mapName>.bin into the map images, tile entries, layers, object and enemy spawns
     * and triggers, then sizes the sprites array and builds the tile map; for cutscenes it only
     * loads the picture.
     */
    private void loadMapData() {
        if (screenState == 0) {
            String path = new StringBuffer().append("/res/").append(mapName).append(".bin").toString();
            int backgroundType = 0;
            try {
                for (byte pass = 0; pass < 1; pass++) {
                    enemyCount = 0;
                    secondaryCount = 0;
                    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
                    // File layout: resource count, then slot and name pairs as UTF strings, tile
                    // count, seven-byte tile entries, layers, object spawns, enemy spawns and
                    // three-byte triggers.
                    byte resourceCount = stream.readByte();
                    hasClouds = false;
                    mapResources = new String[resourceCount][2];
                    for (int i = 0; i < resourceCount; i++) {
                        int slot = Integer.parseInt(stream.readUTF());
                        String name = stream.readUTF();
                        // Certain image names set mapType, which picks the music, and the
                        // background type; the last matching name wins.
                        if (name.equals("dituqietu.png")) {
                            hasClouds = true;
                            backgroundType = 1;
                            mapType = 0;
                        } else if (name.equals("map2.png")) {
                            mapType = 1;
                        } else if (name.equals("map4.png")) {
                            mapType = 2;
                        } else if (name.equals("map3.png")) {
                            mapType = 3;
                        } else if (name.equals("cheng3.png")) {
                            backgroundType = 2;
                            mapType = 4;
                        }
                        mapResources[i][0] = name;
                        mapResources[i][1] = String.valueOf(slot);
                    }
                    short tileCount = stream.readShort();
                    // Background loads only if none is present; resetLevel clears it between maps.
                    if (background == null && backgroundType == 1) {
                        background = RenderUtil.loadImageByName("/res/bg0.png");
                        bgHeight = background.getHeight();
                    } else if (background == null && backgroundType == 2) {
                        background = RenderUtil.loadImageByName("/res/bg1.png");
                        bgHeight = background.getHeight();
                    }
                    spriteTable = new SpriteTable(tileCount);
                    // Seven bytes per tile: 10 tiles are 70 bytes; bytes 1 and 2 give x and bytes
                    // 3 and 4 give y.
                    tileData = new byte[tileCount * 7];
                    for (int i = 0; i < tileData.length; i++) {
                        tileData[i] = stream.readByte();
                    }
                    int entryCount = tileData.length / 7;
                    for (int i = 0; i < entryCount; i++) {
                        int x = RenderUtil.bytesToShortWithHigh(tileData[i * 7 + 1], tileData[i * 7 + 2]);
                        int y = RenderUtil.bytesToShortWithHigh(tileData[i * 7 + 3], tileData[i * 7 + 4]);
                        spriteTable.addSprite(x, y, 16, 16, tileData[i * 7 + 0]);
                    }
                    byte[][] layers = new byte[stream.readShort()][];
                    for (int i = 0; i < layers.length; i++) {
                        layers[i] = new byte[stream.readShort()];
                        for (int j = 0; j < layers[i].length; j++) {
                            layers[i][j] = stream.readByte();
                        }
                    }
                    objectSpawns = new short[stream.readShort()][3];
                    for (int i = 0; i < objectSpawns.length; i++) {
                        objectSpawns[i][0] = stream.readShort();
                        objectSpawns[i][1] = stream.readShort();
                        objectSpawns[i][2] = stream.readShort();
                        // Stored types are reduced by one, so a stored 1 becomes type 0.
                        objectSpawns[i][2]--;
                        enemyCount++;
                    }
                    spawnTable = new short[stream.readShort()][4];
                    for (int i = 0; i < spawnTable.length; i++) {
                        spawnTable[i][0] = stream.readShort();
                        spawnTable[i][1] = stream.readShort();
                        spawnTable[i][2] = stream.readShort();
                        spawnTable[i][3] = stream.readShort();
                        // After the reduction, 0 marks a row that makes no sprite; only the other
                        // rows are counted.
                        spawnTable[i][2]--;
                        if (spawnTable[i][2] != 0) {
                            secondaryCount++;
                        }
                    }
                    // One slot per player, object and non-empty spawn row: 1 + 5 objects + 8
                    // enemies gives 14 slots.
                    sprites = new Sprite2[playerCount + enemyCount + secondaryCount];
                    triggerData = new byte[stream.readShort()][3];
                    int triggerCount = 0;
                    for (int i = 0; i < triggerData.length; i++) {
                        triggerData[i][0] = stream.readByte();
                        triggerData[i][1] = stream.readByte();
                        triggerData[i][2] = stream.readByte();
                        triggerCount++;
                    }
                    // Stream is closed before building triggers and the tile map, and any read
                    // error is printed and leaves the load half done.
                    stream.close();
                    triggerTiles = new byte[triggerCount][3];
                    for (int i = 0; i < triggerTiles.length; i++) {
                        triggerTiles[i][0] = triggerData[i][0];
                        triggerTiles[i][1] = triggerData[i][1];
                        triggerTiles[i][2] = triggerData[i][2];
                    }
                    tileMaps = new TileMap[1];
                    tileMaps[0] = new TileMap(spriteTable, layers, 16, 16, 0, 14, 16, 4, 0);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Cutscene: cgIndex -1 clears the picture, otherwise cg<cgIndex>.png is loaded along with
        // the black image drawScrollingText uses.
        if (screenState == 1) {
            if (cgIndex == -1) {
                cgImage = null;
                return;
            }
            cgImage = RenderUtil.loadImageByName(new StringBuffer().append("/res/cg").append(cgIndex).append(".png").toString());
            if (blackImage == null) {
                blackImage = RenderUtil.loadImage("/res/black.png");
            }
        }
    }

    /**
     * Creates one enemy per non-empty spawn row in the slots after the objects, loading the first
     * of each type from file and copying it for later ones, then sets stats, visibility and start
     * state.
     */
    private void createEnemies() {
        if (screenState != 0) {
            return;
        }
        int created = 0;
        for (int i = 0; i < spawnTable.length; i++) {
            if (spawnTable[i][2] != 0) {
                // npcTable column 5 caches the slot of the first sprite of a type, so later spawns
                // copy it instead of reading the file again.
                if (npcTable[spawnTable[i][2]][5].equals("-1")) {
                    npcTable[spawnTable[i][2]][5] = String.valueOf(playerCount + enemyCount + created);
                    sprites[playerCount + enemyCount + created] = MapLoader.loadMap(npcTable[spawnTable[i][2]][0],
                            npcTable[spawnTable[i][2]][1], spawnTable[i][0], spawnTable[i][1], spawnTable[i][2] - 1,
                            npcTable[spawnTable[i][2]][2], npcTable[spawnTable[i][2]][3]);
                    // Freshly loaded enemies are mirrored to face left.
                    if (sprites[playerCount + enemyCount + created].renderMode == 0) {
                        sprites[playerCount + enemyCount + created].renderMode = 2;
                        sprites[playerCount + enemyCount + created].mirrorBoxes();
                    }
                } else {
                    sprites[playerCount + enemyCount + created] = sprites[Integer.parseInt(npcTable[spawnTable[i][2]][5])].copy();
                    sprites[playerCount + enemyCount + created].setPosition(
                            spawnTable[i][0] + Integer.parseInt(npcTable[sprites[playerCount + enemyCount + created].info[0] + 1][6]),
                            spawnTable[i][1] + Integer.parseInt(npcTable[sprites[playerCount + enemyCount + created].info[0] + 1][7]));
                }
                sprites[playerCount + enemyCount + created].eventId = spawnTable[i][3];
                sprites[playerCount + enemyCount + created].role = 2;
                // Table stats are set first and then replaced by scaleEnemy for the types it
                // scales.
                sprites[playerCount + enemyCount + created].maxHp = unitStats[spawnTable[i][2]][0];
                sprites[playerCount + enemyCount + created].hp = unitStats[spawnTable[i][2]][0];
                sprites[playerCount + enemyCount + created].attack = unitStats[spawnTable[i][2]][2];
                sprites[playerCount + enemyCount + created].defense = unitStats[spawnTable[i][2]][3];
                sprites[playerCount + enemyCount + created].level = unitStats[spawnTable[i][2]][4];
                scaleEnemy(playerCount + enemyCount + created);
                // NPCs whose column 2 is 1, 2, 5 or 7 get role 1, which melee and the big skills
                // never damage.
                if (npcTable[spawnTable[i][2]][2].equals("2") || npcTable[spawnTable[i][2]][2].equals("5")
                        || npcTable[spawnTable[i][2]][2].equals("7") || npcTable[spawnTable[i][2]][2].equals("1")) {
                    sprites[playerCount + enemyCount + created].role = 1;
                }
                if (sprites[playerCount + enemyCount + created].role == 2) {
                    sprites[playerCount + enemyCount + created].visible = false;
                }
                // Enemies with info[1] 0 start hidden in their start state until they enter the
                // view.
                if (sprites[playerCount + enemyCount + created].info[1] == 0) {
                    setState(sprites[playerCount + enemyCount + created], Scene.stateStart[spawnTable[i][2] - 1],
                            playerCount + enemyCount + created);
                    sprites[playerCount + enemyCount + created].visible = false;
                    sprites[playerCount + enemyCount + created].enteredView = 0;
                }
                if (sprites[playerCount + enemyCount + created].info[0] == 17
                        || sprites[playerCount + enemyCount + created].info[0] == 18
                        || sprites[playerCount + enemyCount + created].info[0] == 19) {
                    sprites[playerCount + enemyCount + created].visible = false;
                }
                if (subLevel == 1 && sprites[playerCount + enemyCount + created].info[0] == 8) {
                    setState(sprites[playerCount + enemyCount + created], Scene.stateIdle[spawnTable[i][2] - 1],
                            playerCount + enemyCount + created);
                    sprites[playerCount + enemyCount + created].visible = true;
                }
                if (sprites[playerCount + enemyCount + created].info[0] == 5) {
                    sprites[playerCount + enemyCount + created].visible = true;
                }
                if (sprites[playerCount + enemyCount + created].info[0] == 3) {
                    setState(sprites[playerCount + enemyCount + created], Scene.stateIdle[spawnTable[i][2] - 1],
                            playerCount + enemyCount + created);
                }
                // Type 4 attack is fixed at 250 on subLevel 0 and 85 elsewhere, overriding
                // scaling; the tutorial sets every attack to 0.
                if (subLevel == 0) {
                    if (sprites[playerCount + enemyCount + created].info[0] == 4) {
                        sprites[playerCount + enemyCount + created].attack = 250;
                    }
                } else if (sprites[playerCount + enemyCount + created].info[0] == 4) {
                    sprites[playerCount + enemyCount + created].attack = 85;
                }
                if (subLevel == 2) {
                    sprites[playerCount + enemyCount + created].attack = 0;
                }
                // info[3] holds the enemy's own slot, which projectile hits later copy into
                // attackerIndex.
                sprites[playerCount + enemyCount + created].info[3] = playerCount + enemyCount + created;
                created++;
            }
        }
        // Hazard and arrow templates load only when the map spawned types 4 and 8, so the update
        // checks on them skip maps without them.
        if (!npcTable[4][5].equals("-1")) {
            trapTemplate = new Sprite2[1];
            trapTemplate[0] = MapLoader.loadMap(npcTable[trapNpcIndex][0], npcTable[trapNpcIndex][1], 0, 0, trapNpcIndex,
                    npcTable[trapNpcIndex][2], npcTable[trapNpcIndex][3]);
            trapTemplate[0].role = 1;
            setState(trapTemplate[0], Scene.trapFlightAnim[0], 0);
        }
        if (!npcTable[8][5].equals("-1")) {
            arrowTemplate = new Sprite2[1];
            arrowTemplate[0] = MapLoader.loadMap(npcTable[arrowNpcIndex][0], npcTable[arrowNpcIndex][1], 0, 0, arrowNpcIndex,
                    npcTable[arrowNpcIndex][2], npcTable[arrowNpcIndex][3]);
        }
    }

    /**
     * Creates the map objects in slots playerCount onward, loading the first of each object type
     * from file and copying it, with offsets, for later ones.
     */
    private void createObjects() {
        if (screenState != 0) {
            return;
        }
        for (int i = 0; i < objectSpawns.length; i++) {
            if (objectTable[objectSpawns[i][2]][3].equals("-1")) {
                objectTable[objectSpawns[i][2]][3] = String.valueOf(playerCount + i);
                sprites[playerCount + i] = MapLoader.loadMap(objectTable[objectSpawns[i][2]][0], objectTable[objectSpawns[i][2]][1],
                        objectSpawns[i][0], objectSpawns[i][1], objectSpawns[i][2], objectTable[objectSpawns[i][2]][2], "-1");
                sprites[playerCount + i].role = 1;
            } else {
                sprites[playerCount + i] = sprites[Integer.parseInt(objectTable[objectSpawns[i][2]][3])].copy();
                if (sprites[playerCount + i].info[0] >= 0) {
                    sprites[playerCount + i].setPosition(
                            objectSpawns[i][0] + Integer.parseInt(objectTable[sprites[playerCount + i].info[0]][4]),
                            objectSpawns[i][1] + Integer.parseInt(objectTable[sprites[playerCount + i].info[0]][5]));
                }
            }
        }
    }

    /**
     * Does one numbered part of loading a level; steps 0 and 1 leave the switch and reach the
     * shared tail, steps 2 to 6 return from their case.
     */
    final void loadStep() {
        switch (GameCanvas2.loadingStep) {
            case 0:
                resetLevel();
                break;
            case 1:
                break;
            case 2:
                // Order matters: the player must exist before the enemies, because scaleEnemy
                // reads the player's expToLevel.
                createPlayer();
                createObjects();
                createEnemies();
                skillTwoActive = false;
                skillOneActive = false;
                createEffects();
                // Resuming a save: subLevels 0 and 1 restart at level 1, later ones copy every
                // saved stat onto the player.
                if (store.hasRecord("data", 1) && MainMenu.started && !StageSelect.challengeMode) {
                    MainMenu.started = false;
                    if (subLevel < 2) {
                        sprites[0].level = 1;
                        recalcPlayerStats();
                        return;
                    }
                    sprites[0].level = savedData[0];
                    sprites[0].hp = savedData[1];
                    sprites[0].maxHp = savedData[2];
                    sprites[0].rage = savedData[3];
                    sprites[0].maxRage = savedData[4];
                    sprites[0].exp = savedData[5];
                    sprites[0].expToLevel = savedData[6];
                    sprites[0].attack = savedData[7];
                    sprites[0].defense = savedData[8];
                    sprites[0].critRate = savedData[9];
                    sprites[0].money = savedData[10];
                    System.out.println(new StringBuffer().append("sdsajfhiuj============").append(sprites[0].money).toString());
                    return;
                }
                return;
            case 3:
                if (screenState == 0) {
                    loadMapImages();
                    return;
                }
                return;
            case 4:
                // Saves the player's state at the start of every normal level, except challenge
                // mode or subLevel 100.
                if (screenState == 0 && !StageSelect.challengeMode && subLevel != 100) {
                    int[] state = {sprites[0].level, sprites[0].hp, sprites[0].maxHp, sprites[0].rage, sprites[0].maxRage,
                            sprites[0].exp, sprites[0].expToLevel, sprites[0].attack, sprites[0].defense, sprites[0].critRate,
                            sprites[0].money, moneyBonus};
                    store.saveInts(state, "data", 1);
                }
                // Camera needs the tile maps and sprites from earlier steps; loadImages also
                // builds the shade pixels that drawing uses.
                initCamera();
                loadImages();
                return;
            case 5:
                if (!StageSelect.challengeMode) {
                    eventController = new ScriptRunner();
                    System.out.println(new StringBuffer().append("*************RESNAME=").append(mapName).toString());
                    ScriptRunner.loadScript(new StringBuffer().append("/res/event/event_").append(mapName).append(".txt").toString());
                    // Loads the map's event script and queues event 999 before play starts.
                    ScriptRunner.enqueue(999);
                    if (mapName.endsWith("map3") && !GameCanvas2.paused) {
                        currentScreen = new GameCanvas(0);
                        Display.getDisplay(MIDlet1.instance).setCurrent(currentScreen);
                    }
                    return;
                }
                return;
            case 6:
                if (screenState == 0) {
                    // Music file is chosen by mapType: mapType 2 plays /res/2.mid, looped forever
                    // when sound is on.
                    SoundPlayer.loadMidi(getClass()
                            .getResourceAsStream(new StringBuffer().append("/res/").append(mapType).append(".mid").toString()), 0);
                    SoundPlayer.loadWav(getClass().getResourceAsStream("/res/1.wav"), 1);
                    if (SoundPlayer.soundOn) {
                        try {
                            SoundPlayer.players[0].setLoopCount(-1);
                            SoundPlayer.players[0].start();
                            return;
                        } catch (Exception e) {
                        }
                    }
                }
                return;
            default:
                return;
        }
        // Steps 0 and 1 keep a copy of the current player before loadMapData replaces the sprites
        // array; when slot 0 is already empty, the earlier copy is kept.
        if (sprites != null && sprites[0] != null) {
            pendingPlayer = sprites[0].copy();
        }
        loadMapData();
    }

    /**
     * Loads the effect and pickup sprites from textureTable, adds their collision boxes, copies
     * the repeated ones, and places everything at its start position.
     */
    final void createEffects() {
        if (screenState != 0) {
            return;
        }
        slashSprite = new Sprite2[1];
        meteorSprites = new Sprite2[3];
        dragonSprite = new Sprite2[1];
        clawSprite = new Sprite2[1];
        birdSprite = new Sprite2[1];
        fireballSprites = new Sprite2[5];
        wolfSprites = new Sprite2[2];
        chargerSprites = new Sprite2[5];
        healthLarge = new Sprite2[1];
        healthSmall = new Sprite2[1];
        attackCharm = new Sprite2[1];
        defenseCharm = new Sprite2[1];
        coinSprite = new Sprite2[1];
        fallingArrows = new Sprite2[1];
        bigArrows = new Sprite2[1];
        slashSprite[0] = MapLoader.loadMap(textureTable[0][0], textureTable[0][1], 0, 0, 0, "2", npcTable[arrowNpcIndex][3]);
        slashSprite[0].addBox(1, -29, -46, 58, 46);
        dragonSprite[0] = MapLoader.loadMap(textureTable[2][0], textureTable[2][1], 0, 0, 0, "2", "0");
        clawSprite[0] = MapLoader.loadMap(textureTable[3][0], textureTable[3][1], 0, 0, 0, "2", "0");
        clawSprite[0].addBox(1, -33, -9, 66, 18);
        clawSprite[0].visible = false;
        birdSprite[0] = MapLoader.loadMap(textureTable[4][0], textureTable[4][1], 0, 0, 0, "2", "0");
        birdSprite[0].posX = -110;
        birdSprite[0].posY = GameCanvas2.screenHeight + 50;
        // Only index 0 of each array is loaded from file here; the loops below fill the others
        // with copies.
        for (int i = 0; i < 1; i++) {
            fireballSprites[i] = MapLoader.loadMap(textureTable[5][0], textureTable[5][1], 0, 0, 0, "2", "0");
            fireballSprites[i].posX = -200 - 70 * i;
            fireballSprites[i].posY = GameCanvas2.screenHeight - 70 * i;
            chargerSprites[i] = MapLoader.loadMap(textureTable[8][0], textureTable[8][1], 0, 0, 0, "2", "0");
            chargerSprites[i].visible = false;
            chargerSprites[i].addBox(1, -14, -12, 28, 24);
            meteorSprites[i] = MapLoader.loadMap(textureTable[1][0], textureTable[1][1], 0, 0, 0, "2", "0");
            meteorSprites[i].posX = meteorStarts[i][0];
            meteorSprites[i].posY = meteorStarts[i][1];
            meteorSprites[i].floorY = meteorStarts[i][2];
            meteorSprites[i].speedY = 10;
            healthLarge[i] = MapLoader.loadMap(textureTable[9][0], textureTable[9][1], 0, 0, 0, "2", "0");
            healthLarge[i].visible = false;
            healthLarge[i].addBox(1, -12, -12, 24, 24);
            healthSmall[i] = MapLoader.loadMap(textureTable[10][0], textureTable[10][1], 0, 0, 0, "2", "0");
            healthSmall[i].visible = false;
            healthSmall[i].addBox(1, -12, -12, 24, 24);
            attackCharm[i] = MapLoader.loadMap(textureTable[11][0], textureTable[11][1], 0, 0, 0, "2", "0");
            attackCharm[i].visible = false;
            attackCharm[i].addBox(1, -12, -12, 24, 24);
            defenseCharm[i] = MapLoader.loadMap(textureTable[12][0], textureTable[12][1], 0, 0, 0, "2", "0");
            defenseCharm[i].visible = false;
            defenseCharm[i].addBox(1, -12, -12, 24, 24);
            coinSprite[i] = MapLoader.loadMap(textureTable[13][0], textureTable[13][1], 0, 0, 0, "2", "0");
            coinSprite[i].visible = false;
            coinSprite[i].addBox(1, -12, -12, 24, 24);
            fallingArrows[i] = MapLoader.loadMap(textureTable[14][0], textureTable[14][1], 0, 0, 0, "2", "0");
            fallingArrows[i].visible = false;
            fallingArrows[i].addBox(1, -10, 0, 20, 24);
            bigArrows[i] = MapLoader.loadMap(textureTable[15][0], textureTable[15][1], 0, 0, 0, "2", "0");
            bigArrows[i].visible = false;
            bigArrows[i].addBox(1, -27, 16, 54, 32);
        }
        // Five fireballs, five chargers and three meteors share the first one's frames through
        // copy.
        for (int i = 1; i < 5; i++) {
            fireballSprites[i] = fireballSprites[0].copy();
            chargerSprites[i] = chargerSprites[0].copy();
            if (i < 3) {
                meteorSprites[i] = meteorSprites[0].copy();
            }
        }
        // Both wolves are loaded from file separately.
        for (int i = 0; i < 2; i++) {
            wolfSprites[i] = MapLoader.loadMap(textureTable[7][0], textureTable[7][1], 0, 0, 0, "2", "0");
            wolfSprites[i].visible = false;
            wolfSprites[i].addBox(1, 0, -50, 30, 50);
        }
        resetSkillEffects();
    }

    /**
     * Loads the UI images still missing, reloads the sets that are rebuilt on every call, and
     * builds the shade pixel block.
     */
    final void loadImages() {
        for (int i = 0; i < cloudImages.length; i++) {
            if (cloudImages[i] == null) {
                cloudImages[i] = RenderUtil.loadImage(new StringBuffer().append("/res/wu").append(i).append(".png").toString());
            }
        }
        if (buyBanner == null) {
            buyBanner = RenderUtil.loadImage("/res/buy.png");
        }
        if (arrowImage == null) {
            arrowImage = RenderUtil.loadImage("/res/sanjiao.png");
        }
        if (numberImage == null) {
            numberImage = RenderUtil.loadImage("/res/number.png");
            bigNumberImage = RenderUtil.loadImage("/res/number_big.png");
        }
        if (zhanImage == null) {
            zhanImage = RenderUtil.loadImage("/res/zhan.png");
        }
        if (goImage == null) {
            goImage = RenderUtil.loadImage("/res/gogo.png");
        }
        if (separatorImage == null) {
            separatorImage = RenderUtil.loadImage("/res/gang.png");
        }
        if (critDigitsImage == null) {
            critDigitsImage = RenderUtil.loadImage("/res/texiao/zi.png");
        }
        playerUi = new Image[3];
        for (int i = 0; i < playerUi.length; i++) {
            if (playerUi[i] == null) {
                playerUi[i] = RenderUtil.loadImage(new StringBuffer().append("/res/ui/ui_player").append(i).append(".png").toString());
            }
        }
        effectFrames = new Image[4];
        for (int i = 0; i < effectFrames.length; i++) {
            effectFrames[i] = RenderUtil.loadImage(new StringBuffer().append("/res/texiao/").append(i).append(".png").toString());
        }
        for (int i = 0; i < uiImages.length; i++) {
            if (uiImages[i] == null) {
                uiImages[i] = RenderUtil.loadImage(new StringBuffer().append("/res/ui/").append(i).append(".png").toString());
            }
        }
        for (int i = 0; i < uiSprites.length; i++) {
            if (uiSprites[i] == null) {
                uiSprites[i] = RenderUtil.loadImage(new StringBuffer().append("/res/ui_spr/ui_spr_").append(i).append(".png").toString());
            }
        }
        // Half-transparent black used behind menus and popups.
        shadePixels = new int[uiImages[0].getWidth() * 2 * GameCanvas2.screenHeight * 2 / 3];
        // Sized for the largest shaded box, twice the corner image wide and two thirds of the
        // screen tall, which is the body drawShop draws.
        for (int i = 0; i < shadePixels.length; i++) {
            shadePixels[i] = Integer.MIN_VALUE;
        }
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = RenderUtil.loadImage(new StringBuffer().append("/res/menu/menu_").append(i).append(".png").toString());
        }
        if (shadowImage == null) {
            shadowImage = RenderUtil.loadImage("/res/yingzi.png");
        }
        for (int i = 0; i < portraits.length; i++) {
            if (portraits[i] == null) {
                portraits[i] = RenderUtil.loadImage(new StringBuffer().append("/res/tou").append(i).append(".png").toString());
            }
        }
        for (int i = 0; i < shopIcons.length; i++) {
            shopIcons[i] = RenderUtil.loadImage(new StringBuffer().append("/res/ui/shop_").append(i).append(".png").toString());
        }
        if (teachImage == null) {
            teachImage = RenderUtil.loadImage("/res/teach.png");
        }
        if (gameOverImage == null) {
            gameOverImage = RenderUtil.loadImage("/res/gameover.png");
        }
        for (int i = 0; i < cornerIcons.length; i++) {
            if (cornerIcons[i] == null) {
                cornerIcons[i] = RenderUtil.loadImage(new StringBuffer().append("/res/jiao").append(i).append(".png").toString());
            }
        }
        if (killImage == null) {
            killImage = RenderUtil.loadImage("/res/jisha.png");
        }
    }

    /**
     * One game tick in play mode: advances AI, triggers, hazards, projectiles and pickups, then
     * either freezes for dialogue or a running skill, or runs player and enemy updates, menus,
     * level-up, scripts and the camera; cutscenes only run scripts.
     */
    public final void update() {
        // Nothing updates while a load is in progress.
        if (GameCanvas2.loading) {
            return;
        }
        try {
            switch (screenMode) {
                case 1:
                    if (suspended) {
                        return;
                    }
                    // Pause and the game menu freeze everything, including cutscene scripts.
                    if (!paused && !gameMenuOpen) {
                        if (screenState == 0) {
                            updateEnemyAi();
                            if (!StageSelect.challengeMode) {
                                checkTriggers(sprites[0]);
                            }
                            if (trapTemplate != null) {
                                updateTraps();
                            }
                            if (arrowTemplate != null) {
                                updateArrows();
                            }
                            if (wolfSprites != null) {
                                updateWolves();
                            }
                            if (chargerSprites != null) {
                                updateChargers();
                            }
                            updateWholeAttack();
                            if (clawSprite != null) {
                                updateProjectile();
                            }
                            updateConsumables();
                            // During dialogue, visible sprites finish their actions and go idle,
                            // and pending damage numbers are dropped.
                            if (dialogueActive) {
                                if (sprites != null && screenState == 0) {
                                    for (int i = 0; i < sprites.length; i++) {
                                        if (sprites[i].visible) {
                                            if (sprites[i].action[1] != 0) {
                                                if (sprites[i].animationDone() && sprites[0].action[1] != 24) {
                                                    setState(sprites[i], 0, 0);
                                                }
                                                if (sprites[0].action[1] != 24) {
                                                    sprites[i].advance();
                                                } else {
                                                    sprites[i].stepFrame();
                                                }
                                            } else {
                                                sprites[i].advance();
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < hitEffects.length; i++) {
                                    if (hitEffects[i][2] != 0) {
                                        hitEffects[i][2] = 0;
                                    }
                                }
                                return;
                            }
                            // While a big skill runs, only the player's charge action advances, so
                            // enemies stand still.
                            if (skillTwoActive || skillOneActive) {
                                updatePlayer(0);
                                return;
                            }
                            if (fallingArrows != null) {
                                updateDroppedArrows();
                            }
                            checkCheatCode();
                            updatePlayer(0);
                            updateEnemies();
                            // Soft-right opens the game menu except on the tutorial level, where
                            // it skips to map3; soft-left pauses.
                            if (GameCanvas2.isSoftRightPressed() && subLevel != 2) {
                                gameMenuOpen = true;
                                GameCanvas2.clearKey();
                            } else if (GameCanvas2.isSoftLeftPressed()) {
                                paused = true;
                                GameCanvas2.clearKey();
                            }
                            checkLevelUp(0);
                            // Tutorial: the first script action runs at once, soft-right skips to
                            // map3, some queue positions run freely, and other actions wait until
                            // the player has done the step's move.
                            if (modeFlag == 0 && subLevel == 2) {
                                if (firstRun && ScriptRunner.hasPendingAction()) {
                                    ScriptRunner.executeCurrent();
                                    firstRun = false;
                                    return;
                                }
                                if (GameCanvas2.isSoftRightPressed()) {
                                    screenState = 0;
                                    subLevel = 3;
                                    mapName = "map3";
                                    GameCanvas2.startLoading(7);
                                    return;
                                }
                                if ((ScriptRunner.queueIndex == 8 || ScriptRunner.queueIndex == 9 || ScriptRunner.queueIndex == 11
                                        || ScriptRunner.queueIndex == 12 || ScriptRunner.queueIndex == 13
                                        || ScriptRunner.queueIndex == 14) && ScriptRunner.hasPendingAction()) {
                                    ScriptRunner.executeCurrent();
                                    return;
                                }
                                tutorialTicks++;
                                // Next script action runs five frames after tutorialStep has moved
                                // past stageProgress.
                                if (tutorialStep == stageProgress + 1 && tutorialTicks > 5) {
                                    stageProgress++;
                                    tutorialTicks = 0;
                                    if (ScriptRunner.hasPendingAction()) {
                                        ScriptRunner.executeCurrent();
                                        return;
                                    }
                                }
                            } else if (ScriptRunner.hasPendingAction()) {
                                ScriptRunner.executeCurrent();
                                return;
                            }
                            // Camera updates only on frames where no script action ran.
                            updateCamera();
                        }
                        // Cutscenes wait while any text view is up, then run the next script
                        // action.
                        if (screenState != 0) {
                            if (scrollingTextShown) {
                                return;
                            }
                            if (centeredTextShown) {
                                return;
                            }
                            if (dialogueActive) {
                                return;
                            }
                            if (ScriptRunner.hasPendingAction()) {
                                ScriptRunner.executeCurrent();
                            }
                            break;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws the three-row pause menu with bobbing arrows on both sides; soft-left resumes, fire
     * resumes, opens help or returns to scene 2 and leaves challenge mode.
     */
    final void drawPauseMenu(Graphics graphics) {
        drawFrame(graphics, null, GameCanvas2.screenHeight / 2 - menuImages[0].getHeight() / 2 - uiImages[1].getHeight() - 6,
                menuImages[0].getHeight() + 12);
        // Arrows move down a third of the menu image per row.
        graphics.drawImage(arrowImage, GameCanvas2.screenWidth / 2 - menuImages[0].getWidth() / 2 - 6,
                GameCanvas2.screenHeight / 2 - menuImages[0].getHeight() / 2 + (int) MIDlet1.tickCount % 5
                        + menuSelection * menuImages[0].getHeight() / 3,
                Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(arrowImage, GameCanvas2.screenWidth / 2 + menuImages[0].getWidth() / 2 + 6,
                GameCanvas2.screenHeight / 2 - menuImages[0].getHeight() / 2 + (int) MIDlet1.tickCount % 5
                        + menuSelection * menuImages[0].getHeight() / 3,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (GameCanvas2.isSoftLeftPressed()) {
            paused = false;
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isFirePressed()) {
            switch (menuSelection) {
                case 0:
                    paused = false;
                    break;
                case 1:
                    helpOpen = true;
                    break;
                default:
                    paused = false;
                    StageSelect.challengeMode = false;
                    GameCanvas2.instance.setScene(2);
                    break;
            }
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isUpPressed()) {
            if (menuSelection > 0) {
                menuSelection--;
            }
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isDownPressed()) {
            if (menuSelection < 2) {
                menuSelection++;
            }
            GameCanvas2.clearKey();
        }
    }

    /**
     * Starts sound player index if sound is on, and also gives the player forward speed at the
     * enemy speed, which the attack actions use.
     */
    final void playSound(int index) {
        try {
            if (sprites[0].renderMode == 0) {
                sprites[0].speedX = EnemyAi.hSpeed;
            } else {
                sprites[0].speedX = -EnemyAi.hSpeed;
            }
            if (SoundPlayer.soundOn) {
                SoundPlayer.players[index].start();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the status panel: portrait, eight labels, hp, rage and exp bars with value/max text,
     * and level, attack, defense, crit rate and money; fire or soft-right closes it.
     */
    final void drawStatus(Graphics graphics) {
        int[] portraitOffset = {5, 5};
        int[][] labelPositions = {{61, 3}, {61, 34}, {61, 65}, {5, 99}, {5, 125}, {5, 142}, {5, 159}, {5, 176}};
        int[][] barPositions = {{61, 27}, {61, 58}, {61, 89}};
        int[][] valuePositions = {{61, 18}, {61, 49}, {61, 80}, {49, 105}, {49, 131}, {49, 148}, {49, 165}, {49, 182}};
        int[] panelSize = {141, 195};
        int top = GameCanvas2.screenHeight / 2 - (playerUi[0].getHeight() + playerUi[1].getHeight() + 14) / 2;
        int left = GameCanvas2.screenWidth / 2 - uiImages[1].getWidth() + 12;
        drawFrame(graphics, uiImages[8], top - 6 - uiImages[0].getHeight(), panelSize[1] + 12);
        graphics.setColor(8672083);
        graphics.fillRect(left, top - 3, panelSize[0], panelSize[1]);
        graphics.setColor(10053222);
        graphics.drawRect(left, top - 3, panelSize[0], panelSize[1]);
        graphics.drawImage(playerUi[0], left + portraitOffset[0], top + portraitOffset[1], 0);
        int labelHeight = playerUi[1].getHeight() / 8;
        for (int i = 0; i < 8; i++) {
            RenderUtil.drawRegion(playerUi[1], 0, i * labelHeight, playerUi[1].getWidth(), labelHeight, 0,
                    left + labelPositions[i][0], top + labelPositions[i][1], 0, graphics);
        }
        // Bar widths scale to the bar image width: 950 of 1000 hp on a 60-pixel bar gives 57.
        int[] barWidths = {sprites[0].hp * playerUi[2].getWidth() / sprites[0].maxHp,
                sprites[0].rage * playerUi[2].getWidth() / sprites[0].maxRage,
                sprites[0].exp * playerUi[2].getWidth() / sprites[0].expToLevel};
        for (int i = 0; i < 3; i++) {
            graphics.setColor(3342336);
            graphics.fillRect(left + barPositions[i][0] - 1, top + barPositions[i][1] - 1, playerUi[2].getWidth() + 2,
                    playerUi[2].getHeight() / 3 + 2);
            RenderUtil.drawRegion(playerUi[2], 0, playerUi[2].getHeight() * i / 3, barWidths[i], playerUi[2].getHeight() / 3, 0,
                    left + barPositions[i][0], top + barPositions[i][1], 0, graphics);
        }
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].hp, left + valuePositions[0][0], top + valuePositions[0][1]);
        // Separator sits after the value's digits, each a tenth of the digit strip wide; a 3-digit
        // hp with 6-pixel glyphs puts it 18 pixels in.
        int hpSlashX = left + valuePositions[0][0] + String.valueOf(sprites[0].hp).length() * (uiSprites[8].getWidth() / 10);
        graphics.drawImage(separatorImage, hpSlashX, top + valuePositions[0][1], 0);
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].maxHp, hpSlashX + separatorImage.getWidth(), top + valuePositions[0][1]);
        int rageSlashX = left + valuePositions[1][0] + String.valueOf(sprites[0].rage).length() * (uiSprites[8].getWidth() / 10);
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].rage, left + valuePositions[1][0], top + valuePositions[1][1]);
        graphics.drawImage(separatorImage, rageSlashX, top + valuePositions[1][1], 0);
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].maxRage, rageSlashX + separatorImage.getWidth(), top + valuePositions[1][1]);
        int expSlashX = left + valuePositions[2][0] + String.valueOf(sprites[0].exp).length() * (uiSprites[8].getWidth() / 10);
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].exp, left + valuePositions[2][0], top + valuePositions[2][1]);
        graphics.drawImage(separatorImage, expSlashX, top + valuePositions[2][1], 0);
        RenderUtil.drawDigitsTall(graphics, uiSprites[8], sprites[0].expToLevel, expSlashX + separatorImage.getWidth(), top + valuePositions[2][1]);
        int[] stats = {sprites[0].level, sprites[0].attack, sprites[0].defense, sprites[0].critRate, sprites[0].money};
        for (int i = 0; i < stats.length; i++) {
            RenderUtil.drawDigitsTall(graphics, uiSprites[8], stats[i], left + valuePositions[i + 3][0], top + valuePositions[i + 3][1]);
        }
        if (GameCanvas2.isFirePressed() || GameCanvas2.isSoftRightPressed()) {
            GameCanvas2.clearKey();
            setScreenMode(1);
        }
    }

    /**
     * Holds the player still during level-up and, when the animation ends, rewinds the level-up
     * graphic and returns to idle.
     */
    private void updateLevelUp() {
        sprites[0].speedX = 0;
        sprites[0].speedY = 0;
        if (sprites[0].animationDone()) {
            levelUpFrame = 0;
            levelUpOffset = 0;
            changeAction(sprites[0], 0, 0);
        }
    }

    /**
     * Applies any camera shake, then eases the view toward the player with a 40-pixel lead in the
     * facing direction, blocking rightward scroll while locked.
     */
    final void updateCamera() {
        if (shakeVertical) {
            shakeFrame++;
            if (shakeFrame > 3) {
                shakeVertical = false;
                shakeFrame = 0;
            }
            int direction;
            if (shakeFrame % 2 == 0) {
                direction = 1;
            } else {
                direction = -1;
            }
            // Vertical shake moves by -8 and 8 on alternating frames, so it ends back where it
            // started.
            worldRenderer.scrollBy(0, 0, -8 * direction, 8 * direction);
        }
        if (shakeHorizontal) {
            shakeFrame++;
            if (shakeFrame > 3) {
                shakeHorizontal = false;
                shakeFrame = 0;
            }
            int direction;
            if (shakeFrame % 2 == 0) {
                direction = 1;
            } else {
                direction = -1;
            }
            worldRenderer.scrollBy(0, 0, 2 * direction, 0);
        }
        int dx;
        if (sprites[playerIndex].renderMode == 0) {
            // Target is the player's absolute x plus 40 when facing right and minus 40 when facing
            // left, against the view center.
            dx = sprites[0].getAbsX() + 40 - (viewports[0].scrollX + (viewports[0].viewWidth >> 1));
        } else {
            dx = sprites[0].getAbsX() - 40 - (viewports[0].scrollX + (viewports[0].viewWidth >> 1));
        }
        int dy = sprites[0].getAbsY() - (viewports[0].scrollY + (viewports[0].viewHeight >> 1));
        // Locked: no scrolling right past scrollLimitX, and the go arrow is re-armed.
        if (cameraLocked) {
            if (viewports[0].scrollX > scrollLimitX && dx > 0) {
                dx = 0;
            }
            goArrowArmed = true;
        } else if (goArrowStartSecond == 0 && !dialogueActive && enemiesSettled) {
            goArrowStartSecond = (int) gameTimeMillis / 1000;
            if (goArrowArmed) {
                goArrowShown = true;
                goArrowArmed = false;
            }
        }
        // Horizontal moves cover a sixth of the gap per frame and vertical moves half: 120 pixels
        // off center moves 20.
        worldRenderer.scrollBy(0, 0, dx / 6, dy / 2);
    }

    /**
     * Clears per-level state: the loaded-sprite caches, cutscene and background images, hazard and
     * pickup lists, skill and menu flags, timers, sound players and the camera's buffers.
     */
    final void resetLevel() {
        // Resetting column 3 and column 5 forces the next map to load the first object and NPC of
        // each type from file again.
        for (int i = 0; i < objectTable.length; i++) {
            objectTable[i][3] = "-1";
        }
        for (int i = 1; i < npcTable.length; i++) {
            npcTable[i][5] = "-1";
        }
        if (cgImage != null) {
            cgImage = null;
        }
        if (background != null) {
            background = null;
        }
        consumables.removeAllElements();
        droppedArrows.removeAllElements();
        trapObjects.removeAllElements();
        enemiesSettled = true;
        targetIndex = 0;
        skillOneActive = false;
        skillTwoActive = false;
        shakeVertical = false;
        wholeAttack = false;
        gameMenuOpen = false;
        paused = false;
        hitCount = 0;
        lastHitTime = 0L;
        comboTimer = 0L;
        superTimer = 0L;
        GameCanvas2.state = 0;
        // Every sound player is closed and dropped; loadStep step 6 loads new ones.
        for (int i = 0; i < SoundPlayer.players.length; i++) {
            if (SoundPlayer.players[i] != null) {
                SoundPlayer.players[i].close();
            }
            SoundPlayer.players[i] = null;
        }
        goArrowShown = false;
        goArrowArmed = true;
        if (worldRenderer != null) {
            worldRenderer.releaseBuffers();
        }
    }

    /**
     * Draws the current frame: the suspended screen, the level with its sprites, effects, HUD and
     * overlays, the cutscene picture and text, or only the player in mode 4.
     */
    public final void render(Graphics graphics) {
        try {
            GameCanvas.confirmed = false;
            switch (screenMode) {
                case 1:
                case 3:
                case 5:
                case 6:
                    // While suspended, only a still screen is drawn, and soft-right resumes.
                    if (suspended) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString("D\u1eebng ch\u01a1i", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2,
                                Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("Ti\u1ebfp t\u1ee5c ch\u01a1i", GameCanvas2.screenWidth - 5, GameCanvas2.screenHeight - 5,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        if (GameCanvas2.isSoftRightPressed()) {
                            suspended = false;
                            GameCanvas2.clearKey();
                        }
                        return;
                    }
                    GameCanvas2.fillBackground(graphics, 0);
                    if (screenState == 0) {
                        // Tile buffer and background are skipped while a big skill runs, leaving
                        // the skill's flash and sprites on a cleared screen.
                        if (!skillTwoActive && !skillOneActive) {
                            worldRenderer.drawBuffer(graphics, 0);
                            if (background != null) {
                                worldRenderer.drawBackdrop(graphics, 0, background);
                            }
                        }
                        drawSkillEffects(graphics);
                        // Arrows are drawn before the actors so they appear behind them.
                        if (arrowTemplate != null && arrows.size() > 0) {
                            Sprite2[] arrowList = new Sprite2[arrows.size()];
                            for (int i = 0; i < arrows.size(); i++) {
                                arrowList[i] = (Sprite2) arrows.elementAt(i);
                            }
                            worldRenderer.drawSprites(graphics, 0, arrowList);
                        }
                        // Pickups, fallen arrows and wolves are merged into one array with the
                        // actors so the camera draws them together.
                        if (consumables.size() <= 0 && droppedArrows.size() <= 0 && wolves.size() <= 0) {
                            worldRenderer.drawSprites(graphics, 0, sprites);
                        } else {
                            Sprite2[] all = new Sprite2[sprites.length + consumables.size() + droppedArrows.size() + wolves.size()];
                            System.arraycopy(sprites, 0, all, 0, sprites.length);
                            if (consumables.size() > 0) {
                                for (int i = 0; i < consumables.size(); i++) {
                                    System.arraycopy((Sprite2[]) consumables.elementAt(i), 0, all, sprites.length + i, 1);
                                }
                            }
                            if (droppedArrows.size() > 0) {
                                for (int i = 0; i < droppedArrows.size(); i++) {
                                    Sprite2 arrow = (Sprite2) droppedArrows.elementAt(i);
                                    // Copies are drawn, so drawing cannot change the live arrow
                                    // and wolf objects.
                                    all[sprites.length + consumables.size() + i] = arrow.copy();
                                }
                            }
                            if (wolves.size() > 0) {
                                for (int i = 0; i < wolves.size(); i++) {
                                    Sprite2 wolf = (Sprite2) wolves.elementAt(i);
                                    all[sprites.length + consumables.size() + droppedArrows.size() + i] = wolf.copy();
                                }
                            }
                            worldRenderer.drawSprites(graphics, 0, all);
                        }
                        if (sprites[0].action[1] == 25) {
                            drawLevelUp(graphics);
                        }
                        // Big skills hide everything drawn after this point, including the HUD.
                        if (skillTwoActive || skillOneActive) {
                            return;
                        }
                        if (slashSprite != null && wholeAttack) {
                            worldRenderer.drawSprite(graphics, 0, slashSprite[0]);
                        }
                        if (trapTemplate != null && trapObjects.size() > 0) {
                            Sprite2[] traps = new Sprite2[trapObjects.size()];
                            for (int i = 0; i < traps.length; i++) {
                                traps[i] = (Sprite2) trapObjects.elementAt(i);
                            }
                            worldRenderer.drawSprites(graphics, 0, traps);
                        }
                        // Arrows whose row is below the player's are drawn again on top, so they
                        // appear in front of the player.
                        if (arrowTemplate != null && arrows.size() > 0) {
                            Sprite2[] arrowList = new Sprite2[arrows.size()];
                            for (int i = 0; i < arrows.size(); i++) {
                                arrowList[i] = (Sprite2) arrows.elementAt(i);
                                if (arrowList[i].targetY > sprites[0].posY) {
                                    worldRenderer.drawSprite(graphics, 0, arrowList[i]);
                                }
                            }
                        }
                        if (chargerSprites != null) {
                            for (int i = 0; i < chargerSprites.length; i++) {
                                worldRenderer.drawSprite(graphics, 0, chargerSprites[i]);
                            }
                        }
                        if (clawSprite != null) {
                            worldRenderer.drawSprite(graphics, 0, clawSprite[0]);
                        }
                        // Tutorial hint and the skip label show until step 8, when
                        // GameCanvas2.state is 0.
                        if (subLevel == 2 && tutorialStep != 8 && GameCanvas2.state == 0) {
                            drawTutorialHint(graphics);
                            graphics.setColor(16777215);
                            RenderUtil.drawOutlinedString(graphics, "B\u1ecf", GameCanvas2.screenWidth, GameCanvas2.screenHeight,
                                    16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        drawHitFlashes(graphics);
                        drawDamageNumbers(graphics);
                        if (hasClouds) {
                            drawClouds(graphics);
                        }
                        if (showBanner) {
                            shakeVertical = true;
                            graphics.drawImage(killImage, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (!skillTwoActive && !skillOneActive) {
                            drawHud(graphics);
                        }
                        if (dialogueActive) {
                            drawDialogue(graphics);
                            return;
                        }
                        if (subLevel != 2) {
                            graphics.drawImage(cornerIcons[1], GameCanvas2.screenWidth - 5,
                                    GameCanvas2.screenHeight - 3 + (int) (MIDlet1.tickCount % 6L) / 3, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        graphics.drawImage(cornerIcons[0], 5, GameCanvas2.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                        // Combo counter shows from 2 hits: it slides in 14 pixels a frame for
                        // three frames, and the number is right-aligned against the counter image.
                        if (hitCount > 1) {
                            graphics.setColor(16711680);
                            int digitCount = 1;
                            if (hitCount < 100 && hitCount >= 10) {
                                digitCount = 2;
                            } else if (hitCount > 99) {
                                digitCount = 3;
                            }
                            if (comboSlideOffset < 42) {
                                comboSlideOffset += 14;
                            }
                            RenderUtil.drawDigitsTall(graphics, bigNumberImage, hitCount, GameCanvas2.screenWidth - comboSlideOffset + 42
                                    - zhanImage.getWidth() - bigNumberImage.getWidth() / 10 * digitCount, GameCanvas2.screenHeight / 4);
                            // comboSlideOffset / 22 gives 0 for 0 and 14 and 1 for 28 and 42,
                            // choosing which half of zhanImage is drawn.
                            RenderUtil.drawRegion(zhanImage, 0, zhanImage.getHeight() / 2 * (comboSlideOffset / 22), zhanImage.getWidth(),
                                    zhanImage.getHeight() / 2, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight / 4,
                                    Graphics.TOP | Graphics.RIGHT, graphics);
                        }
                        // Mode 6 adds the status panel, modes 3 and 5 the shop, and mode 5 the buy
                        // box on top.
                        if (screenMode != 3 && screenMode != 5) {
                            if (screenMode == 6) {
                                drawStatus(graphics);
                            }
                        } else {
                            drawShop(graphics);
                            if (screenMode == 5) {
                                drawBuyConfirm(graphics);
                            }
                        }
                        // Only one overlay is drawn per frame: sound options first, then help,
                        // then the pause or game menu.
                        if (soundOptionOpen) {
                            drawFrame(graphics, null, GameCanvas2.screenHeight / 2 - Scene.lineHeight * 2, Scene.lineHeight * 4);
                            GameCanvas2.drawSoundToggle(graphics);
                            if (GameCanvas2.isSoftLeftPressed()) {
                                soundOptionOpen = false;
                                GameCanvas2.clearKey();
                            }
                            return;
                        }
                        if (helpOpen) {
                            drawHelp(graphics);
                            return;
                        }
                        if (paused) {
                            drawPauseMenu(graphics);
                        } else if (gameMenuOpen) {
                            drawGameMenu(graphics);
                        }
                    } else {
                        // Cutscene: picture, or black when there is none, then dialogue and
                        // scrolling text.
                        if (screenState == 1) {
                            System.out.println(new StringBuffer().append("=1111111111====").append(dialogueActive).append("==")
                                    .append(scrollingTextShown).toString());
                            if (cgImage != null) {
                                graphics.drawImage(cgImage, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 5,
                                        Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                            }
                            if (dialogueActive) {
                                drawDialogue(graphics);
                            }
                            if (scrollingTextShown) {
                                drawScrollingText(graphics);
                            }
                            return;
                        }
                        // Black screen with centered text; the break continues to the popup and go
                        // arrow.
                        if (screenState == 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                            if (centeredTextShown) {
                                drawCenteredText(graphics);
                            }
                            break;
                        }
                    }
                    drawPopup(graphics);
                    drawGoArrow(graphics);
                    return;
                // Mode 4 draws only the player sprite.
                case 4:
                    worldRenderer.drawSprite(graphics, 0, sprites[0]);
                    return;
                default:
                    return;
            }
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Switches any sprite to an action from its first frame and stops it; negative actions become
     * 0, and index is not used.
     */
    public static final void setState(Sprite2 sprite, int newAction, int index) {
        if (newAction < 0) {
            newAction = 0;
        }
        sprite.actionFrame[1] = 0;
        sprite.action[1] = newAction;
        sprite.seek(newAction, 0);
        sprite.speedY = 0;
        sprite.speedX = 0;
    }

    /**
     * Switches the player to an action with its side effects: no hurt actions during level-up, the
     * idle timer, tutorial steps, and attack changes while the skill timers run.
     */
    public static final void changeAction(Sprite2 sprite, int newAction, int index) {
        // Level-up (25) cannot be interrupted by a hit (3) or knockdown (6).
        if (sprites[0].action[1] == 25 && (newAction == 3 || newAction == 6)) {
            return;
        }
        // Going idle records the second for the fidget timer and stops the player; any other
        // action clears it.
        if (newAction == 0) {
            lastActionTime = (int) (gameTimeMillis / 1000L);
            sprites[0].speedY = 0;
            sprites[0].speedX = 0;
        } else {
            lastActionTime = 0;
        }
        lastAction = sprite.action[1];
        if (subLevel == 2) {
            sprites[0].rage = sprites[0].maxRage;
        }
        // Tutorial level: each expected move advances the tutorial script.
        if (modeFlag == 0 && subLevel == 2) {
            // lastAction can match only one step, so a call moves the tutorial at most one step;
            // if that happens within five frames and a script action runs, the method returns
            // before newAction is applied.
            if (tutorialStep == 0 && (lastAction == 9 || lastAction == 14 || lastAction == 17)) {
                stageProgress = tutorialStep;
                tutorialStep = 1;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 1 && lastAction == 11) {
                tutorialStep = 2;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 2 && lastAction == 2) {
                tutorialStep = 3;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 3 && lastAction == 13) {
                tutorialStep = 4;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 4 && lastAction == 12) {
                tutorialStep = 5;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 5 && lastAction == 19) {
                tutorialStep = 6;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 6 && lastAction == 16) {
                tutorialStep = 7;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
            if (tutorialStep == 7 && lastAction == 4) {
                tutorialStep = 8;
                if (tutorialTicks <= 5) {
                    stageProgress++;
                    if (ScriptRunner.hasPendingAction()) {
                        ScriptRunner.executeCurrent();
                        return;
                    }
                }
                tutorialTicks = 0;
            }
        }
        sprite.actionFrame[1] = 0;
        sprite.action[1] = newAction;
        // Timers change basic attacks: superTimer turns 9 and 14 into 17, then comboTimer turns 9
        // and 17 into 14.
        if (superTimer != 0L && (sprites[0].action[1] == 9 || sprites[0].action[1] == 14)) {
            sprites[0].action[1] = 17;
        }
        if (comboTimer != 0L && (sprites[0].action[1] == 9 || sprites[0].action[1] == 17)) {
            sprites[0].action[1] = 14;
        }
        // The seek uses slot 0's action, after remapping; every call in this class passes the
        // player sprite.
        sprite.seek(sprites[0].action[1], 0);
        // Only vertical speed is cleared, so attacks keep the forward push playSound gave them.
        sprite.speedY = 0;
    }

    /**
     * Restarts the music when the screen is shown again and sound is on.
     */
    public final void onShow() {
        if (SoundPlayer.soundOn && SoundPlayer.players[0] != null) {
            try {
                SoundPlayer.players[0].start();
                return;
            } catch (MediaException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Shows text in the popup from zero width, timed from the current game second.
     */
    final void showPopup(String text) {
        popupText = text;
        popupWidth = 0;
        popupStartTime = (int) GameScreen.gameTimeMillis / 1000;
    }

    /**
     * Draws the two-row game menu; fire opens the status panel (mode 6) or the shop (mode 3) and
     * closes the menu, soft-left closes it, and up and down move the arrows half the menu image
     * per row.
     */
    final void drawGameMenu(Graphics graphics) {
        drawFrame(graphics, null, GameCanvas2.screenHeight / 2 - menuImages[1].getHeight() / 2 - uiImages[1].getHeight() - 6,
                menuImages[1].getHeight() + 12);
        graphics.drawImage(arrowImage, GameCanvas2.screenWidth / 2 - menuImages[1].getWidth() / 2 - 6,
                GameCanvas2.screenHeight / 2 - menuImages[1].getHeight() / 2 + (int) MIDlet1.tickCount % 5
                        + optionSelection * menuImages[1].getHeight() / 2,
                Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(arrowImage, GameCanvas2.screenWidth / 2 + menuImages[1].getWidth() / 2 + 6,
                GameCanvas2.screenHeight / 2 - menuImages[1].getHeight() / 2 + (int) MIDlet1.tickCount % 5
                        + optionSelection * menuImages[1].getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[1], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (GameCanvas2.isSoftLeftPressed()) {
            gameMenuOpen = false;
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isFirePressed()) {
            switch (optionSelection) {
                case 0:
                    setScreenMode(6);
                    break;
                case 1:
                    setScreenMode(3);
                    break;
                default:
                    break;
            }
            gameMenuOpen = false;
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isUpPressed()) {
            if (optionSelection > 0) {
                optionSelection--;
            }
            GameCanvas2.clearKey();
            return;
        }
        if (GameCanvas2.isDownPressed()) {
            if (optionSelection < 1) {
                optionSelection++;
            }
            GameCanvas2.clearKey();
        }
    }
}
