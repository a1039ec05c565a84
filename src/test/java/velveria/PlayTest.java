/*
 * Plays the game end to end through Phone. Before each test a fresh MIDlet starts. The test
 * reaches the main menu with toMenu or play with newGame, then taps or holds the device's keys and
 * asserts on the canvas's fields, read by reflection. enterScene puts the player straight onto a
 * chosen scene and tile, so no test has to walk there. After each test the loop is stopped and the
 * shared in-memory records are deleted, so a save made in one test never reaches the next.
 */
package velveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing the game offers, played through MicroEmulator with the device's keys.
 * The places named are those of the world described in the README.
 */
public class PlayTest {

    /**
     * Reassigned in the middle of starSavesAndTheMenuLoadsItAfterTheNextStart, so stop acts on
     * whichever instance is current.
     */
    private Phone p;

    @Before
    public void start() throws Exception {
        p = Phone.start();
    }

    @After
    public void stop() throws Exception {
        // Phone.stop only acts while this MIDlet is still the current one, so it does nothing
        // after a test has already ended the game or stopped it itself.
        p.stop();
        // Runs after stop, so mainMenuSkipsTheGreyLoadEntryWithoutASave and the other menu tests
        // always start without a save.
        Phone.RECORDS.deleteStores();
    }

    private String text(int i) {
        // Tests compare dialogText with an entry of dialogTexts by index, not with literal
        // strings.
        return ((String[]) p.get("dialogTexts"))[i];
    }

    private int under() {
        // The entry just below stackTop in stateStack. For example, while the intro text (state
        // 13) is shown over play it reads 6.
        return p.at("stateStack", p.num("stackTop") - 1);
    }

    private short flag(int i) {
        return ((short[]) p.get("flagValues"))[i];
    }

