/*
 * Starts a phone and checks the first screen: its first menu item is a language, and after
 * toMainMenu the profile holds "en" with sound 1, the main menu shows items 5 to 11 without 10,
 * and the soft keys are 0 and 4.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        phone = Phone.start();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void startsThroughLanguageIntroAndTitleToTheMainMenu() throws Exception {
        GameState game = phone.game;
        assertEquals("英语", game.texts[game.screen.menuItems[0]]);
        phone.toMainMenu();
        assertEquals("en", game.profile.language);
        assertEquals(1, game.profile.sound);
        assertArrayEquals(new int[] {5, 6, 7, 8, 9, 11}, game.screen.menuItems);
        // The texts table still holds these strings after the language is set to "en".
        assertEquals("游戏", game.texts[5]);
        assertEquals(0, game.leftSoftKey);
        assertEquals(4, game.rightSoftKey);
    }
}
