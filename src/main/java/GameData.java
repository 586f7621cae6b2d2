/**
 * Item, shop, growth and skill-level tables. Type 0 items are equipment, type 1 consumables, type
 * 2 an unused spare kind. Rows are built by formula in the static block.
 */
public final class GameData {

  /** {name, description}; names differ, since items stack by name. */
  public static String[][] primaryTexts = new String[89][2];
  public static String[][] secondaryTexts = new String[26][2];
  public static String[][] tertiaryTexts = {{"无名之物", "无描述"}};

  /** {icon, price, required level, weight}; the weight of equipment is its slot. */
  public static short[][] primaryStats = new short[89][4];
  public static short[][] secondaryStats = new short[26][4];
  /** Type 2 layout: 1 weight, 2 required level, 6 price. */
  public static short[][] tertiaryStats = new short[1][7];

  /** Property vectors; property i adds to stats[ItemInfo.codes[i]]. */
  public static short[][] primaryProps = new short[89][12];
  public static short[][] secondaryProps = new short[26][12];
  public static short[][] tertiaryProps = new short[1][12];

  /** Weight-2 consumables: {row of pickupEffects} applied when picked up. */
  public static short[][] secondaryExtras = new short[26][];

  /** Shop lists by shop id; types 0 and 1 sell the upper half of the row. */
  public static short[][] primaryPools = {
    {0, 1, 2, 3, 0, 1, 2, 3}, {14, 15, 16, 17, 14, 15, 16, 17}, {28, 29, 30, 31, 28, 29, 30, 31},
  };
  public static short[][] secondaryPools = {
    {8, 10, 0, 1, 2, 3, 4, 5, 6, 8, 10, 0, 1, 2, 3, 4, 5, 6}, {9, 11, 9, 11}, {8, 9, 10, 11, 8, 9, 10, 11},
  };
  public static short[][] tertiaryPools = {{}, {}, {}};

  /** Equipment ids each class may use: 0..85 and its own starter weapon 86 + class. */
  public static short[][] classItems = new short[3][87];

  /**
   * [class][row]{cubic, quadratic, linear, constant} of the level growth; rows 2 max HP, 4 max MP,
   * 5 attack, 6 defence, 11 experience to the next level.
   */
  public static short[][][] attributeTable = new short[3][12][4];

  /** Column 7: seconds of a buff or stealth, or MP per regeneration. */
  public static short[][] itemStats = new short[7][8];

  /** [skill][level] row of itemStats. */
  public static short[][] skillItemIds = new short[20][];

  /** Pickup effects {status slot (0 attack, 1 defence), 0, duration ticks, amount}. */
  public static short[][] pickupEffects = {{0, 0, 600, 10}, {1, 0, 600, 10}};

  private static final String[] TIER = {"铁", "铜", "银", "金", "玉", "龙", "神"};
  private static final String[] KIND = {"剑", "甲", "盔", "戒"};
  private static final String[] BONUS = {"攻击+", "防御+", "生命上限+", "法力上限+"};
  private static final String NUM = "一二三四五六七";
  private static final String[] MATERIALS = {
    "兽皮", "铁矿", "木材", "草药", "骨片", "羽毛", "蛛丝", "玉石", "铜矿", "银矿", "金砂", "龙鳞", "灵石",
  };

