/*
 * Animates n particles inside a box with x and y within plus or minus m_radiusxy and z from 0 to
 * m_heightz, and draws each particle as a camera-facing quad. Positions are fixed-point ints in
 * m_xyz. Each update moves them by the column's own movement and by dir times m_dz along z, then
 * shifts them right by m_sbits into the vertex shorts and uploads them with m_scale.
 */
package x;

import altaria.microedition.m3g.Appearance;

public class XparticleColumn extends Xquads
{
   int m_n,m_dz;
   public int m_x,m_y,m_z;
   float m_scale;
   int m_radius,m_radiusxy,m_heightz;
   int[] m_xyz; // Units of x,y,z per particle.
   static final int
     P_X=  0,
     P_Y=  1,
     P_Z=  2,
     P_N=  3; // Ints per particle.

   void initRan(int dz)
   {
      int[] xyz=m_xyz;
      int r;

      m_dz=dz;
      for(int i=(m_n-1)*P_N;i>=0;i-=P_N)
      {
         xyz[i+P_X]=xRanRange(-(r=m_radiusxy),r);
         xyz[i+P_Y]=xRanRange(-(r=m_radiusxy),r);
         xyz[i+P_Z]=xRanRange(0,m_heightz);
      }
   }

   void initTex()
   {
      short[] t=m_texturec;

      for(int i=m_n,j=0;i-->0;)
      {
         t[j++]=0;
         t[j++]=0;
         t[j++]=0;
         t[j++]=1;
         t[j++]=1;
         t[j++]=0;
         t[j++]=1;
         t[j++]=1;
      }
      m_texCoords.set(0,m_vertexn,m_texturec);
      m_vb.setTexCoords(0,m_texCoords,1.0f,null);
   }

   public void reset()
   {
      m_z=0;
   }

   public void update(float dir)
   {
      updateI(dir,0,0,0);
   }

   public void update(float dir,float x,float y,float z)
   {
      int ix,iy,iz,vx,vy,vz;

      ix=xF2x(x);
      iy=xF2x(y);
      iz=xF2x(z);
      vx=m_x-ix;
      vy=m_y-iy;
      vz=m_z-iz;
      // Particles shift opposite to the column's move so they stay put in world space; moving from
      // x 5 to 7 gives vx -2. After reset, or whenever the previous z was exactly 0, no shift is
      // applied.
      if(m_z==0)
      {
         vx=0;
         vy=0;
         vz=0;
      }
      m_x=ix;
      m_y=iy;
      m_z=iz;
      setXyz(x,y,z);
      updateI(dir,vx,vy,vz);
   }
   
   void updateI(float dir,int vx,int vy,int vz)
   {
      short[] vertex=m_vertex;
      int[] xyz=m_xyz;
      int r=m_radius;
      int m=m_sbits;
      // The quad's half-width vector is the radius turned by the camera angle, so each quad faces
      // the camera.
      int rx=(int)(m_camCos*r);
      int ry=(int)(m_camSin*r);
      int rxy,hz,t,x,y,z,j,k;
      short s0,s1,s2,s3,s4,s5;
      boolean f;

      rxy=m_radiusxy;
      hz=m_heightz;
      k=xF2x(dir);
      j=(m_n-1)*P_N;
      t=0;
      for(;j>=0;j-=P_N)
      {
        x=xyz[j+P_X]+vx;
        y=xyz[j+P_Y]+vy;
        z=xyz[j+P_Z]+vz+mul(k,m_dz);
        // Only the first out-of-range axis, tested in the order x, y, z, is wrapped per call: with
        // rxy 100, an x of 130 becomes -70.
        f=false;
        // A particle leaving the column wraps around and stays hidden this frame.
        if(x<-rxy) x+=rxy<<1; else
        if(x>rxy)  x-=rxy<<1; else
        if(y<-rxy) y+=rxy<<1; else
        if(y>rxy)  y-=rxy<<1; else
        if(z<0)    z+=hz;     else
        if(z>hz)   z-=hz;     else f=true;

        xyz[j+P_X]=x;
        xyz[j+P_Y]=y;
        xyz[j+P_Z]=z;
        
        if(f==true)
        {
          // Camera facing quad.
          s0=(short)(x-rx>>m);
          s1=(short)(y-ry>>m);
          s2=(short)(z+r>>m);
          s3=(short)(z-r>>m);
          // Vertices go left-top, left-bottom, right-top, right-bottom, matching the texture
          // corners (0,0), (0,1), (1,0), (1,1) set in initTex.
          vertex[t++]=s0;
          vertex[t++]=s1;
          vertex[t++]=s2;
          vertex[t++]=s0;
          vertex[t++]=s1;
          vertex[t++]=s3;
          s4=(short)(x+rx>>m);
          s5=(short)(y+ry>>m);
          vertex[t++]=s4;
          vertex[t++]=s5;
          vertex[t++]=s2;
          vertex[t++]=s4;
          vertex[t++]=s5;
          vertex[t++]=s3;
        }
        else for(int i=12;i>0;i--) vertex[t++]=0;
      }

      m_vertexva.set(0,m_vertexn,m_vertex);
      m_vb.setPositions(m_vertexva,m_scale,null);
      m_mesh.setRenderingEnable(true);
   }

   public XparticleColumn(int n,Appearance a,int sbits,int r,int rxy,int hz,int dz)
   {
      xQuadsInit(n,a,null);
      m_n=n;
      m_sbits=sbits;
      m_radius=r;
      // Scales positions back up after the right shift by sbits.
      m_scale=((1<<sbits)*I2F);
      m_xyz=new int[n*P_N];
      m_heightz=hz;
      m_radiusxy=rxy;
      // initRan needs m_n, m_radiusxy and m_heightz to be set above, and initTex needs the arrays
      // that xQuadsInit creates.
      initRan(dz);
      initTex();
   }
}
