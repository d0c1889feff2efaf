/*
 * Simulates one rigid body and keeps its scene node, optional shadow and collision capsule in step
 * with it. The factory methods build a body around a node, then set its radius, inertia tensor and
 * capsule. Each call to step integrates linear and angular motion, rebuilds the rotation and world
 * inverse inertia from the orientation quaternion, and passes the result to the node, the shadow
 * and the capsule through the shared m_mat buffer. The shadow is mirrored in the y = 0 plane by
 * negating y. reset, on and off call methods on m_node and so require a node.
 */
package physics;

import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;

import x.X;
import x.Xquaternion;
import x.Xvector;

public class PhOb {
    
    static final boolean DLINEAR = false;
    static final boolean REFLECT = true;
    
    public final static float GRAVITY = 9.81f;
    
    /**
     * These bounds are applied through Xvector.limit to the linear and angular velocity after each
     * update.
     */
    public final static float LIMITV = 100.0f;
    public final static float LIMITA = 100.0f;
    
    static final float DAMPL = 0.001f;
    static final float DAMPA = 0.001f;
    
    public boolean m_disabled;
    
    float m_mass;
    
    /**
     * Weight as a y force, -GRAVITY times mass, which preStep adds to the damping force.
     */
    float m_massXg;
    float m_massInv;
    
    public float m_radius;
    float m_radius1;
    
    Xquaternion m_ap = new Xquaternion();   // orientation
    
    public Xvector m_lv;                    // linear velocity
    public Xvector m_av = new Xvector();    // angular velocity
    public Xvector m_lp;                    // linear position
    
    public Node    m_node;
    Node    m_shadow;
    
    public Transform m_t;
    /**
     * Row-major 4x4 rotation buffer, filled from m_r and read by both the node Transform and
     * PhCap.transform.
     */
    float[] m_mat;
    
    Xvector m_lf;                           // linear force
    Xvector m_af = new Xvector();           // angular force
    Xvector m_aa = new Xvector();           // angular acceleration scratch
 
    Xvector m_avw = new Xvector();          // angular velocity in world space
    
    /**
     * Height of the scaled node position at construction; spheres replace it with their radius,
     * and cylinders use it to place the capsule.
     */
    public float m_groundOffset;
    float m_friction;

    // dynamics parameters

    public PhMat m_ib;  // inertia tensor in body space

    PhMat m_ibInv;      // inverse inertia matrix in body space
    PhMat m_iwInv;      // Inverted inertia tensor in world space     

    // derived quantities

    PhMat m_r;          // Current matrix expressing orientation as matrix
    PhMat m_rinv;      

    public PhCap m_cap;
    
    PhOb m_next;
    
