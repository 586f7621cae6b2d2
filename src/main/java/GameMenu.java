/*
 * Runs the game's menu screens as a stack of numbered states. pushState does the setup for the
 * state it enters. updateState handles this frame's keys for the top state only. paintState draws
 * every stacked state from bottom to top, so the top one is painted last. Most pages share the
 * ListNavigator bag, which each state switches to its own list with setMode. Panels inside a state
 * are boolean flags tested before the page's own input, and a separate popup opened by showDialog
 * grows to size and then leaves its answer in dialogResult for states to poll.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the menu keeps one shared state stack and one set of cursors for the
 * whole program.
 */
public final class GameMenu {
   /**
    * Shared list behind states 4, 5, 6, 9, 10 and 12. Each of those calls setMode with its own
    * mode number on entry, so a state's list is only valid after its pushState setup has run.
    */
   private static ListNavigator bag = ListNavigator.instance;
   /**
    * Tab value last seen by handleStateChange. A different bagTabCursor[0] means the tab changed
    * and the page must be swapped.
    */
   private static byte lastTab = 0;
   private static String[] tabNames = new String[]{"\u7269\u54c1", "\u88c5\u5907"};
   /**
    * Simple cursor (layout described at setPageRange) for the two tabs shared by states 4 and 10.
    */
   private static byte[] bagTabCursor = new byte[3];
   static {
      // Static blocks run in text order, so tabNames is already set here. The tab cursor becomes
      // horizontal with two entries.
      setPageRange(bagTabCursor, tabNames.length, 0);
   }

   /**
    * True from showDialog until updateDialog accepts a button key.
    */
   public static boolean active;
   /**
    * Current popup size. It grows by 50 per updateDialog call up to minPopupWidth and
    * minPopupHeight.
    */
   private static int popupWidth;
   private static int popupHeight;
   /**
    * Answer of the last dialog: 0 while pending, 1 for key 4096, 2 for key 8192, 3 for keys 128 or
    * 16384. It is not cleared after being read, so each state clears its own flag once it sees a
    * value above 0.
    */
   private static int dialogResult;
   /**
    * Size the popup must reach before its text is drawn and its keys are accepted. showDialog sets
    * it by type; type 2 and unlisted types keep the previous dialog's values.
    */
   private static int minPopupWidth;
   private static int minPopupHeight;
   private static String dialogText;
   private static String leftButtonText;
   private static String rightButtonText;
   /**
    * Vertical text offset in pixels, always 0 or negative. Moving up adds a line and is capped at
    * 0.
    */
   private static int textScroll;
   /**
    * Height of the wrapped text from the last paintDialog. updateDialog uses it to stop scrolling
    * past the end.
    */
   private static int textHeight;
   private static int popupType = 0;
   /**
    * Centering offsets for the box animated by animateSize: half the free space on the 240 by 320
    * screen.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * Size reached so far. animateSize grows both values by 60 per call until each hits its target.
    */
   public static int curWidth;
   public static int curHeight;
   public static int targetWidth;
   public static int targetHeight;
   /**
    * Entry below curState on the stack, or -1 when curState is at the bottom.
    */
   private static int prevState;
   private static int curState;
   /**
    * State stack with room for 15 entries; stackTop is -1 when it is empty. pushState never stores
    * the same state twice: it cuts the stack back to the existing copy instead.
    */
   private static int[] stateStack = new int[15];
   private static int stackTop = -1;
   /**
    * Character whose stats the pages show. States 3, 5, 7, 11 and 25 reload it from
    * GameWorld.player on entry.
    */
   private static PlayerCharacter player;
   /**
    * Scratch rectangle as x, y, width, height. Each paint step that needs layout bounds overwrites
    * it.
    */
   private static short[] layoutRect;
   /**
    * Counts 0 to 6 and then wraps, advancing once per updateState call.
    */
   private static int frameCount;
   /**
    * Display strings built by refreshLabels. Entries 10 and 11 are not filled there.
    */
   private static String[] labels = new String[14];
   /**
    * Frame holder passed to the portrait animation's update, which writes frame[0].
    */
   private static short[] portraitFrame = new short[2];
   /**
    * True while focus is on the top menu row, false while keys go to a page's content.
    * updateCursor switches it with keys 20480 and 8192.
    */
   public static boolean inMenu = true;
   /**
    * equipOpen is true while the candidate list for a slot is shown. equipFailed is true while the
    * notice shown after equipItem refuses waits for key 8192; states 5 and 10 both use it.
    */
   private static boolean equipOpen = false;
   private static boolean equipFailed = false;
   /**
    * Stat changes shown on the equipment page for the item under the cursor. updateState replaces
    * these arrays with the results of copyStats and getEquipDelta each frame, and clearStats
    * zeroes them when there is no item.
    */
   private static short[] statDeltaA = new short[12];
   private static short[] statDeltaB = new short[12];
   /**
    * Notice shown instead of the action menu for items whose getWeight is 1; useItemText is its
    * text.
    */
   private static boolean useItemConfirm = false;
   private static String useItemText = "\u4e0d\u80fd\u4f7f\u7528";
   /**
    * Action menu over an item. Index 0 uses or equips it; index 1 opens the quantity panel, which
    * sells.
    */
   private static boolean itemActionOpen;
   private static int itemActionIndex;
   /**
    * Number of items to sell, kept between 1 and the current stack's getCount.
    */
   private static boolean quantityOpen;
   private static int quantity = 1;
   /**
    * Question about taking off an item that isEquipSlot reports as worn; equipConfirmText is the
    * question.
    */
   private static boolean equipConfirm = false;
   private static String equipConfirmText = "\u5df2\u88c5\u5907\u7269\u54c1\uff0c\u662f\u5426\u5378\u8f7d\uff1f";
   /**
    * Cell index for the skill grid of state 25, stepped by the moves in updateState.
    */
   private static byte[] skillGridCursor = new byte[3];
   /**
    * Row chosen in the skill list. Adding skillSlots[playerClass][0] gives the skill id.
    */
   private static int selectedSkillRow = -1;
   /**
    * Like moneyLacking, skillMaxed and buyDone, this marks a skill-list dialog. While any of them
    * is set, updateState only waits for dialogResult to become positive and then clears them all.
    */
   private static boolean skillLocked;
   private static boolean unusedFlag;
   /**
    * Skill count of the current class: 7 for class 1, 6 for classes 0 and 2.
    */
   private static int pageSize;
   /**
    * True while waiting for the upgrade question. Answers 1 and 3 buy; answer 2 cancels.
    */
   private static boolean upgradeConfirm;
   /**
    * Holds 0, 1 or 2. It is the frame argument for the skill list's drawEntry and is added to each
    * shown skill id, so it shifts the listed costs by that many skills.
    */
   private static int skillScroll;
   /**
    * Vertical cursor over four rows: the three slots and the learn row.
    */
   private static byte[] fragmentSlotCursor = new byte[3];
   /**
    * Item keys placed in the three slots, with -1 for an empty slot. pushState(9) empties all
    * three.
    */
   private static short[] fragmentSlots = new short[3];
   private static boolean moneyLacking;
   private static boolean skillMaxed;
   /**
    * learnMode shows the learn question. choosingFragment shows the item list for the slot under
    * the cursor.
    */
   private static boolean learnMode;
   private static boolean choosingFragment;
   /**
    * Result notices for state 9. skillLearned and fragmentPlaced block its input until any key is
    * pressed.
    */
   private static boolean skillLearned = false;
   private static boolean buyDone = false;
   private static boolean fragmentPlaced = false;
   /**
    * Recomputed each frame in state 9. Only when it is true is combinedSkill computed and the
    * learn row shown.
    */
   private static boolean allSlotsFull = false;
   /**
    * Skill id made by the three slot items, computed in updateState case 9. Values outside 0 to 18
    * cannot be learned.
    */
   private static int combinedSkill;
   private static byte[] saveCursor = new byte[3];
   private static byte[] taskTabCursor = new byte[3];
   /**
    * One pair per task: [0] is the title with a status suffix, [1] is the detail text shown in the
    * detail view.
    */
   private static String[][] taskEntries;
   /**
    * Paged lists (layout at initPagedList) for task rows and skill rows.
    */
   private static byte[] taskCursor = new byte[9];
   private static byte[] skillCursor = new byte[9];
   /**
    * Detail view for taskEntries[taskDetailIndex]; key 8192 closes it.
    */
   private static boolean taskDetailOpen;
   private static int taskDetailIndex = 0;
   /**
    * Horizontal cursor over the five top menu pages. updateCursor maps its index to a state.
    */
   private static byte[] menuCursor = new byte[3];
   private static String[] menuNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf"};
   static {
      // Runs after menuNames is set, because static blocks run in order. It makes menuCursor
      // horizontal with five entries.
      setPageRange(menuCursor, menuNames.length, 0);
   }

   /**
    * Copy of menuCursor[0] that updateCursor takes before it picks the page.
    */
   private static int menuIndex;
   private static byte menuMode;
   /**
    * Shop kind for state 12: 0 buys with addItem, 1 with addConsumable. pushState picks bag mode 9
    * or 10 from it.
    */
   private static byte subMode = 0;
   /**
    * Shop count panel. countOpen is true while choosing; countBlocked is true while the notice in
    * countText waits for key 8192.
    */
   private static boolean countOpen = false;
   private static boolean countBlocked = false;
   private static String countText = "\u91d1\u5e01\u4e0d\u8db3\u3002";
   private static boolean messageOpen = false;
   private static String messageText;
   /**
    * Units to buy, kept between 1 and 999.
    */
   private static int countValue = 1;
   /**
    * Load page notices. Each stays until the dialog gives a positive answer.
    */
   private static boolean slotEmpty;
   private static boolean slotError;
   /**
    * Save page flags. saveConfirm asks before overwriting a used slot; saveError and saveDone show
    * the outcome dialogs.
    */
   private static boolean saveConfirm;
   private static boolean saveError;
   private static boolean loadFlag;
   private static boolean saveDone;
   /**
    * Save slot under the cursor, 0 to 2. The GameWorld save and load calls and selectSlot take
    * slotIndex + 1.
    */
   public static int slotIndex;
   /**
    * Names shown for the three slots, fetched again from GameWorld after each slot change.
    */
   private static String[] slotNames;
   public static boolean dirty = false;
   /**
    * classCursor is horizontal over three entries. reviveCursor is vertical, and its count is reset
    * on entering state 18.
    */
   private static byte[] classCursor = new byte[3];
   private static byte[] reviveCursor = new byte[3];
   /**
    * Descriptions for the three classes. They are created on the first entry to state 20 from
    * ItemInfo.create with keys 86, 87 and 88.
    */
   private static ItemInfo[] classInfos = new ItemInfo[3];
   /**
    * Question about reusing an already saved slot before starting a new game.
    */
   private static boolean overwriteConfirm;
   /**
    * Copy of reviveCursor[0], taken every frame of state 18.
    */
   private static int reviveChoice;
   static {
      // classCursor is horizontal with three entries. reviveCursor is vertical with two entries
      // until pushState(18) sets its count.
      setPageRange(classCursor, 3, 0);
      setPageRange(reviveCursor, 2, 1);
   }

   // Paged list: [0] row on page, [1] page, [2] page count, [3] rows per page,
   // [4] rows on last page, [7] line height, [8] scroll offset within the page.
   private static void initPagedList(byte[] list, int count, int perPage, byte mark, byte step, int lineHeight) {
      // Starts on the first row of the first page with no scroll. Example: 9 items at 4 per page
      // give 2 full pages plus one, so 3 pages with 1 row on the last; 8 items give 2 pages with 4
      // on the last; 0 items give 0 pages and 0 rows. All fields are bytes, so counts must fit in
      // a byte.
      list[0] = 0;
      list[1] = 0;
      list[7] = (byte)lineHeight;
      byte pages = (byte)(count / perPage);
      if (count % perPage != 0) {
         pages++;
      }

      list[2] = pages;
      list[3] = (byte)perPage;
      byte lastPageRows = (byte)(count % perPage);
      // An exact multiple leaves a remainder of 0, so the last page counts as full instead.
      if (count != 0 && count % perPage == 0) {
         lastPageRows = list[3];
      }

      list[4] = lastPageRows;
      list[5] = -1;
      list[6] = 2;
      list[8] = 0;
   }

   private static int getItemCount(byte[] list) {
      // Full pages times rows per page, plus the last page. Example: 3 pages of 4 with 1 on the
      // last give 2 * 4 + 1 = 9; no pages give 0.
      return list[2] == 0 ? 0 : (list[2] - 1) * list[3] + list[4];
   }

   private static byte getPageSize(byte[] list) {
      // Rows on the page now shown: the last page's count on the final page, the full count on
      // other pages, and 0 when the list is empty.
      return (byte)(list[2] == 0 ? 0 : (list[1] == list[2] - 1 ? list[4] : list[3]));
   }

   private static byte getSelectedIndex(byte[] list) {
      // Absolute item index: page start plus scroll plus row. Example: page 1 at 5 rows per page,
      // scroll 0 and row 2 give 7.
      return (byte)(list[1] * list[3] + list[8] + list[0]);
   }

   private static byte getPageStart(byte[] list) {
      // Index of the first row drawn on the page, scroll offset included.
      return (byte)(list[1] * list[3] + list[8]);
   }

