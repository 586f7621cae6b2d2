/**
 * phase comes from stats[23]. Phase 1 waits until in range; phase 0 responds to the player nearby.
 */
public final class Monster extends Actor
{
	/**
	 * Rows are indexed by stats[3], columns by stats[15]; an empty row throws if selected.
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
	  params = new int[33];
	 phase = stats[23];
	  params[28] = 1;
	}

	public final void chooseFrame()
	{
	  switch(phase)
	  {
	  case 1:
	 	  super.setSpeed(guardTable[stats[3]][stats[15]]);
      break;
    case 0:
      super.setSpeed(attackTable[stats[3]][stats[15]]);
	 	  break;
	  }
	}

	public final void think()
	{
	  if(phase == 0)
      {
        if(isNear(Game.player) == false)
          return;
      if (Input.isPressed(16384) == true)
        {
          Input.consume();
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
	  // Each drop is rolled separately at chance stats[19]: item id stats[21], consumable
	  // stats[20], gold stats[22]. Pickup.create grants it at once.
	  if(isInRange() ==true && phase != 1 || phase ==1 && isReady())
	  {
	    if(MathUtil.chance(stats[19]) && stats[21] >= 0)
        Pickup.create((byte)0,stats[21]);
      if(MathUtil.chance(stats[19]) && stats[20] >= 0)
        Pickup.create((byte)1,stats[20]);
      if(MathUtil.chance(stats[19]) && stats[22] > 0)
        Pickup.create((byte)2,stats[22]);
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
	    // stats[24] of 0 means no delay, otherwise 50.
	    if(stats[24] ==0)
	     setDelay((short) 0);
  	  else
      setDelay((short) 50);
			clearFlags(128);
	  }
  }

	public final boolean attackUnit(Actor a)
	{
		// Refused for stats[3] of 2 or 8, and in phase 0.
		if(stats[3] == 2)
		  return false;
    if(phase ==0)
      return false;
    if(stats[3] == 8)
      return false;
      changeState((short)8);
		  setFlags(128);
		return true;
	}

	public final Actor getTarget()
	{
	  return Game.player;
	}
}
