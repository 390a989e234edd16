import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: level 5 and beyond need the purchase, placed through OrderService with the billing stand-in.
 * A purchase is for good, so the error paths run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Shared by both tests, so what one test leaves in the game and OrderService is where the next
     * one starts.
     */
    private static Object game;
    private static Class<?> orderService;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startGame();
        orderService = Phone.type("OrderService");
    }

    @Test
    public void levelFiveWaitsForAPaidOrder() throws Exception {
        Phone.press(Phone.FIRE, 5);
        Phone.set(game, "level", 5);
        Phone.press(Phone.LEFT_SOFT, 124);
        assertEquals("START", 1, Phone.num(orderService, "state"));

        Phone.press(Phone.LEFT_SOFT);
        waitOrderState(4);
        assertTrue(messages().contains("状态码：115"));
        Phone.frames(2);
        assertEquals("level 5 does not start unpaid", 124, Phone.state());

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to START", 1, Phone.num(orderService, "state"));
        // A paid code; the finally puts 115 back even if the wait fails, so later orders stay
        // unpaid.
        BillingGateway.answer("1300");
        try {
            Phone.press(Phone.LEFT_SOFT);
            waitOrderState(3);
        } finally {
            BillingGateway.answer("115");
        }
        // the screen hands back to the canvas that is already shown: MicroEmulator hides it, the game pauses
        Phone.press(Phone.LEFT_SOFT, 19);
        Phone.press(Phone.FIRE, 5);
        assertEquals(1, Phone.call(Phone.type("ActivationCanvas"), "loadInt", "hasPayed"));
        Phone.press(Phone.FIRE, 11);
        assertEquals(5, Phone.num(game, "level"));

        // Cleared first, so a 1 after the fresh level can only come from the recorded purchase.
        Phone.set(game, "prefValue", 0);
        Phone.playFreshLevel();
        assertEquals("the purchase that OrderService recorded counts", 1, Phone.num(game, "prefValue"));
    }

    /**
     * This name sorts before levelFiveWaitsForAPaidOrder, so under NAME_ASCENDING it runs first,
     * before any purchase is recorded.
     */
    @Test
    public void errorPathsShowTheirMessages() throws Exception {
        // Port 0 picks a free port; closing it leaves nothing listening there, so the order cannot
        // connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("billing.gateway", "127.0.0.1:" + closed.getLocalPort());
        try {
            assertTrue(order().contains("正确地配置了"));
        } finally {
            // Restored in finally so a failed assertion does not leave later orders pointed at the
            // dead port.
            System.setProperty("billing.gateway", Phone.gateway.address());
        }
        BillingGateway.answer("9001");
        try {
            assertTrue(order().contains("系统繁忙,"));
            BillingGateway.answer("777");
            assertTrue(order().contains("错误号:777"));
        } finally {
            BillingGateway.answer("115");
        }
    }

    /** Places one order from START and returns the lines that its ERROR state shows. */
    private static String order() throws Exception {
        // Starts from START directly, without going through the menu.
        Phone.set(orderService, "state", 1);
        Phone.call(orderService, "doInStateOrdering", 16);
        waitOrderState(4);
        String lines = messages();
        Phone.call(orderService, "doInStateOrdering", 0);
        return lines;
    }

    private static String messages() throws Exception {
        // Joined into one string so contains can find text in any of the lines.
        return Arrays.toString((String[]) Phone.call(orderService, "messages"));
    }

    private static void waitOrderState(final int expected) throws Exception {
        // The order state changes after the call that starts it returns, so it is polled.
        Phone.waitUntil("order state " + expected, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num(orderService, "state") == expected;
            }
        });
    }
}
