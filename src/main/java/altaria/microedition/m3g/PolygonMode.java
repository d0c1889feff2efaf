/*
 * Stores culling, shading and winding; the other setters keep nothing. New modes cull back faces,
 * shade smoothly and wind counter-clockwise.
 */
package altaria.microedition.m3g;

public class PolygonMode extends Object3D
{
  public static final int CULL_BACK = 160;
  public static final int CULL_NONE = 162;
  public static final int SHADE_SMOOTH = 165;
  public static final int WINDING_CCW = 168;

  /**
   * AppView culls back faces for CULL_BACK and nothing for any other value.
   */
  int m_culling = CULL_BACK;
  int m_shading = SHADE_SMOOTH;
  int m_winding = WINDING_CCW;

  /**
   * Stored as given, with no check against the constants above.
   */
  public void setCulling( int mode )
  {
    m_culling = mode;
  }

  /**
   * Lighting is baked by Mesh, so this is not used.
   */
  public void setLocalCameraLightingEnable( boolean enable )
  {
  }

  public void setPerspectiveCorrectionEnable( boolean enable )
  {
  }

  public void setShading( int mode )
  {
    m_shading = mode;
  }

  public void setTwoSidedLightingEnable( boolean enable )
  {
  }

  public void setWinding( int mode )
  {
    m_winding = mode;
  }
}
