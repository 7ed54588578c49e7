/*
 * Checks the in-game menus against the running game: the pause menu and its clock, the game menu's
 * status screen and shop, buying items, and loading a save through Continue. The private helpers
 * read GameScreen statics by name, tap fixed key sequences to open the shop or buy one item, and
 * build the twelve values that tests compare with saved() or with a record written through
 * IntArrayStore. Each tap waits two frames, so these sequences depend on the menus' entry order
 * and on screen mode numbers such as 1, 3 and 6.
 */
package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Issue 7: pause menu, game menu (status, shop), saving and Continue. */
public class InGameMenuTest extends GameTest {

    /**
     * Unboxing throws if the named static is absent or holds null, which fails the test at once.
     */
    private boolean is(String flag) { return (Boolean) h.get("GameScreen." + flag); }

    private Object gs() { return h.get("GameScreen.instance"); }

    private int mode() { return (Integer) h.get("GameScreen.screenMode"); }

    /**
     * A new store instance each call, used to write a save record directly before the game is
     * launched.
     */
    private Object store() throws Exception { return h.cls("IntArrayStore").getConstructor().newInstance(); }

    /**
     * Index order is the order saved() returns: eleven player fields, then GameScreen.moneyBonus
     * at index 11.
     */
    private int[] values() {
        String[] f = "level hp maxHp rage maxRage exp expToLevel attack defense critRate money".split(" ");
        int[] v = new int[12];
        for (int k = 0; k < 11; k++) v[k] = i(player(), f[k]);
        v[11] = (Integer) h.get("GameScreen.moneyBonus");
        return v;
    }

    /** In the shop list: down, fire, "yes" with fire, back to the list. */
    private void buyNext(int downs) {
        // Downs count from the row the previous purchase left selected, so successive calls with 1
        // walk the list one item at a time.
        for (int k = 0; k < downs; k++) h.tap(DOWN, 2);
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        h.tap(SOFT_RIGHT, 2);
    }

    /**
     * Assumes a fresh launch: right soft skips the prompt with music off, and one RIGHT from the
     * menu's first entry lands on Continue.
     */
    private void continueGame() {
        toMenu(SOFT_RIGHT);
        h.tap(RIGHT, 2); // Continue
        h.tap(FIRE, 2);
        waitLoaded();
    }

    /**
     * The shop is the game menu's second entry; mode 3 shows it opened.
     */
    private void openShop() {
        h.tap(SOFT_RIGHT, 2);
        h.tap(DOWN, 2);
        h.tap(FIRE, 2);
        assertEquals(3, mode());
    }

    @Test
    public void leftSoftPausesThenResumeHelpAndBackToMainMenu() {
        inMap1();
        h.tap(SOFT_LEFT, 2);
        assertTrue(is("paused"));
        long t = (Long) h.get("GameScreen.gameTimeMillis");
        h.tap(UP, 2); // stays on Resume
        assertEquals(t, h.get("GameScreen.gameTimeMillis")); // the clock stands still
        h.tap(FIRE, 2);
        assertFalse(is("paused"));
        // If one pause were subtracted more than once, twelve rounds would drive the clock below
        // t.
        for (int k = 0; k < 12; k++) { // each pause is taken off the clock once only
            h.tap(SOFT_LEFT, 2);
            h.tap(FIRE, 2);
        }
        assertTrue("the clock ran back", (Long) h.get("GameScreen.gameTimeMillis") > t);
        h.tap(SOFT_LEFT, 2);
        h.tap(DOWN, 2); // Help
        h.tap(FIRE, 2);
        h.frames(2);
        Object pager = field(gs(), "dialogBox");
        assertPagerScrolls(pager);
        h.tap(SOFT_LEFT, 2); // closes the help, the pause menu stays
        assertTrue(is("paused"));
        h.tap(DOWN, 2);
        h.tap(DOWN, 2); // stops at Main menu
        // From Help at index 1, the second DOWN would pass the end; staying at 2 shows this list
        // stops instead of wrapping.
        assertEquals(2, i(gs(), "menuSelection"));
        h.tap(FIRE, 2);
        waitScene("MainMenu");
    }

    @Test
    public void rightSoftOpensStatusClosedByFireOrRightSoftButNotInTheTutorial() {
        inMap1();
        h.tap(SOFT_RIGHT, 2);
        assertTrue(is("gameMenuOpen"));
        h.tap(FIRE, 2);
        assertEquals(6, mode());
        int x = i(player(), "posX");
        h.tap(RIGHT, 3); // the world stands still under the status screen
        assertEquals(x, i(player(), "posX"));
        h.tap(FIRE, 2);
        assertEquals(1, mode());
        // The second round closes the status screen with right soft instead of fire.
        h.tap(SOFT_RIGHT, 2);
        h.tap(FIRE, 2);
        h.tap(SOFT_RIGHT, 2);
        assertEquals(1, mode());
        gotoMap(2); // the tutorial: right soft skips it instead
        closeDialogue();
        h.tap(SOFT_RIGHT, 2);
        assertFalse(is("gameMenuOpen"));
        assertEquals("map3", h.get("GameScreen.mapName"));
    }

