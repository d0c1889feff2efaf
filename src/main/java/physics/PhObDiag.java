/*
 * Simulates one rigid body whose inertia tensor is diagonal in body space. Position and linear
 * velocity are kept in world space, and orientation is a quaternion driven by body-frame angular
 * velocity. The factory methods build a sphere or a y-axis cylinder and give it an inertia and a
 * PhCap shape. preStep turns velocities into damping forces plus gravity, and step integrates
 * position, velocity and orientation. step then pushes the pose to the scene node and the cap, and
 * rebuilds the world inverse inertia and angular velocity that collision code reads.
 */
package physics;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;

import x.X;
import x.Xvector;

/**
 * Rigid body with a diagonal inertia tensor, built as a sphere or a cylinder.
 */
public class PhObDiag {
  static final float ADAMP   = 0.1f;
  static final float GRAVITY = 9.81f;
  static final float LDAMP   = 0.02f;

  float m_Ixx, m_Iyy, m_Izz;
  public float m_avx, m_avy, m_avz;
  PhCap m_cap;
  public boolean m_collided;
  public boolean m_disabled;
  /**
   * Inverse of the body-space inertia tensor, fixed once inertia has built it.
   */
  PhMat m_ibInv;
  /**
   * Inverse inertia in world space; allocated by inertia and recomputed in every step from the
   * current rotation.
   */
  PhMat m_iwInv;
  public float m_lvx, m_lvy, m_lvz;
  PhOb m_next;
  float m_radius;
  float m_friction, m_mass, m_massInv, m_massXgravity, m_ldampXmass;
  float[] m_mat;
  PhMat m_r;
  PhMat m_rinv;
  Transform m_t;
  float[] m_lp0;
  public float m_lpx, m_lpy, m_lpz;
  Node m_node;
  public float m_groundOffset;
  /**
   * Orientation quaternion (w, x, y, z); w = 1 with a zero vector part is the identity.
   */
  float m_apw, m_apx, m_apy, m_apz;
  /**
   * Angular velocity rotated into world space at the end of step; m_avw0 keeps a copy of that
   * value.
   */
  Xvector m_avw;
  Xvector m_avw0;
  float m_lfx, m_lfy, m_lfz;

  public float m_lvx0, m_lvy0, m_lvz0;
  float m_afx, m_afy, m_afz;

  /**
   * Fills the tensor with the products of inertia negated off the diagonal, then inverts it into
   * m_ibInv. Only the diagonal moments are kept for the Euler equations in step, and both
   * factories pass zero products.
   */
  private void inertia(float Ixx, float Iyy, float Izz, float Ixy, float Ixz, float Iyz) {
    m_Ixx = Ixx;
    m_Iyy = Iyy;
    m_Izz = Izz;
    m_ibInv = new PhMat();
    m_ibInv.set(Ixx, -Ixy, -Ixz, -Ixy, Iyy, -Iyz, -Ixz, -Iyz, Izz);
    m_ibInv.invert();
    m_iwInv = new PhMat();
  }

  public void moveTo(float x, float y, float z) {
    m_lpx = x;
    m_lpy = y;
    m_lpz = z;
    m_node.setTranslation(x, y, z);
  }

  public static PhObDiag createCylinder(float topScale, float mass, Node root, float radius, float height, float friction) {
    PhObDiag o = new PhObDiag(topScale, mass, root, friction);
    o.m_radius = radius;
    // Moment about x and z of a solid cylinder along y; e.g. mass 12, radius 1, height 2 gives
    // (12/12)(3 + 4) = 7, and the y moment is 12 * 1 / 2 = 6.
    float sideInertia = mass / 12.0f * (3.0f * radius * radius + height * height);
    o.inertia(sideInertia, mass * radius * radius / 2.0f, sideInertia, 0, 0, 0);
    // Cap ends are measured from the node origin, which sits m_groundOffset above the base, and
    // are pulled in by the radius; radius 0.5, height 3, ground offset 1 gives -0.5 and 1.5.
    o.m_cap = new PhCap(radius, -o.m_groundOffset + radius, height - o.m_groundOffset - radius);
    return o;
  }

  public static PhObDiag createSphere(float topScale, float mass, Node root, float radius, float friction) {
    PhObDiag o = new PhObDiag(topScale, mass, root, friction);
    o.m_radius = radius;
    // Solid-sphere moment 2mr²/5 on every axis; mass 5, radius 1 gives 2.
    o.inertia((mass * radius * radius * 2.0f) / 5.0f, (mass * radius * radius * 2.0f) / 5.0f, (mass * radius * radius * 2.0f) / 5.0f, 0, 0, 0);
    o.m_groundOffset = radius;
    o.m_cap = new PhCap(radius, 0.0f, 0.0f);
    return o;
  }

