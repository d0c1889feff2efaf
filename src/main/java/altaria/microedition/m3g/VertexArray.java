/*
 * Stores per-vertex data of a fixed vertex count and component count, either as bytes (component
 * size 1) or as shorts wrapped by a ShortBuffer (component size 2). m_float holds float positions
 * filled in by VertexBuffer.shortToFloat and SkinnedMesh. set copies whole vertices into the
 * backing array and raises m_update, and m_lit lets Mesh skip relighting colours it already wrote.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VertexArray extends Object3D
{
  FloatBuffer  m_float;
  public short[] m_short;
  public byte[]  m_byte;
  ShortBuffer  m_sb;
  /**
   * The mesh whose software lighting last wrote these colours.
   */
  Mesh         m_lit;

  int          m_numVertices;
  int          m_numComponents;

  void create( int numVertices, int numComponents, int componentSize )
  {
    m_numVertices   = numVertices;
    m_numComponents = numComponents;

    int size = numVertices * numComponents;

    // Any other component size allocates no storage, though both counts are still recorded.
    switch ( componentSize )
    {
    case 1:
      m_byte = new byte[size];
      break;
    case 2:
      m_short = new short[size];
      // The buffer shares m_short, so later writes through set are seen through m_sb.
      m_sb = ShortBuffer.wrap( m_short );
      break;
    }
  }

  public int getVertexCount( )
  {
    return m_numVertices;
  }

  // copies only byte data with 3 components
  public VertexArray dupe( )
  {
    // Three components per vertex: 12 bytes give 4 vertices, copied into a new array.
    int n = m_byte.length / 3;
    VertexArray va = new VertexArray( n, 3, 1 );
    va.set( 0, n, m_byte );
    return va;
  }

  /**
   * Index and count are in vertices. With 3 components, index 2 and count 4 copy the first 12
   * values to offset 6.
   */
  public void set( int index, int numsize, short[] values )
  {
    m_update = true;
    int a = index * m_numComponents;
    int b = numsize * m_numComponents;
    System.arraycopy( values, 0, m_short, a, b);
  }

  public void set( int index, int numsize, byte[] values )
  {
    m_update = true;
    int a = index * m_numComponents;
    int b = numsize * m_numComponents;
    // values must hold at least numsize*m_numComponents entries, and the target must have room
    // from index*m_numComponents on.
    System.arraycopy( values, 0, m_byte, a, b);
  }

  VertexArray( )
  {
  }

  public VertexArray( int numVertices, int numComponents,
		      int componentSize )
  {
    create( numVertices, numComponents, componentSize );
  }

}
