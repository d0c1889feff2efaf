/*
 * Shared static toolkit: 16.16 fixed-point arithmetic, a sine table that takes degrees and
 * interpolates between entries, a self-seeding lagged Fibonacci generator, M3G image and texture
 * loading that yields null on failure, stream and trace helpers, build flags and key codes. Its
 * mutable statics hold the screen, camera heading and frame-time state that Xapp and Xcanvas
 * write. xSinInit must run before xSin or xCos, and m_sys must be set before xResOpen is called or
 * any Xapp is constructed.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

public class X {
public final static double PI = Math.PI;

final static boolean SINFLOAT = false;
final static int SINBITS = 24;
final static int SINSHIFT = 12;
/**
 * A full turn is 2^24 units, so SIN90 is 2^22 and one table step is 2^12 units.
 */
final static int SIN360 = 1 << SINBITS;
final static int SIN90 = SIN360 >> 2;
/**
 * 1025 entries cover 0 to 90 degrees inclusive, and the extra guard entry keeps the m_sin[i+1]
 * read in xSin in range when i is 1024.
 */
final static int SINN = 1026;
static int[] m_sin;

public final static float I2F = 1f/65536;
public final static int I = 65536;

public final static float EPSILON = 1e-8f;

private final static int RANN = 55;
static int m_ranj, m_rank;
static short[] m_ranbuf;
static final short[] m_ranbuf0 = new short[] {
    -4228,  10531, -29657,  -9728,
    10381,   1961,  -4158, -17131,
     9947,  14843, -23887,  26069,
   -14744,  31576,  -6045,  -3502,
    28493, -23453,  -5659,  10211,
    -7443, -29019,   4844, -22045,
   -21529,  -9285,  -5132,  28677,
   -30077, -21660,  22131, -10423,
    -8250, -12863,   -972,   3926,
   -30356, -30346,  -2180, -27720,
    -9884, -24698,  13683, -10432,
    21406, -12017, -10002,  17820,
   -23241, -12986,  -4157,  17851,
   -10141,   6237,   8452 };

public static Xsys m_sys;
public static float xCos(float a)
{
   return xSin(a+90);
   }

// angle in degrees; quarter-wave table lookup with linear interpolation
public static float xSin(float a)
   {
   // Degrees are scaled to 2^24 units per turn, and shifting left then arithmetically right by 8
   // keeps the low 24 bits with their sign, wrapping any angle into [-180, 180). Example: 270
   // gives 0xC00000, which becomes -2^22, that is -90 degrees.
   int i = (int)(a/360*SIN360)<<8>>8;
   boolean neg = (i < 0);
   if (neg) i = -i;
   // Past 90 degrees the value is mirrored using 2^23, the 180-degree mark, since sin(180-a)
   // equals sin(a), so i ends within 0..2^22.
   if (i > SIN90) i = 8388608 - i;
   // The low 12 bits are the fraction between entries, and the remaining bits give the index
   // 0..1024.
   int f = i & 4095;
   i >>= SINSHIFT;
   int n = m_sin[i];
   n = n + (((m_sin[i+1] - n) * f) >> SINSHIFT);
   if (neg) n = -n;
   // The constant is 2^-24, which undoes the table scale. Example: 90 degrees gives index 1024,
   // fraction 0 and table value 2^24, so the result is 1.0.
   return n * 5.960464477539063E-008f;
   }

public static final int mul(int x, int y)
   {
   // The product is formed in long so that two 16.16 values cannot overflow before the shift back.
   // For example, mul(2*I, 3*I) gives 6*I.
   return (int)(((long)x * y) >> FBITS);
   }

public static final int div(int x, int y)
   {
   return (int)((((long)x) << FBITS) / y);
   }

public static final int xF2x(float f)
   { return (int)(f*I); }

public static final float xAbs(float f) { return f < 0 ? -f : f; }

public final short xI2s(int i) { return (short)i; }

public static final float xAtan2(float y, float x)
   {
   return (float)(Math.atan2(y, x) * (180/PI));
   }

