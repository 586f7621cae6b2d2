import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers: random numbers, integer geometry, array streams, drawing and music. Angles are
 * int degrees 0..359 measured in the caller's y sense; world boxes are corners {x1,y1,x2,y2}.
 */
public final class MathUtil {

  /** Marquee state of the selected slot name: pixel offset, and calls waited before scrolling. */
  public static int scrollX;
  public static int scrollY;

  private static final Random rnd = new Random();
  private static Player music;

  /** sin(d) * 16384 for d = 0..90. */
  private static final short[] SIN = {
    0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406,
    3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924,
    7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087,
    10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733,
    12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726,
    14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964,
    16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384,
  };

  /** 0..n-1; 0 when n is not positive. */
  public static int random(int n) {
    return n <= 0 ? 0 : rnd.nextInt(n);
  }

  /** lo..hi-1. */
  public static int random(int lo, int hi) {
    return lo + random(hi - lo);
  }

  public static boolean rollPercent(int p) {
    return random(100) < p;
  }

  /** Integer square root of dx*dx + dy*dy, rounded down. */
  public static int distance(int dx, int dy) {
    long n = (long)dx * dx + (long)dy * dy;
    long root = 0;
    long bit = 1L << 62;
    while (bit > n) {
      bit >>= 2;
    }
    while (bit != 0) {
      if (n >= root + bit) {
        n -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
      bit >>= 2;
    }
    return (int)root;
  }

  /** sin(deg) * 16384 for any int degree. */
  private static int sin(int deg) {
    deg %= 360;
    if (deg < 0) deg += 360;
    if (deg <= 90) return SIN[deg];
    if (deg <= 180) return SIN[180 - deg];
    if (deg <= 270) return -SIN[deg - 180];
    return -SIN[360 - deg];
  }

  /** The direction of (dx,dy) in whole degrees 0..359, as atan2(dy, dx); (0,0) gives 0. */
  public static int angleTo(int dx, int dy) {
    if (dx == 0 && dy == 0) return 0;
    long ax = Math.abs(dx);
    long ay = Math.abs(dy);
    // ay*cos(a) - ax*sin(a) falls as a grows; take the first a where it is not positive, or the
    // one before it when that lies nearer.
    int a = 0;
    while (a < 90 && ay * SIN[90 - a] - ax * SIN[a] > 0) {
      a++;
    }
    if (a > 0 && ay * SIN[91 - a] - ax * SIN[a - 1] < ax * SIN[a] - ay * SIN[90 - a]) {
      a--;
    }
    if (dx < 0) a = 180 - a;
    if (dy < 0) a = 360 - a;
    return a % 360;
  }

  /** r * cos(deg), rounded toward 0. */
  public static int offsetX(int r, int deg) {
    return r * sin(deg + 90) / 16384;
  }

  /** r * sin(deg), rounded toward 0. */
  public static int offsetY(int r, int deg) {
    return r * sin(deg) / 16384;
  }

  /** Inclusive: x1 <= px <= x2 and y1 <= py <= y2. */
  public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
    return px >= x1 && px <= x2 && py >= y1 && py <= y2;
  }

  public static boolean inRect(int px, int py, short[] r) {
    return inRect(px, py, r[0], r[1], r[2], r[3]);
  }

  public static boolean intersects(short[] a, short[] b) {
    return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  public static void translate(short[] box, int dx, int dy) {
    box[0] += dx;
    box[2] += dx;
    box[1] += dy;
    box[3] += dy;
  }

  /** Both points on one screen: |dx| <= 120 and |dy| <= 160. */
  public static boolean isNear(int x1, int y1, int x2, int y2) {
    return Math.abs(x2 - x1) <= 120 && Math.abs(y2 - y1) <= 160;
  }

  /**
   * (tx,ty) lies ahead of (x,y) along deg: its forward distance is 0..reach and its distance
   * across that line at most half.
   */
  public static boolean inFacingRange(int deg, int x, int y, int reach, int half, int tx, int ty) {
    long c = sin(deg + 90);
    long s = sin(deg);
    long dx = tx - x;
    long dy = ty - y;
    long ahead = dx * c + dy * s;
    return ahead >= 0 && ahead <= (long)reach * 16384 && Math.abs(dy * c - dx * s) <= (long)half * 16384;
  }

  /** Arrays are stored as an int length (-1 for null), then the values. */
  public static short[] readShorts(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) return null;
    short[] a = new short[n];
    for (int i = 0; i < n; i++) {
      a[i] = in.readShort();
    }
    return a;
  }

  public static int[] readInts(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) return null;
    int[] a = new int[n];
    for (int i = 0; i < n; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  public static byte[] readBytes(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) return null;
    byte[] a = new byte[n];
    in.readFully(a);
    return a;
  }

  public static void writeShorts(short[] a, DataOutputStream out) throws IOException {
    out.writeInt(a == null ? -1 : a.length);
    for (int i = 0; a != null && i < a.length; i++) {
      out.writeShort(a[i]);
    }
  }

