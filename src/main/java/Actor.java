import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every map object. values is the spawn record (0 type, 1 id, 2 flags, 3 state, 6
 * animation, 7 action, 8/9 feet x/y, 15 facing 0 left 1 right 2 up 3 down); stats the runtime
 * numbers (2 speed, 4/5 hp, 6/7 mp, 8 attack, 9 defence, 10 exp). GameWorld calls step() once a
 * tick; the subclasses hook in through the per-state handlers it dispatches to.
 */
public abstract class Actor
{
  public short[] values;
  public int[] stats;
  /** Cached enemy, see refreshTarget */
  public Actor target;
  /** {step, tick} of action values[7], advanced by Animation.update */
  public short[] offsets = new short[2];
  /** Ticks in the current state; the handlers count it, changeState zeroes it */
  public int ticks;
  /** Row selectors of state 5 (attack) and state 6 (hurt) */
  public byte phase;
  public byte subPhase;
  /** Soldier's chase: face the enemy once per chase */
  public byte chasePhase;
  /** While true, getFrameStep is not added */
  public boolean hitLanded;
  public short bonus;
  /** Countdown for setDelay/isReady */
  public short timer;
  public boolean timerEnabled;
  public short previousState;
  public short latestState;
  public short latestPreviousState;
  public boolean stateChanged;
  /** Death already processed (PathMover) */
  public boolean activated;
  /** Held by a scripted camera move */
  public boolean paused;
  public short cooldown;
  public short lock;
  public boolean skipDrop;
  public boolean[] immune = new boolean[3];
  /** Push direction of the last hit: the attacker's facing */
  public short hitDirection;
  /** Charge start point and progress: 0 none, 1 moving, 4 arrived or blocked */
  public short homeX;
  public short homeY;
  public int moveState;
  public short[] extraData;
  public short skillCooldown;

  private int goalX;
  private int goalY;
  /** True once the handlers may react to the step now shown (see hasFrameEvent) */
  private boolean frameEntered;
  /** True once the current action has played through since it started (see animDone) */
  private boolean actionPlayed;
  /** playAction status: action of animation 0, ticks left, its {step, tick} */
  private byte statusKind;
  private int statusTicks;
  private short[] statusFrame = new short[2];
  /** Floating texts, oldest first */
  private String[] texts;
  private int[] textAges;
  private int[] textColors;
  private int textCount;

  // ---------------------------------------------------------------- life cycle

  /** Spawn entry: takes the record, then lets the subclass set itself up. */
  public void loadFrames(short[] record)
  {
    this.values = record;
    this.offsets[0] = 0;
    this.offsets[1] = 0;
    this.loadParams();
    this.chooseFrame();
  }

  public void loadParams()
  {
  }

  public void save(DataOutputStream dos) throws IOException
  {
    MathUtil.writeShorts(this.values, dos);
    MathUtil.writeInts(this.stats, dos);
  }

  public void load(DataInputStream dis) throws IOException
  {
    this.values = MathUtil.readShorts(dis);
    this.stats = MathUtil.readInts(dis);
  }

  /**
   * One tick: timers, then updateWalk gets the first chance, then the handler of the state, then
   * the frame choice and the animation.
   */
  public final void step()
  {
    if (this.timer > 0)
    {
      this.timer--;
    }
    this.ageTexts();
    if (this.statusTicks > 0)
    {
      this.statusTicks--;
      GameWorld.animations[0].update((short)this.statusKind, this.statusFrame);
    }

    if (!this.updateWalk())
    {
      switch (this.values[3])
      {
        case 0:
          this.think();
          break;
        case 1:
          this.seekTarget();
          break;
        case 5:
          this.updateTargeting();
          break;
        case 6:
          this.advanceTimer();
          break;
        case 7:
          this.defend();
          break;
        case 8:
          this.activate();
          break;
        default:
          this.updateBaseState();
          break;
      }
    }

    this.chooseFrame();
    Animation anim = this.animation();
    if (anim != null)
    {
      short f = this.offsets[0];
      anim.update(this.values[7], this.offsets);
      this.frameEntered = this.offsets[0] != f;
    }
    this.actionPlayed |= this.offsets[0] == 0 && this.offsets[1] == 0;
  }

  // ---------------------------------------------------------------- state and animation

