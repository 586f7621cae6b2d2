/**
 * The skill system. Skill ids 0..18 are global: class 0 owns 0..5, class 1 6..12, class 2 13..18;
 * id 19 is an empty spare. Each skill has levels 0..3 (0 = not learned).
 */
public final class Rng {

  /** Current level of every skill id, one row per class. */
  public static byte[][] skillLevels = new byte[3][20];

  /**
   * [skill][level][column]; level 0 is all zero. Columns: 0 speed, 1 heal, 2 max HP, 3 unused,
   * 4 heal bonus, 5 skill attack, 6 defence, 7 attack, 8 buff defence, 9 stats[43], 10 MP cost,
   * 11 upgrade price, 12 cooldown in seconds.
   */
  public static short[][][] skillTable = new short[20][4][13];

  private static final String[] names = {
    "突刺", "横扫", "战吼", "冲锋", "强体", "武艺",
    "火球", "雷击", "回春", "冰霜", "冥想", "护身", "灵力",
    "飞刃", "连射", "破甲", "潜行", "轻身", "坚韧", "",
  };

  /**
   * Row kind of each skill: 0 attack, 1 class-0 buff, 2 area heal, 3 stealth, 4 passive body,
   * 5 passive power, 6 MP regen, 7 passive speed, 8 empty.
   */
  private static final byte[] kinds = {
    0, 0, 1, 0, 4, 5, 0, 0, 2, 0, 6, 4, 5, 0, 0, 0, 3, 7, 4, 8,
  };

  static {
    for (int s = 0; s < skillTable.length; s++) {
      for (int l = 1; l < 4; l++) {
        short[] row = skillTable[s][l];
        switch (kinds[s]) {
          case 0:
            row[5] = (short)(10 * l);
            row[10] = (short)(5 + 5 * l);
            row[11] = (short)(50 * l);
            row[12] = 2;
            break;
          case 1:
            row[5] = (short)(5 * l);
            row[8] = (short)(5 * l);
            row[10] = 10;
            row[11] = (short)(50 * l);
            row[12] = 10;
            break;
          case 2:
            row[1] = (short)(20 * l);
            row[10] = 10;
            row[11] = (short)(50 * l);
            row[12] = 5;
            break;
          case 3:
            row[10] = 10;
            row[11] = (short)(50 * l);
            row[12] = 10;
            break;
          case 4:
            row[2] = (short)(20 * l);
            row[6] = (short)(2 * l);
            row[11] = (short)(100 * l);
            break;
          case 5:
            row[7] = (short)(2 * l);
            row[9] = (short)l;
            row[11] = (short)(100 * l);
            if (s == 12) row[4] = (short)(5 * l);
            break;
          case 6:
            row[11] = (short)(100 * l);
            break;
          case 7:
            row[0] = (short)l;
            row[11] = (short)(100 * l);
            break;
          default:
            break;
        }
      }
    }
  }

  /** The player's current level of the skill. */
  public static short getSkillLevel(int skill) {
    return skillLevels[GameWorld.playerClass][skill];
  }

  /** Column col of the skill's row for its current level. */
  public static int getSkillStat(int skill, int col) {
    return skillTable[skill][getSkillLevel(skill)][col];
  }

  public static int skillCost(int skill) {
    return getSkillStat(skill, 10);
  }

  public static boolean skillUnlocked(int skill) {
    return getSkillLevel(skill) > 0;
  }

  public static boolean isMaxed(int skill) {
    return getSkillLevel(skill) >= skillTable[skill].length - 1;
  }

  /**
   * Raises the skill one level. Passive skills (4 or more past their class's first id) apply the
   * change of their table row to the player at once.
   */
  public static void learnSkill(int skill) {
    if (isMaxed(skill)) return;
    ++skillLevels[GameWorld.playerClass][skill];
    if (skill - (skill < 6 ? 0 : skill < 13 ? 6 : 13) >= 4) {
      PlayerCharacter.applyLevelBonus((short)skill);
    }
  }

  public static String getSkillName(int skill) {
    return names[skill];
  }
}