  public PhObDiag(float topScale, float mass, Node root, float friction) {
    m_friction = -friction;
    m_mass = mass;
    m_massInv = 1.0f / mass;
    m_massXgravity = GRAVITY * mass;
    m_ldampXmass = LDAMP * (-mass);
    m_mat = new float[16];
    m_r = new PhMat();
    m_rinv = new PhMat();
    m_t = new Transform();
    // With a null root, m_lp0 and m_node stay null, so reset, moveTo, on, off and step all need a
    // non-null root.
    if (root != null) {
      m_lp0 = new float[3];
      root.getTranslation(m_lp0);
      // Reparents root under a new Group in the world and zeroes root's own translation, so the
      // group alone carries the body's translation and rotation; the start position is scaled by
      // topScale along with the group.
      Group group = new Group();
      X.xWorld.removeChild(root);
      X.xWorld.addChild(group);
      group.addChild(root);
      root.setTranslation(0.0f, 0.0f, 0.0f);
      if (topScale != 1.0f) {
        group.setScale(topScale, topScale, topScale);
        m_lp0[0] *= topScale;
        m_lp0[1] *= topScale;
        m_lp0[2] *= topScale;
      }
      m_lpx = m_lp0[0];
      m_lpy = m_lp0[1];
      m_lpz = m_lp0[2];
      m_node = group;
      reset();
      // Taken after reset, so it holds the starting height.
      m_groundOffset = m_lpy;
    }
    m_apw = 1.0f;
    m_avw = new Xvector();
    m_avw0 = new Xvector();
  }

  /**
   * Computes the forces step applies, so it runs before step. Angular damping is -ADAMP * I * ω
   * per axis and linear damping is -LDAMP * m * v; e.g. mass 2 at rest gives m_lfy = -19.62 from
   * gravity alone.
   */
  public void preStep() {
    m_afx = -ADAMP * m_Ixx * m_avx;
    m_afy = -ADAMP * m_Iyy * m_avy;
    m_afz = -ADAMP * m_Izz * m_avz;
    m_lfx = LDAMP * (-m_mass) * m_lvx;
    float f = LDAMP * (-m_mass);
    m_lfy = f * m_lvy;
    m_lfy -= m_massXgravity;
    m_lfz = f * m_lvz;
  }

  public void off() {
    m_disabled = true;
    m_node.setRenderingEnable(false);
  }

  public void on() {
    m_disabled = false;
    m_node.setRenderingEnable(true);
  }

  /**
   * Writes a row-major 4x4 rotation with no translation. Scaling by 2/sqLen rather than 2 lets a
   * quaternion that is not exactly unit length still yield a rotation.
   */
  static final void quatToMatrix(float[] mat, float x, float y, float z, float w, float sqLen) {
    float xx = x * x;
    float yy = y * y;
    float zz = z * z;
    float xy = x * y;
    float wz = w * z;
    float xz = x * z;
    float wy = w * y;
    float yz = y * z;
    float wx = w * x;
    float f = 2.0f / sqLen;
    mat[0] = 1.0f - (yy + zz) * f;
    mat[1] = (xy - wz) * f;
    mat[2] = (xz + wy) * f;
    mat[3] = 0.0f;
    mat[4] = (xy + wz) * f;
    mat[5] = 1.0f - (xx + zz) * f;
    mat[6] = (yz - wx) * f;
    mat[7] = 0.0f;
    mat[8] = (xz - wy) * f;
    mat[9] = (yz + wx) * f;
    mat[10] = 1.0f - ((xx + yy) * f);
    mat[11] = 0.0f;
    mat[12] = 0.0f;
    mat[13] = 0.0f;
    mat[14] = 0.0f;
    mat[15] = 1.0f;
  }

  public void reset() {
    m_collided = false;
    on();
    m_lpx = m_lp0[0];
    m_lpy = m_lp0[1];
    m_lpz = m_lp0[2];
    m_node.setTranslation(m_lpx, m_lpy, m_lpz);
    velocity(0.0f, 0.0f, 0.0f);
    avelocity(0.0f, 0.0f, 0.0f);
    m_apw = 1.0f;
    m_apx = 0.0f;
    m_apy = 0.0f;
    m_apz = 0.0f;
    m_t.setIdentity();
    m_node.setTransform(m_t);
  }

