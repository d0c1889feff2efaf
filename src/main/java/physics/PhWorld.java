/*
 * Advances every linked object in fixed TSTEP increments and carries unused time to the next call.
 * After each increment it tests each enabled pair of objects once and each enabled object against
 * every plane. Hits become impulses on linear velocity and world angular velocity, then on body
 * angular velocity through rotateInv. Objects and planes sit in singly linked lists, newest first,
 * and phStepDone runs after every increment.
 */
package physics;

import x.X;
import x.Xvector;

/** 
 * Rigid-body world: steps all objects at a fixed timestep and resolves
 * object-object and object-plane collisions.
 */
public class PhWorld extends X {
  static final float CFR_OBJECT = -1.6f;
  /**
   * About 1/180 second per increment.
   */
  public static final float TSTEP = 0.0055555557f;
  PhOb m_all;
  PhPlane m_planes;
  float m_trem;
  /**
   * Scratch vectors shared by collide and collidePlane and overwritten on each call.
   */
  Xvector m_cross1 = new Xvector();
  Xvector m_cross2 = new Xvector();
  Xvector m_ct = new Xvector();

  public void add(PhOb ob) {
    ob.m_next = m_all;
    m_all = ob;
  }

  public PhPlane addPlane(PhPlane rba, float a, float b, float c, float d, float e, float f) {
    rba.init(a, b, c, d, e, f);
    rba.m_next = m_planes;
    m_planes = rba;
    return rba;
  }

  /**
   * Approach speed is the relative velocity of the two contact points, v + ω × r for each body,
   * projected on cv; only a negative value gets an impulse.
   */
  void collide(PhOb a, PhOb b, Xvector cv, Xvector ap, Xvector bp) {
    float cvx = cv.m_x;
    float cvy = cv.m_y;
    float cvz = cv.m_z;
    Xvector av = m_cross1;
    av.crossProduct(a.m_avw, ap);
    Xvector bv = m_cross2;
    bv.crossProduct(b.m_avw, bp);

    float dot = dot(cvx,cvy,cvz, ((a.m_lv.m_x + av.m_x) - (b.m_lv.m_x + bv.m_x)),
        ((a.m_lv.m_y + av.m_y) - (b.m_lv.m_y + bv.m_y)),
        ((a.m_lv.m_z + av.m_z) - (b.m_lv.m_z + bv.m_z)));
    if (dot < 0.0f) {
      float sInv = a.m_massInv;
      float oInv = b.m_massInv;
      av.crossProduct(ap, cv);
      a.m_iwInv.multiply(av);
      av.crossProduct(av, ap);
      // Effective-mass denominator: both inverse masses plus n · ((I⁻¹(r × n)) × r) for each body.
      float denominator = sInv + oInv + av.dotProduct(cvx, cvy, cvz);
      bv.crossProduct(bp, cv);
      b.m_iwInv.multiply(bv);
      bv.crossProduct(bv, bp);
      // -1.6 equals -(1 + 0.6), a restitution of 0.6; e.g. dot -2 with denominator 1 gives mag
      // 3.2, pushing a along cv and b the opposite way.
      float mag = (CFR_OBJECT * dot) / (denominator + bv.dotProduct(cvx, cvy, cvz));
      float mx = cvx * mag;
      float my = cvy * mag;
      float mz = cvz * mag;
      a.m_lv.m_x += mx * sInv;
      a.m_lv.m_y += my * sInv;
      a.m_lv.m_z += mz * sInv;
      a.m_lv.limit(PhOb.LIMITV);
      b.m_lv.m_x -= mx * oInv;
      b.m_lv.m_y -= my * oInv;
      b.m_lv.m_z -= mz * oInv;
      b.m_lv.limit(PhOb.LIMITV);
      // ap and bp are overwritten with r × impulse, so the caps' contact points no longer hold
      // offsets after this call.
      ap.crossProduct(mx, my, mz);
      a.m_iwInv.multiplyVxM(ap);
      a.m_avw.add(ap);
      a.m_ap.rotateInv(a.m_av, a.m_avw);
      a.m_av.limit(PhOb.LIMITA);
      bp.crossProduct(mx, my, mz);
      b.m_iwInv.multiplyVxM(bp);
      b.m_avw.subtract(bp);
      b.m_ap.rotateInv(b.m_av, b.m_avw);
      b.m_av.limit(PhOb.LIMITA);
    }
  }

