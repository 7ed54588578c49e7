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
        assertTrue((Boolean) h.get("SoundPlayer.soundOn"));
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        waitLoaded();
        gotoMap(1); // the map plays its music
        Object music = ((Object[]) h.get("SoundPlayer.players"))[0];
        assertEquals(javax.microedition.media.Player.STARTED, invoke(music, "getState"));
    }

    @Test
    public void rightSoftLeavesMusicOffAndMenuCursorWraps() {
        toMenu(SOFT_RIGHT);
        assertFalse((Boolean) h.get("SoundPlayer.soundOn"));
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
}
