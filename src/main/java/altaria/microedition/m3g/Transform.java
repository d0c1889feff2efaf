/*
 * Holds a 4x4 float matrix and builds it up by right-multiplying scales, translations and
 * rotations given as an angle plus axis or as a quaternion. Each post operation fills one shared
 * scratch matrix through tempT and passes it to postMultiply, so the new factor is applied to a
 * vector before everything already in the matrix. The matrix can also be inverted in general or
 * rigid form, transposed, copied, and applied in place to packed 4-float vectors with transform.
 * The scratch matrix and axis vector are static, so all instances share them.
 */
package altaria.microedition.m3g;

import x.Xvector;

public class Transform
{
    static final float EPSILON = 1e-8f;

    /**
     * Converts degrees to radians, so 180 * DEG2RAD is about 3.14159.
     */
    static final float DEG2RAD = (float)(Math.PI / 180.0);

    static float[] m_stack = null;

    /**
     * Scratch matrix returned by tempT; its contents are valid only until the next tempT call.
     */
    static Transform m_temp = null;
    /**
     * Axis vector reused by postRotate instead of allocating one per call.
     */
    static Xvector  m_v    = null;

    /**
     * Row-major elements: element (row r, column c) is m[4*r + c], and the translation sits in
     * m[3], m[7], m[11], as postTranslate and transform show.
     */
    float[] m;

    public Transform()
    {
	m = new float[16] ;

        setIdentity();
    }

    public Transform duplicate()
    {
	// The constructor leaves ret as identity, and get then overwrites all 16 elements with this
	// matrix.
	Transform ret = new Transform();
	get( ret.m );
        return ret;
    }

    public void get(float[] m)
    {
        // The caller's array must hold at least 16 floats, or arraycopy throws.
        System.arraycopy( this.m, 0, m, 0, 16);
    }



    //==========================================================================
    // 4x4 matrix inversion

    public void invert()
    {
        float xx,xy,xz,xw;
        float yx,yy,yz,yw;
        float zx,zy,zz,zw;
        float wx,wy,wz,ww;

        xx = m[0]; xy = m[1]; xz = m[2]; xw = m[3];
        yx = m[4]; yy = m[5]; yz = m[6]; yw = m[7];
        zx = m[8]; zy = m[9]; zz = m[10]; zw = m[11];
        wx = m[12]; wy = m[13]; wz = m[14]; ww = m[15];


        {
            // The s terms are 2x2 minors of the first two rows and the c terms of the last two;
            // the determinant is the sum of their paired products.
            float s0 = xx * yy - xy * yx;
            float s1 = xx * yz - xz * yx;
            float s2 = xx * yw - xw * yx;
            float s3 = xy * yz - xz * yy;
            float s4 = xy * yw - xw * yy;
            float s5 = xz * yw - xw * yz;

            float c0 = zx * wy - zy * wx;
            float c1 = zx * wz - zz * wx;
            float c2 = zx * ww - zw * wx;
            float c3 = zy * wz - zz * wy;
            float c4 = zy * ww - zw * wy;
            float c5 = zz * ww - zw * wz;

            float det = (s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0);
            // A singular matrix gives det 0 and idet infinite, so the result holds infinities or
            // NaN; nothing is checked.
            float idet = 1.0f/det;

            set(
			(yy * c5 - yz * c4 + yw * c3) * idet,
			(-xy * c5 + xz * c4 - xw * c3) * idet,
			(wy * s5 - wz * s4 + ww * s3) * idet,

			(-zy * s5 + zz * s4 - zw * s3) * idet,
			(-yx * c5 + yz * c2 - yw * c1) * idet,
			(xx * c5 - xz * c2 + xw * c1) * idet,

			(-wx * s5 + wz * s2 - ww * s1) * idet,
			(zx * s5 - zz * s2 + zw * s1) * idet,
			(yx * c4 - yy * c2  + yw * c0) * idet,

			(-xx * c4 + xy * c2  - xw * c0) * idet,
			(wx * s4 - wy * s2 + ww * s0) * idet,
			(-zx * s4 + zy * s2 - zw * s0) * idet,
			(-yx * c3 + yy * c1 - yz * c0) * idet,
			(xx * c3 - xy * c1 + xz * c0) * idet,
			(-wx * s3 + wy * s1 - wz * s0) * idet,
			(zx * s3 - zy * s1  + zz * s0) * idet);
	}
    }