  public void changeState(short n)
  {
    this.previousState = this.values[3];
    this.values[3] = n;
    this.ticks = 0;
    this.stateChanged = true;
    this.moveState = 0;
    this.offsets[0] = 0;
    this.offsets[1] = 0;
    this.frameEntered = true;
    this.actionPlayed = false;
    if (n == 8)
    {
      this.setFrame((short)0);
      if (this.timerEnabled)
      {
        this.timer = 50;
      }
    }
    this.latestState = n;
    this.latestPreviousState = this.previousState;
    this.chooseFrame();
  }

  /** Switches to action seq; the animation restarts only when the action changes. */
  public void setFrame(short seq)
  {
    if (seq != this.values[7])
    {
      this.values[7] = seq;
      this.offsets[0] = 0;
      this.offsets[1] = 0;
      this.frameEntered = true;
      this.actionPlayed = false;
    }
  }

  /** True when the action is back at its start after playing through at least once. */
  public boolean animDone()
  {
    return this.offsets[0] == 0 && this.offsets[1] == 0 && this.actionPlayed;
  }

  public int getFrameStep()
  {
    return this.bonus;
  }

  /** True on the first tick the handlers see an event step of the action. */
  public boolean hasFrameEvent()
  {
    Animation anim = this.animation();
    return this.frameEntered && anim != null && anim.hasEvent(this.values[7], this.offsets[0]);
  }

  /** Forward pixels of the current step */
  public int getFrameValue()
  {
    Animation anim = this.animation();
    return anim == null ? 0 : anim.move(this.values[7], this.offsets[0]);
  }

  /** Moves forward along the facing by the current step's move value. */
  public void advanceFrame()
  {
    this.moveBy(this.values[15], this.getFrameValue());
  }

  public boolean isReady()
  {
    return this.timer <= 0;
  }

  public void setDelay(short d)
  {
    this.timer = d;
  }

  // ---------------------------------------------------------------- hooks

  /** Picks values[7] from the state and facing. */
  public void chooseFrame()
  {
  }

  /** First look at every tick; true means the tick is used up. State 9 is knocked down. */
  public boolean updateWalk()
  {
    if (this.values[3] == 9)
    {
      if (--this.stats[27] <= 0)
      {
        this.stats[29] = 0;
        this.changeState((short)0);
      }
      return true;
    }
    return false;
  }

  public void think()
  {
  }

  public void seekTarget()
  {
  }

  public void updateTargeting()
  {
  }

  /** State 6: back to idle once the hurt action has played. */
  public void advanceTimer()
  {
    if (this.animDone())
    {
      this.changeState((short)0);
    }
  }

  public void defend()
  {
  }

  /** State 8: once the dying action has played, the actor is finished and the player gets its exp. */
  public void activate()
  {
    if (this.animDone())
    {
      this.setFlags(256);
      this.changeState((short)2);
      if (GameWorld.player != null && this != GameWorld.player && this.stats != null && !this.isAllied())
      {
        GameWorld.player.absorbExp(this);
      }
    }
  }

  public void updateBaseState()
  {
    this.updateLogic();
  }

  /** One charge step toward the chargeAt goal; moveState becomes 4 on arrival or when blocked. */
  public void updateLogic()
  {
    if (this.moveState == 1 && this.stepTo(this.goalX, this.goalY))
    {
      this.moveState = 4;
    }
  }

  /** Knockback of an ordinary hit */
  public void updateDefault()
  {
    this.moveBy(this.hitDirection, 2);
  }

  /** Knockback of a strong hit */
  public void updateAttack()
  {
    this.moveBy(this.hitDirection, 6);
  }

  public void preUpdate()
  {
    if (this.cooldown > 0)
    {
      this.cooldown--;
    }
  }

  public void updateNearby()
  {
    if (this.lock > 0)
    {
      this.lock--;
    }
  }

  // ---------------------------------------------------------------- flags (values[2])

  public boolean hasFlag(int f)
  {
    return (this.values[2] & f) != 0;
  }

  public void setFlags(int f)
  {
    this.values[2] |= f;
  }

  public void clearFlags(int f)
  {
    this.values[2] &= ~f;
  }

  // ---------------------------------------------------------------- identity

  /** Hittable (flag 16) and not dead (flag 128) */
  public boolean isAlive()
  {
    return this.hasFlag(16) && !this.hasFlag(128);
  }

  public boolean isActive()
  {
    return !this.paused;
  }

  public boolean isAllied()
  {
    return this.stats != null && this.stats.length > 24 && this.stats[24] == 1;
  }

  /** A Soldier of a sub type other than 0 */
  public boolean isSoldier()
  {
    return this.stats != null && this.stats.length > 32 && this.stats[32] != 0;
  }

  public boolean isHero()
  {
    return !this.isSoldier();
  }

