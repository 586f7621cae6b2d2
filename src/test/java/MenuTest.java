import static org.junit.Assert.*;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class MenuTest extends GameTestBase {
	static ListNavigator nav = ListNavigator.instance;

	/** The strings the screen draws, each followed by '|'. */
	static String text() {
		J2SEMutableImage img = new J2SEMutableImage(240, 320);
		Graphics2D g = (Graphics2D) img.getImage().getGraphics();
		g.setClip(0, 0, 240, 320);
		final StringBuffer out = new StringBuffer();
		world.paint(new J2SEDisplayGraphics(g, img) {
			public void drawString(String s, int x, int y, int anchor) {
				out.append(s).append('|');
			}
		});
		return out.toString();
	}

	static void has(String s) {
		assertTrue(s, text().indexOf(s) >= 0);
	}

	/** A GameMenu dialog grows for 5 ticks; then its text shows and the key answers it. */
	static void dialog(String s, int answer) {
		ticks(5);
		has(s);
		key(answer);
	}

	/** Play -> system menu row -> its page. */
	static void sys(int row) {
		key(SOFT_RIGHT);
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** In an open list, moves down to the entry named name and takes it. */
	static void pick(String name) {
		for (int i = 0; i < 9 && !name.equals(nav.getCurrent().getName()); i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	static ItemInfo own(int id) {
		ItemInfo item = ItemInfo.create((short)0, (short)id);
		GameWorld.player.addItem(item);
		return item;
	}

	static ItemInfo own1(int id) {
		ItemInfo item = ItemInfo.create((short)1, (short)id);
		GameWorld.player.addConsumable(item);
		return item;
	}

	@Test
	public void menuPagesTabEquipAndBack() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		own(0); // 铁剑一, attack +3
		own1(8);
		int atk = p.stats[8];
		key(SOFT_LEFT);
		assertEquals(3, GameWorld.state);
		key(RIGHT); // equipment: four empty slots
		assertEquals(4, nav.getCount());
		assertNull(nav.getCurrent());
		key(FIRE); key(FIRE); // page mode, weapon slot: 返回, 铁剑一
		key(DOWN); key(FIRE);
		assertEquals(atk + 3, p.stats[8]);
		key(SOFT_RIGHT); key(RIGHT); // back to the tabs, on to the skill grid
		has("突刺");
		key(RIGHT); // bag: consumables
		has("金创药");
		key(FIRE); key(RIGHT); // its items tab
		has("铁剑一（已装备）");
		key(SOFT_RIGHT); key(SOFT_RIGHT);
		assertEquals(4, GameWorld.state);
	}

	@Test
	public void shopRefusesWithoutMoneyThenSells() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		p.values[8] = 264;
		p.values[9] = 370; // next to the shop keeper
		key(FIRE);
		ItemInfo[] goods = ItemInfo.createList((byte)0, (byte)0);
		assertEquals(goods.length, nav.getCount());
		for (int i = 0; i < goods.length; i++) {
			assertEquals(goods[i].getName(), nav.getItem(i).getName());
		}
		key(FIRE); key(LEFT); key(LEFT); key(FIRE); // one 铁剑一 (the count stays from the last purchase)
		has("金币不足");
		assertTrue(p.items.isEmpty());
		key(SOFT_RIGHT);
		p.stats[11] = 120;
		key(FIRE); key(FIRE);
		assertEquals(70, p.stats[11]);
		assertEquals(1, ((ItemInfo) p.items.get(String.valueOf(goods[0].getKey()))).getCount());
		key(SOFT_RIGHT);
		assertEquals(4, GameWorld.state);
	}

	@Test
	public void skillUpgradeConfirmsPaysAndLearns() {
		newGame(0);
		GameWorld.player.stats[11] = 1000;
		sys(1);
		key(FIRE); // 突刺, level 1, costs 50
		dialog("是否升级技能", FIRE);
		assertEquals(2, Rng.getSkillLevel(0));
		assertEquals(950, GameWorld.player.stats[11]);
		dialog("购买成功", FIRE);
	}

	@Test
	public void threeFragmentsLearnTheSkillTheyMake() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		own1(1); own1(1); own1(2); // values 2 + 2 + 3 - 3 = skill 4, 强体: max HP +20
		int maxHp = p.stats[5];
		sys(2);
		key(FIRE); pick("技能残页二"); key(DOWN);
		key(FIRE); pick("技能残页二"); key(DOWN);
		key(FIRE); pick("技能残页三"); key(DOWN);
		has("学习强体");
		key(FIRE); key(FIRE);
		assertEquals(1, Rng.getSkillLevel(4));
		assertEquals(maxHp + 20, p.stats[5]);
		has("已学会强体");
	}

	@Test
	public void taskListShowsThePendingTaskAndItsDetail() {
		newGame(0);
		key(STAR);
		has("初次出征(未完成)");
		key(FIRE);
		has("击败营地里的敌兵");
		key(SOFT_RIGHT); key(SOFT_RIGHT);
		assertEquals(4, GameWorld.state);
	}

	@Test
	public void equipReplacesInItsSlotAndUnequipTakesTheBonusOff() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		ItemInfo knife = own(86), sword = own(0), helm = own(2), ring = own(3), copper = own(16);
		int atk = p.stats[8], maxHp = p.stats[5], maxMp = p.stats[7], s43 = p.stats[43];
		assertTrue(p.equipItem(knife)); // +2
		assertTrue(p.equipItem(sword)); // +3, the knife comes off
		assertEquals(atk + 3, p.stats[8]);
		assertEquals(sword.getKey(), p.stats[36]);
		assertTrue(p.equipItem(ring)); // two properties: max MP +10, stats[43] +1
		assertEquals(maxMp + 10, p.stats[7]);
		assertEquals(s43 + 1, p.stats[43]);
		assertTrue(p.equipItem(helm));
		p.stats[4] = p.stats[5];
		assertTrue(p.unequip(helm)); // HP falls with its maximum
		assertEquals(maxHp, p.stats[4]);
		assertFalse(p.equipItem(copper)); // needs level 6
		assertEquals(atk + 3, p.stats[8]);
		assertTrue(p.unequip(sword));
		assertEquals(atk, p.stats[8]);
		assertEquals(-1, p.stats[36]);
	}

	@Test
	public void itemsStackByNameUpTo999() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		ItemInfo sword = own(0);
		own(0);
		own(4); // 铁剑二: another name
		assertEquals(2, p.items.size());
		assertEquals(2, sword.getCount());
		ItemInfo potion = own1(8);
		for (int i = 0; i < 1000; i++) {
			own1(8);
		}
		assertEquals(1, p.consumables.size());
		assertEquals(999, potion.getCount());
	}

	@Test
	public void equipmentSlotAndCandidateCursorsWrap() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		own(3); own(7); // 铁戒一, 铁戒二: max MP +10 each
		int maxMp = p.stats[7];
		key(SOFT_LEFT); key(RIGHT); key(FIRE);
		key(LEFT); // from the weapon slot back to the last, the ring slot
		key(FIRE); key(DOWN); key(FIRE); // 返回, then a ring
		assertEquals(maxMp + 10, p.stats[7]);
		ItemInfo worn = (ItemInfo) p.items.get(String.valueOf(p.stats[35]));
		key(FIRE); // the ring list again: the worn ring, 返回, the other ring
		has(worn.getName() + "(已装备)");
		key(UP); key(FIRE); // wraps to the other ring, which replaces the worn one
		assertTrue(worn.getKey() != p.stats[35]);
		assertEquals(maxMp + 10, p.stats[7]);
	}

	@Test
	public void itemsPageEquipsUnequipsRefusesAndSellsAQuantity() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		own(0); own(0); own(16); // two 铁剑一 (50 gold each), 铜剑一 needs level 6
		int atk = p.stats[8];
		key(SOFT_LEFT); key(RIGHT); key(RIGHT); key(RIGHT); key(FIRE); key(RIGHT);
		pick("铁剑一"); key(FIRE); // action menu: equip
		assertEquals(atk + 3, p.stats[8]);
		key(FIRE); key(FIRE); // worn: unequip? yes
		assertEquals(atk, p.stats[8]);
		pick("铜剑一"); key(FIRE);
		has("等级或职业不够");
		assertEquals(atk, p.stats[8]);
		key(SOFT_RIGHT);
		pick("铁剑一"); key(DOWN); key(FIRE); // sell
		key(RIGHT); key(RIGHT); key(FIRE); // quantity stops at the 2 owned
		assertEquals(1, p.items.size());
		assertEquals(50, p.stats[11]);
	}

	@Test
	public void bagUsesAPotionRefusesAtFullHpAndSellsTheStack() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		ItemInfo potion = own1(8);
		own1(8); own1(8); own1(7); own1(0); // 3 金创药 (+50 HP, 20 gold), 兽皮, a fragment
		p.stats[4] = p.stats[5] - 30;
		key(SOFT_LEFT); key(RIGHT); key(RIGHT); key(RIGHT); key(FIRE);
		assertEquals(2, nav.getCount()); // fragments have their own bag
		pick("金创药"); key(FIRE);
		assertEquals(p.stats[5], p.stats[4]);
		assertEquals(2, potion.getCount());
		key(FIRE); key(FIRE);
		has("血气已满。");
		assertEquals(2, potion.getCount());
		key(SOFT_RIGHT);
		key(FIRE); key(DOWN); key(FIRE); key(RIGHT); key(FIRE); // sell both
		assertNull(p.consumables.get(String.valueOf(potion.getKey())));
		assertEquals(20, p.stats[11]);
		pick("兽皮");
		has("不能使用");
		key(SOFT_RIGHT);
	}

	@Test
	public void shopListWrapsAndCountMultipliesThePrice() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		p.values[8] = 264;
		p.values[9] = 274; // next to the keeper who sells consumables
		p.stats[11] = 30;
		key(FIRE);
		has("金创药");
		key(UP); // wraps to the last
		assertEquals("技能残页七", nav.getCurrent().getName());
		key(FIRE); key(LEFT); key(LEFT); key(LEFT); key(RIGHT); key(RIGHT);
		has("|3|");
		key(FIRE); // 3 x 10 = all the money
		assertEquals(0, p.stats[11]);
		assertEquals(3, ((ItemInfo) p.consumables.get(String.valueOf(nav.getCurrent().getKey()))).getCount());
	}

	@Test
	public void skillListRefusesScrollsAndWraps() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		Rng.skillLevels[0][5] = 3; // 武艺, the last row, at its maximum
		sys(1);
		key(FIRE);
		dialog("没有足够的钱", FIRE); // 突刺 with no gold
		p.stats[11] = 1000;
		key(DOWN); key(FIRE);
		dialog("技能还未学习", FIRE); // 横扫
		for (int i = 0; i < 4; i++) {
			key(DOWN); // past the 5-row page
		}
		key(FIRE);
		dialog("已经到达技能上限", FIRE);
		key(DOWN); key(FIRE); // wraps to 突刺
		dialog("是否升级技能", SOFT_RIGHT);
		key(UP); key(FIRE); // wraps back to 武艺
		dialog("已经到达技能上限", FIRE);
		assertEquals(1000, p.stats[11]);
		assertEquals(1, Rng.getSkillLevel(0));
	}

	@Test
	public void taskTabsWrapAndShowEachState() {
		newGame(0);
		GameWorld.taskStates[1] = 99;
		GameWorld.taskStates[2] = 100;
		key(STAR);
		has("初次出征(未完成)|拜访商人(未提交)|北面强敌(已完成)");
		key(DOWN); key(FIRE);
		has("在营地东面找到商人");
		key(SOFT_RIGHT);
		key(LEFT); // wraps to the completed tab
		assertEquals("北面强敌(已完成)|", text());
		key(LEFT);
		has("初次出征(未完成)");
	}

	@Test
	public void fragmentFillsOnlyAsManySlotsAsItsCount() {
		newGame(0);
		own1(0); own1(8);
		sys(2);
		key(FIRE);
		assertEquals(1, nav.getCount()); // fragments only
		key(FIRE); key(DOWN);
		key(FIRE); key(FIRE); key(DOWN); // its only copy is in slot 1 already
		has("技能残页一|（空）|（空）|");
		key(DOWN); key(FIRE); // no learn row while a slot is empty: wraps to slot 1
		has("技能残页一 x1");
		key(SOFT_RIGHT); key(SOFT_RIGHT); // closes the list, then leaves for page 14
		key(SOFT_RIGHT); key(SOFT_RIGHT); // page 14's back returns to the system menu
		assertEquals(8, GameWorld.state);
	}

	@Test
	public void statusTabsWrapToTheSystemMenuAndTheHpBarFollowsHp() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		p.stats[4] = p.stats[5] / 4;
		key(SOFT_LEFT);
		key(LEFT); // from the first tab to the last, the system menu
		assertEquals(8, GameWorld.state);
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		short[] bar = UiRenderer.getBounds(15, 4);
		Image img = screen();
		assertEquals(0x00FF00, pixel(img, bar[0], bar[1] + 1));
		assertTrue(0x00FF00 != pixel(img, bar[0] + bar[2] / 2, bar[1] + 1));
	}

	/** A character wider than the line takes a line of its own; a scrolled text's outline stays in its clip. */
	@Test(timeout = 10000)
	public void textWrapsAWideCharacterAndClipsItsOutline() {
		J2SEMutableImage img = new J2SEMutableImage(240, 320);
		Graphics2D g = (Graphics2D) img.getImage().getGraphics();
		g.setClip(0, 0, 240, 320);
		final StringBuffer out = new StringBuffer();
		J2SEDisplayGraphics drawn = new J2SEDisplayGraphics(g, img) {
			public void drawString(String s, int x, int y, int anchor) {
				out.append(s).append(getClipX()).append('|');
			}
		};
		TextRenderer.drawWrapped(drawn, "文字", 0, 10, 0, 1, 100, 20, 0, -1);
		assertEquals("文10|字10|", out.toString());
		Rect r = new Rect(10, 0, 60, 20);
		TextRenderer.drawClipped(drawn, "滚动的文字", r, 0, 0xFFFFFF, 1);
		out.setLength(0);
		TextRenderer.drawClipped(drawn, "滚动的文字", r, 0, 0xFFFFFF, 1); // scrolled 2 px
		assertEquals("滚动的文字10|滚动的文字10|滚动的文字10|滚动的文字10|滚动的文字10|", out.toString());
	}

	@Test
	public void combineDownMovesToTheNextSlot() {
		newGame(0);
		own1(0);
		sys(2);
		key(DOWN); key(FIRE);
		has("技能残页一 x1");
		key(FIRE);
		has("（空）|技能残页一|（空）|");
	}

	@Test
	public void fragmentBagDownMovesInItsList() {
		newGame(0);
		sys(3); // no fragments yet
		own1(0); own1(1);
		nav.refresh(); // the cursor left at -1 by the empty list comes onto an item
		ItemInfo first = nav.getCurrent();
		key(DOWN);
		assertNotSame(first, nav.getCurrent());
		has("技能残页一");
	}
}
