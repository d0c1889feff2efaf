/*
 * Wraps an M3G Mesh together with short-valued position and texture-coordinate arrays and their
 * VertexArrays. xMeshInit allocates these but attaches none of them to m_vb, and setVertex fills
 * only the Java arrays. Copying the arrays into the VertexArrays and setting them on the buffer
 * happens elsewhere, as XparticleColumn does.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

public class Xmesh extends Xvector
{
   public Mesh m_mesh;
   public VertexArray m_vertexva,m_texCoords;
   public VertexBuffer m_vb;
   public short[] m_vertex,m_texturec;
   public int m_vertexn,m_sbits;
   public Appearance m_appearance;

   public boolean isOn()
   {
      return m_mesh.isRenderingEnabled();
   }

   public void link()
   {
      xWorld.addChild(m_mesh);
   }

   public void off()
   {
      m_mesh.setRenderingEnable(false);
   }

   public void on()
   {
      m_mesh.setRenderingEnable(true);
   }

   public final void setAlpha(float alpha)
   {
      m_mesh.setAlphaFactor(alpha);
   }

   /**
    * Writes the position at vi*3, shifted right by m_sbits, and the texture coordinates at vi*2;
    * this needs a mesh built with istex true, since m_texturec is null otherwise.
    */
   public void setVertex(int vi,int x,int y,int z,int u,int v)
   {
	  int o;

      o=vi*3;
      m_vertex[o++]=xI2s(x>>m_sbits);
      m_vertex[o++]=xI2s(y>>m_sbits);
      m_vertex[o  ]=xI2s(z>>m_sbits);
      o=vi<<1;
      m_texturec[o++]=(short)u;
      m_texturec[  o]=(short)v;
   }

   /**
    * Keeps the Xvector copy and the mesh translation equal.
    */
   public void setXyz(float x,float y,float z)
   {
      set(x,y,z);
      m_mesh.setTranslation(x,y,z);
   }

   public Xmesh()
   {
   }

   public Xmesh(int vn,TriangleStripArray trsa,Appearance a,boolean istex)
   {
      xMeshInit(vn,trsa,a,istex);
   }

   public void xMeshInit(int vn,TriangleStripArray trsa,Appearance a,boolean istex)
   {
      m_vertexn=vn;
      m_appearance=a;
      m_vb=new VertexBuffer();
      m_vertex=new short[vn*3];
      // Three 2-byte components per vertex, matching the short array.
      m_vertexva=new VertexArray(vn,3,2);
      m_mesh=new Mesh(m_vb,trsa,a);
      if(istex==true)
      {
         m_texturec=new short[vn*2];
         m_texCoords=new VertexArray(vn,2,2);
      }
   }
}
