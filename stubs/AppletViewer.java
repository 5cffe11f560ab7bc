/* Stand-in for the browser's applet host (what appletviewer did), since no Java plug-in can be had:
   reads a page's <applet> tag and its <param> tags, hands the applet a stub and a context, and shows it
   in a window with a status line under it. It does the host's part and no more.
   Usage: java -cp target/classes AppletViewer PAGE.html */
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
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
   static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
   static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

   URL            page;
   Map<String,String> params = new HashMap<>();
   Applet         applet;
   Frame          frame;
   Label          status = new Label();
   String         shown;

   public static void main(String[] args) throws Exception {
      AppletViewer viewer = new AppletViewer(args[0]);
      viewer.frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            viewer.close();
            System.exit(0);
         }
      });
      viewer.begin();
   }

   /* reads the page (a path or a URL) and shows its applet, not yet started */
   AppletViewer(String location) throws Exception {
      page = new URL(new File(".").toURI().toURL(), location);
      String html;
      try (InputStream in = page.openStream()) { html = new String(in.readAllBytes(), "ISO-8859-1"); }
      Map<String,String> tag = null;
      Matcher t = TAG.matcher(html);
      while (t.find()) {
         Map<String,String> attrs = new HashMap<>();
         Matcher a = ATTR.matcher(t.group(2));
         while (a.find())
            attrs.put(a.group(1).toLowerCase(), a.group(2)!=null ? a.group(2) : a.group(3)!=null ? a.group(3) : a.group(4));
         if (t.group(1).equalsIgnoreCase("applet")) tag = attrs;
         else params.put(attrs.get("name").toLowerCase(), attrs.get("value"));
      }
      String code = tag.get("code").replaceFirst("\\.class$", "");
      applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
      applet.setStub(this);
      applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
      frame = new Frame("Applet Viewer: " + code);
      frame.add(applet, BorderLayout.CENTER);
      frame.add(status, BorderLayout.SOUTH);
      frame.pack();
      frame.setVisible(true);
   }

   void begin() {
      System.out.println(applet.getAppletInfo());
      applet.init();
      applet.start();
   }

   void close() {
      applet.stop();
      applet.destroy();
      frame.dispose();
   }

   /* AppletStub */
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return page; }
   public URL getCodeBase() { return page; }
   public String getParameter(String name) { return params.get(name.toLowerCase()); }
   public AppletContext getAppletContext() { return this; }
   /**
    * A new size is ignored here, while appletviewer resizes the applet's window.
    */
   public void appletResize(int width, int height) { }

   /* AppletContext */
   public AudioClip getAudioClip(URL url) { return null; }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   /**
    * Gives null for any name, unlike a browser's context, which finds applets on the page by name.
    */
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
   public void showDocument(URL url) { showDocument(url, "_self"); }
   public void showDocument(URL url, String target) {
      // Only records and prints the request; no page is opened, as a browser would.
      shown = url + " " + target;
      System.out.println("showDocument: " + shown);
   }
   public void showStatus(String msg) { status.setText(msg); }
   /**
    * The stream is dropped, so getStream gives null even for a key that was set, unlike the
    * AppletContext contract.
    */
   public void setStream(String key, InputStream stream) { }
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
