import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and all world statics. One thread calls tick every speedScale ms and repaints.
 * World states: 0 boot, 2 title, 3 menu (GameMenu runs, the world stands), 4 play, 7 and 8 system
 * menu (7 resets its cursor and becomes 8). setWorldState(43) enters 3.
 */
public class GameWorld extends Canvas implements Runnable {
   public static int state;
   public static int pendingState;
   public static int tickNumber;
   public static int speedScale = 80;
   public static boolean soundOn = true;
   private static boolean soundWas = true;
   public static int musicId = -1;
   public static boolean autoSave;
   public static int resetFlag;
   static boolean running;

   public static final int spriteSheet = 8;
   public static Animation[] animations = new Animation[10];
   public static SpriteSheet[] spriteSheets = new SpriteSheet[8];
   public static int[] colors = new int[]{0x000000, 0xFFFFFF, 0xF0E0B0, 0x6A3900, 0xFFF4D8, 0x232524, 0xCA8156};
   public static Image overlayImage;
   private static short[][] paintQueue = new short[168][5];
   private static int queueCount;
   private static String[] logLines = new String[3];
   private static int logTimer;

   public static Actor[] actors = new Actor[128];
   public static short[] actorIds = new short[128];
   public static int actorCountAll;
   public static short[] activeIds = new short[128];
   public static int activeCount;
   public static short[] staticIds = new short[128];
   public static int staticCount;
   // By type (values[0]): class code, and the animation index of actors made in code.
   public static short[] typeClasses = new short[]{0, 1, 2, 3, 52, 31, 102, 100};
   public static short[] typeAnimations = new short[]{1, 4, 5, -1, 6, 0, 7, 7};
   public static PlayerCharacter player;
   public static PlayerCharacter[] players = new PlayerCharacter[1];
   public static int playerClass;
   public static int mapId;
   public static int[] variables = new int[64];
   public static int[] counts = new int[32];
   public static int soldierCount;
   public static byte[] keyState = new byte[42];
   public static boolean ignoreFriends;
   public static boolean playerDead;

   public static boolean stealthActive;
   public static int stealthTimer;
   public static boolean targetLocked;
   public static boolean strongHit;
   public static boolean strongHitDone;
   public static boolean areaHit;
   public static boolean autoMode;
   public static int turnCounter;
   public static boolean playerPause;

   public static int expValue;
   public static String[] taskNames = new String[]{
      "初次出征", "击败营地里的敌兵，打开营地中的宝箱。",
      "拜访商人", "在营地东面找到商人，看看他卖些什么。",
      "北面强敌", "击败守在营地北面的强敌。"
   };
   public static int[] taskStates = new int[3];
   public static String[] optionNames;
   public static boolean[] slotUsed = new boolean[3];
   private static String[] slotNames = new String[3];
   private static String[] classNames = new String[]{"战士", "术士", "刺客"};
   public static int selectedSlot;
   public static int selectedClass;
   public static short[] slotHeader = new short[10];
   private static byte[] slotData;

   private static byte[] titleCursor = new byte[]{0, 4, 1};
   private static String[] titleItems = new String[]{"新游戏", "读取进度", "", "退出"};
   private static byte[] systemCursor = new byte[]{0, 7, 1};
   private static String[] systemItems = new String[]{"保存进度", "技能升级", "技能合成", "技能碎片", "任务", "返回标题", "返回游戏"};

