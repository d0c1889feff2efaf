/*
 * Keeps a node's local transform as an optional translation, rotation, scale and general matrix,
 * each null until set. catCompositeTransform post-multiplies them onto a given transform in the
 * order translation, rotation, scale, matrix. A point is therefore moved first by m_tr and last by
 * the translation. getCompositeTransform starts that chain from identity, copies m_tr directly
 * when only it is set, or gives identity when nothing is set.
 */
package altaria.microedition.m3g;

import x.Xvector;

public class Transformable extends Object3D
{
  public Transform m_tr;

  Xvector m_pos;
  Transform m_rot;
  Xvector m_scale;

  /**
   * The order gives T·R·S·M. Changing it changes where points end up whenever rotation or scale is
   * present.
   */
  void catCompositeTransform( Transform t )
  {
    if ( m_pos != null )
      t.postTranslate( m_pos.m_x, m_pos.m_y, m_pos.m_z );
    if ( m_rot != null )
	t.postMultiply( m_rot );
    if ( m_scale != null )
      t.postScale( m_scale.m_x, m_scale.m_y, m_scale.m_z );
    if ( m_tr != null )
	t.postMultiply( m_tr );
  }

  /**
   * Rotation and matrix are duplicated, so later changes to one object leave the other alone.
   * Translation and scale go through the setters, which store the numbers in this object's own
   * vectors.
   */
  void copy( Transformable a )
  {
    if ( a.m_pos != null )
      setTranslation( a.m_pos.m_x, a.m_pos.m_y, a.m_pos.m_z );
    if ( a.m_scale  != null )
	setScale( a.m_scale.m_x, a.m_scale.m_y, a.m_scale.m_z );
    if ( a.m_rot != null )
      m_rot = a.m_rot.duplicate();
    if ( a.m_tr != null )
	m_tr = a.m_tr.duplicate();
  }

  public void getCompositeTransform( Transform b )
  {
    if ( m_pos!= null || m_rot != null ||
        m_scale != null)
      {
      b.setIdentity();
      catCompositeTransform( b );
      }
    else
      if ( m_tr != null )
	m_tr.get( b.m );
      else
	b.setIdentity();
  }

  /**
   * Reads as 1,1,1 while no scale has been set.
   */
  public void getScale( float[] val )
  {
    if ( m_scale == null )
      {
      val[0]=val[1]=val[2]=1.0f;
      }
    else
      {
      val[0]=m_scale.m_x;
      val[1]=m_scale.m_y;
      val[2]=m_scale.m_z;      
      }
  }

  public void getTransform( Transform transform )
  {
    if ( m_tr == null )
      transform.setIdentity();
    else
      m_tr.get( transform.m );
  }

  /**
   * Reads m_pos directly, so setTranslation must have been called first.
   */
  public void getTranslation( float[] xyz )
  {
    xyz[0]=m_pos.m_x;
    xyz[1]=m_pos.m_y;
    xyz[2]=m_pos.m_z;
  }

  /**
   * Resetting to identity first makes each call replace the orientation rather than add to it.
   */
  public void setOrientation( float angle, float ax, float ay, float az )
  {
  if ( m_rot == null )
    m_rot = new Transform();
  else
    m_rot.setIdentity();

    m_rot.postRotate( angle, ax, ay, az );
  }

void setOrientationQuat( float qx, float qy, float qz, float qw )
{
  if ( m_rot == null )
    m_rot = new Transform();
  m_rot.quatToMatrix(qx, qy, qz,qw );
}

  public void setScale( float x, float y, float z )
  {
    if ( m_scale == null )
      m_scale=new Xvector();
    m_scale.set( x, y,z );
  }

  public void setTransform( Transform transform )
  {
    if ( m_tr == null )
      m_tr=new Transform();
    m_tr.set(transform);
  }

  public void setTranslation( float x, float y, float z )
  {
    if ( m_pos == null )
      m_pos=new Xvector();
    m_pos.set(x,y,z);
  }
}
