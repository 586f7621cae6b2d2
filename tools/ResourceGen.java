import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Build-time generator of the game's data files and placeholder art (run by Maven before the tests:
 * java tools/ResourceGen.java target/classes). Everything comes from the tables below; formats are
 * those of the readers: UiRenderer (uiform), Animation/GameWorld.loadAnimations (packs), TileMap
 * and GameWorld.loadMap (map).
 */
public class ResourceGen {
  static final int N = -1; // none

  // ---- UI form table /bin/uiform_1.bin ----
  // form, first item, count, x, y, w, h, step y between items, fill colour, border colour
  static final int[][] FORM_ITEMS = {
    // form 0 bag: page bg, item names, stack counts, description
    {0, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    {0, 2, 3, 10, 34, 170, 20, 24, N, N},
    {0, 5, 3, 184, 34, 46, 20, 24, N, N},
    {0, 8, 1, 10, 112, 220, 160, 0, N, N},
    // form 1 new game: screen panel, class description, class portraits 7-9
    {1, 1, 1, 4, 4, 232, 312, 0, 2, 3},
    {1, 6, 1, 10, 190, 220, 110, 0, N, N},
    {1, 7, 3, 70, 30, 100, 150, 0, N, N},
    // form 2 skill list / fragment bag: page bg per class, rows, money, row cursor, cursor rows
    {2, 1, 3, 4, 26, 232, 270, 0, 2, 3},
    {2, 4, 5, 10, 34, 220, 20, 24, N, N},
    {2, 9, 1, 150, 278, 80, 14, 0, N, N},
    {2, 10, 1, 10, 34, 220, 20, 0, N, N},
    {2, 11, 5, 10, 34, 220, 20, 24, N, N},
    // form 3 shop: page bg, names, prices, description, (9 unused), money
    {3, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    {3, 2, 3, 10, 34, 150, 20, 24, N, N},
    {3, 5, 3, 164, 34, 66, 20, 24, N, N},
    {3, 8, 1, 10, 112, 220, 160, 0, N, N},
    {3, 10, 1, 150, 278, 80, 14, 0, N, N},
    // form 5 revive box: box styles 0/4/7, bottom strips 2/11, outline 9, option area 10
    {5, 0, 1, 30, 110, 180, 100, 0, 2, 3},
    {5, 2, 1, 30, 206, 180, 4, 0, 3, N},
    {5, 4, 1, 30, 110, 180, 100, 0, 2, 3},
    {5, 7, 1, 30, 110, 180, 100, 0, 2, 3},
    {5, 9, 1, 30, 110, 180, 100, 0, N, 3},
    {5, 10, 1, 30, 110, 180, 100, 0, N, N},
    {5, 11, 1, 30, 206, 180, 4, 0, 3, N},
    // form 6 save/load: screen panel, slot rows 2-4, state-111 texts 5-6
    {6, 1, 1, 4, 4, 232, 312, 0, 5, 1},
    {6, 2, 3, 30, 70, 180, 44, 60, N, N},
    {6, 5, 2, 30, 130, 180, 44, 60, N, N},
    // form 8 item action popup: popup, highlights 2-3, captions 4-5
    {8, 0, 1, 60, 130, 120, 60, 0, 2, 3},
    {8, 2, 2, 66, 138, 108, 20, 24, 6, N},
    {8, 4, 2, 66, 138, 108, 20, 24, N, N},
    // form 9 quantity popup: popup, arrows 2-3, count box, count text, total price
    {9, 0, 1, 40, 120, 160, 84, 0, 2, 3},
    {9, 2, 1, 48, 130, 16, 20, 0, N, N},
    {9, 3, 1, 176, 130, 16, 20, 0, N, N},
    {9, 4, 1, 70, 130, 100, 20, 0, 4, 3},
    {9, 6, 1, 74, 130, 92, 20, 0, N, N},
    {9, 7, 1, 70, 164, 100, 20, 0, N, N},
    // form 10 HUD: bar frame, skill icon boxes 5-8, HP bar, MP bar
    {10, 1, 1, 0, 0, 128, 26, 0, N, 5},
    {10, 5, 1, 124, 290, 28, 28, 0, N, N},
    {10, 6, 1, 153, 290, 28, 28, 0, N, N},
    {10, 7, 1, 182, 290, 28, 28, 0, N, N},
    {10, 8, 1, 211, 290, 28, 28, 0, N, N},
    {10, 11, 2, 44, 5, 80, 6, 9, N, N},
    // form 11 (state 14): page bg
    {11, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    // form 12 equip candidates: popup, rows
    {12, 1, 1, 30, 110, 180, 64, 0, 2, 3},
    {12, 2, 2, 36, 118, 168, 22, 26, N, N},
    // form 13 tasks: page bg, "back", task rows 3-6, detail panel, detail text
    {13, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    {13, 2, 1, 176, 274, 54, 18, 0, N, N},
    {13, 3, 4, 10, 34, 220, 20, 24, N, N},
    {13, 7, 1, 8, 30, 224, 264, 0, 4, 3},
    {13, 8, 1, 14, 36, 212, 232, 0, N, N},
    // form 15 status: page bg, portrait, level, bars 4-7, attack/stats43/defence/speed 8-11,
    // sound toggle, soft-key hints 13-14
    {15, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    {15, 2, 1, 12, 34, 72, 96, 0, N, N},
    {15, 3, 1, 150, 34, 76, 14, 0, N, N},
    {15, 4, 4, 96, 56, 128, 8, 14, N, N},
    {15, 8, 4, 150, 120, 76, 14, 18, N, N},
    {15, 12, 1, 12, 240, 60, 20, 0, N, N},
    {15, 13, 1, 2, 300, 50, 18, 0, N, N},
    {15, 14, 1, 188, 300, 50, 18, 0, N, N},
    // form 16 equipment: page bg, stat deltas 4-7, name and description, slot cursor + rows 15-18
    {16, 1, 1, 4, 26, 232, 270, 0, 2, 3},
    {16, 4, 4, 150, 140, 76, 14, 18, N, N},
    {16, 9, 1, 10, 214, 220, 60, 0, N, N},
    {16, 15, 4, 10, 34, 220, 20, 24, N, N},
    // form 17 skill grid: page bg per class, money, cells 5-11 (3 per column), cell cursor,
    // portrait, skill name
    {17, 1, 3, 4, 26, 232, 270, 0, 2, 3},
    {17, 4, 1, 150, 278, 80, 14, 0, N, N},
    {17, 5, 3, 96, 40, 40, 40, 46, N, N},
    {17, 8, 3, 142, 40, 40, 40, 46, N, N},
    {17, 11, 1, 188, 40, 40, 40, 0, N, N},
    {17, 13, 1, 12, 40, 76, 110, 0, N, N},
    {17, 15, 1, 10, 190, 220, 20, 0, N, N},
  };

  // items drawn from UI animation 0 (bounds 0 unless set above): form, item, action, aux frame
  // (N = the action's own steps); form 7 holds the glyph bands of UiRenderer.playAnimationAt
  static final int[][] FORM_ART = {
    {1, 7, 0, 27}, {1, 8, 0, 28}, {1, 9, 0, 29},   // class portraits
    {2, 10, 2, N},                                  // row cursor
    {7, 1, 0, N}, {7, 2, 0, N}, {7, 3, 0, N},       // digit bands
    {7, 4, 1, N}, {7, 5, 1, N}, {7, 6, 1, N},       // skill icon bands
    {8, 4, 0, 30}, {8, 5, 0, 31},                   // captions use / sell
    {9, 2, 0, 34}, {9, 3, 0, 35},                   // arrows
    {15, 12, 6, N},                                 // sound on / off
    {15, 13, 0, 32}, {15, 14, 0, 33},               // soft keys ok / back
    {16, 15, 2, N},                                 // slot cursor
    {17, 12, 3, N},                                 // cell cursor
  };

  // items with text mode 1 (wrapped, scrolling): form, item
  static final int[][] FORM_WRAPPED = {{0, 8}, {1, 6}, {3, 8}, {13, 8}, {16, 9}};

  static final int FORM_COUNT = 18;

  // ---- UI pack /bin/uires_1.bin: frames of sheet "ui0", all cut at 0,0 ----
  // frame count, w, h, dx, dy
  static final int[][] UI_FRAMES = {
    {17, 6, 9, -3, -4},          // 0-16 digit glyphs "0123456789+-/%:DU"
    {8, 24, 24, -12, -12},       // 17-24 skill icons (17-20 learned, 21-24 locked)
    {1, 220, 20, -110, -10},     // 25 row cursor
    {1, 40, 40, -20, -20},       // 26 cell cursor
    {3, 60, 100, -30, -50},      // 27-29 class portraits
    {8, 48, 16, -24, -8},        // 30-35 captions 使用 出售 确定 返回 ◀ ▶, 36-37 sound on / off
  };
  // actions: first frame, step count
  static final int[][] UI_ACTIONS = {
    {0, 17},  // 0 digits
    {17, 8},  // 1 skill icons
    {25, 1},  // 2 row cursor
    {26, 1},  // 3 cell cursor
    {27, 3},  // 4 portraits
    {30, 6},  // 5 captions
    {36, 2},  // 6 sound
  };

  // ---- game pack /bin/res_1.bin: 10 animations (ids 0..9), sheet "actors" ----
  // 8 is the projectiles' (GameWorld.spriteSheet); 9 the ranged soldier's, whose phase-1 attack
  // (Soldier's frame row 5: actions 9-11) is one step of one tick, so that attack fires one shot
  static final int GAME_ANIMS = 10, SHOT_ANIM = 8, RANGED_ANIM = 9, GAME_ACTIONS = 64, TICKS = 3, MOVE = 1;
  static final int[] ACTOR_FRAME = {24, 32, -12, -32};      // w, h, dx, dy
  static final int[] SHOT_FRAME = {12, 12, -6, -6};         // animation 8, projectiles
  static final int[] FEET = {-8, -4, 8, 0}, BODY = {-12, -32, 12, 0}, SWING = {-28, -32, 28, 0};
  static final int[] SHOT_BOX = {-6, -6, 6, 6}, NO_BOX = {0, 0, 0, 0};

  // ---- map /bin/map0.bin ----
  static final int COLS = 20, ROWS = 30, TILE = 16, MUSIC = 1;
  static final int[] WALL = {9, 24, 2, 2};                  // col, row, w, h: right of the start
  static final int[] OBJECT_CELL = {12, 27};                // the one layer-1 cell (tile 0)
  static final int WALK = 3;                                // walk action of the path segments
  // step rows {tiles, dx, dy}: written as pair 0 (PathMover counts steps from 1), then one (dx, dy)
  // a tile, each from the centre of the tile the mover is on
  static final int[][] STEP_ROWS = {{6, 16, 0}, {4, 0, 16}, {6, -16, 0}, {4, 0, -16}, {10, 0, 16}};
  // per path: segments of {step row, repeats, action}; PathMover walks a segment's row as many
  // times as its repeats
  static final int[][][] PATHS = {
    {{0, 1, WALK}, {1, 1, WALK}, {2, 1, WALK}, {3, 1, WALK}},   // 0 rectangle: 6 right, 4 down, 6 left, 4 up
    {{4, 1, WALK}},                                             // 1 ten tiles down
  };
  // by type (values[0]): animation index (GameWorld.typeAnimations) and flag word
  static final int[] TYPE_ANIM = {1, 4, 5, N, 6, 0, 7, 7};
  static final int[] TYPE_FLAGS = {28, 28, 28, 0, 28, 0, 0, 0};
  // Soldier values 22-52 (Soldier.loadParams): index, value
  static final int[] SOLDIER = {
    22, 3,            // speed
    23, 90, 24, 120,  // look-ahead y, x
    25, 40, 26, 40,   // skill range y, x
    28, 12, 29, 4,    // attack, defence
    30, 12,           // lock ticks after an attack
    31, 1,            // chase seed
    33, 20, 34, 15,   // counter %, dodge %
    35, 50, 36, -1, 37, -1, 38, 0,  // drop %, consumable, item (base), gold
    39, 60, 40, 30,   // hp, exp
    41, 2,            // attack kind: 2 melee, 1 ranged
    42, 0, 43, -1,    // projectile block, chain id
    52, 0,            // sub type: 1 = ally
  };
  static final int[][] ACTORS = {
    // id, type, x, y, values[15], then index/value pairs
    {0, 0, 80, 400, 2, 16, 6, 17, 0, 18, 0, 19, 0, 20, 0},                 // player, speed 6, facing up
    {1, 1, 104, 296, 3, 16, 0, 18, N, 21, 0, 36, 8, 37, 0, 38, 20},          // enemy soldier: rectangle path at once, drops
    {2, 1, 48, 424, 2, 16, 0, 18, N, 21, N, 23, 60, 24, 30, 31, 0, 52, 1},   // ally soldier: awake at once, no path, melee reach
    {3, 1, 232, 72, 3, 6, RANGED_ANIM, 16, 1, 17, 0, 18, 5, 21, 1, 41, 1},   // ranged soldier, walks when zone 5 is entered
    {5, 3, 0, 0, 1, 10, 0, 11, 0, 12, 320, 13, 240,                          // camera zone: rect [10..13] = upper half,
        16, 1, 17, 1, 18, 1, 19, 5, 20, N, 21, 0, 22, 0},                    //   edges T B L R, sets variables[5]
    // Monster2: waits on variables[5]; no path (21 = -1), as Monster2 sets no walking speed stats[2]
    {6, 2, 160, 96, 3, 16, 5, 17, 5, 18, N, 21, N, 22, 250, 23, 15, 24, 30, 25, 0},
    {7, 4, 40, 344, 3, 19, 100, 20, 8, 21, 0, 22, 50, 23, 0, 24, 0},         // chest: opened with FIRE
    {8, 4, 280, 424, 3, 19, 100, 20, 10, 21, N, 22, 20, 23, 1, 24, 0},       // jar: broken by a hit
    {9, 6, 264, 344, 0, 16, 0, 17, 0},                                       // service NPC: shop 0
    {11, 6, 264, 248, 0, 16, 1, 17, 0},                                      // service NPC: consumables of shop 0
    {10, 7, 200, 248, 1},                                                    // decoration
  };
  static final int VALUES = 60;

  // ---- placeholder art: name, width, height, ARGB colour (one flat colour each) ----
  static final Object[][] IMAGES = {
    {"ui0", 256, 128, 0x80CA8156},     // half transparent, so text under cursors stays readable
    {"actors", 64, 64, 0xFF3060C0},
    {"tiles0", 16, 16, 0xFF6A9A50},
  };

  public static void main(String[] args) throws IOException {
    File out = new File(args.length > 0 ? args[0] : "target/classes");
    write(out, "bin/uiform_1.bin", uiForms());
    write(out, "bin/uires_1.bin", uiPack());
    write(out, "bin/res_1.bin", gamePack());
    write(out, "bin/map0.bin", map());
    for (Object[] img : IMAGES) {
      image(out, (String) img[0], (Integer) img[1], (Integer) img[2], (Integer) img[3]);
    }
    write(out, "snd/0.mid", silentMidi());
    write(out, "snd/1.mid", silentMidi());
  }

  // ---- writers ----

  static byte[] uiForms() throws IOException {
    short[][][] forms = new short[FORM_COUNT][0][];
    for (int[] r : FORM_ITEMS) {
      for (int k = 0; k < r[2]; k++) {
        short[] it = item(forms, r[0], r[1] + k);
        set(it, 9, r[3], r[4] + k * r[7], r[5], r[6]);
        it[5] = (short) r[8];
        it[6] = (short) r[9];
      }
    }
    for (int[] r : FORM_ART) {
      short[] it = item(forms, r[0], r[1]);
      set(it, 2, 0, r[2], r[3]);
    }
    for (int[] r : FORM_WRAPPED) {
      item(forms, r[0], r[1])[14] = 1;
    }
    Data d = new Data();
    d.s(0); // nameCount
    d.s(FORM_COUNT);
    for (short[][] form : forms) {
      d.s(form.length);
      for (short[] it : form) {
        for (short v : it) d.s(v);
      }
    }
    return d.bytes();
  }

  /** The item, growing the form to hold it; new items get the defaults (no art, no colours). */
  static short[] item(short[][][] forms, int form, int index) {
    short[][] items = forms[form];
    if (index >= items.length) {
      short[][] grown = new short[index + 1][];
      System.arraycopy(items, 0, grown, 0, items.length);
      for (int i = items.length; i < grown.length; i++) {
        grown[i] = new short[18];
        set(grown[i], 2, N, 0, N, N, N); // anim, action, aux, fill, border
      }
      forms[form] = items = grown;
    }
    return items[index];
  }

  static void set(short[] a, int at, int... v) {
    for (int i = 0; i < v.length; i++) a[at + i] = (short) v[i];
  }

  static byte[] uiPack() throws IOException {
    Data d = packHeader(1, "ui0");
    int frameCount = 0;
    for (int[] f : UI_FRAMES) frameCount += f[0];
    d.s(frameCount);
    for (int[] f : UI_FRAMES) {
      for (int k = 0; k < f[0]; k++) part(d, f[1], f[2], f[3], f[4]);
    }
    d.s(UI_ACTIONS.length);
    for (int[] a : UI_ACTIONS) {
      d.s(a[1]);
      for (int k = 0; k < a[1]; k++) step(d, a[0] + k, 1, 0, 0, NO_BOX, NO_BOX, NO_BOX);
    }
    return d.bytes();
  }

  static byte[] gamePack() throws IOException {
    Data d = packHeader(GAME_ANIMS, "actors");
    for (int anim = 0; anim < GAME_ANIMS; anim++) {
      boolean shot = anim == SHOT_ANIM;
      int[] f = shot ? SHOT_FRAME : ACTOR_FRAME;
      d.s(1);
      part(d, f[0], f[1], f[2], f[3]);
      d.s(GAME_ACTIONS);
      for (int a = 0; a < GAME_ACTIONS; a++) {
        boolean oneTick = anim == RANGED_ANIM && a >= 9 && a <= 11;
        d.s(oneTick ? 1 : 2);
        if (!oneTick) step(d, 0, TICKS, MOVE, 0, FEET, BODY, shot ? SHOT_BOX : NO_BOX);
        step(d, 0, oneTick ? 1 : TICKS, MOVE, 1, FEET, BODY, shot ? SHOT_BOX : SWING);
      }
    }
    return d.bytes();
  }

  /** short animCount, short sheetCount (1), sheet {short slot 0, UTF name}; the anims follow. */
  static Data packHeader(int animCount, String sheet) throws IOException {
    Data d = new Data();
    d.s(animCount);
    d.s(1);
    d.s(0);
    d.out.writeUTF(sheet);
    return d;
  }

  /** One frame of one part cut at 0,0 of sheet slot 0. */
  static void part(Data d, int w, int h, int dx, int dy) throws IOException {
    d.s(1);
    for (int v : new int[] {0, 0, 0, w, h, dx, dy}) d.s(v);
  }

  static void step(Data d, int frame, int ticks, int move, int flags, int[] box0, int[] box1, int[] box2)
      throws IOException {
    for (int v : new int[] {frame, ticks, move, flags}) d.s(v);
    for (int[] box : new int[][] {box0, box1, box2}) {
      for (int v : box) d.s(v);
    }
  }

  static byte[] map() throws IOException {
    int cells = COLS * ROWS;
    byte[] ground = new byte[cells];
    byte[] objects = new byte[cells];
    byte[] collision = new byte[cells];
    java.util.Arrays.fill(objects, (byte) -1);
    objects[OBJECT_CELL[1] * COLS + OBJECT_CELL[0]] = 0;
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        boolean border = r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1;
        boolean wall = c >= WALL[0] && c < WALL[0] + WALL[2] && r >= WALL[1] && r < WALL[1] + WALL[3];
        collision[r * COLS + c] = (byte) (border || wall ? 1 : 0);
      }
    }
    Data d = new Data();
    d.out.writeUTF("tiles0");
    d.s(TILE);
    d.s(TILE);
    d.s(COLS);
    d.s(ROWS);
    d.out.write(ground);
    d.out.write(objects);
    d.out.write(collision);
    d.s(MUSIC);
    d.s(ACTORS.length);
    for (int[] a : ACTORS) {
      short[] v = actorValues(a);
      d.s(v.length);
      for (short x : v) d.s(x);
    }
    d.s(STEP_ROWS.length);
    for (int[] row : STEP_ROWS) {
      d.s(2 + 2 * row[0]);
      d.s(0);
      d.s(0);
      for (int k = 0; k < row[0]; k++) {
        d.s(row[1]);
        d.s(row[2]);
      }
    }
    d.s(PATHS.length);
    for (int[][] path : PATHS) {
      d.s(path.length);
      for (int[] seg : path) {
        for (int x : seg) d.s(x);
      }
    }
    return d.bytes();
  }

  /** values[]: type, id, flags, state 0, anim, action 0, x, y, [15], Soldier defaults, the pairs. */
  static short[] actorValues(int[] a) {
    short[] v = new short[VALUES];
    int type = a[1];
    set(v, 0, type, a[0], TYPE_FLAGS[type]);
    v[6] = (short) TYPE_ANIM[type];
    set(v, 8, a[2], a[3]);
    v[15] = (short) a[4];
    if (type == 1) pairs(v, SOLDIER, 0);
    pairs(v, a, 5);
    return v;
  }

  static void pairs(short[] v, int[] p, int from) {
    for (int i = from; i + 1 < p.length; i += 2) v[p[i]] = (short) p[i + 1];
  }

  static void image(File out, String name, int w, int h, int argb) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
    }
    File f = new File(out, "img/" + name + ".png");
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }

  /** Standard MIDI file, format 0, one track: tempo 120 bpm, four beats of nothing, end of track. */
  static byte[] silentMidi() throws IOException {
    byte[] track = {
      0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,   // delta 0, tempo 500000 us per beat
      (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00,              // delta 384 ticks, end of track
    };
    Data d = new Data();
    d.out.writeBytes("MThd");
    d.out.writeInt(6);
    d.s(0);   // format 0
    d.s(1);   // one track
    d.s(96);  // ticks per beat
    d.out.writeBytes("MTrk");
    d.out.writeInt(track.length);
    d.out.write(track);
    return d.bytes();
  }

  static void write(File out, String path, byte[] data) throws IOException {
    File f = new File(out, path);
    f.getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(f)) {
      fos.write(data);
    }
  }

  /** Big-endian output, as DataInputStream reads it. */
  static class Data {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(buf);

    void s(int v) throws IOException {
      out.writeShort(v);
    }

    byte[] bytes() throws IOException {
      out.flush();
      return buf.toByteArray();
    }
  }
}
