/*
 * Draws one vertex buffer with one index buffer and one appearance by handing them to
 * X.m_sys.xRenderMesh, storing the alpha factor on the vertex buffer first. When X.xLighting is
 * false, render runs light first, which rewrites the buffer's byte colours from its short normals,
 * a direction taken from the world matrix and the appearance's material colours. The last
 * direction lives in m_lightX..m_lightZ, and the colour array's m_lit names the mesh that wrote
 * it, so an unchanged frame skips the pass.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node
{
  public VertexBuffer m_vb;
  IndexBuffer      m_ib;
  Appearance      m_ap;

  /**
   * Only element 0 of each array is kept, so both arrays need at least one entry.
   */
  void create( VertexBuffer vb, IndexBuffer ib[], Appearance ap[] )
  {
    m_vb = vb;
    m_ib = ib[0];
    m_ap = ap[0];
  }

  @Override
  public Object3D duplicate( )
  {
    // The copy shares this mesh's buffers and appearance objects, then takes over its alpha and
    // its translation, rotation, scale and matrix through copy.
    Mesh m = new Mesh( getVertexBuffer(), getIndexBuffer(0), getAppearance(0) );
    m.m_alpha = m_alpha;
    m.copy( this );
    return m;
  }

  /**
   * Every index returns the one appearance held.
   */
  public Appearance getAppearance( int index )
  {
    return m_ap;
  }

  public IndexBuffer getIndexBuffer( int index )
  {
    return m_ib;
  }

  Mesh( )
  {
  }

  public Mesh( VertexBuffer vb, IndexBuffer ib, Appearance ap )
  {
    m_vb = vb;
    m_ib = ib;
    m_ap = ap;
  }

  public VertexBuffer getVertexBuffer( )
  {
    return m_vb;
  }

  /**
   * Direction used by the last lighting pass, compared exactly to decide whether to relight.
   */
  float m_lightX,m_lightY,m_lightZ;

  private void light( VertexBuffer vb, float[] matrix )
  {
    VertexArray normals = vb.getNormals( );
    if ( normals == null )
      return;
    short[] xn = normals.m_short;
    if ( xn == null )
      return;

    float f=0;

    // The direction is elements 4 to 6 plus elements 8 to 10 of the matrix: (0,1,0) and (0,0,1)
    // give (0,1,1).
    float x = matrix[4];
    float y = matrix[5];
    float z = matrix[6];
    x += matrix[8];
    y += matrix[9];
    z += matrix[10];

    // skip relighting while the light direction is unchanged and the colours were last lit here
    if ( x==m_lightX && y==m_lightY && z==m_lightZ && (vb.m_colors==null || vb.m_colors.m_lit==this) )
      return;
    m_lightX=x;
    m_lightY=y;
    m_lightZ=z;
    

    VertexArray colours = vb.getColors( );
    if ( colours == null )
      return;
    byte[] c = colours.m_byte;

    // Scales the direction to length 32767 for fixed-point maths: (0,1,1) has length about 1.414,
    // so f is about 23170 and bx, by, bz become 0, 23169, 23169.
    f = 32767.0f / (float) Math.sqrt( x * x + y * y + z * z );
    
    int bx = (int) (x * f);
    int by = (int) (y * f);
    int bz = (int) (z * f);

    int i = 0;
    int j = 0;
    int n = xn.length / 3;

    // Without a material there is nothing to light, and the colours are left as they are.
    Material m = m_ap==null ? null : m_ap.m_material;
    if ( m == null )
      return;
    // Marked before the loop so that a later call with the same direction finds its own colours
    // and returns early.
    colours.m_lit = this;
    int re = (int) ((m.m_ambient[0]+m.m_diffuse[0]) * 255.0f);
    int gr = (int) ((m.m_ambient[1]+m.m_diffuse[1]) * 255.0f);
    int bl = (int) ((m.m_ambient[2]+m.m_diffuse[2]) * 255.0f);
    for ( int k=0; k<n; k++)
      {
      // Dot product of the normal with the scaled direction, shifted back by 15 bits: normal
      // (0,0,32767) against bz 23169 gives 23168, and adding 32767 gives 55935. Any negative
      // result becomes 32767, so brightness ranges from 32767 up to about 65534.
      int b = xn[i++] * bx + xn[i++] * by + xn[i++] * bz;
      b >>= 15;
      if ( b < 0 )
	b=32767;
      else
	b += 32767;
      
      // With ambient plus diffuse red summing to 1.0, re is 255, and 55935*255>>16 gives 217. The
      // colour array needs four bytes per vertex.
      c[j++]=(byte) ((b* re) >> 16);
      c[j++]=(byte) ((b* gr) >> 16);
      c[j++]=(byte) ((b* bl) >> 16);
      c[j++]=64;
      }
    // c is the array's own byte store, so this copy mainly raises m_update for the renderer.
    colours.set( 0,n,c );
  }

  @Override
  void render( Transform t, float a )
  {
    VertexBuffer vb = m_vb;
    vb.m_a = a;
    if ( !X.xLighting ) 
      light( vb, t.m );
    X.m_sys.xRenderMesh( vb, m_ib, m_ap, t );
  }

  public void setAppearance( int index, Appearance ap )
  {
    m_ap = ap;
    // Shifting the stored direction makes the next light call miss the early return and relight
    // with the new material.
    m_lightX += 1;
  }
}
