/*
 * Drives M3G rendering and frame timing on top of the X toolkit. xLoad installs a world and its
 * active camera. Each xRender call rebuilds the projection when m_sizeChanged is set, draws the
 * world or a cleared background plus an optional sprite layer, and then calls xWait. xWait paces
 * frames to about 30 per second, blocks while paused and updates xTms and xTsec. Loops such as
 * xFadeIn run while xRender returns true, which stops being so once xExit sets m_stop. The camera
 * setters store position, heading and field of view, which the visibility tests then read.
 */
package x;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Graphics3D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

public class Xapp extends Xvector implements Runnable {

   public void xPrefsSave()
   {
   }

/**
 * Reads record 1 of an existing store into data. It returns true only when the record length
 * equals data.length, and false when the store does not exist.
 */
public boolean xPrefsRead(String name, byte[] data)
   {
   boolean ok = false;
   RecordStore store = null;
   try
      {
      store = RecordStore.openRecordStore(name, false);
      int n = store.getRecord(1, data, 0);
      if (n == data.length) ok = true;
      }
   catch (RecordStoreException e)
      {
      }
   finally
      {
      if (store != null) store.closeRecordStore();
      }
   return ok;
   }

public boolean xPrefsWrite(String name, byte[] data)
   {
   boolean ok = true;
   RecordStore store = null;
   try
      {
      // The store is created if needed. In a new store the added record gets id 1, which later
      // writes overwrite.
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0)
         store.addRecord(data, 0, data.length);
      else
         store.setRecord(1, data, 0, data.length);
      }
   catch (RecordStoreException e)
      {
      ok = false;
      }
   finally
      {
      if (store != null) store.closeRecordStore();
      }
   return ok;
   }

   public void xBackgroundColor(int rgb)
      {
      if (m_bkg == null)
         m_bkg = new Background();
      m_bkg.setColor(rgb);
      }

   public void xCameraFovZminZmax(float fov, float zmin, float zmax)
      {
      m_cfov = fov;
      m_czmin = zmin;
      m_czmax = zmax;
      m_sizeChanged = true;
      }

   /**
    * The heading is wrapped into [-180, 180], so 370 becomes 10. Sine and cosine are recomputed
    * only when the heading actually changes.
    */
   public void xCameraHeadingSet(float heading)
      {
      while (heading < -180) heading += 360;
      while (heading > 180) heading -= 360;
      if (heading != m_camHeading)
         {
         m_camHeading = heading;
         m_camSin = xSin(heading);
         m_camCos = xCos(heading);
         }
      }

   public void xCameraLookAt(float px, float py, float pz)
      {
      m_m.setIdentity();
      // Forward is the direction from the inherited position m_x, m_y, m_z to the target. Crossing
      // (0, 0, 1) with it gives the right axis, so z is up, and the basis degenerates when the
      // target lies straight above or below.
      m_lz.set(px - m_x, py - m_y, pz - m_z);
      m_lz.normalize();
      m_lx.set(0, 0, 1);
      m_lx.crossProduct(m_lz, m_lx);
      m_lx.normalize();
      m_ly.crossProduct(m_lx, m_lz);
      m_ly.normalize();
      // The third column is negated because an M3G camera looks down its negative z axis, and the
      // position goes in as the translation.
      m_lz.negate();
      m_m.setVector(0, m_lx);
      m_m.setVector(1, m_ly);
      m_m.setVector(2, m_lz);
      m_m.setVector(3, this);
      m_m.set();
      xCamera.setTransform(m_m.m_t);
      }

   public void xExit()
      {
      m_stop = true;
      }

   public void xFadeIn(Node node)
      {
      float alpha = 0;
      do
         {
         // Alpha rises by twice the frame seconds, so it reaches 1 in about half a second. The
         // loop also ends when xRender reports a stop.
         alpha += xTsec*2;
         if (alpha > 1)
            alpha = 1;
         node.setAlphaFactor(alpha);
         } while (xRender() && alpha < 1);
      }

   public void xFadeOut(Node node)
      {
      float alpha = 1;
      // A fade-out is skipped entirely while a resize is pending.
      if (m_sizeChanged) return;
      do
         {
         alpha -= xTsec*2;
         if (alpha < 0)
            alpha = 0;
         node.setAlphaFactor(alpha);
         } while (xRender() && alpha > 0);
      }

   public void xLoad(String name)
      {
      Object3D[] objects;
      try
         { objects = Loader.load(name); }
      catch (IOException e)
         {
         // On a load failure the previous world and camera stay in place.
         xTrace("xLoad error");
         return;
         }
      m_objects = objects;
      // The first loaded object must be the World, or the cast throws.
      xWorld = (World)objects[0];
      xCamera = xWorld.getActiveCamera();
      }

   public boolean xRender()
      {
      if (m_sizeChanged)
         {
         // Polls every 10 ms until the canvas reports a nonzero size.
         for (;;)
            {
            xScreenWidth = m_canvas.getWidth();
            xScreenHeight = m_canvas.getHeight();
            if (xScreenWidth != 0 && xScreenHeight != 0)
               break;
            try
               { Thread.sleep(10); }
            catch (InterruptedException e)
               {}
            }
         // With no fixed size, or one that does not fit, the whole canvas is used. Otherwise the
         // fixed area is centred and the border is cleared to black; for example, 320x480 inside
         // 480x800 starts at (80, 160).
         if (xScreenW == 0 || xScreenW > xScreenWidth
            || xScreenH > xScreenHeight)
            {
            xScreenX = 0;
            xScreenY = 0;
         }
         else
            {
            xScreenX = (xScreenWidth - xScreenW) >> 1;
            xScreenY = (xScreenHeight - xScreenH) >> 1;
            Graphics g = m_canvas.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, xScreenWidth, xScreenHeight);
            xScreenWidth = xScreenW;
            xScreenHeight = xScreenH;
            }
         // m_cfov spans the shorter screen side. In landscape it stays vertical, as setPerspective
         // expects, and m_ctanh becomes w*tan(fov/2)/h; for 800x480 at 45 degrees that is
         // 400*0.414/240, about 0.69. In portrait it stays horizontal and the vertical fov is
         // widened instead.
         float fov = m_cfov;
         float ctan1 = xTan(fov*.5f);
         float w = xScreenWidth/2;
         float h = xScreenHeight/2;
         if (xScreenWidth >= xScreenHeight)
            {
            // horizontal
            m_ctan = ctan1;
            m_ctanh = xTan(xAtan2(w, h/ctan1));
         }
         else
            {
            // vertical
            m_ctanh = ctan1;
            fov = 2*xAtan2(h, w/ctan1);
            m_ctan = xTan(fov*.5f);
            }
         float ratio = w/h;
         Camera camera = xCamera;
         // Without a camera the flag stays set, so the projection is retried on the next frame.
         // KEY_RESIZE is queued only once it succeeds.
         if (camera != null)
            {
            camera.setPerspective(fov, ratio, m_czmin, m_czmax);
            Xevent.xEventAdd(KEY_RESIZE, true, 0, 0, 0, 0);
            m_sizeChanged = false;
            }
         if (m_sprites != null)
            {
            if (m_spriteCamera == null)
               {
               m_spriteCamera = new Camera();
               m_spriteTransform = new Transform();
            }
            // At depth z0 the visible half-width is exactly w and the half-height is h, so one
            // sprite unit equals one pixel. The translation puts the sprite origin at the
            // viewport's lower-left corner, and near and far keep only the 20 units around that
            // plane.
            float z0 = w/m_ctanh;
            m_spriteCamera.setPerspective(fov, ratio, z0-10, z0+10);
            m_spriteTransform.setIdentity();
            m_spriteTransform.postTranslate(-w, -h, -z0);
            }
         }
      // The bindTarget hint depends on the M3G version that Xcanvas read, where 101 stands for
      // anything other than 1.0.
      int hint = (m_m3gVersion > 100) ? 1 : 0;
      m_g3d.bindTarget(m_canvas.getGraphics(), true, hint);
      if (xScreenW != 0)
         m_g3d.setViewport(xScreenX, xScreenY, xScreenWidth, xScreenHeight);
      // Sprites are drawn after the world with their own camera, so they appear on top.
      if (xWorld != null && xWorld.isRenderingEnabled())
         m_g3d.render(xWorld);
      else
         m_g3d.clear(m_bkg);
      if (m_sprites != null)
         {
         m_g3d.setCamera(m_spriteCamera, null);
         m_g3d.render(m_sprites.m_group, m_spriteTransform);
         }
      m_g3d.releaseTarget();
      m_canvas.flushGraphics();
      // xWait returns false once m_stop is set. Frames lasting a second or more are left out of
      // the fps counts.
      boolean ok = xWait(MSPERFRAME);
      if (xTms < 1000)
         {
         m_fpsFrames++;
         m_fpsElapsed += xTms;
         }
      return ok;
      }

   public void xShowUrl(String url)
      {
      try
         { m_canvas.m_midlet.platformRequest(url); }
      catch (Throwable e)
         {}
      }

   public boolean xVisible(float x, float y, float z, float e)
      {
      // A sphere of radius e is tested against the near plane, the far plane and the horizontal
      // edges only, taking -z of the point transformed by m_m as its depth.
      float tv[] = m_m.transform(x, y, z);
      float tx = tv[0];
      float tz = -tv[2]+e;
      if (tz < m_czmin) return false;
      if (xAbs(tx)-e > m_ctanh*tz) return false;
      if (-tv[2]-e > m_czmax) return false;
      return true;
      }

   public boolean xVisible2d(float x, float y, float radius)
      {
      x -= m_x;
      y -= m_y;
      // The offset from the camera is rotated by the cached heading, so at heading 0 forward is
      // +y. Only the near plane and the horizontal half-angle are tested.
      float tx = (m_camCos*x) + (m_camSin*y);
      float tz = (-m_camSin*x) + (m_camCos*y);
      tz += radius;
      if (tz < m_czmin) return false;
      if (xAbs(tx) - radius > m_ctanh*tz) return false;
      return true;
      }

