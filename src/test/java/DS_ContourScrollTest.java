/*
 * Tests the DS_ContourScroll applet by writing an HTML page with the given params into a temporary
 * folder and opening it through AppletViewer, which runs init() and start(). After freeze() has
 * ended the applet's own thread, each test calls stepScroll() and paintFrame() itself through
 * frame() and reads the colours that count() finds in the offscreen buffer. Mouse events go
 * straight to the applet through dispatchEvent. close() runs after every test, and openAt() runs
 * it again first, so at most one viewer is open at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Each test opens its own page through the stand-in host, as the start command does. */
public class DS_ContourScrollTest {
   /**
    * The exact credits text the page must carry; neverStartsWithoutTheCreditsLine shows that
    * init() stalls with a status message when it is absent or different.
    */
   static final String CREDITS = "Applet by Carl Lucatic (www.lucatic.example)";
   /**
    * The applet's size in the page; count() indexes pixels as p % W and p / W, so it assumes a W
    * by H image.
    */
   static final int W = 200, H = 80;

   @Rule public TemporaryFolder dir = new TemporaryFolder();
   AppletViewer viewer;
   DS_ContourScroll applet;

   /* writes a page with these credits and name, value pairs; returns its path */
   String page(String credits, String... params) throws Exception {
      // params alternates name and value, so an odd count throws on params[i + 1]; a null credits
      // leaves that param out.
      StringBuilder html = new StringBuilder("<applet code=\"DS_ContourScroll.class\" width=" + W + " height=" + H + ">\n");
      if (credits != null) html.append("<param name=credits value=\"" + credits + "\">\n");
      for (int i = 0; i < params.length; i += 2)
         html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
      // Each call gives a new uniquely named file in the rule's folder, which is removed after the
      // test.
      File f = dir.newFile();
      Files.writeString(f.toPath(), html + "</applet>\n");
      return f.getPath();
   }

   /* opens a page with the credits line and runs the applet's init() and start() */
   void open(String... params) throws Exception {
      openAt(page(CREDITS, params));
   }

   void openAt(String location) throws Exception {
      // Ends any applet already open so that tests which open a second page start from a fresh
      // applet.
      close();
      viewer = new AppletViewer(location);
      applet = (DS_ContourScroll)viewer.applet;
      viewer.begin();
   }

   /* lets the applet's own thread end its loop, so that the test steps the frames */
   void freeze() throws Exception {
      Thread t = applet.my_thread;
      applet.my_thread = null;
      // Waiting for the thread to end keeps its frames from racing with the stepScroll() calls the
      // test makes.
      t.join();
   }

