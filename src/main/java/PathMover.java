/**
 * Waits for the start condition chosen by stats[33], then walks the path in stats[38] one
 * segment at a time. State 11 is waiting, 10 is walking and 0 is idle.
 */
public abstract class PathMover extends Actor
{
  private short delay;
  private boolean finished; 
  private short pathState[];
  
  /**
   * The finished flag is cleared first so the wait does not fire again. pathState slots: 0
   * segment, 1 segment count, 2 repeats left, 3 step, 4 step-table row, 5/6 tile centre, 7/8
   * per-tick velocity, 9 end-of-path flag, 11 segment animation.
   */
  private final void beginSegment()
  {
    this.finished = false;
    
    this.clearFlags(16);
    this.clearFlags(8);
    
    // if there is a path
    if(this.stats[38] >= 0)
    {
      // if there is a path, begin walking
      int d = this.stats[38];
      // The array is allocated once and reused across segments and restarts.
      if(this.pathState == null)
      {
        this.pathState = new short[12];
      }
      
      // start segment 0 at step 1
      this.startSegment(d, 0, 1);
      
      // set the segment repeat count
      this.pathState[2] = (short)PathData.paths[d][this.pathState[0]][1];
      // Clearing the end flag keeps a path that ended before from stopping at once.
      this.pathState[9] = 0;
      this.pathState[10] = this.values[7];
      this.changeState((short)10); 
    }
    else
    {
      // if there is no path, go idle in place
      this.changeState((short)0);
      this.setFlags(24);
    }
  }
 
  /**
   * Checks the start condition once per call. A delay that runs out sets finished, so walking
   * begins on the next call.
   */
  public final void update()
  {
    if(this.finished)
    {
      // if there is a path, begin walking
      this.beginSegment();
      return;
    }

    // While a delay is counting, the condition in stats[33] is not checked.
    if(this.delay > 0)
    {
      // update delay if active
      this.delay--;
      if(this.delay <= 0)
      {
        // set as finished if done with delay
        this.finished = true;
      }
    }
    else
    {
      // Kinds: 0 immediate, 1 trigger actor, 2 on screen, 3 watched actor, 4 timed, 5 variable, 6
      // never. stats[35] names the actor and stats[34] holds a delay or a variable index.
      switch(this.stats[33])
      {
        case 0:
          // start right away
          this.finished = true;
          break;
        case 1:
          {
            Actor trigger = GameWorld.findActor(this.stats[35]);
            
            // trigger-specific movement
            if(trigger != null && GameWorld.typeClasses[trigger.values[0]] == 3)
            {
              // if the trigger activates the movement
              if(trigger.values[3] == 1)
              {
                // start the delay
                if(this.stats[34] > 0)
                {
                  // The delay is a short, so values above 32767 do not fit.
                  this.delay = (short)this.stats[34];
                }
                else
                {
                  // go to the next segment
                  this.finished = true;
                }
              }
            }
          } 
          break;
        case 2:
          {
            short r[] = Camera.getViewRect();
            
            // if the mob overlaps the view
            if(MathUtil.intersects(r, this.getBounds()))
            {
              // mob is now on-screen, so finish
              this.finished = true;
            }
          }
          break;
        case 3:
          {
            Actor trigger;
            
            if((trigger = GameWorld.findActor(this.stats[35])) == null ||
               trigger.activated ||
               trigger.hasFlag(256))
            {            
              // the watched actor is gone or done, so finish
              this.finished = true;
            }
          }
          break;
        // stats[34] counts seconds, so 2 gives 2 * 1000 / 80 = 25 ticks.
        case 4:
          {
            // set the delay in frames of 80 ms
            this.delay = (short)(this.stats[34] * 1000 / 80);
          }
          break;
        case 5:
          // if the variable is set
          if(GameWorld.variables[this.stats[34]] >= 0)
          {
            // start the path
            this.finished = true;
          }
        break;
        case 6:
          // never start on its own
          this.finished = false;
          break;
        default:
          break;
      }
      
      // Starts walking in the same call that met the condition, without waiting a tick.
      if(this.finished)
      {
         // if there is a path, begin walking
        this.beginSegment();
        return;
      }
    }
  }
  
  /**
   * Copies values[16..21] into stats[33..38]. A negative stats[38] means no path.
   */
  public void loadParams()
  {
    this.stats[33] = this.values[16];
    this.stats[34] = this.values[17];
    this.stats[35] = this.values[18];
    this.stats[36] = this.values[19];
    this.stats[37] = this.values[20];
    this.stats[38] = this.values[21];
    
    // set initial state
    this.changeState((short)11);
  }
  