  public void step(float timestep) {
    // Position advances with the velocity from before this step's forces; velocity then gains
    // force times dt over mass.
    m_lpx += m_lvx * timestep;
    m_lpy += m_lvy * timestep;
    m_lpz += m_lvz * timestep;
    m_lvx += m_lfx * (m_massInv * timestep);
    m_lvy += m_lfy * (m_massInv * timestep);
    m_lvz += m_lfz * (m_massInv * timestep);
    // Snapshot the velocity after applying forces.
    m_lvx0 = m_lvx;
    m_lvy0 = m_lvy;
    m_lvz0 = m_lvz;
    // Copies of the old angular velocity, so the quaternion and all three Euler updates use
    // pre-step values, not partly updated ones.
    float avx = m_avx;
    float avy = m_avy;
    float avz = m_avz;
    float halfdt = 0.5f * timestep;
    float w1 = m_apw;
    float x1 = m_apx;
    float y1 = m_apy;
    float z1 = m_apz;
    // Adds dt/2 * q ⊗ (0, ω), the quaternion derivative for an angular velocity given in body
    // axes.
    float w2 = w1 - (((x1 * avx) + (y1 * avy)) + (z1 * avz)) * halfdt;
    float x2 = x1 + halfdt * (((w1 * avx) - (z1 * avy)) + (y1 * avz));
    float y2 = y1 + halfdt * (((z1 * avx) + (w1 * avy)) - (x1 * avz));
    float z2 = z1 + halfdt * (((x1 * avy) - (y1 * avx)) + (w1 * avz));
    float lenSq = (((x2 * x2) + (y2 * y2)) + (z2 * z2)) + (w2 * w2);
    // Outside the band, scales by (1 + s)/(2s), a first-order approximation of 1/√s; e.g. s = 1.01
    // gives alpha ≈ 0.99505 and a new squared length of about 1.00002.
    if (lenSq < 0.9999f || lenSq > 1.0001f) {
      float alpha = (1.0f + lenSq) / (2.0f * lenSq);
      w2 *= alpha;
      x2 *= alpha;
      y2 *= alpha;
      z2 *= alpha;
      lenSq *= alpha * alpha;
    }
    m_apw = w2;
    m_apx = x2;
    m_apy = y2;
    m_apz = z2;
    // Explicit Euler step of Euler's rigid-body equations: each axis gains the gyroscopic term (Ij
    // - Ik) * ωj * ωk plus the damping torque, times dt over its own moment.
    m_avx = avy * avz * ((m_Iyy - m_Izz) * timestep / m_Ixx) + m_afx * (timestep / m_Ixx) + avx;
    m_avy = avz * avx * ((m_Izz - m_Ixx) * timestep / m_Iyy) + m_afy * (timestep / m_Iyy) + avy;
    m_avz = avz + (avx * avy * (timestep * (m_Ixx - m_Iyy) / m_Izz) + m_afz * (timestep / m_Izz));
    float[] mat = m_mat;
    quatToMatrix(mat, x2, y2, z2, w2, lenSq);
    m_node.setTranslation(m_lpx, m_lpy, m_lpz);
    m_t.set(m_mat);
    m_node.setTransform(m_t);
    m_cap.transform(mat, m_lpx, m_lpy, m_lpz);
    // Rebuilds the world inverse inertia from m_ibInv, the rotation m_r and its transpose m_rinv,
    // which is a rotation's inverse.
    m_r.set(mat[0], mat[1], mat[2], mat[4], mat[5], mat[6], mat[8], mat[9], mat[10]);
    m_iwInv.multiply(m_ibInv, m_r);
    m_rinv.set(mat[0], mat[4], mat[8], mat[1], mat[5], mat[9], mat[2], mat[6], mat[10]);
    m_iwInv.multiply(m_rinv, m_iwInv);
    // Body angular velocity rotated by m_r into world space for the collision impulses.
    m_avw.set(m_avx, m_avy, m_avz);
    m_r.multiply(m_avw);
    m_avw0.set(m_avw);
  }

  /**
   * True when a and b differ by more than 0.01 either way.
   */
  boolean neq(float a, float b) {
    float f = a - b;
    return f < -0.01f || f > 0.01f;
  }

  public void velocity(float x, float y, float z) {
    m_lvx = x;
    m_lvy = y;
    m_lvz = z;
  }

  public void avelocity(float ax, float ay, float az) {
    m_avx = ax;
    m_avy = ay;
    m_avz = az;
  }
}