public boolean xWait(int ms)
   {
   long t1;
   if (m_pause)
      {
      // While paused, prefs are saved once and the thread polls every 30 ms. m_t0 is reset
      // afterwards so that the pause does not count as frame time.
      xPrefsSave();
      while (m_pause)
         m_sys.xWait(30);
      m_t0 = m_sys.xTimeMs();
      }
   t1 = m_sys.xTimeMs();
   xTms = (int)(t1 - m_t0);
   // Only the remainder of the frame budget is slept, for example 13 ms when 20 of 33 ms have
   // passed. Otherwise the thread just yields.
   ms -= xTms;
   if (ms <= 0 || m_stop)
      Thread.yield();
   else
      {
      m_sys.xWait(ms);
      t1 = m_sys.xTimeMs();
      xTms = (int)(t1 - m_t0);
      }
   m_t0 = t1;
   xTsec = xTms*.001f;
   // The cap keeps a long stall from producing one large time step.
   if (xTsec > .125f) /* 8fps */
      xTsec = .125f;
   if (m_stop)
      return false;
   return true;
   }

public void run()
   {
   }

   public Xapp()
      {
      m_camHeading = 0;
      m_camCos = 1;
      m_camSin = 0;
      m_cfov = 45;
      m_czmin = 1;
      m_czmax = 1000;
      m_g3d = Graphics3D.getInstance();
      m_sizeChanged = true;
      // X.m_sys must already be set, because the start time is read from it here.
      m_t0 = m_sys.xTimeMs();
      }

   Camera m_spriteCamera;
   Transform m_spriteTransform;

public boolean m_sizeChanged;
public Object3D[] m_objects;
public Background m_bkg = new Background();
public Camera xCamera;
public Xcanvas m_canvas;
Graphics3D m_g3d;
public boolean m_pause;
public boolean m_stop;
public float m_joyx, m_joyy;
float m_czmin, m_cfov;
public float m_czmax, m_ctan, m_ctanh;
public int m_m3gVersion;

long m_t0;
/**
 * Integer division makes this 33 ms.
 */
final static int MSPERFRAME = 1000/30;
final static boolean FPS = false;

Xquads m_fps;
public int m_fpsFrames, m_fpsElapsed;
public Xsprites m_sprites;
public boolean m_applet;
public Xvector m_lx = new Xvector(), m_ly = new Xvector(), m_lz = new Xvector();
public Xmatrix m_m = new Xmatrix();
}
