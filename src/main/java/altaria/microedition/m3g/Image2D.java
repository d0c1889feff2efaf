/*
 * Hands pixel bytes to X.m_sys.xImageRgba once they are RGB or RGBA. The three-argument create
 * makes a blank image and passes it through the six-argument one.
 */
package altaria.microedition.m3g;

import java.util.Arrays;

import x.X;

/**
 * The picture itself is the platform's, in m_impl; X.m_sys makes it from encoded or raw bytes and
 * fills m_format, m_width and m_height.
 */
public class Image2D extends Object3D
{
  public static final int ALPHA = 96;
  public static final int LUMINANCE_ALPHA = 98;
  public static final int RGB = 99;
  public static final int RGBA = 100;

  int m_format;
  int m_width;
  int m_height;

  /**
   * A mutable image starts opaque white.
   */
  void create( int format, int width, int height )
  {
    // Any format other than RGB becomes RGBA at 4 bytes a pixel; e.g. a 2x2 ALPHA image gets 16
    // bytes of 0xff.
    int bpp = format == RGB ? 3 : 4;
    byte[] b = new byte[width * height * bpp];
    Arrays.fill( b, (byte) 0xff );
    create( format == RGB ? RGB : RGBA, width, height, b, 0, b.length );
  }

  /**
   * Pixels are read from offset, one row after another. Alpha, luminance and luminance-alpha
   * pixels are widened to RGBA first, since the platform takes only RGB and RGBA; e.g. luminance
   * 0x80 becomes 0x80 0x80 0x80 0xff and alpha 0x80 becomes 0xff 0xff 0xff 0x80. The bytes must
   * hold width*height pixels.
   */
  void create( int format, int width, int height, byte[] pixels, int offset, int length )
  {
    if ( format != RGB && format != RGBA )
      {
      int n = width * height;
      byte[] rgba = new byte[n << 2];
      int j = 0;
      for ( int i = 0; i < n; i++)
	{
	// l starts at 0xff so an ALPHA pixel is white with its own alpha; a starts at 0xff so a pixel
	// without alpha is opaque.
	byte l = (byte) 0xff;
	byte a = (byte) 0xff;
	if ( format == ALPHA )
	  a = pixels[offset++];
	else
	  {
	  // LUMINANCE_ALPHA reads two bytes a pixel, luminance then alpha; every other format that
	  // reaches here reads one byte as luminance.
	  l = pixels[offset++];
	  if ( format == LUMINANCE_ALPHA )
	    a = pixels[offset++];
	  }
	rgba[j++] = l;
	rgba[j++] = l;
	rgba[j++] = l;
	rgba[j++] = a;
	}
      // From here the widened copy is sent, so format, offset and length now describe it rather
      // than the caller's bytes.
      pixels = rgba;
      offset = 0;
      length = rgba.length;
      format = RGBA;
      }
    m_format = format;
    m_width = width;
    m_height = height;
    X.m_sys.xImageRgba( this, pixels, offset, length, width, height );
  }
}
