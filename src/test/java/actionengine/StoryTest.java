/*
 * Plays story mode through the harness, from the opening cutscene through the map0, map1 and map2
 * scripts and the tutorial to the offer when map3 loads. Other tests cover death in the prologue
 * and after map1, declining the offer, an emulator pause, image lookup by path, and reading a data
 * file larger than 32 KB. toMap0 and kill chain the common steps. Tests wait on GameScreen statics
 * instead of fixed frame counts, and the long fights raise GameHarness.timeoutMs to 60 seconds.
 */
package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import org.junit.Test;

/** Issue 5: story mode from the opening cutscene to the map3 pay wall. */
public class StoryTest extends GameTest {

    @Test
    public void newGameScrollsTheTextShowsTheDialogueThenLoadsMap0() {
        play(0);
        // Once the text is shown, creditsScroll must grow over five frames.
        h.waitUntil(() -> (Boolean) h.get("GameScreen.scrollingTextShown"));
        int scroll = (Integer) h.get("GameScreen.creditsScroll");
        h.frames(5);
        assertTrue((Integer) h.get("GameScreen.creditsScroll") > scroll);
        h.tap(FIRE, 2);
        h.waitUntil(() -> (Boolean) h.get("GameScreen.dialogueActive"));
        closeDialogue();
        h.waitUntil(() -> "map0".equals(h.get("GameScreen.mapName")));
        waitLoaded();
        // After loading, map0 is in screen state 0 with the player at 500 hp.
        assertEquals(0, h.get("GameScreen.screenState"));
        assertEquals(500, i(player(), "hp"));
    }

    /** Issue 17: a cutscene picture is found by its path; a bare name names no packed image and loads none. */
    @Test
    public void cutscenePicturesLoadByPathAndABareNameLoadsNothing() {
        play(0);
        h.waitUntil(() -> (Boolean) h.get("GameScreen.scrollingTextShown"));
        assertNotNull(h.get("GameScreen.cgImage"));
        // Only the full resource path finds the image; the bare name returns null.
        assertNotNull(h.call("app.viewport.RenderUtil.loadImageByName", "/res/cg0.png"));
        assertNull(h.call("app.viewport.RenderUtil.loadImageByName", "cg0.png"));
    }

    /** New game, through the cutscene, to the start of map0. */
    private void toMap0() {
        play(0);
        h.waitUntil(() -> (Boolean) h.get("GameScreen.scrollingTextShown"));
        h.tap(FIRE, 2);
        closeDialogue();
        h.waitUntil(() -> "map0".equals(h.get("GameScreen.mapName")));
        waitLoaded();
    }

    /**
     * At 1 hp one hit kills it; the wait for visible covers an enemy that only appears once it
     * enters the view.
     */
    private void kill(Object e) {
        setField(e, "hp", 1);
        faceOff(e);
        h.waitUntil(() -> (Boolean) field(e, "visible"));
        hitUntil(e, () -> !(Boolean) field(e, "visible"));
    }

    @Test
    public void scriptsCarryTheStoryFromMap0ToTheMap3PayWall() {
        toMap0();
        closeDialogue();
        h.waitUntil(() -> (Boolean) h.get("GameScreen.cameraLocked")); // code 10 while an enemy is in view
        Object chest = enemy(5);
        faceOff(chest);
        // Each poll taps fire for one frame until the chest is hidden.
        h.waitUntil(() -> {
            h.tap(FIRE, 1);
            return !(Boolean) field(chest, "visible");
        });
        java.util.Vector<?> items = (java.util.Vector<?>) h.get("GameScreen.consumables");
        h.waitUntil(() -> items.size() == 1); // code 3: the chest drops a coin
        assertEquals(4, i(((Object[]) items.elementAt(0))[0], "itemType"));
        kill(enemy(1)); // its death event loads the caption screen
        h.waitUntil(() -> (Boolean) h.get("GameScreen.centeredTextShown"));
        assertEquals(2, h.get("GameScreen.screenState"));
        h.tap(FIRE, 2);
        h.waitUntil(() -> "map1".equals(h.get("GameScreen.mapName")));
        waitLoaded();
        // Entering map1 raises the player's maxHp to 1000.
        assertEquals(1000, i(player(), "maxHp"));
        closeDialogue();
        Object called = sprites()[2], watcher = sprites()[3];
        h.waitUntil(() -> (Boolean) field(called, "visible")); // code 20: called into view
        int scroll = (Integer) invoke(h.get("GameScreen.worldRenderer"), "getScrollX");
        // The called sprite must lie between scrollX and scrollX plus the screen width.
        assertTrue(i(called, "posX") >= scroll && i(called, "posX") <= scroll + (Integer) h.get("GameCanvas2.screenWidth"));
        setField(player(), "posX", 440); // onto the exit tiles
        h.waitUntil(() -> action(player()) == 24); // code 30 sent the watcher away, code 20 froze the player
        assertFalse((Boolean) field(watcher, "visible"));
        assertEquals(2, i(watcher, "removalState"));
        closeDialogue();
        h.waitUntil(() -> "cg1".equals(h.get("GameScreen.mapName")));
        h.waitUntil(() -> (Boolean) h.get("GameScreen.scrollingTextShown"));
        h.tap(FIRE, 2);
        h.waitUntil(() -> "map2".equals(h.get("GameScreen.mapName")));
        waitLoaded();
        closeDialogue();
        h.tap(SOFT_RIGHT, 2); // skip the tutorial
        h.waitUntil(this::offer);
        assertEquals("map3", h.get("GameScreen.mapName"));
        assertEquals(0, h.get("GameCanvas.productType"));
    }

