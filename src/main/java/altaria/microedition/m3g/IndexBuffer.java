/*
 * Index storage only package code can construct; m_n counts the entries in use.
 */
package altaria.microedition.m3g;

/**
 * 16-bit indices, drawn as one triangle strip, or as plain triangles when m_triangles is set.
 * TriangleStripArray fills them.
 */
public class IndexBuffer extends Object3D
{
  short[] m_short;
  int     m_n;
  boolean m_triangles;

  IndexBuffer( )
  {
  }
}
