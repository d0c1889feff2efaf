/*
 * Three independent physics checks, none needing Android. The first places two PhCap spheres and
 * compares their squared distance. The second turns a PhOb cylinder, steps it and reads its world
 * inverse inertia along its turned axis. The third sets the global X.xWorld, moves a PhObDiag
 * sphere and resets it.
 */
package physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.World;
import x.X;
import x.Xvector;

/**
 * The rigid-body rules the ball and pins rest on: sphere contacts, the world inertia of a turned
 * cylinder and a reset to the start; no Android needed.
 */
public class PhTest
{
   /**
    * A 4x4 identity matrix, so each transform below places a cap only by its translation
    * arguments.
    */
   static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

   @Test
   public void spheresMeetAtTheirCentresDistance()
      {
      // two balls of radius 0.1, 0.5 apart: a point each, not a unit segment upward
      PhCap a = new PhCap(0.1F, 0, 0), b = new PhCap(0.1F, 0, 0);
      a.transform(IDENTITY, 0, 0, 0);
      b.transform(IDENTITY, 0, 0.5F, 0);
      // Centres 0.5 apart give a squared distance of 0.25. The radii sum to 0.2, so the spheres do
      // not touch.
      assertEquals(0.25F, a.distanceSquared(b), 1e-6F);
      assertFalse(a.collide(b));
      }

   @Test
   public void turnedCylinderHasItsAxisInertiaAlongItsAxis()
      {
      // a pin turned 60 degrees about z: along its own axis the world inverse inertia is 1/Iyy
      Group node = new Group();
      node.setTranslation(0, 0.19F, 0);
      PhOb pin = PhOb.createCylinder(1, 1.5F, node, 0.06F, 0.03F, 0.03F, 0.38F, 0.38F, 0.3F, 0, null);
      float s = (float) Math.sin(Math.PI/6), c = (float) Math.cos(Math.PI/6);
      // Cos and sin of 30 degrees, half of the 60-degree turn about z that the test's comment
      // describes.
      pin.m_ap.set(c, 0, 0, s);
      // The short step is what makes m_iwInv follow the new m_ap before it is read.
      pin.step(0.001F);
      Xvector axis = new Xvector();
      // The local y axis turned 60 degrees about z is (-sin 60, cos 60, 0), and cos 60 is 0.5.
      axis.set(-(float) Math.sin(Math.PI/3), 0.5F, 0);
      pin.m_iwInv.multiply(axis);
      // k is 1/m_ib.m_4, which the test treats as 1/Iyy. The tolerances scale with k.
      float k = 1/pin.m_ib.m_4;
      assertEquals(-(float) Math.sin(Math.PI/3)*k, axis.m_x, 1e-3F*k);
      assertEquals(0.5F*k, axis.m_y, 1e-3F*k);
      assertEquals(0, axis.m_z, 1e-3F*k);
      }

   @Test
   public void diagonalBodyResetsToItsStart()
      {
      X.xWorld = new World();
      Group root = new Group();
      root.setTranslation(1, 2, 3);
      X.xWorld.addChild(root);
      PhObDiag ball = PhObDiag.createSphere(1, 7, root, 0.11F, 0.1F);
      ball.velocity(2, 0, 0);
      // After 0.5 at x-velocity 2, the ball moves from 1 to 2.
      ball.step(0.5F);
      assertEquals(2, ball.m_lpx, 1e-4F);
      // reset returns the ball to the root's translation (1, 2, 3).
      ball.reset();
      assertEquals(1, ball.m_lpx, 1e-6F);
      assertEquals(2, ball.m_lpy, 1e-6F);
      assertEquals(3, ball.m_lpz, 1e-6F);
      }
}
