/*
 * Plane n·p + m_d with normal m_n: signedDistance measures a point against it, and closestPoint
 * moves a point onto it along the normal. m_cfr holds -(1 + restitution).
 */
package physics;

import x.Xvector;

public class PhPlane {
  float m_cfr;
  float m_d;
  public float m_friction;
  Xvector m_n;
  PhPlane m_next;
  float m_zmin;
  void closestPoint(Xvector p) {
    p.subMul(this.m_n, this.signedDistance(p));
  }
  void init(float A, float B, float C, float d, float restitution, float friction) {
    m_n = new Xvector();
    m_n.set(A, B, C);
    m_d = -((A*d + B*d) + C*d);
    m_cfr = -(1.0f + restitution);
    m_friction = friction;
  }
  public float signedDistance(Xvector p) {
    return (m_n.dotProduct(p) + m_d);
  }
}