  /**
   * The base class gets the first chance. States 11 and 10 are handled here only when it returns
   * false, and both report true.
   */
  public boolean updateWalk()
  {
    boolean flag;
    
    // let the base class handle the state first
    if((flag = super.updateWalk()) == false)
    {
      switch(this.values[3])
      {
        case 11:
          {
            // waiting for the start condition
            this.update();
            flag = true;
          }
          break;
        case 10:
          {
            if(this.pathState != null)
            {
              // step 1: if the animation has changed, update the mob
              if(this.values[7] != this.pathState[11])
              {
                this.setFrame(this.pathState[11]);
              }
              
              // step 2: move toward the next position
              boolean moved = false;
              
              int dir = 0;
              
              // Each stepOffsets row holds (dx, dy) pairs, so step n is at indices 2n and 2n+1,
              // relative to the tile centre in pathState[5] and [6].
              dir = PathData.stepOffsets[this.pathState[4]][this.pathState[3] << 1];
              int newx = this.pathState[5] + dir;
                
              dir = PathData.stepOffsets[this.pathState[4]][(this.pathState[3] << 1) + 1];
              int newy = this.pathState[6] + dir;
              
              // The target tile is fixed before moving. The step ends when the mover's own tile
              // matches it.
              int targetTileX = newx / TileMap.tileWidth();
              int targetTileY = newy / TileMap.tileHeight();
              
              short oldX = this.values[8];
              short oldY = this.values[9];
                
              // remove from old position
              int cell = TileMap.getCell((byte)1, oldX, oldY);
              TileMap.setCell((byte)1, oldX, oldY, (byte)-1);
                
              // now update the position
              this.values[8] += this.pathState[7];
              this.values[9] += this.pathState[8];
              
              // don't allow movement to a blocked position
              if(TileMap.collisionAt(this.values[8], this.values[9]) != 0)
              {
                // A blocked step leaves the mover in place, and the same velocity is tried again
                // next tick.
                this.values[8] = oldX;
                this.values[9] = oldY;
              }
              
              // restore grid position
              TileMap.setCell((byte)1, this.values[8], this.values[9], (byte)cell);
              
              int tileX = this.values[8] / TileMap.tileWidth();
              int tileY = this.values[9] / TileMap.tileHeight();
              
              // the target tile has been reached
              if(tileX == targetTileX &&
                 tileY == targetTileY)
              {
                moved = true;
              }
 
              if(moved)
              {
                // check if this was the last step of the segment
                if((this.pathState[3] + 1) >= (PathData.stepOffsets[this.pathState[4]].length >> 1))
                {
                  // if there are no more repeats, the segment is done
                  if(this.pathState[2] <= 1)
                  {
                    // if it is the last segment, we are at the end of the path
                    if(this.pathState[0] + 1 >= this.pathState[1])
                    {
                      // finished with the path set
                      this.pathState[9] = 1;
                    }  
                    else
                    {
                      // continue with the next segment
                      this.startSegment(this.stats[38], this.pathState[0] + 1, 1);
                      this.pathState[2] = PathData.paths[this.stats[38]][this.pathState[0]][1];
                    }
                  }
                  else
                  {
                    // run the same segment again
                    this.startSegment(this.stats[38], this.pathState[0], 1);
                    --this.pathState[2];
                  }
                }
                else
                {
                  // if not, then continue with the next step in the current segment
                  this.startSegment(this.stats[38], this.pathState[0], this.pathState[3] + 1);
                } 
              }
              
              // at the end of the path, stop following it
              if(this.pathState[9] == 1)
              {
                // Only an active mover drops its path and goes idle. An inactive one keeps the
                // flag and checks again each tick.
                if(this.isActive())
                {
                  this.stats[38] = -1;
                  
                  this.changeState((short)0);
                  this.setFlags(24); // hittable again, with its health bar, once the walk is over
                  
                }
              }
            }
          }
        flag = true;
          break;
      }
    }
    
    return flag;
  }
  
  /**
   * Snaps the origin to the centre of the current tile: with 16-pixel tiles, x = 37 gives 37 / 16
   * * 16 + 8 = 40. The velocity has length stats[2] toward the target tile centre, and y is
   * negated because angleTo takes y pointing up.
   */
  private void startSegment(int d, int seg, int step)
  {
    this.pathState[1] = (short)PathData.paths[d].length;
    
    this.pathState[0] = (short)seg;
    this.pathState[4] = (short)PathData.paths[d][this.pathState[0]][0];
    this.pathState[3] = (short)step;
    this.pathState[5] = (short)(this.values[8] / TileMap.tileWidth() * TileMap.tileWidth() + TileMap.tileWidth() / 2);
    this.pathState[6] = (short)(this.values[9] / TileMap.tileHeight() * TileMap.tileHeight() + TileMap.tileHeight() / 2);

    int dir = 0;
    dir = PathData.stepOffsets[this.pathState[4]][this.pathState[3] << 1];
    int newx = this.pathState[5] + dir;
    dir = PathData.stepOffsets[this.pathState[4]][(this.pathState[3] << 1) + 1];
    int newy = this.pathState[6] + dir;
    
    // face toward the next position
    short direction;
    if((direction = this.directionTo(newx, newy)) != this.values[15])
    {
      this.setDirection(direction);
    }
    
    // center of the target tile
    int tx = newx / TileMap.tileWidth() * TileMap.tileWidth() + TileMap.tileWidth() / 2;
    int ty = newy / TileMap.tileHeight() * TileMap.tileHeight() + TileMap.tileHeight() / 2;
    

    int angle = MathUtil.angleTo((tx - this.values[8]), -(ty - this.values[9]));
    this.pathState[7] = (short)MathUtil.offsetX(this.stats[2], angle);
    this.pathState[8] = (short)-MathUtil.offsetY(this.stats[2], angle);
    // Reads stats[38], which equals d in every call shown.
    this.pathState[11] = PathData.paths[this.stats[38]][this.pathState[0]][2];
  }
 
  /**
   * Runs its body only once per actor. activated is set before the loop so a listener's update
   * already sees it, and kind-3 movers watching this values[1] are woken on the same tick.
   */
  public void activate()
  {
    if(this.isActive() && activated == false)
    {
      // flag this mob as activated
      this.activated = true;
      
      for(int i = 0; i < GameWorld.actors.length; i++)
      {
        if(GameWorld.actors[i] != null && GameWorld.actors[i] instanceof PathMover)
        {
          PathMover m = (PathMover)GameWorld.actors[i];
          
          // if we are an activated path listener
          if(m.stats[33] == 3 &&
             m.stats[35] == this.values[1])
          {
            // activate position
            m.update();
          }
        }
      }
      
      // refresh the cursor, if there is one
      if(Cursor.instance != null)
      {
        Cursor.instance.refresh();
      }
    }
    
    // The base activate runs on every call, repeated ones included.
    super.activate();
  }
}
