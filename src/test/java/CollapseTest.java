/*
 * Checks the Collapse run of the collapsus sketch without starting the sketch. Each test writes
 * small opaque PNGs into a fresh temporary folder with write. start then lists that folder with
 * bg.png as the background, sorts the other images, builds the run through startBtn and applies
 * the first frame, blend mode and threshold before a reset. steps advances the run and copies its
 * output pixels. The first step shows only the start frame, and each later step blends in one
 * image; results are compared exactly, or per channel within 1 through near.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import processing.core.PImage;

/** Collapse's rules, through a sketch instance (not started, under Xvfb) and images the test writes. */
public class CollapseTest {
  /**
   * Opaque black and opaque white as ARGB ints, the form the pixels arrays hold.
   */
  static final int B = 0xff000000, W = 0xffffffff;
  final collapsus s = new collapsus();
  final File dir;

  /**
   * JUnit makes a new instance for each test method, so every test gets its own sketch and its own
   * empty folder.
   */
  public CollapseTest() throws IOException {
    dir = Files.createTempDirectory("collapse").toFile();
    // Processing resolves relative paths against sketchPath, so anything the sketch saves by a
    // relative name lands in this folder.
    s.sketchPath = dir.getPath();
  }

  /** Writes an opaque image of w by h pixels, given row by row, or all of one colour. */
  void write(String name, int w, int h, int... pixels) {
    PImage img = s.createImage(w, h, PImage.RGB);
    img.loadPixels();
    for (int i = 0; i < w * h; i++) {
      // A single colour fills every pixel; otherwise pixels must hold w*h values, row by row. For
      // example, write("a.png", 2, 1, c1, c2) puts c1 left and c2 right.
      img.pixels[i] = pixels[pixels.length == 1 ? 0 : i];
    }
    img.updatePixels();
    img.save(new File(dir, name).getPath());
  }

  /** The run as Start builds it: bg.png is the background, the other images come in name order. */
  @SuppressWarnings("unchecked")
  collapsus.Collapse start(String firstFrame, String blendMode, int thresh) {
    assertTrue(s.setupDirSelector(dir.getPath(), "bg.png"));
    // The folder listing comes in no fixed order, so sorting the paths makes the blend order
    // follow the file names.
    Collections.sort(s.blendImgFn);
    s.startBtn();
    s.cl.setFirstFrame(firstFrame);
    s.cl.setBlendMode(blendMode);
    s.cl.setThresh(thresh);
    // The setters come first and every test counts its steps from this reset.
    s.cl.reset();
    return s.cl;
  }

  /** Within 1 in each channel: Processing 2.2.1's PImage.copy() may come out one lower. */
  static void near(String what, int expected, int actual) {
    // Compares alpha, red, green and blue one byte at a time. 0xff7f7f7f against 0xff7e7f7f
    // passes; a difference of 2 in any channel fails.
    for (int shift = 0; shift < 32; shift += 8) {
      assertEquals(what, expected >>> shift & 0xff, actual >>> shift & 0xff, 1);
    }
  }

  static int[] steps(collapsus.Collapse c, int n) {
    for (int i = 0; i < n; i++) {
      c.next();
    }
    // loadPixels makes the pixels array match the image, and the clone keeps later steps from
    // changing the returned array.
    c.out.loadPixels();
    return c.out.pixels.clone();
  }

  @Test
  public void eachStepBlendsOneImageInAndAnImageThatFailsToLoadStillCounts() {
    write("bg.png", 2, 1, 0xff646464);
    write("a.png", 2, 1, 0xffc83232, 0xff646464);
    write("b.png", 2, 1, W);
    write("c.png", 2, 1, 0xff646464, 0xff3232c8);
    collapsus.Collapse c = start("Black", "normal", 1);
    // b.png is deleted after start has listed it, so the run still counts four steps, and the step
    // that meets it leaves the output as it was.
    new File(dir, "b.png").delete();
    assertArrayEquals(new int[] { B, B }, steps(c, 1));
    assertEquals("1/4", c.getProgressString());
    assertArrayEquals(new int[] { 0xffc83232, B }, steps(c, 1));
    assertArrayEquals(new int[] { 0xffc83232, B }, steps(c, 1));
    assertEquals("3/4", c.getProgressString());
    assertArrayEquals(new int[] { 0xffc83232, 0xff3232c8 }, steps(c, 1));
    // next returns false once every image has been used, and the progress stays at the last count.
    assertFalse(c.next());
    assertEquals("4/4", c.getProgressString());
  }

  @Test
  public void thresholdLeavesOutPixelsCloseToTheBackgroundAndZeroLetsAllThrough() {
    write("bg.png", 2, 1, 0xff646464);
    write("a.png", 2, 1, 0xff6e6e6e, 0xffc8c8c8); // 30 and 300 from the background
    // Each channel of the left pixel is 10 off the background, 30 in all, which a threshold of 31
    // leaves out, so the black start shows. At 0 both pixels pass.
    assertArrayEquals(new int[] { B, 0xffc8c8c8 }, steps(start("Black", "normal", 31), 2));
    assertArrayEquals(new int[] { 0xff6e6e6e, 0xffc8c8c8 }, steps(start("Black", "normal", 0), 2));
  }

