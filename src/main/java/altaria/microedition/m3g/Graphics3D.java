/*
 * Turns scene graph calls into platform calls through one shared instance. A frame runs
 * bindTarget, clear, render calls, then releaseTarget. setCamera or render(World) leaves the view
 * in m_view, and every later render puts it in front of a node's transform; m_t and m_tmp are
 * scratch transforms every call reuses.
 */
package altaria.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import x.X;

/**
 * Draws through X.m_sys: bindTarget and releaseTarget open and close a frame, and each Mesh
 * reaches xRenderMesh with the view transform followed by its own whole transform.
 */
public class Graphics3D
{
  /**
   * Made by the first getInstance and returned by every later one.
   */
  static Graphics3D m_instance;

  /**
   * Used to clear when a world or the caller has no background.
   */
  Background m_bkg;
  /**
   * The inverse of the camera's transform, put in front of every node's transform.
   */
  Transform  m_view;
  Transform  m_tmp;
  Transform  m_t;
  int m_viewportX;
  int m_viewportY;
  int m_viewportWidth;
  int m_viewportHeight;

  private Graphics3D( )
  {
    m_bkg = new Background();
    m_view = new Transform();
    m_tmp = new Transform();
    m_t = new Transform();
  }

  public static Graphics3D getInstance( )
  {
    if ( m_instance == null )
      m_instance = new Graphics3D();
    return m_instance;
  }

  /**
   * The graphics, depth flag and hints are not used; the platform draws to its own surface.
   */
  public void bindTarget( Graphics g, boolean depth, int hints )
  {
    X.m_sys.xRenderBegin();
  }

  /**
   * Clears the colour, if the background says so, and the depth buffer.
   */
  public void clear( Background background )
  {
    if ( background == null )
      background = m_bkg;
    X.m_sys.xRenderClear( background );
  }

  public void releaseTarget( )
  {
    X.m_sys.xRenderEnd();
  }

  /**
   * Draws node with transform, or identity for null, as its whole transform: the node's own
   * transform and parents are left out. Uses the camera given to setCamera.
   */
  public void render( Node node, Transform transform )
  {
    // m_t is reused by the next render, so the transform passed down is valid only during this
    // call.
    Transform t = m_t;
    t.set( m_view );
    if ( transform != null )
      t.postMultiply( transform );
    if ( node.m_enabled )
      node.render( t, node.m_alpha );
  }

  /**
   * Clears with the world's background, sets up its active camera, then draws the world with the
   * inverse of the camera's transform in front of each node's own.
   */
  public void render( World world )
  {
    // A world with no background is cleared with m_bkg, which starts black.
    clear( world.getBackground() );
    Camera c = world.getActiveCamera();
    // Without an active camera the view is the identity, so nodes are placed in world coordinates.
    if ( c != null )
      {
      X.m_sys.xRenderCamera( c );
      view( c );
      }
    else
      m_view.setIdentity();
    // The world's own transform goes after the view, as Group.render does for each child.
    world.render( world.cat( m_view ), world.m_alpha );
  }

  /**
   * transform places the camera in the world, null at the origin; the camera's own transform is
   * not used.
   */
  public void setCamera( Camera camera, Transform transform )
  {
    X.m_sys.xRenderCamera( camera );
    if ( transform == null )
      m_view.setIdentity();
    else
      {
      // E.g. a camera placed at (0, 0, 5) gives a view that moves every point by (0, 0, -5).
      m_view.set( transform );
      m_view.invert();
      }
  }

  public void setViewport( int x, int y, int width, int height )
  {
    m_viewportX = x;
    m_viewportY = y;
    m_viewportWidth = width;
    m_viewportHeight = height;
  }

  /**
   * The camera's place in its scene graph: its own transform after those of its parents.
   */
  private void view( Camera camera )
  {
    Transform v = m_view;
    // For camera C in group G in world W the loop builds W·G·C, each ancestor put in front of what
    // is gathered.
    camera.getCompositeTransform( v );
    Transform p = m_tmp;
    for ( Group g = camera.m_parent; g != null; g = g.m_parent )
      {
      // p = the parent's composite followed by what was gathered so far
      g.getCompositeTransform( p );
      p.postMultiply( v );
      v.set( p );
      }
    v.invert();
  }
}
