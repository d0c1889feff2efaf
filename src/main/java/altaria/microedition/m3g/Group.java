/*
 * Keeps children in a singly linked list from m_child through Node.m_next, with each child's
 * m_parent pointing back; addChild and removeChild keep both in step. Animation, skeleton setup,
 * bone transforms, find and drawing all walk the list in order, recursing into child groups.
 */
package altaria.microedition.m3g;

public class Group extends Node
{
  /**
   * First child; the others follow through Node.m_next, in the order they were added.
   */
  Node m_child;

  /**
   * A node has one parent, so a node that is in a group already is taken out of it first. The
   * child goes to the end of the list, so children render in the order they were added.
   */
  public void addChild( Node child )
  {
    // Adding the group to itself would make it its own child, so that is refused along with null.
    if ( child == null || child == this )
      return;
    // Re-adding a child of this group takes it out and puts it at the end.
    if ( child.m_parent != null )
      child.m_parent.removeChild( child );
    child.m_parent = this;
    // The old link would pull its former siblings into this list.
    child.m_next = null;
    if ( m_child == null )
      m_child = child;
    else
      {
      Node n = m_child;
      while ( n.m_next != null )
	n = n.m_next;
      n.m_next = child;
      }
  }

  @Override
  public void animate( int t )
  {
    // The group's own tracks run before its children's.
    super.animate( t );
    for ( Node n = m_child; n != null; n = n.m_next )
      n.animate( t );
  }

  /**
   * Gives every child, enabled or not, its whole transform in m_t, as skinning reads it from the
   * bones. The children take t before this group's own inverse rest is added to it.
   */
  @Override
  void bonify( Transform t )
  {
    for ( Node n = m_child; n != null; n = n.m_next )
      n.bonify( n.cat( t ) );
    super.bonify( t );
  }

  /**
   * Looks through the children and below, depth first; the group's own ID is not compared.
   */
  @Override
  public Object3D find( int userID )
  {
    for ( Node n = m_child; n != null; n = n.m_next )
      {
      // Each child is checked before its subtree and before later children; e.g. with child A
      // holding X of ID 5 and a later child B of ID 5, X is returned.
      if ( n.m_id == userID )
	return n;
      Object3D o = n.find( userID );
      if ( o != null )
	return o;
      }
    return null;
  }

  @Override
  void skeletonize( )
  {
    super.skeletonize();
    for ( Node n = m_child; n != null; n = n.m_next )
      n.skeletonize();
  }

  /**
   * Null past the end.
   */
  public Node getChild( int index )
  {
    if ( index < 0 )
      return null;
    Node n = m_child;
    // Follows index links; e.g. with three children index 2 gives the third and index 3 gives
    // null.
    while ( n != null && index != 0 )
      {
      n = n.m_next;
      index--;
      }
    return n;
  }

  public int getChildCount( )
  {
    int i = 0;
    for ( Node n = m_child; n != null; n = n.m_next )
      i++;
    return i;
  }

  /**
   * A null or a node of another group is ignored.
   */
  public void removeChild( Node child )
  {
    if ( child == null || child.m_parent != this )
      return;
    // Removing the head makes its next sibling the new head.
    if ( m_child == child )
      m_child = child.m_next;
    else
      {
      Node n = m_child;
      while ( n != null && n.m_next != child )
	n = n.m_next;
      if ( n != null )
	n.m_next = child.m_next;
      }
    // Both cleared so the node carries no link into this list and can be added elsewhere.
    child.m_next = null;
    child.m_parent = null;
  }

  /**
   * t is this group's whole transform and a its alpha. Each enabled child gets t followed by its
   * own transform, and a times its own alpha factor.
   */
  @Override
  void render( Transform t, float a )
  {
    for ( Node n = m_child; n != null; n = n.m_next )
      if ( n.m_enabled )
	n.render( n.cat( t ), a * n.m_alpha );
  }
}
