/*
 * Builds a vertical menu of buttons, each an Xquads sprite whose mesh sits in one Group under the
 * sprites' group, and turns queued Xevents into selection changes. The constructor fixes the
 * button width and spacing, and each add places one button below the previous one. input drains
 * the event queue and returns a user ID when an item is picked or confirmed. m_y is the layout
 * cursor while buttons are added and afterwards holds the drag sum, which select resets.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xmenu extends X
{
   public Group m_group;
   Xsprites m_sprites;
   Xquads[] m_q;
   int m_qn,m_width,m_y,m_bh,m_spacey;
   public Xquads m_selected;
   public int m_selectIndex;
   static final int TS=10; // Touch slop
   static final float DIM=0.75f;

   public void add(String s)
   {
      // The ID is the first character's code, so labels that share a first letter share an ID; an
      // empty string throws.
      add(s,s.charAt(0),s.length());
   }

   public Xquads add(String s,int id,int k)
   {
      Xsprites sprites=m_sprites;
      Xquads q;

      q=sprites.newSprite(k+3);
      m_q[m_qn++]=q;
      sprites.removeQ(q);
      m_group.addChild(q.m_mesh);
      q.m_mesh.setUserID(id);
      k=(xScreenWidth-m_width)>>1;
      q.setPick(k,m_y,m_width,m_bh);
      set(q,s);
      m_y+=m_spacey;
      return q;
   }

   public void del()
   {
      m_sprites.remove(m_group);
      for(int i=0;i<m_qn;i++) m_sys.xMeshDelete(m_q[i]);
   }

   public int input()
   {
      int key=0;

      for(;;)
      {
         Xevent p=Xevent.xEventGet();
         Xquads q;

         if(p==null) break;
         key=p.m_key;
         if(key==0) // Dragging
         {
            // Only key-0 events at position 0,0 count as drag steps.
            if(p.m_x!=0||p.m_y!=0) continue;
            // Each time the summed dy reaches 6 or -6, the selection moves one step (positive dy
            // moves up) and the sum restarts at 0; dy 4 then 3 sums to 7 and gives one step up.
            if((m_y+=p.m_dy)>=6) // Dragging up
            {
               if(key!=KEY_UP)
               {
                  selectIndex(m_selectIndex-1);
                  key=KEY_UP;
               }
               m_y=0;
            }
            else if(m_y<=-6) // Dragging down
            {
               if(key!=KEY_DOWN)
               {
                  selectIndex(m_selectIndex+1);
                  key=KEY_DOWN;
               }
               m_y=0;
            }
            continue;
         }
         switch(key)
         {
            case KEY_UNTOUCH: // Pick
               // A release over a button selects it and returns its ID; a release anywhere else is
               // ignored.
               q=pick(p.m_x,p.m_y);
               p.m_x=0;
               if(q==null) continue;
               key=q.m_mesh.getUserID();
               select(key);
               return key;

            case KEY_A:
            case KEY_ENTER: // Confirm the current selection
               if(m_selected!=null) return m_selected.m_mesh.getUserID();
               key=0;
               continue;

            case KEY_UP:
               selectIndex(m_selectIndex-1);
               continue;

            case KEY_DOWN:
               selectIndex(m_selectIndex+1);
               continue;

            // select(0) dims every item unless one has user ID 0. A hit selects that item and
            // reports KEY_UP.
            case KEY_TOUCH:
               q=pick(p.m_x,p.m_y);
               if(q==null)
               {
                  select(0);
                  continue;
               }
               select(q.m_mesh.getUserID());
               key=KEY_UP;
               continue;
         }
      }
      // Once the queue is empty, returns the last key handled, which is KEY_UP or KEY_DOWN after a
      // drag step.
      return key;
   }

   /**
    * Returns the first button, in the order added, whose pick rectangle grown by TS on every side
    * holds the point; x0=20 and x1=100 accept x from 10 to 110.
    */
   public Xquads pick(int x,int y)
   {
      Xquads q;
      
      for(int i=0,n=m_qn;i<n;i++)
      {
         q=m_q[i];
         if(x<q.m_x0-TS||x>q.m_x1+TS||
            y<q.m_y0-TS||y>q.m_y1+TS) continue;
         return q;
      }
      return null;
   }

   /**
    * Highlights each button whose ID matches and dims the rest; with no match m_selected becomes
    * null and m_selectIndex keeps its old value.
    */
   public void select(int id)
   {
      m_selected=null;
      for(int i=0,n=m_qn;i<n;i++)
      {
         Xquads q=m_q[i];
         Node mesh=q.m_mesh;

         if(mesh.getUserID()==id)
         {
            m_selected=q;
            m_selectIndex=i;
            mesh.setAlphaFactor(1.0f);
         }
         else mesh.setAlphaFactor(DIM);
      }
      m_y=0;
   }

   public void selectIndex(int i)
   {
      int n;

      // Out-of-range indices wrap: anything below 0 goes to the last item, and m_qn or above goes
      // to the first; n is assigned by whichever test runs last.
      if(i<0) i=(n=m_qn)-1;
      else if(i>=(n=m_qn)) i=0;
      for(int j=0;j<n;j++)
      {
         Xquads q=m_q[j];
         Node mesh=q.m_mesh;

         if(j==i)
         {
            mesh.setAlphaFactor(1.0f);
            m_selectIndex=j;
            m_selected=q;
         }
         else mesh.setAlphaFactor(DIM);
      }
   }

   public void set(Xquads q,String s)
   {
      Xsprites sprites=m_sprites;
      sprites.setCurrent(q);

      // The BUTTON entry of a table with four shorts per entry, the same entry measured in the
      // constructor.
      short x=sprites.m_xywh[BUTTON*4+0];
      short y=sprites.m_xywh[BUTTON*4+1];
      short w=sprites.m_xywh[BUTTON*4+2];
      short h=sprites.m_xywh[BUTTON*4+3];
      int d=sprites.stringWidth(s);
      int qy,qx;
      int u1,u2,u3;

      qx=q.m_x0;
      qy=q.m_y0;
      u2=w>>1;
      u1=x+u2;
      u3=u2;
      q.seek(0,qx,qy);

      if(xScreenWidth>=176&&xScreenHeight>=220)
      {
         int ke,i;

         ke=u1+u3;
         u2=w;
         i=y+h;

         // The three pieces get widths u3, m_width-w and u3, which add up to m_width for an even
         // w: w=40 and m_width=120 give 20+80+20.
         q.add(x,y,u1,i,u3,h);
         q.add(u1,y,u1+1,i,m_width-u2,h);
         q.add(u1,y,ke,i,u3,h);
      }

      u1=sprites.getFontHeight();
      // The text is treated as 7/8 of the font height and centred in the button: font 16 and h 30
      // give (30-14)>>1=8 below the top.
      u1-=u1>>3;
      u1=h-u1>>1;
      u1+=qy;
      // The text is centred on the screen, as the button is: a screen width of 240 and d of 60
      // give x 90.
      u2=xScreenWidth-d>>1;
      q.seekXy(u2,u1);
      sprites.show(s);

      q.update(sprites.m_tscale);
   }

   public final void setAlpha(float alpha)
   {
      m_group.setAlphaFactor(alpha);
   }

   public void update()
   {
      m_sprites.update();
   }

   public Xmenu(Xsprites s,int n,String title)
   {
      int sty,h;

      m_sprites=s;
      // Every button shares this width, taken from the title's width plus 48.
      m_width=s.stringWidth(title)+48;
      h=xScreenHeight;
      // When XADS is set, the bottom twelfth of the screen is left out of the layout.
      if(XADS==true) h-=h/12;
      sty=h/(n+1);
      if(sty>150) sty=150;
      m_spacey=sty;
      m_bh=s.getHeight(BUTTON);
      // Centres the block of n-1 spacings plus one button height: h 320 and n 3 give spacing 80,
      // and with m_bh 40 the first top is (320-200)>>1=60.
      m_y=h-((n-1)*m_spacey+m_bh)>>1;
      m_group=new Group();
      s.m_group.addChild(m_group);
      m_q=new Xquads[n];
   }
}
