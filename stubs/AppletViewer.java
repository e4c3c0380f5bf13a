// Stand-in for the applet's host (a browser or applet viewer), which no registry serves for JDK 17.
// It reads a page's first <applet> tag and its <param> tags, shows the applet in a window with a
// status line, and serves it as its AppletStub and AppletContext. It does the host's part, no more.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s\">]+))");

    private final URL page; // The page that embeds the applet
    private final Map<String, String> parameters = new HashMap<>(); // <param> tags by lower-case name
    private final Frame frame = new Frame();
    private final Label status = new Label();
    final Applet applet;

    public static void main(String[] args) throws Exception // start: open the page, init, start
    {
        Applet applet = new AppletViewer(new File(args[0]).toURI().toURL()).applet;
        applet.init();
        applet.start();
    }

    // Opens the page and shows its first applet, without calling init() or start()
    public AppletViewer(URL page) throws Exception
    {
        this.page = page;
        String html;
        try (InputStream in = page.openStream())
        {
            html = new String(in.readAllBytes());
        }

        Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if(!tag.find())
        {
            throw new IllegalArgumentException("No <applet> tag in " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));

        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while(param.find())
        {
            Map<String, String> p = attributes(param.group(1));
            parameters.put(p.get("name").toLowerCase(), p.get("value"));
        }

        String code = attributes.get("code").replaceFirst("\\.class$", "");
        applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                                              Integer.parseInt(attributes.get("height"))));

        frame.setTitle(code);
        frame.add(applet, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                System.exit(0);
            }

            // A browser stops the applet while its page is hidden and starts it again when shown
            public void windowIconified(WindowEvent e)
            {
                applet.stop();
            }

            public void windowDeiconified(WindowEvent e)
            {
                applet.start();
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    private static Map<String, String> attributes(String text) // name="value" pairs of a tag
    {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while(m.find())
        {
            map.put(m.group(1).toLowerCase(), m.group(2) != null? m.group(2): m.group(3));
        }
        return map;
    }

    // AppletStub

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return page;
    }

    public URL getCodeBase()
    {
        try
        {
            return new URL(page, ".");
        }
        catch(java.net.MalformedURLException e)
        {
            return page;
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    // AppletContext

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public void showStatus(String text)
    {
        status.setText(text);
        System.out.println("status: " + text);
    }

    // A browser would open the document; there is none here
    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showDocument(URL url)
    {
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return null;
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
