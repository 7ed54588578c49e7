/*
 * Drives challenge mode end to end through the headless harness. Every test opens Challenge from
 * the main menu, waits for stage select and moves it with arrow taps. It then enters a stage with
 * fire and reads or sets the game's statics and sprite fields by reflection. Boss attacks are
 * provoked by placing the boss beside the player with faceOff and forcing its state through
 * GameScreen.setState. The test then polls until the effect shows in the player's hp or in one of
 * GameScreen's projectile vectors.
 */
package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/** Issue 6: stage select, the five boss stages and their attacks, unlocking, dying in a stage. */
public class ChallengeTest extends GameTest {
    /**
     * Indexed by stage number, so stage 0 (jj1) looks up an enemy of type 2 and stage 3 (jj4) one
     * of type 8.
     */
    static final int[] BOSS = {2, 4, 3, 8, 6}; // boss type of jj1..jj5

    /**
     * Callers send RIGHT or FIRE taps right after this returns, so it must not return while
     * loading is still on.
     */
    private void toStageSelect() {
        waitScene("StageSelect");
        h.waitUntil(() -> !(Boolean) h.get("GameCanvas2.loading")); // keys count once loading is over
    }

    /**
     * Precondition: stage select shows the wanted stage, and that stage is unlocked. Sub-level 100
     * together with the jj map name confirms a challenge map was loaded. enemy() throws
     * AssertionError if no sprite of the boss type exists.
     */
    private Object enter(int stage) {
        h.tap(FIRE, 2);
        waitLoaded();
        assertEquals("jjmap/jj" + (stage + 1), h.get("GameScreen.mapName"));
        assertEquals((byte) 100, h.get("GameScreen.subLevel"));
        return enemy(BOSS[stage]);
    }

    /**
     * The stage list scrolls, so the absolute stage is the first visible index plus the slot in
     * view; first visible 3 and slot 1 give stage 4.
     */
    private int stageIndex() {
        return (Integer) h.get("StageSelect.firstVisibleStage") + (Integer) h.get("StageSelect.selectedSlot");
    }

    /**
     * The harness returns Scene's tables as plain Objects; each one is indexed by enemy type.
     */
    private static int st(Object table, int type) {
        return ((int[]) table)[type];
    }

    private Vector<?> vec(String name) {
        return (Vector<?>) h.get("GameScreen." + name);
    }

    @Test
    public void stageSelectMovesOverFiveStagesLockedOnesStartNothingRightSoftReturns() {
        play(1);
        toStageSelect();
        Set<String> names = new HashSet<>();
        for (int k = 0; k < 6; k++) { // the sixth press stays on the last stage
            names.add(((String[]) field(menu(), "stageNames"))[stageIndex()]);
            h.tap(RIGHT, 2);
        }
        assertEquals(5, names.size());
        assertEquals(3, h.get("StageSelect.firstVisibleStage"));
        assertEquals(4, stageIndex());
        for (int k = 0; k < 6; k++) h.tap(LEFT, 2);
        assertEquals(0, h.get("StageSelect.firstVisibleStage"));
        assertEquals(0, stageIndex());
        // Stage 1 starts locked, so fire leaves selectedMap null, and the left soft key does not
        // leave stage select.
        h.tap(RIGHT, 2); // stage 2, locked
        h.tap(FIRE, 2);
        h.tap(SOFT_LEFT, 2);
        assertEquals("StageSelect", scene());
        assertNull(h.get("StageSelect.selectedMap"));
        h.tap(SOFT_RIGHT, 2);
        waitScene("MainMenu");
        // The selection was stage 1 when the right soft key left, so reading 0 here shows it is
        // reset on the way back.
        assertEquals(0, stageIndex());
    }

    @Test
    public void eachStageLoadsItsBossAndTheBossMakesItsOwnAttack() {
        play(1);
        toStageSelect();
        // Unlocks every stage so the loop can enter all five.
        Arrays.fill((boolean[]) h.get("StageSelect.unlocked"), true);
        String[] state = {"stateAttack", "stateRanged", "stateRanged", "stateSpecial", "stateRanged"};
        for (int k = 0; k < 5; k++) {
            // One RIGHT per round suffices only if stage select still shows the stage last played;
            // enter(k) checks this through the map name jjk+1.
            if (k > 0) { // quit through the pause menu, Play, Challenge, next stage
                for (int key : new int[] {SOFT_LEFT, DOWN, DOWN, FIRE}) h.tap(key, 2);
                waitScene("MainMenu");
                for (int key : new int[] {FIRE, RIGHT, FIRE}) h.tap(key, 2);
                toStageSelect();
                h.tap(RIGHT, 2);
            }
            Object boss = enter(k);
            int t = BOSS[k], s = st(h.get("Scene." + state[k]), t), hp = i(player(), "hp");
            faceOff(boss);
            // Each poll looks for the boss type's own attack effect. If it is absent and the boss
            // has left the forced state, the state is forced again, so the boss keeps trying until
            // the effect shows or the wait times out. Type 8 falls to the default case.
            h.waitUntil(() -> {
                switch (t) {
                    case 2: if (action(player()) == 3 && i(player(), "hp") < hp) return true; break; // melee
                    case 3: if (!vec("trapObjects").isEmpty()) return true; break; // projectiles
                    case 4: for (Object c : (Object[]) h.get("GameScreen.chargerSprites"))
                            if ((Boolean) field(c, "visible")) return true; break; // charge
                    case 6: if (!vec("wolves").isEmpty()) return true; break; // wave
                    default: if (!vec("droppedArrows").isEmpty()) return true; // falling bomb
                }
                if (action(boss) != s) h.call("GameScreen.setState", boss, s, t);
                return false;
            });
        }
    }