  // ---------------------------------------------------------------- targets

  /** The player; for an ally, the nearest live enemy (a Soldier not allied, or the boss) while there is one. */
  public Actor getTarget()
  {
    Actor best = GameWorld.player;
    int bestDistance = Integer.MAX_VALUE;
    for (int i = 0; this.isAllied() && i < GameWorld.actors.length; i++)
    {
      Actor a = GameWorld.actors[i];
      if (a != null && a.isAlive() && (a instanceof Soldier && !a.isAllied() || a instanceof Monster2))
      {
        int d = MathUtil.distance(a.values[8] - this.values[8], a.values[9] - this.values[9]);
        if (d < bestDistance)
        {
          best = a;
          bestDistance = d;
        }
      }
    }
    return best;
  }

  public void refreshTarget()
  {
    this.target = this.getTarget();
  }

  public boolean hasTarget()
  {
    return this.target != null;
  }

  /** getTarget, taken again at each call: an ally's nearest enemy changes as the units move. */
  public Actor findEnemy()
  {
    this.refreshTarget();
    return this.target;
  }

  // ---------------------------------------------------------------- geometry

  /**
   * Body box {x1,y1,x2,y2} in world pixels. An actor without animation (a camera zone) is the
   * rectangle values[10..13] of its spawn record.
   */
  public short[] getBounds()
  {
    if (this.animation() == null)
    {
      return new short[] {this.values[10], this.values[11], this.values[12], this.values[13]};
    }
    return this.box((byte)1);
  }

  /** Attack box of the current step in world pixels */
  public short[] getHitBox()
  {
    return this.box((byte)2);
  }

  /** One screen around the actor */
  public short[] getSightBox()
  {
    return new short[] {(short)(this.values[8] - 120), (short)(this.values[9] - 160), (short)(this.values[8] + 120), (short)(this.values[9] + 160)};
  }

  public short[] getCenter()
  {
    short[] r = this.getBounds();
    return new short[] {(short)((r[0] + r[2]) >> 1), (short)((r[1] + r[3]) >> 1)};
  }

  public int getCenterX()
  {
    return this.getCenter()[0];
  }

  public int getCenterY()
  {
    return this.getCenter()[1];
  }

  /** a's feet inside getBounds */
  public boolean contains(Actor a)
  {
    return MathUtil.inRect(a.values[8], a.values[9], this.getBounds());
  }

  /** getTarget's feet inside the sight box */
  public boolean isInRange()
  {
    Actor t = this.getTarget();
    return t != null && MathUtil.inRect(t.values[8], t.values[9], this.getSightBox());
  }

  /** Facing 0..3 toward (x, y) along the larger axis */
  public short directionTo(int x, int y)
  {
    int dx = x - this.values[8];
    int dy = y - this.values[9];
    if (Math.abs(dx) >= Math.abs(dy))
    {
      return (short)(dx < 0 ? 0 : 1);
    }
    return (short)(dy < 0 ? 2 : 3);
  }

  public short sideOf(Actor a)
  {
    return this.directionTo(a.values[8], a.values[9]);
  }

  /** The back: the facing turned round */
  public short getSide()
  {
    return (short)(this.values[15] ^ 1);
  }

  /** Facing 0..3 to degrees in screen space (y down): left 180, right 0, up 270, down 90. */
  public static short directionAngle(short dir)
  {
    switch (dir)
    {
      case 0:
        return 180;
      case 2:
        return 270;
      case 3:
        return 90;
      default:
        return 0;
    }
  }

  /** Sector 0..n-1 of an angle, sector 0 centred on 0 degrees */
  public static short quantizeAngle(int angle, int n)
  {
    return (short)(((angle % 360 + 360 + 180 / n) % 360) * n / 360);
  }

  public static short directionOffset(short angle)
  {
    return quantizeAngle(angle, 4);
  }

  // ---------------------------------------------------------------- movement

  /** Moves stats[2] pixels along dir without turning; false when blocked. */
  public boolean moveToward(int dir)
  {
    return this.moveBy(dir, this.stats[2]);
  }

  public void moveX(int dx)
  {
    this.moveTo(this.values[8] + dx, this.values[9]);
  }

  public void moveY(int dy)
  {
    this.moveTo(this.values[8], this.values[9] + dy);
  }

  /** Places the feet at (x, y); the actor's layer-1 cell goes along. */
  public void setPosition(short x, short y)
  {
    int cell = TileMap.getCell((byte)1, this.values[8], this.values[9]);
    if (cell > -1)
    {
      TileMap.setCell((byte)1, this.values[8], this.values[9], (byte)-1);
      TileMap.setCell((byte)1, x, y, (byte)cell);
    }
    this.values[8] = x;
    this.values[9] = y;
  }

