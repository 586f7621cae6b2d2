import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sheet image that animation parts are cut from. A missing image, or a region that does not
 * fit inside it, draws nothing.
 */
final class SpriteSheet {
  private Image image;

  static SpriteSheet load(String name) {
    SpriteSheet sheet = new SpriteSheet();
    sheet.image = MathUtil.loadImage(name);
    return sheet;
  }

  /** Draws region sx, sy, w, h with its top-left at x, y; flip uses transform 2 (TRANS_MIRROR). */
  void draw(Graphics g, int sx, int sy, int w, int h, int x, int y, boolean flip) {
    if (image == null || w <= 0 || h <= 0 || sx < 0 || sy < 0
        || sx + w > image.getWidth() || sy + h > image.getHeight()) return;
    g.drawRegion(image, sx, sy, w, h, flip ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
