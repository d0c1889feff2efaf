package x;

import altaria.microedition.m3g.Appearance;

/**
 * particleFX engine.
 */

public class Xparticles extends Xquads {
	// attributes
	public int m_i;
	public int m_n;
	int m_radius;
	float m_scale;

	int m_x, m_y, m_z; // last translation

	/**
	 * Six ints per particle, laid out by the P_ offsets below: position first, then velocity. The
	 * array length is m_n*P_N.
	 */
	int [] m_xyz; // particle position and velocity

	int m_velz; // acceleration

	// constants
	static final int
		P_X=0, P_Y=1, P_Z=2,
		P_DX=3, P_DY=4, P_DZ=5,
		P_N=6
		;

	void initTex()
	{
		short [] vb = m_texturec;
		// Eight shorts per particle give (s,t) = (0,0),(0,1),(1,0),(1,1) for its four vertices, in
		// the same order updateI writes positions.
		for (int i=0, j=m_n; j-->0; ) {
			vb[i++]=0; vb[i++]=0; vb[i++]=0;
			vb[i++]=1; vb[i++]=1;
			vb[i++]=0; vb[i++]=1; vb[i++]=1;
		}
		m_texCoords.set(0, m_vertexn, m_texturec);
		m_vb.setTexCoords(0, m_texCoords, 1, null);
	}

	/** Reset translation tracking. */
	public void reset() { m_z=0; }

	/** Set particle as xF2x.  */
	public void set(int i, int x, int y, int z, int dx, int dy, int dz) {
		i *= P_N;
		final int [] xyz = m_xyz;
		xyz[i+P_X] = x; xyz[i+P_DX] = dx;
		xyz[i+P_Y] = y; xyz[i+P_DY] = dy;
		xyz[i+P_Z] = z; xyz[i+P_DZ] = dz;
	}

	/** Update particles without translation. */
	@Override
	public void update(float dt) { updateI(dt,0,0,0); }

	/** Update particles. */
	public void update(float dt, float x, float y, float z)
	{
		int x0 = xF2x(x), y0 = xF2x(y), z0 = xF2x(z);
		// The offset is old minus new, so particles are shifted against the mesh move, and the
		// shift stays in their stored positions.
		int dx = m_x - x0, dy = m_y - y0, dz = m_z - z0;
		// An m_z of zero means no translation has been recorded since reset(), so this call
		// applies no offset.
		if(m_z==0) {
			dx=0;dy=0;dz=0;
		}
		m_x = x0; m_y = y0; m_z = z0;
		m_mesh.setTranslation(x,y,z);

		updateI(dt,dx,dy,dz);
	}

	void updateI(float dt, int dx, int dy, int dz)
	{
		final int shift = m_sbits;
		final int r=m_radius;
		// The quad's horizontal edge spans ±r along (m_camCos, m_camSin), and its vertical edge
		// spans z±r.
		int ex1 = (int) (m_camCos*r);
		int ey1 = (int) (m_camSin*r);

		// update scrolling coords
		// draw (cpu) the particles as Zaligned (float) sprites
		short [] vb = m_vertex;
		final int [] xyz = m_xyz;
		int vi=0;
		int fdt = xF2x(dt);
		for (int i=(m_n-1)*P_N; i>=0; i-=P_N) {
			// Velocity is advanced before position, so the acceleration already acts in this step.
			xyz[i+P_DZ] += mul(fdt,m_velz);
			int x = xyz[i+P_X] + mul(fdt,xyz[i+P_DX]) + dx;
			int y = xyz[i+P_Y] + mul(fdt,xyz[i+P_DY]) + dy;
			int z = xyz[i+P_Z] + mul(fdt,xyz[i+P_DZ]) + dz;
			xyz[i+P_X]=x; xyz[i+P_Y]=y; xyz[i+P_Z]=z;

			// vertex0 (tl)
			int x1 = ((x-ex1) >> shift);
			int y1 = ((y-ey1)>>shift);
			int z1 = ((z+r)>>shift);
			int z2 = ((z-r)>>shift);
			// Shifted coordinates are stored as shorts, so values outside the 16-bit range wrap.
			vb[vi++] = (short) x1;
			vb[vi++] = (short) y1;
			vb[vi++] = (short) z1;
			// vertex1 (bl)
			vb[vi++] = (short) x1;
			vb[vi++] = (short) y1;
			vb[vi++] = (short) z2;
			int x2 = ((x+ex1) >> shift);
			int y2 = ((y+ey1) >> shift);
			// vertex2 (br)
			vb[vi++] = (short) x2;
			vb[vi++] = (short) y2;
			vb[vi++] = (short) z1;
			// vertex3 (tr)
			vb[vi++] = (short) x2;
			vb[vi++] = (short) y2;
			vb[vi++] = (short) z2;
		}
		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, m_scale, null);
		m_mesh.setRenderingEnable(true);
	}

	/** Create an Xparticles engine. <pre>
	n=number of particles
	PARTICLE_BITS: fixed point shift of particle coords
	radius: particle xy radius
	Zvel: Zaxis velocity added to each particle's Z velocity per update
	</pre>*/
	public Xparticles(int n, Appearance appearance,
			int PARTICLE_BITS, int radius, int Zvel)
	{
		xQuadsInit(n, appearance, null);
		m_n = n;
		m_radius = radius;
		m_sbits = PARTICLE_BITS;
		// This undoes the >>PARTICLE_BITS in updateI. With 8 bits, 65536 becomes short 256, and
		// 256 times 256/65536 gives 1.0.
		m_scale = (1<<PARTICLE_BITS) * I2F;
		m_xyz = new int[n*P_N];
		m_velz = Zvel;
		initTex();
	}
}
