/*
 * A group that also holds an active camera and a background, each stored and returned as given.
 */
package altaria.microedition.m3g;

public class World extends Group
{
  Camera     m_camera;
  Background m_background;

  public Camera getActiveCamera( )
  {
    return m_camera;
  }

  public Background getBackground( )
  {
    return m_background;
  }

  public void setBackground( Background background )
  {
    m_background=background;
  }

  public void setActiveCamera( Camera camera )
  {
    m_camera=camera;
  }

}
