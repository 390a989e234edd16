/*
 * Shares one game across tests and resets it to the first main-menu item before each one. The
 * tests walk the pause menu, the sound settings, and the help, high-score and about pages by key
 * presses that wait for expected states. Sound is checked through the players held by the music
 * and effect players. Their MMAPI states, STARTED (400) and PREFETCHED (300), tell playing from
 * stopped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5, 6 and 7: the pause menu, the sound settings, the help, high scores and about pages. */
public class MenusTest {

    private static Object game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startGame();
    }

    @Before
    public void firstMenuItem() throws Exception {
        // A previous test may leave another item selected, and each test counts from item 0.
        Phone.set(game, "menuIndex", 0);
    }

    @Test
    public void thePauseMenuResumesOpensSoundAndHelpRestartsAndLeaves() throws Exception {
        Phone.playFreshLevel();
        Phone.press(Phone.LEFT_SOFT, 13);
        // RIGHT_SOFT from state 13 returns to play, state 11; the next two presses return by
        // LEFT_SOFT instead.
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.LEFT_SOFT, 13);
        Phone.press(Phone.LEFT_SOFT, 11);

        Phone.press(Phone.LEFT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press('8');
        Phone.press('5', 7);
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT, 5);
        Phone.press(Phone.FIRE, 11);

        // hideNotify is called directly, as the platform does when the canvas is hidden. From play
        // it leads to state 19, and '7' brings play back.
        Phone.call(game, "hideNotify");
        assertEquals(19, Phone.state());
        Phone.press('7', 11);

        Phone.press(Phone.LEFT_SOFT, 13);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT, 21);
        Phone.press(Phone.RIGHT_SOFT, 13);
        Phone.press(Phone.LEFT_SOFT, 21);
        Phone.press(Phone.LEFT_SOFT, 4);
    }

    @Test
    public void soundSettingsTurnTheMusicAndTheEffectsOffAndOn() throws Exception {
        // The first entry of the music player's players is the Player whose state is checked.
        Object music = ((Object[]) Phone.get(Phone.get(game, "musicPlayer"), "players"))[0];
        assertEquals("the music plays", 400, Phone.call(music, "getState"));
        Phone.set(game, "menuIndex", 3);
        Phone.press(Phone.FIRE, 6);
        Phone.press(Phone.FIRE);
        // Two frames let the game loop apply the toggle before the Player's state is read.
        Phone.frames(2);
        assertEquals(0, Phone.num(game, "musicOn"));
        assertEquals("the music stops", 300, Phone.call(music, "getState"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(0, Phone.num(game, "effectsOn"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        // After LEFT_SOFT on each item, both flags are 1 again and the music restarts.
        Phone.frames(2);
        assertEquals(1, Phone.num(game, "effectsOn"));
        assertEquals(1, Phone.num(game, "musicOn"));
        assertEquals("the music plays again", 400, Phone.call(music, "getState"));
        Phone.press(Phone.RIGHT_SOFT, 4);

        Object effects = Phone.get(game, "effectPlayer");
        Object effect = ((Object[]) Phone.get(effects, "players"))[1];
        // playLoop is called straight on SoundPlayer with the effect player, index 1 and -1. The
        // effect at index 1 must then be started, and it is stopped again afterwards.
        Phone.call(Phone.type("SoundPlayer"), "playLoop", effects, 1, -1);
        assertEquals("the sound asked for plays", 400, Phone.call(effect, "getState"));
        Phone.call(effect, "stop");
    }

    @Test
    public void helpScrollsAndHighScoresAndAboutReturnToTheMenu() throws Exception {
        Phone.set(game, "menuIndex", 4);
        Phone.press(Phone.FIRE, 7);
        Object help = Phone.get(game, "helpPage");
        Phone.frames(2);
        assertEquals("the help is longer than a page", 1, Phone.num(help, "hasMore"));
        Phone.press(Phone.DOWN);
        // DOWN scrolls one line; '2' below scrolls back to the top.
        assertEquals(1, Phone.num(help, "topLine"));
        Phone.press('2');
        assertEquals(0, Phone.num(help, "topLine"));
        Phone.press(Phone.RIGHT_SOFT, 4);
        // Splitting at bare line feeds gives 16 lines plus the empty rest after the last feed, 17
        // entries in all.
        String[] lines = (String[]) Phone.call(Phone.type("ResourceLoader"), "loadLines", "/mapdata/1_1.txt");
        assertEquals("a text with bare line feeds: 16 lines and the empty rest", 17, lines.length);

        // RIGHT moves the selection on from the help item before each page is opened.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 8);
        Phone.press(Phone.RIGHT_SOFT, 4);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 9);
        assertEquals("盖楼高手", ((String[]) Phone.get(Phone.get(game, "aboutPage"), "lines"))[0]);
        Phone.press(Phone.RIGHT_SOFT, 4);
    }
}
