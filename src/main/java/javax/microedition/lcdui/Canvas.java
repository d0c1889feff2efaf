/*
 * A minimal canvas whose size the platform view writes into public fields; getWidth and getHeight
 * only read them, and the notification hooks do nothing unless a subclass overrides them.
 */
package javax.microedition.lcdui;

public abstract class Canvas
{
   /**
    * Kept for game code to compare against; as getGameAction always returns 0, none of them ever
    * matches.
    */
   public static final int UP=1;
   public static final int DOWN=6;
   public static final int LEFT=2;
   public static final int RIGHT=5;
   public static final int FIRE=8;

   /**
    * Set by the platform view when its surface changes, in canvas units.
    */
   public int m_width,m_height;

   /**
    * The platform view maps its keys itself, so no key code has a game action here.
    */
   public int getGameAction(int keyCode)
   {
      return 0;
   }

   public int getHeight()
   {
      return m_height;
   }

   public int getWidth()
   {
      return m_width;
   }

   public void setFullScreenMode(boolean mode)
   {
   }

   /**
    * Called when the canvas becomes current.
    */
   protected void showNotify()
   {
   }

   protected void sizeChanged(int w,int h)
   {
   }
}
