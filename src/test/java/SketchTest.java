import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import controlP5.Button;
import controlP5.DropdownList;
import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** The sketch as main() starts it, driven through its controls. Runs under Xvfb. */
public class SketchTest {
  static collapsus s;
  static File dir;

  /** Starts the sketch, waits for its first frames, then stops its loop so the test drives it. */
  @BeforeClass
  public static void start() throws Exception {
    s = new collapsus();
    PApplet.runSketch(new String[] { "collapsus" }, s);
    // Waits at most 1000 times 10 ms, 10 s in all, for the third frame.
    for (int i = 0; i < 1000 && s.frameCount < 3; i++) {
      Thread.sleep(10);
    }
    // With the loop stopped, draw runs only when a test calls it, so the controls change only
    // through the test's own calls and events.
    s.noLoop();
    // Gives a frame already under way time to end before the tests touch the sketch.
    Thread.sleep(300);
    dir = Files.createTempDirectory("sketch").toFile();
  }

  @AfterClass
  public static void stop() {
    s.dispose();
    s.frame.dispose();
  }

  static void click(float x, float y) {
    s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, (int) x, (int) y, PApplet.LEFT, 1));
  }

  static void type(String text) {
    for (char c : text.toCharArray()) {
      s.postEvent(new KeyEvent(null, 0, KeyEvent.TYPE, 0, c, 0));
    }
  }

  /** A new run from data/sample with the side panel built; files go to the test's folder. */
  static void animation() {
    // An earlier test may have left a run, the result screen or the publish form behind, so these
    // are cleared before the directory screen is rebuilt.
    s.sketchPath = dir.getPath();
    s.publish = s.result = false;
    s.cl = null;
    s.drawDirSelector();
    s.startBtn();
    s.drawUI();
  }

  @Test
  public void startsOnTheDirectoryScreenOfTheSample() {
    assertEquals(s.displayWidth, s.frame.getWidth());
    assertEquals(0, s.frame.getX());
    assertTrue(s.frame.isUndecorated());
    assertNotNull(s.baseImg);
    assertEquals(3, s.blendImgFn.size());
    assertFalse(Arrays.asList(s.previewImg).contains(null));
    s.cl = null;
    s.drawDirSelector();
    // A point inside the Start button, which sits at half the width and 55% of the height.
    click(s.screenWidth * 0.5f + 10, s.screenHeight * 0.55f + 10);
    assertNotNull("Start is unlocked and starts the run", s.cl);
  }

  @Test
  public void blendModeItemReachesCollapseAndRestarts() {
    animation();
    DropdownList list = (DropdownList) s.cp5.getGroup("blendModeLst");
    // A new run starts with difference selected.
    assertEquals("difference", list.getItem((int) list.getValue()).getText());
    s.cl.next();
    s.cl.next();
    // The bar lies just above the list's position, so this press toggles the list open.
    click(s.screenWidth - 110, 176);      // opens the list from its bar
    // The open list is drawn and hit-tested above the other controls. (296 - 186) / 20 = 5.5 gives
    // item 5, lighten.
    click(s.screenWidth - 110, 186 + 5 * 20 + 10); // item 5, over the controls under it
    assertEquals("lighten", s.cl.getBlendMode());
    // The change restarts the run, so cur is back at 0.
    assertEquals(0, s.cl.cur);
  }

  @Test
  public void theResultIsDrawnWholeAndCentred() {
    animation();
    s.cl.next();
    s.cl.next();
    s.cl.draw();
    assertNotEquals(0xff000000, s.get(s.screenWidth / 2, s.screenHeight / 2));
    // The 4:3 sample on a screen of another shape leaves black bands at one pair of sides.
    assertTrue(s.get(s.screenWidth / 2, 2) == 0xff000000 || s.get(2, s.screenHeight / 2) == 0xff000000);
  }

  @Test
  public void thresholdSliderTakesThePointerAndRestarts() {
    animation();
    s.cl.next();
    click(s.screenWidth - 120 + 50, 112);
    // A press sets the slider from the pointer's position across its width, and the change
    // restarts the run.
    assertEquals(382, s.cl.getThresh(), 4);
    assertEquals(0, s.cl.cur);
  }

  @Test
  public void windowRadioTakesTheSliderAndFallsBackToAllImages() {
    animation();
    click(s.screenWidth - 120 + 25, 320); // window slider at a quarter: about 26
    click(s.screenWidth - 115, 305);      // A NUMBER AT A TIME
    assertEquals(26, s.cl.getWindow(), 1);
    click(s.screenWidth - 115, 305);      // clicked again: none is active, so ALL IMAGES is reselected
    assertEquals(0, s.cl.getWindow());
  }

  @Test
  public void averageHidesItsButtonUntilARestart() {
    animation();
    s.avgBtn();
    s.cl.next();
    s.cl.next();
    s.drawUI();
    click(s.screenWidth - 110, 217);
    assertTrue(s.cl.isAvg());
    assertEquals("a hidden button takes no click", 2, s.cl.cur);
    assertEquals("2/4 (Average)", s.cl.getProgressString());
  }

  @Test
  public void outputSavesEveryFrameUntilClickedAgainAndSaveWritesASnapshot() {
    animation();
    // Output: while it is on, each step writes name_NNN.tga, counted from 000.
    click(s.screenWidth - 115, 380);
    s.cl.next();
    s.cl.next();
    assertTrue(new File(dir, s.cl.name + "_000.tga").exists());
    assertTrue(new File(dir, s.cl.name + "_001.tga").exists());
    click(s.screenWidth - 115, 380);
    // The frames are deleted after Output is clicked off, so the check below sees only what a
    // later step would write.
    for (File tga : dir.listFiles((d, n) -> n.endsWith(".tga"))) {
      tga.delete();
    }
    s.cl.next();
    assertEquals(0, dir.list((d, n) -> n.endsWith(".tga")).length);
    s.saveBtn();
    assertEquals(1, dir.list((d, n) -> n.endsWith("_snapshot.png")).length);
    assertEquals("Done", ((Button) s.cp5.get("saveBtn")).getCaptionLabel().getText());
  }

  @Test
  public void backReturnsToTheDirectoryScreen() {
    animation();
    // Back sits near the bottom right corner; it drops the run, and the next draw rebuilds the
    // directory screen's controls.
    click(s.screenWidth - 110, s.screenHeight - 110);
    assertNull(s.cl);
    s.draw();
    assertNotNull(s.cp5.get("dirSelectorBtn"));
  }

  @Test
  public void submitPostsTheFormToTheGalleryAndBackStartsANewRun() throws Exception {
    animation();
    s.cl.next();
    s.uploadBtn();
    s.draw();
    // No field has been clicked yet, so the first field must already hold the focus once the form
    // is drawn.
    type("Ann");
    click(s.screenWidth / 2 + 60, s.screenHeight / 2 - 92);
    type("Dusk");
    click(s.screenWidth / 2 + 60, s.screenHeight / 2 - 42);
    // \b is BACKSPACE, which removes the x, so the field reads Kassel.
    type("Kassx\bel");
    click(s.screenWidth / 2 + 60, s.screenHeight / 2 + 8);
    type("Pinhole");
    click(s.screenWidth / 2 + 60, s.screenHeight / 2 + 58);
    type("ann@example.org");
    click(s.screenWidth / 2 + 55, s.screenHeight / 2 + 105);
    File uploads = new File(dir, "uploads");
    // Port 0 takes a free port. The http.proxy properties send plain-HTTP requests made through
    // Java's URL connections to this local server.
    HttpServer server = gallery.UploadServer.start(0, uploads);
    System.setProperty("http.proxyHost", "127.0.0.1");
    try {
      System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      s.submitBtn();
      assertTrue(s.result && s.success);
      // The temporary .upload.png is gone after a successful post.
      assertFalse(new File(dir, ".upload.png").exists());
      File[] stored = uploads.listFiles((d, n) -> n.endsWith(".png"));
      PImage image = s.loadImage(stored[0].getPath());
      assertEquals(s.cl.out.width, image.width);
      assertEquals(s.cl.out.height, image.height);
      String fields = new String(Files.readAllBytes(new File(stored[0].getPath().replace(".png", ".txt")).toPath()));
      assertEquals("author=Ann\nshow_author=1\ntitle=Dusk\nlocation=Kassel\ncamera=Pinhole\nlocation=Kassel\n"
          + "email=ann@example.org\nnewsletter=1\n", fields);

      server.stop(0);
      // Opening and closing a socket yields a port with nothing listening, so the second submit
      // cannot connect and its .upload.png is kept.
      try (ServerSocket closed = new ServerSocket(0)) {
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
      }
      s.submitBtn();
      assertTrue(s.result);
      assertFalse(s.success);
      assertTrue(new File(dir, ".upload.png").exists());
    } finally {
      // The proxy must not outlive the test, as the sketch and its JVM are shared.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    s.draw();
    s.backBtn2();
    s.startBtn();
    s.draw();
    assertNotNull("the animation's side panel, not the result screen", s.cp5.get("backBtn"));
  }
}
