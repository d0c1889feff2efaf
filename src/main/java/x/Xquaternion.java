package x;

public class Xquaternion extends Xvector {

	public float m_w=1;

	public Xquaternion() {}

	/** Add v1*fscale to this quaternion.  */
	@Override
	public void addMul(Xvector v1, float fscale)
	{
		// Adds fscale*(q ⊗ (0,v1)). The result is no longer unit length, so call normalize
		// afterwards.
		float w = -(v1.m_x*m_x + v1.m_y*m_y + v1.m_z*m_z);
		float x = m_w*v1.m_x + m_y*v1.m_z - m_z*v1.m_y;
		float y = m_w*v1.m_y + m_z*v1.m_x - m_x*v1.m_z;
		float z = m_w*v1.m_z + m_x*v1.m_y - m_y*v1.m_x;
		m_w += w*fscale;
		m_x += x*fscale;
		m_y += y*fscale;
		m_z += z*fscale;
	}

	/** Set from Euler angles.  */
	public final void fromEuler(float x, float y, float z)
	{
		x*=0.5f; y*=0.5f; z*=0.5f;

		// From here on, sx, sy, sz hold the cosines and x, y, z the sines of the half angles.
		float sx = xCos(x); x=xSin(x);
		float sz = xCos(z); z=xSin(z);
		float sy = xCos(y); y=xSin(y);
		m_w = sy*sx*sz - y*x*z;
		m_x = sy*sx*z  + y*x*sz;
		m_y = y*sx*sz  + sy*x*z;
		m_z = sy*x*sz  - y*sx*z;
	}

	/** Multiply a*b into this quaternion.  */
	public void multiply(Xquaternion a, Xquaternion b)
	{
		// in case this = a or b
		float aw=a.m_w, ax=a.m_x, ay=a.m_y, az=a.m_z;
		float bw=b.m_w, bx=b.m_x, by=b.m_y, bz=b.m_z;
		m_w = aw*bw - ax*bx - ay*by - az*bz;
		m_x = aw*bx + ax*bw + ay*bz - az*by;
		m_y = aw*by + ay*bw + az*bx - ax*bz;
		m_z = aw*bz + az*bw + ax*by - ay*bx;
	}

	public void multiply(Xquaternion a, Xvector v1)
	{
		// Computes a ⊗ (0,v1). a is read into locals so this may be a, but v1 is read while fields
		// are written, so it must not be this.
		float aw=a.m_w, ax=a.m_x, ay=a.m_y, az=a.m_z;
		m_w = -(v1.m_x*ax + v1.m_y*ay + v1.m_z*az);
		m_x = v1.m_x*aw + v1.m_z*ay - v1.m_y*az;
		m_y = v1.m_y*aw + az*v1.m_x - v1.m_z*ax;
		m_z = aw*v1.m_z + ax*v1.m_y - ay*v1.m_x;
	}

	/** Normalize this quaternion. */
	@Override
	public void normalize()
	{
		normalize(m_w,m_x,m_y,m_z);
	}

	/** Normalize this quaternion.  */
	public void normalize(float w, float x, float y, float z)
	{
		float q = (float) Math.sqrt(w*w + x*x + y*y + z*z);
		if(q==1)return; // just in case
		// The clamp prevents division by zero: an all-zero quaternion stays zero instead of
		// becoming NaN.
		if(q<0.00001f)q=0.00001f;
		m_w = w/q;
		m_x = x/q;
		m_y = y/q;
		m_z = z/q;
	}

	/** Rotate vector with this quaternion.  */
	public void rotate(Xvector out,Xvector in) {
		rotate(out, m_w,m_x,m_y,m_z, in);
	}
	/** Rotate vector with the conjugate of this quaternion.  */
	public void rotateInv(Xvector out,Xvector in) {
		// The conjugate undoes rotate() only for a unit quaternion.
		rotate(out, m_w,-m_x,-m_y,-m_z,in);
	}

	/** Rotate vector in with quaternion [w,x,y,z] into out. */
	public static void rotate(Xvector out, float w,float x,float y,float z, Xvector in)
	{
		// Computes (q ⊗ (0,in)) ⊗ conj(q). in is read into locals before out is written, so out
		// may be in. For a non-unit q the result is scaled by |q|².
		float vw = -(in.m_x*x + in.m_y*y + in.m_z*z);
		float vx = in.m_x*w + in.m_z*y - in.m_y*z;
		float vy = in.m_y*w + in.m_x*z - in.m_z*x;
		float vz = in.m_z*w + in.m_y*x - in.m_x*y;

		out.m_x = vw*(-x) + vx*w + vy*(-z) - vz*(-y);
		out.m_y = vw*(-y) + vy*w + vz*(-x) - vx*(-z);
		out.m_z = vw*(-z) + vz*w + vx*(-y) - vy*(-x);
	}

	public void set(float w, float x, float y, float z) {
		m_w=w; m_x=x; m_y=y; m_z=z;
	}
}
