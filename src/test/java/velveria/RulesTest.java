/*
 * Tests the game's own rule methods directly, in one game started once for the whole class. Each
 * call goes through Phone.call or a block synchronized on the canvas, so no frame runs between
 * placing sprites and asking a rule. Because the game is shared and JUnit does not fix test order,
 * each test restores what it changes: energy, hurt, the key layout, the state, sound and the
 * records.
 */
package velveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called in one running game between its frames. Places are those
 * of the world described in the README.
 */
public class RulesTest {

    /**
     * Static because one running game serves every test in the class.
     */
    private static Phone p;

    @BeforeClass
    public static void play() throws Exception {
        p = Phone.start();
        p.newGame();
    }

    @AfterClass
    public static void end() throws Exception {
        p.stop();
        Phone.RECORDS.deleteStores();
    }

    private static int num(Object o) {
        // Rule methods return different boxed number types, so every result is read as a Number
        // and unwrapped to an int.
        return ((Number) o).intValue();
    }

    /** Puts a sprite on a tile and gives it the rank it has there. */
    private static void place(int slot, int x, int y) throws Exception {
        // updateRank gets the same tile right after the move. Its last argument is TRUE here;
        // ranksStackOnEnemiesAndOnRaisedSwitches passes FALSE to read the rank from below a raised
        // switch.
        p.call("setSpritePosition", (byte) slot, (byte) x, (byte) y);
        p.call("updateRank", (byte) slot, (byte) x, (byte) y, Boolean.TRUE);
    }

    private static int cost(int slot, int x, int y, boolean jump) throws Exception {
        // Arguments are cast to byte because Method.invoke unboxes and widens but never narrows,
        // so an Integer passed to a byte parameter would fail.
        return num(p.call("computeMoveCost", (byte) slot, (byte) x, (byte) y, Boolean.valueOf(jump)));
    }

    private static int jumpFrom(int x, int y, int facing) throws Exception {
        // The lock is reentrant, so holding it across place and chooseJump keeps any frame from
        // moving the player between the two calls.
        synchronized (p.canvas) {
            place(0, x, y);
            return num(p.call("chooseJump", (byte) facing));
        }
    }

    private static int pushFrom(int x, int y, int facing, int box, int boxX, int boxY) throws Exception {
        synchronized (p.canvas) {
            place(box, boxX, boxY);
            place(0, x, y);
            int result = num(p.call("choosePush", (byte) facing));
            // Resets the box to frame set 4 after each choice, so a frame set changed by
            // choosePush does not carry into the next case.
            p.call("setSpriteFrameSet", (byte) box, (byte) 4);
            return result;
        }
    }

    @Test
    public void moveCostBlocksWallsTheEdgeAndTilesTooHigh() throws Exception {
        p.enterScene(0, 6, 3);
        synchronized (p.canvas) {
            // Costs are relative to the player's level: -1 for the same level, 0 for a step, 1 for
            // a ledge that needs a jump, 2 for a tile too high, and 127 for a blocked tile. An
            // exit tile costs 0 even at the edge of the map.
            assertEquals("same level", -1, cost(0, 6, 4, false));
            assertEquals("a step", 0, cost(0, 5, 2, false));
            assertEquals("a ledge", 1, cost(0, 6, 2, false));
            assertEquals("too high", 2, cost(0, 7, 2, false));
            assertEquals("wall", 127, cost(0, 1, 1, false));
            assertEquals("off the map", 127, cost(0, -1, 3, false));
            assertEquals("off the map", 127, cost(0, 6, 10, false));
            assertEquals("exit tiles never block the player", 0, cost(0, 9, 4, false));
        }
    }

    @Test
    public void moveCostCountsEnemiesGatesHoldersAndRaisedSwitches() throws Exception {
        p.enterScene(0, 6, 3);
        synchronized (p.canvas) {
            assertEquals("a box is two levels", 1, cost(0, 2, 5, false));
            int gate = p.slot(8);
            assertEquals("closed gate", 127, cost(0, 8, 6, false));
            // The gate is toggled back so the later tests that reuse scene 0 find it closed.
            p.call("toggleSprite", (byte) gate);
            assertEquals("open gate", -1, cost(0, 8, 6, false));
            p.call("toggleSprite", (byte) gate);
        }
        p.enterScene(1, 6, 7);
        synchronized (p.canvas) {
            assertEquals("raised switch when walking", 127, cost(0, 6, 6, false));
            // The jump argument alone turns a raised switch from blocked (127) into a ledge (1).
            assertEquals("raised switch when jumping", 1, cost(0, 6, 6, true));
        }
        p.enterScene(2, 3, 6);
        // Outside the block: a single call already takes the lock itself.
        assertEquals("an item holder", 127, cost(0, 3, 5, false));
    }

