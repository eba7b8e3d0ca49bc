/*
 * Starts a new game in the town map and checks walking, area discovery, door warps, quitting with
 * a save and continuing after a restart, journal travel, fishing and mini-game spots, and the
 * in-game wardrobe. newGame reaches the world from the main menu. put stands the player on a cell
 * the way a warp does. cellX and cellY turn the fixed-point mover position into cells. Most checks
 * wait with await or holdUntil, because the phone's own thread moves the player and changes state.
 * Fields the test writes, and readings that must agree with each other, go under the game lock.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TownTest {

    Phone phone;

    GameState game;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Main menu -> Play -> New game row -> the slot screen's "new game" action (text 107). */
    void newGame() throws Exception {
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // The cursor row must be the "new game" action (107) before FIRE, so a changed menu fails
        // here and not somewhere later in the world.
        assertEquals(107, ((Integer) game.screen.menuEntries.elementAt(game.screen.entryIndex)).intValue());
        phone.press(Phone.FIRE);
        phone.await(() -> game.state == 2 && game.nextState == -1, 10000);
    }

    int cellX() {
        // Shifting by 11 divides by 2048, so any x from 61440 to 63487 is cell 30.
        return game.player.mover.x >> 11;
    }

    int cellY() {
        return game.player.mover.y >> 11;
    }

    // Stands the player on a cell, as a warp does, and waits for the frame that takes it.
    void put(int cx, int cy) throws Exception {
        synchronized (game) {
            // cx * 8 + 4 is the target in startSteps' units; for example cell 21 gives 172.
            game.player.mover.startSteps(cx * 8 + 4, cy * 8 + 4, 2, 0);
            // warped is set under the same lock as the steps, so the next frame sees both
            // together.
            game.warped = true;
        }
        phone.await(() -> !game.player.mover.moving, 2000);
    }

    // After the quit is confirmed: the stats screen of the saved game, FIRE goes to the main menu.
    void quitStats() throws Exception {
        // A confirmed quit shows the player's stats in mode 5; FIRE leads to main-menu screen 0 in
        // mode 0.
        assertEquals(5, game.screen.mode);
        assertEquals(game.player, game.screen.actor);
        phone.press(Phone.FIRE);
        phone.await(() -> game.screen.screenId == 0 && game.screen.mode == 0, 5000);
    }

    @Test
    public void fishingSpotsRunTheQuestBackToTownAndFreeFishingUnderThePauseMenu() throws Exception {
        newGame();
        assertTrue(game.quests[0].active && game.extraTabEnabled);
        // Walking left from 21,46 enters the quest's fishing spot in mode 2, with three special
        // catches to go.
        put(21, 46);
        phone.hold(Phone.LEFT, 200);
        phone.await(() -> game.state == 13, 10000);
        GameScene quest = game.scene;
        assertEquals(2, quest.mode);
        assertEquals(3, quest.remaining);
        // The last special catch caught: FIRE on its message returns to the town.
        synchronized (game) {
            // remaining and state are set together under the lock, so the scene never sees one
            // without the other.
            quest.remaining = 0;
            quest.state = 12;
        }
        phone.hold(Phone.FIRE, 200);
        phone.await(() -> game.state == 2 && game.leftSoftKey == 5, 3000);
        assertNull(game.scene);
        assertFalse(game.quests[0].active || game.extraTabEnabled);
        // The quest's spot now fishes freely.
        put(21, 46);
        phone.hold(Phone.LEFT, 200);
        phone.await(() -> game.state == 13, 10000);
        GameScene free = game.scene;
        assertEquals(1, free.mode);
        // The wait lasts until elapsed reaches stateDeadline, so the FIRE press falls in the phase
        // that reacts to it.
        phone.await(() -> free.elapsed >= free.stateDeadline, 5000);
        phone.press(Phone.FIRE);
        phone.await(() -> free.state >= 4, 3000);
        // Pause menu 8 over it; its right soft key resumes the same fishing.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.screen.screenId);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, game.state);
        assertSame(free, game.scene);
        // RIGHT_SOFT, DOWN, FIRE, FIRE quits from the pause menu, drops the scene, sets playMode
        // to -1 and ends on the stats screen.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertNull(game.scene);
        assertEquals(-1, game.playMode);
        quitStats();
    }

    @Test
    public void newGameWalksDiscoversAndWarpsThroughDoors() throws Exception {
        newGame();
        // A new game starts on map 48 at cell 30,30, no area of 10 visited, soft keys 5 and 6, and
        // the save named after the player.
        assertEquals(48, game.mapId);
        assertEquals(game.player.label, game.profile.saveName);
        assertEquals(0, game.visitedAreas);
        assertEquals(10, game.totalAreas);
        assertEquals(5, game.leftSoftKey);
        assertEquals(6, game.rightSoftKey);
        assertEquals(30, cellX());
        assertEquals(30, cellY());
        // Four cells right is area 2.
        phone.holdUntil(Phone.RIGHT, () -> game.visitedAreas == 1);
        assertTrue(game.areas[1].discovered);
        // The door north of the wall leads to entry 2 of map 186; its door leads to entry 3 of map 48.
        put(30, 4);
        phone.holdUntil(Phone.UP, () -> game.mapId == 186);
        // The map, spawn point and cell are read under the lock, so all three come from one frame.
        synchronized (game) {
            assertEquals(81, game.mapVariant);
            assertSame(game.entries.elementAt(1), game.spawnPoint);
            assertEquals(20, cellX());
        }
        // The border wall stops the player: with the key down, one that passed it would walk on.
        put(2, 45);
        phone.holdUntil(Phone.LEFT, () -> cellX() == 1 && !game.player.mover.moving);
        put(20, 46);
        phone.holdUntil(Phone.DOWN, () -> game.mapId == 48);
        synchronized (game) {
            assertSame(game.entries.elementAt(2), game.spawnPoint);
            assertEquals(30, cellX());
        }
    }

    @Test
    public void quitSavesAndContinueRestoresAfterARestart() throws Exception {
        newGame();
        // Walking right from 33,30 discovers area 1; the step right from 31,32 then picks up the
        // item.
        put(33, 30);
        phone.hold(Phone.RIGHT, 200);
        phone.await(() -> game.visitedAreas == 1, 3000);
        put(31, 32);
        // One step: the key is let go once the player moves.
        phone.holdUntil(Phone.RIGHT, () -> game.player.mover.moving);
        phone.await(() -> game.foundItems == 1 && !game.player.mover.moving, 2000);
        // The item lands in inventory slot 12, and the first item text is the one shown.
        assertEquals(1, game.inventory[12]);
        assertEquals("钥匙", game.texts[game.itemTextIds[0]]);
        // The exact fixed-point x is kept so the restored position can be compared after the
        // restart.
        int x = game.player.mover.x;
        // Pause menu 8, quit to the main menu, confirm.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.screen.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(25, game.screen.screenId);
        phone.press(Phone.FIRE);
        quitStats();
        phone.stop();
        phone = Phone.start();
        game = phone.game;
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // After the restart, item 36 heads the Play menu because a save exists; three FIREs
        // continue into that save.
        assertEquals(36, game.screen.menuItems[0]);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.await(() -> game.state == 2 && game.nextState == -1, 10000);
        assertEquals(x, game.player.mover.x);
        assertEquals(1, game.foundItems);
        assertEquals(1, game.inventory[12]);
        assertTrue(game.areas[1].discovered && game.quests[0].active && game.extraTabEnabled);
        // Rating 1 comes from the single arrival made before the quit.
        assertEquals(1, game.areas[1].rating);
        // The item is found once only.
        put(32, 31);
        phone.holdUntil(Phone.DOWN, () -> game.player.mover.moving);
        phone.await(() -> cellY() == 32 && !game.player.mover.moving, 2000);
        // The extra 200 ms gives a repeated pickup time to show before foundItems is checked.
        Thread.sleep(200);
        assertEquals(1, game.foundItems);
    }

    @Test
    public void journalTravelsToADiscoveredArea() throws Exception {
        newGame();
        put(33, 30);
        phone.hold(Phone.RIGHT, 200);
        phone.await(() -> game.visitedAreas == 1, 3000);
        assertEquals("广场", game.texts[game.areas[1].nameId]);
        // LEFT_SOFT opens the journal (mode 10, state 4); DOWN, FIRE travels to the discovered
        // area.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(10, game.screen.mode);
        assertEquals(4, game.state);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await(() -> game.state == 2 && game.nextState == -1 && !game.player.mover.moving, 3000);
        // Travel ends at cell 34,30, the cell the walk right from 33,30 reaches.
        assertEquals(34, cellX());
        assertEquals(30, cellY());
        assertEquals(5, game.leftSoftKey);
        // Each arrival rates the area once more.
        put(33, 30);
        phone.hold(Phone.RIGHT, 200);
        phone.await(() -> game.areas[1].rating == 2, 3000);
        // The quest tab lists the new game's quest.
        phone.press(Phone.LEFT_SOFT);
        // Five RIGHTs move to tab 4, the quest tab.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(4, game.screen.tabIndex);
        // A frame is taken first, so visibleCount reflects the quest tab as drawn.
        phone.frame();
        assertEquals(1, game.screen.visibleCount);
    }

    @Test
    public void miniGameSpotsReturnToTheTownFromTheResultAndFromTheQuit() throws Exception {
        newGame();
        put(28, 27);
        phone.hold(Phone.UP, 200);
        // Walking up from 28,27 starts the dive game from the town, not from the menu.
        phone.await(() -> game.state == 10 && game.scene3 != null, 20000);
        assertFalse(game.miniGameFromMenu);
        GameScene3 dive = game.scene3;
        phone.press(Phone.FIRE);
        phone.await(() -> dive.phase == 4, 5000);
        synchronized (game) {
            // timeLeft is cut to 5% of totalTime (2000 gives 100), so the round ends soon and
            // reaches the result phase 9.
            dive.timeLeft = dive.totalTime * 5 / 100;
        }
        phone.hold(Phone.FIRE, 200);
        phone.await(() -> dive.phase == 9, 15000);
        phone.hold(Phone.FIRE, 200);
        phone.await(() -> game.state == 2 && game.nextState == -1, 5000);
        assertNull(game.scene3);
        put(26, 27);
        phone.hold(Phone.UP, 200);
        phone.await(() -> game.state == 6 && game.stackGame != null, 20000);
        // In the stack game, pause screen 9 has a quit row; confirmation screen 25 returns to the
        // town with the player on cell 26.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, game.screen.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(25, game.screen.screenId);
        phone.press(Phone.FIRE);
        phone.await(() -> game.state == 2 && game.nextState == -1, 5000);
        assertNull(game.stackGame);
        assertEquals(26, cellX());
    }

    @Test
    public void wardrobeEditsThePlayerInGameAndBackDiscards() throws Exception {
        newGame();
        Actor sim = game.player;
        synchronized (game) {
            // The player is made male first, so the wardrobe's change to female can be seen.
            sim.female = false;
        }
        put(29, 30);
        phone.hold(Phone.LEFT, 200);
        phone.await(() -> game.state == 4 && game.screen.mode == 6, 5000);
        assertSame(sim, game.screen.actor);
        // In game the tab bar cannot be reached.
        phone.press(Phone.UP);
        assertEquals(0, game.screen.cursorRow);
        phone.press(Phone.RIGHT);
        // RIGHT and ten FIREs step through the wardrobe to menu 10; FIRE there confirms, and the
        // change is saved.
        for (int i = 0; i < 10; i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(10, game.screen.menuId);
        phone.press(Phone.FIRE);
        phone.await(() -> game.state == 2 && game.nextState == -1, 5000);
        assertTrue(sim.female && sim.loaded);
        SettingsStore store = new SettingsStore(new GameState(phone.midlet));
        store.load();
        assertTrue(store.sims[0].female);
        put(29, 30);
        phone.hold(Phone.LEFT, 200);
        phone.await(() -> game.state == 4 && game.screen.mode == 6, 5000);
        // LEFT, FIRE makes the sim male again in the wardrobe; RIGHT_SOFT then discards it, and
        // the saved female returns.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertFalse(sim.female);
        phone.press(Phone.RIGHT_SOFT);
        phone.await(() -> game.state == 2 && game.nextState == -1, 5000);
        assertTrue(sim.female);
    }
}