  @Test
  public void startModes() {
    write("bg.png", 1, 1, 0xff102030);
    write("a.png", 1, 1, W);
    String[] modes = { "Black", "50% Grey", "White", "Background", "Alpha" };
    // One step shows the start frame alone, so each entry is the mode's own fill; Alpha starts
    // fully transparent, 0.
    int[] first = { B, 0xff7f7f7f, W, 0xff102030, 0 };
    for (int i = 0; i < modes.length; i++) {
      near(modes[i], first[i], steps(start(modes[i], "normal", 0), 1)[0]);
    }
  }

  @Test
  public void blendModes() {
    // On a transparent start the first image passes through, and the second is blended onto it.
    write("bg.png", 2, 1, B);
    write("a.png", 2, 1, 0xffc8641e, 0xff808080);
    write("b.png", 2, 1, 0xff3cb4ff, 0xff808080);
    // A throwaway run on a 1x1 image only supplies the list of mode names; blended holds the
    // expected pixels in that same order.
    String[] modes = s.new Collapse(s.createImage(1, 1, PImage.RGB), s.blendImgFn).blendModes();
    int[][] blended = { { 0xff3cb4ff, 0xff808080 }, { 0xff828c8e, 0xff808080 }, { 0xff2e461d, 0xff404040 },
        { 0xffd6d2ff, 0xffc0c0c0 }, { 0xff3c641e, 0xff808080 }, { 0xffc8b4ff, 0xff808080 },
        { 0xff8c50e1, 0xff000000 }, { 0xfffae6e1, 0xfffefefe }, { 0xffa78ce2, 0xff808080 },
        { 0xffac8c3b, 0xff818181 }, { 0xff5da5ff, 0xff818181 }, { 0xffb17c37, 0xff808080 },
        { 0xffffffff, 0xffffffff }, { 0xff15231e, 0xff010101 }, { 0xffe6be9d, 0xffc0c0c0 } };
    assertEquals(15, modes.length);
    for (int i = 0; i < modes.length; i++) {
      assertArrayEquals(modes[i], blended[i], steps(start("Alpha", modes[i], 0), 3));
    }
  }

  @Test
  public void aWindowKeepsOnlyTheLatestImages() {
    write("bg.png", 5, 1, B);
    for (int i = 0; i < 5; i++) {
      int[] pixels = { B, B, B, B, B };
      pixels[i] = W;
      write("img" + i + ".png", 5, 1, pixels);
    }
    collapsus.Collapse c = start("Black", "normal", 1);
    c.setWindow(3);
    // Six steps are the start frame and five images; with a window of 3 only the last three
    // images' white pixels remain.
    assertArrayEquals(new int[] { B, B, W, W, W }, steps(c, 6));
    c.setWindow(0);
    // With a window of 0 every image counts again, so all five pixels are white.
    assertArrayEquals(new int[] { W, W, W, W, W }, steps(c, 6));
  }

  @Test
  public void averageIsThePerChannelMeanWithTheBackgroundUntilAReset() {
    write("bg.png", 1, 1, 0xff001e3c);
    write("a.png", 1, 1, 0xff5a5a5a);
    write("b.png", 1, 1, 0xff1e3c96);
    collapsus.Collapse c = start("Black", "normal", 0);
    c.requestAvg();
    // The mean includes the background but not the black start: red (0x00+0x5a+0x1e)/3 = 0x28,
    // green 180/3 = 0x3c, blue 300/3 = 0x64.
    assertEquals(0xff283c64, steps(c, 3)[0]);
    assertEquals("3/3 (Average)", c.getProgressString());
    c.reset();
    assertFalse(c.isAvg());
  }

  @Test
  public void anImageOfAnotherSizeIsFittedInsideAndCentred() {
    write("bg.png", 8, 6, B);
    write("a.png", 4, 2, W); // fits the width: 8x4, one row down
    write("b.png", 2, 4, W); // fits the height: 3x6, two columns across
    collapsus.Collapse c = start("Black", "normal", 0);
    int[] wide = steps(c, 2);
    for (int y = 0; y < 6; y++) {
      // 4x2 scaled to the width of 8 is 8x4, placed (6-4)/2 = 1 row down, so rows 1 to 4 are
      // white.
      near("row " + y, y >= 1 && y <= 4 ? W : B, wide[y * 8]);
    }
    // b is 2x4 scaled to 3x6, at (8-3)/2 = 2 columns in; row 0 was left black by a, so only b's
    // columns 2 to 4 show there.
    int[] both = steps(c, 1);
    for (int x = 0; x < 8; x++) {
      near("column " + x, x >= 2 && x <= 4 ? W : B, both[x]);
    }
  }

  @Test
  public void choosingTheBackgroundAndItsFolder() {
    write("bg.png", 3, 1, B);
    write("a.png", 1, 1, W);
    write("c.PNG", 1, 1, W);
    write("notes.txt", 1, 1, W);
    assertTrue(s.setupDirSelector(dir.getPath(), null));
    assertNotNull(s.baseImg);
    assertEquals(2, s.blendImgFn.size());
    // Choosing a file makes it the background: the 3-wide bg.png.
    s.dirSelected(new File(dir, "bg.png"));
    assertEquals(3, s.baseImg.width);
    assertEquals(2, s.blendImgFn.size());
    assertFalse(s.blendImgFn.contains(dir.getPath() + "/notes.txt"));
    // A null choice, and a folder that does not exist, both leave the background and the image
    // list as they were.
    s.dirSelected(null);
    assertFalse(s.setupDirSelector(dir.getPath() + "/missing", null));
    assertEquals(3, s.baseImg.width);
    assertEquals(2, s.blendImgFn.size());
  }
}
