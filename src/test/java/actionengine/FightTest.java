package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/** Issue 4 and issue 5 job 2: the fight engine through GameScreen and EnemyAi as the game runs them. */
public class FightTest extends GameTest {

    /** The free type-0 enemy of map1 (no script event), next to the player. */
    private Object foe() {
        Object[] s = sprites();
        Object e = s[s.length - 1];
        faceOff(e);
        return e;
    }

    @Test
    public void struckEnemyLosesHitPointsIsKnockedDownDiesAndItsExperienceLevelsThePlayerUp() {
        inMap1(); // enemies with real stats, money pickups worth something
        Object e = foe();
        int hp = i(e, "hp");
        hitUntil(e, () -> i(e, "hp") < hp);
        int[][] effects = (int[][]) h.get("GameScreen.hitEffects");
        // The damage number may sit in either of the first two effect slots.
        assertTrue("damage number shown", effects[0][2] == 1 || effects[1][2] == 1);
        Object p = player();
        // Experience is set one short of the next level, so the kill levels her up to 2. Levelling
        // up must refill hp to maxHp.
        setField(p, "exp", i(p, "expToLevel") - 1);
        setField(e, "hp", 1);
        int fall = ((int[]) h.get("Scene.stateFall"))[0];
        // The blow either knocks the enemy down or finishes it outright.
        hitUntil(e, () -> action(e) == fall || !(Boolean) field(e, "visible"));
        h.waitUntil(() -> !(Boolean) field(e, "visible"));
        h.waitUntil(() -> i(player(), "level") == 2);
        assertEquals(i(player(), "maxHp"), i(player(), "hp"));
    }

    @Test
    public void enemyWalksUpAndItsAttackTakesThePlayersHitPoints() {
        inMap1(); // enemies with real stats, money pickups worth something
        Object[] s = sprites();
        Object e = s[s.length - 1];
        setField(e, "posX", i(player(), "posX") + 90);
        int x = i(e, "posX");
        h.waitUntil(() -> i(e, "posX") < x);
        int hp = i(player(), "hp");
        // timeoutMs is static. GameTest.startGame sets it back to 20000 before the next test, so
        // this raise lasts only for this test.
        GameHarness.timeoutMs = 60000; // it may wander before it strikes
        h.waitUntil(() -> i(player(), "hp") < hp);
    }

    /** Issue 17: the player at the left edge of the view holds back no one else. */
    @Test
    public void anEnemyWalksUpToThePlayerStandingAtTheLeftEdgeOfTheView() {
        inMap1();
        Object p = player();
        Object camera = h.get("GameScreen.worldRenderer");
        h.waitUntil(() -> (Integer) invoke(camera, "getScrollX") == 0);
        setField(p, "posX", ((short[]) field(p, "boxWidths"))[2] / 2 - 1); // just past the edge
        Object[] s = sprites();
        Object e = s[s.length - 1];
        setField(e, "posX", i(p, "posX") + 90);
        setField(e, "posY", i(p, "posY"));
        int x = i(e, "posX");
        h.waitUntil(() -> i(e, "posX") < x - 30);
    }

    @Test
    public void droppedPickupTakesEffectWhenThePlayerWalksOverIt() {
        inMap1(); // enemies with real stats, money pickups worth something
        Object e = foe();
        setField(e, "hp", 1);
        hitUntil(e, () -> !(Boolean) field(e, "visible"));
        Vector<?> items = (Vector<?>) h.get("GameScreen.consumables");
        h.waitUntil(() -> items.size() == 1);
        Object item = ((Object[]) items.elementAt(0))[0];
        Object p = player();
        // Starting from hp 10, item 0 must leave 70 and item 1 must leave 40 (gains of 60 and 30).
        setField(p, "hp", 10);
        int money = i(p, "money");
        int[] cooldowns = (int[]) field(h.get("GameScreen.instance"), "skillCooldowns");
        // Zeroing these two cooldowns means items 2 and 3 show as a 5 in their own slot.
        cooldowns[3] = cooldowns[4] = 0;
        h.set("GameScreen.gameTimeMillis", 5000L);
        setField(p, "posX", i(item, "posX"));
        setField(p, "posY", i(item, "posY"));
        h.waitUntil(() -> items.isEmpty());
        // issue 11: its message slides in while the game goes on, and is gone after its three seconds
        Object game = h.get("GameScreen.instance");
        // The fully slid-out popup is the text width plus 6.
        int width = (Integer) invoke(h.get("Scene.font"), "stringWidth", field(game, "popupText")) + 6;
        int y = i(p, "posY");
        // Moving as soon as the pickup is taken shows that the game runs while the popup is still
        // sliding.
        hold(UP, () -> i(p, "posY") != y);
        assertTrue("moved before the message was all out", i(game, "popupWidth") < width);
        h.waitUntil(() -> field(game, "popupText") == null);
        switch (i(item, "itemType")) {
            case 0: assertEquals(70, i(p, "hp")); break;
            case 1: assertEquals(40, i(p, "hp")); break;
            case 2: assertEquals(5, cooldowns[3]); break;
            case 3: assertEquals(5, cooldowns[4]); break;
            default: assertTrue(i(p, "money") >= money + 200);
        }
    }

