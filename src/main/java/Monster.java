/**
 * phase comes from values[23]. Phase 1 waits until in range; phase 0 responds to the player nearby.
 */
public final class Monster extends Actor
{
	/**
	 * Rows are indexed by values[3], columns by values[15]; an empty row throws if selected.
	 */
	private static short [][] attackTable =
	{
		{ 0, 0, 0, 0 },
		{ },
		{ 1, 1, 1, 1 },
		{ 0, 0, 0, 0 },
		{ },
		{ },
		{ },
		{ },
		{ 2, 2, 2, 2 }
	};

	private static short [][] guardTable =
	{
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 3, 3, 3, 3 },
		{ },
		{ },
		{ },
		{ },
		{ },
		{ 2, 2, 2, 2 },
		{ 0, 0, 0, 0 },
	};

	private int phase  =1;

	public Monster (int dummy_argument)
	{
	}

	public final void loadParams()
	{
	  stats = new int[33];
	 phase = values[23];
	  stats[28] = 1;
	}

	public final void chooseFrame()
	{
	  switch(phase)
	  {
	  case 1:
	 	  super.setFrame(guardTable[values[3]][values[15]]);
      break;
    case 0:
      super.setFrame(attackTable[values[3]][values[15]]);
	 	  break;
	  }
	}

	public final void think()
	{
	  if(phase == 0)
      {
        if(GameWorld.player.isNear(this) == false)
          return;
      if (Input.isKeyPressed(16384) == true)
        {
          Input.clearInput();
          changeState((short) 8);
          setDelay((short)50);
        }
      }
	}

	public final void seekTarget()
	{
	  if(phase == 1)
	  {
	    if(isInRange() ==true)
        changeState((short) 0);
	  }
	}

	public final void activate()
	{
	  ticks++;
	  // Each drop is rolled separately at chance values[19]: item id values[21], consumable
	  // values[20], gold values[22]. Pickup.create grants it at once.
	  if(isInRange() ==true && phase != 1 || phase ==1 && isReady())
	  {
	    if(MathUtil.rollPercent(values[19]) && values[21] >= 0)
        Pickup.create((byte)0,values[21]);
      if(MathUtil.rollPercent(values[19]) && values[20] >= 0)
        Pickup.create((byte)1,values[20]);
      if(MathUtil.rollPercent(values[19]) && values[22] > 0)
        Pickup.create((byte)2,values[22]);
    	if(phase == 0)
      {
	      changeState((short)2);
				clearFlags(128);
			}
    }
	  if(phase == 1 && isInRange() == true)
	  {
			clearFlags(128);
    	setFlags(256);
	    clearFlags(8);
	    clearFlags(16);
	    // values[24] of 0 means no delay, otherwise 50.
	    if(values[24] ==0)
	     setDelay((short) 0);
  	  else
      setDelay((short) 50);
			clearFlags(128);
	  }
  }

	public final boolean attackUnit(Actor a)
	{
		// Refused for values[3] of 2 or 8, and in phase 0.
		if(values[3] == 2)
		  return false;
    if(phase ==0)
      return false;
    if(values[3] == 8)
      return false;
      changeState((short)8);
		  setFlags(128);
		return true;
	}

	public final Actor getTarget()
	{
	  return GameWorld.player;
	}
}
