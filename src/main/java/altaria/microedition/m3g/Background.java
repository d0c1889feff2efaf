/*
 * Holds the clear colour as floats 0..1 and whether colour is cleared at all; the crop, depth and
 * image setters keep nothing.
 */
package altaria.microedition.m3g;

/**
 * Clears to a colour only; AppView clears the depth buffer always and draws no background image.
 */
public class Background extends Object3D
{
  float m_r;
  float m_g;
  float m_b;
  /**
   * Starts true with all channels 0, so a new Background clears to black.
   */
  boolean m_colorClearEnabled = true;

  public void setColor( int argb )
  {
    // Alpha is dropped; e.g. 0xff336699 gives 0.2, 0.4, 0.6.
    m_r = ((argb >> 16) & 255) / 255.0f;
    m_g = ((argb >> 8) & 255) / 255.0f;
    m_b = (argb & 255) / 255.0f;
  }

  public void setColorClearEnable( boolean enable )
  {
    m_colorClearEnabled = enable;
  }

  public void setCrop( int x, int y, int width, int height )
  {
  }

  public void setDepthClearEnable( boolean enable )
  {
  }

  public void setImage( Image2D image )
  {
  }

  public void setImageMode( int modeX, int modeY )
  {
  }
}
