/*
 * Grants monster drops to the player and defines a pickup actor that moves across the map. create
 * places a Pickup in a free GameWorld actor slot, sets its frame and reward, hands the reward to
 * the player at once through addItem, addConsumable or addCoins, and then empties the slot.
 * updateWalk drives a pickup that stays in the actor table: it first scatters outward in six
 * shrinking steps, then waits for the player to come within one tile and grants its reward. Rolled
 * items go into the static slots array, so every type 0 pickup grants whatever was rolled last.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor
{
	/**
	 * Shared roll results; create fills index 0 and, for the base ids, index 1.
	 */
	private static ItemInfo[]  slots	        = new ItemInfo[4];
	private ItemInfo           item;
	private static int         goldAmount	   =10;
	private int                state;
	private int                type;
	private int                seed;
	private int                stepX;
	private int                stepY;
	private int                stepIndex;
	/**
	 * Read from the last entry down, so a scatter moves 16, 8, 4, 3, 2, then 1 along one heading.
	 */
	private static int[]       steps         = new int[] { 1, 2, 3, 4, 8, 16 };
	/**
	 * Counted down only after the scatter ends, once per updateWalk call in state 1.
	 */
	private int                lifetime      = 180;
	private boolean            floating;
	private static final short[] defaults;
	/**
	 * Reset to -1 at the start of each create, then holds the item id rolled last.
	 */
	public static int          roll			   =-1;
	/**
	 * Filled only when the base id is 0.
	 */
	private static int[]      rolls         = new int[4];

	static
	{
		defaults = new short[16];
		defaults[4] = 0;
		defaults[5] = -1;
		defaults[6] = 0;
		defaults[7] = 0;
		defaults[8] = 0; // x
		defaults[9] = 0; // y
	}

	/**
	 * Always returns null. The actor slot is filled and then cleared before return, and when no
	 * slot is free nothing is granted. rewardType 0 grants through addItem, 1 through addConsumable,
	 * 2 through addCoins.
	 */
	public static final Pickup create(byte rewardType, int item)
	{
		roll = -1;
		int index;
		if (( index = GameWorld.findFreeActor() ) == -1)
			return null;
		Pickup a;
		GameWorld.actors[index] = ( a = new Pickup() );
		a.values = new short[16];
		a.values[0] = GameWorld.getTypeId((short)31);
		a.values[1] = (short)index;
		a.values[4] = 50;
		a.values[5] = -1;
		a.values[6] = GameWorld.typeAnimations[a.values[0]];
		a.values[7] = 0;
		a.values[8] = 0;
		a.values[9] = 0;
		a.setFlags(8);
		a.setFlags(16);
		a.floating = true;
		a.state = 0;
		// The same seed is used as the direction for every step, so the pickup keeps one heading
		// while the step shrinks.
		a.seed = MathUtil.random(256);
		a.stepIndex = steps.length - 1;
		a.stepX = MathUtil.offsetX(steps[a.stepIndex], a.seed);
		a.stepY = MathUtil.offsetY(steps[a.stepIndex], a.seed);
		switch (rewardType)
		{
			case 2:
				a.values[7] = 11; // Gold frame.
				a.type = 2;
				break;
			case 1:
				a.values[7] = 7;
				// Consumables use frame 7, except ids 24 and 25, which use 17 and 19.
				if(item  == 24)
					a.values[7]=17;
				if(item  == 25)
					a.values[7]=19;
				a.item = ItemInfo.create((short)1, (short)item);
				a.type = 1;
				break;
      case 0:
				a.values[7] = 13; // Item frame.
				roll = item;
				// Base ids 0, 14, 28, 42 and 56 roll two items into slots[0] and slots[1]: 0 draws
				// from random(13), the others from random(base, base+13). Any other id is stored
				// unchanged in slots[0], twice. For example, item 28 yields two ids from
				// random(28,41).
				for(int i =0;i<2;i++)
				  switch (item)
          {
            case 0:
              roll = MathUtil.random(13);
              rolls[i]=roll;
              slots[i] = ItemInfo.create((short)0, (short)roll);
              break;
            case 14:
              roll = MathUtil.random(14,27);
              slots[i] = ItemInfo.create((short)0, (short)roll);
              break;
            case 28:
              roll = MathUtil.random(28,41);
              slots[i] = ItemInfo.create((short)0, (short)roll);
              break;
            case 42:
              roll = MathUtil.random(42,55);
              slots[i] = ItemInfo.create((short)0, (short)roll);
              break;
            case 56:
              roll = MathUtil.random(56,69);
              slots[i] = ItemInfo.create((short)0, (short)roll);
              break;
            default:
              slots[0] = ItemInfo.create((short)0, (short)roll);
              break;
          }
				 a.type = 0;
				break;
		}
		switch (rewardType)
		{
			case 0:
        // Only ids 0, 14 and 28 grant both rolled slots; every other id, including 42 and 56,
        // grants slots[0] only.
        if (item == 0 || item == 14 || item == 28)
        {
          for(int i =0;i<2;i++)
          {
            GameWorld.player.addItem(slots[i]);
            GameWorld.player.showFloatingText(0, slots[i].getName());
            GameWorld.logMessage(0,"-获得" + slots[i].getName());
          }
        }
        else
        {
            GameWorld.player.addItem(slots[0]);
            GameWorld.player.showFloatingText(0, slots[0].getName());
            GameWorld.logMessage(0,"-获得" + slots[0].getName());
        }
				break;
			case 1:
				GameWorld.player.addConsumable(a.item);
				GameWorld.player.showFloatingText(0, a.item.getName());
				GameWorld.logMessage(0,"%获得" + a.item.getName());
				break;
			case 2:
				GameWorld.player.addCoins(item);
				GameWorld.player.showFloatingText(0, "金" + item);
				GameWorld.logMessage(0,"%金"+item);
				break;
		}
		GameWorld.actors[index] = null;
		return null;
	}

	public final boolean updateWalk()
	{
		if(state ==0)
		{
			int tx = values[8];
			int ty = values[9];
			tx += stepX;
			ty += stepY;
			// A blocked step leaves the position unchanged but still uses up its distance.
			if(TileMap.collisionAt(tx,ty) ==0)
			{
			  values[8] = (short)tx;
			  values[9] = (short)ty;
			}
			// stepIndex runs from 5 down to 0, giving six moves; after the move at index 0 it
			// drops to -1, the state becomes 1 and the frame moves on by one.
			stepIndex--;
			if(stepIndex <0)
			{
				state++;
				values[7]++;
			}
			else
			{
				stepX = MathUtil.offsetX(steps[stepIndex], seed);
				stepY = MathUtil.offsetY(steps[stepIndex], seed);
			}
			return true;
		}
		boolean remove = false;
		// Collected when the player is less than one tile width and less than one tile height away
		// on each axis.
		if (Math.abs(GameWorld.player.values[8] - values[8]) < TileMap.tileWidth() &&
				Math.abs(GameWorld.player.values[9] - values[9]) < TileMap.tileHeight())
		{
			switch (type)
			{
				case 2:
					GameWorld.player.addCoins(goldAmount);
					GameWorld.player.showFloatingText(0, "#金" + goldAmount);
					GameWorld.logMessage(0,"-你获得金" +goldAmount);
					break;
				case 0:
					GameWorld.player.addItem(slots[0]);
					GameWorld.player.showFloatingText(0, "#"+slots[0].getName());
					GameWorld.logMessage(0,"-你获得"+slots[0].getName());
					break;
				case 1:
				  GameWorld.player.addConsumable(item);
            // A consumable of weight 2 is used at once and plays the effect from pickupEffects,
            // indexed by the first entry of its extra data.
            if(item.getWeight() ==2)
            {
            	GameWorld.player.useConsumable(item);
            	short data[] = item.getExtraData();
            	GameWorld.player.playAction((byte)data[0],GameData.pickupEffects[data[0]][3]);
            }
            else
					    GameWorld.player.showFloatingText(0, item.getName());
					break;
			}
			remove = true;
		}

		// The check reads lifetime before it is decremented: starting from 180, the pickup is
		// removed on the 182nd call in state 1 if the player never came near.
		if(lifetime-- <0)
			remove = true;
		if(remove)
			GameWorld.actors[this.values[1]] = null;
		return true;
	}

	public final Actor getTarget()
	{
		return GameWorld.player;
	}

	public final void loadParams()
	{
	}

	public final void chooseFrame()
	{
	}

	public final void paint(Graphics g,int dx,int dy)
	{
	  super.paint(g,dx,dy);
	}
}