    public void avelocity (float x, float y, float z) {
      m_av.set( x, y, z);
    }
    //-------------------------------------------------//  
    public static PhOb createCylinder (
      float   a_scale,
      float   a_mass,
      Node    a_node,
      float   a_radius,
      float   a_radius0,
      float   a_radius1,
      float   a_height0,
      float   a_height1,
      float   a_friction,
      float   a_base,
      Mesh    a_shadow
     ) {
    
      PhOb ob = new PhOb ( a_scale, 
                           a_mass, 
                           a_node, 
                           a_friction, 
                           a_shadow );
  
      ob.m_radius  = a_radius0;
      ob.m_radius1 = a_radius1;
  
      float inertiaTh;  // theta
      float inertiaPh;  // phi
      float inertiaSi;  // psi
  
      float groundOffset = ob.m_groundOffset;
  
      // Solid-cylinder inertia about the y axis: Iyy = m r²/2 and Ixx = Izz = m(3r² + h²)/12, with
      // h taken from a_height1.
      inertiaTh = 
        (a_mass/12) * ((3*a_radius*a_radius) +
        (a_height1 * a_height1)) ;
  
      inertiaPh = 0.5f * a_mass*a_radius*a_radius;
      inertiaSi = inertiaTh;
  
      ob.inertia( inertiaTh, inertiaPh, inertiaSi, 0, 0, 0);
      
      // The capsule ends are offsets along the body y axis from the node position. Example:
      // groundOffset 1, radius0 0.3, height0 2 and radius1 0.3 give -0.7 and 0.7. The capsule is
      // created after the constructor's reset, so its segment is placed only on the next reset or
      // step.
      ob.m_cap = new PhCap(  a_radius, 
    		                 -groundOffset+a_radius0, 
    		                 a_height0-groundOffset-a_radius1 );
  
      // Read by PhCap.collidePlane for planes whose normal is (0,1,0).
      ob.m_cap.m_basesq = a_base;

      return ob;
    }
    //-------------------------------------------------//  
    public static PhOb createSphere (
      float a_scale,
      float a_mass,
	  Node  a_node,
      float a_radius,
      float a_friction,
      Mesh  a_shadow    
    ) {
  
      PhOb ob = new PhOb ( a_scale, 
                           a_mass, 
                           a_node, 
    		               a_friction, 
    		               a_shadow );
    
      ob.m_radius = a_radius;
      // Recomputes the mass terms as well as the uniform inertia 2/5 m r², which is why m_radius
      // must be set just before.
      ob.sphereMass (a_mass) ;
      ob.m_groundOffset = a_radius;
      // Zero offsets make PhCap.transform treat the capsule as a point sphere.
      ob.m_cap = new PhCap (a_radius, 0, 0);
  
      return ob;
    }
    //-------------------------------------------------//  
    public void inertia (
      float ixx, 
      float iyy, 
      float izz, 
      float ixy,
      float ixz,
      float iyz
    ) {
      // > Inertia tensor
    
      m_ib = new PhMat();
      
      // Products of inertia are stored negated in the off-diagonal slots, which gives a symmetric
      // tensor.
      m_ib.set( ixx, -ixy, -ixz, 
               -ixy,  iyy, -iyz, 
               -ixz, -iyz,  izz  );
        
      m_ibInv = new PhMat();
      
      m_ibInv.set( ixx, -ixy, -ixz, 
                  -ixy,  iyy, -iyz, 
                  -ixz, -iyz,  izz );
     
      // A singular tensor, such as all zeros, leaves m_ibInv equal to m_ib because invert returns
      // early.
      m_ibInv.invert();
      // Starts as a new matrix; step overwrites it every frame.
      m_iwInv = new PhMat();
    }
    //-------------------------------------------------//  
    public void moveTo (float x, float y, float z) {
    	
      m_lp.set(x, y, z);
    
      // Only the capsule's translation moves here; its segment ends stay where they were until
      // transform runs in reset or step.
      m_cap.m_wx = x;
      m_cap.m_wy = y;
      m_cap.m_wz = z;

      m_node.setTranslation (x, y, z);
      
      if (m_shadow != null) {
    	m_shadow.setTranslation (x, -y, z);
    	m_shadow.setTransform (m_t);
      }
    }
    //-------------------------------------------------//  
    public PhOb (
      float a_scale,
      float a_mass, 
      Node a_node, 
      float a_friction,
      Mesh a_shadow) 
    {
    	
      m_friction = a_friction;
    
      m_lf  = new Xvector();
      m_lp  = new Xvector();
      m_lv  = new Xvector();
    
      m_mass = a_mass;
      m_massXg = GRAVITY * -a_mass;
    
      // A zero mass gives an infinite inverse.
      m_massInv = 1/a_mass;
      m_mat = new float[16];
      m_r = new PhMat();
      m_rinv = new PhMat();
      m_t = new Transform();
    
      if (a_node != null) {
        float[] a = new float[3];
        a_node.getTranslation(a);
        // Scaling the position keeps it consistent with the uniform node scale set below.
        a[0] *= a_scale;
        a[1] *= a_scale;
        a[2] *= a_scale;
        m_lp.set(a[0], a[1], a[2]);
        a_node.setScale (a_scale, a_scale, a_scale);
        m_node   = a_node;
        m_shadow = a_shadow;
        // m_cap is still null at this point, so reset skips the capsule.
        reset();
    
        m_groundOffset = m_lp.m_y;
      }
    }
    //-------------------------------------------------//  
    public void off() {
      m_disabled = true;
      m_node.setRenderingEnable (false);
      if (m_shadow != null) {
        m_shadow.setRenderingEnable (false);
      }
    }
    //-------------------------------------------------//
    public void on() {
      m_disabled = false;
      m_node.setRenderingEnable (true);
      if (m_shadow != null) {
        m_shadow.setRenderingEnable(true);
      }
    }
    //-------------------------------------------------//  
    public void post() {
      X.xWorld.addChild(m_node); 
      if (m_shadow != null) {
    	  X.xTrans.addChild (m_shadow);
      }
    }
    //-------------------------------------------------//  
    private void preStep() {
      
      // Compute the linear force: damping plus gravity
      m_lf.set( 
    	    drag( m_lv.m_x, m_mass * DAMPL),
    	   (drag( m_lv.m_y,  m_mass * DAMPL)+ m_massXg),
    	    drag( m_lv.m_z,  m_mass * DAMPL) );
      
      // Compute the angular force from damping
      m_af.set( drag( m_av.m_x,
    		           m_ib.m_0 * DAMPA),
                drag( m_av.m_y,
                       m_ib.m_4 * DAMPA),
                drag( m_av.m_z, 
                       m_ib.m_8 * DAMPA) );
    }
    //-------------------------------------------------//  
    public void reset() {
      on();
    
      m_node.setTranslation( m_lp.m_x,
    		                 m_lp.m_y,
    		                 m_lp.m_z);
      
    velocity (0f, 0f, 0f);
    avelocity (0f, 0f, 0f);
    
    m_ap.set( 1,0,0,0);
    
    m_t.setIdentity();
    m_node.setTransform(m_t);
    
    if (m_cap != null) {
      // With the identity transform, column 1 of m_mat is (0,1,0), so the capsule stands upright
      // along world y at m_lp.
      m_t.get(m_mat);
      m_cap.transform( m_mat,
    		    m_lp.m_x,
    		    m_lp.m_y,
    		    m_lp.m_z);
    }
    }
    //-------------------------------------------------//  
    public void sphereMass (float m) {
      m_mass = m;
      m_massXg = GRAVITY * -m;
      m_massInv = 1/m;
      
      float x = m*m_radius*m_radius*2/5;
      inertia( x, x, x, 0, 0, 0);
    }
    //-------------------------------------------------//      
    public void step (float dt) {	
      // Fills m_lf and m_af with quadratic drag, scaled by mass and by the inertia diagonal, plus
      // gravity on y.
      preStep();
    
    // Position advances with the velocity from before this step's force is applied; the velocity
    // is updated after.
    m_lp.addMul ( m_lv, dt);
    
      m_lv.addMul( m_lf, m_massInv * dt);
      m_lv.limit(LIMITV);
    
    Xvector qtemp = m_aa;
    qtemp.set( m_av );
      
    // angular acceleration: Ib^-1 * (torque - w x (Ib * w))
    m_ib.multiply( qtemp );
    qtemp.crossProduct( m_av, qtemp );
    qtemp.negate();
    qtemp.add( m_af );
    m_ibInv.multiply( qtemp );
    
      m_av.addMul( qtemp, dt );
      m_av.limit(LIMITA);
      
    // Adds half the angular velocity times dt to the quaternion; normalizing afterwards keeps it
    // unit length, which qToMat needs to produce a pure rotation.
    m_ap.addMul( m_av, dt * 0.5f );

    // now update the conversions
    m_ap.normalize();
    m_r.qToMat(m_ap);
    // For a rotation, the transpose is its inverse.
    m_rinv.transpose(m_r);
    
    // World inverse inertia = R · Ib⁻¹ · Rᵀ; multiply(t, q) gives q · t.
    m_iwInv.multiply(m_ibInv, m_r);
    // Passing m_iwInv as both receiver and q works because multiply buffers all nine products
    // before storing them.
    m_iwInv.multiply(m_rinv, m_iwInv);
    
    m_ap.rotate (m_avw, m_av);

      m_node.setTranslation(m_lp.m_x,
    		                m_lp.m_y,
    		                m_lp.m_z);
      
      m_r.get4x4(m_mat);
      m_t.set(m_mat);
      m_node.setTransform(m_t);
      
      // PhCap.transform reads m_mat[1], [5] and [9], the body y axis in world space. With offsets
      // -0.7 and 0.7 at position (0,1,0) and no rotation, the ends come out at (0,0.3,0) and
      // (0,1.7,0).
      m_cap.transform( m_mat, 
                      m_lp.m_x, 
			          m_lp.m_y, 
			          m_lp.m_z  );

      if (m_shadow != null) {
    	m_shadow.setTranslation( m_lp.m_x,
    			                -m_lp.m_y,
    			                 m_lp.m_z);
    	
        m_shadow.setTransform(m_t);
      }
    }
    //-------------------------------------------------//  
    public void velocity (float x, float y, float z) {
      m_lv.m_x = x;
      m_lv.m_y = y;
      m_lv.m_z = z;
    }
    //-------------------------------------------------//  
    private float drag (float v, float k) {
      // Quadratic drag -k·v·|v| always opposes v. Example: v = -2 and k = 0.5 give +2.
      return v*v*(v >=0? -k : k);
    }
    //-------------------------------------------------//  
    boolean neq (float a, float b) {
      float diff = a - b;
      // True when a and b differ by more than 0.01 in either direction: 1.0 and 1.005 give false,
      // while 1.0 and 1.02 give true.
      return diff < -.01f || diff > .01f;
    }
}