  public void setDirection(short d)
  {
    this.values[15] = d;
    this.chooseFrame();
  }

  /** Charges at (x, y); the start point is kept from the first call of a charge. */
  public void chargeAt(int x, int y, short dir)
  {
    this.goalX = x;
    this.goalY = y;
    this.setDirection(dir);
    if (this.moveState == 0 || this.moveState == 4)
    {
      this.homeX = this.values[8];
      this.homeY = this.values[9];
      this.moveState = 1;
    }
  }

  /** One approach step of stats[2] pixels toward (x, y), facing dir. b is unused (always false). */
  public void approach(int x, int y, short dir, boolean b)
  {
    this.setDirection(dir);
    this.stepTo(x, y);
  }

  /** Moves dist pixels along direction dir; false when blocked. */
  private boolean moveBy(int dir, int dist)
  {
    return this.moveTo(this.values[8] + (dir == 0 ? -dist : dir == 1 ? dist : 0), this.values[9] + (dir == 2 ? -dist : dir == 3 ? dist : 0));
  }

  /** Goes to (x, y) unless the collision grid blocks it there. */
  private boolean moveTo(int x, int y)
  {
    if (TileMap.collisionAt(x, y) != 0)
    {
      return false;
    }
    this.setPosition((short)x, (short)y);
    return true;
  }

  /** At most stats[2] pixels straight toward (x, y); true once there or when blocked. */
  private boolean stepTo(int x, int y)
  {
    int dx = x - this.values[8];
    int dy = y - this.values[9];
    int d = MathUtil.distance(dx, dy);
    int speed = this.stats[2];
    if (d > speed)
    {
      dx = dx * speed / d;
      dy = dy * speed / d;
    }
    return !this.moveTo(this.values[8] + dx, this.values[9] + dy) || d <= speed;
  }

  // ---------------------------------------------------------------- combat

  /** Melee hit by a; false when refused. */
  public boolean attackUnit(Actor a)
  {
    return this.takeHit(a, a.getAttackPower());
  }

  /** Projectile hit: attack attrs[16], attacker the sprite's owner. */
  public boolean tryActivate(Sprite s)
  {
    return this.takeHit(s.owner, s.attrs[16]);
  }

  private boolean takeHit(Actor a, int attack)
  {
    short state = this.values[3];
    if (!this.isAlive() || this.stats == null || state == 2 || state == 6 || state == 7 || state == 8)
    {
      return false;
    }
    int damage = this.getDamage(attack, this.stats[9]);
    if (damage > 0)
    {
      this.showFloatingText(0, "$" + String.valueOf(-damage));
    }
    if (this.hasFlag(128))
    {
      this.changeState((short)8);
    }
    else
    {
      if (a != null)
      {
        this.applyHit(a, (byte)a.getAttackValue());
      }
      this.changeState((short)6);
    }
    return true;
  }

  /** Applies and returns the damage of attack against def, at least 1. */
  public int getDamage(int atk, int def)
  {
    int damage = Math.max(1, atk - def);
    this.adjustHp(-damage);
    return damage;
  }

  /** hp stays within 0..max hp; at 0 the actor is dead (flag 128). */
  public void adjustHp(int delta)
  {
    this.stats[4] = Math.max(0, Math.min(this.stats[4] + delta, this.stats[5]));
    if (this.stats[4] <= 0)
    {
      this.setFlags(128);
    }
  }

  public void applyHit(Actor a, byte mode)
  {
    this.hitDirection = a.values[15];
  }

  /** Attack mode of this attacker (2 = strong knockback) */
  public int getAttackValue()
  {
    return this.phase;
  }

  public int getAttackPower()
  {
    return this.stats[8];
  }

  /** Timed status shown over the actor: 0 knocked-down stars, 1 burning. */
  public void playAction(byte kind, int ms)
  {
    this.statusKind = kind;
    this.statusTicks = ms / GameWorld.speedScale;
    this.statusFrame[0] = 0;
    this.statusFrame[1] = 0;
  }

  /** Keeps hp and mp within their maxima after stat changes. */
  public void updateBase()
  {
    this.stats[4] = Math.min(this.stats[4], this.stats[5]);
    this.stats[6] = Math.min(this.stats[6], this.stats[7]);
  }

