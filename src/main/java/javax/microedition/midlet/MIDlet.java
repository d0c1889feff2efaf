/*
 * Lifecycle methods are left to the subclass; platformRequest hands the URL to X.m_sys.xUrlShow.
 */
package javax.microedition.midlet;

import x.X;

public abstract class MIDlet
{
   public abstract void startApp();

   public abstract void pauseApp();

   public abstract void destroyApp(boolean unconditional);

   public void platformRequest(String url)
   {
      X.m_sys.xUrlShow(url);
   }
}
