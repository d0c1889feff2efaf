/*
 * Runs the m3g classes on a plain JVM by replacing X.m_sys with a dynamic proxy. The loader tests
 * build .m3g files byte by byte with the helpers below, little-endian, load them through
 * Loader.load and check the roots, colours and failures; the other tests check strip joining,
 * transform inversion, vertex arrays and buffers, software lighting and skinned animation. Each
 * test that calls serve replaces X.m_sys, and tearDown puts back the value captured when the test
 * instance was made.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Test;

import x.X;
import x.Xsys;

/**
 * Index strips, matrix inverse, the .m3g loader's roots, failures and colours, and the animation
 * of a skinned mesh, without Android: the loader reads through a small Xsys that serves the files
 * built here.
 */
public class M3gTest
{
   @Test
   public void stripJoins()
      {
      // each strip after the first starts on an even position, after a repeated last and first
      // index and, behind an odd strip, one more repeat
      TriangleStripArray t = new TriangleStripArray(0, new int[] {3, 3, 3});
      // Strips 0-2, 3-5 and 6-8: after 0,1,2 come 2 as the repeated last, 2 again as the first
      // strip is odd, then 3 as the repeated next first, so strip 3,4,5 starts at position 6.
      assertArrayEquals(new short[] {0, 1, 2, 2, 2, 3, 3, 4, 5, 5, 5, 6, 6, 7, 8}, t.m_short);
      assertEquals(15, t.m_n);
      assertFalse(t.m_triangles);
      t = new TriangleStripArray(new int[] {9, 8, 7, 6, 5, 4, 3}, new int[] {4, 3});
      // An even first strip, 9,8,7,6, needs no extra repeat: 6 and 5 are repeated and 5,4,3 starts
      // at position 6.
      assertArrayEquals(new short[] {9, 8, 7, 6, 6, 5, 5, 4, 3}, t.m_short);
      assertEquals(9, t.m_n);
      // three indices a strip are plain triangles
      t = new TriangleStripArray(new int[] {0, 1, 2, 2, 1, 3}, new int[] {3, 3});
      assertArrayEquals(new short[] {0, 1, 2, 2, 1, 3}, t.m_short);
      assertEquals(6, t.m_n);
      // Plain triangles need no joining repeats, so the indices are kept as given.
      assertTrue(t.m_triangles);
      }

   static void assertIdentity(Transform t)
      {
      // Entries 0, 5, 10 and 15 form the diagonal of the 16-entry matrix, which is what i % 5 == 0
      // picks.
      for (int i = 0; i < 16; i++)
         assertEquals("m" + i, i % 5 == 0 ? 1 : 0, t.m[i], 1e-5F);
      }

   @Test
   public void inverse()
      {
      // translate and rotate: invert and invertFast agree, and M x inverse is the identity
      Transform m = new Transform();
      m.postTranslate(1, 2, 3);
      m.postRotate(30, 1, 2, 2);
      Transform inv = m.duplicate();
      inv.invert();
      Transform fast = m.duplicate();
      fast.invertFast();
      for (int i = 0; i < 16; i++)
         assertEquals(inv.m[i], fast.m[i], 1e-5F);
      Transform p = m.duplicate();
      p.postMultiply(inv);
      assertIdentity(p);
      // the inverse takes the moved origin back
      float[] v = {0, 0, 0, 1};
      m.transform(v);
      assertArrayEquals(new float[] {1, 2, 3, 1}, v, 1e-6F);
      inv.transform(v);
      assertArrayEquals(new float[] {0, 0, 0, 1}, v, 1e-5F);
      // a general matrix, every entry in use
      m.set(new float[] {2, 0, 1, 3, 1, 3, 0, 1, 0, 1, 4, 2, 1, 0, 2, 5});
      inv = m.duplicate();
      inv.invert();
      m.postMultiply(inv);
      assertIdentity(m);
      }

   /**
    * Read when JUnit makes the instance, before any test calls serve, so tearDown can restore it.
    */
   Xsys m_old = X.m_sys;
   /**
    * Files served by name through the proxy's xResOpen.
    */
   Map<String, byte[]> m_files = new HashMap<String, byte[]>();
   byte[] m_decoded;
   /**
    * One entry per xRenderMesh: a copy of the position floats, or null when the positions have no
    * float buffer.
    */
   List<float[]> m_drawn = new ArrayList<float[]>();

   @After
   public void tearDown()
      {
      X.m_sys = m_old;
      }

