/*
 * Drives the Play menu, the slot screens and the sim editor by pressing keys on a started phone,
 * then checks the shared GameState after each press. Each test starts from a reset phone at the
 * main menu and stops it afterwards. Helpers press keys in order, mark profile slots occupied
 * under the game lock, read the menu's entry ids, load the saved record into a store of its own,
 * and scan the 240x320 frame for a palette colour. A test that restarts the phone must reassign
 * game and reread its sims, because the old objects stay behind.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimTest {

    Phone phone;

    GameState game;

    @Before
    public void setUp() throws Exception {
        // Reset comes before start, so each test begins from the reset state and not from what an
        // earlier test left.
        Phone.reset();
        phone = Phone.start();
        // game is cached from this phone; any test that restarts the phone has to assign it again.
        game = phone.game;
        phone.toMainMenu();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    void press(int... codes) throws Exception {
        for (int code : codes) {
            phone.press(code);
        }
    }

    /**
     * Presses a key that leaves for the world and waits until the world has taken its entry code:
     * only a new game (code 0) gives the quest, continuing (code 1) loads or starts without it.
     */
    boolean enterWorldWithNewGame(int code) throws Exception {
        phone.press(code);
        // A world entry is finished only when state is 2 and no nextState is pending (-1), so the
        // quest is read after that.
        phone.await(() -> game.state == 2 && game.nextState == -1, 5000);
        return game.quests[0].active;
    }

    int[] entries() {
        // menuEntries holds boxed Integers; they are unboxed into text ids in display order.
        int[] ids = new int[game.screen.menuEntries.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) game.screen.menuEntries.elementAt(i)).intValue();
        }
        return ids;
    }

    void occupy(int slot) {
        // Written under the game lock, the same lock the other test writes take while the phone
        // runs.
        synchronized (game) {
            game.profile.sims[slot].occupied = true;
        }
    }

    // The record as saved, read by a store of its own.
    SettingsStore saved() {
        // A fresh GameState on the same midlet makes load read the stored record, not the live
        // profile.
        SettingsStore store = new SettingsStore(new GameState(phone.midlet));
        store.load();
        return store;
    }

    boolean shows(int paletteId) {
        int[] rgb = new int[240 * 320];
        // The buffer is one full 240x320 frame with scanlength 240.
        phone.frame().getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, and the test passes on any pixel equal to the
            // palette's first colour.
            if ((rgb[i] & 0xFFFFFF) == game.palette(paletteId)[0]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playMenuContinuesConfirmsNewGameManagesAndListsMiniGames() throws Exception {
        synchronized (game) {
            game.profile.saveName = "x";
        }
        occupy(2);
        press(Phone.FIRE);
        assertArrayEquals(new int[] {36, 35, 37, 38}, game.screen.menuItems);
        press(Phone.DOWN, Phone.FIRE);
        assertEquals(39, game.screen.menuItems[0]);
        press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        // Confirming a new game empties saveName, and the slot screen then lists four actions.
        assertEquals("", game.profile.saveName);
        assertArrayEquals(new int[] {108, 107, 109, 110}, entries());
        press(Phone.RIGHT_SOFT);
        // With saveName empty, the Play menu no longer offers item 36.
        assertArrayEquals(new int[] {35, 37, 38}, game.screen.menuItems);
        press(Phone.FIRE);
        assertArrayEquals(new int[] {109, 110}, entries());
        press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(14, game.screen.screenId);
        assertArrayEquals(new int[] {30, 31, 32, 33, 34}, game.screen.menuItems);
        synchronized (game) {
            game.profile.saveName = "x";
        }
        press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertArrayEquals(new int[] {108, 109, 110}, entries());
        press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
        // Continuing with slot 2 occupied gives no quest, and slot 2's sim becomes the player.
        assertFalse(enterWorldWithNewGame(Phone.FIRE));
        assertSame(game.profile.sims[2], game.player);
    }

    @Test
    public void newGamePutsARandomSimInTheFirstFreeSlotAndStartsTheWorld() throws Exception {
        // Slot 0 is taken, so the new sim must land in slot 1, which the saved record also shows.
        occupy(0);
        press(Phone.FIRE, Phone.FIRE, Phone.DOWN);
        assertTrue(enterWorldWithNewGame(Phone.FIRE));
        assertSame(game.profile.sims[1], game.player);
        assertTrue(game.player.occupied);
        assertEquals(game.texts[43], game.player.label);
        assertTrue(saved().sims[1].occupied);
    }

    @Test
    public void editorMakesANamedSimThatOutlivesARestartAndIsDeleted() throws Exception {
        press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(6, game.screen.mode);
        Actor sim = game.profile.sims[0];
        press(Phone.RIGHT, Phone.FIRE);
        assertTrue(sim.female);
        // Palette 68's colour is on screen; one RIGHT later palette 69's colour replaces it.
        assertTrue(shows(68));
        press(Phone.RIGHT);
        assertTrue(shows(69));
        assertFalse(shows(68));
        press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT);
        assertEquals(4, sim.pose);
        press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(11, game.screen.menuId);
        // The 1100 ms sleeps let a pending keypad letter settle before the next press; the
        // sequence must read "bdk".
        press('2', '2');
        Thread.sleep(1100);
        press('3', '5', '5');
        assertEquals("bdk", game.screen.nameText);
        press(Phone.LEFT, '4', -8);
        Thread.sleep(1100);
        assertEquals("bd_", game.screen.nameText);
        press(Phone.FIRE);
        assertEquals(7, game.screen.mode);
        // The restart proves the sim's name, costume and pose were saved; sim is reread from the
        // new game.
        phone.stop();
        phone = Phone.start();
        game = phone.game;
        sim = game.profile.sims[0];
        assertTrue(sim.occupied && sim.female);
        assertEquals("bd", sim.label);
        assertEquals(1, sim.costume);
        assertEquals(4, sim.pose);
        phone.toMainMenu();
        press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Opening the occupied slot loads its sim; DOWN, FIRE, FIRE then deletes it, in memory and
        // in the saved record.
        assertTrue(sim.loaded);
        press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertFalse(sim.occupied);
        assertFalse(saved().sims[0].occupied);
    }

    @Test
    public void editorNamesAnEmptyNameAndBackRestoresOrDiscards() throws Exception {
        press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Twelve FIREs in all pass the name step with nothing typed, so the sim takes the default
        // text 43.
        for (int i = 0; i < 11; i++) {
            press(Phone.FIRE);
        }
        press(Phone.FIRE);
        Actor sim = game.profile.sims[0];
        assertEquals(game.texts[43], sim.label);
        press(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue(sim.female);
        assertEquals(1, sim.costume);
        // Backing out three times returns to mode 7 and restores the saved sex and costume, while
        // the slot stays occupied.
        press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, game.screen.mode);
        assertFalse(sim.female);
        assertEquals(0, sim.costume);
        assertTrue(sim.occupied);
        // A second sim started in slot 1 and backed out of at once leaves that slot free.
        press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(7, game.screen.mode);
        assertFalse(game.profile.sims[1].occupied);
    }
}
