/*
 * Holds an Image2D with its filtering and wrapping; setImage sets the inherited m_update so the
 * new picture is uploaded.
 */
package altaria.microedition.m3g;

/**
 * AppView uploads the image, wrapping and filters; the texture's own transform, blend colour and
 * blend function are not used.
 */
public class Texture2D extends Transformable
{
  public static final int FILTER_BASE_LEVEL = 208;
  public static final int FILTER_LINEAR = 209;
  public static final int FILTER_NEAREST = 210;
  public static final int WRAP_REPEAT = 241;

  Image2D m_image;
  /**
   * Defaults: base level only, nearest filtering and repeat on both axes.
   */
  int m_levelFilter = FILTER_BASE_LEVEL;
  int m_imageFilter = FILTER_NEAREST;
  int m_wrapS = WRAP_REPEAT;
  int m_wrapT = WRAP_REPEAT;

  /**
   * Leaves the image null until setImage is called.
   */
  Texture2D( )
  {
  }

  public Texture2D( Image2D image )
  {
    setImage( image );
  }

  public void setBlendColor( int rgb )
  {
  }

  public void setBlending( int func )
  {
  }

  /**
   * levelFilter FILTER_BASE_LEVEL draws without mipmaps.
   */
  public void setFiltering( int levelFilter, int imageFilter )
  {
    m_levelFilter = levelFilter;
    m_imageFilter = imageFilter;
  }

  /**
   * m_update makes AppView upload the new picture at the next draw.
   */
  public void setImage( Image2D image )
  {
    m_image = image;
    m_update = true;
  }

  public void setWrapping( int wrapS, int wrapT )
  {
    m_wrapS = wrapS;
    m_wrapT = wrapT;
  }
}
