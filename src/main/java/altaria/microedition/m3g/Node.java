package altaria.microedition.m3g;

public class Node extends Transformable
{
  public Node    m_next;
  Group          m_parent;
  AnimationTrack m_anim;
  Transform      m_t;
  /**
   * The inverse of the rest transform, for a bone of a skeleton.
   */
  Transform      m_rest;

  @Override
  public void addAnimationTrack( AnimationTrack t )
  {
    // Tracks are pushed on the front, so animate runs the most recently added track first.
    t.m_next=m_anim;
    m_anim=t;
  }

  float m_alpha=1;

  public void animate( int t )
  {
    if ( m_anim != null )
      for ( AnimationTrack a = m_anim; a != null; a = a.m_next )
      {
	a.animate( t, this );
      }
  }

  /**
   * t is this bone's whole transform, m_t; skinning reads it followed by the inverse rest.
   */
  void bonify( Transform t )
  {
    if ( m_rest != null )
      t.postMultiply( m_rest );
  }

  /**
   * Returns the node's own m_t, which the next call overwrites. A null t gives this node's
   * composite; otherwise t followed by this node's transform.
   */
  Transform cat( Transform t )
  {
    if ( m_t == null )
	m_t=new Transform();
    if ( t == null )
      {
      getCompositeTransform( m_t );
      }
    else
      {
      t.get( m_t.m );
      catCompositeTransform( m_t );
      }
    return m_t;
  }

  public float getAlphaFactor( )
  {
    return m_alpha;
  }
  boolean m_enabled = true;

  public boolean isRenderingEnabled( )
  {
    return m_enabled;
  }

  public void setAlphaFactor( float a )
  {
    m_alpha=a;
  }

  public void setPickingEnable( boolean p )
  {
  }

  public void setRenderingEnable( boolean r )
  {
    m_enabled=r;
  }

  public void setScope( int i )
  {
  }

  void render( Transform t, float a )
  {
  }

  /**
   * Created on first use.
   */
  Transform t( )
  {
    if ( m_t == null )
	m_t=new Transform();
    return m_t;
  }

  /**
   * m_t holds the rest transform that rendering the skeleton left in it.
   */
  void skeletonize( )
  {
    m_rest = t().duplicate();
    m_rest.invert();
  }

}