    private Object current() {
        // The displayable MicroEmulator shows now, used to tell the game canvas from the trial
        // prompt form.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    @Test
    public void startShowsTheSplashesAndTitleThenLoadsIntoTheMainMenu() throws Exception {
        // The states must appear in this order. waitFor polls every 20 ms, so a state that flashes
        // past between polls would time out after 30 seconds.
        p.waitFor(() -> p.num("state") == 2, "the second splash");
        p.waitFor(() -> p.num("state") == 3, "the third splash");
        p.waitFor(() -> p.num("state") == 4 && p.get("titleImage") != null, "the title and its image");
        for (Object sound : (Object[]) p.get("sounds")) {
            assertNotNull("every sound loads", sound);
        }
        p.toMenu();
        // Checked only after toMenu has waited for loading to end, so the counts are final.
        assertEquals(83, p.num("spriteTotal"));
        assertEquals(198, p.num("tileCount"));
        assertEquals(0, p.num("menuCursor"));
    }

    @Test
    public void mainMenuSkipsTheGreyLoadEntryWithoutASave() throws Exception {
        p.toMenu();
        // With no save, DOWN from entry 0 skips entry 1 and lands on 2. UP from 0 wraps to the
        // last entry, 5.
        p.tap("DOWN");
        assertEquals(2, p.num("menuCursor"));
        p.tap("UP");
        assertEquals(0, p.num("menuCursor"));
        p.tap("UP");
        assertEquals(5, p.num("menuCursor"));
    }

    @Test
    public void newGameShowsTheIntroOverPlayWithFullEnergy() throws Exception {
        p.toMenu();
        // Held rather than tapped: the key stays down until the state actually changes.
        p.hold("5", () -> p.num("state") == 13, "the intro text");
        assertEquals(text(6), p.get("dialogText"));
        assertEquals(6, under());
        // New games start with energy 16, which RulesTest shows is also the cap, at tile 4,4
        // facing 5.
        assertEquals(16, p.num("energy"));
        assertEquals("4,4 5", p.player());
        p.hold("SOFT1", () -> p.num("state") == 6, "play");
    }

    @Test
    public void walkingTurnsFirstThenStepsAndStopsAtWallsHeightsAndTheEdge() throws Exception {
        p.newGame();
        // The first DOWN only turns the player from facing 5 to 6. The second one steps, and in
        // this layout DOWN raises x (4,4 to 5,4).
        p.tap("DOWN");
        p.idle();
        assertEquals("4,4 6", p.player());
        p.tap("DOWN");
        p.idle();
        assertEquals("5,4 6", p.player());
        // Each refusal case is checked the same way: go turns and then tries to step, so an
        // unchanged tile with the new facing means the step was refused.
        p.enterScene(0, 2, 2);
        p.go("RIGHT");
        assertEquals("wall", "2,2 4", p.player());
        p.enterScene(0, 7, 3);
        p.go("RIGHT");
        assertEquals("three levels up", "7,3 4", p.player());
        p.enterScene(0, 0, 5);
        p.go("UP");
        assertEquals("map edge", "0,5 5", p.player());
        p.enterScene(0, 5, 3);
        p.go("RIGHT");
        // RIGHT lowers y (5,3 to 5,2), and a tile one level up is walked onto without jumping.
        assertEquals("one level up is a step", "5,2 4", p.player());
    }

    @Test
    public void jumpClimbsALedgeAndLeapsAPit() throws Exception {
        p.newGame();
        p.enterScene(0, 6, 3);
        p.go("RIGHT");
        assertEquals("6,3 4", p.player());
        // Key 2 jumps. From 6,3 facing RIGHT it lands on the ledge at 6,2, and the player's rank
        // becomes 3 there.
        p.tap("2");
        p.idle();
        assertEquals("6,2 4", p.player());
        assertEquals(3, p.at("rank", 0));
        p.enterScene(0, 4, 8);
        p.face("RIGHT");
        p.tap("2");
        p.idle();
        // A jump over the pit moves two tiles (4,8 to 4,6), and energy stays at 16 because the pit
        // is never touched.
        assertEquals("over the pit at 4,7", "4,6 4", p.player());
        assertEquals(16, p.num("energy"));
    }

    @Test
    public void fivePushesABoxOneTileAndIntoAPit() throws Exception {
        p.newGame();
        p.enterScene(0, 2, 6);
        p.face("RIGHT");
        p.tap("5");
        // Slots are looked up by sprite id on every read, because which slot holds a sprite
        // depends on the scene that was loaded.
        p.waitFor(() -> p.at("tileYs", p.slot(5)) == 4, "the box moves to 2,4");
        assertEquals(2, p.at("tileXs", p.slot(5)));
        p.enterScene(0, 2, 7);
        p.face("DOWN");
        p.tap("5");
        // The slot is taken before the fall. DOWN raises x, so the box ahead is pushed into the
        // pit at 4,7. Once it falls, its activeFlags entry turns false but its tile coordinates
        // stay at 4,7.
        int box = p.slot(6);
        p.waitFor(() -> !((boolean[]) p.get("activeFlags"))[box], "the box falls into the pit");
        assertEquals("4,7", p.at("tileXs", box) + "," + p.at("tileYs", box));
    }

    @Test
    public void leverTogglesItsLinksWithTheCameraAndAPlateTogglesOnPressure() throws Exception {
        p.newGame();
        p.enterScene(1, 6, 7);
        p.go("RIGHT");
        assertEquals("raised blocker", "6,7 4", p.player());
        Object[] sounds = (Object[]) p.get("sounds");
        sounds[5] = null; // the lever's and the gate's sounds failed to load, as without a sound device
        sounds[6] = null;
        p.enterScene(1, 2, 4);
        // Key 5 at the lever starts the camera (state 10). Once play resumes, the facing of every
        // linked sprite, ids 25 to 33, is checked.
        p.tap("5");
        p.waitFor(() -> p.num("state") == 10, "the camera visits");
        p.waitFor(() -> p.num("state") == 6, "play again");
        assertEquals(5, p.facingOf(25));
        assertEquals("gate open", 5, p.facingOf(26));
        assertEquals("spikes off", 8, p.facingOf(27));
        assertEquals("trap off", 8, p.facingOf(28));
        assertEquals("bridge shown", 0, p.facingOf(29));
        assertEquals(2, p.facingOf(30));
        assertEquals(2, p.facingOf(31));
        // Polled, because the block sinks over several frames rather than at once.
        p.waitFor(() -> p.facingOf(32) == 2, "the raised block sinks");
        assertEquals("blocker lowered", 1, p.facingOf(33));
        p.enterScene(1, 6, 4);
        // From 6,4, DOWN reaches 7,4 on the bridge the lever showed. Six frames later energy is
        // still full.
        p.go("DOWN");
        assertEquals("on the bridge", "7,4 6", p.player());
        p.frames(6);
        assertEquals(16, p.num("energy"));
        p.enterScene(4, 1, 6);
        p.face("DOWN");
        p.tap("5");
        // Pushing the ice onto the plate lowers the plate's blocker, id 87, without any lever.
        p.waitFor(() -> p.facingOf(86) == 5, "the ice slides onto the plate");
        assertEquals("the plate's blocker lowered", 1, p.facingOf(87));
    }

    @Test
    public void pickupsAddEnergyAndScoreAndHeldItemsGoIntoTheirHolders() throws Exception {
        p.newGame();
        // Energy is set to 10 so that the pickup's 3 shows (10 to 13) instead of being cut off at
        // the cap of 16.
        p.set("energy", Integer.valueOf(10));
        p.enterScene(0, 6, 5);
        p.go("RIGHT");
        assertEquals(13, p.num("energy"));
        assertEquals(1, flag(9));
        p.enterScene(4, 8, 9);
        p.go("RIGHT");
        assertEquals(20, p.num("score"));
        p.enterScene(2, 5, 6);
        p.face("RIGHT");
        p.tap("5");
        // A holder without its item opens text 1 (state 13) at once. idle then waits for play
        // (state 6) before the test goes on.
        assertEquals("holder without its item", 13, p.num("state"));
        assertEquals(text(1), p.get("dialogText"));
        p.idle();
        p.enterScene(2, 2, 3);
        p.go("RIGHT");
        // Picking the item up sets its flag to 2. Placing it in the holder sets that flag back to
        // 1 and flag 45 to 1, and the camera shows the linked gate.
        assertEquals("carried in the first HUD slot", 2, flag(1));
        p.enterScene(2, 3, 6);
        p.face("RIGHT");
        p.tap("5");
        p.waitFor(() -> p.num("state") == 10, "the linked gate is shown");
        p.idle();
        assertEquals(1, flag(1));
        assertEquals(1, flag(45));
        assertEquals(1, p.facingOf(48));
        assertEquals(5, p.facingOf(51));
    }

    @Test
    public void hazardsCostEnergyAndAPitEndsTheGameBackToTheMenu() throws Exception {
        p.newGame();
        p.enterScene(3, 3, 1);
        p.go("UP");
        // Only a loss is asserted, not its size. UP lowers x, so from 3,1 the step leads onto the
        // hazard at 2,1.
        assertTrue("fixed hazard at 2,1", p.num("energy") < 16);
        p.enterScene(0, 4, 6);
        p.face("LEFT");
        // In this layout LEFT raises y, so from 4,6 the player steps into the pit at 4,7. That
        // leads to game over (state 11) with energy 0 and facing 16.
        p.tap("LEFT");
        p.waitFor(() -> p.num("state") == 11, "game over");
        assertEquals(0, p.num("energy"));
        assertEquals(16, p.at("facing", 0));
        p.hold("SOFT2", () -> p.num("state") == 5, "the main menu");
    }

    @Test
    public void anExitTileLeadsIntoTheNeighbouringSceneAndBack() throws Exception {
        p.newGame();
        p.enterScene(0, 8, 4);
        // From 8,4, DOWN reaches the exit tile 9,4. DOWN again loads scene 1 with the player at
        // 0,4. selectedSprite holds the current scene number here.
        p.go("DOWN");
        assertEquals("9,4 6", p.player());
        p.tap("DOWN");
        p.idle();
        assertEquals(1, p.num("selectedSprite"));
        assertEquals("0,4 6", p.player());
        p.face("UP");
        // UP at 0,4 leads back to scene 0, onto the exit tile 9,4, still facing 5.
        p.tap("UP");
        p.idle();
        assertEquals(0, p.num("selectedSprite"));
        assertEquals("9,4 5", p.player());
    }

    @Test
    public void overviewMapZoomsScrollsAndCloses() throws Exception {
        p.newGame();
        // POUND opens the map (state 9) and marks scene 0 as seen, showing its two exit markers.
        // SOFT1 sets the zoom to 2, holding RIGHT raises scrollY, and POUND closes the map again.
        p.tap("POUND");
        assertEquals(9, p.num("state"));
        assertEquals(1, ((byte[]) p.get("seenFlags"))[0]);
        assertEquals("scene 0's two exits", 2, p.num("markerCount"));
        p.tap("SOFT1");
        assertEquals(2, p.num("mapZoom"));
        int y = p.num("scrollY");
        p.hold("RIGHT", () -> p.num("scrollY") > y, "the map scrolls");
        p.tap("POUND");
        assertEquals(6, p.num("state"));
    }

    @Test
    public void starSavesAndTheMenuLoadsItAfterTheNextStart() throws Exception {
        // Sound is turned off and the key layout switched before play starts, so that after the
        // restart both settings can be checked as read back from the records.
        p.toMenu();
        p.tap("DOWN");
        p.hold("5", () -> p.num("state") == 18, "the options");
        p.tap("DOWN");
        p.hold("SOFT1", () -> p.num("state") == 5, "sound off");
        p.hold("5", () -> p.num("state") == 18, "the options");
        p.tap("DOWN");
        p.hold("SOFT1", () -> p.num("state") == 13, "the layout text");
        p.hold("SOFT1", () -> p.num("state") == 5, "back in the menu");
        p.newGame();
        p.enterScene(0, 2, 6);
        // Two pushes move the box from 2,5 to 2,4 and then onto the plate at 2,3, which opens gate
        // id 8. y copies boxY because a lambda may only capture an effectively final variable.
        for (int boxY = 4; boxY > 2; boxY--) {
            p.tap("UP"); // turns, then steps toward y-1 in this layout
            p.idle();
            p.tap("5");
            int y = boxY;
            p.waitFor(() -> p.at("tileYs", p.slot(5)) == y, "the box on 2," + y);
            p.idle();
        }
        assertEquals("gate open", 5, p.facingOf(8));
        p.enterScene(1, 3, 3);
        p.tap("LEFT"); // turns back to facing 5 in this layout
        p.idle();
        // These values are set directly, so that after loading they can only have come from the
        // save that ASTERISK writes. The save shows text 0.
        p.set("energy", Integer.valueOf(9));
        p.set("score", Integer.valueOf(40));
        p.set("mapZoom", Byte.valueOf((byte) 3));
        p.tap("ASTERISK");
        assertEquals(13, p.num("state"));
        assertEquals(text(0), p.get("dialogText"));
        // Stopped here without deleting stores; @After does that only later, so the save survives
        // into the second start.
        p.stop();

        // soundOn and keysSwitched are read before the menu appears, so they can be checked right
        // after start.
        p = Phone.start();
        assertFalse("sound setting kept", (Boolean) p.get("soundOn"));
        assertTrue("key layout kept", (Boolean) p.get("keysSwitched"));
        p.toMenu();
        // With a save, DOWN from 0 stops on entry 1, the load entry.
        p.tap("DOWN");
        assertEquals(1, p.num("menuCursor"));
        p.hold("5", () -> p.num("state") == 6, "the saved game");
        assertEquals(1, p.num("selectedSprite"));
        assertEquals("3,3 5", p.player());
        assertEquals(9, p.num("energy"));
        assertEquals(40, p.num("score"));
        assertEquals(3, p.num("mapZoom"));
        // The marker count and scene 1's seen flag come from the save, since scene 1 was visited
        // only through enterScene.
        assertEquals(4, p.num("markerCount"));
        assertEquals(1, ((byte[]) p.get("seenFlags"))[1]);
        // Reloading scene 0 shows the saved world state: the box is still on the plate and the
        // gate is still open.
        p.enterScene(0, 4, 4);
        assertEquals("the box stays on the plate", "2,3", p.at("tileXs", p.slot(5)) + "," + p.at("tileYs", p.slot(5)));
        assertEquals("gate open", 5, p.facingOf(8));
    }

    @Test
    public void optionsTurnSoundOffAndSwitchTheKeyLayout() throws Exception {
        p.toMenu();
        p.tap("DOWN");
        p.hold("5", () -> p.num("state") == 18, "the options");
        assertEquals(0, p.num("menuCursor"));
        // The title music, sounds[0], is still playing when the options open.
        assertEquals("title music plays", Player.STARTED, ((Player) ((Object[]) p.get("sounds"))[0]).getState());
        ((Object[]) p.get("sounds"))[6] = null; // failed to load, as without a sound device
        p.tap("DOWN");
        p.hold("SOFT1", () -> p.num("state") == 5, "back in the menu");
        assertFalse((Boolean) p.get("soundOn"));
        // A sound that is null counts as silent.
        for (Object sound : (Object[]) p.get("sounds")) {
            assertTrue(sound == null || ((Player) sound).getState() != Player.STARTED);
        }
        // Back in the menu, the cursor is still on the options entry, 2.
        assertEquals(2, p.num("menuCursor"));
        p.hold("5", () -> p.num("state") == 18, "the options");
        p.tap("DOWN");
        p.hold("SOFT1", () -> p.num("state") == 13, "the layout text");
        assertTrue((Boolean) p.get("keysSwitched"));
        assertEquals(text(8), p.get("dialogText"));
        p.hold("SOFT1", () -> p.num("state") == 5, "back in the menu");
        p.newGame();
        // In the switched layout UP means facing 4, so from the start facing 5 it only turns.
        p.tap("UP");
        p.idle();
        assertEquals("UP turns toward y-1 in this layout", "4,4 4", p.player());
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        p.toMenu();
        // Two DOWN presses skip the greyed load entry: 0 to 2 to 3, which is help.
        p.tap("DOWN");
        p.tap("DOWN");
        p.hold("5", () -> p.num("state") == 13, "help");
        assertEquals(text(2), p.get("dialogText"));
        int top = p.num("dialogY");
        // DOWN scrolls the text up, so dialogY decreases. UP brings it back exactly to the top.
        p.tap("DOWN");
        p.frames(3);
        assertTrue("scrolled", p.num("dialogY") < top);
        p.tap("UP");
        p.frames(3);
        assertEquals(top, p.num("dialogY"));
        p.hold("SOFT1", () -> p.num("state") == 5, "the menu");
        // The cursor stays on help after SOFT1 closes it, so one DOWN reaches about.
        p.tap("DOWN");
        p.hold("5", () -> p.num("state") == 13, "about");
        assertEquals(text(3), p.get("dialogText"));
    }

    @Test
    public void pauseMenuEntriesWorkAndItsLastReturnsToTheMainMenu() throws Exception {
        p.newGame();
        // SOFT1 opens the pause menu (state 14) and SOFT2 closes it. Inside the menu, DOWN moves
        // through the entries (map, save, options, help, about, main menu) and SOFT1 chooses one.
        p.tap("SOFT1");
        assertEquals(14, p.num("state"));
        p.tap("SOFT2");
        assertEquals(6, p.num("state"));
        p.tap("SOFT1");
        p.tap("SOFT1");
        assertEquals("map", 9, p.num("state"));
        // POUND closes the map and returns to the pause menu with the cursor still on the map
        // entry, so one DOWN reaches save.
        p.tap("POUND");
        p.tap("DOWN");
        p.tap("SOFT1");
        assertEquals("saved", text(0), p.get("dialogText"));
        p.waitFor(() -> p.num("state") == 14, "the pause menu");
        assertTrue((Boolean) p.get("recordExists"));
        p.tap("DOWN");
        p.tap("SOFT1");
        assertEquals("options", 18, p.num("state"));
        p.tap("SOFT2");
        p.tap("DOWN");
        p.tap("SOFT1");
        assertEquals("help", text(2), p.get("dialogText"));
        p.hold("SOFT1", () -> p.num("state") == 14, "the pause menu");
        p.tap("DOWN");
        p.tap("SOFT1");
        assertEquals("about", text(3), p.get("dialogText"));
        p.hold("SOFT1", () -> p.num("state") == 14, "the pause menu");
        p.tap("DOWN");
        p.tap("SOFT1");
        assertEquals(5, p.num("state"));
    }

    @Test
    public void theFinalItemShowsTheEndingTextsThenTheMainMenu() throws Exception {
        p.newGame();
        // Holding RIGHT from 7,3 reaches the final item. The ending text 5 is shown over state 15
        // and flag 4 becomes 2, then SOFT1 twice leads through text 4 to the main menu.
        p.enterScene(5, 7, 3);
        p.face("RIGHT");
        p.hold("RIGHT", () -> p.num("state") == 13, "the ending text");
        assertEquals(text(5), p.get("dialogText"));
        assertEquals(15, under());
        assertEquals(2, flag(4));
        p.hold("SOFT1", () -> text(4).equals(p.get("dialogText")), "the last text");
        p.hold("SOFT1", () -> p.num("state") == 5, "the main menu");
    }

    @Test
    public void theTrialPromptStopsTheWayOutOfSceneFiveAndOkReturnsToPlay() throws Exception {
        p.newGame();
        p.enterScene(5, 4, 1);
        p.go("RIGHT");
        assertEquals("4,0 4", p.player());
        // At 4,0 another RIGHT leads off the scene. With no billing record the game shows the
        // prompt form (state 19), and SOFT2 returns to the canvas on the same scene and tile.
        p.tap("RIGHT");
        assertEquals(19, p.num("state"));
        assertEquals("velveria.PromptForm", current().getClass().getName());
        p.tap("SOFT2");
        assertEquals(p.canvas, current());
        assertEquals(6, p.num("state"));
        assertEquals(5, p.num("selectedSprite"));
        assertEquals("4,0 4", p.player());
    }

    @Test
    public void theMenusLastEntryEndsTheGame() throws Exception {
        p.toMenu();
        // UP from entry 0 wraps to the last entry, exit. Only press is used here: tap ends with
        // frames(1), which would wait for a frame the stopped loop never draws.
        p.tap("UP");
        p.press("5");
        // exitApp clears instance only after notifyDestroyed has let the MIDlet go.
        p.waitFor(() -> p.midlet != MIDletBridge.getCurrentMIDlet() && Phone.field(p.midlet, "instance") == null, "the MIDlet ends");
        p.release("5");
        // Once exit is chosen, running is false, the MIDlet's instance field is cleared, and
        // MicroEmulator no longer holds the old MIDlet as current.
        assertFalse((Boolean) p.get("running"));
        assertNull(Phone.field(p.midlet, "instance"));
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