    //==========================================================================
    // 4x4 matrix inversion for rigid body, ie only rotation and translation


    public void invertFast()
    {
        float xx,xy,xz,xw;
        float yx,yy,yz,yw;
        float zx,zy,zz,zw;


        xx = m[0]; xy = m[1]; xz = m[2]; xw = m[3];
        yx = m[4]; yy = m[5]; yz = m[6]; yw = m[7];
        zx = m[8]; zy = m[9]; zz = m[10]; zw = m[11];

        {
            float dx, dy, dz;

            // The translation of the inverse is -R^T t: each component is minus the dot product of
            // one column of the 3x3 part with the old translation (xw, yw, zw).
            dx = -xx*xw - yx*yw - zx*zw;
            dy = -xy*xw - yy*yw - zy*zw;
            dz = -xz*xw - yz*yw - zz*zw;

            set(
			xx, yx, zx, dx,
			xy, yy, zy, dy,
			xz, yz, zz, dz,
			0, 0, 0, 1
	    );
        }
    }



    //==========================================================================

    static void transpose(float[] m)
    {
        float x;
        // Swaps the six element pairs across the diagonal in place; indices 0, 5, 10 and 15 stay
        // put.
        x = m[1]; m[1] = m[4]; m[4] = x;
        x = m[2]; m[2] = m[8]; m[8] = x;
        x = m[3]; m[3] = m[12]; m[12] = x;

        x = m[6]; m[6] = m[9]; m[9] = x;
        x = m[7]; m[7] = m[13]; m[13] = x;

        x = m[11]; m[11] = m[14]; m[14] = x;

    }

    public void transpose()
    {
        transpose(m);
    }




    public void postMultiply( Transform t )
    {
        float[] tm = t.m;
        // Without the copy, rows already written into m would be read back as the right-hand
        // factor.
        if( t == this ) {
            // multiplying by itself: read the right-hand factor from a copy
            tm = new float[16];
            System.arraycopy( m, 0, tm, 0, 16 );
        }

        float  x0, x1, x2 ,x3; // this
        float  y0, y1, y2, y3; // t

        // Computes this = this * t one row at a time. Each row of this is cached in x0..x3 before
        // being overwritten, so only that row needs saving.
        x0 = m[0]; x1 = m[1]; x2 = m[2]; x3 = m[3];

        y0 = tm[0 ] ; y1 = tm[1 ] ; y2 = tm[2 ] ; y3 = tm[3 ];
        m[0] = x0*y0 + x1*tm[4 ] + x2*tm[8 ] + x3*tm[12 ];
        m[1] = x0*y1 + x1*tm[5 ] + x2*tm[9 ] + x3*tm[13 ];
        m[2] = x0*y2 + x1*tm[6 ] + x2*tm[10 ] + x3*tm[14 ];
        m[3] = x0*y3 + x1*tm[7 ] + x2*tm[11 ] + x3*tm[15 ];

        x0 = m[4]; x1 = m[5]; x2 = m[6]; x3 = m[7];
        y0 = tm[0 ] ; y1 = tm[1 ] ; y2 = tm[2 ] ; y3 = tm[3 ];
        m[4] = x0*y0 + x1*tm[4 ] + x2*tm[8 ] + x3*tm[12 ];
        m[5] = x0*y1 + x1*tm[5 ] + x2*tm[9 ] + x3*tm[13 ];
        m[6] = x0*y2 + x1*tm[6 ] + x2*tm[10 ] + x3*tm[14 ];
        m[7] = x0*y3 + x1*tm[7 ] + x2*tm[11 ] + x3*tm[15 ];


        x0 = m[8]; x1 = m[9]; x2 = m[10]; x3 = m[11];
        y0 = tm[0 ] ; y1 = tm[1 ] ; y2 = tm[2 ] ; y3 = tm[3 ];
        m[8] = x0*y0 + x1*tm[4 ] + x2*tm[8 ] + x3*tm[12 ];
        m[9] = x0*y1 + x1*tm[5 ] + x2*tm[9 ] + x3*tm[13 ];

        m[10] = x0*y2 + x1*tm[6 ] + x2*tm[10 ] + x3*tm[14 ];
        m[11] = x0*y3 + x1*tm[7 ] + x2*tm[11 ] + x3*tm[15 ];

        x0 = m[12]; x1 = m[13]; x2 = m[14]; x3 = m[15];
        y0 = tm[0 ] ; y1 = tm[1 ] ; y2 = tm[2 ] ; y3 = tm[3 ];

        m[12] = x0*y0 + x1*tm[4 ] + x2*tm[8 ] + x3*tm[12 ];
        m[13] = x0*y1 + x1*tm[5 ] + x2*tm[9 ] + x3*tm[13 ];
        m[14] = x0*y2 + x1*tm[6 ] + x2*tm[10 ] + x3*tm[14 ];
        m[15] = x0*y3 + x1*tm[7 ] + x2*tm[11 ] + x3*tm[15 ];
    }


