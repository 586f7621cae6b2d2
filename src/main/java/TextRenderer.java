/*
 * Draws interface text in three ways: word-wrapped blocks, a scrolling marquee, and a line that
 * scrolls under a clip that shrinks as it moves. Each draw saves the Graphics clip into one static
 * slot, narrows it, draws, then restores it, so these calls can't nest. An outline is drawn as
 * four copies offset one pixel left, right, down and up in the outline colour before the main
 * text, and a negative outline skips them. drawMarquee and drawClipped share offset, savedOffset
 * and lastText: passing a new string resets the scroll, so alternating two strings restarts it on
 * every call.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

  /**
   * One save slot, overwritten by each saveClip.
   */
  private static int         clipX;
  private static int         clipY;
  private static int         clipW;
  private static int         clipH;

  private static short             savedOffset = 0;
  private static short             offset      = 0;
  private static String      lastText    = "";

  private static void saveClip(Graphics g)
  {
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
  }

  private static void restoreClip(Graphics g)
  {
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Splits str at '&' or where the width would pass w, draws each line and returns the height
   * used. Trace with w=30 and 10-pixel characters, "abcd": widths 10, 20, 30, then 40 overflows at
   * 'd', which gives the line "abc", and 'd' becomes the last line.
   */
  public static int drawWrapped(Graphics g,String str,int size,int x,int y,int w,int h,int alignment, int color, int outline)
  {
    String lineStr = null;
    int stringWidth =0;
    int dx = x;
    int dy = y;
    int stringHeight = 0;
    int length = 0;
    int start  = 0;

    for(int i = 0;i <str.length();i++)
    {
      stringWidth += g.getFont().charWidth(str.charAt(i));
      // '&' forces a break and is left out of both lines.
      if(str.charAt(i) =='&')
      {
        lineStr = str.substring(start,i);
        start = i+1;
        stringWidth =0;
      }
      else
      if(stringWidth > w)
      {
        // Step back so the overflowing character opens the next line; the loop's i++ revisits it
        // with the width reset. A character wider than w on its own takes a line of its own.
        if(i > start) i--;
        lineStr = str.substring(start,i+1);
        stringWidth = 0;
        start = i+1;
      }
      else
      if(i == str.length()-1)
      {
        lineStr = str.substring(start,i+1);
        stringWidth =0;
      }
      if(lineStr != null)
      {
          saveClip(g);
          g.setClip(x,y,w,h);
          // Only HCENTER|TOP and LEFT|TOP draw anything; any other alignment draws nothing but
          // still moves dy down.
          switch(alignment)
          {
          default:
            break;
          case Graphics.HCENTER | Graphics.TOP:
            // The HCENTER anchor is the middle of the box, and every line is drawn size pixels
            // below dy.
            dx = x + (w >>1);
            if(outline >= 0)
            {
              g.setColor(outline);
              g.drawString(lineStr,dx+1,dy+size,alignment);
              g.drawString(lineStr,dx-1,dy+size,alignment);
              g.drawString(lineStr,dx,dy+1+size,alignment);
              g.drawString(lineStr,dx,dy-1+size,alignment);
            }
            g.setColor(color);
            g.drawString(lineStr,dx,dy+size,alignment);
            break;
          case Graphics.LEFT | Graphics.TOP:
            if(outline >= 0)
            {
              g.setColor(outline);
              g.drawString(lineStr,dx+1,dy+size,alignment);
              g.drawString(lineStr,dx-1,dy+size,alignment);
              g.drawString(lineStr,dx,dy+1+size,alignment);
              g.drawString(lineStr,dx,dy-1+size,alignment);
            }
            g.setColor(color);
            g.drawString(lineStr,dx,dy+size,alignment);
            break;
          }
          // Each line adds the font height plus one. With height 12 and three lines the result is
          // 39; if no line is drawn stringHeight stays 0 and the result is -y.
          stringHeight = dy += ( g.getFont().getHeight() + 1);
          lineStr = null;
          restoreClip(g);
      }
    }
    return (stringHeight-y);
  }

  public final static void drawMarquee(Graphics g, String s, Rect r,
      int color, int outline, int enable)
  {
    if (s == null || s == "")
      return;
    if (enable == 1)
    {
      // A different string restarts the scroll at 0; the same string resumes from savedOffset.
      if (!(lastText.equals(s)))
      {
        offset = 0;
        lastText = s;
      }
      else
        offset = savedOffset;
    }
    else
      offset = 0;

    saveClip(g);
    // The clip stops 3 pixels short of the right edge.
    g.setClip(r.x, r.y, (r.width - 3), r.height);
    if (outline >= 0)
    {
      g.setColor(outline);
      g.drawString(s, (r.x - offset) + 1, r.y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset) - 1, r.y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset), (r.y + 1), Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset), (r.y - 1), Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(color);
    g.drawString(s, (r.x - offset), r.y, Graphics.LEFT | Graphics.TOP);
    if (enable == 1)
    {
      // Scrolls 5 pixels per call; after passing the string width it jumps to -r.width, so the
      // text comes back in from the right edge.
      offset += 5;
      if (offset > g.getFont().stringWidth(s))
        offset = (short) -r.width;

      // Text narrower than the clipped width never scrolls.
      if( g.getFont().stringWidth(s) < (r.width -3))
         offset = 0;
      savedOffset = offset;
    }
    restoreClip(g);
  }

  public final static void drawClipped(Graphics g, String s, Rect r, int color,
      int outline, int enable)
  {
    if (s == null || s == "")
      return;
    if (enable == 1)
    {
      if (!(lastText.equals(s)))
      {
        offset = 0;
        lastText = s;
      }
      else
        offset = savedOffset;
    }
    else
      offset = 0;

    saveClip(g);
    // The baseline position is used as the line height for the clip.
    int stringWidth = g.getFont().stringWidth(s);
    int stringHeight = g.getFont().getBaselinePosition();
    // Clip ends exactly where the shifted text ends, and the text is drawn one pixel higher. The
    // outline is drawn inside the same clip.
    g.setClip(r.x, r.y-4, stringWidth - offset, stringHeight+4);
    if (outline >= 0)
    {
      g.setColor(outline);
      g.drawString(s, (r.x - offset) + 1, r.y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset) - 1, r.y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset), (r.y + 1), Graphics.LEFT | Graphics.TOP);
      g.drawString(s, (r.x - offset), (r.y - 1), Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(color);
    g.drawString(s, (r.x - offset), r.y - 1, Graphics.LEFT | Graphics.TOP);
    if (enable == 1)
    {
      // Moves 2 pixels per call and wraps to 0 once past the string width, when the clip is at its
      // narrowest.
      offset += 2;
      if (offset > stringWidth)
        offset = 0;
      savedOffset = offset;
    }
    restoreClip(g);
  }
}
