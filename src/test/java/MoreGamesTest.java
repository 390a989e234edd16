/*
 * Records the emulator's message texts, picks a main-menu item with RIGHT and FIRE, and waits
 * until the MIDlet has ended and a message has arrived. The whole recorded text must be the
 * emulator's notice of a platform request for the portal address.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 8: more games hands the portal to the phone and ends the application. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensThePortalAndEnds() throws Exception {
        final StringBuffer requests = new StringBuffer();
        // The listener is added before the game starts, so no message from the request is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.append(text);
            }
        });
        Object game = Phone.startGame();
        Phone.set(game, "menuIndex", 1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the application to end and the phone to open the portal", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet && requests.length() > 0;
            }
        });
        assertEquals("MIDlet requests that the device handle the following URL: "
                + "http://portal.games.example/gamecms/go/jpgd", requests.toString());
    }
}