   // Simple cursor: [0] index, [1] item count, [2] orientation (0 horizontal, 1 vertical).
   public static void setPageRange(byte[] cursor, int count, int orientation) {
      // Resets the index to the first entry.
      cursor[0] = 0;
      cursor[1] = (byte)count;
      cursor[2] = (byte)orientation;
   }

   // Returns -1 confirm, -2 back, -3 nothing, -4 up, -5 down, -6 right, -7 left.
   public static int pollInput(byte[] cursor) {
      // Stays -3 when none of the listed keys is pressed.
      int result = -3;
      // The key that moves back depends on orientation: key 4 for horizontal, key 1 for vertical.
      // Example: a horizontal cursor with 5 entries at 0 wraps to 4 and returns -7.
      if (cursor[2] == 0 && Input.isKeyPressed(4) || cursor[2] == 1 && Input.isKeyPressed(1)) {
         --cursor[0];
         cursor[0] = (byte)(cursor[0] < 0 ? cursor[1] - 1 : cursor[0]);
         if (cursor[2] == 0) {
            result = -7;
         }

         if (cursor[2] == 1) {
            result = -4;
         }
      }

      // The forward key moves the index and wraps past the end to 0, so 4 of 5 becomes 0.
      if (cursor[2] == 0 && Input.isKeyPressed(8) || cursor[2] == 1 && Input.isKeyPressed(2)) {
         ++cursor[0];
         cursor[0] = (byte)(cursor[0] > cursor[1] - 1 ? 0 : cursor[0]);
         if (cursor[2] == 0) {
            result = -6;
         }

         if (cursor[2] == 1) {
            result = -5;
         }
      }

      // Keys across the orientation do not move the index. They only report a direction so callers
      // can react to it.
      if (cursor[2] == 0 && Input.isKeyPressed(1) || cursor[2] == 1 && Input.isKeyPressed(4)) {
         if (cursor[2] == 0) {
            result = -4;
         }

         if (cursor[2] == 1) {
            result = -7;
         }
      }

      if (cursor[2] == 0 && Input.isKeyPressed(2) || cursor[2] == 1 && Input.isKeyPressed(8)) {
         if (cursor[2] == 0) {
            result = -5;
         }

         if (cursor[2] == 1) {
            result = -6;
         }
      }

      // Checked last, so confirm or back overrides any direction reported above in the same frame.
      if (Input.isKeyPressed(20480)) {
         result = -1;
      } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
         result = -2;
      }