    public void postRotate( float angle, float x1, float y1, float z1)
    {
        Xvector v = m_v;
        if( v == null ) {
            v = new Xvector();
	    m_v = v;
	}
        v.set( x1, y1, z1 );

        v.normalize();

        // The rotation comes back in the shared scratch matrix, so it must be consumed here before
        // anything else calls tempT.
        postMultiply( getRotationFromAngleAxis( angle, v.m_x, v.m_y, v.m_z  ));
    }

    //==========================================================================

    public void postRotateQuat( float qx, float qy, float qz, float qw)
    {
	float n = qw*qw + qx*qx + qy*qy + qz*qz;
	// Rescales any quaternion whose squared length is not exactly 1. For example, (0,0,0,2) has n
	// = 4 and s = 2, and becomes (0,0,0,1), the identity rotation. A near-zero length returns
	// early and leaves the matrix unchanged.
	if( n < 1.f || n > 1.f )  {
		float s = (float)Math.sqrt(n);
		if( s < 1.0e-8f )	return;
		qx /= s;
		qy /= s;
		qz /= s;
		qw /= s;
	}
	
	postMultiply( getRotationFromQuaternion( qx, qy, qz, qw ) );
	
    }

    //==========================================================================

    public void postScale( float x, float y, float z )
    {
        // tempT returns identity, so only the diagonal needs setting.
        Transform t = tempT();
        float[] v = t.m;
	v[0] = x;
	v[5] = y;
	v[10] = z;
	postMultiply( t );
    }


    public void postTranslate( float x, float y, float z )
    {
        Transform t = tempT();
        float[] v = t.m;
	// Translation goes into the last column, so transform adds x, y, z scaled by each vector's w.
	v[3] = x;
	v[7] = y;
	v[11] = z;
	postMultiply( t );
    }


   //==========================================================================

    private Transform getRotationFromAngleAxis( float angle, float x, float y, float z )
    {
        Transform ret = tempT();

        float[] m = ret.m;


        // The angle is in degrees. For 90 degrees about (0,0,1), c = 0 and s = 1, so m[1] = -1 and
        // m[4] = 1, which maps (1,0,0) to (0,1,0).
        double a = DEG2RAD*angle;

        float  c = (float)Math.cos(a);
        float  s = (float)Math.sin(a);
        float  mc = (1 - c);

	float _xs = x*s;
	float _zs = z*s;
	float _ys = y*s;

        // Rodrigues rotation about a unit axis. Only the 3x3 block is written; the rest stays as
        // tempT's identity.
        m[0] = (x*x)*mc + c;       m[1] = (x*y)*mc - _zs;           m[2] = (x*z)*mc + _ys;
        m[4] = (x*y)*mc + _zs;     m[5] = (y*y)*mc + c;             m[6] = (y*z)*mc - _xs;
        m[8] = (x*z)*mc - _ys;     m[9] = (y*z)*mc + _xs;           m[10] = (z*z)*mc + c;

	return ret;
    }


    //==========================================================================

    final void quatToMatrix( float qx, float qy, float qz, float qw )
    {
	// Dividing by the squared length lets non-unit quaternions still give a pure rotation. For
	// (0,0,0,2), s = 1/4 and the diagonal becomes 1.
	float s = 1 / ( qx*qx + qy*qy + qz*qz + qw*qw );
        float xx,xy,xz,xw;
        float yy,yz,yw;
        float zz,zw;

// [3] [7] [11], == 0, [15] == 1

        xx = (qx*qx - qy*qy - qz*qz + qw*qw )*s;
        yy = ( -qx*qx + qy*qy - qz*qz + qw*qw )*s;
        zz = ( -qx*qx - qy*qy + qz*qz + qw*qw )*s;

        xy = qx*qy; zw = qz*qw;
        // The off-diagonal pairs share a product and differ only in the sign of the w term, so
        // each pair is built from one xy/zw-style sum.
        m[4] = 2*(xy + zw)*s;
        m[1] = 2*(xy - zw)*s;

        xz = qx*qz; yw = qy*qw;
        m[8] = 2*(xz - yw)*s;
        m[2] = 2*(xz + yw)*s;

        yz = qy*qz; xw = qx*qw;
        m[9] = 2*(yz + xw)*s;
        m[6] = 2*(yz - xw)*s;

        // zeros
        m[3] = 0; m[7] = 0; m[11] = 0;
        m[12] = 0; m[13] = 0; m[14] = 0;

        m[0] = xx;
        m[5] = yy;
        m[10] = zz;
        m[15] = 1;

    }