  public static void writeInts(int[] a, DataOutputStream out) throws IOException {
    out.writeInt(a == null ? -1 : a.length);
    for (int i = 0; a != null && i < a.length; i++) {
      out.writeInt(a[i]);
    }
  }

  public static void writeBytes(byte[] a, DataOutputStream out) throws IOException {
    out.writeInt(a == null ? -1 : a.length);
    if (a != null) out.write(a);
  }

  /**
   * Fills r {x,y,w,h} with an ARGB colour. Alpha below 0xFF blends through an RGB image
   * (MicroEmulator's drawRGB copies pixels without blending, clip or translation).
   */
  public static void fillRect(Graphics g, short[] r, int argb) {
    int w = r[2];
    int h = r[3];
    if (w <= 0 || h <= 0) return;
    if ((argb >>> 24) == 0xFF) {
      g.setColor(argb);
      g.fillRect(r[0], r[1], w, h);
      return;
    }
    int[] pixels = new int[w * h];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = argb;
    }
    g.drawImage(Image.createRGBImage(pixels, w, h, true), r[0], r[1], Graphics.LEFT | Graphics.TOP);
  }

  /** flags and alpha are not used: the image is drawn whole and opaque. */
  public static void drawSprite(Graphics g, Image img, int x, int y, int anchor, int flags, int alpha) {
    if (img != null) g.drawImage(img, x, y, anchor);
  }

  /** "/img/" + name + ".png", or null when it cannot be read. */
  public static Image loadImage(String name) {
    try {
      return Image.createImage("/img/" + name + ".png");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Stops the current music, then, while GameWorld.soundOn, loops "/snd/" + id + ".mid". A host
   * without an audio device makes the player fail; that is ignored.
   */
  public static void playMusic(int id) {
    if (music != null) {
      try {
        music.stop();
        music.close();
      } catch (Throwable t) {
      }
      music = null;
    }
    if (!GameWorld.soundOn) return;
    try {
      InputStream in = MathUtil.class.getResourceAsStream("/snd/" + id + ".mid");
      music = Manager.createPlayer(in, "audio/midi");
      music.realize();
      music.setLoopCount(-1);
      music.start();
    } catch (Throwable t) {
      if (music != null) {
        try {
          music.close();
        } catch (Throwable t2) {
        }
      }
      music = null;
    }
  }

  /** One line at (x,y); a non-negative outline colour is drawn first at the four 1-px offsets. */
  public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
    if (s == null) return;
    if (outline >= 0) {
      g.setColor(outline);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.drawString(s, x, y - 1, anchor);
    }
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  /**
   * A message box drawn this frame, centred, sized like GameMenu.showDialog's type: wrapped text
   * and the left/right button labels (null hides one). Callers read the keys.
   */
  public static void drawText(Graphics g, String text, String left, String right, int type, int color) {
    int w = 210;
    int h = (FontPalette.lineHeight + 2 << 2) + 3;
    if (type == 1 || type == 4) {
      h = 145;
    } else if (type == 3) {
      w = 238;
      h = 318;
    }
    int x = (240 - w) / 2;
    int y = (320 - h) / 2;
    GameMenu.fillBox(g, x + 3, y + 3, w - 4, h - 4, 7400946);
    GameMenu.drawBox(g, x, y, w, h, 2303268);
    GameMenu.drawBox(g, x + 1, y + 1, w - 2, h - 2, 9496760);
    GameMenu.drawBox(g, x + 2, y + 2, w - 4, h - 4, 1341075);
    if (text != null) {
      TextRenderer.drawWrapped(g, text, 0, x + 3, y + 5, w - 8, h - 22, Graphics.HCENTER | Graphics.TOP, color, 0);
    }
    drawText(g, left, x + 4, y + h - 2, Graphics.LEFT | Graphics.BOTTOM, 16777215, 0);
    drawText(g, right, x + w - 4, y + h - 2, Graphics.RIGHT | Graphics.BOTTOM, 16777215, 0);
  }

  /**
   * Text clipped to r {x,y,w,h}. Text that fits is drawn at the anchor; wider text waits 20 calls,
   * then scrolls left 2 px per call (scrollX, scrollY) and comes back in from the right edge.
   */
  public static void drawText(Graphics g, String s, short[] r, int anchor, int color, int outline) {
    if (s == null) return;
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.setClip(r[0], r[1], r[2], r[3]);
    int width = g.getFont().stringWidth(s);
    if (width <= r[2]) {
      int x = r[0];
      if ((anchor & Graphics.HCENTER) != 0) {
        x += r[2] >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x += r[2];
      }
      drawText(g, s, x, (anchor & Graphics.BOTTOM) != 0 ? r[1] + r[3] : r[1], anchor, color, outline);
    } else {
      drawText(g, s, r[0] - scrollX, r[1], Graphics.LEFT | Graphics.TOP, color, outline);
      if (scrollY < 20) {
        scrollY++;
      } else if ((scrollX += 2) > width) {
        scrollX = -r[2];
      }
    }
    g.setClip(cx, cy, cw, ch);
  }
}
