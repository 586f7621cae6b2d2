/**
 * Describes one item by a type (0, 1 or 2) and an id. It resolves the item's name, description,
 * stats and property arrays by indexing the GameData tables for that type with the id in state[1].
 * Items come from create, which fills state and copies the type's property row into data, or from
 * createList, which builds them from a rarity pool. A type outside 0 to 2 falls through to default
 * results: placeholder text, -1 or null.
 */
public final class ItemInfo {

  /**
   * Slots: 0 type, 1 id, 2 count, 3 packed key; type 0 sets 4 to 1 and 5 to 3.
   */
  public short[] state = new short[6];

  /**
   * Twelve property slots filled by create; getProperties returns this very array for type 2
   * items.
   */
  public short[] data = new short[12];

  public static short[] codes = {
    2, 4, 5, 6, 7, 8, 9, 8, 9, 0x2b, 0x2f, 10,
  };

  public static final byte[] kinds = {
    0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2,
  };

  public final short getIndex() {
    return state[1];
  }

  public final short getCount() {
    return state[2];
  }

  public final String getName() {
    switch (state[0]) {
      case 0:
        return GameData.primaryTexts[state[1]][0];
      case 1:
        return GameData.secondaryTexts[state[1]][0];
      case 2:
        return GameData.tertiaryTexts[state[1]][0];
      default:
        return "未命名";
    }
  }

  public final String getDescription() {
    switch (state[0]) {
      case 0:
        return GameData.primaryTexts[state[1]][1];
      case 1:
        return GameData.secondaryTexts[state[1]][1];
      case 2:
        return GameData.tertiaryTexts[state[1]][1];
      default:
        return "无描述";
    }
  }

  /**
   * Type 2 reads column 6 of tertiaryStats, while types 0 and 1 read column 1.
   */
  public final short getValue() {
    switch (state[0]) {
      case 0:
        return GameData.primaryStats[state[1]][1];
      case 1:
        return GameData.secondaryStats[state[1]][1];
      case 2:
        return GameData.tertiaryStats[state[1]][6];
      default:
        return -1;
    }
  }

  /**
   * Weight is column 3 for types 0 and 1 but column 1 for type 2.
   */
  public final short getWeight() {
    switch (state[0]) {
      case 0:
        return GameData.primaryStats[state[1]][3];
      case 1:
        return GameData.secondaryStats[state[1]][3];
      case 2:
        return GameData.tertiaryStats[state[1]][1];
      default:
        return -1;
    }
  }

  public final short getAttribute(int property) {
    switch (state[0]) {
      case 0:
        return GameData.primaryStats[state[1]][2];
      case 1:
        return GameData.secondaryStats[state[1]][2];
      case 2:
        return GameData.tertiaryStats[state[1]][2];
      default:
        return -1;
    }
  }

  /**
   * Type 0 gets a fresh 12-slot copy, so its row may hold at most 12 values. Type 1 returns the
   * GameData row itself and type 2 returns this item's data array, not copies.
   */
  public final short[] getProperties() {
    short[] props = new short[12];
    switch (state[0]) {
      case 0:
        System.arraycopy(GameData.primaryProps[state[1]], 0, props, 0, GameData.primaryProps[state[1]].length);
        return props;
      case 1:
        return GameData.secondaryProps[state[1]];
      case 2:
        return data;
      default:
        return null;
    }
  }

  public final short[] getExtraData() {
    switch (state[0]) {
      case 0:
        return null;
      case 1:
        return GameData.secondaryExtras[state[1]];
      case 2:
        return GameData.tertiaryProps[state[1]];
      default:
        return null;
    }
  }

  public static ItemInfo create(short type, short id) {
    if (id < 0 || type < 0) return null;
    ItemInfo item = new ItemInfo();
    item.state[0] = type;
    item.state[1] = id;
    // Type goes above bit 12 and id below it: type 2 with id 5 gives 0x2005, that is 8197. Ids up
    // to 4095 keep the two parts apart.
    item.state[3] = (short)(type << 12 | id);
    if (item.state[0] == 0) {
      // Each branch copies exactly 12 values, so a props row needs at least that many; an unknown
      // type leaves data all zero.
      System.arraycopy(GameData.primaryProps[item.state[1]], 0, item.data, 0, item.data.length);
      item.state[4] = 1;
      item.state[5] = 3;
    } else if (item.state[0] == 1) {
      System.arraycopy(GameData.secondaryProps[item.state[1]], 0, item.data, 0, item.data.length);
    } else if (item.state[0] == 2) {
      System.arraycopy(GameData.tertiaryProps[item.state[1]], 0, item.data, 0, item.data.length);
    }
    return item;
  }

  public final short getKey() {
    return state[3];
  }

  public static final boolean sameName(ItemInfo info1, ItemInfo info2) {
    return info1.getName().equals(info2.getName());
  }

  public static final ItemInfo[] createList(byte rarity, byte type) {
    int ra = GameData.primaryPools[rarity].length;
    int rb = GameData.secondaryPools[rarity].length;
    int rc = GameData.tertiaryPools[rarity].length;
    int idx = 0;
    switch (type) {
      case 0: {
        // Types 0 and 1 keep only the upper half of the pool: a pool of length 5 gives ra / 2 = 2,
        // so a 3-slot list of pool entries 2 to 4. A negative id in a pool leaves a null entry,
        // since create returns null for it.
        ItemInfo[] list = new ItemInfo[ra - ra / 2];
        for (int i = ra / 2; i < ra; i++) {
          list[idx++] = create((short)0, GameData.primaryPools[rarity][i]);
        }
        return list;
      }
      case 1: {
        ItemInfo[] list = new ItemInfo[rb - rb / 2];
        for (int i = rb / 2; i < rb; i++) {
          list[idx++] = create((short)1, GameData.secondaryPools[rarity][i]);
        }
        return list;
      }
      case 2: {
        ItemInfo[] list = new ItemInfo[rc];
        for (int i = 0; i < rc; i++) {
          list[idx++] = create((short)2, GameData.tertiaryPools[rarity][i]);
        }
        return list;
      }
      default:
        return null;
    }
  }
}
