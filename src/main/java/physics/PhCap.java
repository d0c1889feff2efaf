package physics;

import x.Xvector;

public class PhCap {
	
    final static float FT    = 0.3048f;
    final static float IN    = 0.0254f;
    
    final static float SMALL = 0.00001f;
    
    static int m_cycle;
    
    Xvector m_cp;
    Xvector m_cv;
    
    Xvector m_origin;
    Xvector m_endpoint;
    public Xvector m_direction;
    
    float m_basesq;
    
    // closest point parameters along each axis, set by distanceSquared
    float m_sc;
    float m_tc;
    
    float m_wx;
    float m_wy;
    float m_wz;
    float m_radius;
    float m_y0;
    float m_y1;

  //-------------------------------------------------//  
  boolean collide (PhCap cap) {
	// Overlap is when the closest distance between the two axis segments is at most the sum of the
	// radii. On a hit, each m_cp becomes the point on that capsule's surface that faces the other,
	// relative to its own m_wx/m_wy/m_wz.
	float dr = m_radius + cap.m_radius;
	
    boolean q = distanceSquared(cap) <= dr*dr;
    if (q) {
      // m_sc and m_tc come from the distanceSquared call above. m_sc belongs to this axis and m_tc
      // to the other.
      m_cp.set (m_origin);
      m_cp.multiply (1-m_sc);
      m_cp.addMul (m_endpoint, m_sc);
      
      cap.m_cp.set (cap.m_origin);
      cap.m_cp.multiply (1-m_tc);
      cap.m_cp.addMul (cap.m_endpoint, m_tc);
      
      // m_cv points from the other capsule toward this one. This point moves back by its own
      // radius and the other point moves forward by its radius.
      m_cv.set (m_cp);
      m_cv.subtract (cap.m_cp);
      m_cv.normalize ();
      m_cp.addMul (m_cv, -m_radius);
      cap.m_cp.addMul (m_cv, cap.m_radius);
      
      m_cp.m_x -= m_wx;
      m_cp.m_y -= m_wy;
      m_cp.m_z -= m_wz;
      
      cap.m_cp.m_x -= cap.m_wx;
      cap.m_cp.m_y -= cap.m_wy;
      cap.m_cp.m_z -= cap.m_wz;
    }
    
	return q;
  }
  //-------------------------------------------------//  
  boolean collidePlane (PhPlane plane) {
	float originDistance = plane.signedDistance (m_origin);
	float endDistance = plane.signedDistance (m_endpoint);
	
	// When both ends are within a radius of the plane, contact is taken at the body position
	// instead of at an end.
	if (originDistance < m_radius && endDistance < m_radius) {
      m_cp.set (m_wx, m_wy, m_wz);
      
      plane.signedDistance (m_cp);
    } else if (originDistance < endDistance) {
      if (originDistance >= m_radius) {return false;}
      m_cp.set (m_origin);
    } else {
      if (endDistance >= m_radius) {return false;}
      m_cp.set (m_endpoint);
    }
    
    // m_cv carries the plane normal as the contact direction. m_cp is pushed a radius against it
    // onto the surface.
    m_cv.set (plane.m_n);
    m_cp.subMul (plane.m_n, m_radius);
    
    m_cp.m_x -= m_wx;
    m_cp.m_y -= m_wy;
    m_cp.m_z -= m_wz;
    
    return true;
  }
  //-------------------------------------------------//  
  boolean collidePlane (PhPlane plane, Xvector origin, float radius) {
    float dP = plane.signedDistance (origin);
    if (dP >= radius) {return false;}
    
    m_cp.set (origin);
    
    m_cv.set (plane.m_n);
    m_cp.subMul (plane.m_n, radius);
    
    m_cp.m_x -= m_wx;
    m_cp.m_y -= m_wy;
    m_cp.m_z -= m_wz;

    // This applies only on a plane whose normal is exactly +y, with the contact below the body
    // position. A tilted axis whose horizontal squared length is nonzero but under m_basesq shifts
    // the contact by that horizontal part.
    if (m_basesq != 0 && plane.m_n.m_y == 1.0f && m_cp.m_y < 0) {
      float t = m_direction.m_x * m_direction.m_x + m_direction.m_z * m_direction.m_z;
      if (t != 0 && t < m_basesq) { 
        m_cp.m_x += m_direction.m_x;
        m_cp.m_z += m_direction.m_z; 
      }  
    }   

    return true;
  }
  //-------------------------------------------------//  
  float distanceSquared (PhCap cap) {
    // Finds the closest points between origin+s*direction and cap.origin+t*direction, with s and t
    // clamped to [0,1]. It leaves s in m_sc, t in m_tc and their difference in m_cv, and returns
    // the squared length of that difference.
    float A;
    float B;
    float C;
    float D;
    float E;
    float sN;
    float sD;
    float tN;
    float tD;
    
    m_cv.set (m_origin);
    m_cv.subtract (cap.m_origin);
 
    // Work out the dot products of the axes and the offset
    A = m_direction.dotProduct (m_direction);
    B = m_direction.dotProduct (cap.m_direction);
    C = cap.m_direction.dotProduct (cap.m_direction);
    D = m_direction.dotProduct (m_cv);
    E = cap.m_direction.dotProduct (m_cv);
    
    // Work out the denominator, 
    // will be zero if the lines are parallel
    sD = A*C - B*B;
    tN = E;
    tD = C;
 
    // Within SMALL of zero the axes count as parallel. Setting sD = C keeps the later division
    // defined.
    if (sD >= -SMALL && sD < SMALL) {
      // Parallel axes: take s = 0
      sN = 0;
      sD = C;
    } else {
      // Work out the position on the line that is closest to the other line
      sN = (B*E - C*D);
      
      // If s is below 0, set s = 0
      if (sN < 0.0f) {              
        sN = 0;
      }
      
      // If s is over 1, set s = 1
      else if (sN > sD) {        
        sN = sD;
        tN = E + B;
      }
      else {
        tN = (A*E - B*D);
        tD = sD;
      }
    }
    
    if (tN < 0.0f) {  
      // If t is below 0, set t = 0
      m_tc = 0;    
      // Ensure s is within [0, 1]
      if (-D < 0.0f) {
        m_sc = 0;    
      }
      else if (-D > A) {  
        m_sc = 1;    
      }
      else if (A == 0) {
        m_sc = 0;
      }
      else { 
        m_sc = -D / A; 
      }
    }
    else if (tN > tD) {  // If t is over 1, set t = 1
      m_tc = 1;

      // Ensure s is within [0, 1]
      if ((-D + B) < 0.0f) {              
        m_sc = 0;
      }
      else if ((-D + B) > A) {       
        m_sc = 1;
      }
      else if (A == 0) {
        m_sc = 0;
      }
      else {
        m_sc = (-D + B) / A; 
      }
    }
    else {
      // Work out 's' and 't', avoiding division by zero
      if (tD == 0) {
        m_tc = 0;
      }
      else {
        m_tc = tN / tD;
      }
      
      // sD or tD is zero only for a zero-length axis, which then pins its parameter to 0.
      if (sD == 0) {
        m_sc = 0;
      }
      else {
        m_sc = sN / sD;
      }
    }

    // Get the difference of the two closest points
    m_cv.addMul (m_direction, m_sc);
    m_cv.subMul (cap.m_direction, m_tc);
    
    return m_cv.dotProduct (m_cv);
  }
  //-------------------------------------------------//  
  public PhCap (float radius, float cap0, float cap1) { 
    m_radius = radius;
    m_y0 = cap0;
    m_y1 = cap1;
    m_cp = new Xvector();
    m_cv = new Xvector();
    m_origin = new Xvector();
    m_endpoint = new Xvector();
    m_direction = new Xvector();
    m_direction.set(0, 1, 0);
  }
  //-------------------------------------------------//  
  void transform (float pr[], float tx, float ty, float tz) { 
    // When both offsets are zero the cap is a single point at the position, which acts as a
    // sphere. Its direction is then zero, so distanceSquared sees a zero-length axis.
    if (m_y0 == 0 && m_y1 == 0) {
      m_origin.set (tx, ty, tz);
      m_endpoint.set (tx, ty, tz);
      m_direction.set (0, 0, 0);
    }
    else {
      // pr is a row-major 4x4 whose elements 1, 5 and 9 are the rotated local y axis. For example,
      // with identity rotation, m_y0 0.1, m_y1 0.5 and position (0,1,0), the result is origin
      // (0,1.1,0), endpoint (0,1.5,0) and direction (0,0.4,0).
      m_origin.set (  pr[1] *m_y0 + tx, 
                      pr[5] *m_y0 + ty, 
                      pr[9] *m_y0 + tz );
      m_endpoint.set (pr[1] *m_y1 + tx, 
                      pr[5] *m_y1 + ty, 
                      pr[9] *m_y1 + tz );
                      
      m_direction.set (m_endpoint);
      m_direction.subtract (m_origin);
    }
    
    m_wx = tx;
    m_wy = ty;
    m_wz = tz;
  }
}