    private Transform getRotationFromQuaternion( float x, float y, float z, float w )
    {
        // Assumes a unit quaternion, since postRotateQuat normalizes first; otherwise the 1.0f -
        // ... diagonal terms give a scaled or sheared matrix.
        Transform ret = tempT();
        float xx,xy,xz,xw;
        float yy,yz,yw;
        float zz,zw;

	float[] m = ret.m;

	// Calculate coefficients
	xx = 2.0f * x * x; xy = 2.0f * x * y; xz = 2.0f * x * z; xw = 2.0f * x * w;
	yy = 2.0f * y * y; yz = 2.0f * y * z; yw = 2.0f * y * w;
	zz = 2.0f * z * z; zw = 2.0f * z * w;

	
	m[0] = 1.0f - yy - zz;
	m[1] = xy - zw;
	m[2] = xz + yw;
	
	m[4] = xy + zw;
	m[5] = 1.0f - xx - zz;
	m[6] = yz - xw;
	
	m[8] = xz - yw;
	m[9] = yz + xw;
	m[10] = 1.0f - xx - yy;
        
        return ret;

    }

    // only 4*4
    public void set( float[] e )
    {
	// Copies exactly the first 16 floats; a shorter array makes arraycopy throw.
	System.arraycopy( e, 0, m, 0, 16 );
    }





    void set( float e00, float e01, float e02, float e03,
	      float e10, float e11, float e12, float e13,
	      float e20, float e21, float e22, float e23,
	      float e30, float e31, float e32, float e33 )
    {
        float[] m = this.m;
	m[0] = e00;m[1] = e01;m[2] = e02;m[3] = e03;
	m[4] = e10;m[5] = e11;m[6] = e12;m[7] = e13;
	m[8] = e20;m[9] = e21;m[10] = e22;m[11] = e23;
	m[12] = e30;m[13] = e31;m[14] = e32;m[15] = e33;
    }


    public void set( Transform t )
    {
        set( t.m );
    }


    public void setIdentity()
    {
	set( 1, 0, 0, 0,
	     0, 1, 0, 0,
	     0, 0, 1, 0,
	     0, 0, 0, 1 );
    }



    private Transform tempT()
    {
        Transform temp = m_temp;
	if( temp == null ) {
            // The first call creates the scratch matrix, already identity from the constructor;
            // later calls reset it to identity.
            m_temp = temp = new Transform();
	} else {
            temp.setIdentity();
	}
        return temp;
    }


    public void transform( float[] v)  // length of v must be a multiple of 4
    {
            int i = 0;
	    int imax = v.length;

	    float xi,yi,zi,wi;
	    float[] m0 = m;

	    // Each group of four floats is treated as a column vector (x, y, z, w) and replaced in
	    // place by M times it. A trailing partial group makes the reads past the end throw
	    // ArrayIndexOutOfBoundsException.
	    while( i < imax )
	    {
			xi = v[ 0 + i ];
	    	    	yi = v[ 1 + i ];
	    		zi = v[ 2 + i ];
	    		wi = v[ 3 + i ];

	    		// All four inputs are cached first, because v[0 + i] is overwritten before the
	    		// next rows read them.
	    		v[0 + i] = m0[0]*xi + m0[1]*yi + m0[2]*zi + m0[3]*wi;
	    		v[1 + i] = m0[4]*xi + m0[5]*yi + m0[6]*zi + m0[7]*wi;
	    		v[2 + i] = m0[8]*xi + m0[9]*yi + m0[10]*zi + m0[11]*wi;
	    		v[3 + i] = m0[12]*xi + m0[13]*yi + m0[14]*zi + m0[15]*wi;

	    		i+=4;

	    	}



    }

}
