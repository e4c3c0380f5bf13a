/*
 * Tests firetitle by writing a page into a temporary directory, opening it through AppletViewer
 * and then checking the applet's fields, its painted pixels and what it prints. The host's status
 * and showDocument messages go to standard output, which each test captures. open builds the page
 * and started runs init and start. frame waits on the applet's heat and ready fields before
 * painting into an image. count, inPalette and fire classify pixels of that image. After each
 * test, close stops the last applet and disposes of its window.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives firetitle through the stand-in host, as the start does. Tests that draw set registered
// after init(), behind the registration check.
class FiretitleTest
{
    /**
     * Default background, textcolor and lightupcolor with full alpha, as BufferedImage.getRGB
     * returns them.
     */
    static final int BACKGROUND = 0xFF000080, TEXT = 0xFFFFFFFF, LIGHTUP = 0xFF00FFFF;

    /**
     * JUnit gives each test a fresh directory, so page.html and b.png from one test never reach
     * another.
     */
    @TempDir
    Path dir;
    /**
     * Set by open and read by close; it stays null when a test opens nothing, and close then skips
     * it.
     */
    firetitle applet;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved when the test instance is built, before captureStdout replaces System.out.
     */
    PrintStream stdout = System.out;

    @BeforeEach
    void captureStdout()
    {
        // Autoflush makes each println visible in out at once, so waitFor can poll for it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreStdout()
    {
        System.setOut(stdout);
    }

    @AfterEach
    void close()
    {
        // Tests also call close between two pages; applet is not cleared, so the final close stops
        // and disposes the last applet again.
        if(applet != null)
        {
            applet.stop();
            ((Window)applet.getParent()).dispose();
        }
    }

    // Writes a page 468 (or width) x 80 with the given parameters over the defaults and opens it;
    // a null value leaves the parameter out
    firetitle open(String... params) throws Exception
    {
        // Map.of takes at most ten pairs, hence the two calls; it rejects nulls, so a null only
        // arrives through params and LinkedHashMap accepts it.
        Map<String, String> p = new LinkedHashMap<>(Map.of("sleeptime", "100", "step", "2",
            "flamereduce", "10", "textcolor", "FFFFFF", "background", "000080", "firecolor1", "FFFF00",
            "firecolor2", "FF0000", "lightupcolor", "00FFFF", "fontsize", "20", "font", "Dialog"));
        p.putAll(Map.of("italic", "n", "bold", "y", "text", "Fire", "url", "http://localhost/",
            "target", "_blank", "front", "y", "bitmap", "missing.png", "reg", "", "demicron", ""));
        // params holds name, value pairs; an odd count runs past the end and throws.
        for(int i = 0; i < params.length; i += 2)
        {
            p.put(params[i], params[i + 1]);
        }
        // Height is fixed at 80; width also ends up as a param tag, because it stays in p.
        StringBuilder html = new StringBuilder("<applet code=\"firetitle\" width=\"" +
            p.getOrDefault("width", "468") + "\" height=\"80\">\n");
        // A null value writes no tag, so getParameter returns null; an empty value writes value=""
        // and yields "".
        p.forEach((k, v) -> html.append(v == null? "": "<param name=\"" + k + "\" value=\"" + v + "\">\n"));
        Path page = Files.writeString(dir.resolve("page.html"), html + "</applet>\n");
        // The viewer shows the window but runs neither init nor start.
        return applet = (firetitle)new AppletViewer(page.toUri().toURL()).applet;
    }

    firetitle started(String... params) throws Exception
    {
        open(params).init();
        applet.registered = true;
        applet.start();
        return applet;
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Ten-second deadline; a condition that never holds fails the test with the message
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    // Waits for a frame drawn wholly after this call and paints it as the host does. The heat map
    // swaps right after a frame is finished, and the next one begins only after sleeptime.
    BufferedImage frame() throws InterruptedException
    {
        // One swap could finish a frame already under way; the second swap guarantees a frame
        // begun after this call.
        for(int i = 0; i < 2; i++)
        {
            // Captured by reference, so the wait ends when the field points at another array.
            int[] heat = applet.heat;
            waitFor(() -> applet.heat != heat && applet.ready, "a finished frame");
        }
        return painted();
    }

    BufferedImage painted()
    {
        // Always 468 wide, whatever the applet's width; narrower applets leave the right columns
        // transparent.
        BufferedImage image = new BufferedImage(468, 80, BufferedImage.TYPE_INT_ARGB);
        applet.paint(image.getGraphics());
        return image;
    }

    static int count(BufferedImage image, int color)
    {
        int n = 0;
        for(int rgb: image.getRGB(0, 0, 468, 80, null, 0, 468))
        {
            n += rgb == color? 1: 0;
        }
        return n;
    }

    boolean inPalette(int rgb)
    {
        // Indices 1 to 31 only, since the stream's end index 32 is exclusive; index 0 is the
        // transparent 0 that paletteFadesFromFirstFireColorToSecond checks.
        return Arrays.stream(applet.palette, 1, 32).anyMatch(c -> c == rgb);
    }

    int fire(BufferedImage image, int y) // flame pixels in row y
    {
        int n = 0;
        for(int x = 0; x < 468; x++)
        {
            n += inPalette(image.getRGB(x, y))? 1: 0;
        }
        return n;
    }

    @Test
    void fireTitleOverBackgroundWhenNoBitmapLoads() throws Exception
    {
        started();
        BufferedImage image = frame();
        for(int x = 0; x < 468; x++)
        {
            assertEquals(BACKGROUND, image.getRGB(x, 0));
            for(int y = 20; y < 80; y++)
            {
                int rgb = image.getRGB(x, y);
                assertTrue(rgb == BACKGROUND || rgb == TEXT || inPalette(rgb), x + "," + y);
            }
        }
        assertTrue(count(image, TEXT) > 20);
        // Thinner toward the top: fewer flame pixels in the fire's top row than in its bottom row
        int top = fire(image, 20), bottom = fire(image, 79);
        // With 300 flame pixels in row 79, row 20 must have fewer than 150.
        assertTrue(top < bottom / 2 && bottom > 100, "fire in top and bottom rows: " + top + ", " + bottom);

        // A clone, because the live array may be reused after a swap; the contents must differ
        // after a later frame.
        int[] heat = applet.heat.clone();
        frame();
        assertFalse(Arrays.equals(heat, applet.heat));

        // An odd width, no bitmap, and italic, bold and front left out or empty still draw
        close();
        // Width 467 gives an odd width; the null values drop italic and front, and bold is given
        // as empty.
        started("width", "467", "bitmap", null, "italic", null, "bold", "", "front", null);
        // Column 466 is the last column of a 467-wide applet.
        assertEquals(BACKGROUND, frame().getRGB(466, 0));
        assertFalse(applet.italic || applet.bold);
    }

    @Test
    void bitmapScaledBehindOrOverTheFire() throws Exception
    {
        // Left half green, right half blue; scaled to 468 wide the halves meet between 233 and 234
        BufferedImage bitmap = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 4; y++)
            {
                bitmap.setRGB(x, y, x < 5? 0x00FF00: 0x0000FF);
            }
        }
        ImageIO.write(bitmap, "png", new File(dir.toFile(), "b.png"));

        started("bitmap", "b.png", "front", "yes");
        BufferedImage image = frame();
        // 233*10/468 truncates to source column 4 (green), and 234*10/468 is exactly 5 (blue).
        assertEquals(0xFF00FF00, image.getRGB(233, 0));
        assertEquals(0xFF0000FF, image.getRGB(234, 0));
        // The scaled bitmap covers every pixel, so none of the background colour shows.
        assertEquals(0, count(image, BACKGROUND));
        assertTrue(fire(image, 79) > 100, "fire in front of the bitmap");
        close();

        // With front set to no, row 79 must show only bitmap colours, so no flame pixel is visible
        // there.
        started("bitmap", "b.png", "front", "no");
        image = frame();
        for(int x = 0; x < 468; x++)
        {
            assertEquals(x < 234? 0xFF00FF00: 0xFF0000FF, image.getRGB(x, 79));
        }
    }

    @Test
    void hoverLightsUpTheText() throws Exception
    {
        // A null event is enough; the status line arrives through showStatus, which adds the
        // "status: " prefix.
        started().mouseEnter(null, 0, 0);
        assertTrue(out.toString().contains("status: To http://localhost/\n"));
        BufferedImage image = frame();
        assertTrue(count(image, LIGHTUP) > 20);
        // The lightup colour replaces the text colour entirely, with no pixels of the plain text
        // colour left.
        assertEquals(0, count(image, TEXT));

        applet.mouseExit(null, 0, 0);
        image = frame();
        assertTrue(count(image, TEXT) > 20);
        assertEquals(0, count(image, LIGHTUP));
    }

    @Test
    void clickShowsTheUrlOrNoneWhenMalformed() throws Exception
    {
        // Only init is needed for a click; no drawing runs.
        open().init();
        applet.mouseDown(null, 0, 0);
        assertTrue(out.toString().contains("showDocument: http://localhost/ _blank\n"));
        close();

        // Cleared so that the next assertion sees this applet's output alone.
        out.reset();
        open("url", "localhost/no scheme", "target", "_self").init();
        applet.mouseDown(null, 0, 0);
        // A URL with no scheme is malformed; the message is printed without the status prefix, and
        // no showDocument line follows.
        assertEquals("Invalid URL\n", out.toString());
    }

    @Test
    void examplePageIsRefusedWithoutRegistration() throws Exception
    {
        // The example page from the working directory; registered is left as init sets it.
        applet = (firetitle)new AppletViewer(new File("example/firetitle.html").toURI().toURL()).applet;
        applet.init();
        applet.start();
        String error = "status: Registration parameter error\n";
        String contact = "status: Contact Emberworks, www.emberworks.example\n";
        waitFor(() -> out.toString().contains(contact), "the contact message");
        // The error must come first and the contact second, with nothing printed before them.
        assertTrue(out.toString().startsWith(error + contact));
        assertFalse(applet.registered);
        assertFalse(applet.ready);
        // Every pixel stays 0, the transparent starting value of the image, so paint draws
        // nothing.
        assertEquals(468 * 80, count(painted(), 0));
    }

    @Test
    void stopEndsDrawingAndStartBeginsAgain() throws Exception
    {
        started();
        frame();
        applet.stop();
        // Lets a frame already under way finish, since sleeptime is 100 ms; the next 400 ms must
        // change nothing.
        Thread.sleep(100);
        int[] heat = applet.heat.clone();
        Thread.sleep(400);
        assertArrayEquals(heat, applet.heat);

        applet.start();
        frame();
        assertFalse(Arrays.equals(heat, applet.heat));
    }

    @Test
    void intParametersReadHexOrDecimalAndZeroOtherwise() throws Exception
    {
        // "big" is not a number, so fontsize falls into the zero case.
        open("textcolor", "FF8000", "step", "12", "fontsize", "big");
        assertEquals(0xFF8000, applet.getIntParameter("textcolor", 16));
        assertEquals(12, applet.getIntParameter("step", 10));
        assertEquals(0, applet.getIntParameter("fontsize", 10));
        assertEquals(0, applet.getIntParameter("absent", 10));
    }

    @Test
    void paletteFadesFromFirstFireColorToSecond() throws Exception
    {
        open("firecolor1", "FF0000", "firecolor2", "000000").init();
        assertEquals(0, applet.palette[0]);
        // The expected reds 247, 127 and 0 at indices 1, 16 and 32 equal 255*(32-i)/32 truncated.
        assertEquals(0xFFF70000, applet.palette[1]);
        assertEquals(0xFF7F0000, applet.palette[16]);
        assertEquals(0xFF000000, applet.palette[32]);
    }

    @Test
    void scrollRotatesTheFirst65RowsUpByStep() throws Exception
    {
        open("step", "2").init();
        for(int i = 0; i < applet.heat.length; i++)
        {
            // Each cell holds its row number, which shows where rows end up after scrolling.
            applet.heat[i] = i / 468;
        }
        applet.scrollBuffer();
        // Row 0 now holds row 2 and row 62 holds row 64; rows 63 and 64 wrap round to rows 0 and
        // 1.
        assertEquals(2, applet.heat[0]);
        assertEquals(64, applet.heat[62 * 468 + 467]);
        assertEquals(0, applet.heat[63 * 468]);
        assertEquals(1, applet.heat[64 * 468 + 467]);
    }

    @Test
    void scaleImageTakesTheNearestSourcePixel() throws Exception
    {
        BufferedImage source = new BufferedImage(100, 1, BufferedImage.TYPE_INT_ARGB);
        for(int x = 0; x < 100; x++)
        {
            // Opaque, with blue equal to x, so each grabbed pixel names its source column.
            source.setRGB(x, 0, 0xFF000000 | x);
        }
        int[] scaled = new int[200];
        // grabPixels blocks until the scaled Image has been read into scaled.
        new PixelGrabber(open().scaleImage(source, 200, 1), 0, 0, 200, 1, scaled, 0, 200).grabPixels();
        // Destination 3 maps to 3*100/200 = 1.5, truncated to 1; destination 199 maps to 99.5,
        // giving 99 = 0x63.
        assertEquals(0xFF000001, scaled[3]);
        assertEquals(0xFF000063, scaled[199]);
    }
}