      return result;
   }

   /**
    * Swaps the page between states 4 and 10 when the tab cursor changes. It pops the current page
    * and pushes the new one, so the stack depth stays the same. Input is cleared so the new page
    * does not act on the same key, and the true result tells the caller to stop handling this
    * frame.
    */
   private static boolean handleStateChange() {
      pollInput(bagTabCursor);
      byte tab;
      if ((tab = bagTabCursor[0]) != lastTab) {
         lastTab = tab;
         switch (tab) {
            case 0:
               popState();
               pushState(4);
               break;
            case 1:
               popState();
               pushState(10);
         }

         Input.clearInput();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Resets the popup to zero size with a pending answer. updateDialog then grows it and
    * paintDialog draws it.
    */
   public static void showDialog(String text, String leftText, String rightText, int type) {
      dialogText = text;
      leftButtonText = leftText;
      rightButtonText = rightText;
      // A button given as the empty-string literal or as null stays null, so it is neither drawn
      // nor accepted.
      if (leftText == "") {
         leftButtonText = null;
      }

      if (rightText == "") {
         rightButtonText = null;
      }

      popupWidth = 0;
      popupHeight = 0;
      dialogResult = 0;
      active = true;
      textScroll = 0;
      popupType = type;
      // Picks the size the popup grows to. Type 0 fits four text lines: with a line height of 14
      // it is (14 + 2) * 4 + 3 = 67 pixels high.
      switch (type) {
         case 0:
            minPopupWidth = 210;
            minPopupHeight = (FontPalette.lineHeight + 2 << 2) + 3;
            break;
         case 1:
         case 4:
            minPopupWidth = 210;
            minPopupHeight = 145;
            break;
         case 2:
         default:
            break;
         case 3:
            minPopupWidth = 238;
            minPopupHeight = 318;
      }

      short[] leftButtonRect = new short[]{
         (short)(240 - minPopupWidth >> 1),
         (short)((320 + minPopupHeight >> 1) - FontPalette.lineHeight),
         (short)(FontPalette.charWidth << 2),
         320
      };
      short[] rightButtonRect = new short[]{
         (short)((240 + minPopupWidth >> 1) - (FontPalette.charWidth << 2)),
         (short)((320 + minPopupHeight >> 1) - FontPalette.lineHeight),
         (short)(FontPalette.charWidth << 2),
         320
      };
   }

   /**
    * Centers the popup on the 240 by 320 screen and draws a filled body with three nested outlines
    * at every size. This way the frame is visible while updateDialog enlarges it.
    */
   public static void paintDialog(Graphics g) {
      int left = (240 - popupWidth) / 2;
      int top = (320 - popupHeight) / 2;
      fillBox(g, left + 3, top + 3, popupWidth - 4, popupHeight - 4, 7400946);
      drawBox(g, left, top, popupWidth, popupHeight, 2303268);
      drawBox(g, left + 1, top + 1, popupWidth - 2, popupHeight - 2, 9496760);
      drawBox(g, left + 2, top + 2, popupWidth - 4, popupHeight - 4, 1341075);
      // Text and button labels appear only once both minimums are reached, the same test
      // updateDialog uses before taking keys.
      if (popupWidth >= minPopupWidth && popupHeight >= minPopupHeight) {
         g.setColor(15132164);
         if (dialogText != null) {
            int textTop = 0;
            // Type 3 reserves 25 pixels above the text.
            if (popupType == 3) {
               textTop += 25;
            }

            // The text area leaves 22 pixels at the bottom for the button labels. Types differ
            // only in the anchor value passed to drawWrapped, and the returned height is kept in
            // textHeight for scrolling.
            if (popupType == 4) {
               textHeight = TextRenderer.drawWrapped(
                  g, dialogText, textScroll, left + 3, top + textTop + 5, popupWidth - 8, popupHeight - 22 - textTop, 20, 6961408, 16777215
               );
            } else {
               textHeight = TextRenderer.drawWrapped(g, dialogText, textScroll, left + 3, top + textTop + 5, popupWidth - 8, popupHeight - 22 - textTop, 17, 6961408, 16777215);
            }
         }

         if (leftButtonText != null) {
            // The left label sits at the lower left corner and the right label at the lower right,
            // using anchor values 36 and 40.
            MathUtil.drawText(g, leftButtonText, left + 4, top + popupHeight - 2, 36, 16777215, 0);
         }

         if (rightButtonText != null) {
            MathUtil.drawText(g, rightButtonText, left + popupWidth - 4, top + popupHeight - 2, 40, 16777215, 0);
         }
      }
   }

   /**
    * Until the popup has grown, each call enlarges it and discards input. Once it has grown, a
    * button key sets dialogResult and closes it, and up or down scroll the text.
    */
   public static void updateDialog() {
      if (popupWidth >= minPopupWidth && popupHeight >= minPopupHeight) {
         if (Input.isKeyPressed(4096) && leftButtonText != null) {
            dialogResult = 1;
            active = false;
         } else if (Input.isKeyPressed(8192) && rightButtonText != null) {
            dialogResult = 2;
            active = false;
         } else if ((Input.isKeyPressed(128) || Input.isKeyPressed(16384)) && leftButtonText != null) {
            // Keys 128 and 16384 act as the left button, except in type 3 popups, where they are
            // ignored and the input is kept.
            if (popupType == 3) {
               return;
            }

            dialogResult = 3;
            active = false;
         } else {
            // Scrolling keeps the input for the next frame
            if (Input.isKeyPressed(1)) {
               // Up adds one step of lineHeight + 2, capped at 0. It only acts when the text
               // overflows the area of popupHeight - 22.
               if (textHeight >= popupHeight - 22 && (textScroll += FontPalette.lineHeight + 2) > 0) {
                  textScroll = 0;
               }
            } else if (Input.isKeyPressed(2) && textHeight >= popupHeight - 22 && Math.abs(textScroll) + (popupHeight - 22) < textHeight) {
               // Down moves only while a hidden part remains below. Example with area 123, text
               // height 200 and a step of 18: at scroll -72 the check 72 + 123 < 200 passes and
               // scroll becomes -90; at -90 the check 90 + 123 < 200 fails.
               textScroll -= FontPalette.lineHeight + 2;
            }

            return;
         }
      } else {
         // Example: minimums of 210 by 145 give heights 50, 100, 145 and widths 50, 100, 150, 200,
         // 210, so input is taken after five calls.
         if ((popupWidth += 50) > minPopupWidth) {
            popupWidth = minPopupWidth;
         }

         if ((popupHeight += 50) > minPopupHeight) {
            popupHeight = minPopupHeight;
         }
      }

      // Reached after a button key or while growing. It drops the keys so the screen below does
      // not act on them too.
      Input.clearInput();
   }

   /**
    * Resets the animated box to zero size at the corner; animateSize then grows it toward the
    * target.
    */
   public static void setTargetSize(int width, int height) {
      targetWidth = 192;
      targetHeight = height;
      offsetX = 0;
      offsetY = 0;
      curWidth = 0;
      curHeight = 0;
   }

   /**
    * Grows both sides by 60 per call, clamps each at its target and recenters. It returns true
    * while it grew during this call and false once both sides have reached the target. Example: a
    * target height of 200 takes 60, 120, 180, 200.
    */
   public static boolean animateSize() {
      if (curWidth < targetWidth || curHeight < targetHeight) {
         curWidth += 60;
         curHeight += 60;
         if (curWidth > targetWidth) {
            curWidth = targetWidth;
         }

         if (curHeight > targetHeight) {
            curHeight = targetHeight;
         }

         offsetX = (240 - curWidth) / 2;
         offsetY = (320 - curHeight) / 2;
         return true;
      } else {
         return false;
      }
   }

   public static boolean isSizeReached() {
      return curWidth == targetWidth && curHeight == targetHeight;
   }

   public static void setPlayer(PlayerCharacter character) {
      player = character;
   }

   /**
    * Labels are cached strings and must be rebuilt after stats change. While bonusTicks is
    * positive, stats 8 and 9 include the skill bonus.
    */
   private static void refreshLabels() {
      if (PlayerCharacter.bonusTicks > 0) {
         labels[0] = String.valueOf(player.stats[8] + Rng.getSkillStat(2, 5));
         labels[1] = String.valueOf(player.stats[9] + Rng.getSkillStat(2, 8));
      } else {
         labels[0] = String.valueOf(player.stats[8]);
         labels[1] = String.valueOf(player.stats[9]);
      }

      // Single stats become plain numbers. Entries 7, 8, 9 and 12 below pair a current value with
      // its maximum, joined by a slash.
      labels[2] = String.valueOf(player.stats[47]);
      labels[3] = String.valueOf(player.stats[2]);
      labels[4] = String.valueOf(player.stats[43]);
      labels[5] = String.valueOf(player.stats[11]);
      labels[6] = String.valueOf(player.stats[0]);
      labels[7] = String.valueOf(player.stats[10]) + "/" + String.valueOf(player.stats[33]);
      labels[8] = String.valueOf(player.stats[4]) + "/" + String.valueOf(player.stats[5]);
      labels[9] = String.valueOf(player.stats[6]) + "/" + String.valueOf(player.stats[7]);
      labels[12] = String.valueOf(player.stats[51]) + "/" + String.valueOf(player.stats[52]);
      // The experience label uses a fixed denominator of 10, matching the bar in paintStatus.
      labels[13] = String.valueOf(GameWorld.expValue) + "/" + String.valueOf(10);
   }

   /**
    * Handles one frame of input for the state on top of the stack only; states below it are drawn
    * by paintState but get no input. Within a state, open panels are tested first and return
    * early, so only the topmost panel sees keys.
    */
   public static void updateState() {
      int state = curState;
      // Runs before the switch, so it counts every call whatever the state.
      if (++frameCount > 6) {
         frameCount = 0;
      }

      switch (state) {
         case 0:
         case 1:
         case 2:
         default:
            break;
         case 3:
            // The index is reset to 0 every frame, so from this page a left move always lands on
            // index 4 and a right move on index 1.
            menuCursor[0] = 0;
            // Tested before updateCursor, so the confirm that leaves the menu row does not also
            // flip the sound setting in the same frame.
            if (!inMenu && Input.isKeyPressed(20480)) {
               GameWorld.soundOn = !GameWorld.soundOn;
            }
            updateCursor(menuCursor);
            break;
         case 4: {
            // Message panel over everything else on this page; only key 8192 closes it.
            if (messageOpen) {
               if (Input.isKeyPressed(8192)) {
                  messageOpen = false;
               }
            } else {
               // Item handling runs only when focus is inside the page. On the menu row only
               // updateCursor below runs.
               if (!inMenu) {
                  if (useItemConfirm) {
                     if (Input.isKeyPressed(8192)) {
                        useItemConfirm = false;
                     }

                     return;
                  }

                  if (quantityOpen) {
                     // The quantity steps down to 1 and up to the stack's count; confirm sells.
                     if (Input.isKeyPressed(4)) {
                        if (quantity > 1) {
                           --quantity;
                        } else {
                           quantity = 1;
                        }
                     } else if (Input.isKeyPressed(8)) {
                        // The quantity is bounded by 1 and the current stack's getCount.
                        if (quantity < bag.getCurrent().getCount()) {
                           ++quantity;
                        } else {
                           quantity = bag.getCurrent().getCount();
                        }
                     } else if (Input.isKeyPressed(20480)) {
                        // Selling removes the items and pays half their value, rounded down on the
                        // product. Example: 3 items of value 5 pay 15 / 2 = 7.
                        player.removeConsumable(bag.getCurrent(), quantity);
                        player.addCoins(quantity * bag.getCurrent().getValue() / 2);
                        quantityOpen = false;
                        bag.refresh();
                     } else if (Input.isKeyPressed(8192)) {
                        quantityOpen = false;
                     }

                     return;
                  }

                  // Keys 1 and 2 both toggle between the two actions.
                  if (itemActionOpen) {
                     if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
                        itemActionIndex = itemActionIndex == 0 ? 1 : 0;
                     }

                     if (Input.isKeyPressed(20480)) {
                        switch (itemActionIndex) {
                           case 0: {
                              itemActionOpen = false;
                              // If useConsumable refuses, canUseHpItem and canUseMpItem choose
                              // which of three messages to show. When neither reports a problem,
                              // no message appears.
                              ItemInfo usedItem = bag.getCurrent();
                              boolean used = GameWorld.player.useConsumable(usedItem);
                              // Refreshes the list because a used item may shrink or disappear.
                              bag.refresh();
                              if (!used) {
                                 boolean hpFull = !player.canUseHpItem(usedItem);
                                 boolean mpFull = !player.canUseMpItem(usedItem);
                                 if (hpFull || mpFull) {
                                    messageOpen = true;
                                    if (hpFull && mpFull) {
                                       messageText = "\u8840\u6c14\u548c\u9b54\u6cd5\u5df2\u6ee1\u3002";
                                    } else if (hpFull) {
                                       messageText = "\u8840\u6c14\u5df2\u6ee1\u3002";
                                    } else {
                                       messageText = "\u9b54\u6cd5\u5df2\u6ee1\u3002";
                                    }
                                 }
                              }
                              break;
                           }
                           case 1:
                              itemActionOpen = false;
                              quantityOpen = true;
                              quantity = 1;
                        }
                     }

                     if (Input.isKeyPressed(8192)) {
                        itemActionOpen = false;
                     }

                     return;
                  }

                  // Moves the list cursor first, so the item read below is the one now selected.
                  bag.moveVertical();
                  ItemInfo item = bag.getCurrent();
                  if (Input.isKeyPressed(20480)) {
                     // An empty list ignores confirm, since getCurrent has nothing to act on.
                     if (bag.getCount() <= 0) {
                        return;
                     }

                     if (item.getWeight() == 1) {
                        useItemConfirm = true;
                     } else {
                        itemActionOpen = true;
                        itemActionIndex = 0;
                     }
                  }

                  // Called only when no panel is open. A tab change swaps this page for state 10
                  // and ends the frame.
                  if (handleStateChange()) {
                     return;
                  }
               }

               // Runs both on the menu row and after list handling, so key 8192 inside the page
               // returns focus to the menu row.
               updateCursor(menuCursor);
            }
            break;
         }
         case 5: {
            // Stat deltas are recomputed for the current bag item before any panel check, so the
            // figures follow the cursor in every mode.
            if (!inMenu) {
               if (bag.getCurrent() != null) {
                  statDeltaA = PlayerCharacter.copyStats(bag.getCurrent());
                  statDeltaB = GameWorld.player.getEquipDelta(bag.getCurrent());
               } else {
                  clearStats();
               }

               if (equipFailed) {
                  if (Input.isKeyPressed(8192)) {
                     equipFailed = false;
                  }

                  return;
               }

               // Candidate list for the chosen slot. Confirm on a null entry closes the list, a
               // successful equipItem refreshes the stat labels and closes it, and a refused one
               // shows the notice.
               if (equipOpen) {
                  bag.moveVertical();
                  if (bag.getCurrent() != null) {
                     statDeltaA = PlayerCharacter.copyStats(bag.getCurrent());
                     statDeltaB = GameWorld.player.getEquipDelta(bag.getCurrent());
                  } else {
                     clearStats();
                  }

                  if (Input.isKeyPressed(20480)) {
                     clearStats();
                     if (bag.getCurrent() == null) {
                        bag.setMode(0, false);
                        clearStats();
                        equipOpen = false;
                     } else if (GameWorld.player.equipItem(bag.getCurrent())) {
                        refreshLabels();
                        bag.setMode(0, false);
                        equipOpen = false;
                     } else {
                        equipFailed = true;
                     }
                  }

                  if (Input.isKeyPressed(8192)) {
                     bag.setMode(0, false);
                     clearStats();
                     equipOpen = false;
                  }

                  return;
               }

               // Slot selection. Confirm maps the slot under the cursor to a bag mode (0 to 2, 1
               // to 11, 2 to 3, 3 to 1) and opens that candidate list.
               bag.moveHorizontal();
               if (bag.getCurrent() != null) {
                  statDeltaA = PlayerCharacter.copyStats(bag.getCurrent());
                  statDeltaB = GameWorld.player.getEquipDelta(bag.getCurrent());
               } else {
                  clearStats();
               }

               if (Input.isKeyPressed(20480)) {
                  // Starts at 2, so any other cursor value uses the same list as slot 0.
                  int mode = 2;
                  switch (bag.getCursor()) {
                     case 0:
                        mode = 2;
                        break;
                     case 1:
                        mode = 11;
                        break;
                     case 2:
                        mode = 3;
                        break;
                     case 3:
                        mode = 1;
                  }

                  bag.setMode(mode, true);
                  equipOpen = true;
               }
            }

            updateCursor(menuCursor);
            break;
         }
         // Read-only list. The cursor moves and tabs switch, and updateCursor runs only if no tab
         // change ended the frame.
         case 6:
            bag.moveVertical();
            if (!handleStateChange()) {
               updateCursor(menuCursor);
            }
            break;
         case 7: {
            // Answer to the upgrade question. Answer 1 or 3 pays the cost from field 11 of
            // getSkillStat, learns the skill and opens the success dialog. That dialog resets
            // dialogResult, so the buyDone branch then waits for its own answer.
            if (upgradeConfirm) {
               if (dialogResult == 3 || dialogResult == 1) {
                  int cost = Rng.getSkillStat(selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0], 11);
                  GameWorld.player.addCoins(-cost);
                  Rng.learnSkill((byte)(selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0]));
                  buyDone = true;
                  showDialog("\u8d2d\u4e70\u6210\u529f", "\u786e\u5b9a", "", 0);
                  Input.clearInput();
                  upgradeConfirm = false;
               }

               if (dialogResult == 2) {
                  upgradeConfirm = false;
               }
            } else if (moneyLacking || skillMaxed || buyDone || skillLocked) {
               // Any result notice: wait for a positive answer, then clear all notice flags so the
               // list takes keys again.
               if (dialogResult > 0) {
                  moneyLacking = false;
                  skillMaxed = false;
                  buyDone = false;
                  skillLocked = false;
                  unusedFlag = false;
               }
            } else {
               // The list is stepped here rather than with pollInput because it is a paged list.
               // Directions only move it when it has at least one page.
               byte[] cursor = skillCursor;
               int result = -3;
               // skillScroll follows the selection. Example for class 1 with 7 skills: moving down
               // to index 5 sets 1, to index 6 sets 2, and wrapping to 0 sets 0. Classes 0 and 2
               // use the same indexes.
               if (Input.isKeyPressed(2)) {
                  if (cursor[2] > 0) {
                     moveCursorForward(cursor);
                     if (GameWorld.playerClass != 0 && GameWorld.playerClass != 2) {
                        if (getSelectedIndex(skillCursor) == 5 && skillScroll != 1 && skillScroll != 2) {
                           skillScroll = 1;
                        } else if (getSelectedIndex(skillCursor) == 6 && skillScroll != 2) {
                           skillScroll = 2;
                        } else if (getSelectedIndex(skillCursor) == 0 && skillScroll != 0) {
                           skillScroll = 0;
                        }
                     } else if (getSelectedIndex(skillCursor) == 5) {
                        skillScroll = 1;
                     } else if (getSelectedIndex(skillCursor) == 6) {
                        skillScroll = 2;
                     } else if (getSelectedIndex(skillCursor) == 0 && skillScroll != 0) {
                        skillScroll = 0;
                     }

                     result = -5;
                  }
               } else if (Input.isKeyPressed(1)) {
                  // Moving up for other classes: wrapping onto index 6 sets 2, index 1 sets 1
                  // unless the value is already 0, and index 0 sets 0. For classes 0 and 2,
                  // wrapping onto index 5 sets 1 and index 0 sets 0.
                  if (cursor[2] > 0) {
                     moveCursorBack(cursor);
                     if (GameWorld.playerClass != 0 && GameWorld.playerClass != 2) {
                        if (getSelectedIndex(skillCursor) == 0 && skillScroll != 0) {
                           skillScroll = 0;
                        } else if (getSelectedIndex(skillCursor) == 1 && skillScroll != 0) {
                           skillScroll = 1;
                        } else if (getSelectedIndex(skillCursor) == 6) {
                           skillScroll = 2;
                        }
                     } else if (getSelectedIndex(skillCursor) == 0 && skillScroll != 0) {
                        skillScroll = 0;
                     } else if (getSelectedIndex(skillCursor) == 5) {
                        skillScroll = 1;
                     }

                     result = -4;
                  }
               } else if (Input.isKeyPressed(20480)) {
                  result = -1;
               } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
                  result = -2;
               }

               // Stored every frame, so the confirm dialogs below and the purchase after them use
               // the row under the cursor.
               selectedSkillRow = getSelectedIndex(skillCursor);
               // A confirm seen through either result -1 or isKeyPressed is accepted.
               if (result == -1 || Input.isKeyPressed(20480)) {
                  // Only skill ids 0 to 19 react. The checks run in order: not learned, at
                  // maximum, not enough money. Each opens its own one-button dialog and ends the
                  // frame.
                  switch (selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0]) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                        if (!Rng.skillUnlocked(selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0])) {
                           skillLocked = true;
                           showDialog("\u6280\u80fd\u8fd8\u672a\u5b66\u4e60", "\u786e\u5b9a", "", 0);
                           return;
                        }

                        if (Rng.isMaxed(selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0])) {
                           skillMaxed = true;
                           showDialog("\u5df2\u7ecf\u5230\u8fbe\u6280\u80fd\u4e0a\u9650", "\u786e\u5b9a", "", 0);
                           return;
                        }

                        int money = player.stats[11];
                        int cost = Rng.getSkillStat(selectedSkillRow + PlayerCharacter.skillSlots[GameWorld.playerClass][0], 11);
                        // Zero money is refused even for a skill costing 0. Example: 50 money
                        // against a cost of 80 sets moneyLacking.
                        if (money == 0 || money < cost) {
                           moneyLacking = true;
                           showDialog("\u6ca1\u6709\u8db3\u591f\u7684\u94b1", "\u786e\u5b9a", "", 0);
                           return;
                        }

                        // Enough money opens a two-button question, whose answer is handled by the
                        // upgradeConfirm branch above.
                        if (money >= cost) {
                           upgradeConfirm = true;
                           showDialog("\u662f\u5426\u5347\u7ea7\u6280\u80fd", "\u786e\u5b9a", "\u8fd4\u56de", 0);
                           return;
                        }
                  }
               } else if (result == -2) {
                  // Back with pendingState 8 restores the world state directly. Otherwise this
                  // entry and the one below are popped and state 11 is pushed, which the next
                  // frame turns into state 14.
                  popState();
                  if (GameWorld.pendingState == 8) {
                     GameWorld.setWorldState(GameWorld.pendingState);
                     Input.clearInput();
                  } else {
                     popState();
                     pushState(11);
                     Input.clearInput();
                  }
               }
            }
            break;
         }
         case 8: {
            // The detail view takes only key 8192.
            if (taskDetailOpen) {
               if (Input.isKeyPressed(8192)) {
                  taskDetailOpen = false;
               }

               return;
            }

            int result;
            // The tab cursor is polled first. A left or right result rebuilds taskEntries for the
            // new tab, and back leaves to world state 4.
            if ((result = pollInput(taskTabCursor)) != -7 && result != -6) {
               if (result == -2) {
                  popState();
                  GameWorld.setWorldState((byte)4);
                  Input.clearInput();
                  return;
               }
            } else {
               int[] tasks;
               if (taskTabCursor[0] == 0) {
                  // Task titles and details sit in pairs in taskNames, so task 3 uses entries 6
                  // and 7. taskStates values 99 and 100 choose two suffixes, and any other value
                  // chooses a third.
                  taskEntries = new String[(tasks = GameWorld.getPendingTasks()).length][2];

                  for (int i = 0; i < tasks.length; ++i) {
                     taskEntries[i][0] = GameWorld.taskNames[tasks[i] << 1];
                     if (GameWorld.taskStates[tasks[i]] == 99) {
                        taskEntries[i][0] += "(\u672a\u63d0\u4ea4)";
                     } else if (GameWorld.taskStates[tasks[i]] == 100) {
                        taskEntries[i][0] += "(\u5df2\u5b8c\u6210)";
                     } else {
                        taskEntries[i][0] += "(\u672a\u5b8c\u6210)";
                     }

                     taskEntries[i][1] = GameWorld.taskNames[(tasks[i] << 1) + 1];
                  }
               } else if (taskTabCursor[0] == 1) {
                  // Completed tasks always get the same suffix.
                  taskEntries = new String[(tasks = GameWorld.getCompletedTasks()).length][2];

                  for (int i = 0; i < tasks.length; ++i) {
                     taskEntries[i][0] = GameWorld.taskNames[tasks[i] << 1];
                     taskEntries[i][0] += "(\u5df2\u5b8c\u6210)";
                     taskEntries[i][1] = GameWorld.taskNames[(tasks[i] << 1) + 1];
                  }
               }

               taskCursor[0] = 0;
               taskCursor[1] = 0;
               // Rebuilt with 4 rows per page, which also returns the row cursor to the top.
               initPagedList(taskCursor, taskEntries.length, 4, (byte)-1, (byte)2, FontPalette.lineHeight);
            }

            byte[] cursor = taskCursor;
            result = -3;
            // Same paged stepping as the skill list. Confirm opens the detail only when the list
            // has items.
            if (Input.isKeyPressed(2)) {
               if (cursor[2] > 0) {
                  moveCursorForward(cursor);
                  result = -5;
               }
            } else if (Input.isKeyPressed(1)) {
               if (cursor[2] > 0) {
                  moveCursorBack(cursor);
                  result = -4;
               }
            } else if (Input.isKeyPressed(20480)) {
               result = -1;
            } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
               result = -2;
            }

            if (result == -1 && getItemCount(taskCursor) > 0) {
               taskDetailIndex = getSelectedIndex(taskCursor);
               taskDetailOpen = true;
            }
            break;
         }
         case 9: {
            // Once a skill is taken or an item is placed, its notice shows until the next key, which
            // clears both flags and is then handled as usual.
            if (Input.isKeyPressed(-1)) {
               skillLearned = fragmentPlaced = false;
            }

            if (!skillLearned && !fragmentPlaced) {
               // Item list for the slot under the cursor. Confirm places the current item, or just
               // closes the list on a null entry; back closes it.
               if (choosingFragment) {
                  bag.moveVertical();
                  if (Input.isKeyPressed(20480)) {
                     if (bag.getCurrent() != null) {
                        // An item can fill as many slots as its getCount. Example: count 2
                        // with its key already in two slots leaves remaining 0, so the slot is not
                        // written.
                        int remaining = bag.getCurrent().getCount();
                        short key = bag.getCurrent().getKey();

                        for (int i = 0; i < fragmentSlots.length; ++i) {
                           if (fragmentSlots[i] == key) {
                              --remaining;
                           }
                        }

                        if (remaining > 0) {
                           fragmentSlots[fragmentSlotCursor[0]] = key;
                        }

                        fragmentPlaced = true;
                     }

                     choosingFragment = false;
                  }

                  if (Input.isKeyPressed(8192)) {
                     choosingFragment = false;
                  }

                  return;
               }

               if (learnMode) {
                  if (Input.isKeyPressed(20480)) {
                     // Only values 0 to 18 are passed to learnSkill. skillLearned is set either way.
                     if (combinedSkill >= 0 && combinedSkill < 19) {
                        Rng.learnSkill((byte)combinedSkill);
                     }

                     skillLearned = true;
                     learnMode = false;
                  }

                  if (Input.isKeyPressed(8192)) {
                     learnMode = false;
                  }

                  return;
               }

               // A slot holding -1 is still empty. allSlotsFull is refreshed from the slots each
               // frame.
               boolean hasEmptySlot = false;

               for (int i = 0; i < fragmentSlots.length; ++i) {
                  if (fragmentSlots[i] == -1) {
                     hasEmptySlot = true;
                     break;
                  }
               }

               allSlotsFull = !hasEmptySlot;
               if (allSlotsFull) {
                  // The skill id is the sum of the three items' getProperties()[0], minus 3. A sum
                  // of 6 whose first item has value 2 is turned into 11 before the subtraction.
                  // Examples: 1, 1, 1 gives 0; 1, 2, 3 gives 3; 2, 2, 2 gives 8.
                  combinedSkill = 0;

                  for (int i = 0; i < fragmentSlots.length; ++i) {
                     String key = String.valueOf(fragmentSlots[i]);
                     // Items are looked up in player.consumables by the slot key as a string, so
                     // each placed key must still be present there.
                     ItemInfo slotItem = (ItemInfo)player.consumables.get(key);
                     combinedSkill += slotItem.getProperties()[0];
                  }

                  if (combinedSkill == 6) {
                     String key = String.valueOf(fragmentSlots[0]);
                     ItemInfo firstItem;
                     if ((firstItem = (ItemInfo)player.consumables.get(key)).getProperties()[0] == 2) {
                        combinedSkill = 11;
                     }
                  }

                  combinedSkill -= 3;
               }

               int result = pollInput(fragmentSlotCursor);
               // Learn row 3 is skipped while a slot is empty: polling again with the same keys
               // moves once more. Down from 2 goes to 3 then 0, and up from 0 goes to 3 then 2.
               // The second result is dropped.
               if (!allSlotsFull && fragmentSlotCursor[0] == 3) {
                  pollInput(fragmentSlotCursor);
               }

               // Confirm on a slot row opens the item list. On row 3, reachable only when all
               // slots are full, it opens the learn question.
               if (result == -1) {
                  switch (fragmentSlotCursor[0]) {
                     case 0:
                     case 1:
                     case 2:
                        choosingFragment = true;
                        break;
                     case 3:
                        learnMode = true;
                  }
               } else if (result == -2) {
                  // Back pops this page and pushes state 11, which the next frame replaces with
                  // state 14.
                  popState();
                  pushState(11);
                  Input.clearInput();
                  return;
               }

               updateCursor(menuCursor);
            }
            break;
         }
         case 10: {
            // Same panel order as state 4, with an unequip question first and equipping in place
            // of use.
            if (!inMenu) {
               if (equipConfirm) {
                  // Confirm takes off the current item; keys 8192 or 32768 just close the
                  // question.
                  if (Input.isKeyPressed(20480)) {
                     GameWorld.player.unequip(bag.getCurrent());
                     equipConfirm = false;
                  }

                  if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
                     equipConfirm = false;
                  }

                  return;
               }

               if (equipFailed) {
                  if (Input.isKeyPressed(8192)) {
                     equipFailed = false;
                  }

                  return;
               }

               if (quantityOpen) {
                  if (Input.isKeyPressed(4)) {
                     if (quantity > 1) {
                        --quantity;
                     } else {
                        quantity = 1;
                     }
                  } else if (Input.isKeyPressed(8)) {
                     if (quantity < bag.getCurrent().getCount()) {
                        ++quantity;
                     } else {
                        quantity = bag.getCurrent().getCount();
                     }
                  } else if (Input.isKeyPressed(20480)) {
                     // Sells with removeItem instead of removeConsumable. The payment is the same
                     // half of quantity times value.
                     player.removeItem(bag.getCurrent(), quantity);
                     player.addCoins(quantity * bag.getCurrent().getValue() / 2);
                     quantityOpen = false;
                     bag.refresh();
                  } else if (Input.isKeyPressed(8192)) {
                     quantityOpen = false;
                  }

                  return;
               }

               if (itemActionOpen) {
                  if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
                     itemActionIndex = itemActionIndex == 0 ? 1 : 0;
                  }

                  if (Input.isKeyPressed(20480)) {
                     switch (itemActionIndex) {
                        case 0:
                           itemActionOpen = false;
                           // A refused equipItem shows the notice. The list is refreshed either
                           // way so the worn markers update.
                           if (!GameWorld.player.equipItem(bag.getCurrent())) {
                              equipFailed = true;
                           }

                           bag.refresh();
                           break;
                        case 1:
                           itemActionOpen = false;
                           quantityOpen = true;
                           quantity = 1;
                     }
                  }

                  if (Input.isKeyPressed(8192)) {
                     itemActionOpen = false;
                  }

                  return;
               }

               bag.moveVertical();
               ItemInfo item = bag.getCurrent();
               if (Input.isKeyPressed(20480)) {
                  if (bag.getCount() <= 0) {
                     return;
                  }

                  // Items reported as worn by isEquipSlot ask whether to take them off; other
                  // items open the action menu.
                  if (GameWorld.player.isEquipSlot(item)) {
                     equipConfirm = true;
                  } else {
                     itemActionOpen = true;
                     itemActionIndex = 0;
                  }
               }

               if (handleStateChange()) {
                  return;
               }
            }

            updateCursor(menuCursor);
            break;
         }
         // Transitional state: one frame later it is replaced by state 14.
         case 11:
            popState();
            pushState(14);
            break;
         case 12: {
            // Notice for a failed purchase; key 8192 closes it and returns to the list.
            if (countBlocked) {
               if (Input.isKeyPressed(8192)) {
                  countBlocked = false;
               }
            } else if (countOpen) {
               if (Input.isKeyPressed(4)) {
                  if (countValue > 1) {
                     --countValue;
                  } else {
                     countValue = 1;
                  }
               } else if (Input.isKeyPressed(8)) {
                  if (countValue < 999) {
                     ++countValue;
                  } else {
                     countValue = 999;
                  }
               } else if (Input.isKeyPressed(20480)) {
                  countOpen = false;
                  // Price is the count times the unit value, checked against stats[11]. Items are
                  // added one at a time, and the price is passed negated to addCoins.
                  int price = countValue * bag.getCurrent().getValue();
                  // Example: 3 units of value 40 make 120, so with 100 in stats[11] the notice
                  // opens and nothing is bought or paid.
                  if (player.stats[11] < price) {
                     countBlocked = true;
                  } else {
                     // subMode 0 adds through addItem, 1 through addConsumable, one unit per loop
                     // pass.
                     switch (subMode) {
                        case 0:
                           for (int i = 0; i < countValue; ++i) {
                              player.addItem(bag.getCurrent());
                           }
                           break;
                        case 1:
                           for (int i = 0; i < countValue; ++i) {
                              player.addConsumable(bag.getCurrent());
                           }
                     }

                     player.addCoins(-price);
                  }
               } else if (Input.isKeyPressed(8192)) {
                  countOpen = false;
               }
            } else {
               // List mode. Confirm opens the count panel without resetting countValue, so it
               // keeps the last count; key 8192 leaves the shop.
               bag.moveVertical();
               if (Input.isKeyPressed(20480)) {
                  countOpen = true;
               }

               if (Input.isKeyPressed(8192)) {
                  popState();
                  GameWorld.setWorldState(GameWorld.pendingState);
                  Input.clearInput();
               }
            }
            break;
         }
         case 13:
            // Notices from a failed load stay until the dialog has a positive answer.
            if (slotEmpty) {
               if (dialogResult > 0) {
                  slotEmpty = false;
               }
            } else if (slotError) {
               if (dialogResult > 0) {
                  slotError = false;
               }
            } else {
               if (Input.isKeyPressed(20480)) {
                  // Used slots are loaded with the 1-based number slotIndex + 1. A false return
                  // from loadSlotData shows the error; an unused slot shows the other notice.
                  if (GameWorld.slotUsed[slotIndex]) {
                     if (GameWorld.loadSlotData("szsg_Name", slotIndex + 1)) {
                        GameWorld.loadGame();
                     } else {
                        slotError = true;
                        showDialog("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                     }
                  } else {
                     slotEmpty = true;
                     showDialog("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
                  }

                  Input.clearInput();
                  return;
               }

               // Back returns to world state 2.
               if (Input.isKeyPressed(8192)) {
                  popState();
                  GameWorld.setWorldState((byte)2);
                  Input.clearInput();
                  return;
               }

               // The slot cursor wraps over 0 to 2, and the shared MathUtil scroll offsets are
               // reset to 0 whenever the slot changes.
               if (Input.isKeyPressed(2)) {
                  ++slotIndex;
                  if (slotIndex > 2) {
                     slotIndex = 0;
                  }

                  Input.clearInput();
                  MathUtil.scrollY = 0;
                  MathUtil.scrollX = 0;
               } else if (Input.isKeyPressed(1)) {
                  MathUtil.scrollY = 0;
                  MathUtil.scrollX = 0;
                  --slotIndex;
                  if (slotIndex < 0) {
                     slotIndex = 2;
                  }

                  Input.clearInput();
               }
            }
            break;
         case 14:
            // State 14 only passes keys to the menu row.
            updateCursor(menuCursor);
            break;
         case 18: {
            // reviveCursor counts only option 0 unless Billing.purchased[0] is set, so option 1
            // can only be chosen after that purchase.
            int result = pollInput(reviveCursor);
            reviveChoice = reviveCursor[0];
            if (result == -2) {
               GameWorld.setWorldState(GameWorld.pendingState);
               popState();
               Input.clearInput();
            } else if (result == -1) {
               popState();
               if (reviveChoice == 0) {
                  // Option 0 sets stats 4 and 6 to half of stats 5 and 7, rounded down, so a
                  // maximum of 101 gives 50.
                  GameWorld.player.stats[4] = GameWorld.player.stats[5] / 2;
                  GameWorld.player.stats[6] = GameWorld.player.stats[7] / 2;
                  GameWorld.healAll();
                  GameWorld.player.changeState((short)0);
               } else if (Billing.purchased[0]) {
                  // Option 1 starts purchase 3. The test repeats the condition under which option
                  // 1 exists.
                  Billing.startPurchase((byte)3, false);
               }

               Input.clearInput();
            }
            break;
         }
         case 19:
            if (slotError) {
               if (dialogResult > 0) {
                  slotError = false;
               }

               return;
            }

            // Overwrite question. Confirm sets world state 43 and moves to class selection; key
            // 8192 just closes the question.
            if (overwriteConfirm) {
               if (Input.isKeyPressed(20480)) {
                  GameWorld.setWorldState((byte)43);
                  popState();
                  pushState(20);
                  Input.clearInput();
                  overwriteConfirm = false;
               } else if (Input.isKeyPressed(8192)) {
                  overwriteConfirm = false;
               }

               return;
            }

            // An unused slot goes to class selection at once; a used one asks first.
            if (Input.isKeyPressed(20480)) {
               if (GameWorld.slotUsed[slotIndex]) {
                  overwriteConfirm = true;
               } else {
                  popState();
                  pushState(20);
               }

               Input.clearInput();
               return;
            }

            // Back resets GameWorld.resetFlag and returns to world state 2.
            if (Input.isKeyPressed(8192)) {
               popState();
               GameWorld.setWorldState((byte)2);
               GameWorld.resetFlag = 0;
               Input.clearInput();
               return;
            }

            if (Input.isKeyPressed(2)) {
               ++slotIndex;
               if (slotIndex > 2) {
                  slotIndex = 0;
               }

               Input.clearInput();
               MathUtil.scrollY = 0;
               MathUtil.scrollX = 0;
            } else if (Input.isKeyPressed(1)) {
               MathUtil.scrollY = 0;
               MathUtil.scrollX = 0;
               --slotIndex;
               if (slotIndex < 0) {
                  slotIndex = 2;
               }

               Input.clearInput();
            }
            break;
         case 20: {
            // GameWorld.selectedClass follows the cursor every frame, so paintState shows the
            // description of the highlighted class.
            int result = pollInput(classCursor);
            GameWorld.selectedClass = classCursor[0];
            if (result == -2) {
               // Back returns to slot choice with the cursor on the first class.
               popState();
               pushState(19);
               classCursor[0] = 0;
               Input.clearInput();
            } else if (result == -1) {
               popState();
               // Confirm copies the selection to playerClass and slotHeader[9] before the new game
               // starts.
               GameWorld.playerClass = GameWorld.selectedClass;
               GameWorld.slotHeader[9] = (short)GameWorld.playerClass;
               GameWorld.startNewGame();
               Input.clearInput();
            }
            break;
         }
         case 23:
            break;
         case 25: {
            // Skill grid: at most one cursor step per frame
            byte[] cursor = skillGridCursor;
            // Each move breaks out of the labelled block. Otherwise the checks for the new cell
            // further down would see the same key and move again in the same frame.
            moveSkillCursor: {
               if (GameWorld.playerClass != 0 && GameWorld.playerClass != 2) {
                  if (cursor[0] == 0) {
                     if (Input.isKeyPressed(1)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 3;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 1) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 0;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 2;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 2) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2) || Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 5;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 3) {
                     if (Input.isKeyPressed(1)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 0;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 6;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 4) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 3;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 5;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 5) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 2;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }

                  // Cell 6 exists only in this branch, and only key 4 leaves it, back to cell 3.
                  if (cursor[0] == 6) {
                     if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 3;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }
               } else {
                  if (cursor[0] == 0) {
                     if (Input.isKeyPressed(1)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 3;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 1) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 0;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 2;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 2) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2) || Input.isKeyPressed(4)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        cursor[0] = 5;
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 3) {
                     if (Input.isKeyPressed(1)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 0;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 4) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 3;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        cursor[0] = 5;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 1;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }

                  if (cursor[0] == 5) {
                     if (Input.isKeyPressed(1)) {
                        cursor[0] = 4;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(2)) {
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(4)) {
                        cursor[0] = 2;
                        break moveSkillCursor;
                     }

                     if (Input.isKeyPressed(8)) {
                        break moveSkillCursor;
                     }
                  }
               }

               int result = -3;
               if (Input.isKeyPressed(20480)) {
                  result = -1;
               } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
                  result = -2;
               }
            }

            // Focus changes and page switches go through the menu row, as on other pages.
            updateCursor(menuCursor);
            break;
         }
         case 111:
            // The save success notice stays until the dialog answers.
            if (saveDone) {
               if (dialogResult > 0) {
                  saveDone = false;
               }

               return;
            }

            if (saveConfirm) {
               // Answers 1 and 3 overwrite the slot. selectSlot then reloads the slot names for
               // either outcome.
               if (dialogResult == 1 || dialogResult == 3) {
                  saveConfirm = false;
                  if (GameWorld.saveSlotData("szsg_Name", slotIndex + 1)) {
                     saveDone = true;
                     showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                     selectSlot(slotIndex + 1);
                  } else {
                     saveError = true;
                     showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
                     selectSlot(slotIndex + 1);
                  }
               }

               if (dialogResult == 2) {
                  saveConfirm = false;
               }

               return;
            }

            if (saveError) {
               if (dialogResult > 0) {
                  saveError = false;
               }

               return;
            }

            // Up and down wrap over three slots; (i + 2) % 3 steps back, so 0 becomes 2.
            if (Input.isKeyPressed(2)) {
               MathUtil.scrollY = 0;
               MathUtil.scrollX = 0;
               slotIndex = (slotIndex + 1) % 3;
               Input.clearInput();
            }

            if (Input.isKeyPressed(1)) {
               MathUtil.scrollY = 0;
               MathUtil.scrollX = 0;
               slotIndex = (slotIndex + 2) % 3;
               Input.clearInput();
            }

            // A used slot asks first; a free one is written at once.
            if (Input.isKeyPressed(20480)) {
               if (GameWorld.slotUsed[slotIndex]) {
                  saveConfirm = true;
                  showDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6", "\u53d6\u6d88", 0);
               } else if (GameWorld.saveSlotData("szsg_Name", slotIndex + 1)) {
                  selectSlot(slotIndex + 1);
                  saveDone = true;
                  showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
               } else {
                  saveError = true;
                  showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
               }

               Input.clearInput();
            } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
               // Back leaves to world state 8.
               popState();
               GameWorld.setWorldState((byte)8);
            }
      }
   }

   /**
    * Draws every state from the bottom of the stack to the top, so a state pushed above another is
    * painted over it. The open-panel flags decide which overlays each state adds after its list.
    */
   public static void paintState(Graphics g) {
      for (int level = 0; level <= stackTop; level++) {
         int state = stateStack[level];
         switch (state) {
            case 3:
               paintStatus(g);
               break;
            case 4:
               GameWorld.drawWorld(g);
               // On the menu row, part 1 of layout 0 is drawn with frame 0 and parts 13 and 14 of
               // layout 15 are added. Inside the page, the frame is the tab index plus 1.
               if (inMenu) {
                  UiRenderer.drawEntry(g, 0, 1, 0);
                  UiRenderer.drawEntry(g, 15, 13, -1);
                  UiRenderer.drawEntry(g, 15, 14, -1);
               } else {
                  UiRenderer.drawEntry(g, 0, 1, bagTabCursor[0] + 1);
               }

               if (bag.getCount() > 0) {
                  // Rows are drawn from getOffset for getVisibleCount entries. Names go to layout
                  // rows 2 onward and counts from state[2] to rows 5 onward, with the cursor row
                  // in the highlight colour.
                  for (int row = 0; row < bag.getVisibleCount(); row++) {
                     if (row == bag.getCursor()) {
                        UiRenderer.drawLabel(g, bag.getItem(bag.getOffset() + row).getName(), 0, row + 2, 15335567, -1, 1);
                        UiRenderer.drawEntryWithLabel(g, 0, row + 5, -1, -1, 15335567, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
                     } else {
                        UiRenderer.drawLabel(g, bag.getItem(bag.getOffset() + row).getName(), 0, row + 2, 4725504, -1, 0);
                        UiRenderer.drawEntryWithLabel(g, 0, row + 5, -1, -1, 4725504, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
                     }
                  }

                  // Description of the selected item, drawn only when the list is not empty
                  // because getCurrent is needed.
                  UiRenderer.drawLabel(g, bag.getCurrent().getDescription(), 0, 8, 6961408, 16777215, 0);
               }

               if (itemActionOpen) {
                  // Draws parts 0 to 5 but leaves out part 3 when action 0 is chosen and part 2
                  // when action 1 is, so which of those two appears shows the choice.
                  for (int part = 0; part <= 5; part++) {
                     if (itemActionIndex != 0 || part != 3) {
                        if (itemActionIndex != 1 || part != 2) {
                           UiRenderer.drawEntry(g, 8, part, -1);
                        }
                     }
                  }
               }

               if (quantityOpen) {
                  // Parts 0 to 5 form the panel; part 6 shows the quantity.
                  for (int part = 0; part <= 6; part++) {
                     if (part == 6) {
                        UiRenderer.drawEntryWithLabel(g, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
                     } else {
                        UiRenderer.drawEntry(g, 9, part, -1);
                     }
                  }

                  layoutRect = UiRenderer.getBoundsOf((short)9, (short)7);
                  // The sale total is shown as half the unit value (shifted right by 1) times the
                  // quantity.
                  UiRenderer.drawNumberString(g, String.valueOf((bag.getCurrent().getValue() >> 1) * quantity), layoutRect, 2);
               }

               if (useItemConfirm) {
                  MathUtil.drawText(g, useItemText, null, "\u8fd4\u56de", 0, 16777215);
               }

               if (messageOpen) {
                  MathUtil.drawText(g, messageText, null, "\u8fd4\u56de", 0, 16777215);
               }

               // Money from stats[11], drawn at the same layout spot on several pages.
               layoutRect = UiRenderer.getBoundsOf((short)17, (short)4);
               UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);
               break;
            case 5:
               paintEquipment(g);
               break;
            case 6:
               paintFragmentBag(g);
               break;
            case 7:
               paintSkillList(g);
               break;
            case 8:
               paintTaskList(g);
               break;
            case 9: {
               // Rows 0-2 are the fragment slots; row 3, shown once all are filled, learns the
               // skill they make. The fragment list (bag, mode 8) shows while a slot is chosen.
               GameWorld.drawWorld(g);
               UiRenderer.drawEntry(g, 2, 1, -1);
               // A skill id outside 0 to 18 has no name and gets a fixed text instead. Otherwise
               // the prefix before the name depends on skillLearned.
               String skillName = combinedSkill >= 0 && combinedSkill < 19 ? Rng.getSkillName(combinedSkill) : null;
               String learnText = skillName == null ? "\u65e0\u6cd5\u5b66\u4e60" : (skillLearned ? "\u5df2\u5b66\u4f1a" : "\u5b66\u4e60") + skillName;
               // Row 3, the learn row, is drawn only when all slots are full. Rows 0 to 2 show the
               // slot item's name, or a fixed label for an empty slot.
               for (int row = 0; row <= (allSlotsFull ? 3 : 2); row++) {
                  String name = learnText;
                  if (row < 3) {
                     ItemInfo item = fragmentSlots[row] == -1 ? null : (ItemInfo)player.consumables.get(String.valueOf(fragmentSlots[row]));
                     name = item == null ? "\uff08\u7a7a\uff09" : item.getName();
                  }

                  layoutRect = UiRenderer.getBounds(2, row + 4);
                  // The row under the cursor gets an outline and the highlight colour.
                  if (row == fragmentSlotCursor[0]) {
                     drawBox(g, layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3], 15335567);
                     UiRenderer.drawEntryWithLabel(g, 2, row + 4, -1, -1, 15335567, name, -1);
                  } else {
                     UiRenderer.drawEntryWithLabel(g, 2, row + 4, -1, -1, 4725504, name, -1);
                  }
               }

               if (choosingFragment) {
                  // Item list box at 30, 150, sized 180 by 80, with rows 24 pixels apart starting
                  // 6 pixels inside. A fixed line is shown when the list is empty.
                  fillBox(g, 30, 150, 180, 80, 7400946);
                  drawBox(g, 30, 150, 180, 80, 2303268);
                  g.setColor(0);
                  if (bag.getCount() == 0) {
                     g.drawString("\u6ca1\u6709\u788e\u7247", 36, 156, 20);
                  }

                  for (int row = 0; row < bag.getVisibleCount(); row++) {
                     ItemInfo item = bag.getItem(bag.getOffset() + row);
                     if (row == bag.getCursor()) {
                        fillBox(g, 32, 152 + 24 * row, 176, 22, 13271382);
                        g.setColor(16777215);
                     } else {
                        g.setColor(0);
                     }

                     g.drawString(item.getName() + " x" + item.getCount(), 36, 156 + 24 * row, 20);
                  }
               }

               if (learnMode) {
                  MathUtil.drawText(g, learnText, "\u786e\u5b9a", "\u8fd4\u56de", 0, 16777215);
               }
               break;
            }
            case 10:
               GameWorld.drawWorld(g);
               if (inMenu) {
                  UiRenderer.drawEntry(g, 0, 1, 0);
                  UiRenderer.drawEntry(g, 15, 13, -1);
                  UiRenderer.drawEntry(g, 15, 14, -1);
               } else {
                  UiRenderer.drawEntry(g, 0, 1, bagTabCursor[0] + 1);
               }

               if (bag.getCount() > 0) {
                  for (int row = 0; row < bag.getVisibleCount(); row++) {
                     String name = bag.getItem(bag.getOffset() + row).getName();
                     // Items worn by the player get a suffix after the name.
                     if (GameWorld.player.isEquipSlot(bag.getItem(bag.getOffset() + row))) {
                        name = name + "\uff08\u5df2\u88c5\u5907\uff09";
                     }

                     if (row == bag.getCursor()) {
                        UiRenderer.drawLabel(g, name, 0, row + 2, 15335567, -1, 1);
                        UiRenderer.drawEntryWithLabel(g, 0, row + 5, -1, -1, 15335567, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
                     } else {
                        UiRenderer.drawLabel(g, name, 0, row + 2, 4725504, -1, 0);
                        UiRenderer.drawEntryWithLabel(g, 0, row + 5, -1, -1, 4725504, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
                     }
                  }

                  UiRenderer.drawLabel(g, bag.getCurrent().getDescription(), 0, 8, 6961408, 16777215, 0);
               }

               if (equipConfirm) {
                  MathUtil.drawText(g, equipConfirmText, "\u662f", "\u5426", 0, 16777215);
               }

               if (equipFailed) {
                  MathUtil.drawText(g, "\u7b49\u7ea7\u6216\u804c\u4e1a\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 0, 16777215);
               }

               if (itemActionOpen) {
                  for (int part = 0; part <= 5; part++) {
                     if (itemActionIndex != 0 || part != 3) {
                        if (itemActionIndex != 1 || part != 2) {
                           UiRenderer.drawEntry(g, 8, part, -1);
                        }
                     }
                  }
               }

               if (quantityOpen) {
                  for (int part = 0; part <= 6; part++) {
                     if (part == 6) {
                        UiRenderer.drawEntryWithLabel(g, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
                     } else {
                        UiRenderer.drawEntry(g, 9, part, -1);
                     }
                  }

                  layoutRect = UiRenderer.getBoundsOf((short)9, (short)7);
                  UiRenderer.drawNumberString(g, String.valueOf((bag.getCurrent().getValue() >> 1) * quantity), layoutRect, 2);
               }

               layoutRect = UiRenderer.getBoundsOf((short)17, (short)4);
               UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);
               break;
            case 12:
               paintShop(g);
               break;
            case 13:
               paintLoadSlots(g);
               break;
            case 14:
               GameWorld.drawWorld(g);
               if (inMenu) {
                  UiRenderer.drawEntry(g, 11, 1, 0);
                  UiRenderer.drawEntry(g, 15, 13, -1);
                  UiRenderer.drawEntry(g, 15, 14, -1);
               } else {
                  // Inside the page, the frame follows GameWorld.selectedSlot + 1.
                  UiRenderer.drawEntry(g, 11, 1, GameWorld.selectedSlot + 1);
               }
               break;
            case 18: {
               GameWorld.drawWorld(g);
               short[] bounds = UiRenderer.getBoundsOf((short)5, (short)10);
               paintHeader(g, 131587);
               int x = bounds[0] + 8;
               int y = bounds[1] + 10;
               int width = bounds[2] - 16;
               int lineHeight = g.getFont().getHeight() + 5;
               // The option count drops by one without Billing.purchased[0]. This matches
               // reviveCursor's count, so hidden option 1 is neither drawn nor chosen.
               int length = GameWorld.optionNames.length;
               if (!Billing.purchased[0]) {
                  length--;
               }

               // Rows are lineHeight apart, the font height plus 5. The cursor row gets a filled
               // bar 3 pixels shorter than the row.
               for (int row = 0; row < length; row++) {
                  if (reviveCursor[0] == row) {
                     fillBox(g, x, y + lineHeight * row - 2, width, lineHeight - 3, 13271382);
                     g.setColor(16777215);
                     TextRenderer.drawWrapped(g, GameWorld.optionNames[row], 0, x, y + lineHeight * row, width, FontPalette.lineHeight, 20, 16777215, -1);
                  } else {
                     g.setColor(0);
                     TextRenderer.drawWrapped(g, GameWorld.optionNames[row], 0, x, y + lineHeight * row, width, FontPalette.lineHeight, 20, 0, -1);
                  }
               }
               break;
            }
            case 19:
               g.setColor(0);
               g.setClip(0, 0, 240, 320);
               g.fillRect(0, 0, 240, 320);
               UiRenderer.drawEntry(g, 6, 1, -1);

               // Three slots, with the selected one drawn through MathUtil.drawText at a 3 pixel
               // inset and the others as wrapped text.
               for (int slot = 0; slot <= 2; slot++) {
                  layoutRect = UiRenderer.getBoundsOf((short)6, (short)(slot + 2));
                  g.setColor(16777215);
                  if (slot == slotIndex) {
                     g.setColor(16711680);
                     MathUtil.drawText(
                        g,
                        slotNames[slot],
                        new short[]{(short)(layoutRect[0] - 3), (short)(layoutRect[1] - 3), layoutRect[2], layoutRect[3]},
                        17,
                        16777215,
                        16711680
                     );
                  } else {
                     TextRenderer.drawWrapped(g, slotNames[slot], 0, layoutRect[0] - 3, layoutRect[1] - 3, layoutRect[2], layoutRect[3], 17, 6961408, 16777215);
                  }
               }

               if (overwriteConfirm) {
                  MathUtil.drawText(g, "\u786e\u5b9a\u8986\u76d6\u5b58\u6863", "\u786e\u5b9a", "\u8fd4\u56de", 0, 16777215);
               }
               break;
            case 20:
               g.setColor(0);
               g.setClip(0, 0, 240, 320);
               g.fillRect(0, 0, 240, 320);
               // The part 1 frame and the animation in part 7 + index both follow the class
               // cursor.
               UiRenderer.drawEntry(g, 1, 1, classCursor[0]);
               UiRenderer.playAnimationIn(g, 1, 7 + classCursor[0], UiRenderer.getBoundsOf((short)1, (short)7), -1);
               UiRenderer.drawLabel(g, classInfos[GameWorld.selectedClass].getDescription(), 1, 6, 6961408, 16777215, 0);
               break;
            case 25:
               GameWorld.drawWorld(g);
               UiRenderer.drawEntry(g, 17, 1 + GameWorld.playerClass, -1);
               if (inMenu) {
                  UiRenderer.drawEntry(g, 15, 13, -1);
                  UiRenderer.drawEntry(g, 15, 14, -1);
               }

               paintPortrait(g, UiRenderer.getBoundsOf((short)17, (short)13));
               if (!inMenu) {
                  // Inside the page, an animation marks the cell at layout row 5 + cell index.
                  layoutRect = UiRenderer.getBounds(17, 5 + skillGridCursor[0]);
                  UiRenderer.playAnimationIn(g, 17, 12, layoutRect, -1);
               }

               layoutRect = UiRenderer.getBoundsOf((short)17, (short)4);
               UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);
               // Name of the skill under the grid cursor: the cell index plus
               // skillSlots[playerClass][0].
               UiRenderer.drawLabel(g, Rng.getSkillName(skillGridCursor[0] + PlayerCharacter.skillSlots[GameWorld.playerClass][0]), 17, 15, 4725504, -1, 0);
               break;
            case 111:
               paintSaveSlots(g);
         }
      }
   }

   /**
    * Enters a state. If it is already on the stack, the stack is cut back to that entry, dropping
    * everything above, instead of pushing a copy. Example: with stack 3, 5, pushState(3) leaves
    * stack 3 with prevState -1. Either way the setup below runs and resets that state's panels and
    * cursors.
    */
   public static void pushState(int state) {
      boolean found = false;

      for (int i = 0; i <= stackTop; i++) {
         if (stateStack[i] == state) {
            found = true;
            stackTop = i;
            curState = stateStack[stackTop];
            if (stackTop > 0) {
               prevState = stateStack[stackTop - 1];
            } else {
               prevState = -1;
            }
            break;
         }
      }

      // A new state goes on top, with the old top becoming prevState.
      if (!found) {
         prevState = curState;
         curState = state;
         ++stackTop;
         stateStack[stackTop] = curState;
      }

      switch (curState) {
         case 0:
            break;
         case 1:
            MathUtil.playMusic(GameWorld.musicId);
            break;
         case 2:
            break;
         case 3:
            // Rebuilds the status labels from the current player.
            resetPlayer();
            break;
         case 4:
            itemActionOpen = false;
            quantityOpen = false;
            // Item list in mode 5, with the tab cursor back on the first tab.
            bag.setMode(5, true);
            bagTabCursor[0] = 0;
            break;
         case 5:
            clearStats();
            equipOpen = false;
            equipFailed = false;
            resetPlayer();
            // The equipment page starts with no panel open and the slot list in mode 0.
            bag.setMode(0, true);
            break;
         case 6:
            bag.setMode(8, true);
            // Syncs lastTab so handleStateChange does not read the entry as a tab change.
            lastTab = bagTabCursor[0];
            break;
         case 7:
            player = GameWorld.player;
            // Classes 0 and 2 get 6 skills and class 1 gets 7; any other class keeps the previous
            // pageSize.
            switch (GameWorld.playerClass) {
               case 0:
                  pageSize = 6;
                  setPageRange(skillGridCursor, 6, 1);
                  break;
               case 1:
                  pageSize = 7;
                  setPageRange(skillGridCursor, 7, 1);
                  break;
               case 2:
                  pageSize = 6;
                  setPageRange(skillGridCursor, 6, 1);
            }

            // Five rows per page: 7 skills make 2 pages with 2 on the last, and 6 skills make 2
            // pages with 1.
            initPagedList(skillCursor, pageSize, 5, (byte)-1, (byte)2, FontPalette.lineHeight);
            break;
         case 8: {
            // Opens on the first tab, showing pending tasks.
            setPageRange(taskTabCursor, 2, 0);
            int[] tasks;
            taskEntries = new String[(tasks = GameWorld.getPendingTasks()).length][2];

            for (int i = 0; i < tasks.length; i++) {
               taskEntries[i][0] = GameWorld.taskNames[tasks[i] << 1];
               if (GameWorld.taskStates[tasks[i]] == 99) {
                  taskEntries[i][0] += "(\u672a\u63d0\u4ea4)";
               } else if (GameWorld.taskStates[tasks[i]] == 100) {
                  taskEntries[i][0] += "(\u5df2\u5b8c\u6210)";
               } else {
                  taskEntries[i][0] += "(\u672a\u5b8c\u6210)";
               }

               taskEntries[i][1] = GameWorld.taskNames[(tasks[i] << 1) + 1];
            }

            initPagedList(taskCursor, taskEntries.length, 4, (byte)-1, (byte)2, FontPalette.lineHeight);
            taskDetailOpen = false;
            break;
         }
         case 9:
            // Four rows: three slots plus the learn row. All slots start empty and every notice is
            // cleared.
            setPageRange(fragmentSlotCursor, 4, 1);
            choosingFragment = false;
            learnMode = false;
            allSlotsFull = false;
            skillLearned = false;
            buyDone = false;
            fragmentPlaced = false;

            for (int i = 0; i < fragmentSlots.length; i++) {
               fragmentSlots[i] = -1;
            }
            bag.setMode(8, true);
            break;
         case 10:
            equipConfirm = false;
            equipFailed = false;
            itemActionOpen = false;
            quantityOpen = false;
            bag.setMode(6, true);
            break;
         case 11:
            player = GameWorld.player;
            break;
         case 12:
            // The shop list mode comes from subMode, so setSubMode must be called before
            // pushState(12).
            switch (subMode) {
               case 0:
                  bag.setMode(9, true);
                  break;
               case 1:
                  bag.setMode(10, true);
            }
            break;
         case 13:
            // The load page starts on slot 0 with fresh slot data from GameWorld.
            slotEmpty = false;
            slotError = false;
            slotIndex = 0;
            GameWorld.resetSlots();
            slotNames = GameWorld.getSlotNames();
            break;
         case 18:
            GameWorld.refreshOptions();
            // One option without Billing.purchased[0], two with it; the cursor starts on option 0.
            if (!Billing.purchased[0]) {
               reviveCursor[1] = 1;
            } else {
               reviveCursor[1] = 2;
            }

            reviveCursor[0] = 0;
            break;
         case 19:
            slotNames = GameWorld.getSlotNames();
            break;
         case 20:
            // Starts on class 0. The three descriptions are created once and kept.
            GameWorld.selectedClass = classCursor[0] = 0;
            if (classInfos[0] == null) {
               classInfos[0] = ItemInfo.create((short)0, (short)86);
            }

            if (classInfos[1] == null) {
               classInfos[1] = ItemInfo.create((short)0, (short)87);
            }

            if (classInfos[2] == null) {
               classInfos[2] = ItemInfo.create((short)0, (short)88);
            }
            break;
         case 23:
            setPageRange(saveCursor, 19, 1);
            break;
         case 25:
            player = GameWorld.player;
            switch (GameWorld.playerClass) {
               case 0:
                  pageSize = 6;
                  setPageRange(skillGridCursor, 6, 1);
                  break;
               case 1:
                  pageSize = 7;
                  setPageRange(skillGridCursor, 7, 1);
                  break;
               case 2:
                  pageSize = 6;
                  setPageRange(skillGridCursor, 6, 1);
            }

            skillGridCursor[0] = 0;
            break;
         case 111:
            // The save page starts on slot 0. selectSlot is called for slots 1, 2 and 3 in turn,
            // each refreshing slotNames, so GameWorld.setSlot ends on 3.
            slotIndex = 0;
            saveConfirm = false;
            saveError = false;
            loadFlag = false;
            saveDone = false;
            selectSlot(1);
            selectSlot(2);
            selectSlot(3);
      }
   }

   /**
    * Drops the top entry. When the stack empties, curState becomes -1 and stackTop never goes
    * below -1, so extra pops leave it empty. Unlike pushState it runs no setup, so callers that
    * need a state reset pop and then push.
    */
   public static void popState() {
      --stackTop;
      if (stackTop >= 0) {
         curState = stateStack[stackTop];
         if (stackTop > 0) {
            prevState = stateStack[stackTop - 1];
         } else {
            prevState = -1;
         }
      } else {
         curState = -1;
         if (stackTop < -1) {
            stackTop = -1;
         }
      }
   }

   private static void paintPortrait(Graphics g, short[] bounds) {
      // Animation chosen by player.values[6], drawn with the player's offsets.
      short animationIndex = player.values[6];
      short[] frame = portraitFrame;
      short[] offsets = player.offsets;
      Animation animation = GameWorld.animations[animationIndex];
      animation.update((short)2, frame);
      // Anchored at the bottom center of the bounds, lifted 8 px. frame[0] is filled by
      // update.
      animation.drawFrame(g, 2, frame[0], bounds[0] + (bounds[2] >> 1), bounds[1] + bounds[3] - 8, false, offsets);
   }

   /**
    * Fills width + 1 by height + 1, the same area Graphics.drawRect outlines for the same size.
    * The previous colour is restored afterwards.
    */
   public static final void fillBox(Graphics g, int x, int y, int width, int height, int color) {
      int oldColor = g.getColor();
      g.setColor(color);
      g.fillRect(x, y, width + 1, height + 1);
      g.setColor(oldColor);
   }

   /**
    * Outlines in the given colour and restores the previous one, so callers need not reset it.
    */
   public static final void drawBox(Graphics g, int x, int y, int width, int height, int color) {
      int oldColor = g.getColor();
      g.setColor(color);
      g.drawRect(x, y, width, height);
      g.setColor(oldColor);
   }

   /**
    * Status page: the portrait, then layout rows 3 to 11. Rows 4 to 7 are bars; the others are
    * strings from refreshLabels.
    */
   private static void paintStatus(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 15, 1, -1);
      if (inMenu) {
         UiRenderer.drawEntry(g, 15, 13, -1);
         UiRenderer.drawEntry(g, 15, 14, -1);
      }

      paintPortrait(g, UiRenderer.getBoundsOf((short)15, (short)2));

      for (int row = 3; row <= 11; row++) {
         layoutRect = UiRenderer.getBounds(15, row);
         switch (row) {
            case 3:
               UiRenderer.drawNumberString(g, labels[6], layoutRect, 2);
               break;
            case 4: {
               short x = layoutRect[0];
               short y = layoutRect[1];
               short width = layoutRect[2];
               short height = layoutRect[3];
               // Bar width is the width times current over maximum, rounded down. Example: 30 of
               // 120 on 80 pixels gives 30 * 80 * 10 / 120 / 10 = 20. The maximum stat must be
               // nonzero.
               int barWidth = GameWorld.player.stats[4] * width * 10 / GameWorld.player.stats[5] / 10;
               g.setColor(65280);
               // The clip is set to the bar so nothing spills past it, then returns to the full
               // screen.
               g.setClip(x, y, barWidth, height);
               g.fillRect(x, y, barWidth, height);
               g.setClip(0, 0, 240, 320);
               break;
            }
            case 5: {
               short x = layoutRect[0];
               short y = layoutRect[1];
               short width = layoutRect[2];
               short height = layoutRect[3];
               int barWidth = GameWorld.player.stats[6] * width * 10 / GameWorld.player.stats[7] / 10;
               g.setColor(255);
               g.setClip(x, y, barWidth, height);
               g.fillRect(x, y, barWidth, height);
               g.setClip(0, 0, 240, 320);
               break;
            }
            case 6: {
               short x = layoutRect[0];
               short y = layoutRect[1];
               short width = layoutRect[2];
               short height = layoutRect[3];
               int barWidth = GameWorld.player.stats[10] * width * 10 / GameWorld.player.stats[33] / 10;
               g.setColor(16776960);
               g.setClip(x, y, barWidth, height);
               g.fillRect(x, y, barWidth, height);
               g.setClip(0, 0, 240, 320);
               break;
            }
            case 7: {
               short x = layoutRect[0];
               short y = layoutRect[1];
               short width = layoutRect[2];
               short height = layoutRect[3];
               // Equals expValue * width / 10, so an expValue of 10 fills the bar, and 5 on 80
               // pixels gives 40.
               int barWidth = GameWorld.expValue * width * 10 / 10 / 10;
               g.setColor(16711680);
               g.setClip(x, y, barWidth, height);
               g.fillRect(x, y, barWidth, height);
               g.setClip(0, 0, 240, 320);
               break;
            }
            case 8:
               UiRenderer.drawNumberString(g, labels[0], layoutRect, 2);
               break;
            case 9:
               UiRenderer.drawNumberString(g, labels[4], layoutRect, 2);
               break;
            case 10:
               UiRenderer.drawNumberString(g, labels[1], layoutRect, 2);
               break;
            case 11:
               UiRenderer.drawNumberString(g, labels[3], layoutRect, 2);
         }

         // Sound icon frame 0 when sound is on, 1 when off.
         if (GameWorld.soundOn) {
            UiRenderer.drawEntry(g, 15, 12, 0);
         } else {
            UiRenderer.drawEntry(g, 15, 12, 1);
         }
      }
   }

   /**
    * Zeroes both delta arrays over statDeltaA's length.
    */
   private static void clearStats() {
      for (int i = 0; i < statDeltaA.length; i++) {
         statDeltaA[i] = 0;
         statDeltaB[i] = 0;
      }
   }

   /**
    * Reloads the player and its labels; used when entering the status and equipment pages.
    */
   private static void resetPlayer() {
      player = GameWorld.player;
      refreshLabels();
   }

   /**
    * Handles the top menu row for any page. Key 8192 inside a page only returns focus to the row;
    * on the row it leaves the menu. Confirm moves focus into the page.
    */
   private static void updateCursor(byte[] cursor) {
      if (!inMenu && Input.isKeyPressed(8192)) {
         inMenu = true;
      } else {
         int result = -3;
         if (inMenu) {
            if (Input.isKeyPressed(20480)) {
               inMenu = false;
               return;
            }

            // Left and right wrap the horizontal cursor. The later checks for the same keys
            // replace the result, so a left move ends as -7 and a right move as -6.
            if (cursor[2] == 0 && Input.isKeyPressed(4)) {
               --cursor[0];
               cursor[0] = (byte)(cursor[0] < 0 ? cursor[1] - 1 : cursor[0]);
               if (cursor[2] == 0) {
                  result = -7;
               }

               if (cursor[2] == 0) {
                  result = -4;
               }
            }

            if (cursor[2] == 0 && Input.isKeyPressed(8)) {
               ++cursor[0];
               cursor[0] = (byte)(cursor[0] > cursor[1] - 1 ? 0 : cursor[0]);
               if (cursor[2] == 0) {
                  result = -6;
               }

               if (cursor[2] == 0) {
                  result = -5;
               }
            }

            // Keys 1 and 2 on a horizontal cursor also report -7 and -6 without moving, so they
            // reopen the page under the cursor.
            if (cursor[2] == 0 && Input.isKeyPressed(1) || cursor[2] == 0 && Input.isKeyPressed(4)) {
               if (cursor[2] == 0) {
                  result = -4;
               }

               if (cursor[2] == 0) {
                  result = -7;
               }
            }

            if (cursor[2] == 0 && Input.isKeyPressed(2) || cursor[2] == 0 && Input.isKeyPressed(8)) {
               if (cursor[2] == 0) {
                  result = -5;
               }

               if (cursor[2] == 0) {
                  result = -6;
               }
            } else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
               // Back is only seen when neither key 2 nor key 8 is pressed.
               result = -2;
            }

            menuIndex = menuCursor[0];
            // Switching pages replaces the top entry. Index 0 is state 3, 1 is state 5, 2 is state
            // 25 and 3 is state 4; index 4 leaves for world state 7 with autoSave on.
            if (result == -7 || result == -6) {
               switch (menuIndex) {
                  case 0:
                     popState();
                     pushState(3);
                     GameWorld.autoSave = false;
                     break;
                  case 1:
                     popState();
                     pushState(5);
                     GameWorld.autoSave = false;
                     break;
                  case 2:
                     popState();
                     pushState(25);
                     GameWorld.autoSave = false;
                     break;
                  case 3:
                     popState();
                     pushState(4);
                     GameWorld.autoSave = false;
                     break;
                  case 4:
                     popState();
                     GameWorld.setWorldState((byte)7);
                     GameWorld.autoSave = true;
               }

               // Cleared so the new page does not handle the same key on its first frame.
               Input.clearInput();
               return;
            }

            if (result == -2) {
               popState();
               // Leaving restores pendingState, except that 7 and 101 are replaced by world state
               // 4. The cursor and focus are reset for the next opening.
               if (GameWorld.pendingState != 7 && GameWorld.pendingState != 101) {
                  GameWorld.setWorldState(GameWorld.pendingState);
               } else {
                  GameWorld.setWorldState((byte)4);
               }

               Input.clearInput();
               menuCursor[0] = 0;
               inMenu = true;
            }
         }
      }
   }

   /**
    * Equipment page: money, the stat deltas of the selected item, then either the candidate list
    * for a slot or the slot marker and description.
    */
   private static final void paintEquipment(Graphics g) {
      GameWorld.drawWorld(g);
      if (inMenu) {
         UiRenderer.drawEntry(g, 16, 1, 0);
         UiRenderer.drawEntry(g, 15, 13, -1);
         UiRenderer.drawEntry(g, 15, 14, -1);
      } else {
         UiRenderer.drawEntry(g, 16, 1, 0);
      }

      layoutRect = UiRenderer.getBoundsOf((short)17, (short)4);
      UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);

      // Only rows 4 to 7 are drawn, showing deltas for stats 5, 6, 9 and 0.
      for (int row = 4; row <= 7; row++) {
         layoutRect = UiRenderer.getBounds(16, row);
         String prefix = null;
         int stat = -1;
         switch (row) {
            case 2:
               prefix = "";
               stat = 2;
               break;
            case 3:
               prefix = "";
               stat = 4;
               break;
            case 4:
               prefix = "";
               stat = 5;
               break;
            case 5:
               prefix = "";
               stat = 6;
               break;
            case 6:
               prefix = "";
               stat = 9;
               break;
            case 7:
               prefix = "";
               stat = 0;
         }

         if (stat != -1) {
            String text;
            // Positive values get a plus sign, negatives print their own minus, and zero prints +0
            // without the prefix. Example: -3 prints -3.
            if (statDeltaA[stat] > 0) {
               text = prefix + "+" + statDeltaA[stat];
            } else if (statDeltaA[stat] < 0) {
               text = prefix + statDeltaA[stat];
            } else {
               text = "+0";
            }

            UiRenderer.drawNumberString(g, text, layoutRect, 2);
         }
      }

      if (equipOpen) {
         UiRenderer.drawEntry(g, 12, 1, -1);

         for (int row = 0; row < bag.getVisibleCount(); row++) {
            ItemInfo item = bag.getItem(row + bag.getOffset());
            String name = "\u8fd4\u56de";
            if (item != null) {
               name = item.getName();
               // The first entry of the list, at offset 0, is marked with a suffix after its name;
               // null entries show a fixed text.
               if (row == 0 && bag.getOffset() == 0) {
                  name = name + "(\u5df2\u88c5\u5907)";
               }
            }

            if (row == bag.getCursor()) {
               UiRenderer.drawEntryButton(g, 12, row + 2, -1, -1, 15335567, name, -1);
            } else {
               UiRenderer.drawEntryButton(g, 12, row + 2, -1, -1, 4725504, name, -1);
            }
         }
      }

      // The notice and the open list each end painting here, so the slot marker is only drawn with
      // no panel open.
      if (equipFailed) {
         MathUtil.drawText(g, "\u7b49\u7ea7\u6216\u804c\u4e1a\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 0, 16777215);
         return;
      }

      if (equipOpen) {
         return;
      }

      // The marker animation sits at layout row 15 + cursor.
      if (!inMenu) {
         UiRenderer.playAnimationIn(g, 16, 15, UiRenderer.getBounds(16, 15 + bag.getCursor()), -1);
      }

      // Only the row under the cursor draws text: its name and description joined with an
      // ampersand.
      for (int row = 0; row < bag.getVisibleCount(); row++) {
         ItemInfo item = bag.getItem(row + bag.getOffset());
         String name = "\u672a\u88c5\u5907";
         if (item != null) {
            name = item.getName();
         }

         if (row == bag.getCursor() && item != null) {
            UiRenderer.drawLabel(g, name + "&" + item.getDescription(), 16, 9, 6961408, 16777215, 0);
         }
      }
   }

   /**
    * Fragment page: names at layout rows 4 onward and counts from state[2] at rows 7 onward. A
    * null item gets a fixed placeholder name.
    */
   private static void paintFragmentBag(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 2, 1, -1);
      if (bag.getCount() > 0) {
         for (int row = 0; row < bag.getVisibleCount(); row++) {
            ItemInfo item;
            String name;
            if ((item = bag.getItem(bag.getOffset() + row)) == null) {
               name = "\uff1f\uff1f\uff1f\uff1f\uff1f";
            } else {
               name = item.getName();
            }

            if (row == bag.getCursor()) {
               UiRenderer.drawEntryWithLabel(g, 2, row + 4, -1, -1, 15335567, name, -1);
               UiRenderer.drawEntryWithLabel(g, 2, row + 7, -1, -1, 15335567, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
            } else {
               UiRenderer.drawEntryWithLabel(g, 2, row + 4, -1, -1, 4725504, name, -1);
               UiRenderer.drawEntryWithLabel(g, 2, row + 7, -1, -1, 4725504, String.valueOf(bag.getItem(bag.getOffset() + row).state[2]), -1);
            }
         }
      }
   }

   /**
    * Skill list. The drawEntry frame is skillScroll, and the selected row gets a marker animation.
    * Then every row shows its cost from field 11 of getSkillStat, with the selected one in style
    * 3.
    */
   private static void paintSkillList(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 2, 1 + GameWorld.playerClass, skillScroll);

      for (int row = 0; row < getPageSize(skillCursor); row++) {
         if (getPageStart(skillCursor) + row == getSelectedIndex(skillCursor)) {
            UiRenderer.playAnimationIn(g, 2, 10, UiRenderer.getBounds(2, row + 11), -1);
         }
      }

      // Costs are read at row + the class's first skill + skillScroll, so with skillScroll 2 the
      // first row shows the class's skill 2.
      for (int row = 0; row < getPageSize(skillCursor); row++) {
         if (getPageStart(skillCursor) + row == getSelectedIndex(skillCursor)) {
            layoutRect = UiRenderer.getBounds(2, row + 4);
            UiRenderer.drawNumberString(
               g, String.valueOf(Rng.getSkillStat(row + PlayerCharacter.skillSlots[GameWorld.playerClass][0] + skillScroll, 11)), layoutRect, 3
            );
         } else {
            layoutRect = UiRenderer.getBounds(2, row + 4);
            UiRenderer.drawNumberString(
               g, String.valueOf(Rng.getSkillStat(row + PlayerCharacter.skillSlots[GameWorld.playerClass][0] + skillScroll, 11)), layoutRect, 2
            );
         }
      }

      layoutRect = UiRenderer.getBoundsOf((short)2, (short)9);
      UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);
   }

   /**
    * Task page: the tab header, then either the detail text of taskDetailIndex or the current page
    * of titles with the selected one highlighted.
    */
   private static final void paintTaskList(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 13, 1, taskTabCursor[0]);
      if (taskDetailOpen) {
         UiRenderer.drawEntry(g, 13, 7, -1);
         UiRenderer.drawLabel(g, taskEntries[taskDetailIndex][1], 13, 8, 6961408, 16777215, 0);
         UiRenderer.drawEntryWithLabel(g, 13, 2, -1, -1, 4725504, "\u8fd4\u56de", -1);
      } else {
         for (int row = 0; row < getPageSize(taskCursor); row++) {
            if (getPageStart(taskCursor) + row == getSelectedIndex(taskCursor)) {
               UiRenderer.drawLabel(g, taskEntries[getPageStart(taskCursor) + row][0], 13, row + 3, 15335567, -1, 1);
            } else {
               UiRenderer.drawEntryWithLabel(g, 13, row + 3, -1, -1, 4725504, taskEntries[getPageStart(taskCursor) + row][0], -1);
            }
         }
      }
   }

   public static void setMenuMode(byte mode) {
      menuMode = mode;
   }

   public static byte getMenuMode() {
      return menuMode;
   }

   public static void setSubMode(byte mode) {
      subMode = mode;
   }

   /**
    * Shop page: name and unit value per row, then money. With the count panel open it also shows
    * the total of value times countValue.
    */
   private static void paintShop(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 3, 1, -1);
      if (bag.getCount() > 0) {
         for (int row = 0; row < bag.getVisibleCount(); row++) {
            if (row == bag.getCursor()) {
               UiRenderer.drawEntryWithLabel(g, 3, row + 2, -1, -1, 15335567, bag.getItem(bag.getOffset() + row).getName(), -1);
               UiRenderer.drawEntryWithLabel(g, 3, row + 5, -1, -1, 15335567, String.valueOf(bag.getItem(bag.getOffset() + row).getValue()), -1);
            } else {
               UiRenderer.drawEntryWithLabel(g, 3, row + 2, -1, -1, 4725504, bag.getItem(bag.getOffset() + row).getName(), -1);
               UiRenderer.drawEntryWithLabel(g, 3, row + 5, -1, -1, 4725504, String.valueOf(bag.getItem(bag.getOffset() + row).getValue()), -1);
            }
         }

         UiRenderer.drawLabel(g, bag.getCurrent().getDescription(), 3, 8, 6961408, 16777215, 0);
      }

      layoutRect = UiRenderer.getBoundsOf((short)3, (short)10);
      UiRenderer.drawNumberString(g, String.valueOf(player.stats[11]), layoutRect, 1);
      if (countOpen) {
         for (int part = 0; part <= 6; part++) {
            if (part == 6) {
               UiRenderer.drawEntryWithLabel(g, 9, 6, -1, -1, 0, String.valueOf(countValue), -1);
            } else {
               UiRenderer.drawEntry(g, 9, part, -1);
            }
         }

         layoutRect = UiRenderer.getBoundsOf((short)9, (short)7);
         UiRenderer.drawNumberString(g, String.valueOf(bag.getCurrent().getValue() * countValue), layoutRect, 2);
      }

      if (countBlocked) {
         MathUtil.drawText(g, countText, null, "\u8fd4\u56de", 0, 16777215);
      }
   }

   /**
    * Load page on a screen cleared to colour 0. The selected slot name is drawn through
    * MathUtil.drawText and the others as wrapped text.
    */
   private static void paintLoadSlots(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
      UiRenderer.drawEntry(g, 6, 1, -1);

      for (int slot = 0; slot <= 2; slot++) {
         layoutRect = UiRenderer.getBoundsOf((short)6, (short)(slot + 2));
         g.setColor(16777215);
         if (slot == slotIndex) {
            g.setColor(16711680);
            MathUtil.drawText(
               g,
               slotNames[slot],
               new short[]{(short)(layoutRect[0] - 3), (short)(layoutRect[1] - 3), layoutRect[2], layoutRect[3]},
               17,
               16777215,
               16711680
            );
         } else {
            TextRenderer.drawWrapped(g, slotNames[slot], 0, layoutRect[0] - 3, layoutRect[1] - 3, layoutRect[2], layoutRect[3], 17, 6961408, 16777215);
         }
      }
   }

   /**
    * Play HUD: two bars, each drawn 2 pixels wider than its fraction, then the frame and skills,
    * then a gauge frame chosen by class.
    */
   public static void paintHud(Graphics g) {
      layoutRect = UiRenderer.getBoundsOf((short)10, (short)11);
      short hpX = layoutRect[0];
      short hpY = layoutRect[1];
      short hpWidth = layoutRect[2];
      short hpHeight = layoutRect[3];
      // Same rounded fraction as paintStatus. Example: 60 of 120 on 50 pixels gives 25, drawn 27
      // wide.
      int hpBar = GameWorld.player.stats[4] * hpWidth * 10 / GameWorld.player.stats[5] / 10;
      g.setColor(65280);
      g.setClip(hpX, hpY, hpBar + 2, hpHeight);
      g.fillRect(hpX, hpY, hpBar + 2, hpHeight);
      layoutRect = UiRenderer.getBoundsOf((short)10, (short)12);
      short mpX = layoutRect[0];
      short mpY = layoutRect[1];
      short mpWidth = layoutRect[2];
      short mpHeight = layoutRect[3];
      int mpBar = GameWorld.player.stats[6] * mpWidth * 10 / GameWorld.player.stats[7] / 10;
      g.setColor(255);
      g.setClip(mpX, mpY, mpBar + 2, mpHeight);
      g.fillRect(mpX, mpY, mpBar + 2, mpHeight);
      g.setClip(0, 0, 240, 320);
      UiRenderer.drawEntry(g, 10, 1, -1);
      GameWorld.player.drawSkills(g);
      g.setClip(0, 0, 240, 320);
      // Frame 0 to 6 from stats[10] over stats[33]: 50 of 100 gives 3, and a full gauge gives 6.
      int rageFrame = GameWorld.player.stats[10] * 6 / GameWorld.player.stats[33];
      UiRenderer.drawEntry(g, 10, 2 + GameWorld.playerClass, rageFrame);
   }

   /**
    * Draws two parts of layout 5: top part 0 and bottom part 2 unless the style names another.
    * 131584 and 131585 change the top part; 131587 and 131586 change the bottom.
    */
   public static final void paintHeader(Graphics g, int style) {
      int topPart = 0;
      int bottomPart = 2;
      if (style == 131584) {
         topPart = 7;
      } else if (style == 131585) {
         topPart = 4;
      } else if (style == 131587) {
         bottomPart = 9;
      } else if (style == 131586) {
         bottomPart = 11;
      }

      UiRenderer.drawEntry(g, 5, topPart, -1);
      UiRenderer.drawEntry(g, 5, bottomPart, -1);
   }

   /**
    * Steps the paged list back one item, trying the row first, then the scroll, then the page.
    * From the first item it wraps to the last. Example: 7 items at 5 per page go to page 0, row 4,
    * scroll 2, which is index 6; a single page of 4 goes to row 3.
    */
   private static void moveCursorBack(byte[] list) {
      if (list[0] < 1) {
         if (list[8] < 1) {
            list[1]--;
            if (list[1] < 0) {
               if (list[2] == 1) {
                  list[1] = (byte)(list[2] - 1);
                  list[0] = (byte)(getPageSize(list) - 1);
                  list[8] = 0;
               } else {
                  list[1] = (byte)(list[2] - 2);
                  list[0] = (byte)(getPageSize(list) - 1);
                  list[8] = list[4];
               }
            } else {
               // Stepping back onto the previous page keeps row 0 and starts from that page's last
               // scroll position.
               list[8] = (byte)(getPageSize(list) - 1);
            }
         } else {
            list[8]--;
         }
      } else {
         list[0]--;
      }
   }

   /**
    * Steps forward: the row advances up to the page's last row, then the scroll offset grows, then
    * the page turns; past the last item it wraps to the start. Example: 7 items at 5 per page go 0
    * to 4 by row, 5 and 6 by scroll, then back to 0. A single page of 4 wraps from 3 to 0.
    */
   private static void moveCursorForward(byte[] list) {
      if (list[0] <= getPageSize(list) - 2) {
         if (getSelectedIndex(list) >= getItemCount(list) - 1) {
            list[0] = 0;
            list[8] = 0;
            list[1] = 0;
         } else {
            list[0]++;
         }
      } else if (list[8] <= getPageSize(list) - 2) {
         if (list[2] != 1 && getSelectedIndex(list) < getItemCount(list) - 1) {
            list[8]++;
         } else {
            list[0] = 0;
            list[8] = 0;
            list[1] = 0;
         }
      } else {
         // Page turn: if the first row of the new page is past the end, the list wraps to the
         // start.
         list[8] = 0;
         list[1]++;
         if (getSelectedIndex(list) >= getItemCount(list)) {
            list[0] = 0;
            list[8] = 0;
            list[1] = 0;
         }
      }
   }

   /**
    * Passes the 1-based slot to GameWorld.setSlot and fetches the names again, so the next paint
    * shows the new data.
    */
   private static void selectSlot(int slot) {
      GameWorld.setSlot(slot);
      slotNames = GameWorld.getSlotNames();
   }

   /**
    * Save page: each slot box gets a fill and four nested outlines, and the selected one gets two
    * more outlines in other colours before its name is drawn.
    */
   private static void paintSaveSlots(Graphics g) {
      GameWorld.drawWorld(g);
      UiRenderer.drawEntry(g, 6, 1, -1);

      for (int row = 2; row <= 4; row++) {
         layoutRect = UiRenderer.getBounds(6, row);
         fillBox(g, layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3], 1056528);
         g.setColor(4004106);
         g.drawRect(layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3]);
         g.setColor(2952963);
         g.drawRect(layoutRect[0] + 1, layoutRect[1] + 1, layoutRect[2] - 2, layoutRect[3] - 2);
         g.setColor(1049600);
         g.drawRect(layoutRect[0] + 2, layoutRect[1] + 2, layoutRect[2] - 4, layoutRect[3] - 4);
         g.setColor(1049600);
         g.drawRect(layoutRect[0] + 3, layoutRect[1] + 3, layoutRect[2] - 6, layoutRect[3] - 6);
         if (slotIndex == row - 2) {
            g.setColor(9496760);
            g.drawRect(layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3]);
            g.setColor(1341075);
            g.drawRect(layoutRect[0] + 1, layoutRect[1] + 1, layoutRect[2] - 2, layoutRect[3] - 2);
         }

         layoutRect = UiRenderer.getBounds(6, row);
         g.setColor(16777215);
         if (slotIndex == row - 2) {
            MathUtil.drawText(g, slotNames[row - 2], layoutRect, 17, 16777215, 16711680);
         } else {
            TextRenderer.drawWrapped(g, slotNames[row - 2], 0, layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3], 17, 6961408, 16777215);
         }
      }
   }
}
