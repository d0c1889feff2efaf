/*
 * Runs the MIDlet lifecycle: the first startApp shows an Xcanvas and starts its app thread, later
 * calls resume it, and destroyApp sets the stop flag before unpausing.
 */
package x;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Xmidlet extends MIDlet
{
   public Xcanvas m_canvas;

   public void startApp()
   {
      if(m_canvas==null)
      {
         Display d;

         m_canvas=new Xcanvas(this);
         d=Display.getDisplay(this);
         d.setCurrent(m_canvas);
         new Thread(m_canvas.m_app).start();
      }
      else m_canvas.pause(false);
   }

   public void pauseApp()
   {
      m_canvas.pause(true);
   }

   public void destroyApp(boolean unconditional)
   {
      Xsound.dispose();
      m_canvas.m_app.m_stop=true;
      m_canvas.pause(false);
   }
}
