/**
 * Key state as bit masks. Key events arrive on the UI thread and are latched; update() at the
 * start of each tick turns the latch into this tick's pressed, released and held bits.
 */
public final class Input {

  /** Keys physically down, and edges latched since the last update. */
  private static int held;
  private static int latchedPressed;
  private static int latchedReleased;

  /** This tick's bits. */
  private static int down;
  private static int pressed;
  private static int released;

  /** The mask bit of a key code; 0 for keys the game does not use. */
  private static int bitOf(int keyCode) {
    switch (keyCode) {
      case -1:
      case 50:
        return 1;
      case -2:
      case 56:
        return 2;
      case -3:
      case 52:
        return 4;
      case -4:
      case 54:
        return 8;
      case 48:
        return 16;
      case 49:
        return 32;
      case 51:
        return 64;
      case 53:
        return 128;
      case 55:
        return 256;
      case 57:
        return 512;
      case 42:
        return 1024;
      case 35:
        return 2048;
      case -6:
        return 4096;
      case -7:
        return 8192;
      case -5:
        return 16384;
      case -8:
        return 32768;
      default:
        return 0;
    }
  }

  /**
   * Repeats of a held key count as presses too: the player keeps walking only while each tick
   * sees a press (PlayerCharacter state 1).
   */
  public static synchronized void keyPressed(int keyCode) {
    int bit = bitOf(keyCode);
    latchedPressed |= bit;
    held |= bit;
  }

  public static synchronized void keyReleased(int keyCode) {
    int bit = bitOf(keyCode);
    held &= ~bit;
    latchedReleased |= bit;
  }

  /** A key pressed and released since the last update still counts as held for this tick. */
  public static synchronized void update() {
    pressed = latchedPressed;
    released = latchedReleased;
    down = held | latchedPressed;
    latchedPressed = 0;
    latchedReleased = 0;
  }

  /** Any bit of mask went down this tick. */
  public static boolean isKeyPressed(int mask) {
    return (pressed & mask) != 0;
  }

  public static boolean isDown(int mask) {
    return (down & mask) != 0;
  }

  public static boolean isReleased(int mask) {
    return (released & mask) != 0;
  }

  /** Drops this tick's pressed and released edges; held keys stay held. */
  public static void clearInput() {
    pressed = 0;
    released = 0;
  }
}
