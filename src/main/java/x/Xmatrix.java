/*
 * Keeps a 4x4 matrix as sixteen floats in m_f beside an M3G Transform; changes to m_f reach the
 * Transform only through set().
 */
package x;

import altaria.microedition.m3g.Transform;

public class Xmatrix
{
   public Transform m_t;
   public float[] m_f;
   public float[] m_v;

   public void set()
   {
      m_t.set(m_f);
   }

   public void setIdentity()
   {
      m_t.setIdentity();
      m_t.get(m_f);
   }

   /**
    * Fills rows 0 to 2 of column i, because m_f is row-major.
    */
   public void setVector(int i,Xvector v)
   {
      m_f[i]=v.m_x;
      m_f[i+4]=v.m_y;
      m_f[i+8]=v.m_z;
   }

   /**
    * Returns the shared array m_v, so the next call overwrites the result.
    */
   public float[] transform(float x,float y,float z)
   {
      float[] v;
      
      if((v=m_v)==null) v=m_v=new float[4];
      v[0]=x;
      v[1]=y;
      v[2]=z;
      v[3]=1.0f;
      m_t.transform(v);
      return v;
   }
   
   public Xmatrix()
   {
      m_f=new float[16];
      m_t=new Transform();
   }
}
