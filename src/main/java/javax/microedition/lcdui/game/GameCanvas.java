/*
 * Gives each canvas one Graphics, made in the constructor and returned by every getGraphics; the
 * key-event flag is ignored.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
   Graphics m_graphics;

   /**
    * Frames are shown by Graphics3D.releaseTarget, so there is nothing to flush.
    */
   public void flushGraphics()
   {
   }

   protected Graphics getGraphics()
   {
      return m_graphics;
   }

   protected GameCanvas(boolean suppressKeyEvents)
   {
      m_graphics=new Graphics();
   }
}
