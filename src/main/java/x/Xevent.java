/*
 * Holds input events in a ring of nodes. xEventAdd writes at the tail m_eqtl, xEventGet reads from
 * the head m_eqhd, and m_new marks an event that has not been read yet. init must run before
 * either, since both dereference the ring.
 */
package x;

public class Xevent
{
   public int m_key,m_x,m_y,m_dx,m_dy;
   public boolean m_new;
   public Xevent m_next;
   static Xevent m_eqhd,m_eqtl;

   public static void dispose()
   {
      m_eqhd=null;
      m_eqtl=null;
   }

   public static void init()
   {
      Xevent e=new Xevent();
      e.m_next=e;
      m_eqhd=m_eqtl=e;
   }

   public static void xEventAdd(int key,boolean pressed,int x,int y,int dx,int dy)
   {
      Xevent e=m_eqtl;

      // A release that matches an already-read press clears that press's key and queues nothing;
      // any other release is queued as a key-0 event with its position.
      if(pressed==false)
         if(key!=e.m_key||key==0||e.m_new) key=0;
         else
         {
            e.m_key=0;
            return;
         }
      else if(key==X.KEY_DRAG&&e.m_new&&e.m_key==X.KEY_DRAG) // Merge consecutive drags
      {
         e.m_dx+=dx;
         e.m_dy+=dy;
         e.m_x=x;
         e.m_y=y;
         return;
      }
      // The tail is overwritten in place only when it has been read and has no key; otherwise a
      // new node is inserted after it.
      if(e.m_new||e.m_key!=0)
      {
         Xevent n=new Xevent();

         n.m_next=e.m_next;
         e=e.m_next=n;
      }

      e.m_key=key;
      e.m_x=x;
      e.m_y=y;
      e.m_dx=dx;
      e.m_dy=dy;
      e.m_new=true;
      m_eqtl=e;
   }

   public static Xevent xEventGet()
   {
      Xevent e=m_eqhd;

      // The head advances at most one node per call.
      if(e.m_new==false&&e.m_next.m_new==true)
      {
         e=e.m_next;
         m_eqhd=e;
      }

      if(e.m_new==false) return null;

      e.m_new=false;
      return e;
   }

   public static Xevent xEventLast()
   {
      return m_eqhd;
   }
}
