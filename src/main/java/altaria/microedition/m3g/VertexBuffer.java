/*
 * Groups the position, normal, colour and texture coordinate arrays, with scale and bias for
 * positions and texture coordinates and a default colour kept as four floats from 0 to 1.
 * duplicate gives a shallow copy that shares every array and both bias arrays with the source.
 * shortToFloat folds scale and bias into float positions and then resets them to 1 and null.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;

public class VertexBuffer extends Object3D
{
  float          m_a=1;
  float          m_r=1;
  float          m_g=1;
  public VertexArray m_verts;
  VertexArray    m_normals;
  VertexArray    m_colors;
  VertexArray    m_tcoords;
  public float   m_vscale;
  public float[]   m_vbias;
  float   m_tscale;
  float[]   m_tbias;
  float m_b=1;


  @Override
  public Object3D duplicate( )
  {
    VertexBuffer vb = new VertexBuffer();
    vb.m_colors=m_colors;
    vb.m_normals=m_normals;
    vb.m_tcoords=m_tcoords;
    vb.m_tscale=m_tscale;
    vb.m_tbias=m_tbias;
    vb.m_verts=m_verts;
    vb.m_vscale=m_vscale;
    vb.m_vbias=m_vbias;
    vb.m_a=m_a;
    vb.m_r=m_r;
    vb.m_g=m_g;
    vb.m_b=m_b;
    return vb;
  }

  public VertexArray getNormals( )
  {
    return m_normals;
  }

  public VertexArray getColors( )
  {
    return m_colors;
  }

  // note: 4 float	
  public VertexArray getPositions( float[] bias )
  {
    // bias receives the scale followed by the three bias values. A missing bias reads as zeros.
    if ( bias != null )
      {
      bias[0] = m_vscale;
      bias[1] = m_vbias == null ? 0 : m_vbias[0];
      bias[2] = m_vbias == null ? 0 : m_vbias[1];
      bias[3] = m_vbias == null ? 0 : m_vbias[2];
      }
    return m_verts;
  }

  public void setDefaultColor( int argb )
  {

    // Each byte is scaled to 0 to 1: 0x80FF0000 gives alpha 128/255, about 0.502, red 1, green 0
    // and blue 0.
    m_a = ((argb >> 24) & 0xff) / 255.0f;
    m_r = ((argb >> 16) & 0xff) / 255.0f;
    m_g = ((argb >> 8) & 0xff) / 255.0f;
    m_b = (argb & 0xff) / 255.0f;
  }

  public void setColors( VertexArray c )
  {
    m_colors = c;
  }

  public void setNormals( VertexArray n )
  {
    m_normals = n;
  }

  public void setPositions( VertexArray v, float s, float[] b )
  {
    m_verts = v;
    m_vscale = s;
    m_vbias = b;
  }

  public void setTexCoords( int unit, VertexArray v, float s, float[] b )
  {
    // unit is not used. One set of texture coordinates is kept, and each call replaces it.
    m_tcoords = v;
    m_tscale = s;
    m_tbias = b;
  }

  public void shortToFloat()
  {
    VertexArray va = m_verts;
    float[] xb=m_vbias;
    float xs=m_vscale;
    short[] sv = va.m_short;
    // Needs a non-null bias and three components per vertex: bias (1,2,3), scale 0.5 and shorts
    // (2,4,6) give (2,4,6). The short data stays in place.
    int n = sv.length;
    float[] fv=new float[n];
    for ( int i=0; i<n; i+=3)
      {
      fv[i]=xb[0]+xs*sv[i  ];
      fv[i+1]=xb[1]+xs*sv[i+1];
      fv[i+2]=xb[2]+xs*sv[i+2];
      }

    va.m_float = FloatBuffer.wrap(fv);
    // Once the bias and scale are folded in, scale 1 and a null bias describe the new floats, so
    // getPositions reports 1 and zeros.
    m_vscale=1;
    m_vbias=null;
  }
}
