/*
 * Holds the components a mesh is drawn with: compositing, polygon mode, fog, material and one
 * texture. The setters store references as given, null included, with no check or copy.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D
{
  CompositingMode m_cm;
  PolygonMode     m_pm;
  Fog             m_fog;
  Material        m_material;
  /**
   * Only texture unit 0 is kept, as AppView draws with one texture.
   */
  Texture2D       m_texture;

  /**
   * The copy shares the components; a caller that changes one duplicates it first.
   */
  @Override
  public Object3D duplicate( )
  {
    Appearance a = new Appearance();
    a.setUserID( getUserID() );
    // Only references are copied, so changing the shared material itself shows in both
    // appearances, while a setter on one replaces its component in that one alone.
    a.m_cm = m_cm;
    a.m_pm = m_pm;
    a.m_fog = m_fog;
    a.m_material = m_material;
    a.m_texture = m_texture;
    return a;
  }

  public Material getMaterial( )
  {
    return m_material;
  }

  /**
   * Any unit other than 0 reads as null.
   */
  public Texture2D getTexture( int unit )
  {
    return unit == 0 ? m_texture : null;
  }

  public void setCompositingMode( CompositingMode cm )
  {
    m_cm = cm;
  }

  public void setFog( Fog fog )
  {
    m_fog = fog;
  }

  /**
   * Meshes are drawn in scene graph order, so the layer is not used.
   */
  public void setLayer( int layer )
  {
  }

  public void setMaterial( Material material )
  {
    m_material = material;
  }

  public void setPolygonMode( PolygonMode pm )
  {
    m_pm = pm;
  }

  /**
   * Units other than 0 are ignored.
   */
  public void setTexture( int unit, Texture2D texture )
  {
    if ( unit == 0 )
      m_texture = texture;
  }
}