  /**
   * Queues a text that rises over the actor for 12 ticks. A leading '$' (damage, red), '#'
   * (notice, yellow) or '@' (heal, green) picks the colour and is not shown. kind is not used.
   */
  public void showFloatingText(int kind, String text)
  {
    if (text == null || text.length() == 0)
    {
      return;
    }
    int color = 0xFFFFFF;
    switch (text.charAt(0))
    {
      case '$':
        color = 0xFF2020;
        break;
      case '#':
        color = 0xFFFF00;
        break;
      case '@':
        color = 0x20FF20;
        break;
    }
    if (color != 0xFFFFFF)
    {
      text = text.substring(1);
    }
    if (this.texts == null)
    {
      this.texts = new String[4];
      this.textAges = new int[4];
      this.textColors = new int[4];
    }
    if (this.textCount == this.texts.length)
    {
      this.dropText();
    }
    this.texts[this.textCount] = text;
    this.textAges[this.textCount] = 0;
    this.textColors[this.textCount] = color;
    this.textCount++;
  }

  private void ageTexts()
  {
    for (int i = 0; i < this.textCount; i++)
    {
      this.textAges[i]++;
    }
    while (this.textCount > 0 && this.textAges[0] >= 12)
    {
      this.dropText();
    }
  }

  private void dropText()
  {
    this.textCount--;
    System.arraycopy(this.texts, 1, this.texts, 0, this.textCount);
    System.arraycopy(this.textAges, 1, this.textAges, 0, this.textCount);
    System.arraycopy(this.textColors, 1, this.textColors, 0, this.textCount);
    this.texts[this.textCount] = null;
  }

  // ---------------------------------------------------------------- drawing

  /** Draws the actor with its feet at screen position (x, y). */
  public void paint(Graphics g, int x, int y)
  {
    Animation anim = this.animation();
    if (anim == null)
    {
      return;
    }
    if (!this.hasFlag(32))
    {
      anim.drawFrame(g, this.values[7], this.offsets[0], x, y, this.values[15] == 1);
    }
    if (!this.hasFlag(256))
    {
      this.drawEffects(g, x, y);
      this.drawStatus(g, x, y - 25);
      this.drawBubble(g, x, y - 25);
      this.drawOverlay(g, x, y);
    }
  }

  /** A 50-pixel bar of hp / max hp, shown with flags 16 and 8. */
  public void paintHealthBar(Graphics g, int x, int y)
  {
    g.setClip(0, 0, 240, 320);
    if (this.hasFlag(16) && this.hasFlag(8) && this.stats != null && this.stats.length > 6 && this.stats[5] > 0)
    {
      g.setColor(0x00ff00);
      g.fillRect(x - 24, y + 10, this.stats[4] * 50 / this.stats[5], 3);
    }
  }

  public void drawEffects(Graphics g, int x, int y)
  {
  }

  /** The playAction status, drawn from the effect animation */
  public void drawStatus(Graphics g, int x, int y)
  {
    if (this.statusTicks > 0)
    {
      GameWorld.animations[0].drawFrame(g, this.statusKind, this.statusFrame[0], x, y, false);
    }
  }

  public void drawBubble(Graphics g, int x, int y)
  {
  }

  public void drawLabel(Graphics g, int x, int y)
  {
  }

  /** The floating texts, newest lowest; older ones are kept at least a line above it. */
  public void drawOverlay(Graphics g, int x, int y)
  {
    g.setFont(FontPalette.smallFont);
    int top = y - 36;
    for (int i = this.textCount - 1; i >= 0; i--)
    {
      top = Math.min(y - 36 - this.textAges[i] * 2, i == this.textCount - 1 ? top : top - FontPalette.lineHeight);
      MathUtil.drawText(g, this.texts[i], x, top, Graphics.HCENTER | Graphics.BOTTOM, this.textColors[i], 0);
    }
  }

  // ---------------------------------------------------------------- helpers

  /** values[6] as an animation, or null */
  private Animation animation()
  {
    int index = this.values[6];
    return index < 0 || index >= GameWorld.animations.length ? null : GameWorld.animations[index];
  }

  /** Box kind of the current step, mirrored when facing right and moved to the feet */
  private short[] box(byte kind)
  {
    Animation anim = this.animation();
    short[] b = anim == null ? new short[4] : anim.getHitBox(kind, this.values[7], this.offsets[0]);
    if (this.values[15] == 1)
    {
      short x1 = b[0];
      b[0] = (short)-b[2];
      b[2] = (short)-x1;
    }
    MathUtil.translate(b, this.values[8], this.values[9]);
    return b;
  }
}
