/*
 * Stores the alpha threshold, depth test flag and blending mode a draw reads; the remaining
 * setters keep nothing.
 */
package altaria.microedition.m3g;

/**
 * AppView applies the alpha test, depth test and blending; the write masks and depth offset are
 * not used.
 */
public class CompositingMode extends Object3D
{
  public static final int ALPHA = 64;
  public static final int ALPHA_ADD = 65;
  public static final int REPLACE = 68;

  /**
   * Starts at 0, so a new mode has no alpha test.
   */
  float   alphaThreshold;
  boolean depthTestEnabled = true;
  /**
   * Starts at REPLACE, so a new mode draws without blending.
   */
  int     m_blending = REPLACE;

  /**
   * 0..1; 0 turns the alpha test off.
   */
  public void setAlphaThreshold( float threshold )
  {
    alphaThreshold = threshold;
  }

  public void setAlphaWriteEnable( boolean enable )
  {
  }

  /**
   * AppView blends ALPHA and ALPHA_ADD; any other mode draws without blending.
   */
  public void setBlending( int mode )
  {
    m_blending = mode;
  }

  public void setColorWriteEnable( boolean enable )
  {
  }

  public void setDepthOffsetFactor( float factor )
  {
  }

  public void setDepthOffsetUnits( float units )
  {
  }

  public void setDepthTestEnable( boolean enable )
  {
    depthTestEnabled = enable;
  }

  public void setDepthWriteEnable( boolean enable )
  {
  }
}