  static {
    for (int id = 0; id < 86; id++) {
      int t = id / 14;
      int w = id % 4;
      int n = t + 1;
      short[] props = primaryProps[id];
      switch (w) {
        case 0:
          props[5] = (short)(3 * n);
          break;
        case 1:
          props[6] = (short)(2 * n);
          break;
        case 2:
          props[2] = (short)(15 * n);
          break;
        default:
          props[4] = (short)(10 * n);
          props[9] = (short)n;
          break;
      }
      int bonus = props[5] + props[6] + props[2] + props[4];
      primaryTexts[id][0] = TIER[t] + KIND[w] + NUM.charAt(id % 14 / 4);
      primaryTexts[id][1] = BONUS[w] + bonus + "，需要等级" + (1 + 5 * t);
      primaryStats[id] = new short[]{0, (short)(50 * n), (short)(1 + 5 * t), (short)w};
    }
    String[][] starters = {
      {"战士之刀", "战士：近身搏杀，刀法凌厉，生命与防御出众。技能：突刺、横扫、战吼、冲锋。"},
      {"术士之杖", "术士：驾驭五行法术，远程攻敌，能以回春为自己疗伤。技能：火球、雷击、回春、冰霜。"},
      {"刺客之刃", "刺客：身法迅捷，飞刃连射，可潜行于暗处伺机而动。技能：飞刃、连射、破甲、潜行。"},
    };
    for (int c = 0; c < 3; c++) {
      primaryTexts[86 + c] = starters[c];
      primaryStats[86 + c] = new short[]{0, 10, 1, 0};
      primaryProps[86 + c][5] = 2;
      for (int id = 0; id < 86; id++) {
        classItems[c][id] = (short)id;
      }
      classItems[c][86] = (short)(86 + c);
    }

    // Consumables: 0..6 skill fragments (weight 4), 8..11 potions (weight 0), 7 and 12..23
    // materials (weight 1), 24 and 25 pickup boosts (weight 2).
    for (int id = 0; id < 7; id++) {
      secondaryTexts[id] = new String[]{"技能残页" + NUM.charAt(id), "残页之值为" + (id + 1) + "。三张放入合成栏，可学得一项技能。"};
      secondaryStats[id] = new short[]{0, 10, 1, 4};
      secondaryProps[id][0] = (short)(id + 1);
    }
    String[][] potions = {
      {"金创药", "恢复生命50"}, {"大还丹", "恢复生命150"}, {"回气散", "恢复法力30"}, {"凝神丹", "恢复法力100"},
    };
    for (int i = 0; i < 4; i++) {
      secondaryTexts[8 + i] = potions[i];
      secondaryStats[8 + i] = new short[]{0, (short)(i % 2 == 0 ? 20 : 60), 1, 0};
    }
    secondaryProps[8][1] = 50;
    secondaryProps[9][1] = 150;
    secondaryProps[10][3] = 30;
    secondaryProps[11][3] = 100;
    for (int i = 0; i < MATERIALS.length; i++) {
      int id = i == 0 ? 7 : 11 + i;
      secondaryTexts[id] = new String[]{MATERIALS[i], "材料，可卖给商人。"};
      secondaryStats[id] = new short[]{0, 10, 1, 1};
    }
    secondaryTexts[24] = new String[]{"力量符", "拾取后攻击暂时提升。"};
    secondaryTexts[25] = new String[]{"护体符", "拾取后防御暂时提升。"};
    for (int i = 0; i < 2; i++) {
      secondaryStats[24 + i] = new short[]{0, 0, 1, 2};
      secondaryExtras[24 + i] = new short[]{(short)i};
    }

    short[][][] growth = {
      {{0, 0, 2000, 12000}, {0, 0, 300, 2000}, {0, 0, 300, 1200}, {0, 0, 200, 800}},
      {{0, 0, 1200, 8000}, {0, 0, 800, 6000}, {0, 0, 200, 900}, {0, 0, 100, 500}},
      {{0, 0, 1500, 10000}, {0, 0, 500, 4000}, {0, 0, 250, 1000}, {0, 0, 150, 600}},
    };
    int[] rows = {2, 4, 5, 6};
    for (int c = 0; c < 3; c++) {
      for (int i = 0; i < rows.length; i++) {
        attributeTable[c][rows[i]] = growth[c][i];
      }
      attributeTable[c][11] = new short[]{0, 1000, 2000, 3000};
    }

    short[] seconds = {0, 5, 8, 12, 1, 2, 3};
    for (int i = 0; i < seconds.length; i++) {
      itemStats[i][7] = seconds[i];
    }
    for (int s = 0; s < 20; s++) {
      skillItemIds[s] = s == 10 ? new short[]{0, 4, 5, 6} : new short[]{0, 1, 2, 3};
    }
  }
}
