/*
 * Binds a KeyframeSequence, an optional AnimationController and a property ID. animate samples the
 * sequence and writes the value into the node's alpha, orientation, scale or translation.
 */
package altaria.microedition.m3g;

public class AnimationTrack extends Object3D
{
  public static final int ALPHA = 256;
  public static final int ORIENTATION = 268;
  public static final int SCALE = 270;
  public static final int TRANSLATION = 275;

  /**
   * Next track of the same node; Node.addAnimationTrack links them.
   */
  AnimationTrack      m_next;
  KeyframeSequence    m_keyframe;
  AnimationController m_controller;
  int                 m_propertyId;
  /**
   * A buffer reused across calls and replaced only when the sequence's component count changes.
   */
  float[]             m_value;

  /**
   * Sets the node's property from the keyframes at world time t. Without a controller the
   * sequence time is the world time. Properties other than the ones above are left alone.
   */
  void animate( int t, Node node )
  {
    KeyframeSequence ks = m_keyframe;
    // Without keyframes or components there is nothing to sample, so the node keeps its current
    // value.
    if ( ks == null || ks.m_keyframeCount == 0 || ks.m_componentCount == 0 )
      return;
    float st = t;
    AnimationController c = m_controller;
    if ( c != null )
      {
      if ( c.m_weight == 0 )
	return;
      // Equal ends skip this test; otherwise the end itself is already outside, e.g. [0, 100)
      // leaves out 100.
      if ( c.m_activeIntervalStart != c.m_activeIntervalEnd
	  && ( t < c.m_activeIntervalStart || t >= c.m_activeIntervalEnd ) )
	return;
      st = c.m_referenceSequenceTime + c.m_speed * (t - c.m_referenceWorldTime);
      }
    float[] v = m_value;
    if ( v == null || v.length != ks.m_componentCount )
      m_value = v = new float[ks.m_componentCount];
    ks.sample( st, v );

    switch ( m_propertyId )
    {
    case ALPHA:
      {
      // Clamped to 0..1, so a sampled 1.5 gives 1 and -0.2 gives 0.
      float a = v[0];
      if ( a < 0 )
	a = 0;
      else if ( a > 1 )
	a = 1;
      node.setAlphaFactor( a );
      break;
      }
    case ORIENTATION:
      // A quaternion x, y, z, w; an all-zero one has no rotation to set.
      if ( v.length >= 4 && ( v[0] != 0 || v[1] != 0 || v[2] != 0 || v[3] != 0 ) )
	node.setOrientationQuat( v[0], v[1], v[2], v[3] );
      break;
    case SCALE:
      // One component scales all three axes.
      if ( v.length < 3 )
	node.setScale( v[0], v[0], v[0] );
      else
	node.setScale( v[0], v[1], v[2] );
      break;
    case TRANSLATION:
      // A shorter value leaves the translation as it is.
      if ( v.length >= 3 )
	node.setTranslation( v[0], v[1], v[2] );
      break;
    }
  }
}
