/*
 * One bone's influence on a vertex: the bone, its weight and the next influence on that vertex.
 */
package altaria.microedition.m3g;

class SkinnedMeshTransform
{
  float m_weight;
  Node       m_node;
  SkinnedMeshTransform m_next;

  SkinnedMeshTransform( Node n, int v, SkinnedMeshTransform next )
  {
    m_node=n;
    m_weight=v;
    m_next=next;
  }
}
