/*
 * Checks the 3D scene layer in two ways. The first runs the whole game through Host: it waits for
 * a GL context, for every enabled mesh of the world and of the sprite group to be uploaded in the
 * current GL generation, and for a resize to rebuild the window surface, then loads models and
 * images by name. The second drives AppView's mesh calls directly against a GL11 proxy that
 * records every call. uploaded walks the scene graph recursively, and assertMesh checks what each
 * loaded mesh must carry.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLES11;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.Host;
import x.X;
import x.Xmesh;
import x.Xmidlet;

/**
 * The resources load into the scene library, and every frame of the running game reaches the
 * view's GL code (on the renderer stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
   /** Every mesh drawn below g has its buffers and texture uploaded in GL generation gen. */
   static boolean uploaded(Group g, int gen)
      {
      // Children form a list from m_child along m_next, and a disabled node is skipped with its
      // whole subtree, so an empty group or one whose children are all disabled passes.
      for (Node n = g.m_child; n != null; n = n.m_next)
         if (n.m_enabled && n instanceof Group && !uploaded((Group) n, gen))
            return false;
         else if (n.m_enabled && n instanceof Mesh)
            {
            Mesh m = (Mesh) n;
            Texture2D tx = m.m_ap.m_texture;
            // The comparison fails on any buffer stamped with another generation; && binds tighter
            // than ||, so the texture is checked only when the appearance has one, and a
            // textureless mesh passes on its buffers alone.
            if (m.m_vb.m_verts.m_init != gen || m.m_ib.m_init != gen || tx != null && tx.m_init != gen)
               return false;
            }
      return true;
      }

   static void assertMesh(Mesh m)
      {
      Appearance ap = m.getAppearance(0);
      assertNotNull(ap.getMaterial());
      // A positive width shows that the texture's image was decoded.
      assertTrue(ap.getTexture(0).m_image.m_width > 0);
      VertexBuffer vb = m.getVertexBuffer();
      // Normals, positions and texture coordinates must each be held in their short arrays.
      assertNotNull(vb.getNormals().m_short);
      assertNotNull(vb.m_verts.m_short);
      assertNotNull(vb.m_tcoords.m_short);
      }

   @Test
   public void loadsAndDrawsTheScene() throws Exception
      {
      Host host = new Host().start();
      AppView v = host.m_view;
      try
         {
         // after some frames the view has a GL context, and the world and the sprites were
         // uploaded in its generation
         assertTrue(host.waitFor(() -> v.m_gl != null && v.m_glGen > 0 && uploaded(X.xWorld, v.m_glGen)
            && uploaded(host.app().m_sprites.m_group, v.m_glGen), 30000));
         // a new size gives a new window surface
         Object surface = v.mEglSurface;
         // 800 by 480 differs from Host's default of 480 by 800, so the holder reports a real size
         // change, and the wait below passes only once mEglSurface refers to a different object.
         shadowOf(v).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 800, 480);
         assertTrue(host.waitFor(() -> v.mEglSurface != surface, 10000));

         // the models, with their user IDs, and the pictures
         World pin = (World) Loader.load("pin9")[0];
         // Child 0 of this world is taken to be the pin mesh.
         Mesh pm = (Mesh) pin.getChild(0);
         float[] t = new float[3];
         pm.getTranslation(t);
         // The scaled height must agree, within 0.03, with the 0.17 that GameTest expects as a
         // pin's ground offset.
         assertEquals(0.17, t[1]*0.5584873, 0.03);
         assertMesh(pm);
         World alley = (World) Loader.load("alley11")[0];
         assertNotNull(alley.getActiveCamera());
         assertNotNull(alley.getBackground());
         // Ids 58 to 64 inclusive must all resolve to meshes; GameTest checks 58 to 62 in the live
         // world.
         for (int id = 58; id <= 64; id++)
            assertTrue("user ID " + id, alley.find(id) instanceof Mesh);
         // Id 64 is taken to be the ball, and the only check on its place is that its translation
         // is not the zero vector.
         Mesh ball = (Mesh) alley.find(64);
         ball.getTranslation(t);
         assertTrue(t[0] != 0 || t[1] != 0 || t[2] != 0);
         assertMesh(ball);
         for (String s : new String[] {"title", "girlb1_0001"})
            {
            Image2D im = (Image2D) Loader.load(s)[0];
            // m_impl must be set as well as the size, so each image has its backing object.
            assertTrue(s, im.m_width > 0 && im.m_height > 0 && im.m_impl != null);
            }
         }
      finally
         {
         // The host stops in finally so that the game thread ends even when an assertion fails,
         // and errors are checked only afterwards because shutdown may still add some.
         host.stop();
         }
      // An empty list prints as "[]", so any uncaught throwable fails the test and is listed in
      // the message.
      assertEquals("[]", host.m_errors.toString());
      }

   /**
    * The GL calls of xRenderMesh and xMeshDelete, on a GL11 that names buffers from 1 up and keeps
    * each call's name and first two arguments.
    */
   @Test
   public void meshStateReachesGl()
      {
      // The midlet is null, so no game runs here; only the view's GL paths are used.
      AppView v = new AppView(Robolectric.buildActivity(Activity.class).setup().get(), (Xmidlet) null);
      List<String> calls = new ArrayList<String>();
      int[] names = {0};
      // The proxy implements only GL11 and returns null from every call; glGenBuffers writes the
      // next name into a[1][0], so the first generated buffer is named 1, the next 2, and so on.
      v.m_gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class},
         (p, m, a) ->
         {
         if (m.getName().equals("glGenBuffers"))
            ((int[]) a[1])[0] = ++names[0];
         calls.add(m.getName() + (a == null ? "" : " " + a[0] + (a.length > 1 ? " " + a[1] : "")));
         return null;
         });
      // These fields are set directly because no surface callbacks run in this test.
      v.m_paint = true;
      v.m_glGen = 1;
      v.m_width = v.m_height = 480;
      VertexBuffer vb = new VertexBuffer();
      // Three vertices of three two-byte components, with scale 1 and no bias.
      vb.setPositions(new VertexArray(3, 3, 2), 1, null);
      CompositingMode cm = new CompositingMode();
      cm.setBlending(CompositingMode.ALPHA_ADD);
      Appearance ap = new Appearance();
      ap.setCompositingMode(cm);
      // The first strip uses implicit indices starting at 0 (0, 1, 2); the second uses explicit
      // indices 2, 1, 0 on the same vertices.
      IndexBuffer first = new TriangleStripArray(0, new int[] {3});
      IndexBuffer second = new TriangleStripArray(new int[] {2, 1, 0}, new int[] {3});
      // two submeshes on one buffer and appearance each draw with their own indices
      v.xRenderMesh(vb, first, ap, new Transform());
      v.xRenderMesh(vb, second, ap, new Transform());
      // the last element buffer bound before the last draw
      String bind = "glBindBuffer " + GLES11.GL_ELEMENT_ARRAY_BUFFER + " ";
      // The scan runs backwards from the end, first to the last glDrawElements and then to the
      // nearest element-array bind before it; if either is missing the index drops below zero and
      // get throws.
      int i = calls.size();
      while (!calls.get(--i).startsWith("glDrawElements"));
      while (!calls.get(--i).startsWith(bind));
      // The second index buffer's m_impl holds its GL name at index 0, so the last draw must have
      // bound second's own buffer rather than one left bound by first.
      assertEquals(bind + ((int[]) second.m_impl)[0], calls.get(i));
      // additive blending adds the source by its alpha
      assertTrue(calls.contains("glBlendFunc " + GLES11.GL_SRC_ALPHA + " " + GLES11.GL_ONE));
      // after a context rebuild the old context's names are not deleted; once drawn again they are
      Xmesh xm = new Xmesh();
      xm.m_mesh = new Mesh(vb, second, ap);
      // Raising the generation makes the names from generation 1 belong to a lost context, and
      // clearing the log counts only the calls after this point.
      v.m_glGen++;
      calls.clear();
      v.xMeshDelete(xm);
      assertEquals(0, calls.stream().filter(c -> c.startsWith("glDeleteBuffers")).count());
      // Drawing again in generation 2 uploads anew, with a textureless appearance, so the next
      // delete must issue exactly two glDeleteBuffers calls.
      v.xRenderMesh(vb, second, new Appearance(), new Transform());
      v.xMeshDelete(xm);
      assertEquals(2, calls.stream().filter(c -> c.startsWith("glDeleteBuffers")).count());
      }
}
