/*
 * Checks the sound queue and the view's side limits with no Android. Before each test, X.m_sys is
 * swapped for a proxy that creates players and records each one it starts. After each test, the
 * original is restored and the static queue is cleared, so tests share no state.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A channel's sound queue and the view's side limits, on a small Xsys that makes players and keeps
 * the ones started; no Android needed.
 */
public class XappTest
{
   /**
    * Captured when the test object is built, so tearDown can put it back.
    */
   Xsys m_old = X.m_sys;
   List<Player> m_started = new ArrayList<Player>();

   @Before
   public void setUp()
      {
      // xAudioCreate gives a fresh Player, xAudioStart records its player, and xTimeMs gives 0.
      // Every other call gives null.
      X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class},
         (p, m, a) ->
         {
         if (m.getName().equals("xAudioCreate"))
            return new Player();
         if (m.getName().equals("xAudioStart"))
            m_started.add((Player) a[0]);
         return m.getName().equals("xTimeMs") ? Long.valueOf(0) : null;
         });
      }

   @After
   public void tearDown()
      {
      X.m_sys = m_old;
      Xsound.m_sounds = null;
      }

   @Test
   public void soundQueuedBehindRepeatsPlays()
      {
      // "a" twice on channel 1, then "b": the repeat keeps "b" queued
      Xsound a = Xsound.play(1, "a", 2);
      Xsound.playNext(1, "b", 1);
      Xsound b = Xsound.m_sounds;
      // The first end of "a" starts its repeat, giving a second start, while "b" still waits.
      a.playerUpdate(a.m_player, PlayerListener.END_OF_MEDIA, null);
      assertEquals(2, m_started.size());
      assertFalse(b.m_playing);
      // The second end finishes both plays of "a", so "b" is started third.
      a.playerUpdate(a.m_player, PlayerListener.END_OF_MEDIA, null);
      assertTrue(b.m_playing);
      assertEquals(b.m_player, m_started.get(2));
      }

   @Test
   public void visibleAtTheSidesOfAWideView()
      {
      // 800x480 at 45 degrees: the horizontal half-angle tangent is 0.69, the vertical 0.414
      Xapp v = new Xapp();
      v.m_ctan = 0.4142F;
      v.m_ctanh = 0.69F;
      // At z -10, x 6 has tangent 0.6, inside 0.69. At x 8 it is 0.8, outside.
      assertTrue(v.xVisible(6, 0, -10, 0));
      assertTrue(v.xVisible2d(6, 10, 0));
      assertFalse(v.xVisible(8, 0, -10, 0));
      }
}