  void collidePlane(PhOb ob, PhPlane p, Xvector cv, Xvector cp, float timestep) {
    float cvx = cv.m_x;
    float cvy = cv.m_y;
    float cvz = cv.m_z;
    Xvector av = m_cross1;
    av.crossProduct(ob.m_avw, cp);
    float vx = ob.m_lv.m_x + av.m_x;
    float vy = ob.m_lv.m_y + av.m_y;
    float vz = ob.m_lv.m_z + av.m_z;
    float vn = dot(cvx, cvy, cvz, vx, vy, vz);
    if (vn < 0.0f) {
      float slide;
      Xvector ct = m_ct;
      ct.set(cvx, cvy, cvz);
      // (n × v) × n is the part of v along the plane; normalized into ct, it gives the sliding
      // speed slide.
      ct.crossProduct(vx, vy, vz);
      ct.crossProduct(cvx, cvy, cvz);

      if (ct.magnitudeApprox() == 0.0f) {
        slide = 0.0f;
      } else {
        ct.normalize();
        slide = dot(vx, vy, vz, ct.m_x, ct.m_y, ct.m_z);
      }
      av.crossProduct(cp, cv);
      ob.m_iwInv.multiply(av);
      av.crossProduct(av, cp);
      float oInv = ob.m_massInv;
      float oInv2 = oInv + av.dotProduct(cv);
      float mag = (p.m_cfr * vn) / oInv2;
      float mx = cvx * mag;
      float my = cvy * mag;
      float mz = cvz * mag;
      if (slide != 0.0f) {
        // Friction is capped at the summed friction values times the normal impulse.
        float d = (ob.m_friction + p.m_friction) * mag;
        float f = slide < 0.0f ? -slide : slide;
        av.crossProduct(cp, ct);
        ob.m_iwInv.multiply(av);
        av.crossProduct(av, cp);
        float frictionImpulse = f / (oInv + av.dotProduct(ct));
        // Written as !(x < d) so a NaN impulse also falls to the cap d.
        if (!(frictionImpulse < d)) {
          frictionImpulse = d;
        }
        ct.multiply(-frictionImpulse);
      }
      ob.m_lv.m_x += (ct.m_x + mx) * oInv;
      ob.m_lv.m_y += (ct.m_y + my) * oInv;
      ob.m_lv.m_z += (ct.m_z + mz) * oInv;
      ob.m_lv.limit(PhOb.LIMITV);
      cp.crossProduct((mx + ct.m_x), (my + ct.m_y), (mz + ct.m_z));
      ob.m_iwInv.multiplyVxM(cp);
      ob.m_avw.add(cp);
      ob.m_ap.rotateInv(ob.m_av, ob.m_avw);
      ob.m_av.limit(PhOb.LIMITA);
    }
  }

  public void resetAll() {
    for (PhOb phOb = m_all; phOb != null; phOb = phOb.m_next) {
      phOb.reset();
    }
    // Drops leftover time so the next stepAll starts from zero.
    m_trem = 0.0f;
  }

  public void stepAll(float elapsed) {
    // E.g. elapsed 0.02 with nothing left over runs three increments, about 0.016667, and keeps
    // about 0.003333.
    float realTimestep = elapsed + m_trem;
    while (realTimestep >= TSTEP){
      realTimestep -= TSTEP;
      for (PhOb phOb = m_all; phOb != null; phOb = phOb.m_next) {
        if (!phOb.m_disabled) {
          phOb.step(TSTEP);
        }
      }
      for (PhOb phOb = m_all; phOb != null; phOb = phOb.m_next) {
        if (!phOb.m_disabled) {
          PhCap cap = phOb.m_cap;
          // Starting at phOb.m_next visits each unordered pair once.
          for (PhOb other = phOb.m_next; other != null; other = other.m_next) {
            if (!other.m_disabled && cap.collide(other.m_cap)) {
              collide(phOb, other, cap.m_cv, cap.m_cp, other.m_cap.m_cp);
            }
          }
          for (PhPlane phPlane = m_planes; phPlane != null; phPlane = phPlane.m_next) {
            if (cap.collidePlane(phPlane, cap.m_origin, phOb.m_radius)) {
              collidePlane(phOb, phPlane, cap.m_cv, cap.m_cp, TSTEP);
            }
            // A cap whose m_y1 is nonzero also tests its second end, using m_radius1.
            if (cap.m_y1 != 0.0f && cap.collidePlane(phPlane, cap.m_endpoint, phOb.m_radius1)) {
              collidePlane(phOb, phPlane, cap.m_cv, cap.m_cp, TSTEP);
            }
          }
        }
      }
      phStepDone();
    }
    m_trem = realTimestep;
  }
  /** Subclass hook fired at the end of each step. */
  public void phStepDone() { }
  private static float dot(float x1,float y1,float z1, float x2,float y2,float z2) {
    return (x1*x2)+(y1*y2)+(z1*z2);
  }
}