    @Test
    public void tutorialHintsFollowThePlayersMovesAndRightSoftSkipsToMap3() {
        play(0);
        waitLoaded();
        gotoMap(2);
        closeDialogue();
        // Holding FIRE until action 9 moves the tutorial from step 0 to step 1.
        assertEquals(0, h.get("GameScreen.tutorialStep"));
        h.press(FIRE);
        h.waitUntil(() -> action(player()) == 9);
        h.release(FIRE);
        h.waitUntil(() -> (Integer) h.get("GameScreen.tutorialStep") == 1);
        closeDialogue(); // the next hint: the five-strike combo
        h.waitUntil(() -> {
            h.tap(FIRE, 1);
            return (Integer) h.get("GameScreen.tutorialStep") == 2;
        });
        // A zero difference shows sprite 2 took no damage.
        assertEquals(0, i(sprite(2), "hp") - i(sprite(2), "maxHp")); // no damage in the tutorial
        h.tap(SOFT_RIGHT, 2);
        h.waitUntil(() -> "map3".equals(h.get("GameScreen.mapName")));
    }

    @Test
    public void deathInThePrologueFiresTheFirstEnemyEvent() {
        toMap0();
        closeDialogue();
        setField(player(), "hp", 1);
        faceOff(enemy(0));
        // An enemy needs time to wear down the player, so the wait limit is raised.
        GameHarness.timeoutMs = 60000;
        h.waitUntil(() -> (Integer) h.get("GameScreen.screenState") == 2); // event 7: the caption screen
    }

    @Test
    public void deathFromMap1OnOffersARevivalThenGameOverThenTheMenu() {
        inMap1();
        setField(player(), "hp", 1);
        Object[] s = sprites();
        faceOff(s[s.length - 1]);
        GameHarness.timeoutMs = 60000;
        h.waitUntil(this::offer);
        assertEquals(1, h.get("GameCanvas.productType"));
        h.tap(SOFT_RIGHT, 2); // "Quay về"
        h.waitUntil(() -> "GameCanvas2".equals(h.current().getClass().getSimpleName()));
        h.waitUntil(() -> (Integer) field(h.current(), "fadeAlpha") >= 248);
        h.tap(SOFT_LEFT, 2);
        waitScene("MainMenu");
    }

    @Test
    public void map3OffersTheFullGameAndDecliningReturnsToTheMenu() {
        // Left soft turns music on, which the offer must handle before the map's music is loaded.
        toMenu(SOFT_LEFT); // music on: the offer hides the game before its music is loaded
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        waitLoaded();
        enterMap(3);
        h.waitUntil(this::offer);
        assertEquals(0, h.get("GameCanvas.productType"));
        h.tap(SOFT_RIGHT, 2);
        waitScene("MainMenu");
        // Declining must not leave GameCanvas2 paused.
        assertFalse((Boolean) h.get("GameCanvas2.paused"));
    }

    @Test
    public void pausedByTheEmulatorTheGameWaitsForRightSoft() {
        play(0);
        h.waitUntil(() -> (Boolean) h.get("GameScreen.scrollingTextShown"));
        // A pause with no map loaded must not break anything; right soft then resumes.
        org.microemu.MIDletBridge.getMIDletAccess(h.midlet).pauseApp(); // in the first cutscene: no map yet
        h.tap(SOFT_RIGHT, 2);
        gotoMap(1);
        org.microemu.MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
        Object game = h.get("GameScreen.instance");
        assertTrue((Boolean) field(game, "suspended")); // "Dừng chơi"
        int x = i(player(), "posX");
        h.press(RIGHT);
        h.frames(5);
        h.release(RIGHT);
        // While suspended, holding RIGHT for five frames must not move the player.
        assertEquals(x, i(player(), "posX"));
        h.tap(SOFT_RIGHT, 2);
        assertFalse((Boolean) field(game, "suspended"));
    }

    /** Issue 16: a data file over 32 KB, as an event script may be, is read whole. */
    @Test
    public void aFileOver32KbIsReadWhole() throws Exception {
        // 40000 bytes, more than 32768, with a newline at every 80th byte and letters elsewhere,
        // so a single 32 KB read would come up short.
        byte[] text = new byte[40000];
        for (int k = 0; k < text.length; k++) text[k] = (byte) (k % 80 == 79 ? '\n' : 'a' + k % 26);
        // The file goes into the res/event directory on the class path, so TextFile can open it by
        // resource path.
        File file = new File(new File(StoryTest.class.getResource("/res/event").toURI()), "long_script.txt");
        Files.write(file.toPath(), text);
        file.deleteOnExit();
        // The constructor is not public, so it is made accessible before the call.
        Constructor<?> read = h.cls("TextFile").getDeclaredConstructor(String.class);
        read.setAccessible(true);
        assertArrayEquals(text, (byte[]) field(read.newInstance("/res/event/long_script.txt"), "data"));
    }
}
