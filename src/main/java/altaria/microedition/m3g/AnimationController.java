/*
 * Holds the settings AnimationTrack.animate reads to decide whether a track applies and at what
 * sequence time.
 */
package altaria.microedition.m3g;

/**
 * Maps world time to sequence time: m_referenceSequenceTime + m_speed * (world time -
 * m_referenceWorldTime). A track is applied only while the world time is in the active interval
 * [start, end); equal ends mean always active. A weight of 0 turns its tracks off; other weights
 * are not blended.
 */
public class AnimationController extends Object3D
{
  float m_speed = 1;
  float m_weight = 1;
  int   m_activeIntervalStart;
  int   m_activeIntervalEnd;
  /**
   * E.g. reference sequence time 10, reference world time 100 and speed 2 give sequence time 30 at
   * world time 110.
   */
  float m_referenceSequenceTime;
  int   m_referenceWorldTime;
}
