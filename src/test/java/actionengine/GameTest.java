package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;

/** Starts MIDlet1 headless for each test; shortcuts for the screens the tests pass through. */
public abstract class GameTest {
    protected GameHarness h;

    @Before
    public void startGame() {
        // Reset before every test because some tests raise the timeout, and the field is static.
        GameHarness.timeoutMs = 20000;
        h = GameHarness.start("actionengine.MIDlet1");
    }

    @After
    public void stopGame() {
        h.stop();
    }

    protected String scene() {
        Object s = h.get("GameCanvas2.currentScene");
        // The simple name keeps the checks independent of the package.
        return s == null ? null : s.getClass().getSimpleName();
    }

    protected void waitScene(String name) {
        h.waitUntil(() -> name.equals(scene()));
    }

    /** Splash, then the music prompt answered with the given soft key, then the main menu. */
    protected void toMenu(int musicKey) {
        h.waitUntil(() -> "MainMenu".equals(scene()) && (Boolean) h.get("ImageSequence.finished"));
        h.tap(musicKey, 2);
        // Answering the prompt must leave ImageSequence.finished false.
        assertFalse((Boolean) h.get("ImageSequence.finished"));
    }

    protected Object menu() {
        return h.get("GameCanvas2.currentScene");
    }

    protected int menuInt(String field) {
        return (Integer) field(menu(), field);
    }

    /** Main menu: Play, then the submenu entry (0 Story, 1 Challenge, 2 Back). */
    protected void play(int entry) {
        toMenu(SOFT_RIGHT);
        h.tap(FIRE, 2);
        for (int i = 0; i < entry; i++) h.tap(RIGHT, 2);
        h.tap(FIRE, 2);
    }

    /** Waits until loading is over and the game screen takes its frame ticks. */
    protected void waitLoaded() {
        h.waitUntil(() -> "GameScreen".equals(scene()) && !(Boolean) h.get("GameCanvas2.loading"));
        // Three frames make sure the game screen has ticked at least once.
        h.frames(3);
    }

    /** Starts loading a story map the way script code 0 "mapN" does. */
    protected void enterMap(int n) {
        h.set("GameScreen.screenState", 0);
        h.set("GameScreen.subLevel", (byte) n);
        h.set("GameScreen.mapName", "map" + n);
        h.call("GameCanvas2.startLoading", 7);
        h.frames(2);
    }

    protected void gotoMap(int n) {
        enterMap(n);
        waitLoaded();
    }

    /** Story started, the cutscene loaded, then map1 with its first line closed. */
    protected void inMap1() {
        play(0);
        waitLoaded();
        gotoMap(1);
        closeDialogue();
    }

    /** An SMS offer (GameCanvas) is the screen shown. */
    protected boolean offer() {
        return "GameCanvas".equals(h.current().getClass().getSimpleName());
    }

    /** The twelve values saved in record store "data", read by the game's IntArrayStore. */
    protected int[] saved() throws Exception {
        Object store = h.cls("IntArrayStore").getConstructor().newInstance();
        // Twelve ints from record store "data", record 1.
        return (int[]) invoke(store, "loadInts", new int[12], "data", 1);
    }

    /** Fire until done, the enemy kept within reach. */
    protected void hitUntil(Object e, java.util.concurrent.Callable<Boolean> done) {
        h.waitUntil(() -> {
            if ((Boolean) field(e, "visible")) faceOff(e);
            h.tap(FIRE, 1);
            return done.call();
        });
    }

    protected Object[] sprites() {
        return (Object[]) h.get("GameScreen.sprites");
    }

    protected Object sprite(int i) {
        return sprites()[i];
    }

    protected Object player() {
        return sprite(0);
    }

    protected static int i(Object o, String f) {
        return ((Number) field(o, f)).intValue();
    }

    protected static int action(Object s) {
        // Element 1 is the sequence that the tests compare against the Scene state tables.
        return ((int[]) field(s, "action"))[1];
    }

    protected static int type(Object s) {
        return ((int[]) field(s, "info"))[0];
    }

    /** The first enemy (after the player and the objects) of the given type. */
    protected Object enemy(int type) {
        Object[] s = sprites();
        // Enemies follow the player at index 0 and then the enemyCount objects.
        for (int k = 1 + (Integer) h.get("GameScreen.enemyCount"); k < s.length; k++)
            if (type(s[k]) == type) return s[k];
        throw new AssertionError("no enemy of type " + type);
    }

    /** Puts the sprite just right of the player, facing it, on the player's line. */
    protected void faceOff(Object enemy) {
        Object p = player();
        setField(enemy, "posX", i(p, "posX") + 30);
        setField(enemy, "posY", i(p, "posY"));
        // Mirroring only on a change of facing matters, because a second mirrorBoxes would flip
        // the boxes back.
        if ((Byte) field(enemy, "renderMode") != 2) {
            setField(enemy, "renderMode", (byte) 2);
            invoke(enemy, "mirrorBoxes");
        }
    }

    /** Waits for the next dialogue, then pages through it with fire. */
    protected void closeDialogue() {
        h.waitUntil(() -> (Boolean) h.get("GameScreen.dialogueActive"));
        while ((Boolean) h.get("GameScreen.dialogueActive")) h.tap(FIRE, 2);
    }

    /** A text pager longer than its view: down scrolls it, up brings it back. */
    protected void assertPagerScrolls(Object pager) {
        assertTrue(((String[]) field(pager, "lines")).length > (Integer) field(pager, "visibleLines"));
        h.tap(DOWN, 2);
        assertTrue((Integer) field(pager, "firstLine") > 0);
        h.tap(UP, 2);
        h.tap(UP, 2);
        assertEquals(0, field(pager, "firstLine"));
    }

    protected Object canvas() {
        return h.current();
    }
}
