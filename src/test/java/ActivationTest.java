/*
 * Starts the activation example in the emulator and drives its dialog by clicks on the soft-key
 * label, checking the dialog's lines and the stored hasPayed value while the billing gateway's
 * answer is switched. A second test checks TextPager's wrapping, its line breaks and its page
 * bounds on its own. The canvas is read once in start, so both tests see the same dialog instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the activation dialog of the example, its order through OrderTask, and the TextPager it rests on. */
public class ActivationTest {

    private static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("ActivationExample");
        canvas = Phone.display().getCurrent();
    }

    @Test
    public void confirmFailsUnpaidAndARetrySucceedsOncePaid() throws Exception {
        assertArrayEquals(new String[] {"是否激活？"}, (String[]) Phone.get(canvas, "lines"));
        clickSoftKey();
        waitDialog("激活失败，是否重试？");
        // Before any successful order, loadInt gives 0 for hasPayed.
        assertEquals(0, Phone.call(Phone.type("ActivationCanvas"), "loadInt", "hasPayed"));

        // The gateway's answer is changed so the retried order succeeds; the finally sets it back
        // to "115" even when the wait times out.
        BillingGateway.answer("1301");
        try {
            clickSoftKey();
            waitDialog("激活成功");
        } finally {
            BillingGateway.answer("115");
        }
        assertEquals(1, Phone.call(Phone.type("ActivationCanvas"), "loadInt", "hasPayed"));
    }

    @Test
    public void textPagerWrapsBreaksLinesAndPages() throws Exception {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The limit is one pixel over the width of three characters, so each line takes three and
        // no more: the seven characters wrap as 3, 3 and 1.
        int threeChars = font.stringWidth("是否激") + 1;
        TextPager wrapped = new TextPager("是否激活成功了", threeChars, 1000, 10, font);
        assertArrayEquals(new String[] {"是否激", "活成功", "了"}, wrapped.getPage(1));

        // A wide limit and a page exactly one line high make the line feed the only break and each
        // line its own page. Pages count from 1, so 0 and 3 both lie outside the two pages.
        TextPager broken = new TextPager("是否\n激活", 1000, font.getHeight(), 10, font);
        assertEquals("a line a page", 2, broken.getPageCount());
        assertArrayEquals(new String[] {"是否"}, broken.getPage(1));
        assertArrayEquals(new String[] {"激活"}, broken.getPage(2));
        for (int page : new int[] {0, 3}) {
            try {
                broken.getPage(page);
                fail("page " + page);
            } catch (IllegalArgumentException expected) {
                assertTrue(true);
            }
        }
    }

    /** A click on the soft-key label at the bottom left. */
    private static void clickSoftKey() throws Exception {
        int height = ((Integer) Phone.call(canvas, "getHeight")).intValue();
        // Eight pixels in from the left and bottom edges lands on the left soft-key label.
        Phone.display().pointerPressed(8, height - 8);
    }

    private static void waitDialog(final String line) throws Exception {
        Phone.waitUntil(line, new Phone.Condition() {
            public boolean holds() throws Exception {
                return java.util.Arrays.equals(new String[] {line}, (String[]) Phone.get(canvas, "lines"));
            }
        });
    }
}
