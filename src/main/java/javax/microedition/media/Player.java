/*
 * A handle whose start and stop pass itself to X.m_sys, which works on the object kept in
 * m_object.
 */
package javax.microedition.media;

import x.X;

public class Player
{
   /**
    * The platform's own player object.
    */
   public Object m_object;

   /**
    * The platform view calls the listeners itself, so there is no list to remove from.
    */
   public void removePlayerListener(PlayerListener listener)
   {
   }

   public void start()
   {
      X.m_sys.xAudioStart(this);
   }

   public void stop()
   {
      X.m_sys.xAudioStop(this);
   }
}