    @Test
    public void jumpIsShortOntoHigherTilesLongOverLowerOnesAndNoneWhenTooHigh() throws Exception {
        p.enterScene(0, 6, 3);
        // chooseJump's codes are compared as returned: 17 for the short jump onto a higher tile,
        // 21 for the long jump over a lower one (4,8 to 4,6 in PlayTest), and 4 or 5 when no jump
        // is possible.
        assertEquals("onto a ledge", 17, jumpFrom(6, 3, 4));
        assertEquals("lower first, higher behind", 17, jumpFrom(6, 4, 4));
        assertEquals("over the pit", 21, jumpFrom(4, 8, 4));
        assertEquals("too high", 4, jumpFrom(7, 3, 4));
        assertEquals("off the map", 5, jumpFrom(0, 5, 5));
    }

    @Test
    public void pushMovesABoxAtThePlayersLevelOntoAFreeTileOnly() throws Exception {
        p.enterScene(0, 6, 3);
        int box = p.slot(5);
        // choosePush returns 8 when the box moves, 10 when it drops into a pit, and 4 when the
        // push is refused, whether a wall lies behind the box or the player stands a level higher.
        assertEquals(8, pushFrom(2, 6, 4, box, 2, 5));
        assertEquals("into a pit", 10, pushFrom(2, 7, 6, box, 3, 7));
        assertEquals("a wall behind", 4, pushFrom(1, 3, 4, box, 1, 2));
        assertEquals("the player a level higher", 4, pushFrom(5, 2, 4, box, 5, 1));
    }

    @Test
    public void ranksStackOnEnemiesAndOnRaisedSwitches() throws Exception {
        p.enterScene(0, 6, 3);
        synchronized (p.canvas) {
            // Standing on the box gives rank 3 and raises the player by 18 in stackRaise. Stepping
            // off to a plain tile resets them to rank 1 and 0.
            place(p.slot(5), 3, 3);
            place(0, 3, 3);
            assertEquals("on a box", 3, p.at("rank", 0));
            assertEquals(18, p.at("stackRaise", 0));
            place(0, 4, 3);
            assertEquals(1, p.at("rank", 0));
            assertEquals(0, p.at("stackRaise", 0));
        }
        p.enterScene(1, 6, 7);
        synchronized (p.canvas) {
            int blocker = p.slot(33);
            place(0, 6, 6);
            assertEquals("on top of the raised switch", 3, p.at("rank", 0));
            // On top of the raised switch, blockerUnder holds the blocker's slot. With lastRank
            // cleared and FALSE passed, it holds the negated slot instead, with rank 1. The player
            // then goes back to 6,7.
            assertEquals(blocker, p.at("blockerUnder", 0));
            Array.setByte(p.get("lastRank"), 0, (byte) 0);
            p.call("updateRank", (byte) 0, (byte) 6, (byte) 6, Boolean.FALSE);
            assertEquals("below its top", -blocker, p.at("blockerUnder", 0));
            assertEquals(1, p.at("rank", 0));
            place(0, 6, 7);
        }
    }

    @Test
    public void energyStaysWithinItsRangeAndALossWhileHurtIsIgnored() throws Exception {
        synchronized (p.canvas) {
            // 15 + 6 is cut off at 16. Of two -1 calls in a row only the first counts, because the
            // first one sets hurt; clearing hurt lets -20 through, and energy stops at 0.
            p.set("energy", Integer.valueOf(15));
            p.call("adjustEnergy", Integer.valueOf(6));
            assertEquals(16, p.num("energy"));
            p.set("hurt", Boolean.FALSE);
            p.call("adjustEnergy", Integer.valueOf(-1));
            p.call("adjustEnergy", Integer.valueOf(-1));
            assertEquals(15, p.num("energy"));
            p.set("hurt", Boolean.FALSE);
            p.call("adjustEnergy", Integer.valueOf(-20));
            assertEquals(0, p.num("energy"));
            p.set("hurt", Boolean.FALSE);
            p.set("energy", Integer.valueOf(16));
        }
    }

