/*
 * A mutable 3D vector whose operations change this vector in place and return nothing, so a caller
 * that needs the old value copies it with set first.
 */
package x;

public class Xvector extends X
{
   public float m_x,m_y,m_z;

   public void add(Xvector v)
   {
      m_x+=v.m_x;
      m_y+=v.m_y;
      m_z+=v.m_z;
   }

   /**
    * Adds v*s to this vector.
    */
   public void addMul(Xvector v,float s)
   {
      m_x+=v.m_x*s;
      m_y+=v.m_y*s;
      m_z+=v.m_z*s;
   }

   /**
    * Sets this vector to a x b. The inputs are read into locals first, so this may be a or b.
    */
   public void crossProduct(Xvector a,Xvector b)
   {
      float ax=a.m_x,ay=a.m_y,az=a.m_z;
      float bx=b.m_x,by=b.m_y,bz=b.m_z;

      m_x=ay*bz-az*by;
      m_y=az*bx-ax*bz;
      m_z=ax*by-ay*bx;
   }

   /**
    * Sets this vector to this x (x,y,z).
    */
   public void crossProduct(float x,float y,float z)
   {
      float ax=m_x,ay=m_y,az=m_z;

      // Reads this vector into locals first, as the outputs overwrite its own fields; e.g. (1, 0,
      // 0) x (0, 1, 0) gives (0, 0, 1).
      m_x=ay*z-az*y;
      m_y=az*x-ax*z;
      m_z=ax*y-ay*x;
   }

   public float dotProduct(Xvector v)
   {
      return m_x*v.m_x+m_y*v.m_y+m_z*v.m_z;
   }

   public float dotProduct(float x,float y,float z)
   {
      return m_x*x+m_y*y+m_z*z;
   }

   /**
    * Scales this vector down to a length of max when its approximate length is over max.
    */
   public void limit(float max)
   {
      float m=magnitudeApprox();

      // max/m is below 1 only when m exceeds max, so shorter vectors keep their length; e.g. m 10
      // and max 5 halve each component.
      if(m>max) multiply(max/m);
   }

   /**
    * Approximate length, from xDistApprox applied twice; 0 only for the zero vector.
    */
   public float magnitudeApprox()
   {
      return xDistApprox(xDistApprox(m_x,m_y),m_z);
   }

   public void multiply(float s)
   {
      m_x*=s;
      m_y*=s;
      m_z*=s;
   }

   public void negate()
   {
      m_x=-m_x;
      m_y=-m_y;
      m_z=-m_z;
   }

   public void normalize()
   {
      // Uses the exact square root, not magnitudeApprox; e.g. (3, 4, 0) becomes (0.6, 0.8, 0).
      multiply(1/(float)Math.sqrt(m_x*m_x+m_y*m_y+m_z*m_z));
   }

   public void set(float x,float y,float z)
   {
      m_x=x;
      m_y=y;
      m_z=z;
   }

   public void set(Xvector v)
   {
      m_x=v.m_x;
      m_y=v.m_y;
      m_z=v.m_z;
   }

   /**
    * Subtracts v*s from this vector.
    */
   public void subMul(Xvector v,float s)
   {
      m_x-=v.m_x*s;
      m_y-=v.m_y*s;
      m_z-=v.m_z*s;
   }

   public void subtract(Xvector v)
   {
      m_x-=v.m_x;
      m_y-=v.m_y;
      m_z-=v.m_z;
   }

   public Xvector()
   {
   }
}