   String png(int w, int h, int left, int right) throws Exception {
      BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++) im.setRGB(x, y, x < w / 2 ? left : right);
      // The name comes from the size, so a second image of the same size in one test makes newFile
      // throw; the page refers to it by bare name, resolved next to the page.
      File f = dir.newFile(w + "x" + h + ".png");
      ImageIO.write(im, "png", f);
      return f.getName();
   }

   void mouse(int id, int x) {
      // Every event is at the applet's vertical middle with a click count of 1.
      applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, H / 2, 1, false));
   }

   /* steps and paints one frame; returns what was drawn on the applet */
   BufferedImage frame() {
      applet.stepScroll();
      applet.paintFrame(applet.getGraphics());
      return (BufferedImage)applet.imbuff0;
   }

   /**
    * Counts pixels in [x0, x1) by [y0, y1); OR-ing in full alpha makes colours match whatever
    * their alpha byte.
    */
   static long count(BufferedImage im, int rgb, int x0, int y0, int x1, int y1) {
      return IntStream.range(0, W * H).filter(p -> {
         int x = p % W, y = p / W;
         return x >= x0 && x < x1 && y >= y0 && y < y1 && (im.getRGB(x, y) | 0xff000000) == (rgb | 0xff000000);
      }).count();
   }

   @After public void close() throws Exception {
      if (viewer == null) return;
      // Skips freeze() when a test has already ended the thread, since joining a null thread would
      // throw.
      if (applet.my_thread != null) freeze();
      viewer.close();
      viewer = null;
   }

   @Test public void scrollsTheOutlineLeftAndStartsAgain() throws Exception {
      open("text", "Hi", "textcolor", "00FF00", "bgcolor", "0000FF", "speed", "3", "pause", "20");
      assertEquals(1, applet.state);
      assertTrue(IntStream.of(applet.scrolltext).anyMatch(p -> p == 255));
      freeze();
      // With speed 3 one step moves sx from 40 to 37, and the loop below checks every pixel
      // against the scrolltext mask placed at that offset.
      applet.sx = 40;
      BufferedImage im = frame();
      assertEquals(37, applet.sx);
      for (int p = 0; p < W * H; p++) {
         int x = p % W - 37, y = p / W - applet.scrolltext_y;
         boolean text = x >= 0 && x < applet.scrollw && y >= 0 && y < applet.scrollh && applet.scrolltext[y * applet.scrollw + x] == 255;
         assertEquals(text ? 0xff00ff00 : 0xff0000ff, im.getRGB(p % W, p / W));
      }
      assertTrue(count(im, 0x00ff00, 0, 0, W, H) > 20);
      // Wrap trace: -scrollw-17 minus 3 gives -scrollw-20, which still stays; the next step puts
      // sx back at the right edge, W.
      applet.sx = -applet.scrollw - 17;
      applet.stepScroll();
      assertEquals(-applet.scrollw - 20, applet.sx);
      applet.stepScroll();
      assertEquals(W, applet.sx);
   }

   @Test public void scalesTheBackgroundImageOrFallsBackToTheColour() throws Exception {
      // A 20 by 10 image, red on the left half and green on the right, stretched to width W should
      // give W / 2 of each colour on the top row.
      open("image", png(20, 10, 0xff0000, 0x00ff00), "bgcolor", "0000FF");
      freeze();
      applet.sx = W;
      BufferedImage im = frame();
      assertEquals(W / 2, count(im, 0xff0000, 0, 0, W, 1));
      assertEquals(W / 2, count(im, 0x00ff00, 0, 0, W, 1));
      // An unreadable image leaves back_im filled with the opaque bgcolor.
      open("image", "missing.png", "bgcolor", "0000FF");
      assertTrue(IntStream.of(applet.back_im).allMatch(p -> p == 0xff0000ff));
   }

   @Test public void drawsTheOverlayTextAtItsPlace() throws Exception {
      open("overtext", "Over", "overtextcol", "FF00FF", "overtextcols", "00FFFF",
           "overTextSize", "20", "overtextx", "30", "overtexty", "10");
      freeze();
      BufferedImage im = frame();
      // The box runs from ascent above the baseline to descent below it, widened by 2 pixels right
      // and down; the baseline lies below the given y of 10.
      int base = applet.overTextY, left = 30, right = left + applet.overMetrics.stringWidth("Over") + 2;
      int top = base - applet.overMetrics.getAscent(), bottom = base + applet.overMetrics.getDescent() + 2;
      assertTrue(base > 10);
      long inside = count(im, 0xff00ff, left, top, right, bottom);
      assertTrue(inside > 20);
      // Every magenta pixel falls in the box; the second colour, cyan, also shows inside it.
      assertEquals(inside, count(im, 0xff00ff, 0, 0, W, H));
      assertTrue(count(im, 0x00ffff, left, top, right, bottom) > 0);
   }

   @Test public void drawsTheOverlayImageAtItsPlace() throws Exception {
      open("OverImage", png(8, 6, 0xff00ff, 0xff00ff), "OverImageX", "30", "OverImageY", "20");
      freeze();
      BufferedImage im = frame();
      // 8 by 6 gives 48 pixels, drawn unscaled at (30, 20) and nowhere else.
      assertEquals(48, count(im, 0xff00ff, 30, 20, 38, 26));
      assertEquals(48, count(im, 0xff00ff, 0, 0, W, H));
   }

   @Test public void mouseStopsAndShiftsTheScroll() throws Exception {
      open("speed", "2");
      freeze();
      // Entering shows the credits text without its bracketed part, and the scroll then stands
      // still.
      mouse(MouseEvent.MOUSE_ENTERED, 10);
      assertEquals("Applet by Carl Lucatic", viewer.status.getText());
      int sx = applet.sx;
      applet.stepScroll();
      assertEquals(sx, applet.sx);
      // With speed 2, a move right from 10 to 50 shifts sx by +2 and a move left to 40 shifts it
      // back.
      mouse(MouseEvent.MOUSE_MOVED, 50);
      assertEquals(sx + 2, applet.sx);
      mouse(MouseEvent.MOUSE_MOVED, 40);
      assertEquals(sx, applet.sx);
      mouse(MouseEvent.MOUSE_EXITED, 40);
      assertEquals("", viewer.status.getText());
      applet.stepScroll();
      assertEquals(sx - 2, applet.sx);

      // With interactive NO the mouse does not hold the scroll, and the status line shows
      // regstatusmsg instead of the credits.
      open("interactive", "NO", "regkey", "ABCDEFGHIJKL", "regstatusmsg", "Thanks for looking");
      freeze();
      mouse(MouseEvent.MOUSE_ENTERED, 10);
      assertEquals("Thanks for looking", viewer.status.getText());
      sx = applet.sx;
      mouse(MouseEvent.MOUSE_MOVED, 50);
      applet.stepScroll();
      assertEquals(sx - 2, applet.sx);
   }

   @Test public void unregisteredShowsTheSiteBoxAndLinksToIt() throws Exception {
      /* no key; then a wrong key on a page whose host name is localhost */
      for (String at : new String[] { page(CREDITS), "file://localhost" + page(CREDITS, "regkey", "WRONGKEY1234") }) {
         openAt(at);
         freeze();
         assertFalse(applet.regok);
         // The box is 127 by 15 pixels about the centre; it is blue only while the mouse is
         // inside.
         assertEquals(0, count(frame(), 0x0000ff, W / 2 - 63, H / 2 - 7, W / 2 + 64, H / 2 + 8));
         mouse(MouseEvent.MOUSE_ENTERED, W / 2);
         assertTrue(count(frame(), 0x0000ff, W / 2 - 63, H / 2 - 7, W / 2 + 64, H / 2 + 8) > 1000);
         mouse(MouseEvent.MOUSE_PRESSED, W / 2);
         assertEquals("http://www.lucatic.example _blank", viewer.shown);
      }
   }

   @SuppressWarnings("removal")
   @Test public void neverStartsWithoutTheCreditsLine() throws Exception {
      for (String credits : new String[] { null, "Applet by someone else" }) {
         viewer = new AppletViewer(page(credits, "text", "Hi"));
         applet = (DS_ContourScroll)viewer.applet;
         // init() runs in its own thread because without the credits line it does not return;
         // polling waits up to 100 times 50 ms.
         Thread init = new Thread(applet::init);
         init.start();
         for (int i = 0; i < 100 && !viewer.status.getText().startsWith("Don't"); i++) Thread.sleep(50);
         assertEquals("Don't remove Carl Lucatic's credits line", viewer.status.getText());
         assertEquals(0, applet.state);
         /* end it where it waits for the status line, outside the window system's lock */
         synchronized (viewer.status) {
            while (init.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            init.stop();
         }
         init.join();
         close();
      }
   }

   @Test public void holdsColoursSpeedAndPauseToTheirRules() throws Exception {
      // "F00" is taken as red and the non-hex "12345G" as black; speed 9 is capped to 4 and pause
      // -5 raised to 0.
      open("textcolor", "F00", "bgcolor", "12345G", "speed", "9", "pause", "-5");
      assertEquals(0xffff0000, applet.textc);
      assertEquals(0xff000000, applet.backc);
      assertEquals(4, applet.scrollspeedx);
      assertEquals(0, applet.scrollpause);
      // The keys are already lower case, as the viewer stores them, so readParameters() sees the
      // new values: speed is held to at least 1 and pause to at most 1000.
      viewer.params.put("speed", "0");
      viewer.params.put("pause", "5000");
      applet.readParameters();
      assertEquals(1, applet.scrollspeedx);
      assertEquals(1000, applet.scrollpause);
   }
}
