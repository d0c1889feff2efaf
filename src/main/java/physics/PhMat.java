/*
 * Holds a 3x3 float matrix in row-major order, with m_0 to m_2 as the first row, and provides what
 * a rigid body needs for its orientation: a rotation built from a quaternion, transpose, inverse,
 * products with vectors and matrices, and a 4x4 array for a scene transform. Each operation writes
 * into the receiver. Those that also read a matrix compute every new value before set stores it,
 * so a matrix may be passed as its own argument.
 */
package physics;

import x.Xquaternion;
import x.Xvector;

public class PhMat {
    
    public float  m_0;
    public float  m_1;
    public float  m_2;
    
    public float  m_3;
    public float  m_4;
    public float  m_5;
    
    public float  m_6;
    public float  m_7;
    public float  m_8;
  
  //-------------------------------------------------//  
  public void get4x4 (float[] p) {
    p[0]  =  m_0;
    p[1]  =  m_1;
    p[2]  =  m_2;
    p[3]  =  0;
    
    p[4]  =  m_3;
    p[5]  =  m_4;
    p[6]  =  m_5;
    p[7]  =  0;
    
    p[8]  =  m_6;
    p[9]  =  m_7;
    p[10] =  m_8;
    p[11] =  0;
    
    p[12] = 0;
    p[13] = 0;
    p[14] = 0;
    p[15] = 1;
  }
  //-------------------------------------------------//  
  public void invert () {
    // These products are shared by the determinant and by the adjugate entries below.
    float a0 = m_0 * m_4;
    float a1 = m_0 * m_5;
    float a2 = m_1 * m_3;
    float a3 = m_2 * m_3;
    float a4 = m_1 * m_6;
    float a5 = m_2 * m_6;

    float determinant = (a0 * m_8 - a1 * m_7 - a2 * m_8 
                       + a3 * m_7 + a4 * m_5 - a5 * m_4);

    // A singular matrix is left unchanged, so the caller gets the input back rather than an
    // inverse.
    if (determinant == 0) {return;}
    float idet = 1/determinant;
    
    set( ( m_4 * m_8 - m_5 * m_7) * idet,
        -( m_1 * m_8 - m_2 * m_7) * idet,
         ( m_1 * m_5 - m_2 * m_4) * idet,
         
        -( m_3 * m_8 - m_5 * m_6) * idet,
         ( m_0 * m_8 - a5       ) * idet,
        -( a1        - a3       ) * idet,
         
         ( m_3 * m_7 - m_4 * m_6) * idet,
        -( m_0 * m_7 - a4       ) * idet,
         ( a0        - a2       ) * idet ); 
  }
  //-------------------------------------------------//  
  public void multiply (Xvector v) {
    v.set( v.m_x*m_0 + v.m_y*m_1 + v.m_z*m_2,
           v.m_x*m_3 + v.m_y*m_4 + v.m_z*m_5,
           v.m_x*m_6 + v.m_y*m_7 + v.m_z*m_8 );
  }
  //-------------------------------------------------//  
  public void multiplyVxM (Xvector v) {
    // Treats v as a row vector, which equals multiplying by the transpose; for a rotation this
    // applies the inverse rotation.
    v.set( v.m_x*m_0 + v.m_y*m_3 + v.m_z*m_6,
           v.m_x*m_1 + v.m_y*m_4 + v.m_z*m_7,
           v.m_x*m_2 + v.m_y*m_5 + v.m_z*m_8 );
  }
  //-------------------------------------------------//  
  public void multiply (PhMat t) {
    // The result is t·this, following the argument order of multiply(t, q).
    multiply (this, t);
  }
  //-------------------------------------------------//  
  public void multiply (PhMat t, PhMat q) {
    // Computes q·t, not t·q: a0 is row 0 of q dotted with column 0 of t. All nine sums are held in
    // locals before set, so the receiver may also be t or q.
    float a0  = t.m_0*q.m_0 + t.m_3*q.m_1 + t.m_6*q.m_2;
    float a1  = t.m_1*q.m_0 + t.m_4*q.m_1 + t.m_7*q.m_2;
    float a2  = t.m_2*q.m_0 + t.m_5*q.m_1 + t.m_8*q.m_2;
    float a3  = t.m_0*q.m_3 + t.m_3*q.m_4 + t.m_6*q.m_5;
    float a4  = t.m_1*q.m_3 + t.m_4*q.m_4 + t.m_7*q.m_5;
    float a5  = t.m_2*q.m_3 + t.m_5*q.m_4 + t.m_8*q.m_5;
    float a6  = t.m_0*q.m_6 + t.m_3*q.m_7 + t.m_6*q.m_8;
    float a7  = t.m_1*q.m_6 + t.m_4*q.m_7 + t.m_7*q.m_8;
    float a8  = t.m_2*q.m_6 + t.m_5*q.m_7 + t.m_8*q.m_8;
    
    set( a0, a1, a2,
         a3, a4, a5,
         a6, a7, a8 );
  }
  //-------------------------------------------------//  
  public void set (
         float _m0, float _m1, float _m2,
         float _m3, float _m4, float _m5,
         float _m6, float _m7, float _m8 ) {

    m_0 = _m0; m_1 = _m1; m_2 = _m2;
    m_3 = _m3; m_4 = _m4; m_5 = _m5;
    m_6 = _m6; m_7 = _m7; m_8 = _m8;
  }
  //-------------------------------------------------//  
  public void qToMat (Xquaternion q) {
    // This is the rotation matrix of q only for a unit quaternion; a non-unit q scales it by the
    // squared length.
    float w2 = q.m_w*q.m_w;
    float x2 = q.m_x*q.m_x;
    float y2 = q.m_y*q.m_y;
    float z2 = q.m_z*q.m_z;
   
    m_0      = w2+x2-y2-z2;
    m_3      = 2*(q.m_x*q.m_y+q.m_w*q.m_z);
    m_6      = 2*(q.m_x*q.m_z-q.m_w*q.m_y);
    m_1      = 2*(q.m_x*q.m_y-q.m_w*q.m_z);
    m_4      = w2-x2+y2-z2;
    m_7      = 2*(q.m_y*q.m_z+q.m_w*q.m_x);
    m_2      = 2*(q.m_x*q.m_z+q.m_w*q.m_y);
    m_5      = 2*(q.m_y*q.m_z-q.m_w*q.m_x);
    m_8      = w2 - x2 - y2 + z2;
  }
  //-------------------------------------------------//  
  public void transpose (PhMat m) {
    set( m.m_0, m.m_3, m.m_6,
         m.m_1, m.m_4, m.m_7,
         m.m_2, m.m_5, m.m_8 );
  }
}
