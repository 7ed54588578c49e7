package actionengine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A screen that GameCanvas2 drives: the splash, the menus, stage select and the game itself.
public interface Scene {
    /**
     * Interface fields are implicitly public static final, so this font, its line height and the
     * margins below are constants shared by every scene.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int lineHeight = font.getHeight();
    int edgeMargin = 20;
    int sideMargin = 10;
    int textRightMargin = 10;
    int scrollStep = 10;

    // Animation sequence of each enemy state, indexed by enemy type; -1 marks a state the type never uses.
    int[] stateIdle = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Type 16 is the one type whose chase runs sequence 2 and whose attack (next table) runs 1;
     * every other type chases with 1 and attacks with 2.
     */
    int[] stateChase = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1};
    int[] stateAttack = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2};
    int[] stateHit = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    int[] stateFall = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    int[] stateDying = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    int[] stateStart = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    int[] stateRanged = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
    int[] stateSpecial = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Only type 3 has a teleport sequence (9); every other type holds -1 here.
     */
    int[] stateTeleport = {-1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] stateGone = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    // Flight and impact of the falling trap (npc10).
    int[] trapFlightAnim = {0};
    int[] trapImpactAnim = {1};

    void onExit();

    void onHide();

    void onShow();

    void loadPart();

    void render(Graphics g);

    void update();
}
