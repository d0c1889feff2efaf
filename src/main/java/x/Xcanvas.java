/*
 * Full-screen game canvas that creates the App and links itself to it. It turns key, pointer,
 * show/hide and resize callbacks into Xevent entries and into pause or resize flags on that App.
 * Device key codes pass through keyMap first, and pausing also stops or resumes sound through
 * Xsound.
 */
package x;

import app.App;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Xcanvas extends GameCanvas {

   public Xcanvas()
      { super(false); }

   protected void hideNotify()
      { pause(true); }

   private final int keyMap(int keyCode)
      {
      // Negative codes are device-specific. Two Nokia codes are dropped by returning 0, which both
      // key handlers ignore; the others become game actions, or KEY_B when none applies or the
      // lookup throws.
      if (keyCode < 0)
         {
         if (m_nokia && (keyCode == -10 || keyCode == -12))
            return 0;
         try
            { keyCode = getGameAction(keyCode); }
         catch (Exception x)
            {}
         if (keyCode <= 0)
            return X.KEY_B;
         }
      // Game actions map to the toolkit's direction and fire codes, and any other value passes
      // through unchanged.
      switch (keyCode)
         {
         case Canvas.UP:  return X.KEY_UP;
         case Canvas.LEFT:  return X.KEY_LEFT;
         case Canvas.RIGHT:  return X.KEY_RIGHT;
         case Canvas.DOWN:  return X.KEY_DOWN;
         case Canvas.FIRE:  return X.KEY_A;
         }
      return keyCode;
      }

   protected void keyPressed(int keyCode)
      {
      keyCode = keyMap(keyCode);
      if (keyCode != 0)
         {
         Xevent.xEventAdd(keyCode, true, 0, 0, 0, 0);
         }
      }

   protected void keyReleased(int keyCode)
      {
      keyCode = keyMap(keyCode);
      if (keyCode != 0)
         {
         Xevent.xEventAdd(keyCode, false, 0, 0, 0, 0);
         }
      }

   public void pause(boolean p)
      {
      // Once the app is stopping, sound stops and stays paused, and the app's pause flag is
      // cleared so the wait loop in xWait can exit.
      if (m_app.m_stop)
         {
         Xsound.stopAll();
         m_app.m_pause = false;
         Xsound.m_pause = true;
         return;
         }
      Xsound.m_pause = p;
      // A repeated call with the same state does nothing further. On resume, Xevent.init runs
      // before m_pause is cleared.
      if (p == m_app.m_pause) return;
      if (p)
         Xsound.stopAll();
      else
         Xevent.init();
      m_app.m_pause = p;
      }

   protected void pointerDragged(int x, int y)
      {
      // The delta is the previous position minus the current one, and the 16 ms sleep holds this
      // callback before the next drag event.
      Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, m_dragx-x, m_dragy-y);
      m_dragx = x;
      m_dragy = y;
      try
         { Thread.sleep(16); }
      catch (InterruptedException e) {}
      }

   protected void pointerPressed(int x, int y)
      {
      m_dragx = x;
      m_dragy = y;
      Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, 0, 0);
      }

   protected void pointerReleased(int x, int y)
      {
      Xevent.xEventAdd(X.KEY_TOUCH, false, x, y, 0, 0);
      }

   protected void showNotify()
      { pause(false); }

   public Graphics getGraphics()
      { return super.getGraphics(); }

   public int getHeight()
      { return super.getHeight(); }

   public int getWidth()
      { return super.getWidth(); }

   public void sizeChanged(int w, int h)
      {
      // m_app can be null before the constructor assigns it. Only a real change of size marks the
      // app for a projection rebuild.
      if (m_app != null && (w != X.xScreenWidth
         || h != X.xScreenHeight))
         m_app.m_sizeChanged = true;
      }

   public Xcanvas(MIDlet midlet)
      {
      super(false);
      m_midlet = midlet;
      // X.m_sys must be set before this line, because Xapp's constructor reads the time from it.
      m_app = new App();
      m_app.m_canvas = this;
      X.xScreenWidth = getWidth();
      X.xScreenHeight = getHeight();
      m_platform = System.getProperty("microedition.platform");
      if (m_platform == null)
         m_platform = "";
      else
         m_nokia = m_platform.startsWith("Nokia");
      // Full-screen mode is skipped for one platform prefix.
      if (!m_platform.startsWith("SonyEricssonP9"))
         setFullScreenMode(true);
      String version = System.getProperty("microedition.m3g.version");
      // m_m3gVersion becomes 100 for version 1.0 and 101 for any other reported version, and stays
      // 0 when the property is absent.
      if (version != null)
         {
         if (version.equals("1.0"))
            m_app.m_m3gVersion = 100;
         else
            m_app.m_m3gVersion = 101;
         }
      Xevent.init();
      X.xTouch = true;
      }

   boolean m_pauseSound;
   public int m_width1, m_height1;
   public MIDlet m_midlet;
   public Xapp m_app;
   String m_debug;
   int m_dragx, m_dragy;
   String m_platform;
   boolean m_nokia;
}
