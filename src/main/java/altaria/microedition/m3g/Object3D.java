package altaria.microedition.m3g;

public class Object3D
{
  int     m_id;
  Object m_object;
  int m_init;
  boolean m_update;
  Object m_impl;
  static final boolean DEBUG=false;


  /**
   * Copies only the user ID; the user object is not carried over.
   */
  public Object3D duplicate( )
  {
    Object3D o = new Object3D();
    o.setUserID(getUserID());
    return o;
  }

  /**
   * Always returns null.
   */
  public Object3D find( int arg0 )
  {
    return null;
  }

  public void addAnimationTrack( AnimationTrack arg0 )
  {
  }

  public int getUserID( )
  {
    return m_id;
  }

  public Object getUserObject( )
  {
    return m_object;
  }

  public void setUserID( int arg0 )
  {
    m_id=arg0;
  }

  public void setUserObject( Object arg0 )
  {
    m_object=arg0;
  }

}
