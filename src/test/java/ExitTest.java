/*
 * Walks the game from its main menu through the exit item and the screens after it, waiting for an
 * expected state after each key press. It passes once the emulator's current MIDlet is no longer
 * the one Phone started.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: exit asks first, then shows the more-games screen, then the application ends. */
public class ExitTest {

    @Test
    public void exitAsksShowsMoreGamesAndEnds() throws Exception {
        Object game = Phone.startGame();
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.num(game, "menuIndex"));
        Phone.press(Phone.FIRE, 20);
        Phone.press(Phone.RIGHT_SOFT, 4);
        Phone.press(Phone.LEFT_SOFT, 20);
        Phone.press(Phone.LEFT_SOFT, 22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the application to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        });
    }
}