   static void putInt(ByteArrayOutputStream o, int i)
      {
      // Low byte first: 258 gives 02 01 00 00; ByteArrayOutputStream.write keeps only the low 8
      // bits of each shift.
      for (int k = 0; k < 32; k += 8)
         o.write(i >> k);
      }

   static void putFloat(ByteArrayOutputStream o, float f)
      {
      putInt(o, Float.floatToIntBits(f));
      }

   /** An object's type and length, then its Object3D part: user ID 0, the tracks, no parameters. */
   static void object(ByteArrayOutputStream o, int type, int rest, int... tracks)
      {
      o.write(type);
      // 12 counts the user ID, the track count and the parameter count, 4 bytes each; rest is what
      // the caller writes after them.
      putInt(o, 12 + 4*tracks.length + rest);
      putInt(o, 0);
      putInt(o, tracks.length);
      for (int t : tracks)
         putInt(o, t);
      putInt(o, 0);
      }

   /** The rest of a Node's part, 50 bytes: at (0, y, 0), enabled, opaque. */
   static void node(ByteArrayOutputStream o, float y)
      {
      o.write(1);
      // Its parts make the 50: 1 + 40 + 1 + 1 + 1 + 1 + 4 + 1 bytes.
      for (float f : new float[] {0, y, 0, 1, 1, 1, 0, 0, 0, 0})
         putFloat(o, f);
      o.write(0);
      o.write(1);
      o.write(1);
      o.write(255);
      putInt(o, -1);
      o.write(0);
      }

   /** A Group with user ID id and the given children (object indices). */
   static void group(ByteArrayOutputStream o, int id, int... children)
      {
      o.write(9);
      // 26 = 12 for the Object3D part, 10 for a Node part with no ten floats after its first byte,
      // 4 for the child count; then 4 per child.
      putInt(o, 26 + 4*children.length);
      putInt(o, id);
      putInt(o, 0);
      putInt(o, 0);
      o.write(0);
      o.write(0);
      o.write(1);
      o.write(1);
      o.write(255);
      putInt(o, -1);
      o.write(0);
      putInt(o, children.length);
      for (int c : children)
         putInt(o, c);
      }

   static void section(ByteArrayOutputStream o, int scheme, byte[] objects, int dl)
      {
      o.write(scheme);
      // 13 counts the scheme byte, this length, the uncompressed length and the trailing checksum,
      // written as 0.
      putInt(o, 13 + objects.length);
      putInt(o, dl);
      o.write(objects, 0, objects.length);
      putInt(o, 0);
      }

   /** The 12-byte identifier, then one section of the given scheme holding the objects. */
   static byte[] file(int scheme, byte[] objects, int dl)
      {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(0xab);
      o.write(new byte[11], 0, 11);
      section(o, scheme, objects, dl);
      return o.toByteArray();
      }

   Object3D[] load(byte[] b) throws Exception
      {
      m_files.put("f", b);
      // Every load uses the name f, so each call replaces the previous file.
      return Loader.load("f");
      }

