/*
 * Drives the Fdt applet end to end. Each test opens its page through AppletViewer, which calls
 * init() and start(), then sends mouse, button and checkbox events and checks the applet's fields
 * and the pixels of its off-screen image offImage0. Most tests call halt() first, so the thread is
 * gone and steps() advances the motion one MoveSprite() call at a time, which makes positions
 * exact. The Stop/Continue and speed tests keep the thread and measure wall-clock travel with
 * travelled(). Every helper works on the frame and ap fields that open() sets before each test and
 * close() releases after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//
//  Opens the applet's page through the viewer stand-in, as the start does, and drives it
//  through its own buttons, checkboxes and mouse listeners.
//

public class FdtTest
{
    /**
     * Colours are 24-bit RGB with alpha masked off, as pixel() returns them. TRAIL is the colour
     * the tests expect where the ball has been stepped.
     */
    static final int RED = 0xff0000, WHITE = 0xffffff, BLACK = 0, TRAIL = 0x404040;
    static final int BLUE = 0x0000ff, GRAY = 0x7e7e7e;

    /**
     * Set afresh by open() for every test. ap is the frame's only child, the applet itself.
     */
    Frame   frame;
    Fdt     ap;

    @Before
    public void open() throws Exception
    {
        // The path is relative to the working directory. open() has already called init() and
        // start(), so the applet's thread runs until halt().
        frame = AppletViewer.open("target/classes/Fdt.html");
        ap = (Fdt) frame.getComponent(0);
    }

    @After
    public void close() throws Exception
    {
        // A test may have called halt() already; joining a thread that has ended returns at once.
        halt();
        frame.dispose();
    }

    // Ends the applet's thread, so that MoveSprite is stepped by hand only.
    void halt() throws Exception
    {
        // The thread is taken before stop() and joined after it, so none of its steps can overlap
        // the steps a test makes by hand.
        Thread t = ap.th;
        ap.stop();
        if (t != null) {
            t.join();
        }
    }

    // Mouse events at field coordinates; the applet is 32 pixels lower.
    void mouse(int id, int x, int y)
    {
        // Field coordinates match offImage0's pixels, so a test can read pixel(ap.offImage0, x, y)
        // at the very point it clicked.
        ap.dispatchEvent(new MouseEvent(ap, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y + 32, 1, false,
                                        MouseEvent.BUTTON1));
    }

    /**
     * Press, one drag and release. The tests expect the kick to come from the last dragged point
     * minus the pressed point; a zero-length kick only places the ball.
     */
    void kick(int x0, int y0, int x1, int y1)
    {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    Component find(String label)
    {
        // Searches one level deep. Each top-level child must be a Container, or the cast throws.
        for (Component panel : ap.getComponents()) {
            for (Component c : ((Container) panel).getComponents()) {
                if (c instanceof Button && ((Button) c).getLabel().equals(label)
                    || c instanceof Checkbox && ((Checkbox) c).getLabel().equals(label)) {
                    return c;
                }
            }
        }
        // No match fails the test, with the label as the message.
        throw new AssertionError(label);
    }

    void press(String label)
    {
        Button b = (Button) find(label);
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    void pick(String label)
    {
        Checkbox cb = (Checkbox) find(label);
        // Dispatching an ItemEvent runs the listeners but does not tick the box, so the state is
        // set first, as a real click would.
        cb.setState(true);
        cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, ItemEvent.SELECTED));
    }

    static int pixel(Image img, int x, int y)
    {
        // The mask drops alpha, so results compare with the 24-bit constants.
        return ((BufferedImage) img).getRGB(x, y) & 0xffffff;
    }

    void steps(int n)
    {
        for (int i = 0; i < n; i++) {
            ap.MoveSprite();
        }
    }

    /**
     * Measured while the thread runs: horizontal travel in wall-clock time, so the result depends
     * on timing.
     */
    float travelled(long millis) throws Exception
    {
        float x0 = ap.xxx;
        Thread.sleep(millis);
        return ap.xxx - x0;
    }

    @Test
    public void startReadsThePageAndBuildsThePanels()
    {
        assertEquals(0.05f, ap.dt, 1e-6);
        assertEquals(0.1f, ap.m, 1e-6);
        assertEquals(10f, ap.g, 0);
        assertEquals(100000f, ap.kk, 0);
        assertEquals(100000f, ap.k1, 0);
        assertEquals(50000f, ap.k2, 0);
        assertEquals(600, ap.offImage0.getWidth(null));
        assertEquals(400, ap.offImage0.getHeight(null));
        // Both corners are white, so the whole 600 by 400 image starts cleared.
        assertEquals(WHITE, pixel(ap.offImage0, 0, 0));
        assertEquals(WHITE, pixel(ap.offImage0, 599, 399));
        int boxes = 0, buttons = 0;
        for (Component panel : ap.getComponents()) {
            for (Component c : ((Container) panel).getComponents()) {
                boxes += c instanceof Checkbox ? 1 : 0;
                buttons += c instanceof Button ? 1 : 0;
            }
        }
        assertEquals(6, boxes);
        assertEquals(6, buttons);
    }

    @Test
    public void pressPlacesTheBallAndAStepLeavesATrailDot() throws Exception
    {
        halt();
        mouse(MouseEvent.MOUSE_PRESSED, 250, 150);
        assertEquals(250, ap.xx);
        assertEquals(150, ap.yy);
        assertEquals(250f, ap.xxx, 0);
        assertEquals(150f, ap.yyy, 0);
        steps(1);
        assertEquals(TRAIL, pixel(ap.offImage0, 250, 150));
    }

    @Test
    public void dragAndReleaseKicksTheBallAndLeavesAnArrow() throws Exception
    {
        halt();
        mouse(MouseEvent.MOUSE_PRESSED, 200, 200);
        mouse(MouseEvent.MOUSE_DRAGGED, 220, 190);
        mouse(MouseEvent.MOUSE_DRAGGED, 240, 180);
        // The release at (300,300) is not used. Velocity comes from press (200,200) to the last
        // drag (240,180), giving 40 and -20.
        mouse(MouseEvent.MOUSE_RELEASED, 300, 300);
        assertEquals(40f, ap.vx, 1e-3);
        assertEquals(-20f, ap.vy, 1e-3);
        assertEquals(0, ap.stop_fl);
        assertEquals(RED, pixel(ap.offImage0, 220, 190));
        assertEquals(RED, pixel(ap.offImage0, 237, 184));
        assertEquals(RED, pixel(ap.offImage0, 235, 180));
        steps(10);
        // With dt 0.05 and no force, 10 steps move 40 × 0.5 = 20 right and 20 × 0.5 = 10 up, from
        // (200,200) to (220,190).
        assertEquals(220f, ap.xxx, 1e-2);
        assertEquals(190f, ap.yyy, 1e-2);
    }

    @Test
    public void eachFieldDrawsItsBackgroundAndSetsItsLaw() throws Exception
    {
        halt();
        // 無重力: no force
        pick("人工衛星");
        pick("無重力");
        assertEquals(WHITE, pixel(ap.offImage0, 0, 0));
        kick(100, 100, 110, 100);
        steps(5);
        assertEquals(10f, ap.vx, 1e-3);
        assertEquals(0f, ap.vy, 0);

        // 地上重力: vy grows by g x dt each step
        pick("地上重力");
        assertEquals(WHITE, pixel(ap.offImage0, 0, 0));
        kick(300, 100, 300, 100);
        steps(1);
        // One step adds g × dt = 10 × 0.05 = 0.5 to vy.
        assertEquals(0.5f, ap.vy, 1e-4);
        steps(1);
        assertEquals(1.0f, ap.vy, 1e-4);

        // 人工衛星: kicked at about sqrt(kk/r) across the radius, it keeps its distance
        pick("人工衛星");
        assertEquals(BLACK, pixel(ap.offImage0, 0, 0));
        assertEquals(0x0000fe, pixel(ap.offImage0, 300, 200));  // the JPEG earth's blue
        // The ball starts 100 from the centre (300,200), and sqrt(100000/100) is about 31.6, so a
        // 32-pixel kick along x keeps r within 90 to 110 over 100 steps.
        kick(300, 100, 332, 100);
        for (int i = 0; i < 100; i++) {
            steps(1);
            double r = Math.hypot(ap.xxx - 300, ap.yyy - 200);
            assertTrue("r " + r, r > 90 && r < 110);
        }
        assertTrue(ap.xxx > 380);

        // 中心力(引力) pulls toward the centre, 中心力(斥力) pushes away
        pick("中心力(引力)");
        assertEquals(BLACK, pixel(ap.offImage0, 0, 0));
        assertEquals(BLUE, pixel(ap.offImage0, 300, 200));
        kick(300, 100, 300, 100);
        steps(1);
        // At distance 100 straight above the centre, 100000 / 100² × 0.05 gives 0.5 toward it and
        // nothing sideways.
        assertEquals(0.5f, ap.vy, 1e-4);
        assertEquals(0f, ap.vx, 0);
        pick("中心力(斥力)");
        assertEquals(WHITE, pixel(ap.offImage0, 0, 0));
        assertEquals(RED, pixel(ap.offImage0, 300, 200));
        kick(300, 100, 300, 100);
        steps(1);
        assertEquals(-0.5f, ap.vy, 1e-4);

        // 月ロケット: the earth at (200,200) and the moon at (400,200) both pull
        pick("月ロケット");
        assertEquals(BLACK, pixel(ap.offImage0, 0, 0));
        assertEquals(BLUE, pixel(ap.offImage0, 200, 200));
        assertEquals(GRAY, pixel(ap.offImage0, 400, 200));
        kick(300, 100, 300, 100);
        steps(1);
        // From (300,100), both bodies sit 100 below and 100 to either side. The expected change is
        // a pull of strength 100000 toward (200,200) plus one of 50000 toward (400,200), each
        // strength × offset / r³ × 0.05.
        double r3 = Math.pow(Math.hypot(100, 100), 3);
        assertEquals(-50000 * 100 / r3 * 0.05, ap.vx, 1e-4);
        assertEquals(150000 * 100 / r3 * 0.05, ap.vy, 1e-4);

        // Touching a body stops the ball.
        String[] fields = { "人工衛星", "中心力(引力)", "中心力(斥力)", "月ロケット", "月ロケット" };
        // Each point lies inside the body of the field picked with it. After three steps the ball
        // must not have moved or kept any speed.
        int[][] inside = { { 300, 130 }, { 300, 188 }, { 300, 195 }, { 200, 188 }, { 400, 195 } };
        for (int i = 0; i < fields.length; i++) {
            pick(fields[i]);
            kick(inside[i][0], inside[i][1], inside[i][0] + 10, inside[i][1]);
            steps(3);
            assertEquals(fields[i], 0f, ap.vx, 0);
            assertEquals(fields[i], inside[i][0], ap.xxx, 0);
        }
    }

    @Test
    public void resetsStopTheBallAndWaitForANewPlacement() throws Exception
    {
        halt();
        kick(100, 100, 140, 100);
        // Five steps at vx 40 move the ball 10, to (110,100), where the trail dot is later
        // checked. The arrow from (100,100) to (140,100) passes through (120,100).
        steps(5);
        press("Reset position");
        assertEquals(0f, ap.vx, 0);
        assertEquals(1, ap.pos_init_fl);
        // Reset position keeps the drawing: the arrow and trail stay, while motion stops until a
        // new press.
        assertEquals(RED, pixel(ap.offImage0, 120, 100));
        assertEquals(TRAIL, pixel(ap.offImage0, 110, 100));
        kick(50, 60, 50, 60);
        assertEquals(50, ap.xx);
        assertEquals(60, ap.yy);

        kick(50, 60, 90, 60);
        steps(5);
        press("Reset all");
        assertEquals(0f, ap.vx, 0);
        assertEquals(1, ap.pos_init_fl);
        // Reset all clears the image back to white as well.
        assertEquals(WHITE, pixel(ap.offImage0, 120, 100));
        assertEquals(WHITE, pixel(ap.offImage0, 110, 100));
        assertEquals(WHITE, pixel(ap.offImage0, 60, 60));
        mouse(MouseEvent.MOUSE_PRESSED, 30, 40);
        assertEquals(30, ap.xx);
        assertEquals(40, ap.yy);
    }

    @Test
    public void stopHoldsTheBallAndContinueMovesItAgain() throws Exception
    {
        kick(100, 100, 110, 100);
        press("Stop");
        Thread.sleep(50);
        assertEquals(0f, travelled(200), 0);
        press("Continue");
        long end = System.currentTimeMillis() + 2000;
        float x0 = ap.xxx;
        // Polls for up to two seconds, so a slow thread restart does not fail the test.
        while (ap.xxx == x0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertNotEquals(x0, ap.xxx, 0);
    }

    @Test
    public void fastTravelsFartherThanSlowInTheSameWait() throws Exception
    {
        kick(100, 100, 101, 100);
        press("Slow");
        Thread.sleep(50);
        float slow = travelled(300);
        press("Fast");
        Thread.sleep(50);
        float fast = travelled(300);
        // slow > 0 shows the ball moved at all; the factor 3 leaves room for timing jitter.
        assertTrue(fast + " vs " + slow, slow > 0 && fast > 3 * slow);
    }

    @Test
    public void clickWithoutDragKeepsTheVelocityAndDrawsNoBarbs() throws Exception
    {
        halt();
        kick(300, 200, 340, 200);
        steps(20);
        int[] before = new int[121];
        for (int i = 0; i < 121; i++) {
            // Samples an 11 by 11 window centred on the ball, row by row: index i maps to column i
            // % 11 and row i / 11.
            before[i] = pixel(ap.offImage0, ap.xx - 5 + i % 11, ap.yy - 5 + i / 11);
        }
        kick(ap.xx, ap.yy, ap.xx, ap.yy);
        assertEquals(40f, ap.vx, 1e-3);
        assertEquals(0f, ap.vy, 0);
        for (int i = 0; i < 121; i++) {
            // Index 60 is the window's centre (5,5), the ball's own pixel, which may change. Any
            // other change would mean an arrow or barb was drawn.
            if (i != 60) {
                assertEquals(before[i], pixel(ap.offImage0, ap.xx - 5 + i % 11, ap.yy - 5 + i / 11));
            }
        }
    }

    @Test
    public void arrowheadsPointAlongVerticalAndLeftwardDrags() throws Exception
    {
        halt();
        kick(300, 200, 300, 160);
        // Barbs are expected 4 pixels back from the tip at (300,160) and 2 pixels to either side.
        assertEquals(RED, pixel(ap.offImage0, 302, 164));
        assertEquals(RED, pixel(ap.offImage0, 298, 164));
        kick(300, 200, 300, 240);
        assertEquals(RED, pixel(ap.offImage0, 298, 236));
        assertEquals(RED, pixel(ap.offImage0, 302, 236));
        press("Reset all");
        kick(300, 200, 260, 200);
        assertEquals(RED, pixel(ap.offImage0, 264, 197));
        assertEquals(RED, pixel(ap.offImage0, 264, 202));
        // The pixel 4 past the tip at x 260 stays white, so the head points left and does not run
        // beyond the tip.
        assertEquals(WHITE, pixel(ap.offImage0, 256, 197));
    }

    @Test
    public void wallsBounceTheBallBackIntoTheField() throws Exception
    {
        halt();
        pick("地上重力");
        kick(300, 100, 300, 100);
        float top = 400;
        for (int i = 0; i < 20000; i++) {
            steps(1);
            // y grows downward, so 401 allows one pixel past the bottom edge of a 400-pixel field.
            assertTrue("yyy " + ap.yyy, ap.yyy <= 401);
            if (i >= 18000) {
                top = Math.min(top, ap.yyy);
            }
        }
        // In the last 2000 steps the ball must climb back to within 10 of its start height of 100,
        // so bounces lose little speed.
        assertTrue("top " + top, top < 110);

        pick("中心力(斥力)");
        kick(300, 150, 300, 150);
        int lowest = 0;
        for (int i = 0; i < 20000; i++) {
            steps(1);
            assertTrue("yyy " + ap.yyy, ap.yyy > -2);
            if (i >= 10000) {
                // lowest keeps the largest yy, the point nearest the bottom, so staying above 20
                // means the ball came back down from the top wall.
                lowest = Math.max(lowest, ap.yy);
            }
        }
        assertTrue("lowest " + lowest, lowest > 20);
    }
}