    @Test
    public void killingTheFirstBossUnlocksTheSecondStageAndStageSelectReturns() {
        play(1);
        toStageSelect();
        Object boss = enter(0);
        // With 1 hp left, one landed strike ends the boss.
        setField(boss, "hp", 1);
        h.waitUntil(() -> {
            if (i(boss, "hp") > 0) faceOff(boss);
            h.tap(FIRE, 2);
            // The loop ends once GameCanvas2.state becomes 1; after that the test expects stage
            // select again.
            return (Integer) h.get("GameCanvas2.state") == 1;
        });
        toStageSelect();
        assertTrue(((boolean[]) h.get("StageSelect.unlocked"))[1]);
        assertFalse((Boolean) h.get("StageSelect.challengeMode"));
        h.tap(RIGHT, 2); // stage select runs again
        assertEquals(1, stageIndex());
    }

    @Test
    public void dyingOffersReviveDecliningShowsGameOverLeftSoftReturnsToMenu() {
        play(1);
        toStageSelect();
        Object boss = enter(0), canvas = canvas();
        // With 1 hp, a single boss melee blow is fatal and brings up the SMS revive offer.
        setField(player(), "hp", 1);
        faceOff(boss);
        h.call("GameScreen.setState", boss, st(h.get("Scene.stateAttack"), 2), 2);
        h.waitUntil(this::offer);
        assertEquals(1, h.get("GameCanvas.productType"));
        h.tap(SOFT_RIGHT, 2);
        h.waitUntil(() -> h.current() == canvas && (Integer) h.get("GameCanvas2.state") == 1);
        assertTrue(i(player(), "hp") <= 0);
        h.waitUntil(() -> (Integer) field(canvas, "fadeAlpha") >= 248); // the game over image is up
        h.tap(SOFT_LEFT, 2);
        waitScene("MainMenu");
        // One RIGHT moving the cursor to 1 shows the menu is live and starts from entry 0.
        h.tap(RIGHT, 2);
        assertEquals(1, menuInt("cursor"));
    }

    /** Fault: the chargers the jj2 boss throws fly through the player without hurting her. */
    @Test
    public void theJj2BossChargeHurtsThePlayerItFliesThrough() {
        play(1);
        toStageSelect();
        ((boolean[]) h.get("StageSelect.unlocked"))[1] = true;
        h.tap(RIGHT, 2);
        Object boss = enter(1), charger = ((Object[]) h.get("GameScreen.chargerSprites"))[0];
        faceOff(boss);
        // Kept out of melee reach so any hp loss can come only from the charger.
        setField(boss, "posX", i(player(), "posX") + 80); // out of melee reach
        int hp = i(player(), "hp");
        h.call("GameScreen.setState", boss, st(h.get("Scene.stateRanged"), 4), 4);
        // Waiting for visible and then invisible covers the charger's whole flight.
        h.waitUntil(() -> (Boolean) field(charger, "visible"));
        h.waitUntil(() -> !(Boolean) field(charger, "visible"));
        assertTrue("player hp " + hp + " -> " + i(player(), "hp"), i(player(), "hp") < hp);
    }

    /** Fault: half of the bombs the jj4 boss drops on the player land without hurting her, or hurt her as if she had struck. */
    @Test
    public void everyBombTheJj4BossDropsHurtsThePlayerItFallsOn() {
        play(1);
        toStageSelect();
        ((boolean[]) h.get("StageSelect.unlocked"))[3] = true;
        for (int k = 0; k < 3; k++) h.tap(RIGHT, 2);
        Object boss = enter(3);
        Vector<?> bombs = vec("droppedArrows");
        // Both bomb kinds must be seen, so the loop runs until two heights are collected or 30
        // drops pass.
        Set<Short> kinds = new HashSet<>(); // box height 24: falling arrow, 32: big arrow
        setField(player(), "attack", 0); // a blow put down to her own attack would take 1 hp
        for (int k = 0; k < 30 && kinds.size() < 2; k++) {
            int hp = i(player(), "hp");
            setField(boss, "posX", i(player(), "posX") + 150); // out of melee reach
            // Taken before the state is forced, so elementAt(n) is the bomb this round drops.
            int n = bombs.size();
            h.call("GameScreen.setState", boss, st(h.get("Scene.stateSpecial"), 8), 8);
            h.waitUntil(() -> bombs.size() > n);
            Object bomb = bombs.elementAt(n);
            short kind = ((short[]) field(bomb, "boxHeights"))[2];
            h.waitUntil(() -> i(bomb, "ticks") > 3); // landed
            assertFalse("bomb of height " + kind + " hurt nobody", (Boolean) field(bomb, "alerted"));
            h.waitUntil(() -> i(player(), "hp") < hp);
            assertTrue("the bomb deals the boss's damage", hp - i(player(), "hp") > 1);
            kinds.add(kind);
            // Waits until the player stands idle again, so the next round's hp baseline is not
            // taken mid-hit.
            h.waitUntil(() -> action(player()) == 0);
        }
        assertEquals(2, kinds.size());
    }
}