public static final String xAppend(String s0, int i)
   {
   StringBuffer sb = new StringBuffer(s0);
   sb.append(i);
   return sb.toString();
   }

// cheap approximation to sqrt(x*x + y*y)
public static final float xDistApprox(float x, float y)
   {
   if (x < 0) x = -x;
   if (y < 0) y = -y;
   if (x < y)
      {
      float temp = x;
      x = y;
      y = temp;
      }
   // The larger component is weighted 0.941246 and the smaller 0.41. For (3, 4) this gives about
   // 4.995, against the exact 5.
   return 0.941246f*x + 0.41f*y;
   }

public static void xLightFix(Mesh mesh)
   {
   VertexBuffer vb = mesh.getVertexBuffer();
   VertexArray norms = vb.getNormals();
   // There is one color per vertex, counted from the normals at three shorts each, so the mesh
   // must have short normals.
   int n = norms.m_short.length / 3;
   VertexArray colors = new VertexArray(n, 4, 1);
   byte[] b = new byte[n << 2];
   colors.set(0, n, b);
   vb.setColors(colors);
   }

public static Image2D xLoadImage(String name)
   {
   Image2D image;
   try
      {
      // Any failure lands in the catch and yields null, including a missing resource or a first
      // object that is not an Image2D.
      Object3D[] objects = Loader.load("" + name);
      image = (Image2D)(objects[0]);
      }
   catch (Throwable e)
      {
      image = null;
      }
   return image;
   }

public static Texture2D xLoadTexture(String name, int filter)
   {
   Texture2D texture;
   Image2D image = xLoadImage(name);
   if (image == null)
      texture = null;
   else
      {
      texture = new Texture2D(image);
      // Filter 0 gives unmipmapped nearest sampling and 1 gives unmipmapped bilinear sampling. Any
      // other value gives linear filtering between mipmap levels and within a level.
      if (filter == 0)
         texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
      else if (filter == 1)
         texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
      else
         texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
      }
   return texture;
   }

// lagged Fibonacci generator over a 55-entry table
public static int xRan()
   {
   short[] buffer = m_ranbuf;
   if (buffer == null)
      {
      xRanInit();
      buffer = m_ranbuf;
   }
   // Both indices step down and wrap from 0 to 54, so k stays 31 ahead of j modulo 55, as it is at
   // the start (54 and 23).
   int ranj = m_ranj;
   if (ranj == 0)
      m_ranj = RANN-1;
   else
      m_ranj = ranj-1;
   int rank = m_rank;
   if (rank == 0)
      m_rank = RANN-1;
   else
      m_rank = rank-1;
   buffer[m_rank] += buffer[m_ranj];
   return buffer[m_rank] & 0xFFFF;
   }

public static void xRanInit()
   {
   short[] buffer = new short[RANN];
   System.arraycopy(m_ranbuf0, 0, buffer, 0, RANN);
   m_ranbuf = buffer;
   m_ranj = 23;
   m_rank = RANN-1;
   // The generator discards 0 to 31 values, chosen by the low five bits of the clock, so each run
   // starts at one of 32 points in the sequence.
   int n = (int)System.currentTimeMillis();
   n = (byte)n;
   n &= 31;
   while (n-- > 0) xRan();
   }

/*
xRanRange(5, 7) gives 5, 6, or 7
*/
public static int xRanRange(int min, int max)
   {
   // mul computes (r*range)>>16 for r in 0..65535, which gives 0..range-1. Example: xRanRange(5,
   // 7) with r = 43690 gives (43690*3)>>16 = 1, so the result is 6.
   return min + mul(xRan(), (max-min + 1));
   }

public static boolean xReadFully(InputStream stream, byte[] data, int offset,
   int len)
   {
   boolean ok;
   try
      {
      ok = true;
      // read may return fewer bytes than asked, so the loop advances offset until len reaches
      // zero. End of stream or any exception returns false and leaves data partly filled.
      while (len > 0)
         {
         int n = stream.read(data, offset, len);
         if (n == -1)
            {
            ok = false;
            break;
            }
         len -= n;
         offset += n;
         }
      }
   catch (Throwable e)
      {
      ok = false;
      }
   return ok;
   }

