import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

//
//  Stand-in for the applet viewer, the host program that browsers and the JDK's removed
//  appletviewer were; none can be had here. It reads the page's <applet> tag and <param>s,
//  gives the applet its stub and context, puts it in a Frame and calls init() and start().
//

public class AppletViewer implements AppletStub, AppletContext
{
    URL     page;
    Map<String,String> params = new HashMap<String,String>();

    public static void main(String[] args) throws Exception
    {
        open(args[0]);
    }

    /**
     * Starts the applet of the page at path and returns the frame that holds it, shown.
     */
    public static Frame open(String path) throws Exception
    {
        File file = new File(path);
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        AppletViewer viewer = new AppletViewer();
        viewer.page = file.toURI().toURL();

        Matcher tag = Pattern.compile("<applet\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        tag.find();
        Map<String,String> applet = attributes(tag.group(1));
        Matcher param = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (param.find()) {
            Map<String,String> p = attributes(param.group(1));
            viewer.params.put(p.get("name").toLowerCase(), p.get("value"));
        }

        final Applet ap = (Applet) Class.forName(applet.get("code")).getDeclaredConstructor().newInstance();
        ap.setStub(viewer);
        ap.setPreferredSize(new Dimension(Integer.parseInt(applet.get("width")),
                                          Integer.parseInt(applet.get("height"))));
        final Frame frame = new Frame(applet.get("code"));
        frame.add(ap);
        frame.pack();
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                ap.stop();
                ap.destroy();
                frame.dispose();
            }
            });
        ap.init();
        ap.start();
        frame.setVisible(true);
        return frame;
    }

    static Map<String,String> attributes(String text)
    {
        Map<String,String> map = new HashMap<String,String>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(text);
        while (m.find()) {
            map.put(m.group(1).toLowerCase(), m.group(2));
        }
        return map;
    }

    //-----AppletStub
    public boolean isActive() { return false; }
    public URL getDocumentBase() { return page; }
    /**
     * This gives the page's own URL, not the folder of the applet's classes as a browser does.
     */
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    //-----AppletContext
    /**
     * Returns the image already loaded, so that it is drawn on the first drawImage.
     */
    public Image getImage(URL url)
    {
        try {
            // The whole image is read before returning. A browser's getImage returns at once and
            // loads later.
            return ImageIO.read(url);
        } catch (Exception e) {
            return null;
        }
    }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