   public GameWorld() {
      setFullScreenMode(true);
      state = 0;
      running = true;
      new Thread(this).start();
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         try {
            tick();
         } catch (Exception e) {
            e.printStackTrace();
         }

         repaint();
         serviceRepaints();
         long wait = speedScale - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait < 10 ? 10 : wait);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void keyPressed(int keyCode) {
      Input.keyPressed(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      Input.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      Input.keyReleased(keyCode);
   }

   /**
    * One game tick in the current world state. Input edges are latched at the start and dropped
    * at the end.
    */
   public static void tick() {
      Input.update();
      switch (state) {
         case 0:
            new UiRenderer();
            UiRenderer.initFrameStates();
            PlayerCharacter.initIcons();
            loadAnimations("res_1.bin", null, animations, spriteSheets);
            Animation.setSheets(spriteSheets);
            Camera.initBounds((short)0, (short)0, (short)240, (short)320);
            resetSlots();
            setWorldState(2);
            break;
         case 2:
            if (GameMenu.pollInput(titleCursor) == -1) {
               switch (titleCursor[0]) {
                  case 0:
                     resetFlag = 1;
                     openMenu(19, 2);
                     break;
                  case 1:
                     openMenu(13, 2);
                     break;
                  case 2:
                     soundOn = !soundOn;
                     break;
                  case 3:
                     running = false;
                     if (CMIDlet.instance != null) {
                        CMIDlet.instance.destroyApp(true);
                     }
               }
            }
            break;
         case 3:
            if (GameMenu.active) {
               GameMenu.updateDialog();
            } else {
               GameMenu.updateState();
            }
            break;
         case 4:
            tickPlay();
            break;
         case 7:
            systemCursor[0] = 0;
            state = 8;
            break;
         case 8: {
            int result = GameMenu.pollInput(systemCursor);
            if (result == -2) {
               state = 4;
            } else if (result == -1) {
               switch (systemCursor[0]) {
                  case 0:
                     openMenu(111, 8);
                     break;
                  case 1:
                     openMenu(7, 8);
                     break;
                  case 2:
                     // Combine and the fragment bag open in page mode: their keys move in the page
                     // and back returns here.
                     GameMenu.inMenu = false;
                     openMenu(9, 8);
                     break;
                  case 3:
                     GameMenu.inMenu = false;
                     openMenu(6, 8);
                     break;
                  case 4:
                     // The task list's back always returns to play.
                     openMenu(8, 4);
                     break;
                  case 5:
                     setWorldState(2);
                     break;
                  case 6:
                     state = 4;
               }
            }
         }
      }

      if (soundOn != soundWas) {
         soundWas = soundOn;
         MathUtil.playMusic(musicId);
      }

      Input.clearInput();
   }

   /**
    * World keys first (menu, system menu, tasks, service next to an NPC), then the player, every
    * other actor by id, the sprites and the camera.
    */
   private static void tickPlay() {
      if (GameMenu.active) {
         GameMenu.updateDialog();
         return;
      }

      if (Input.isKeyPressed(4096)) {
         openMenu(3, 4);
         return;
      } else if (Input.isKeyPressed(8192)) {
         setWorldState(7);
         return;
      } else if (Input.isKeyPressed(1024)) {
         openMenu(8, 4);
         return;
      } else if (Input.isKeyPressed(16384) && openService()) {
         return;
      }

      player.step();
      for (int i = 0; i < actors.length; i++) {
         Actor a = actors[i];
         if (a != null && a != player && !a.hasFlag(256)) {
            a.step();
            if (a instanceof Camera) {
               ((Camera)a).attachTarget();
            }
         }
      }

      Sprite.updateAll();
      // Re-checks the focused camera zone, which lets go of the view once the player has left it.
      Camera.setTarget(player, false);
      Camera.scrollToTarget(false);
      tickNumber++;
      if (logTimer > 0 && --logTimer == 0) {
         logLines = new String[3];
      }
   }

   /**
    * A service NPC (class 102) within two tiles: values[16] 0/1 item/consumable shop of list
    * values[17], 2 save, 3 skill shop.
    */
   private static boolean openService() {
      for (int i = 0; i < actors.length; i++) {
         Actor a = actors[i];
         if (a != null && typeClasses[a.values[0]] == 102
               && Math.abs(a.values[8] - player.values[8]) <= 2 * TileMap.tileWidth()
               && Math.abs(a.values[9] - player.values[9]) <= 2 * TileMap.tileHeight()) {
            int service = a.values[16];
            if (service < 2) {
               GameMenu.setMenuMode((byte)a.values[17]);
               GameMenu.setSubMode((byte)service);
               openMenu(12, 4);
            } else {
               openMenu(service == 2 ? 111 : 7, 4);
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Opens a GameMenu screen; its own back returns to world state ret through pendingState.
    */
   public static void openMenu(int menuState, int ret) {
      pendingState = ret;
      state = 3;
      GameMenu.pushState(menuState);
      Input.clearInput();
   }

   /**
    * Entering the title resets its cursor and starts the title music (id 0).
    */
   public static void setWorldState(int newState) {
      state = newState == 43 ? 3 : newState;
      if (newState == 2) {
         titleCursor[0] = 0;
         if (musicId != 0) {
            MathUtil.playMusic(musicId = 0);
         }
      }
   }

   protected void paint(Graphics g) {
      g.setFont(FontPalette.smallFont);
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      switch (state) {
         case 2:
            titleItems[2] = soundOn ? "声音：开" : "声音：关";
            drawList(g, titleItems, titleCursor, 110);
            break;
         case 3:
            GameMenu.paintState(g);
            if (GameMenu.active) {
               GameMenu.paintDialog(g);
            }
            break;
         case 4:
            drawWorld(g);
            GameMenu.paintHud(g);
            g.setClip(0, 0, 240, 320);
            for (int i = 0; i < logLines.length; i++) {
               if (logLines[i] != null) {
                  g.setColor(0);
                  g.drawString(logLines[i], 5, 31 + i * (FontPalette.lineHeight + 2), 20);
                  g.setColor(0xFFFFFF);
                  g.drawString(logLines[i], 4, 30 + i * (FontPalette.lineHeight + 2), 20);
               }
            }

            if (GameMenu.active) {
               GameMenu.paintDialog(g);
            }
            break;
         case 7:
         case 8: {
            drawWorld(g);
            int h = systemItems.length * (FontPalette.lineHeight + 8) + 12;
            g.setColor(0);
            g.fillRect(50, 90, 140, h);
            g.setColor(0xFFFFFF);
            g.drawRect(50, 90, 140, h);
            drawList(g, systemItems, systemCursor, 96);
         }
      }
   }

   /**
    * A plain vertical list, the cursor row on a filled bar.
    */
   private static void drawList(Graphics g, String[] items, byte[] cursor, int top) {
      int h = FontPalette.lineHeight + 8;
      for (int i = 0; i < items.length; i++) {
         if (i == cursor[0]) {
            g.setColor(colors[6]);
            g.fillRect(60, top + i * h, 120, h - 2);
         }

         g.setColor(0xFFFFFF);
         g.drawString(items[i], 120, top + i * h + 3, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Map, then actors and sprites sorted by y and z. No HUD: the menu pages draw it as their
    * background.
    */
   public static void drawWorld(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int cx = Camera.getCameraX();
      int cy = Camera.getCameraY();
      TileMap.paint(g, cx, cy);
      queueCount = 0;
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null) {
            queue((short)i, (byte)0, actors[i].values[8], actors[i].values[9], (short)0);
         }
      }

      Sprite.addAll();
      for (int i = 1; i < queueCount; i++) {
         short[] e = paintQueue[i];
         int j = i;
         for (; j > 0 && (paintQueue[j - 1][3] > e[3] || paintQueue[j - 1][3] == e[3] && paintQueue[j - 1][4] > e[4]); j--) {
            paintQueue[j] = paintQueue[j - 1];
         }
         paintQueue[j] = e;
      }

      for (int i = 0; i < queueCount; i++) {
         short[] e = paintQueue[i];
         if (e[1] == 0) {
            actors[e[0]].paint(g, e[2] - cx, e[3] - cy);
         } else {
            Sprite.paintSprite(g, e[0]);
         }
         g.setClip(0, 0, 240, 320);
      }
   }

   /**
    * kind 0 = actors[index], kind 2 = Sprite.pool[index].
    */
   public static void queue(short index, byte kind, short x, short y, short z) {
      if (queueCount < paintQueue.length) {
         short[] e = paintQueue[queueCount++];
         e[0] = index;
         e[1] = kind;
         e[2] = x;
         e[3] = y;
         e[4] = z;
      }
   }

   /**
    * A leading marker character (-, %, #) is dropped. kind is ignored.
    */
   public static void logMessage(int kind, String text) {
      if (text.length() > 0 && "-%#".indexOf(text.charAt(0)) >= 0) {
         text = text.substring(1);
      }

      logLines[0] = logLines[1];
      logLines[1] = logLines[2];
      logLines[2] = text;
      logTimer = 40;
   }

   public static DataInputStream openResource(String name) throws IOException {
      InputStream in = GameWorld.class.getResourceAsStream("/bin/" + name);
      if (in == null) {
         throw new IOException("/bin/" + name);
      }

      return new DataInputStream(in);
   }

   /**
    * Reads an animation pack: short animCount, short sheetCount, the sheets {slot, name}, then the
    * animations. Keeps out[id] for the ids listed (all when ids is null).
    */
   public static void loadAnimations(String file, int[] ids, Animation[] out, SpriteSheet[] sheets) {
      try {
         DataInputStream dis = openResource(file);
         int animCount = dis.readShort();
         for (int i = dis.readShort(); --i >= 0;) {
            int slot = dis.readShort();
            sheets[slot] = SpriteSheet.load(dis.readUTF());
         }

         for (int id = 0; id < animCount; id++) {
            Animation animation = Animation.read(dis);
            boolean keep = ids == null;
            for (int k = 0; !keep && k < ids.length; k++) {
               keep = ids[k] == id;
            }

            if (keep && id < out.length) {
               out[id] = animation;
            }
         }

         dis.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads /bin/map<id>.bin: TileMap grids, music, actor records, PathData. The actors are
    * spawned only when spawn is set (a loaded game brings its own).
    */
   private static void loadMap(int id, boolean spawn) throws IOException {
      DataInputStream dis = openResource("map" + id + ".bin");
      TileMap.load(dis);
      musicId = dis.readShort();
      short[][] records = new short[dis.readShort()][];
      for (int i = 0; i < records.length; i++) {
         records[i] = PathData.readRow(dis);
      }

      PathData.load(dis);
      dis.close();
      mapId = id;
      player = null;
      soldierCount = 0;
      for (int i = 0; i < actors.length; i++) {
         actors[i] = null;
      }

      for (int i = 0; spawn && i < records.length; i++) {
         Actor a = spawnActor(records[i]);
         addActor(a);
         if (a instanceof PlayerCharacter) {
            player = (PlayerCharacter)a;
         } else if (a instanceof Soldier) {
            soldierCount++;
         }
      }

      sortActors();
   }

   /**
    * The class of a type, not yet initialised.
    */
   private static Actor newActor(int type) {
      switch (typeClasses[type]) {
         case 0:
            return new PlayerCharacter();
         case 1:
            return new Soldier();
         case 2:
            return new Monster2();
         case 3:
            return new Camera();
         case 31:
            return new Pickup();
         case 52:
            return new Monster(0);
         default:
            return new Effect();
      }
   }

   public static Actor spawnActor(short[] values) {
      Actor a = newActor(values[0]);
      a.loadFrames(values);
      return a;
   }

   /**
    * Puts a at actors[values[1]], or at the first free id (written back to values[1]) when that
    * one is taken.
    */
   public static void addActor(Actor a) {
      int id = a.values[1];
      if (id < 0 || id >= actors.length || actors[id] != null) {
         if ((id = findFreeActor()) < 0) {
            return;
         }
         a.values[1] = (short)id;
      }

      actors[id] = a;
   }

   /**
    * Rebuilds the lists in id order: Soldiers are units (B), Monster2 and Monster targets (A),
    * the rest static (C). The player is in none.
    */
   public static void sortActors() {
      actorCountAll = activeCount = staticCount = 0;
      for (int i = 0; i < actors.length; i++) {
         Actor a = actors[i];
         if (a == null || a == player) {
            continue;
         }

         if (a instanceof Soldier) {
            activeIds[activeCount++] = (short)i;
         } else if (a instanceof Monster2 || a instanceof Monster) {
            actorIds[actorCountAll++] = (short)i;
         } else {
            staticIds[staticCount++] = (short)i;
         }
      }
   }

   public static Actor findActor(int id) {
      return id >= 0 && id < actors.length ? actors[id] : null;
   }

   public static int findFreeActor() {
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] == null) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The first type whose class code is classCode, or -1.
    */
   public static short getTypeId(short classCode) {
      for (short t = 0; t < typeClasses.length; t++) {
         if (typeClasses[t] == classCode) {
            return t;
         }
      }

      return -1;
   }

   /**
    * 42: the player's death animation is over; the revive menu (GameMenu 18) runs and its back
    * goes to the title.
    */
   public static void sendEvent(byte id) {
      if (id == 42) {
         playerDead = true;
         pendingState = 2;
         state = 3;
      }
   }

   /**
    * Revive: the player takes input again, allies are healed, play resumes.
    */
   public static void healAll() {
      player.clearFlags(128);
      for (int i = 0; i < activeCount; i++) {
         Actor a = actors[activeIds[i]];
         if (a != null && a.stats[24] == 1) {
            a.stats[4] = a.stats[5];
         }
      }

      playerDead = false;
      state = 4;
   }

   public static void refreshOptions() {
      optionNames = new String[]{"原地复活", "购买复活"};
   }

   public static int[] getPendingTasks() {
      return listTasks(false);
   }

   public static int[] getCompletedTasks() {
      return listTasks(true);
   }

   /**
    * Ids of taken tasks (state > 0), or of finished ones (state 100).
    */
   private static int[] listTasks(boolean done) {
      int n = 0;
      for (int i = 0; i < taskStates.length; i++) {
         if (done ? taskStates[i] == 100 : taskStates[i] > 0) {
            n++;
         }
      }

      int[] ids = new int[n];
      n = 0;
      for (int i = 0; i < taskStates.length; i++) {
         if (done ? taskStates[i] == 100 : taskStates[i] > 0) {
            ids[n++] = i;
         }
      }

      return ids;
   }

   /**
    * New game (class chosen in GameMenu 20): fresh world switches and tasks, map 0 with its
    * player, then the chosen slot is saved at once so it is claimed.
    */
   public static void startNewGame() {
      for (int i = 0; i < variables.length; i++) {
         variables[i] = -1;
      }

      taskStates = new int[taskStates.length];
      taskStates[0] = 1;
      keyState = new byte[42];
      keyState[41] = 1;
      counts = new int[32];
      // Skills start unlearned except the class's first one, so one skill works from the start.
      Rng.skillLevels[playerClass] = new byte[Rng.skillLevels[playerClass].length];
      Rng.skillLevels[playerClass][PlayerCharacter.skillSlots[playerClass][0]] = 1;
      try {
         loadMap(0, true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      startPlay();
      selectedSlot = GameMenu.slotIndex + 1;
      saveSlotData("szsg_Name", selectedSlot);
      resetFlag = 0;
   }

   /**
    * Common end of a new game and a load: menu player, sprites, camera, per-game flags, music.
    */
   private static void startPlay() {
      players[0] = player;
      GameMenu.setPlayer(player);
      Sprite.reset();
      Camera.resetViewRect(0, 0, TileMap.mapWidth(), TileMap.mapHeight());
      Camera.follow(null, false);
      Camera.setTarget(player, true);
      stealthActive = targetLocked = strongHit = strongHitDone = areaHit = autoMode = playerDead = false;
      stealthTimer = turnCounter = 0;
      logLines = new String[3];
      MathUtil.playMusic(musicId);
      state = 4;
   }

   private static RecordStore openStore(String name) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      while (rs.getNumRecords() < 3) {
         rs.addRecord(new byte[0], 0, 0);
      }

      return rs;
   }

   /**
    * Save blob: slotHeader, world arrays, the player, the skills, then every other actor as
    * its type followed by its own record.
    */
   public static boolean saveSlotData(String store, int n) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bytes);
         slotHeader[0] = (short)mapId;
         slotHeader[1] = (short)player.stats[0];
         slotHeader[9] = (short)playerClass;
         MathUtil.writeShorts(slotHeader, dos);
         MathUtil.writeInts(variables, dos);
         MathUtil.writeInts(taskStates, dos);
         MathUtil.writeBytes(keyState, dos);
         dos.writeInt(soldierCount);
         player.saveState(dos);
         PlayerCharacter.saveSkills(dos);
         int count = 0;
         for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i] != player) {
               count++;
            }
         }

         dos.writeShort(count);
         for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i] != player) {
               dos.writeShort(actors[i].values[0]);
               actors[i].save(dos);
            }
         }

         byte[] data = bytes.toByteArray();
         RecordStore rs = openStore(store);
         rs.setRecord(n, data, 0, data.length);
         rs.closeRecordStore();
         readSlot(n);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public static boolean loadSlotData(String store, int n) {
      try {
         RecordStore rs = openStore(store);
         slotData = rs.getRecordSize(n) > 0 ? rs.getRecord(n) : null;
         rs.closeRecordStore();
         return slotData != null;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Rebuilds the game from the record loadSlotData read, pops the load list and resumes play.
    */
   public static void loadGame() {
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(slotData));
         slotHeader = MathUtil.readShorts(dis);
         playerClass = slotHeader[9];
         loadMap(slotHeader[0], false);
         variables = MathUtil.readInts(dis);
         taskStates = MathUtil.readInts(dis);
         keyState = MathUtil.readBytes(dis);
         soldierCount = dis.readInt();
         player = new PlayerCharacter();
         player.loadState(dis);
         player.loadSkills(dis);
         addActor(player);
         for (int i = dis.readShort(); --i >= 0;) {
            Actor a = newActor(dis.readShort());
            a.load(dis);
            if (a instanceof Camera || a instanceof Monster) {
               // The zone's edge flags and the chest's or jar's phase are rebuilt from their values.
               a.loadParams();
            } else if (a instanceof PathMover && a.values[3] == 10) {
               // The walk position is not saved: wait for the start condition again.
               a.changeState((short)11);
            }
            addActor(a);
         }

         sortActors();
         startPlay();
         GameMenu.popState();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the header of slot n (1..3) of the save store into slotUsed and the slot name.
    */
   private static void readSlot(int n) {
      slotUsed[n - 1] = false;
      slotNames[n - 1] = "无存档";
      try {
         RecordStore rs = openStore("szsg_Name");
         if (rs.getRecordSize(n) > 0) {
            short[] header = MathUtil.readShorts(new DataInputStream(new ByteArrayInputStream(rs.getRecord(n))));
            slotUsed[n - 1] = true;
            slotNames[n - 1] = classNames[header[9]] + " Lv" + header[1];
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void resetSlots() {
      for (int n = 1; n <= 3; n++) {
         readSlot(n);
      }
   }

   public static void setSlot(int n) {
      readSlot(n);
      selectedSlot = n;
   }

   public static String[] getSlotNames() {
      return slotNames;
   }
}
