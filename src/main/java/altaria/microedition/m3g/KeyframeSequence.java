/*
 * Holds keyframes packed in m_v and samples them for AnimationTrack.animate: sample picks the two
 * keyframes around a time, turns the time into a fraction s between them, then copies, blends
 * linearly or slerps.
 */
package altaria.microedition.m3g;

public class KeyframeSequence extends Object3D
{
  public static final int SLERP = 177;
  public static final int SQUAD = 179;
  public static final int STEP = 180;
  public static final int CONSTANT = 192;
  public static final int LOOP = 193;

  int m_interpolation;
  int m_repeatMode;
  int m_duration;
  int m_validRangeFirst;
  int m_validRangeLast;
  int m_componentCount;
  int m_keyframeCount;
  /**
   * Per keyframe its time followed by m_componentCount values.
   */
  float[] m_v;

  /**
   * Writes the value at sequence time t into out, m_componentCount floats. LOOP wraps t into
   * 0..duration and runs from the last keyframe back to the first; CONSTANT holds the first value
   * before the first keyframe and the last after the last. STEP holds each keyframe until the next
   * one, SLERP and SQUAD interpolate 4-component values as quaternions, and the rest
   * linearly. A valid range whose first keyframe comes after its last uses all keyframes.
   */
  void sample( float t, float[] out )
  {
    int cc = m_componentCount;
    // Keyframe k starts at k*stride; e.g. with 3 components keyframe 2 starts at index 8.
    int stride = cc + 1;
    int k0 = m_validRangeFirst;
    int k1 = m_validRangeLast;
    // Out-of-range bounds fall back to all keyframes too, e.g. a last keyframe of 5 with 3
    // keyframes.
    if ( k0 < 0 || k1 >= m_keyframeCount || k0 > k1 )
      {
      k0 = 0;
      k1 = m_keyframeCount - 1;
      }
    float[] v = m_v;
    float d = m_duration;
    // With no positive duration there is nothing to wrap, so LOOP then acts like CONSTANT.
    boolean loop = m_repeatMode == LOOP && d > 0;
    if ( loop )
      t -= (float) Math.floor( t / d ) * d;

    float t0 = v[k0 * stride];
    float t1 = v[k1 * stride];
    int a;
    int b;
    float s;
    if ( k0 == k1 )
      {
      a = b = k0;
      s = 0;
      }
    else if ( t < t0 || t >= t1 )
      {
      if ( !loop )
	{
	a = b = t < t0 ? k0 : k1;
	s = 0;
	}
      else
	{
	// between the last keyframe and the first one of the next round
	a = k1;
	b = k0;
	float span = d - t1 + t0;
	// E.g. keyframes at 20 and 180 with d 200: span 40, and t 10 gives e 30 and s 0.75 toward the
	// first.
	float e = t >= t1 ? t - t1 : t + d - t1;
	s = span > 0 ? e / span : 0;
	}
      }
    else
      {
      a = k0;
      // Stops one short of k1 so b stays in range; e.g. times 0, 100, 200 and t 150 give a 1, b 2
      // and s 0.5.
      while ( a < k1 - 1 && v[(a + 1) * stride] <= t )
	a++;
      b = a + 1;
      float ta = v[a * stride];
      float span = v[b * stride] - ta;
      s = span > 0 ? (t - ta) / span : 0;
      }

    int ia = a * stride + 1;
    int ib = b * stride + 1;
    // s of 0 covers exact keyframe times and held ends, which are copied as stored.
    if ( m_interpolation == STEP || s <= 0 )
      {
      System.arraycopy( v, ia, out, 0, cc );
      return;
      }
    if ( cc == 4 && ( m_interpolation == SLERP || m_interpolation == SQUAD ) )
      {
      slerp( v, ia, ib, s, out );
      return;
      }
    for ( int i = 0; i < cc; i++)
      out[i] = v[ia + i] + (v[ib + i] - v[ia + i]) * s;
  }

  /**
   * Spherical interpolation between the quaternions at ia and ib, taking the shorter way round.
   * Nearly equal ones are interpolated linearly.
   */
  private static void slerp( float[] v, int ia, int ib, float s, float[] out )
  {
    float x = v[ib], y = v[ib + 1], z = v[ib + 2], w = v[ib + 3];
    float dot = v[ia] * x + v[ia + 1] * y + v[ia + 2] * z + v[ia + 3] * w;
    // q and -q are one rotation, so flipping b takes the shorter arc.
    if ( dot < 0 )
      {
      dot = -dot;
      x = -x;
      y = -y;
      z = -z;
      w = -w;
      }
    float fa = 1 - s;
    float fb = s;
    // Near 1 the sine of the angle nears 0, so the plain weights 1-s and s are kept.
    if ( dot < 0.9995f )
      {
      double o = Math.acos( dot );
      double so = Math.sin( o );
      fa = (float) (Math.sin( (1 - s) * o ) / so);
      fb = (float) (Math.sin( s * o ) / so);
      }
    out[0] = v[ia] * fa + x * fb;
    out[1] = v[ia + 1] * fa + y * fb;
    out[2] = v[ia + 2] * fa + z * fb;
    out[3] = v[ia + 3] * fa + w * fb;
  }
}
