package actionengine;

import static actionengine.GameHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Issue 8: the three SMS offers, sending through the carrier stand-in, and what a paid message unlocks. */
public class SmsTest extends GameTest {

    private void story() {
        play(0);
        waitLoaded();
    }

    /** Loads map3 as script code 0 does; its load stops at the full-game offer (product 0). */
    private void map3Offer() {
        story();
        enterMap(3);
        h.waitUntil(this::offer);
    }

    /** The shop with no money: buying the first item opens the gold offer (product 2). */
    private void goldOffer() {
        h.tap(SOFT_RIGHT, 2);
        h.tap(DOWN, 2);
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        h.tap(FIRE, 2);
        h.waitUntil(this::offer);
    }

    /** At 1 hp, an enemy's blow as EnemyAi.meleeAttack lands it: death, then the revive offer. */
    private void die() {
        Object p = player();
        setField(p, "hp", 1);
        setField(p, "attackerIndex", ((int[]) field(enemy(0), "info"))[3]);
        h.call("GameScreen.changeAction", p, 3, 0);
        h.waitUntil(this::offer);
    }

    private void backInGame() { h.waitUntil(() -> h.current() == h.get("GameCanvas2.instance")); }

    private int state() { return (Integer) h.get("GameCanvas.state"); }

    /** "mulan5": full game, revive, counter, lv_Pay; null while nothing was saved. */
    private int[] mulan5() throws Exception {
        // Opening with create true makes an empty store when none exists, so "never written" shows
        // as zero records.
        RecordStore rs = RecordStore.openRecordStore("mulan5", true);
        try {
            if (rs.getNumRecords() == 0) return null;
            // Read in the order the game writes record 1: two booleans, then two ints.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            return new int[] {in.readBoolean() ? 1 : 0, in.readBoolean() ? 1 : 0, in.readInt(), in.readInt()};
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void goldOfferWrapsItsTextAndDeclineOrAFailedSendReturnsToTheShop() throws Exception {
        inMap1();
        goldOffer();
        assertEquals(2, h.get("GameCanvas.productType"));
        h.frames(2);
        String[] lines = (String[]) h.get("GameCanvas.lines");
        Font font = (Font) h.get("GameCanvas.font");
        int w = (Integer) h.get("GameCanvas2.screenWidth"), lh = font.getHeight();
        assertTrue(lines.length > 1);
        // Each line plus an 18-pixel margin must fit the screen width.
        for (String l : lines) assertTrue(l, 18 + font.stringWidth(l) <= w);
        assertEquals(((String) h.get("GameCanvas.message")).replace(" ", ""), String.join("", lines).replace(" ", ""));
        // 10 pixels on top and a line height plus 5 per line must stay above the last line-height
        // strip; with lh 12 and 3 lines, 10 + 51 = 61 must be at most height - 12.
        assertTrue("all of it on screen", 10 + lines.length * (lh + 5) <= (Integer) h.get("GameCanvas2.screenHeight") - lh);
        h.tap(DOWN, 2);
        // One DOWN scrolls one line, and UP returns to the top.
        assertEquals(1, h.get("GameCanvas.scrollPos"));
        h.tap(UP, 2);
        assertEquals(0, h.get("GameCanvas.scrollPos"));
        h.tap(SOFT_RIGHT, 2); // "Quay về"
        backInGame();
        h.tap(SOFT_RIGHT, 2); // resumes after the break
        assertEquals(5, h.get("GameScreen.screenMode")); // the buy confirmation again
        // Declining sent nothing.
        assertEquals(0, Connection.sendCount);
        h.tap(FIRE, 2);
        h.waitUntil(this::offer);
        h.tap('5', 2); // accepts; the carrier answers unpaid
        // State 3 is where the send ends when the carrier answers unpaid.
        h.waitUntil(() -> state() == 3);
        h.tap(SOFT_RIGHT, 2);
        backInGame();
        // Unpaid: no money, no change to the save, and nothing written to mulan5.
        assertEquals(0, i(player(), "money"));
        assertEquals(0, saved()[10]);
        assertNull(mulan5());
    }

    @Test
    public void reviveSendFailedLeadsToGameOverThenTheMainMenu() throws Exception {
        inMap1();
        die();
        assertEquals(1, h.get("GameCanvas.productType"));
        h.tap(FIRE, 2); // accepts; unpaid
        h.waitUntil(() -> state() == 3);
        h.tap(SOFT_RIGHT, 2); // "Quay về"
        backInGame();
        assertTrue(i(player(), "hp") <= 0);
        assertNull(mulan5());
        assertEquals(1, h.get("GameCanvas2.state")); // fading to game over
        h.waitUntil(() -> (Integer) field(h.current(), "fadeAlpha") >= 248);
        h.tap(SOFT_LEFT, 2); // "Quay về menu"
        waitScene("MainMenu");
    }

    @Test
    public void fullGameSendShowsSendingThenSendFailUnlocksNothingAndANewGameStillLoads() throws Exception {
        map3Offer();
        int[] before = saved();
        synchronized (Connection.class) { // holds the carrier's answer
            // The wait for state 1 must run inside the block; once the lock is released, the
            // answer moves the state on to 3.
            h.tap(SOFT_LEFT, 2);
            h.waitUntil(() -> state() == 1); // "Đang gửi ,Chờ"
        }
        h.waitUntil(() -> state() == 3); // "send fail"
        assertTrue(offer());
        assertEquals(1, Connection.sendCount);
        assertNull(Connection.lastText);
        assertFalse((Boolean) h.get("GameCanvas2.paused"));
        assertNull(mulan5());
        // A failed send leaves the saved record as it was.
        assertArrayEquals(before, saved());
        h.tap(SOFT_RIGHT, 2);
        waitScene("MainMenu");
        backInGame();
        h.tap(FIRE, 2);
        h.tap(FIRE, 2); // Play, Story
        waitLoaded();
        assertNotNull("the opening cutscene's picture", h.get("GameScreen.cgImage"));
    }

    @Test
    public void paidFullGameUnlocksMap3NowAndAfterARestart() throws Exception {
        // The restart below makes the carrier unpaid again.
        Connection.paying = true;
        map3Offer();
        h.tap(FIRE, 2);
        waitLoaded(); // map3 goes on loading
        // The full-game message goes to this address with this text.
        assertEquals("sms://8776", Connection.lastAddress);
        assertEquals("HMLKICHHOAT", Connection.lastText);
        assertEquals(1, mulan5()[0]);
        h = h.restart(); // unpaid again
        story();
        gotoMap(3); // loads through: no offer
        assertSame(h.get("GameCanvas2.instance"), h.current());
        // After the restart the unlock is read back from mulan5, so no message is sent.
        assertEquals(0, Connection.sendCount);
    }

    @Test
    public void paidReviveRestoresHpSavesAndContinueReturnsToThatMap() throws Exception {
        inMap1();
        Connection.paying = true;
        die();
        h.tap('5', 2);
        backInGame();
        Object p = player();
        assertEquals(i(p, "maxHp"), i(p, "hp"));
        // The revive saves at once: hp at index 1 equals full hp.
        assertEquals(i(p, "hp"), saved()[1]);
        assertEquals(1, saved()[11]); // the map it was bought on
        assertEquals(1, mulan5()[1]); // revive bought
        h.tap(SOFT_RIGHT, 2); // resumes after the break
        h.frames(5);
        assertSame(h.get("GameCanvas2.instance"), h.current()); // alive: no new offer
        assertTrue(i(p, "hp") > 0);
        h = h.restart();
        toMenu(SOFT_RIGHT);
        h.tap(RIGHT, 2); // Continue
        h.tap(FIRE, 2);
        waitLoaded();
        assertEquals("map1", h.get("GameScreen.mapName"));
    }

    @Test
    public void paidGoldAdds100000AndSavesAndTheItemCanThenBeBought() throws Exception {
        inMap1();
        Connection.paying = true;
        goldOffer();
        h.tap(SOFT_LEFT, 2);
        backInGame();
        // Gold adds 100000 and saves it at index 10.
        assertEquals(100000, i(player(), "money"));
        assertEquals(100000, saved()[10]);
        assertNotNull(mulan5());
        h.tap(SOFT_RIGHT, 2); // resumes after the break, on the buy confirmation
        h.tap(FIRE, 2);
        // The first item costs 200 and is now affordable.
        assertEquals(100000 - 200, i(player(), "money"));
    }
}
