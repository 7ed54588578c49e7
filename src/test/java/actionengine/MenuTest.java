/*
 * Walks the launch flow through the harness: splash images, the music prompt, the main menu's
 * cursor and submenus, the help and credits pages, and the exit that ends the MIDlet. Two more
 * tests run a five-image splash straight to the menu and check that TextPager.wrapText cuts an
 * overlong word without losing letters.
 */
package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: splash, music prompt, main menu, help, about, exit. */
public class MenuTest extends GameTest {

    @Test
    public void splashShowsBothImagesThenMusicPromptLeftSoftTurnsMusicOn() {
        waitScene("ImageSequence");
        Object splash = menu();
        h.waitUntil(() -> (Integer) field(splash, "frameIndex") >= 16); // 15 frames per image: 2.png is up
        toMenu(SOFT_LEFT);
        // Left soft at the prompt switches sound on before the menu appears.
        assertTrue((Boolean) h.get("SoundPlayer.soundOn"));
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        waitLoaded();
        gotoMap(1); // the map plays its music
        // The first SoundPlayer player is checked after map1 loads; STARTED shows the music really
        // plays.
        Object music = ((Object[]) h.get("SoundPlayer.players"))[0];
        assertEquals(javax.microedition.media.Player.STARTED, invoke(music, "getState"));
    }

    @Test
    public void rightSoftLeavesMusicOffAndMenuCursorWraps() {
        toMenu(SOFT_RIGHT);
        assertFalse((Boolean) h.get("SoundPlayer.soundOn"));
        // The cursor wraps: LEFT from 0 gives 5, and two RIGHTs go 5, 0, 1.
        h.tap(LEFT, 2);
        assertEquals(5, menuInt("cursor"));
        h.tap(RIGHT, 2);
        h.tap(RIGHT, 2);
        assertEquals(1, menuInt("cursor"));
    }

    @Test
    public void playSubmenuBackThenStoryStartsTheGame() {
        toMenu(SOFT_RIGHT);
        h.tap(FIRE, 2);
        // State 1 is the play submenu, where LEFT selects Back.
        assertEquals(1, menuInt("menuState"));
        h.tap(LEFT, 2); // Back
        h.tap(FIRE, 2);
        assertEquals(0, menuInt("menuState"));
        h.tap(FIRE, 2);
        h.tap(FIRE, 2); // Story
        waitScene("GameScreen");
        assertEquals("cg0", h.get("GameScreen.mapName"));
    }

    @Test
    public void challengeOpensStageSelect() {
        play(1);
        waitScene("StageSelect");
    }

    @Test
    public void helpScrollsAndRightSoftReturns() {
        toMenu(SOFT_RIGHT);
        // Two RIGHTs select entry 2, which opens help as state 3.
        for (int k = 0; k < 2; k++) h.tap(RIGHT, 2);
        h.tap(FIRE, 2);
        assertEquals(3, menuInt("menuState"));
        h.frames(2);
        Object pager = field(menu(), "helpView");
        assertPagerScrolls(pager);
        h.tap(SOFT_RIGHT, 2);
        assertEquals(0, menuInt("menuState"));
    }

    @Test
    public void aboutShowsTheCreditsPage() {
        toMenu(SOFT_RIGHT);
        for (int k = 0; k < 3; k++) h.tap(RIGHT, 2);
        h.tap(FIRE, 2);
        h.frames(2);
        assertNotNull(field(menu(), "creditsView"));
        h.tap(SOFT_RIGHT, 2);
        assertEquals(0, menuInt("menuState"));
    }

    @Test
    public void moreGamesKeepsTheMenuAndExitEndsTheMidlet() {
        toMenu(SOFT_RIGHT);
        h.tap(LEFT, 2); // More games
        h.tap(FIRE, 2);
        h.frames(2);
        assertEquals("MainMenu", scene());
        assertEquals(0, menuInt("menuState"));
        h.tap(LEFT, 2);
        h.tap(LEFT, 2); // Exit
        h.press(FIRE);
        h.waitUntil(() -> h.get("MIDlet1.instance") == null);
    }

    /** Issue 16: a splash of more images than it has background colours plays through to the menu. */
    @Test
    public void aFiveImageSplashPlaysThroughToTheMenu() throws Exception {
        toMenu(SOFT_RIGHT);
        // The splash is installed as the current scene directly; if it stalled or threw, the wait
        // would fail on the harness timeout.
        Object splash = h.cls("ImageSequence").getConstructor(String[].class, int.class)
                .newInstance(new String[] {"1.png", "2.png", "1.png", "2.png", "1.png"}, 1);
        h.set("GameCanvas2.currentScene", splash);
        h.waitUntil(() -> "MainMenu".equals(scene()));
    }

    /** Issue 16: a word wider than the pager is cut over lines, and no letter is lost. */
    @Test
    public void aWordWiderThanThePagerIsCutWithoutLosingLetters() {
        String text = "M\u1ed9c Lan HoaMocLanThayChaTongQuanBaoVeBienCuongPhuongBac ra tr\u1eadn";
        // Width 100 forces the long word across lines; comparing text with spaces removed proves
        // no letter was dropped or doubled.
        String[] lines = (String[]) h.call("TextPager.wrapText", text, h.get("Scene.font"), 100);
        assertTrue(lines.length > 3);
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
    }
}
