import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of a pack: frames made of sheet parts, and actions made of timed steps. A part is
 * 7 shorts: sheet slot, sx, sy, w, h, dx, dy (top-left relative to the anchor). A step is 16
 * shorts: frame, ticks, move, flags (bit 0 = event), then boxes 0 feet, 1 body and 2 attack, each
 * x1, y1, x2, y2 relative to the anchor.
 */
public final class Animation {
  private static final int PART = 7;
  private static final int STEP = 16;

  /** Sheets the part slots index into; UiRenderer swaps its own set in around UI drawing. */
  private static SpriteSheet[] sheets;

  public int actionCount;
  /** frames[f]: the parts of global frame f, PART shorts each */
  private short[][] frames;
  /** actions[a]: the steps of action a, STEP shorts each */
  private short[][] actions;

  public static void setSheets(SpriteSheet[] sheetSet) {
    sheets = sheetSet;
  }

  /** Reads one anim record: short frameCount, frames, short actionCount, actions. */
  public static Animation read(DataInputStream dis) throws IOException {
    Animation anim = new Animation();
    anim.frames = readRecords(dis, PART);
    anim.actions = readRecords(dis, STEP);
    anim.actionCount = anim.actions.length;
    return anim;
  }

  /** short count, then count lists of (short n, n records of size shorts). */
  private static short[][] readRecords(DataInputStream dis, int size) throws IOException {
    short[][] lists = new short[dis.readShort()][];
    for (int i = 0; i < lists.length; i++) {
      lists[i] = new short[dis.readShort() * size];
      for (int j = 0; j < lists[i].length; j++) {
        lists[i][j] = dis.readShort();
      }
    }
    return lists;
  }

  /** Offset of the step in actions[action], or -1 when either is out of range. */
  private int stepAt(int action, int step) {
    if (action < 0 || action >= actionCount || step < 0 || step >= actions[action].length / STEP) return -1;
    return step * STEP;
  }

  public int stepCount(int action) {
    if (action < 0 || action >= actionCount) return 0;
    return actions[action].length / STEP;
  }

  /** Forward pixels per tick of the step; 0 when out of range. */
  public int move(int action, int step) {
    int s = stepAt(action, step);
    return s < 0 ? 0 : actions[action][s + 2];
  }

  public boolean hasEvent(int action, int step) {
    int s = stepAt(action, step);
    return s >= 0 && (actions[action][s + 3] & 1) != 0;
  }

  /**
   * Advances state {step, tick} by one tick. The step changes once tick reaches the step's ticks;
   * after the last step, or for an unknown action or step, the state becomes {0, 0}.
   */
  public void update(short action, short[] state) {
    int s = stepAt(action, state[0]);
    if (s < 0) {
      state[0] = 0;
      state[1] = 0;
      return;
    }
    state[1]++;
    if (state[1] >= actions[action][s + 1]) {
      state[1] = 0;
      state[0]++;
      if (state[0] >= stepCount(action)) state[0] = 0;
    }
  }

  /**
   * A new array holding box kind (0 feet, 1 body, 2 attack) of the step, not mirrored; all zeros
   * when anything is out of range.
   */
  public short[] getHitBox(byte kind, int action, short step) {
    short[] box = new short[4];
    int s = stepAt(action, step);
    if (s >= 0 && kind >= 0 && kind <= 2) {
      System.arraycopy(actions[action], s + 4 + kind * 4, box, 0, 4);
    }
    return box;
  }

  public void drawFrame(Graphics g, int action, short step, int x, int y, boolean flip) {
    drawFrame(g, action, step, x, y, flip, null);
  }

  /** As the 6-argument form, shifted by offsets[0], offsets[1] when offsets is not null. */
  public void drawFrame(Graphics g, int action, short step, int x, int y, boolean flip, short[] offsets) {
    int s = stepAt(action, step);
    if (s < 0) return;
    if (offsets != null) {
      x += offsets[0];
      y += offsets[1];
    }
    drawFrame(g, actions[action][s], x, y, flip);
  }

  /** Draws global frame frameId with its anchor at x, y; flip mirrors each part about the anchor. */
  public void drawFrame(Graphics g, short frameId, int x, int y, boolean flip) {
    if (frameId < 0 || frameId >= frames.length || sheets == null) return;
    short[] parts = frames[frameId];
    for (int i = 0; i < parts.length; i += PART) {
      int slot = parts[i];
      if (slot < 0 || slot >= sheets.length || sheets[slot] == null) continue;
      int dx = flip ? -parts[i + 5] - parts[i + 3] : parts[i + 5];
      sheets[slot].draw(g, parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4], x + dx, y + parts[i + 6], flip);
    }
  }
}
