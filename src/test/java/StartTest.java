/*
 * Drives the program through a phone harness from launch to the main menu, checking the splash,
 * the handover to the game canvas, and that menu moves wrap around eight items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: the splash, the loading, the main menu. */
public class StartTest {

    @Test
    public void splashHandsOnToTheMainMenuAndItsEightItemsWrap() throws Exception {
        Phone.start("Midlet");
        assertEquals("SplashCanvas", Phone.display().getCurrent().getClass().getName());
        assertEquals("the game loop waits for the splash", 2, Phone.state());

        Phone.waitState(4);
        assertSame(Phone.game(), Phone.display().getCurrent());
        assertNull(Phone.get(Phone.midlet, "splash"));

        Object game = Phone.game();
        // From index 0, LEFT wraps to the last item, 7; '6' then steps forward from 7 and wraps to
        // 0.
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.num(game, "menuIndex"));
        Phone.press('6');
        assertEquals(0, Phone.num(game, "menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(game, "menuIndex"));
        // '4' steps back like LEFT, here from 1 to 0.
        Phone.press('4');
        assertEquals(0, Phone.num(game, "menuIndex"));
    }
}
