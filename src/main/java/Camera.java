/*
 * Keeps one shared 240 by 320 view position and moves it on each call, either along a scripted
 * straight line or toward a followed actor, clamped first to the active bounds and then to the
 * map. Camera instances are zones. When the followed actor stands inside one and no zone is
 * active, attachTarget makes that zone's edges plus padding the bounds through follow. revalidate
 * or onComplete hand back the default rectangle when the actor leaves or the zone ends. initBounds
 * must run first because it allocates the rectangles, and follow must run before a followed scroll
 * because only follow assigns bounds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera extends Actor
{
  /** The camera zone whose bounds are in use */
  private static Camera focus;
  /** The actor being followed */
  private static Actor target;
  
  /**
   * Per-edge switches filled by loadParams, indexed 0 left, 1 right, 2 top, 3 bottom; a 1 takes
   * that edge from the zone, anything else takes it from the default rectangle.
   */
  private byte[] flags;

  public final void save(DataOutputStream dos) throws IOException{
    // A zone in state 1, the state attachTarget sets, is written as state 0, and the live state is
    // restored after super.save, so saved data never holds the attached state.
    short state = this.values[3];
    if(this.values[3] == 1){
      this.values[3] = 0;
    }
    
    super.save(dos);
    this.values[3] = state;
  }
  
  public final void load(DataInputStream dis) throws IOException{
    super.load(dis);
  }
  
  private static short cameraX;
  private static short cameraY;
  private static short viewWidth;
  private static short viewHeight;
  
  /**
   * Default bounds, used whenever no zone is focused; viewRectOut is the visible rectangle,
   * rebuilt by every setCamera.
   */
  private static short viewRect[];
  public static short viewRectOut[];


  /**
   * Places the view at 0,0 and clears the focus; viewRect stays all zeros until resetViewRect
   * fills it.
   */
  public static void initBounds(final short x, final short y, final short width, final short height) {
    Camera.cameraX = (Camera.cameraY = 0);
    Camera.viewWidth = (short)240;
    Camera.viewHeight = (short)320;
    Camera.viewRectOut = new short[4];
    Camera.viewRectOut[0] = Camera.cameraX;
    Camera.viewRectOut[1] = Camera.cameraY;
    Camera.viewRectOut[2] = (short)(Camera.cameraX + Camera.viewWidth);
    Camera.viewRectOut[3] = (short)(Camera.cameraY + Camera.viewHeight);
    Camera.viewRect = new short[4];
    Camera.focus = null;
  }
  
  /** Resets the default bounds rectangle */
  public static void resetViewRect(
      int x,
      int y,
      int w,
      int h)
  {
    // The default rectangle always starts at 0,0 and spans w by h.
    Camera.viewRect[0] = 0;
    Camera.viewRect[1] = 0;
    Camera.viewRect[2] = (short)w;
    Camera.viewRect[3] = (short)h;
  }
  
  /** Focuses on a camera object */
  public static void follow(
      Camera c,
      final boolean snap)
  {
    short[] r;
    byte[] flags;
    Camera.focus = c;
    
    if(Camera.focus == null){
      r = Camera.viewRect;
      flags = new byte[] {1,1,1,1};
    }
    else{
      r= c.getBounds();
      flags = c.flags;
    }

    // order is left top right bottom
    short left = flags[0] == (byte)1 ? r[0] : Camera.viewRect[0];
    // Top reads flags[2] and right reads flags[1], matching loadParams, which copies values[15]
    // into flags[2] and values[18] into flags[1].
    short top = flags[2] == (byte)1 ? r[1] : Camera.viewRect[1];
    short right = flags[1] == (byte)1 ? r[2] : Camera.viewRect[2];
    short bottom = flags[3] == (byte)1 ? r[3] : Camera.viewRect[3];
    
    if(Camera.focus != null){
      // Padding widens the zone on each side: edges 100 and 400 with stats[35] = 20 give 80 and
      // 420.
      left -= c.stats[35];
      top -= c.stats[36];
      right += c.stats[35];
      bottom += c.stats[36];
    }
    
    // The padding is applied to local copies, so the array returned by the zone's getBounds is not
    // altered.
    Camera.bounds = new short[] {left, top, right, bottom};
    if(snap){
      scrollToTarget(true);
    }
  }
  
  /**
   * Per-call step in pixels when following; each finished scripted move overwrites it with that
   * move's speed.
   */
  private static int scrollSpeed = 10;
  private static short targetX = -1;
  private static short targetY = -1;
  private static boolean following;
  private static short lastTargetX = -1;
  private static short lastTargetY = -1;
  private static short moveSpeed = 0;
  private static Actor moveTarget = null;
  
  public static void startMoveTo(final Actor actor, final short targetX, final short targetY, final short moveSpeed) {
    Camera.following = true;
    Camera.moveTarget = actor;
    // Subtracting half the view makes the given point the centre, so targetX 500 gives a camera x
    // of 380.
    Camera.targetX = (short)(targetX - 120);
    Camera.targetY = (short)(targetY - 160);
    Camera.lastTargetX = -1;
    Camera.lastTargetY = -1;
    Camera.moveSpeed = moveSpeed;
  }
  
  public static boolean scrollToTarget(boolean instant)
  {
    int newX = cameraX;
    int newY = cameraY;
    // A scripted move takes priority over following; with neither active there is nothing to do,
    // and the call reports done.
    if((Camera.target == null) || Camera.following)
    {
      if(Camera.following == false)
      {
        return true;
      }
      int facing;
      int nX;
      int nY;
      boolean b = false;
      newX = (int)cameraX;
      newY = (int)cameraY;
      // An unchanged position since the last step means the move cannot progress, for example when
      // setCamera clamps it at a map edge, so the move ends instead of repeating.
      if(newX == Camera.lastTargetX &&
         newY == Camera.lastTargetY)
      {
        b = true;
      }
      else if(MathUtil.distance(Camera.targetX - newX, Camera.targetY - newY) < (int)Camera.moveSpeed)
      {
        b = true;
        
        // snap to the destination
        newX = (int)Camera.targetX;
        newY = (int)Camera.targetY;
      }
      else
      {
        // remember the last position
        Camera.lastTargetX = (short)newX;
        Camera.lastTargetY = (short)newY;
        
        // y is negated going into angleTo and again coming out of offsetY, because the angles
        // treat y as pointing up while screen y grows downward.
        facing = MathUtil.angleTo(Camera.targetX - newX, -(Camera.targetY - newY));
        nX = MathUtil.offsetX((int)Camera.moveSpeed, facing);
        nY = -MathUtil.offsetY((int)Camera.moveSpeed, facing);
        newX += nX;
        newY += nY;
      }
      setCamera((short)newX, (short)newY);
      
      // when we have reached our desired position
      if(b)
      {
        // release the actor that requested the move
        Camera.moveTarget.paused = false;
        Camera.targetX = -1;
        Camera.targetY = -1;
        // scrollSpeed takes the static moveSpeed before that field is zeroed, so later following
        // scrolls at the scripted rate.
        Camera.scrollSpeed = (int)moveSpeed;
        Camera.moveSpeed = 0;
        Camera.moveTarget = null;
        Camera.following = false;
      }
      
      return b;
    }
    int camX = Camera.cameraX;
    int camY = Camera.cameraY;
    short targetX = 0;
    short targetY = 0;
    if(Camera.target != null)
    {
      targetX = Camera.target.values[8];
      targetY = Camera.target.values[9];
    }
    if(Camera.target != null)
    {
      switch(Camera.target.values[15])
      {
        case 0:
        case 1:
          // For a 240 view, 240 / 10 * 5 = 120, the same as half. Other values[15] values keep the
          // current position.
          newX = targetX - Camera.viewWidth / 10 * 5;
          newY = targetY - Camera.viewHeight / 2;
          break;
        case 2:
        case 3:
          newY = targetY - Camera.viewHeight / 10 * 5;
          newX = targetX - Camera.viewWidth / 2;
          break;
      }
    }
    final short boundsX = Camera.bounds[0];
    final short boundsY = Camera.bounds[1];
    final int boundsWidth = Camera.bounds[2] - Camera.bounds[0];
    final int boundsHeight = Camera.bounds[3] - Camera.bounds[1];
    // When the bounds are no wider than the view, the view is centred on them: bounds from 100 to
    // 300 give 100 + 100 - 120 = 80.
    if(boundsWidth <= Camera.viewWidth)
    {
      newX = boundsX + boundsWidth / 2 - Camera.viewWidth / 2;
    }
    else if(newX < boundsX)
    {
      newX = boundsX;
    }
    else if(newX + Camera.viewWidth > boundsX + boundsWidth)
    {
      newX = boundsX + boundsWidth - Camera.viewWidth;
    }
    if(boundsHeight <= Camera.viewHeight)
    {
      newY = boundsY + boundsHeight / 2 - Camera.viewHeight / 2;
    }
    else if(newY < boundsY)
    {
      newY = boundsY;
    }
    else if(newY + Camera.viewHeight > boundsY + boundsHeight)
    {
      newY = boundsY + boundsHeight - Camera.viewHeight;
    }
    if(!instant)
    {
      // Each non-instant call moves at most scrollSpeed per axis and stops at the goal without
      // overshooting: from 0 toward 25 at speed 10, the goal is reached on the third call.
      if(camX > newX)
      {
        if((camX -= Camera.scrollSpeed) < newX)
        {
          camX = newX;
        }
      }
      else if(camX < newX)
      {
        if((camX += Camera.scrollSpeed) > newX)
        {
          camX = newX;
        }
      }
      if(camY > newY)
      {
        if((camY -= Camera.scrollSpeed) < newY)
        {
          camY = newY;
        }
      }
      else if(camY < newY)
      {
        if((camY += Camera.scrollSpeed) > newY)
        {
          camY = newY;
        }
      }
    }
    else
    {
      camX = newX;
      camY = newY;
    }
    setCamera((short)camX, (short)camY);
    
    // The stepped position is compared with the goal, not with the map-clamped one, so the goal
    // counts as reached even if setCamera pulled the view back inside the map.
    return camX == newX && camY == newY;
  }
  
  public static void setCamera(final short x, final short y) {
    Camera.cameraX = x;
    Camera.cameraY = y;
    if(Camera.cameraX < 0)
    {
      Camera.cameraX = 0;
    }
    if(Camera.cameraY < 0)
    {
      Camera.cameraY = 0;
    }
    // The upper clamps run after the lower ones, so on a map smaller than the view the coordinate
    // ends up negative.
    if(Camera.cameraX > (short)(TileMap.mapWidth() - Camera.viewWidth))
    {
      Camera.cameraX = (short)(TileMap.mapWidth() - Camera.viewWidth);
    }
    if(Camera.cameraY > (short)(TileMap.mapHeight() - Camera.viewHeight))
    {
      Camera.cameraY = (short)(TileMap.mapHeight() - Camera.viewHeight);
    }
    // viewRectOut is updated in place, so arrays returned earlier by getViewRect stay current.
    viewRectOut[0] = Camera.cameraX;
    viewRectOut[1] = Camera.cameraY;
    viewRectOut[2] = (short)(Camera.cameraX + Camera.viewWidth);
    viewRectOut[3] = (short)(Camera.cameraY + Camera.viewHeight);
  }
  
  public static int getCameraX() {
    return Camera.cameraX;
  }
  
  public static int getCameraY() {
    return Camera.cameraY;
  }
  
  public static short[] getViewRect() {
    return Camera.viewRectOut;
  }
  
  private static short[] bounds;
  
  public static boolean setTarget(final Actor t, final boolean snap) {
    if(t != Camera.target){
      Camera.target = t;
    }
    
    // The zone holding the camera is rechecked against the new target and released if the target
    // stands outside it.
    if(focus != null){
      focus.revalidate();
    }
    
    if(snap)
    {
      scrollToTarget(true);
      return true;
    }
    return false;
  }
  
  /**
   * stats[33] names the variable set on entering the zone and stats[34] the one set on leaving.
   * stats[35] and [36] are the padding.
   */
  public final void loadParams(){
    // Only indexes 33 to 36 are filled; a -1 in 33 or 34 means no variable is set.
    this.stats = new int[37];
    this.stats[33] = (short)this.values[19];
    this.stats[34] = (short)this.values[20];
    this.stats[35] = (short)this.values[21];
    this.stats[36] = (short)this.values[22];
    this.flags = new byte[4];
    this.flags[0] = (byte)this.values[17];
    this.flags[1] = (byte)this.values[18];
    this.flags[2] = (byte)this.values[15];
    this.flags[3] = (byte)this.values[16];
  }
  
  public final void tick(){
  }
  
  public final void setState(final short n) {
    this.previousState = this.values[3];
    this.values[3] = n;
    this.ticks = 0;
    this.stateChanged = true;
    
    // State 8 restarts the animation at frame 0 and, when the timer is enabled, loads 50 into it.
    if(n == 8)
    {
      this.setFrame((short)0);
      if(this.timerEnabled)
      {
        this.timer = 50;
      }
    }

    this.latestState = n;
    this.latestPreviousState = this.previousState;

  }
  
  public final void attachTarget()
  {
    // if an acceptable target was found, then set the camera to follow
    if(Camera.target != null &&
        Camera.focus == null &&
        this.contains(Camera.target))
    {
      // The zone attaches only while no other zone holds the camera, and without snapping, so the
      // view scrolls into the new bounds over later calls.
      follow(this, false);
      this.setState((short)1);
      
      if(this.stats[33] > -1){
        GameWorld.variables[this.stats[33]] = 1;
      }
    }
  }
  
  public final void revalidate(){
    if(Camera.target != null)
    {  
      final short r[] = this.getBounds();

      // Only the target's position in values[8] and values[9] is tested, against the zone's
      // unpadded bounds.
      if(MathUtil.inRect(target.values[8], target.values[9],
          r[0], r[1], r[2], r[3]) == false){
        this.releaseTarget();
        this.setState((short)0);
      }
    }
  }
  
  public final void onComplete() {
    this.releaseTarget();
    // Release happens unconditionally here, and state 3 then tells a finished zone apart from one
    // the target left, which gets state 0.
    this.setState((short)3);
  }
  
  private void releaseTarget(){
    // drop the focus and return to the default bounds
    follow(null, false);
    
    // The leave variable is set after follow(null), so the bounds are already back to the default
    // rectangle.
    if(this.stats[34] > -1){
      GameWorld.variables[this.stats[34]] = 1;
    }
  }

}