    @Test
    public void keysMapToActionsAndTheSwitchedLayoutRotatesDirectionsInPlayOnly() throws Exception {
        // Three index-aligned tables: a key code, its action in the normal layout, and its action
        // in the switched layout. Only the first eight entries differ between the layouts.
        int[] keys = {-1, 49, -2, 57, -3, 55, -4, 51, -5, 53, -6, -7, 42, 35, 50, 48};
        int[] normal = {1, 1, 2, 2, 3, 3, 4, 4, 7, 7, 5, 6, 8, 9, 10, 0};
        int[] switched = {4, 4, 3, 3, 1, 1, 2, 2, 7, 7, 5, 6, 8, 9, 10, 0};
        synchronized (p.canvas) {
            for (int i = 0; i < keys.length; i++) {
                assertEquals("key " + keys[i], normal[i], num(p.call("mapKeyToAction", keys[i])));
            }
            p.set("keysSwitched", Boolean.TRUE);
            for (int i = 0; i < keys.length; i++) {
                assertEquals("switched key " + keys[i], switched[i], num(p.call("mapKeyToAction", keys[i])));
            }
            // In state 5, the menu, the switched layout is ignored and -1 still gives action 1.
            // Play state and the normal layout are restored afterwards.
            p.set("state", Byte.valueOf((byte) 5));
            assertEquals("menus keep the layout", 1, num(p.call("mapKeyToAction", -1)));
            p.set("state", Byte.valueOf((byte) 6));
            p.set("keysSwitched", Boolean.FALSE);
        }
    }

    @Test
    public void aSaveLoadsBackAndLoadingWithoutOneFails() throws Exception {
        p.enterScene(1, 3, 3);
        synchronized (p.canvas) {
            // Stores are deleted first so loadSavedGame has nothing to read. Every value saved is
            // then changed before loading, so each check proves it came from the record;
            // loadSettings reads soundOn from the same save.
            Phone.RECORDS.deleteStores();
            assertFalse("no save yet", (Boolean) p.call("loadSavedGame"));
            p.set("score", Integer.valueOf(60));
            p.set("soundOn", Boolean.FALSE);
            ((short[]) p.get("flagValues"))[200] = 7;
            p.call("saveGame");
            assertTrue((Boolean) p.get("recordExists"));
            p.set("score", Integer.valueOf(0));
            p.set("soundOn", Boolean.TRUE);
            p.set("selectedSprite", Byte.valueOf((byte) 0));
            place(0, 5, 5);
            ((short[]) p.get("flagValues"))[200] = 0;
            ((byte[]) p.get("seenFlags"))[1] = 0;
            assertTrue((Boolean) p.call("loadSavedGame"));
            assertEquals(60, p.num("score"));
            assertFalse((Boolean) p.get("soundOn"));
            assertEquals(1, p.num("selectedSprite"));
            assertEquals("3,3", p.at("tileXs", 0) + "," + p.at("tileYs", 0));
            assertEquals(7, ((short[]) p.get("flagValues"))[200]);
            assertEquals(1, ((byte[]) p.get("seenFlags"))[1]);
            p.set("soundOn", Boolean.TRUE);
            assertTrue((Boolean) p.call("loadSettings"));
            assertFalse("settings come from the save", (Boolean) p.get("soundOn"));
            p.set("soundOn", Boolean.TRUE);
        }
        Phone.RECORDS.deleteStores();
    }

    @Test
    public void aBoughtGameTakesTheTrialExit() throws Exception {
        // A one-byte record in this store makes loadBilling return true. The exit from 4,0 then
        // loads scene 0 at 4,9 instead of showing the prompt. The finally block deletes the store
        // and reloads billing, so later tests see the prompt again.
        RecordStore billing = RecordStore.openRecordStore("iso_wow_billing", true);
        billing.addRecord(new byte[]{1}, 0, 1);
        billing.closeRecordStore();
        try {
            assertTrue((Boolean) p.call("loadBilling"));
            p.enterScene(5, 4, 0);
            p.face("RIGHT");
            p.tap("RIGHT");
            p.idle();
            assertEquals(0, p.num("selectedSprite"));
            assertEquals("4,9", p.at("tileXs", 0) + "," + p.at("tileYs", 0));
        } finally {
            RecordStore.deleteRecordStore("iso_wow_billing");
            p.call("loadBilling");
        }
    }
}
