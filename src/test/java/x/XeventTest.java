/*
 * Checks the static input queue and Xvector arithmetic with no Android. The helper get reads the
 * next event, checks its key and checks that xEventLast returns that same object. Events are then
 * traced through the queue's merging and release rules. Xevent.init must run first, so the queue
 * starts empty.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The input queue and the vector products the camera and physics rest on; no Android needed.
 */
public class XeventTest
{
   /**
    * Every read goes through this helper, so each step also proves that xEventLast tracks the last
    * event read.
    */
   static Xevent get(int key)
      {
      Xevent e = Xevent.xEventGet();
      assertEquals(key, e.m_key);
      assertSame(e, Xevent.xEventLast());
      return e;
      }

   @Test
   public void queue()
      {
      Xevent.init();
      assertNull(Xevent.xEventGet());
      // in order; consecutive unread drags merge into one, keeping the last point
      Xevent.xEventAdd(7, true, 10, 20, 0, 0);
      // Merged with the previous unread drag. The deltas add up to 2+3=5 and -4-6=-10, and the
      // point becomes the last one, (15, 30).
      Xevent.xEventAdd(11, true, 12, 24, 2, -4);
      Xevent.xEventAdd(11, true, 15, 30, 3, -6);
      Xevent.xEventAdd(12, true, 15, 30, 0, 0);
      assertEquals(20, get(7).m_y);
      Xevent e = get(11);
      assertEquals(5, e.m_dx);
      assertEquals(-10, e.m_dy);
      assertEquals(15, e.m_x);
      assertEquals(30, e.m_y);
      get(12);
      assertNull(Xevent.xEventGet());
      // The queue is empty, yet xEventLast still returns the last event read.
      assertEquals(12, Xevent.xEventLast().m_key);
      // a drag after a read one is a new event
      Xevent.xEventAdd(11, true, 0, 0, 1, 1);
      assertEquals(1, get(11).m_dx);
      // The earlier drag was already read, so this one is not merged, and dx stays 2 rather than
      // 3.
      Xevent.xEventAdd(11, true, 0, 0, 2, 2);
      assertEquals(2, get(11).m_dx);
      // releasing the key held by the read tail clears it, queueing nothing; the next press
      // still comes out
      Xevent.xEventAdd(5, true, 0, 0, 0, 0);
      get(5);
      Xevent.xEventAdd(5, false, 0, 0, 0, 0);
      assertNull(Xevent.xEventGet());
      // Releasing the read, held key 5 sets that event's key to 0 and queues nothing.
      assertEquals(0, Xevent.xEventLast().m_key);
      Xevent.xEventAdd(6, true, 0, 0, 0, 0);
      get(6);
      // releasing a key not yet read, or another key, queues key 0 with its deltas
      Xevent.xEventAdd(3, true, 0, 0, 0, 0);
      // Key 3 is still unread, so its release queues a key-0 event behind it.
      Xevent.xEventAdd(3, false, 0, 0, 0, 0);
      get(3);
      get(0);
      Xevent.xEventAdd(4, true, 0, 0, 0, 0);
      get(4);
      // A release of key 0, not the held key 4, queues key 0 carrying its dy of -6.
      Xevent.xEventAdd(0, false, 0, 0, 6, -6);
      assertEquals(-6, get(0).m_dy);
      assertNull(Xevent.xEventGet());
      }

   static Xvector v(float x, float y, float z)
      {
      Xvector v = new Xvector();
      v.set(x, y, z);
      return v;
      }

   static void assertV(float x, float y, float z, Xvector v)
      {
      assertEquals(x, v.m_x, 1e-6F);
      assertEquals(y, v.m_y, 1e-6F);
      assertEquals(z, v.m_z, 1e-6F);
      }

   @Test
   public void vectors()
      {
      // (1,2,3) x (4,5,6) = (-3,6,-3), also when the result is written over a or b
      Xvector a = v(1, 2, 3), b = v(4, 5, 6);
      // The result is written into a, which is also an operand. It still comes out right.
      a.crossProduct(a, b);
      assertV(-3, 6, -3, a);
      a = v(1, 2, 3);
      b.crossProduct(a, b);
      assertV(-3, 6, -3, b);
      // The component form takes a, still (1,2,3), as the left operand.
      a.crossProduct(4, 5, 6);
      assertV(-3, 6, -3, a);
      a = v(3, 0, -4);
      // Length 5, so each component is divided by 5.
      a.normalize();
      assertV(0.6F, 0, -0.8F, a);
      }
}
