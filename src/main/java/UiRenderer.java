/*
 * Loads UI form layouts from a binary resource into static tables and draws form entries onto a
 * MIDP Graphics, each as an optional fill, border, animation and text. Every entry is a row of 18
 * shorts, and the helpers read fixed slots: 2 and 3 pick the animation and what is passed to
 * drawFrame, 4 an alternate, 5 and 6 color indexes, 9 to 12 bounds, 13 an anchor index and 14 the
 * text mode. Constructing an instance loads the tables, and initFrameStates must run before
 * drawing that reads stored frames. All fields are static, so one set of scroll variables serves
 * every scrolling entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiRenderer {
  private static String[] names;
  private static short[][] nameRefs;
  private static short[][][] entries;
  private static short[][][] frameStates;

  static {
    // Reads only the header of the UI resource: the first short sizes the outer frameStates array
    // and the next is skipped. On failure frameStates stays null.
    try {
      DataInputStream dis = GameWorld.openResource("uires_1.bin");
      short animCount = dis.readShort();
      dis.readShort();
      frameStates = new short[animCount][][];
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads animation 0 on first use, then gives each of its actions a two-slot record set to zero.
   * Only frameStates[0] is filled here, and playAnimationIn reads slot 0 as the stored frame.
   */
  public static void initFrameStates() {
    if (animations[0] == null) {
      GameWorld.loadAnimations("uires_1.bin", new int[] { 0 }, animations, imageSets);
    }
    frameStates[0] = new short[animations[0].actionCount][2];
    for (int i = 0; i < frameStates[0].length; i++) {
      frameStates[0][i][0] = 0;
      frameStates[0][i][1] = 0;
    }
  }

  /** 当前表单, 物品项 */
  private static int curForm;

  private static int curItem;

  /**
   * A negative slot 2 means the entry has no animation.
   */
  private static short getAnimId(int formId, int itemIndex) {
    return entries[formId][itemIndex][2];
  }

  /** 动画帧 */
  private static short getAnimFrame(int formId, int itemIndex) {
    return entries[formId][itemIndex][3];
  }

  /** 填充颜色 */
  private static int getFillColor(int formId, int itemIndex) {
    // A negative slot 5 means no fill and yields -1; otherwise the slot indexes GameWorld.colors.
    if (entries[formId][itemIndex][5] < 0) return -1;
    return GameWorld.colors[entries[formId][itemIndex][5]];
  }

  /** 边框颜色 */
  private static int getBorderColor(int formId, int itemIndex) {
    if (entries[formId][itemIndex][6] < 0) return -1;
    return GameWorld.colors[entries[formId][itemIndex][6]];
  }

  /**
   * 获取项边界。
   *
   * @return
   *         short[4]，依次为x、y、w、h
   */
  public static short[] getBounds(int formId, int itemIndex) {
    // Returns a new array copied from slots 9 to 12, so callers may change it without touching the
    // table.
    short[] bounds = new short[4];
    System.arraycopy(entries[formId][itemIndex], 9, bounds, 0, 4);
    return bounds;
  }
  /**
   * 文本模式
   * 
   * <pre>
   * 0：一行输出
   * 1：滚动输出
   * 其他：直接绘制
   * </pre>
   */
  private static int getTextMode(int formId, int itemIndex) {
    return entries[formId][itemIndex][14];
  }

  public UiRenderer() {
    curForm = 0;
    curItem = 0;
    String datFile = "/bin/uiform_1.bin";
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(UiRenderer.class.getResourceAsStream(datFile));
      // Names come before entries in the stream, so the two loads must run in this order. Any
      // exception is only printed, leaving the later tables unset.
      loadNames(dis);

      loadEntries(dis);

      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private static void loadNames(DataInputStream dis) throws IOException {

    // Layout per name: a ref count, that many shorts, then a string read by readUTF.
    short nameCount = dis.readShort();
    UiRenderer.names = new String[nameCount];
    nameRefs = new short[nameCount][];
    for (int i = 0; i < nameCount; i++) {
      short refCount = dis.readShort();
      UiRenderer.nameRefs[i] = new short[refCount];
      for (int j = 0; j < refCount; j++) {
        UiRenderer.nameRefs[i][j] = dis.readShort();
      }
      String name = dis.readUTF();
      UiRenderer.names[i] = name;
    }
  }

  private static void loadEntries(DataInputStream dis) throws IOException {

    // Layout: a form count, then for each form an item count followed by 18 shorts per item. A
    // form with count 0 gets an empty array.
    short formCount = dis.readShort();
    UiRenderer.entries = new short[formCount][][];
    for (int i = 0; i < formCount; i++) {
      short itemCount = dis.readShort();
      UiRenderer.entries[i] = new short[itemCount][];
      for (int j = 0; j < itemCount; j++) {
        UiRenderer.entries[i][j] = new short[18];
        for (int k = 0; k < 18; k++) {
          UiRenderer.entries[i][j][k] = dis.readShort();
        }
      }
    }

  }

  public static final void drawLabel(Graphics g, String text, int formId, int itemIndex, int textColor,
                                     int shadowColor, int textWidth) {
    // Null text returns before any table lookup.
    if (text == null) return;

    short anchorIndex = entries[formId][itemIndex][13];
    // Slot 13 must index anchors, 0 to 9. The value found there is passed on as the text anchor.
    drawTextInBounds(g, text, formId, itemIndex, anchors[anchorIndex], textColor, shadowColor, textWidth);
  }

  /** 滚动参数 */
  private static int scrollOffset = 0;
  /**
   * scrollKey and scrollText identify the text now scrolling; a call with a different widthOffset
   * or text restarts the scroll at offset 0.
   */
  private static int scrollKey = 0;
  /**
   * Milliseconds a newly scrolling text stays still before its offset starts falling by 1 per
   * draw.
   */
  private static int scrollDelayMs = 1500;
  private static long scrollStartTime=0;
  private static String scrollText="";

  public static short[] getBoundsOf(short formId, short itemIndex) {
    short[] bounds = new short[4];
    System.arraycopy(entries[formId][itemIndex], 9, bounds, 0, 4);
    return bounds;
  }

  private static int[] anchors = new int[] {
    0x14, 6, 0x24, 0x11, 3, 0x41, 0x21, 0x18, 10, 0x28,
  };

  private static Animation[] animations = new Animation[20];
  private static SpriteSheet[] imageSets = new SpriteSheet[35];
  /**
   * Shared scratch values set by each animation draw; playAnimationAt keeps the previous call's
   * values when its band switch matches no case.
   */
  private static short animId, animFrame, animAux;

  public static void playAnimationCentered(Graphics g, int frameIndex, short[] bounds) {
    // Draws at the center of the bounds: x 10 and w 30 give cx 25.
    playAnimationAt(g, frameIndex, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
  }

  public static void playAnimationAt(Graphics g, int frameIndex, int cx, int cy) {
    // Each 500-wide band of frameIndex picks entry 1 to 6 of form 7 and is rebased: 1203 is band
    // 2, entry 3, frame 203. Java division truncates toward zero, so -1 to -499 land in band 0,
    // while values below -499 or from 3000 up match no case.
    switch (frameIndex / 500) {
      case 0:
        animId = getAnimId(7, 1);
        animFrame = getAnimFrame(7, 1);
        break;
      case 1:
        animId = getAnimId(7, 2);
        animFrame = getAnimFrame(7, 2);
        frameIndex -= 500;
        break;
      case 2:
        animId = getAnimId(7, 3);
        animFrame = getAnimFrame(7, 3);
        frameIndex -= 1000;
        break;
      case 3:
        animId = getAnimId(7, 4);
        animFrame = getAnimFrame(7, 4);
        // Bands 3 to 5 subtract the offset chosen by GameWorld.playerClass, which must be 0 to 2,
        // not a fixed band start.
        frameIndex -= skillIconFrames[GameWorld.playerClass];
        break;
      case 4:
        animId = getAnimId(7, 5);
        animFrame = getAnimFrame(7, 5);
        frameIndex -= skillIconFrames[GameWorld.playerClass];
        break;
      case 5:
        animId = getAnimId(7, 6);
        animFrame = getAnimFrame(7, 6);
        frameIndex -= skillIconFrames[GameWorld.playerClass];
        break;
    }

    if (animId < 0) {
      System.out.println("动画ID不存在");
      return;
    }
    // Animation reads from the UI image sets only for this draw, and the global sheets are put
    // back right after.
    Animation.setSheets(imageSets);
    animations[animId].drawFrame(g, animFrame, (short)frameIndex, cx, cy, false);
    Animation.setSheets(GameWorld.spriteSheets);
  }

  public static final int[] skillIconFrames = {
    1500, 2000, 2500
  };

  /**
   * Each value is the matching skillIconFrames entry plus 4.
   */
  public static final int[] lockedSkillIconFrames = {
    1504, 2004, 2504
  };

  public static final void drawNumberString(Graphics g, String numStr, short[] bounds, int type) {
    if (numStr == null) return;

    // The start position uses 8 per character for types 1 to 3 and 7 otherwise, while the loop
    // advances by 6 and 7.
    int spacing = 7;
    switch (type) {
      case 1:
      case 2:
      case 3:
        spacing = 8;
        break;
      default:
        spacing = 7;
        break;
    }
    int offset = 0;
    int length = numStr.length();
    // Right-aligns the string: x 10, w 60 and three type 0 characters give nx = 10 + (60 - 21) + 3
    // - 1 = 51, then 58 and 65.
    short nx = (short)(bounds[0] + (bounds[2] - length * spacing) + spacing / 2 - 1);
    short ny = (short)(bounds[1] + bounds[3] / 2);

    for (int i = 0; i < length; i++) {
      char digit = numStr.charAt(i);
      int frameIndex = 0;
      // Symbols map to frames 10 to 16, and digits map to 0 to 9 through the character code minus
      // 48. Any other character yields whatever that subtraction gives.
      switch (digit) {
        case '%':
          frameIndex = 13;
          break;
        case '+':
          frameIndex = 10;
          break;
        case '-':
          frameIndex = 11;
          break;
        case '/':
          frameIndex = 12;
          break;
        case ':':
          frameIndex = 14;
          break;
        case 'D':
          frameIndex = 15;
          break;
        case 'U':
          frameIndex = 16;
          break;
        default:
          frameIndex = digit - 48;
          break;
      }
      int actualFrame = frameIndex;
      // Type 2 shifts the frame into band 1 and type 3 into band 2 of playAnimationAt, so they
      // draw from entries 2 and 3 of form 7; types 0 and 1 use entry 1.
      switch (type) {
        case 1:
          spacing = 6;
          break;
        case 2:
          actualFrame += 500;
          spacing = 6;
          break;
        case 3:
          actualFrame += 1000;
          spacing = 6;
          break;
        default:
          spacing = 7;
          break;
      }
      playAnimationAt(g, (short)actualFrame, nx, ny);

      nx += spacing;
    }

    // Resets the clip to the full 240 by 320 area, whatever the frame drawing left.
    g.setClip(0, 0, 240, 320);

  }

  public static void playAnimationIn(Graphics g, int formId, int itemId, short[] bounds, int frameIndex) {
    animId = getAnimId(formId, itemId);
    animFrame = getAnimFrame(formId, itemId);
    animAux = entries[formId][itemId][4];
    if (animId < 0) {
      System.out.println("动画ID不存在");
      return;
    }
    int tx = bounds[0] + bounds[2] / 2;
    int ty = bounds[1] + bounds[3] / 2;

    Animation.setSheets(imageSets);
    // A slot 4 of -1 draws the slot 3 animation at frameIndex, or at the frame stored in
    // frameStates when frameIndex is -1. Any other slot 4 value is drawn through the shorter
    // drawFrame form instead.
    if (animAux == -1) {
      if (frameIndex != -1) animations[animId].drawFrame(g, animFrame, (short)frameIndex, tx, ty, false);
      else animations[animId].drawFrame(g, animFrame, frameStates[animId][animFrame][0], tx, ty, false);
    } else {
      animations[animId].drawFrame(g, animAux, tx, ty, false);
    }
    Animation.setSheets(GameWorld.spriteSheets);
  }

  private static void drawEntryAt(Graphics g, int formId, int itemId, int frameIndex) {
    short[] bounds = getBounds(formId, itemId);
    playAnimationIn(g, formId, itemId, bounds, frameIndex);
  }

  public static void drawEntry(Graphics g, int formId, int itemId, int frameIndex) {
    drawEntryWithLabel(g, formId, itemId, -1, -1, -1, null, frameIndex);
  }


  private static void drawBorder(Graphics g, int formId, int itemId, int borderColor) {
    short[] bounds = getBounds(formId, itemId);
    int bcolor = borderColor;
    if (borderColor == -1) {
      bcolor = getBorderColor(formId, itemId);
    }
    g.setColor(bcolor);
    // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the outline
    // inside the w by h box.
    g.drawRect(bounds[0], bounds[1], bounds[2] - 1, bounds[3] - 1);
  }
  private static void drawPlainText(Graphics g, String text, int formId, int itemId, int textAlign, int textColor, int shadowColor) {
    short[] bounds = getBounds(formId, itemId);

    int tx = 0;
    int ty = 0;
    // Align 17 centers x in the box; any other align starts 2 pixels in. Both center one line
    // vertically: y 0, h 20 and line height 12 give ty 4.
    if (textAlign == 17) {
      tx = bounds[0] + bounds[2] / 2;
      ty = bounds[1] + (bounds[3] - FontPalette.lineHeight) / 2;
    } else {
      tx = bounds[0] + 2;
      ty = bounds[1] + (bounds[3] - FontPalette.lineHeight) / 2;
    }
    // A negative shadow skips the outline. Otherwise four copies offset by one pixel frame the
    // text, drawn first so the text lies on top.
    if (shadowColor >= 0) {
      g.setColor(shadowColor);
      g.drawString(text, tx + 1, ty, textAlign);
      g.drawString(text, tx - 1, ty, textAlign);
      g.drawString(text, tx, ty + 1, textAlign);
      g.drawString(text, tx, ty - 1, textAlign);
    }
    g.setColor(textColor);
    g.drawString(text, tx, ty, textAlign);
  }

  private static void drawFill(Graphics g, int formId, int itemId, int fillColor) {
    short[] bounds = getBounds(formId, itemId);
    int fcolor = fillColor;
    if (fillColor == -1) fcolor = getFillColor(formId, itemId);
    g.setColor(fcolor);
    g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
  }

  private static void drawTextInBounds(Graphics g, String text, int formId, int itemId, int textAlign, int textColor, int shadowColor, int widthOffset) {
    short[] bounds = getBounds(formId, itemId);
    switch (getTextMode(formId, itemId)) {
      case 0:
        // Mode 0 draws one marquee line in a rect moved down to center a single line.
        TextRenderer.drawMarquee(g, text, new Rect(bounds[0], bounds[1] + (bounds[3] - FontPalette.lineHeight) / 2, bounds[2], bounds[3]), textColor, shadowColor, widthOffset);
        break;
      case 1:
        if (scrollKey != widthOffset || !(scrollText.equals(text))) {
          scrollText = text;
          scrollOffset = 0;
          scrollKey = widthOffset;
          scrollStartTime = System.currentTimeMillis();
        }
        // drawWrapped returns the total text height; the offset only falls once the delay has
        // passed and that height exceeds the box.
        int totalHeight = TextRenderer.drawWrapped(g, text, scrollOffset, bounds[0], bounds[1], bounds[2], bounds[3], textAlign, textColor, shadowColor);
        if (System.currentTimeMillis() - scrollStartTime >= scrollDelayMs && totalHeight > bounds[3]) {
          scrollOffset--;
        }
        // Once the text has scrolled fully past the top, it restarts below the box. With box
        // height 40 and text height 100, the offset runs 0 down to -101, then jumps to 40 and
        // keeps falling with no new delay.
        if (-scrollOffset > totalHeight) {
          scrollOffset = bounds[3];
        }
        break;
      default:
        drawPlainText(g, text, formId, itemId, textAlign, textColor, shadowColor);
        break;
    }
  }

  public static void drawEntryWithLabel(Graphics g, int formId, int itemId, int textAlign, int textColor, int shadowColor, String text, int frameIndex) {
    // An item of -1 draws nothing. Layers go fill, border, animation, then text, each skipped when
    // its slot is unset.
    if (itemId == -1) return;
    if (getFillColor(formId, itemId) != -1) {
      drawFill(g, formId, itemId, -1);
    }

    if (getBorderColor(formId, itemId) != -1) {
      drawBorder(g, formId, itemId, -1);
    }

    if (getAnimId(formId, itemId) >= 0) {
      drawEntryAt(g, formId, itemId, frameIndex);
    }

    if (text != null) {
      // The text is drawn in the shadowColor argument with no shadow and align 0. widthOffset is 1
      // only for this one color, which also keys the scroll state.
      if (0xea008f == shadowColor) {
        drawTextInBounds(g, text, formId, itemId, 0, shadowColor, -1, 1);
      } else {
        drawTextInBounds(g, text, formId, itemId, 0, shadowColor, -1, 0);
      }
    }
  }


  public static void drawEntryButton(Graphics g, int formId, int itemId, int buttonId, int marginLeft, int textColor, String text, int frameIndex) {
    if (itemId == -1) return;
    // Entries always come from form 12, and the animation uses its stored frame.
    if (getFillColor(12, itemId) != -1) {
      drawFill(g, 12, itemId, -1);
    }

    if (getBorderColor(12, itemId) != -1) {
      drawBorder(g, 12, itemId, -1);
    }

    if (getAnimId(12, itemId) >= 0) {
      drawEntryAt(g, 12, itemId, -1);
    }

    if (text != null) {
      if (0xea008f == textColor) {
        drawTextInBoundsWrapped(g, text, 12, itemId, 0, textColor, -1, 1, true);
      } else {
        drawTextInBoundsWrapped(g, text, 12, itemId, 0, textColor, -1, 0, true);
      }
    }
  }

  /**
   * Works like drawTextInBounds but with no shadow and align 0 in every mode, and mode 0 uses
   * drawClipped instead of a marquee. It shares the same scroll state.
   */
  private static void drawTextInBoundsWrapped(Graphics g, String text, int formId, int itemId, int textAlign, int textColor, int shadowColor, int widthOffset, boolean wrapMode) {
    short[] bounds = getBounds(formId, itemId);
    switch (getTextMode(formId, itemId)) {
      case 0:
        TextRenderer.drawClipped(g, text, new Rect(bounds[0], bounds[1] + (bounds[3] - FontPalette.lineHeight) / 2, bounds[2], bounds[3]), textColor, -1, widthOffset);
        break;
      case 1:
        if (scrollKey != widthOffset || !(scrollText.equals(text))) {
          scrollText = text;
          scrollOffset = 0;
          scrollKey = widthOffset;
          scrollStartTime = System.currentTimeMillis();
        }
        int totalHeight = TextRenderer.drawWrapped(g, text, scrollOffset, bounds[0], bounds[1], bounds[2], bounds[3], 0, textColor, -1);
        if (System.currentTimeMillis() - scrollStartTime >= scrollDelayMs && totalHeight > bounds[3]) {
          scrollOffset--;
        }
        if (-scrollOffset > totalHeight) {
          scrollOffset = bounds[3];
        }
        break;
      default:
        drawPlainText(g, text, formId, itemId, 0, textColor, -1);
        break;
    }
  }

}
