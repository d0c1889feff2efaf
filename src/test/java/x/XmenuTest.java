/*
 * Builds a three-item menu on the ap sprite atlas, on an 480x800 screen, after creating app.Main
 * under Robolectric. It then drives the menu through the static Xevent queue. The helper queues
 * keys in triples of key, x and y, then calls input once. Its return value and m_selectIndex or
 * m_selected show the outcome.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Menu input on the game's sprite atlas: keys, trackball and touch move or pick the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class XmenuTest
{
   /**
    * A key of 0 is queued as a release with dy -3, a trackball step. Any other key is queued as a
    * press.
    */
   static int input(Xmenu m, int... keys)
      {
      for (int i = 0; i < keys.length; i += 3)
         Xevent.xEventAdd(keys[i], keys[i] != 0, keys[i + 1], keys[i + 2], 0, keys[i] == 0 ? -3 : 0);
      return m.input();
      }

   @Test
   public void input()
      {
      Robolectric.buildActivity(app.Main.class).create();
      X.xScreenWidth = 480;
      X.xScreenHeight = 800;
      Xsprites s = new Xsprites();
      s.open("ap", 1F/512);
      Xmenu m = new Xmenu(s, 3, "Settings");
      m.add("Alpha");
      m.add("Beta");
      Xquads g = m.add("Gamma", 'G', 5);
      m.select('A');
      Xevent.init();
      // up from the first item wraps to the last, down from the last to the first
      assertEquals(3, input(m, 3, 0, 0));
      assertEquals(2, m.m_selectIndex);
      assertEquals(4, input(m, 4, 0, 0));
      assertEquals('A', input(m, 5, 0, 0));
      // two trackball steps of 3 down move one item
      assertEquals(4, input(m, 0, 0, 0, 0, 0, 0));
      assertEquals('B', input(m, 13, 0, 0));
      // a press on an item selects it, its release picks it; the touch slop is 10 pixels
      int x = g.m_x0 - 10, y = g.m_y1 + 10;
      assertEquals(3, input(m, 7, x, y));
      assertSame(g, m.m_selected);
      assertEquals('G', input(m, 12, x, y));
      assertNull(m.pick(x - 1, y));
      assertNull(m.pick(x, y + 1));
      // a press off every item clears the selection, and a release there picks nothing
      assertEquals(0, input(m, 7, 0, 0, 5, 0, 0));
      assertNull(m.m_selected);
      assertEquals(12, input(m, 12, 0, 0));
      }
}