// shims: resource I/O
public InputStream xResOpen(StringBuffer sb)
   { return xResOpen(sb.toString()); }

public InputStream xResOpen(String path)
   { return m_sys.xResOpen(path); }

public static void xSinInit()
   {
   int[] sin2 = new int[SINN];
   m_sin = sin2;
   for (int i=0; i<SINN; i++)
      {
      // quarter sine wave in 1024 steps, scaled by 2^24, plus guard entries
      sin2[i] = (int)(Math.sin(i * (PI/2048))
         * SIN360);
      }
   }

public static float xTan(float t)
   {
   return (float)Math.tan(t * (PI/180));
   }

public static void xTrace(String s0)
   {
   System.out.println(s0);
   }

public static void xTrace(String s0, int n)
   { xTrace(s0 + ' ' + n); }

public static void xTrace(String s0, String s1)
   { xTrace(s0 + ' ' + s1); }

public static void xTrace(String s0, Throwable e)
   { xTrace(s0 + ' ' + e.toString()); }

public final static boolean DEBUG = false;
public final static boolean XADS = false;
public final static boolean XAMAZON = false;
public final static boolean XANDROID = true;
public final static boolean XBB = false;
public final static boolean XFLOAT = false;
public final static boolean XIPHONE = false;
public final static boolean XJGL = false;
public final static boolean XLERP = true;
public final static boolean XLIGHTING = false;
public final static boolean XPLAYBOOK = false;
public final static boolean XMAC = false;
public final static boolean XMIDP = false;
public final static boolean XNOOK = false;
public final static boolean XOUYA = false;
public final static boolean XTRIAL = false;
public static boolean xLighting;
public final static boolean TRACE = false;
public final static boolean XSCREENSHOT = false;
public static boolean XLITE = true;

/**
 * xScreenW and xScreenH request a fixed viewport size, where 0 means the whole canvas.
 * Xapp.xRender sets xScreenX and xScreenY to centre that viewport and xScreenWidth and
 * xScreenHeight to the size actually rendered.
 */
public static int xScreenX;
public static int xScreenY;
public static int xScreenW;
public static int xScreenH;
public static int xScreenWidth;
public static int xScreenHeight;
public static boolean xSoundOff;
public static boolean xMusicOff;
public static boolean xTouch;
public static boolean xTiltOn;
public static float xDpi;

public static Group xTrans;
public static World xWorld;
/**
 * These hold the last frame's duration from Xapp.xWait, in milliseconds and in seconds capped at
 * 0.125.
 */
public static float xTsec;
public static int xTms;

public final static float FT = 0.3048f;
public final static float IN = .0254f;
public final static char KEY_A = 5;
public final static char KEY_B = 6;
public final static char KEY_BACK = 8;
public final static char KEY_DOWN = 4;
public final static char KEY_DRAG = 11;
public final static char KEY_ENTER = 13;
public final static char KEY_LEFT = 1;
public final static char KEY_RESIZE = 9;
public final static char KEY_RIGHT = 2;
public final static char KEY_TOUCH = 7;
public final static char KEY_UNTOUCH = 12;
public final static char KEY_UP = 3;

public final static int BUTTON = 99;
public final static int ARROW = 101;
public final static int DOT = 100;
public final static int OVER = 102;
public final static int WON = 103;
public final static int SPARE = 104;
public final static int STRIKE = 105;

public final static int FOGCOLOR = 0;
public final static int FOGD = 256;
public final static int ZMAX = 200;

public final static int IDOWN = 97;
public final static int ILEFT = 94;
public final static int IMENU = 93;
public final static int IRIGHT = 95;
public final static int IUP = 96;
public final static int IWHITE = 98;
public final static int RADIUS = 92;

public final static int FBITS = 16;
public final static int HBITS = 8;
static long m_tsound;
/**
 * These hold the camera heading in degrees and its cached cosine and sine, kept by
 * Xapp.xCameraHeadingSet and read by xVisible2d.
 */
public static float m_camHeading, m_camCos, m_camSin;

public static boolean m_atv;
public static boolean m_gtv;
}