    @Test
    public void playerWalksRunsAndCombos() {
        inMap1(); // enemies with real stats, money pickups worth something
        int x = i(player(), "posX");
        h.press(RIGHT);
        h.waitUntil(() -> action(player()) == 1);
        h.frames(3);
        h.release(RIGHT);
        assertTrue(i(player(), "posX") > x);
        h.waitUntil(() -> action(player()) == 0);
        // A tap and then a press inside the double-tap window makes a run (action 2).
        h.tap(RIGHT, 1);
        h.press(RIGHT);
        h.waitUntil(() -> action(player()) == 2);
        h.release(RIGHT);
        h.tap(LEFT, 2);
        h.waitUntil(() -> action(player()) == 0);
        Object e = foe();
        // A huge hp keeps the enemy alive, so the combo is not cut short by its death.
        setField(e, "hp", 100000);
        hold(FIRE, () -> action(player()) == 9);
        hitUntil(e, () -> action(player()) == 26); // the next strike that lands within a second
    }

    /** Issue 12: facing left in mid-map on the 240-wide screen, no key turns her round or takes her off the map. */
    @Test
    public void leftWalksLeftUpGoesUpAndRunningIntoTheEdgeKeepsHerOnTheMap() {
        inMap1();
        Object p = player();
        walkUntil(RIGHT, () -> i(p, "posX") > 340); // the camera leaves the map's left end
        int x = i(p, "posX");
        walkUntil(LEFT, () -> i(p, "posX") < x - 120); // a blow may push her back, never for good
        int y = i(p, "posY");
        walkUntil(UP, () -> i(p, "posY") < y - 60);
        // Twelve runs bring her to the top edge; the next run must not move her.
        for (int k = 0; k < 12; k++) runUp();
        int top = i(p, "posY");
        runUp();
        assertEquals("held at the map's top edge", top, i(p, "posY"));
        assertTrue(top >= 0);
    }

    /** Steps (no run: each press past the 500 ms double-tap window) until cond holds. */
    private void walkUntil(int key, java.util.concurrent.Callable<Boolean> cond) {
        h.waitUntil(() -> {
            h.press(key);
            h.frames(8);
            h.release(key);
            // 600 ms is longer than the 500 ms double-tap window, so the next press is a fresh
            // step and not a run.
            Thread.sleep(600);
            return cond.call();
        });
    }

    /** Up twice quickly, held: a run. */
    private void runUp() {
        h.tap(UP, 1);
        h.press(UP);
        h.frames(8);
        h.release(UP);
    }

    /** Holds the key down until cond holds. */
    private void hold(int key, java.util.concurrent.Callable<Boolean> cond) {
        h.press(key);
        h.waitUntil(cond);
        h.release(key);
    }

    @Test
    public void skillsSpendRageAndRefuseWithoutIt() {
        inMap1(); // enemies with real stats, money pickups worth something
        Object p = player();
        setField(p, "rage", 10);
        // With rage 10 the skill is refused with a popup, and no rage is spent.
        hold('3', () -> field(h.get("GameScreen.instance"), "popupText") != null);
        assertEquals(10, i(p, "rage"));
        setField(p, "rage", 100);
        hold('3', () -> action(p) == 12);
        assertTrue(i(p, "rage") < 90); // 20 spent; hits give a little back
        h.waitUntil(() -> action(p) == 0);
        Object e = foe();
        int hp = i(e, "hp");
        hold(STAR, () -> (Boolean) h.get("GameScreen.skillTwoActive"));
        assertTrue(i(p, "rage") < 50);
        h.waitUntil(() -> !(Boolean) h.get("GameScreen.skillTwoActive"));
        assertTrue("the skill hits the enemies on screen", i(e, "hp") < hp);
        hold(NUM0, () -> (Boolean) field(((Object[]) h.get("GameScreen.clawSprite"))[0], "visible"));
    }

    /** Issue 16: a respawn finds the enemy's own spawn row past empty rows; a fire hazard (type 16) may wait. */
    @Test
    public void respawnSkipsEmptySpawnRowsAndAWaitingFireHazardKeepsTheEnemyUpdateWhole() {
        inMap1();
        // Pausing keeps the game loop from updating the enemies concurrently with the direct calls
        // below.
        h.set("GameScreen.paused", true); // the enemy updates below are the test's own
        Object[] s = sprites();
        int last = s.length - 1;
        Object e = s[last];
        short[][] rows = (short[][]) h.get("GameScreen.spawnTable");
        short[] own = rows[rows.length - 1];
        short[][] withEmpty = new short[rows.length + 1][];
        // Prepending an empty row shifts every row index up by one, so the enemy's own row is now
        // last and the respawn has to skip past row 0.
        withEmpty[0] = new short[] {0, 0, 0, 0}; // npcNo 1: an empty row, which makes no sprite
        System.arraycopy(rows, 0, withEmpty, 1, rows.length);
        h.set("GameScreen.spawnTable", withEmpty);
        setField(player(), "posX", own[0] + 1000);
        // The enemy is put at x 0 so that a respawn which left it unmoved fails the position
        // check.
        setField(e, "posX", 0);
        invoke(h.get("GameScreen.instance"), "respawnEnemy", last);
        // Row 0 of the NPC table is not a type, so type t's row is t + 1. Entries 6 and 7 are the
        // x and y offsets added to the spawn row's position.
        String[] offsets = ((String[][]) h.get("GameScreen.npcTable"))[type(e) + 1];
        assertEquals(own[0] + Integer.parseInt(offsets[6]), i(e, "posX"));
        assertEquals(own[1] + Integer.parseInt(offsets[7]), i(e, "posY"));
        ((int[]) field(e, "info"))[0] = 16;
        setField(e, "visible", true);
        h.call("GameScreen.setState", e, ((int[]) h.get("Scene.stateChase"))[16], 16);
        h.call("EnemyAi.update", player(), e, last);
    }
}
