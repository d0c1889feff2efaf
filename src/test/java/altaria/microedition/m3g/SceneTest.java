package altaria.microedition.m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Host;
import x.X;
import x.Xsys;

/**
 * The resources load into the scene library, and a frame walks the game's scene graph to
 * xRenderMesh. GL never starts here, so the platform is wrapped in a recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
   /** Passes every call on to the view; notes the meshes the test thread draws. */
   static class Recorder implements InvocationHandler
      {
      Object m_view;
      Thread m_game;
      volatile int m_waits;
      List<VertexBuffer> m_vb = new ArrayList<VertexBuffer>();
      List<float[]> m_t = new ArrayList<float[]>();

      public Object invoke(Object p, Method m, Object[] a) throws Throwable
         {
         boolean wait = m.getName().equals("xWait");
         if (Thread.currentThread() == m_game)
            m_waits = wait ? m_waits + 1 : 0;
         else if (m.getName().equals("xRenderMesh"))
            {
            // the transform, then the alpha at 16
            float[] t = new float[17];
            ((Transform) a[3]).get(t);
            t[16] = ((VertexBuffer) a[0]).m_a;
            m_vb.add((VertexBuffer) a[0]);
            m_t.add(t);
            }
         return m.invoke(m_view, a);
         }
      }

   static float[] mul(float[] a, float[] b)
      {
      float[] r = new float[16];
      for (int i = 0; i < 4; i++)
         for (int j = 0; j < 4; j++)
            for (int k = 0; k < 4; k++)
               r[i*4 + j] += a[i*4 + k]*b[k*4 + j];
      return r;
      }

   /** The node's parents' transforms, then its own. */
   static float[] world(Node n)
      {
      Transform t = new Transform();
      n.getCompositeTransform(t);
      float[] f = new float[16];
      t.get(f);
      for (Group g = n.m_parent; g != null; g = g.m_parent)
         {
         float[] p = new float[16];
         g.getCompositeTransform(t);
         t.get(p);
         f = mul(p, f);
         }
      return f;
      }

   /** The mesh was drawn with inverse(camera) times its world transform, and with alpha. */
   static void assertDrawn(Recorder r, Mesh m, float alpha)
      {
      float[] cam = world(X.xWorld.getActiveCamera()), want = world(m);
      String seen = "";
      for (int i = 0; i < r.m_vb.size(); i++)
         if (r.m_vb.get(i) == m.getVertexBuffer())
            {
            float[] t = r.m_t.get(i), got = mul(cam, t);
            boolean same = t[16] == alpha;
            for (int j = 0; j < 16; j++)
               same &= Math.abs(got[j] - want[j]) < 1e-3*(1 + Math.abs(want[j]));
            if (same)
               return;
            seen += Arrays.toString(got) + " alpha " + t[16] + "\n";
            }
      fail("want " + Arrays.toString(want) + " alpha " + alpha + ", drawn:\n" + seen);
      }

   static void assertMesh(Mesh m)
      {
      Appearance ap = m.getAppearance(0);
      assertNotNull(ap.getMaterial());
      assertTrue(ap.getTexture(0).m_image.m_width > 0);
      VertexBuffer vb = m.getVertexBuffer();
      assertNotNull(vb.getNormals().m_short);
      assertNotNull(vb.m_verts.m_short);
      assertNotNull(vb.m_tcoords.m_short);
      }

   @Test
   public void loadsAndDrawsTheScene() throws Exception
      {
      Host host = new Host().start();
      Recorder r = new Recorder();
      r.m_view = host.m_view;
      r.m_game = host.m_game;
      X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class}, r);
      try
         {
         // pause the game and wait until it idles in xWait, so the scene holds still
         host.m_controller.pause();
         for (int i = 0; i < 1000 && r.m_waits < 3; i++)
            host.waitMs(10);
         assertTrue(r.m_waits >= 3);

         // job 16: the models, with their user IDs, and the pictures
         World pin = (World) Loader.load("pin9")[0];
         Mesh pm = (Mesh) pin.getChild(0);
         float[] t = new float[3];
         pm.getTranslation(t);
         assertEquals(0.17, t[1]*0.5584873, 0.03);
         assertMesh(pm);
         World alley = (World) Loader.load("alley11")[0];
         assertNotNull(alley.getActiveCamera());
         assertNotNull(alley.getBackground());
         for (int id = 58; id <= 64; id++)
            assertTrue("user ID " + id, alley.find(id) instanceof Mesh);
         Mesh ball = (Mesh) alley.find(64);
         ball.getTranslation(t);
         assertTrue(t[0] != 0 || t[1] != 0 || t[2] != 0);
         assertMesh(ball);
         for (String s : new String[] {"title", "girlb1_0001"})
            {
            Image2D im = (Image2D) Loader.load(s)[0];
            assertTrue(s, im.m_width > 0 && im.m_height > 0 && im.m_impl != null);
            }

         // job 17: a frame of the game's world, with a transform and an alpha on the group of the
         // reflections
         Group trans = X.xTrans;
         Mesh top = (Mesh) X.xWorld.find(60), shadow = (Mesh) trans.getChild(0);
         trans.setTranslation(0.5f, -0.25f, 1);
         trans.setAlphaFactor(0.5f);
         Graphics3D g = Graphics3D.getInstance();
         g.bindTarget(null, true, 0);
         g.render(X.xWorld);
         g.releaseTarget();
         assertDrawn(r, top, X.xWorld.getAlphaFactor()*top.getAlphaFactor());
         assertDrawn(r, shadow, X.xWorld.getAlphaFactor()*0.5f*shadow.getAlphaFactor());
         trans.setTranslation(0, 0, 0);
         trans.setAlphaFactor(1);
         }
      finally
         {
         X.m_sys = host.m_view;
         host.m_controller.resume();
         host.stop();
         }
      assertEquals("[]", host.m_errors.toString());
      }
}
