/*
 * Base for scene objects, holding a user ID and a user object. duplicate copies only the ID into a
 * new plain Object3D.
 */
package altaria.microedition.m3g;

public class Object3D
{
  int     m_id;
  Object m_object;
  int m_init;
  boolean m_update;
  Object m_impl;
  static final boolean DEBUG=false;


  public Object3D duplicate( )
  {
    Object3D o = new Object3D();
    o.setUserID(getUserID());
    return o;
  }

  /**
   * Every ID gives null here.
   */
  public Object3D find( int userID )
  {
    return null;
  }

  public void addAnimationTrack( AnimationTrack track )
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

  public void setUserID( int userID )
  {
    m_id=userID;
  }

  public void setUserObject( Object userObject )
  {
    m_object=userObject;
  }

}