   /** Serves m_files, keeps the bytes given to xImageDecode and the positions of each mesh drawn. */
   void serve()
      {
      // The proxy answers every Xsys call; calls not named below do nothing and return null.
      X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class},
         (p, m, a) ->
         {
         if (m.getName().equals("xResOpen"))
            return m_files.containsKey(a[0]) ? new ByteArrayInputStream(m_files.get(a[0])) : null;
         if (m.getName().equals("xImageDecode"))
            m_decoded = (byte[]) a[1];
         if (m.getName().equals("xRenderMesh"))
            {
            FloatBuffer f = ((VertexBuffer) a[0]).m_verts.m_float;
            // Copied at draw time, so later frames can't change what was recorded.
            m_drawn.add(f == null ? null : Arrays.copyOf(f.array(), f.limit()));
            }
         return null;
         });
      }

   @Test
   public void loader() throws Exception
      {
      serve();
      // a header object (type 0) takes index 1; groups 12, 13 (holding 12) and 14 take 2, 3 and
      // 4, at bytes 5, 36 and 71
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(0);
      putInt(o, 0);
      // Each group is 31 bytes with no children and 35 with one, placing them at 5, 36 and 71 in
      // 102 bytes.
      group(o, 12);
      // Child 2 is group 12's index, so group 12 is no root.
      group(o, 13, 2);
      group(o, 14);
      byte[] objects = o.toByteArray();
      byte[] plain = file(0, objects, objects.length);
      Object3D[] r = load(plain);
      // the roots, newest first; group 12 is held by 13
      assertEquals(2, r.length);
      assertEquals(14, r[0].getUserID());
      Group g = (Group) r[1];
      assertEquals(13, g.getUserID());
      assertEquals(12, g.getChild(0).getUserID());
      assertEquals(1, g.getChildCount());
      // the first two objects compressed, the rest in a second section
      Deflater d = new Deflater();
      // 36 bytes end right after group 12, so the second section starts with group 13 and its
      // reference to index 2 crosses sections.
      d.setInput(objects, 0, 36);
      d.finish();
      byte[] z = new byte[256];
      // 256 bytes are ample for 36 input bytes; the copy trims z to what deflate wrote.
      z = Arrays.copyOf(z, d.deflate(z));
      o.reset();
      // The 12-byte identifier from plain.
      o.write(plain, 0, 12);
      section(o, 1, z, 36);
      section(o, 0, Arrays.copyOfRange(objects, 36, objects.length), objects.length - 36);
      r = load(o.toByteArray());
      assertEquals(2, r.length);
      assertEquals(12, ((Group) r[1]).getChild(0).getUserID());
      // an identifier alone holds no roots
      assertEquals(0, load(Arrays.copyOf(plain, 12)).length);
      // no such file, an unknown file, a truncated section or object, a wrong size after
      // decompressing and an unknown scheme give null
      assertNull(Loader.load("none"));
      assertNull(load(new byte[] {'G', 'I', 'F', '8'}));
      // 15 bytes: the identifier and 3 bytes of a section header.
      assertNull(load(Arrays.copyOf(plain, 15)));
      // Cuts 20 bytes from the end, into group 14.
      assertNull(load(Arrays.copyOf(plain, plain.length - 20)));
      // 40 bytes hold group 12 and only 4 bytes of group 13, in a section whose sizes agree with
      // them.
      assertNull(load(file(0, Arrays.copyOf(objects, 40), 40)));
      // z inflates to 36 bytes, not the 37 declared.
      assertNull(load(file(1, z, 37)));
      // Scheme 2 is neither of the two used above.
      assertNull(load(file(2, objects, objects.length)));
      // a short vertex array of 3 values with deltas 5, 3, -2 holds 5, 8, 6
      o.reset();
      o.write(0x14);
      // 23 = 12 for the Object3D part, 3 header bytes and four 16-bit values.
      putInt(o, 23);
      o.write(new byte[12], 0, 12);
      o.write(2);
      o.write(1);
      o.write(1);
      // The count 3, then each delta, low byte first; summed they give 5, 5+3=8, 8-2=6.
      for (int v : new int[] {3, 5, 3, -2})
         {
         o.write(v);
         o.write(v >> 8);
         }
      objects = o.toByteArray();
      r = load(file(0, objects, objects.length));
      assertArrayEquals(new short[] {5, 8, 6}, ((VertexArray) r[0]).m_short);
      // a PNG goes to the platform whole, its first byte put back
      byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
      r = load(png);
      assertTrue(r[0] instanceof Image2D);
      // m_decoded is the array given to xImageDecode, so all four bytes match, the first one
      // included.
      assertArrayEquals(png, m_decoded);
      // colours are stored R, G, B, A: a background's, a vertex buffer's default, and a light's
      // R, G, B as the file's last object
      o.reset();
      // Background: 28 bytes, the first four its colour 0x11, 0x22, 0x33, 0x44.
      object(o, 4, 28);
      o.write(new byte[] {0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0, 0, 0}, 0, 10);
      o.write(new byte[18], 0, 18);
      // Vertex buffer: its default colour leads its 36 bytes.
      object(o, 0x15, 36);
      o.write(new byte[] {0x11, 0x22, 0x33, 0x44}, 0, 4);
      o.write(new byte[32], 0, 32);
      // Light: 38 bytes, with its colour in bytes 22 to 24 and 13 bytes after.
      object(o, 0x0c, 38);
      o.write(new byte[22], 0, 22);
      o.write(new byte[] {0x11, 0x22, 0x33}, 0, 3);
      o.write(new byte[13], 0, 13);
      objects = o.toByteArray();
      r = load(file(0, objects, objects.length));
      // No object references another, so all three are roots, newest first: light, vertex buffer,
      // background.
      assertEquals(3, r.length);
      assertTrue(r[0] instanceof Light);
      VertexBuffer vb = (VertexBuffer) r[1];
      // Each float times 255 gives the byte back; e.g. alpha 0x44 is stored as about 0.267.
      assertArrayEquals(new float[] {0x11, 0x33, 0x44}, new float[] {vb.m_r*255, vb.m_b*255, vb.m_a*255}, 1e-3F);
      Background bg = (Background) r[2];
      assertArrayEquals(new float[] {0x11, 0x33}, new float[] {bg.m_r*255, bg.m_b*255}, 1e-3F);
      // a type read as nothing (here a fog) and a reference that can't be opened still take
      // indices 2 and 3, so group 13 holds group 12 at index 4
      o.reset();
      o.write(0);
      putInt(o, 0);
      // Type 7 with nothing after its Object3D part.
      object(o, 7, 0);
      // The reference: 5 bytes, the name none and a zero, matching no file.
      o.write(0xff);
      putInt(o, 5);
      o.write(new byte[] {'n', 'o', 'n', 'e', 0}, 0, 5);
      group(o, 12);
      group(o, 13, 4);
      objects = o.toByteArray();
      r = load(file(0, objects, objects.length));
      // Only group 13 is a root: the fog and the reference add none, and group 12 is held.
      assertEquals(1, r.length);
      assertEquals(12, ((Group) r[0]).getChild(0).getUserID());
      }

   /**
    * Partial array updates, buffer copies and bias, material colours, and the software lighting of
    * two meshes on one vertex buffer.
    */
   @Test
   public void meshBuffers()
      {
      serve();
      // a compact array of new vertices lands at the first vertex given
      VertexArray s = new VertexArray(3, 2, 2);
      // Vertex 1 of 3, two vertices of two components each: entries 2 to 5.
      s.set(1, 2, new short[] {1, 2, 3, 4});
      assertArrayEquals(new short[] {0, 0, 1, 2, 3, 4}, s.m_short);
      VertexArray b = new VertexArray(3, 2, 1);
      // Vertex 2 of 3 with two 1-byte components starts at entry 4.
      b.set(2, 1, new byte[] {5, 6});
      assertArrayEquals(new byte[] {0, 0, 0, 0, 5, 6}, b.m_byte);
      // a copy keeps the default colour; positions set without a bias read a zero bias
      VertexBuffer vb = new VertexBuffer();
      vb.setDefaultColor(0x80ff0000);
      VertexBuffer copy = (VertexBuffer) vb.duplicate();
      // 0x80 of 255 is about 0.5 and the red byte 0xff is 1.
      assertArrayEquals(new float[] {0.5F, 1, 0, 0}, new float[] {copy.m_a, copy.m_r, copy.m_g, copy.m_b}, 0.01F);
      // Scale 2 and a null bias.
      vb.setPositions(new VertexArray(1, 3, 2), 2, null);
      float[] bias = {9, 9, 9, 9};
      // getPositions writes the scale first, then the three bias values.
      vb.getPositions(bias);
      assertArrayEquals(new float[] {2, 0, 0, 0}, bias, 0);
      // one call sets each colour its target names
      Material m = new Material();
      m.setColor(Material.AMBIENT | Material.DIFFUSE, 0xff000040);
      // 0x40 of 255 is about 0.25 in blue, and alpha 0xff gives 1; the arrays are R, G, B, A.
      assertArrayEquals(new float[] {0, 0, 0.25F, 1}, m.m_ambient, 0.01F);
      assertArrayEquals(new float[] {0, 0, 0.25F, 1}, m.m_diffuse, 0.01F);
      // a mesh and its copy share the buffer: turned away, the copy lights it darker, and the
      // mesh lights it again for its own draw
      VertexArray normals = new VertexArray(1, 3, 2);
      // One normal along +z, at the largest short.
      normals.set(0, 1, new short[] {0, 0, 32767});
      vb.setNormals(normals);
      // Colours of four 1-byte components, where the lighting writes its result.
      vb.setColors(new VertexArray(1, 4, 1));
      Appearance ap = new Appearance();
      ap.setMaterial(m);
      Mesh front = new Mesh(vb, null, ap);
      Mesh back = (Mesh) front.duplicate();
      Transform turned = new Transform();
      // Half a turn about x makes the normal point along -z.
      turned.postRotate(180, 1, 0, 0);
      front.render(new Transform(), 1);
      // Cloned, as the next render writes the same array.
      byte[] lit = vb.getColors().m_byte.clone();
      back.render(turned, 1);
      // Byte 2 is blue, the channel the material sets.
      assertTrue((vb.getColors().m_byte[2] & 255) < (lit[2] & 255));
      front.render(new Transform(), 1);
      assertArrayEquals(lit, vb.getColors().m_byte);
      // without a material, or an appearance, the colours are left as they are
      new Mesh(vb, null, new Appearance()).render(turned, 1);
      new Mesh(vb, null, null).render(turned, 1);
      assertArrayEquals(lit, vb.getColors().m_byte);
      }

   /**
    * World.animate: a skinned mesh on a two-bone skeleton, A at (0, 1, 0) holding B 1 above it. A
    * track moves B up by 1 each 100 ms. Vertex (1, 2, 0) rides on B, vertex (0, 1, 0) on A.
    */
   @Test
   public void skinnedAnimation() throws Exception
      {
      serve();
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // 1 positions, 2 vertex buffer, 3 keyframes, 4 track, 5 bone B, 6 bone A, 7 mesh, 8 world
      object(o, 0x14, 17);
      o.write(2);
      o.write(3);
      o.write(0);
      for (int v : new int[] {2, 1, 2, 0, 0, 1, 0})
         {
         o.write(v);
         o.write(v >> 8);
         }
      // Object 2: -1 gives four 0xff colour bytes, then positions index 1, four floats and 12 zero
      // bytes, 36 in all.
      object(o, 0x15, 36);
      putInt(o, -1);
      putInt(o, 1);
      for (float f : new float[] {0, 0, 0, 1})
         putFloat(o, f);
      o.write(new byte[12], 0, 12);
      // Object 3: the five ints give duration 200, valid range 0 to 2, 3 components and 3
      // keyframes. Every sample time below hits a keyframe, so s is 0 and the value is copied
      // whatever the interpolation.
      object(o, 0x13, 71);
      o.write(176);
      o.write(KeyframeSequence.CONSTANT);
      o.write(0);
      for (int i : new int[] {200, 0, 2, 3, 3})
         putInt(o, i);
      for (int k = 0; k < 3; k++)
         {
         // Each keyframe is its time then its three values, (0, 1 + k, 0): 3 + 20 + 3*16 = 71
         // bytes.
         putInt(o, 100*k);
         for (float f : new float[] {0, 1 + k, 0})
            putFloat(o, f);
         }
      // Object 4: the track on keyframes 3 with no controller, so sequence time equals world time.
      object(o, 2, 12);
      putInt(o, 3);
      putInt(o, 0);
      putInt(o, AnimationTrack.TRANSLATION);
      // Object 5, bone B: a group at (0, 1, 0) carrying track 4 and no children.
      object(o, 9, 54, 4);
      node(o, 1);
      putInt(o, 0);
      // Object 6, bone A: at (0, 1, 0) with B as its one child, which puts B at (0, 2, 0) at rest.
      object(o, 9, 58);
      node(o, 1);
      putInt(o, 1);
      putInt(o, 5);
      // Object 7, the mesh: vertex buffer 2 and skeleton 6, with vertex 0 bound to bone 5 and
      // vertex 1 to bone 6, each by weight 1.
      object(o, 0x10, 106);
      node(o, 0);
      for (int i : new int[] {2, 1, 0, 0, 6, 2, 5, 0, 1, 1, 6, 1, 1, 1})
         putInt(o, i);
      // Object 8, the world: one child, 7, and no camera or background, so render uses an identity
      // view and m_bkg.
      object(o, 0x16, 66);
      node(o, 0);
      for (int i : new int[] {1, 7, 0, 0})
         putInt(o, i);
      byte[] objects = o.toByteArray();
      // Every other object is referenced, so the world is the only root.
      World w = (World) load(file(0, objects, objects.length))[0];
      Graphics3D g = Graphics3D.getInstance();
      // Going back to 100 after 200 must give the same result as the first 100.
      int[] times = {0, 100, 200, 100, 200};
      for (int t : times)
         {
         w.animate(t);
         g.render(w);
         }
      assertEquals(times.length, m_drawn.size());
      for (int i = 0; i < times.length; i++)
         assertArrayEquals("at " + times[i], new float[] {1, 2 + times[i]/100, 0, 0, 1, 0}, m_drawn.get(i), 1e-5F);
      }
}
