package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.TriangleStripArray;

/**
 * A mesh of quads with four vertices each. m_vi counts vertices, so seek and getPos convert with
 * <<2 and >>2.
 */
public class Xquads extends Xmesh {
	public TriangleStripArray m_tsa;
	public int m_vi;

	int m_x0, m_y0, m_x1, m_y1;

	/** Set current sprite position.
	 * @param vi quad index
	 * @param x, y position in pixels
	 */
	public void seek(int vi, int x, int y) { m_vi = vi<<2; m_qx = x; m_qy = y; }

	/** Move current sprite position.  */
	public void seekXy(int x, int y) { m_qx = x; m_qy = y; }

	/** Get current sprite.  */
	public int getPos() { return m_vi>>2; }
	/** Get current pos Y. */
	public int getY() { return m_qy; }

	/** Add a sprite at current position, advance position by quad width.
	 * Does nothing when all vertices are used. */

	public void add(int t0i, int t0j, int t1i, int t1j,
			int w, int h)
	{
		int vi=m_vi;
		if(vi==m_vertexn)return;
		// Screen y grows downward and mesh y upward, so a sprite at m_qy=0 has its top edge at
		// xScreenHeight-1.
		int j=xScreenHeight-1-m_qy;
		// The order top-left, bottom-left, top-right, bottom-right matches the strip built by
		// tsa().
		setVertex(vi++, m_qx, j, 0, t0i,t0j);
		setVertex(vi++, m_qx, j-h, 0, t0i,t1j);
		setVertex(vi++, m_qx+w, j, 0, t1i,t0j);
		setVertex(vi++, m_qx+w, j-h, 0, t1i,t1j);
		m_vi = vi;
		m_qx += w;
	}

	int m_qx, m_qy;

	public void setPick(int x0, int y0, int w, int h)
	{
		m_x0=x0; m_y0=y0; m_x1=x0+w; m_y1=y0+h;
	}

	public void setTexture(String name, int filter)
	{
		// An existing texture keeps its object and filter and only gets a new image. filter is
		// used only when slot 0 is empty.
		Texture2D t = m_appearance.getTexture(0);
		if(t==null)m_appearance.setTexture(0, xLoadTexture(name,filter));
		else t.setImage(xLoadImage(name));
	}
	public void setTexture(Texture2D t)
	{
		m_appearance.setTexture(0, t);
	}

	/** Make a quad.  x is quad width >>1, y is quad height >>1.
	 * @param i index of first vertex to update, advance by 4
	 */
	public void square(int i, int x, int y, int z)
	{
		// z is applied to the top two vertices only, so the bottom edge stays at z 0.
		setVertex(i++, -x, y, z, 0, 0);
		setVertex(i++, -x, -y, 0, 0, 1);
		setVertex(i++, x, y, z, 1, 0);
		setVertex(i  , x, -y, 0, 1, 1);
	}

	/** Make a quad with flipped texture.  x is quad width >>1, y is quad height >>1.
	 * @param i index of first vertex to update, advance by 4
	 */
	public void squareInvert(int i, int x, int y, int z)
	{
		// Same positions as square, but with t flipped, so the image appears upside down.
		setVertex(i++, -x, y, z, 0, 1);
		setVertex(i++, -x, -y, 0, 0, 0);
		setVertex(i++, x, y, z, 1, 1);
		setVertex(i  , x, -y, 0, 1, 0);
	}

	public static final Appearance apTwoSided()
	{
		Appearance ap = new Appearance();
		PolygonMode pm = new PolygonMode();
		ap.setPolygonMode(pm);
		pm.setCulling(PolygonMode.CULL_NONE);
		return ap;
	}

	public static final Appearance apAlpha(Appearance ap)
	{
		CompositingMode cm = new CompositingMode();
		ap.setCompositingMode(cm);
		cm.setBlending(CompositingMode.ALPHA);
		return ap;
	}

	public static final TriangleStripArray tsa(int qc)
	{
		// Four indices per quad plus two degenerate joins, minus the join after the last quad.
		// qc=2 gives 10 indices: 0,1,2,3,3,4,4,5,6,7. Each quad starts at an even strip position,
		// so the winding stays the same. qc must be at least 1.
		int c = qc*6-2;
		int[] indices = new int[c];
		for (int i=0, j=0; i<c; ) {
			indices[i++] = j++;
			indices[i++] = j++;
			indices[i++] = j++;
			indices[i++] = j;
			if(i==c)break;
			// degenerate triangles joining to the next quad
			indices[i++] = j++;
			indices[i++] = j;
		}
		int[] stripLengths = {c};
		return new TriangleStripArray(indices, stripLengths);
	}
	/** Clear leftover vertices after the current position, then update. */

	public void update(float uScale)
	{
		// lose old vertex positions
		short[] vb = m_vertex;
		int q=m_vi;
		// Three shorts per vertex.
		int vi=q*3;
		// Zeroed vertices collapse leftover quads to a point. Clearing stops at the first vertex
		// already at the origin.
		while(q<m_vertexn&&(vb[vi]!=0||vb[vi+1]!=0||vb[vi+2]!=0)){
			vb[vi++]=0; vb[vi++]=0; vb[vi++]=0;
			q++;
		}
		update(uScale, 1, null);
	}

	/** Update texture coordinates and vertex positions. */
	public void update(float uScale, float xyzScale, float[]xyzBias)
	{
		m_texCoords.set(0, m_vertexn, m_texturec);
		m_vb.setTexCoords(0, m_texCoords, uScale, null);
		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, xyzScale, xyzBias);
		m_mesh.setRenderingEnable(true);
	}

	public Xquads() {}

	public Xquads(int qc, Appearance ap, TriangleStripArray tsa)
	{
		xQuadsInit(qc, ap, tsa);
	}

	public void xQuadsInit(int qc, Appearance ap, TriangleStripArray tsa)
	{
		if(ap==null)ap = new Appearance();
		if(tsa==null)tsa=tsa(qc);
		// Four vertices per quad.
		xMeshInit(qc<<2, tsa, ap, true);
	}
}
