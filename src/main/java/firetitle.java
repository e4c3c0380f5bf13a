import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class firetitle extends Applet implements Runnable
{
    private Thread thread; // Main update thread
    private Image offscreenImage; // Offscreen image used in double buffering
    private Graphics screenGraphics; // Graphics of applet
    private Graphics offscreenGraphics; // Graphics of offscreen image
    private Dimension size; // Size of applet window
    private Image bitmapImage; // User specified image
    private boolean bitmapLoaded; // Set if user specified image were loaded
    private Font font; // Bold/italic font of desired size
    private int fontSize; // Size of font
    boolean italic; // Font is italic
    boolean bold; // Font is bold
    private int sleepTime; // Time to sleep between frames
    private int scrollStep; // How fast the fire will rise
    private int flameReduce; // How the flames will grow smaller
    private int fireColor1;
    private int fireColor2;
    private Color textColor; // Color of text without highlight
    private Color backgroundColor; // Color of background
    private Color lightUpColor; // Color of highlight
    private String text; // Text shown
    private String url; // URL connected to
    private String target; // Target browser window
    boolean hovered = false; // Is the cursor inside the applet?
    private long lastFrameTime; // Time the last frame were displayed
    boolean textInFront; // User image or text in foreground?
    private Image fireImage; // The actual generated fire image

    double pi = 3.1415926535;
    int heat[]; // Heat map holding fire heat value
    int heatNext[]; // Used to keep track of fire heat value when scrolling
    int heatTemp[];
    int pixels[]; // Used while generating the fire
    int palette[]; // Color table; the fire colors
    Random random; // Used in heat map generator
    boolean ready; // Set when the offscreen frame is complete

    // Registration
    boolean registered = false;

    public void init() // applet start-up function
    {
        super.init();

        // Will do all the graphics ourselves
        setLayout(null);

        // Set applet size
        size = size();
        resize(size.width, size.height);

        // Load parameters
        loadParameters();
        
        
        // Calculate italic and bold booleans
        italic = getParameter("italic") != null && getParameter("italic").regionMatches(true, 0, "y", 0, 1);
        bold = getParameter("bold") != null && getParameter("bold").regionMatches(true, 0, "y", 0, 1);

		font = new Font(getParameter("font"),(bold? Font.BOLD: Font.PLAIN)+(italic? Font.ITALIC: Font.PLAIN),fontSize);

        // Allocate arrays
        heat = new int[size.width*80];
        heatNext = new int[size.width*80];
        pixels = new int[size.width*60];

        // A fixed seed gives the same fire pattern on every load.
        random = new Random(256); // Used in heat map generator

        MediaTracker tracker = new MediaTracker(this);

        // Load user image
        bitmapImage = getImage(getDocumentBase(), getParameter("bitmap"));
        tracker.addImage(bitmapImage, 0);

        // Wait for image to finish loading
        try
        {
            // scaleImage needs the loaded image dimensions, so this wait must finish first.
            tracker.waitForID(0);
        }
        catch(InterruptedException e)
        {
        }

        // Succeed?
        bitmapLoaded = bitmapImage != null && !tracker.isErrorAny();

        // Scale image
        if(bitmapLoaded)
        {
            bitmapImage = scaleImage(bitmapImage, size.width, size.height);
        }

        // Get graphic surfaces
        screenGraphics = getGraphics();
        offscreenImage = createImage(size.width, size.height);
        offscreenGraphics = offscreenImage.getGraphics();

        // Entry 0 stays 0, which is fully transparent in the default ARGB model, so cold fire lets
        // the background or bitmap show through.
        palette = new int[33]; // Color table; the fire colors

        // Calculate fire colors
        double r = (((fireColor1 & 0x00FF0000) - (fireColor2 & 0x00FF0000)) >> 16) / 32.0;
        double g = (((fireColor1 & 0x0000FF00) - (fireColor2 & 0x0000FF00)) >> 8) / 32.0;
        double b = ((fireColor1 & 0x000000FF) - (fireColor2 & 0x000000FF)) / 32.0;

        // Entries 1..32 fade from fireColor1 toward fireColor2. With red 255 and 0, r is 7.97 and
        // palette[16] gets red 127. run clamps indices to 31, so entry 32 is never shown.
        for(int i = 1; i < 33; i++)
        {
            palette[i] = 0xFF000000;
            palette[i] += (int)(((fireColor1 & 0x00FF0000) >> 16) - r * i) << 16;
            palette[i] += (int)(((fireColor1 & 0x0000FF00) >> 8) - g * i) << 8;
            palette[i] += (int)((fireColor1 & 0x000000FF) - b * i);
        }
    }

    public void loadParameters() // read parameters from HTML
    {
        // Runs before the other parameters are read. It sets registered, which decides whether run
        // ever draws.
        checkRegistration();

        sleepTime = getIntParameter("sleeptime", 10);
        scrollStep = getIntParameter("step", 10);
        flameReduce = getIntParameter("flamereduce", 10);
        textColor = new Color(getIntParameter("textcolor", 16));
        backgroundColor = new Color(getIntParameter("background", 16));
        fireColor1 = getIntParameter("firecolor1", 16);
        fireColor2 = getIntParameter("firecolor2", 16);
        lightUpColor = new Color(getIntParameter("lightupcolor", 16));
        fontSize = getIntParameter("fontsize", 10);
        text = getParameter("text");
        url = getParameter("url");
        target = getParameter("target");
        textInFront = getParameter("front") != null && getParameter("front").regionMatches(true, 0, "y", 0, 1);
    }

    public void run() // the main loop, draw the fire image
    {
        // Show the registration error forever when not registered
        if(registered == false)
        {
            // Unregistered, the thread never leaves this loop and nothing is drawn.
            while(true)
            {

                showStatus("Registration parameter error");
                try
                {
                    Thread.sleep(3000);
                }
                catch(InterruptedException e)
                {
                }
                showStatus("Contact Emberworks, www.emberworks.example");
                try
                {
                    Thread.sleep(3000);
                }
	        catch(InterruptedException e)
	        {
	        }

            }
        }

        // Set font in offscreen graphics
        offscreenGraphics.setFont(font);
        FontMetrics fm = offscreenGraphics.getFontMetrics(font);

        // Create first set of flame elements
        int count = (size.width >> 6) + 1;

        for(int i = 0; i < count; i++)
        {
            seedSquare(i*32, 1, 32, 180);
        }

        // Create second set of flame elements
        for(int i = 0; i < count; i++)
        {
            seedSquare(i*32, 33, 32, 180);
        }

        smoothWrap(count*32 + 1, 64);

        MediaTracker tracker = new MediaTracker(this);

        fireImage = createImage(new MemoryImageSource(size.width, 60,
                                                      pixels, 0, size.width));
        tracker.addImage(fireImage, 0);

        // Wait for image to finish loading

        try
        {
            tracker.waitForID(0);
        }
        catch(InterruptedException e)
        {
        }

        while(true)
        {
        
            lastFrameTime = System.currentTimeMillis();

            // Generate the fire for a new frame
            fireImage.flush();

            for(int y = 0; y < 60; y += 2)
            {
                // Flames thin toward the top: with flameReduce 10 the bottom row pair gets 230 and
                // the top pair 230 - 29*10 = -60.
                int d = (230 + flameReduce * (( y >> 1) - 29));

                for(int x = 0; x < size.width; x += 2)
                {
                    // Heat is sampled at half resolution with size.width as row stride. Row y>>1
                    // and column x>>1 give a palette index from 0 to 31, e.g. (230 + 18) >> 3 =
                    // 31.
                    int v = (d + heat[(y >> 1) * size.width + (x >> 1)]) >> 3;

                    if(v > 31)
                    {
                        v = 31;
                    }

                    if(v < 0)
                    {
                        v = 0;
                    }

                    // Each heat sample fills a 2x2 pixel block, so this loop steps by 2 in both
                    // directions. With an odd width the last column's block is 1 pixel wide.
                    int x1 = Math.min(x + 1, size.width - 1);
                    pixels[y*size.width + x] = pixels[(y + 1)*size.width + x] =
                    pixels[(y + 1)*size.width + x1] = pixels[y*size.width + x1] = palette[v];
                }
            }

            // Frame is being redrawn
            ready = false;

            // Wait for the fire image
            try
            {
                tracker.waitForID(0);
            }
            catch(InterruptedException e)
            {
            }

            // Clear screen with background color
            offscreenGraphics.setColor(backgroundColor);
            offscreenGraphics.fillRect(0, 0, size.width, size.height);

            // Draw bitmap
            if(bitmapLoaded)
            {
                if(textInFront)
                {
                    offscreenGraphics.drawImage(bitmapImage, 0, 0, this);
                }

                offscreenGraphics.drawImage(fireImage, 0, size.height - 60, this);

                if(!textInFront)
                {
                    offscreenGraphics.drawImage(bitmapImage, 0, 0, this);
                }
            }
            else // Only draw the fire
            {
                offscreenGraphics.drawImage(fireImage, 0, size.height - 60, this);
            }

            // Draw text
            offscreenGraphics.setColor(hovered? lightUpColor: textColor);
            // The baseline is centred approximately. With height 60 and fontSize 20 it lands at y
            // 35.
            offscreenGraphics.drawString(text,
                                         (size.width - fm.stringWidth(text)) >> 1,
                                         (size.height + (fontSize >> 1)) >> 1);

            ready = true;

            scrollBuffer();

            // lastFrameTime now holds the time left in this frame. It sleeps only when the frame
            // finished early.
            lastFrameTime += sleepTime - System.currentTimeMillis();

            if(lastFrameTime > 0)
            {
                try
                {
                    Thread.sleep(lastFrameTime);
                }
                catch(InterruptedException e)
                {
                }
            }

            update(screenGraphics);
        }
    }

    public Image scaleImage(Image image, int width, int height) // returns a resized version of image
    {
        int w = image.getWidth(this);
        int h = image.getHeight(this);

        int pixels[] = new int [w*h];

        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);

        try
        {
            pg.grabPixels();
        }
        catch(InterruptedException e)
        {
        }

        // Do scaling by plotting
        int scaledPixels[] = new int [width*height];

        for(int x = 0; x < width; x++)
        {
            for(int y = 0; y < height; y++)
            {
                // Nearest-neighbour scaling. With w 100 and width 200, x 3 reads source column 1.
                // It needs the image fully loaded so getWidth and getHeight are not -1.
                scaledPixels[x + y * width] = pixels[(x * w / width) + ((y * h / height) * w)];
            }
        }

        return createImage(new MemoryImageSource(width, height, scaledPixels, 0, width));
    }

    public void scrollBuffer() // scroll the fire
    {
        heatTemp = heat;

        // The heat map rotates up by scrollStep rows within its first 65 rows. The top rows wrap
        // to the bottom, so the fire loops. scrollStep must stay between 0 and 65.
        System.arraycopy(heat, 0, heatNext, size.width * (65 - scrollStep),
                         size.width * scrollStep);
        System.arraycopy(heat, size.width * scrollStep,
                         heatNext, 0, size.width * (65 - scrollStep));

        // The buffers swap instead of being reallocated. heatNext then holds the previous frame
        // and is fully overwritten on the next scroll.
        heat = heatNext;
        heatNext = heatTemp;
    }

    public boolean mouseExit(Event evt, int x, int y)
    {
        hovered = false;

        return true;
    }

    public boolean mouseEnter(Event evt, int x, int y)
    {
        hovered = true;
        showStatus("To " + url);

        return true;
    }

    public boolean mouseDown(Event evt, int x, int y)
    {
        URL theURL = null;

        try
        {
            theURL = new URL(url);
        }
        catch(MalformedURLException e)
        {
            System.out.println("Invalid URL");
            return true;
        }

        getAppletContext().showDocument(theURL, target);

        return true;
    }

    /**
     * Corners get random heat in [-offset, offset). With 180 that is -180 to 180.
     */
    public void seedSquare(int x, int y, int squareSize, int offset) // seed fire heightmap
    {
        // Seeds corners
        heat[x + y * size.width] = (int)((random.nextFloat() * offset * 2) -
                                          offset);
        heat[x + (y + squareSize + 1) * size.width] = (int)((random.nextFloat() * offset * 2) -
                                        offset);
        heat[x + squareSize + 1 + (y + squareSize + 1) * size.width] =
                                        (int)((random.nextFloat() * offset * 2) -
                                        offset);
        heat[x + squareSize + 1 + y * size.width] = (int)((random.nextFloat() * offset * 2) -
                                        offset);

        subdivide(x, y, squareSize, offset);
    }

    public void subdivide(int x, int y, int squareSize, int offset) // subdivide fire heightmap
    {
        // Midpoint displacement. The centre averages four corners plus noise in [-offset/2,
        // offset/2). The edge midpoints below average three points. offset is not reduced when
        // recursing.
        heat[x + (squareSize >> 1) + (y + (squareSize >> 1)) * size.width] =
                	(int)((heat[x + y * size.width] + heat[x + squareSize + (y + squareSize) * size.width] +
                	heat[x + squareSize + y * size.width] + heat[x + (y + squareSize) * size.width] +
                	(random.nextFloat() * offset) - (offset / 2)) / 4.0F);
                   
        heat[x + (squareSize >> 1) + y * size.width] =
                	(int)((heat[x + y * size.width] + heat[x + squareSize + y * size.width] +
                	heat[x + (squareSize >> 1) + (y + (squareSize >> 1)) * size.width] +
                	(random.nextFloat() * offset) - (offset / 2)) / 3.0F);

        // Blends the top edge with the row above so neighbouring squares join. Row 1 is skipped.
        if(y - 1 > 0)
        {
            heat[x + (squareSize >> 1) + y * size.width] =
                    ((heat[x + (squareSize >> 1) + y * size.width] +
                      heat[x + (squareSize >> 1) + (y - 1) * size.width]) / 2);
        }

        heat[x + (y + (squareSize >> 1)) * size.width] =
                	(int)((heat[x + squareSize + y * size.width] + heat[x + (squareSize >> 1) +
                	(y + (squareSize >> 1)) * size.width] + heat[x + squareSize +
                	(y + squareSize) * size.width] + (random.nextFloat() * offset) -
                	(offset / 2)) / 3.0F);

        if(x - 1 > 0)
        {
            heat[x + (y + (squareSize >> 1)) * size.width] =
                    ((heat[x + (y + (squareSize >> 1)) * size.width] +
                      heat[x - 1 + (y + (squareSize >> 1)) * size.width]) / 2);
        }

        heat[x + squareSize + (y + (squareSize >> 1)) * size.width] =
                	(int)((heat[x + (y + squareSize) * size.width] + heat[x + (squareSize >> 1) +
                	(y + (squareSize >> 1)) * size.width] + heat[x + squareSize +
                	(y + squareSize) * size.width] + (random.nextFloat() * offset) -
                	(offset / 2)) / 3.0F);

        heat[x + (squareSize >> 1) + (y + squareSize) * size.width] =
                	(int)((heat[x + y * size.width] + heat[x + (squareSize >> 1) + (y + (squareSize >> 1)) *
                	size.width] + heat[x + (y + squareSize) * size.width] + (random.nextFloat() *
                	offset) - (offset / 2)) / 3.0F);

        // Subdivide
        if(squareSize > 2)
        {
            subdivide(x, y, squareSize >> 1, offset);
            subdivide(x + (squareSize >> 1), y, squareSize >> 1, offset);
            subdivide(x, y + (squareSize >> 1), squareSize >> 1, offset);
            subdivide(x + (squareSize >> 1), y + (squareSize >> 1), squareSize >> 1, offset);
        }
    }

    public void smoothWrap(int width, int height) // smoothen fire heightmap
    {
        // Blends the first 10 rows with rows height..height-9, weighted i and 10-i, so row 0
        // matches row 64 across the wrap. Row 0 becomes 30/32 of row 64.
        for(int i = 0; i < 10; i++)
        {
            for(int j = 0; j < width; j++)
            {
                heat[j + i * size.width] =
                		(i * (heat[j + i * size.width]) +
                		(10 - i) * heat[j + (height - i) * size.width]) * 3 / 32;
            }
        }
    }

    public void paint(Graphics g) // redraw same data as prev. frame if ready
    {
        if(offscreenImage != null && ready)
        {
            g.drawImage(offscreenImage, 0, 0, this);
        }
    }

    public void update(Graphics g) // update graphics
    {
        paint(g);
    }

    public void checkRegistration() // check the registration string for accuracy
    {
        String regcode = getParameter("reg"); // get reg code
        String inpver = getParameter("demicron");
        // registered is true only when both parameters equal the expected strings.
        if(inpver.compareTo("www.emberworks.example")==0)
        {
            registered = true;
            if(regcode.compareTo("A00006")!=0)
            {
                registered = false;
            }
        }
        else
        {
            registered = false;
        }
    }

    public int getIntParameter(String name, int radix) // get parameters, verify
    {
        try
        {
            // The second argument is the radix (10 or 16), not a default. A missing or unparsable
            // parameter yields 0.
            return Integer.parseInt(getParameter(name), radix);
        }
        catch(NumberFormatException e)
        {
        }
        return 0;
    }

    public void start() // start update thread
    {
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop()
    {
        if((thread != null) && thread.isAlive())
        {
            thread.stop();
        }

        // Clearing thread lets start create a fresh thread after a stop.
        thread = null;
    }
}