    @Test
    public void shopMovesAndScrollsOverNineItemsAndConfirmationCanSayNo() {
        inMap1();
        openShop();
        // Nine downs from row 0 end on the last item: scroll 3 plus row 5 gives index 8, so the
        // visible window holds six rows and the cursor stops at the end.
        for (int k = 0; k < 9; k++) h.tap(DOWN, 2);
        assertEquals(5, i(gs(), "shopRow"));
        assertEquals(3, i(gs(), "shopScroll")); // the ninth item, the last
        String last = ((String[]) field(gs(), "shopDescriptions"))[8]; // its scrolling text
        // Five UPs bring the row from 5 to 0; the sixth scrolls the window from 3 to 2.
        for (int k = 0; k < 6; k++) h.tap(UP, 2);
        assertEquals(0, i(gs(), "shopRow"));
        assertEquals(2, i(gs(), "shopScroll"));
        int d = i(gs(), "descriptionScroll");
        h.frames(3);
        assertTrue(i(gs(), "descriptionScroll") > d);
        // With ample money, only the "no" answer can explain the unchanged balance.
        setField(player(), "money", 100000);
        h.tap(FIRE, 2);
        h.tap(DOWN, 2); // "no"
        h.tap(FIRE, 2);
        assertEquals(3, mode());
        assertEquals(100000, i(player(), "money"));
        h.tap(SOFT_RIGHT, 2);
        assertEquals(1, mode());
        assertEquals("double experience", "Kinh nghi\u1ec7m t\u0103ng g\u1ea5p \u0111\u00f4i", last);
    }

    @Test
    public void tooLittleMoneyOpensTheGoldOfferJustEnoughAppliesEachEffectSavesAndLasts() throws Exception {
        inMap1();
        // Loading map1 already wrote a save that matches the current values.
        assertArrayEquals("entering the map saved", values(), saved());
        Object p = player();
        int max = i(p, "maxHp"), atk = i(p, "attack"), def = i(p, "defense");
        openShop();
        h.tap(FIRE, 2);
        h.tap(FIRE, 2); // 0 money for 200
        h.waitUntil(() -> h.current() != h.get("GameCanvas2.instance"));
        assertEquals(2, h.get("GameCanvas.productType")); // the gold offer
        assertEquals("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n", field(gs(), "popupText"));
        assertEquals(max, i(p, "hp"));
        h.tap(SOFT_RIGHT, 2); // declines the offer
        h.waitUntil(() -> h.current() == h.get("GameCanvas2.instance"));
        h.tap(SOFT_RIGHT, 2); // resumes after the break
        h.tap(SOFT_RIGHT, 2);
        // Lowering hp by 120 makes the first item's +70 visible as max - 50, and lets the second
        // heal reach the cap.
        setField(p, "hp", max - 120);
        // Ending at exactly 0 shows that each of the nine items was charged once.
        setField(p, "money", 114600); // the nine prices together
        // The array is read after the purchases without being fetched again.
        int[] cd = (int[]) field(gs(), "skillCooldowns");
        buyNext(0);
        assertEquals(max - 70, i(p, "hp"));
        buyNext(1);
        assertEquals(max, i(p, "hp")); // capped
        buyNext(1);
        assertTrue(cd[3] > 0); // attack boost running
        buyNext(1);
        assertTrue(cd[4] > 0); // defence boost running
        buyNext(1);
        assertEquals(105, i(p, "maxRage"));
        buyNext(1);
        assertEquals(atk + 5, i(p, "attack"));
        buyNext(1);
        assertEquals(def + 5, i(p, "defense"));
        buyNext(1);
        assertEquals(4, i(p, "critRate"));
        buyNext(1);
        assertEquals(2, h.get("GameScreen.expMultiplier"));
        assertEquals(0, i(p, "money"));
        // Buying saves at once: the stored record equals the new values.
        assertArrayEquals(values(), saved());
        h.tap(SOFT_RIGHT, 2);
        // Setting exp to expToLevel triggers the level-up on a later frame.
        setField(p, "exp", i(p, "expToLevel")); // a level-up keeps what was bought
        h.waitUntil(() -> i(p, "level") == 2);
        // Level 2's base attack from playerAttack plus the bought 5 shows bonuses survive the stat
        // recalculation.
        assertEquals((Integer) invoke(gs(), "playerAttack", 2) + 5, i(p, "attack"));
        assertEquals((Integer) invoke(gs(), "playerDefense", 2) + 5, i(p, "defense"));
        assertEquals("the bought +5 rage", 105, i(p, "maxRage"));
    }

    @Test
    public void continueWithoutASaveStartsANewGameThatKeepsItsLevel() {
        continueGame();
        assertEquals("cg0", h.get("GameScreen.mapName"));
        gotoMap(0);
        closeDialogue();
        setField(player(), "exp", i(player(), "expToLevel"));
        h.waitUntil(() -> i(player(), "level") == 2);
        gotoMap(1);
        assertEquals("the level gained on map0", 2, i(player(), "level"));
    }

    @Test
    public void continueLoadsTheSavedTwelfthValuesMapAndRestoresStatsFromSubLevel2() throws Exception {
        // Index 11 of this record picks the map: 1 loads map1 with a fresh level 1 but keeps the
        // money, while 2 loads map2 and restores every stat.
        int[] save = {7, 555, 1500, 20, 110, 30, 700, 99, 44, 8, 1234, 1};
        invoke(store(), "saveInts", save, "data", 1);
        continueGame();
        assertEquals("map1", h.get("GameScreen.mapName"));
        assertEquals(1, i(player(), "level")); // below subLevel 2: a fresh level 1
        assertEquals(1234, i(player(), "money"));
        save[11] = 2;
        invoke(store(), "saveInts", save, "data", 1);
        // Restarting makes the second record be read on a fresh launch.
        h = h.restart();
        continueGame();
        assertEquals("map2", h.get("GameScreen.mapName"));
        // Index 11 is left out because this record puts a map number there.
        assertArrayEquals(Arrays.copyOf(save, 11), Arrays.copyOf(values(), 11));
    }
}
