/*
 * Deforms a mesh's positions on the CPU by blending bone transforms. addTransform builds a
 * weighted list of bones for each vertex. init turns the short rest positions into floats using
 * scale and bias, frees the short data and normalises the weights. animate snaps time to steps of
 * ATIME and, for each new step, either swaps in a cached position buffer or animates the skeleton
 * and sets m_changed. render then calls bones, which rebuilds the positions and stores them in
 * that step's cache slot.
 */
package altaria.microedition.m3g;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SkinnedMesh extends Mesh
{
  /**
   * Width of a time step: 250 falls to step 2 at time 200. m_cache has CACHEN slots, so t/ATIME
   * must stay below CACHEN.
   */
  static final int ATIME = 100;
  static final int CACHEN = 141;
  Group m_skeleton;
  SkinnedMeshTransform[] m_skinTransforms;
  float[] m_restVertices;
  FloatBuffer[] m_cache;
  int m_anim = -1;
  boolean m_changed;

  /**
   * Each call adds a link at the head of every vertex's list in [firstVertex,
   * firstVertex+numVertices). Two calls covering vertex 5 leave it with two bones. All calls must
   * come before the first animate or bones, because init normalises these lists once.
   */
  public void addTransform( Node bone, int weight, int firstVertex, int numVertices )
  {
    if ( m_skinTransforms == null )
      m_skinTransforms = new SkinnedMeshTransform[m_vb.m_verts.m_numVertices];
    int vn = firstVertex + numVertices;
    for ( int i = firstVertex; i < vn; i++)
      m_skinTransforms[i]=new SkinnedMeshTransform( bone, weight, m_skinTransforms[i] );
  }

  @Override
  public void animate( int t )
  {
    // Times inside the same step, such as 210 and 290 after 200, come out equal to m_anim and do
    // nothing.
    int anim = t/ATIME;
    t = anim*ATIME;
    if ( t != m_anim )
      {
      if (m_cache == null)
	init();
      m_anim = t;
      // On a cache hit the stored positions are swapped in, and the skeleton is not animated.
      FloatBuffer fb=m_cache[anim];
      if ( fb !=null)
	{
	VertexArray va = m_vb.m_verts;
	va.m_float = fb;
	va.m_update = true;
	return;
	}
      // Runs this mesh's own tracks through Node.animate, then the skeleton's. The actual
      // deformation waits for render.
      super.animate( t );
      m_skeleton.animate( t );
      m_changed = true;
      }
  }

  public void bones( )
  {
    Group g=m_skeleton;
    // Refreshes the skeleton group's m_t through cat and then bonify. The loop below reads each
    // bone's m_t.
    g.bonify( g.cat( null ) );
    float[] vs = m_restVertices;
    if ( vs == null )
      {
      init();
      vs = m_restVertices;
      }
    VertexArray va = m_vb.m_verts;
    // A fresh array for each step, because the buffer is kept in the cache and must not be
    // overwritten later. fb wraps tmp, so writing tmp below changes fb's contents, and put first
    // fills it with the rest pose.
    float[] tmp = new float[va.m_numVertices * va.m_numComponents];
    FloatBuffer fb = FloatBuffer.wrap( tmp );
    va.m_float = fb;
    fb.put( vs );
    ((Buffer) fb).position( 0 );
    m_cache[m_anim/ATIME]=fb;
    va.m_update=true;

    int i=0;
    int vn = va.m_numVertices;
    int ti = 0;
    // Positions are read and written three floats per vertex. A vertex with no bones keeps its
    // rest position.
    for ( int k = 0; k < vn; k++)
      {
      float x = vs[i];
      i++;
      float y = vs[i];
      i++;
      float z = vs[i];
      i++;
      SkinnedMeshTransform st = m_skinTransforms[k];

      if ( st != null )
	{
	// weighted sum of the vertex transformed by each bone
	float a = 0;
	float b = 0;
	float c = 0;
	while ( st != null )
	  {
	  float w = st.m_weight;
	  float[] m = st.m_node.m_t.m;

	  // Rows 0 to 2 of each bone's matrix applied to the rest position, scaled by the weight: a
	  // single bone of weight 1 with m[3]=2 moves x by 2.
	  a += (m[0]*x+m[1]*y+m[2]*z+m[3])*w;
	  b += (m[4]*x+m[5]*y+m[6]*z+m[7])*w;
	  c += w*
	      (m[8]*x+m[9]*y+m[10]*z+m[11]);

	  st=st.m_next;
	  }
	x = a;
	y = b;
	z = c;
	}
      tmp[ti++]=x;
      tmp[ti++]=y;
      tmp[ti++]=z;
      }
  }

  private void init( )
  {
    // convert the rest pose positions to floats

    VertexArray vat = m_vb.m_verts;
    short[] vs = vat.m_short;
    int n = vs.length;
    float[] rest = new float[n];
    m_restVertices=rest;
    float[] bias = m_vb.m_vbias;
    if ( bias == null )
      bias = new float[3];

    float f = m_vb.m_vscale;

    int i = 0;
    for ( int j = 0; j < n; j++)
      {
      // Each pass converts one vertex and moves j by three: bias (1,0,0), scale 0.5 and shorts
      // (4,2,0) give (3,1,0). A null bias counts as zeros.
      rest[j] = bias[0] + vs[i] * f;
      j++;
      i++;
      rest[j] = bias[1] + vs[i] * f;
      j++;
      i++;
      rest[j] = bias[2] + vs[i] * f;
      i++;
      }

    // From here on, positions exist only as float data, filled by bones or taken from the cache.
    vat.m_short=null;
    vat.m_sb=null;

    m_cache = new FloatBuffer[CACHEN];

    n = vat.m_numVertices;

    // normalize the weights
    for ( int k = 0; k < n; k++)
      {
      SkinnedMeshTransform st = m_skinTransforms[k];
      if ( st != null )
	{
	SkinnedMeshTransform v = st;
	f=0;
      	while ( v != null )
      	  {
      	  f+=v.m_weight;
      	  v=v.m_next;
	  }
	while ( st != null )
	  {
	  // Weights become fractions of their vertex's total: weights 1 and 3 become 0.25 and 0.75.
	  st.m_weight/=f;
	  st=st.m_next;
	  }
	}
      }
  }

  @Override
  void render( Transform t, float a )
  {
    // Positions are rebuilt at most once per new step, and only just before drawing.
    if ( m_changed )
      {
      bones( );
      m_changed=false;
      }
    super.render( t, a );
  }
}
