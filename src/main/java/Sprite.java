/*
 * Runs a fixed pool of 40 projectile or effect sprites, each tied to an owning actor. create
 * claims a free pool slot and sets its flags, frames, position and velocity; updateAll, run once
 * per tick, advances each live sprite's animation, tests its hit box against the player and
 * actors, and moves it. paintSprite draws one sprite by index, and addAll queues every live sprite
 * with GameWorld by index and position. A sprite ends in two stages: advance switches it to its
 * end frame and marks it as ending, and release frees the slot once the animation counters reach
 * zero. The static count points at the next slot create will use, and create and release keep it
 * up to date.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	/**
	 * Layout: 0 pool index (or -1 when free), 1 ending mark, 2 behaviour flags, 3 animation, 4
	 * frame, 5 end frame, 6-7 position, 8 speed, 9 acceleration, 10-11 per-tick velocity, 12-13
	 * per-tick change in velocity, 14-15 direction, 16 hit flags.
	 */
	public int[]					attrs           = new int[16+2];
	/**
	 * Two counters written by the animation's update; index 0 is passed to drawFrame and
	 * getHitBox, and both being zero counts as stopped.
	 */
	private short					velocity[]      = new short[2];

	public Actor owner;
	public static Sprite[]  pool            = new Sprite[40];
	/**
	 * Index of the slot create takes next; 40 means the pool is full.
	 */
	private static int      count           = 0;
	private static int             activeCount     = 0;

	static
	{
		for (int i = 0; i < 40; ++i)
		{
			pool[i] = new Sprite();
			pool[i].attrs[0] = -1;
		}
	}

	/**
	 * Frees every slot and clears owners, so create starts again at slot 0.
	 */
	public static void reset()
	{
		count = 0;
		activeCount = 0;

		for (int i = 0; i < 40; ++i)
		{
			pool[i].attrs[0] = -1;
			pool[i].owner = null;
		}
	}

	public static Sprite create(String name, int flags,int anim,int frame,int tickDelay,int x,int y,int attackPoints,int magicPoints,int direction,int power,int hitFlags,Actor owner, boolean musicSprite)
	{
		// Only directions 0 to 359 are accepted.
		if(direction <0 || direction >=360)
		  return null;
		Sprite result;

		if ( count == 40)
			return null;
		// Flag 2 refuses creation where layer 1 of the tile map has a cell above -1 at x, y.
		if (( flags & 2 ) == 2 && TileMap.getCell((byte)1, x, y) > -1)
			return null;
		( result = pool[count] ).attrs[0] = count;
		result.attrs[1] = 0;
		result.attrs[2] = flags;
		result.attrs[3] = anim;
		result.attrs[4] = frame;
		result.attrs[5] = tickDelay;
		result.attrs[14] = 0; //direction
    result.attrs[15] = direction;
		result.attrs[6] = x;
		result.attrs[7] = y;
		// Speed 13 and acceleration 0: the velocity comes from offsetX/offsetY(13, direction) and
		// its per-tick change from offsetX/offsetY(0, 0).
		result.attrs[8] = 13;
		result.attrs[9] = 0;
		result.attrs[12] =  MathUtil.offsetX((int)result.attrs[9],0);
		result.attrs[13] =  MathUtil.offsetY((int)result.attrs[9],0);
		result.attrs[10] =  MathUtil.offsetX((int)result.attrs[8],direction);
		result.attrs[11] =  MathUtil.offsetY((int)result.attrs[8],direction);
		result.attrs[16] = hitFlags;
		result.owner = owner;
		// Scans forward for the next free slot. Trace: with slot 1 taken and slot 2 free, a create
		// at slot 0 leaves count at 2. If every later slot is taken, count reaches 40 and create
		// returns null until release lowers it.
		for(int i =++count;i<40;i++)
		{
		  if(pool[i].attrs[0] <0)
		  {
		    count = i;
		    break;
		  }
		  count++;
		}
		++activeCount;
		return result;
	}

	private void advance()
	{
		// An end frame of -1 frees the sprite at once; otherwise it shows the end frame, resets
		// the counters and marks itself as ending.
		if (attrs[5] == -1)
		{
			release();
			return;
		}
		else
		{
			attrs[4] = attrs[5];
			velocity[0] = 0;
			velocity[1] = 0;
			attrs[1] = 1;
		}
	}

	private void release()
	{
		// Lowering count lets the freed slot be reused before any later one.
		if(attrs[0] < count)
		  count = attrs[0];
		attrs[0] = -1;
		owner = null;
		--activeCount;
	}

	private boolean isStopped()
	{
		if ( velocity[0] == 0 && velocity[1] == 0)
			return true;
		return false;
	}

	public static void paintSprite(Graphics g,int index)
	{
    if(index < 0 || index >= Sprite.pool.length)
      return;
    // Outside GameWorld.state 4 the whole pool is reset instead of drawn.
    if(GameWorld.state != 4)
	  {
	    Sprite.reset();
	    return;
	  }
		Sprite s;
		Animation ani;
		s = pool[index];
		// Screen position is world position minus the camera; flag 32 is passed as the last
		// argument to drawFrame.
		int drawX = s.attrs[6] - Camera.getCameraX();
		int drawY = s.attrs[7] - Camera.getCameraY();
		ani = GameWorld.animations[s.attrs[3]];
		ani.drawFrame(g,
				(int)s.attrs[4],
				s.velocity[0],
				drawX,
				drawY,
				( s.attrs[2] & 32 ) == 32);
	}

	public static void addAll()
	{
	  // Only live slots (attrs[0] of 0 or more) are queued.
	  for(int i = 0;i < pool.length;i++)
	    if(pool[i].attrs[0] >=0)
	      GameWorld.queue((short)i, (byte)2, (short)(pool[i].attrs[6]),(short)(pool[i].attrs[7]), (short)50);
	}

	public static void updateAll()
	{
		Sprite s;
		Actor actor;
		short[] box=null;

		// Slots are walked from 39 down to 0.
		for (int i = 39; i > -1; --i)
		{
			boolean remove = false;
			if ( pool[i].attrs[0] >= 0)
			{
				s = pool[i];
				GameWorld.animations[s.attrs[3]].update((short)s.attrs[4], s.velocity);
				// An ending sprite skips hit tests and movement; it is freed once its animation
				// leaves both counters at zero.
				if ( s.attrs[1] == 1)
				{
					if (s.isStopped() == true)
					{
						s.release();
					}
					continue;
				}
				boolean canHit =true;
				// An all-zero hit box turns off every hit test for this tick, but the box is still
				// passed through translate with the sprite position.
				if (
						( box = GameWorld.animations[s.attrs[3]].getHitBox((byte)2, (int)s.attrs[4], s.velocity[0]) )[0] == 0 &&
						box[1] == 0 &&
						box[3] == 0 &&
						box[2] == 0 )
					canHit =false;
				MathUtil.translate(box, (int)s.attrs[6], (int)s.attrs[7]);

				// Flag 4 hits the player and actors whose stats[24] is non-zero. Without flag 64
				// a successful hit ends the sprite. With it the sprite pierces and ends only when
				// its counters stop.
				if ( ( s.attrs[2] & 4 ) == 4 && canHit)
				{
					if (( s.attrs[2] & 1024 ) != 1024)
					  if(MathUtil.intersects(box, GameWorld.player.getBounds()))
              if(GameWorld.player.tryActivate(s) && ( s.attrs[2] & 64 ) != 64) remove = true;

					if(MathUtil.intersects(box, GameWorld.player.getBounds()))
					  if(GameWorld.player.tryActivate(s))
              if(( s.attrs[2] & 64 ) != 64)
              remove = true;
					// Walks activeIds from activeCount-1 down to 0.
					for (int j = GameWorld.activeCount; --j > -1;)
					{
					  if(( actor = GameWorld.actors[GameWorld.activeIds[j]] ) ==null
							|| actor.stats[24] == 0)
							  continue;
						if(MathUtil.intersects(box, actor.getBounds()))
						  if(actor.tryActivate(s))
                if(( s.attrs[2] & 64 ) != 64)
                remove = true;
					}
				}
				if (( s.attrs[2] & 8 ) == 8 ||
					( s.attrs[2] & 16 ) == 16 )
				{
					// Flag 1024 skips actors with stats[23] of 2. Without it, GameWorld.ignoreFriends or
					// stats[24] of 1 skips an actor, and an actor that is hit gets stats[23] set
					// to 1.
					if (( s.attrs[2] & 1024 ) == 1024)
					{
						// This loop over actorIds checks only for null. Its break leaves this loop
						// alone, so the activeIds loop below still runs after a hit.
						for (int j = GameWorld.actorCountAll; --j > -1;)
						{
						  if(( actor = GameWorld.actors[GameWorld.actorIds[j]] ) ==null)
                  continue;
            if(MathUtil.intersects(box, actor.getBounds()))
            if(actor.tryActivate(s))
              if(( s.attrs[2] & 64 ) != 64)
              {
                remove = true;
                break;
              }
            }
						for (int j = GameWorld.activeCount; --j > -1;)
						{
						  if(( actor = GameWorld.actors[GameWorld.activeIds[j]] ) ==null
							|| actor.stats[23] == 2)
							  continue;
							if(MathUtil.intersects(box, actor.getBounds()))
							  if(actor.tryActivate(s))
                  if(( s.attrs[2] & 64 ) != 64)
                  {
                    remove = true;
                    break;
                  }
						}
					}
					else
					{
						for (int j = GameWorld.actorCountAll; --j > -1;)
						{
						  if(( actor = GameWorld.actors[GameWorld.actorIds[j]] ) ==null)
                  continue;
						  if(MathUtil.intersects(box, actor.getBounds()))
						    if(actor.tryActivate(s))
                  if(( s.attrs[2] & 64 ) != 64)
                  {
                    remove = true;
                    break;
                  }
            }
						for (int j = GameWorld.activeCount; --j > -1;)
						{
						  if(( actor = GameWorld.actors[GameWorld.activeIds[j]] ) ==null)
                  continue;
              if(GameWorld.ignoreFriends)
                continue;
              if(actor.stats[24] == 1)
                continue;
							if(MathUtil.intersects(box, actor.getBounds()))
							  if(actor.tryActivate(s))
								{
                  actor.stats[23]  = 1;
        					if(( s.attrs[2] & 64 ) != 64)
        					{
          					remove = true;
          					break;
                  }
                }
						}
					}
				}
        // A piercing sprite ends when its animation counters stop.
        if(( s.attrs[2] & 64 ) == 64 && s.isStopped())
          remove = true;
				if(remove ==true)
					s.advance();
				else
				{
				  // Flag 256 re-aims at the player every tick and rebuilds the velocity from speed
				  // and acceleration, so any built-up acceleration starts over.
				  if(( s.attrs[2] & 256 ) == 256)
        	{
          	int direction = MathUtil.angleTo(GameWorld.player.values[8] -s.attrs[6],
				GameWorld.player.values[9] - s.attrs[7] );
          	s.attrs[15] = direction;
          	s.attrs[14] = direction;
						s.attrs[12] =  MathUtil.offsetX(s.attrs[9],direction);
						s.attrs[13] =  MathUtil.offsetY(s.attrs[9],direction);
						s.attrs[10] =  MathUtil.offsetX(s.attrs[8],direction);
						s.attrs[11] =  MathUtil.offsetY(s.attrs[8],direction);
        	}
        	int nextX = (int)s.attrs[6];
				  int nextY = (int)s.attrs[7];
          // The next position uses the current velocity, and only then does the velocity gain
          // attrs[12] and attrs[13]; with acceleration 0 it stays constant.
          nextX += (int)s.attrs[10];
          nextY += (int)s.attrs[11];
          s.attrs[10] +=(int) s.attrs[12];
          s.attrs[11] += (int)s.attrs[13];
          // The sprite ends if the next position leaves the camera's outer view rectangle or the
          // map. Flag 1 moves it regardless of collision, flag 2 moves it only where collisionAt
          // is 0, and a sprite with neither flag ends instead of moving.
          if (MathUtil.inRect(nextX, nextY, Camera.viewRectOut[0], Camera.viewRectOut[1], Camera.viewRectOut[2] - 1, Camera.viewRectOut[3] - 1) == false
								  || MathUtil.inRect(
										  nextX,
										  nextY,
										  0,
										  0,
										  TileMap.mapWidth() - 1,
										  TileMap.mapHeight() - 1 ) == false)
								  s.advance();
				   else
				   if(( s.attrs[2] & 1 ) == 1 ||
                (( s.attrs[2] & 2 ) == 2 && TileMap.collisionAt(nextX, nextY) == 0))
            {
                s.attrs[6] = nextX;
                s.attrs[7] = nextY;
            }
            else
              s.advance();
				}
			}
		}
	}
}
