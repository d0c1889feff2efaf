/*
 * Runs App's scoring and turn logic directly on the test thread, with no game thread. setUp builds
 * the view, bridges it through Host and swaps X.m_sys for a proxy: its xTimeMs moves a fake clock
 * on 125 ms a call, and its xWait does nothing, so App's waits pass in game time. game() makes and
 * initialises an App on a 480 by 800 surface. score() tilts pins and calls App.score, and roll()
 * places pins and the ball and runs App.ballRoll. Tests then check the score rows in m_prefs, the
 * total m_score0, and the frame, throw and robot fields.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.AppView;
import physics.PhOb;
import x.X;
import x.Xapp;
import x.Xcanvas;
import x.Xevent;
import x.Xmidlet;
import x.Xquads;
import x.Xquaternion;
import x.Xsys;

/**
 * The score card and the frame and turn rules of the lite edition (3 frames), driven through
 * App.score and App.ballRoll on the test thread. The game's clock runs 125 ms a frame, and stops
 * the test after 10 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest
{
   /**
    * P and R are the first slots of the player's and the robot's score rows in m_prefs; each row
    * is SCOREN bytes long.
    */
   static final int P = App.SCOREOFF, R = App.SCOREOFF + App.SCOREN, OVER = X.OVER, WON = X.WON,
      SPARE = X.SPARE, STRIKE = X.STRIKE;
   AppView m_view;
   /**
    * The fake game clock in ms, moved on only by the proxy.
    */
   long m_now;
   /** While set, every frame also presses key 13, which ends the waits after a game. */
   boolean m_keys;

   @Before
   public void setUp() throws Exception
      {
      m_view = Robolectric.buildActivity(Main.class).create().get().m_view;
      Host.bridge(m_view);
      // Every Xsys call goes through this handler; methods other than the two handled here are
      // forwarded to m_view with their arguments.
      X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class},
         (p, m, a) ->
         {
         if (m.getName().equals("xTimeMs"))
            {
            // A key event is queued on each clock read while m_keys is set, so any wait in App for
            // a key ends.
            if (m_keys)
               Xevent.xEventAdd(13, true, 0, 0, 0, 0);
            // 600000 ms is 4800 clock reads at 125 ms; the exception stops a test that is stuck
            // looping.
            if (m_now > 600000)
               throw new IllegalStateException("still waiting after 10 minutes of game time");
            // Adds before returning, so the first read gives 125.
            return m_now += 125;
            }
         // xWait returns null without sleeping, so frame pacing takes no real time.
         return m.getName().equals("xWait") ? null : m.invoke(m_view, a);
         });
      }

   @After
   public void tearDown()
      {
      // game() turns sound and music off, and these statics are turned back on so other test
      // classes start with them on.
      X.xSoundOff = X.xMusicOff = false;
      }

   /** An App made and set up by its own init, as Xcanvas and App.run do, without its thread. */
   App game()
      {
      Xmidlet midlet = (Xmidlet) Host.getField(m_view, "m_midlet");
      midlet.m_canvas = new Xcanvas(midlet);
      // After surfaceChanged at 480 by 800, the canvas holds the App that is read next.
      m_view.surfaceChanged(null, PixelFormat.RGB_565, 480, 800);
      App a = (App) midlet.m_canvas.m_app;
      // init is called here because no game thread runs App.run.
      a.init();
      // Sound and music are off so that scoring plays nothing.
      X.xSoundOff = X.xMusicOff = true;
      return a;
      }

   /** The prompt last drawn (102 to 105), by its atlas entry. */
   static int prompt(App a)
      {
      // A scratch one-quad sprite: after each seek to its start, a prompt id from OVER to STRIKE
      // is shown into it and its first two texture coordinates are compared with m_prompt's; the
      // first match is returned, or 0 if none matches.
      Xquads q = a.m_sprites.newSprite(1);
      for (int id = OVER; id <= STRIKE; id++)
         {
         q.seek(0, 0, 0);
         a.m_sprites.show(id);
         if (q.m_texturec[0] == a.m_prompt.m_texturec[0] && q.m_texturec[1] == a.m_prompt.m_texturec[1])
            return id;
         }
      return 0;
      }

   /** Scores a throw of frame f, throw t that knocks k pins over; returns its prompt. */
   static int score(App a, int f, int t, int k)
      {
      // Frame, throw, award and prompt are set first so that score sees a fresh throw with no
      // prompt on.
      a.m_frame = f;
      a.m_throw = t;
      a.m_award = false;
      a.m_prompt.off();
      for (int i = 0; i < App.PINN; i++)
         a.m_pin[i].m_cap.m_direction.m_y = i < k ? 0 : 1;
      assertEquals(k, a.score(true));
      // -1 means no prompt was shown, as after an open throw.
      return a.m_prompt.isOn() ? prompt(a) : -1;
      }

   @Test
   public void scoreCard() throws Exception
      {
      App a = game();
      // m_op of -1 plays solo, so the player's last throw ends the game.
      a.m_op = -1;
      a.m_robot = false;
      a.scoreInit();
      // strikes in a row: each takes the next frame's first throw, then the one after it
      assertEquals(STRIKE, score(a, 0, 0, 10));
      // The strike fills only frame 0's first slot, and the second slot stays -1.
      assertEquals(10, a.m_prefs[P]);
      assertEquals(-1, a.m_prefs[P + 1]);
      assertEquals(10, a.m_score0);
      assertEquals(STRIKE, score(a, 1, 0, 10));
      // Frame 0 is 10 plus the next strike's 10, and frame 1 is 10 so far: 20 + 10 = 30.
      assertEquals(30, a.m_score0);
      assertEquals(STRIKE, score(a, 2, 0, 10));
      // Frame 0 is 30, frame 1 is 20 and frame 2 is 10, which gives 60.
      assertEquals(60, a.m_score0);
      assertFalse(a.m_gameOver);
      assertEquals(STRIKE, score(a, 2, 1, 10));
      // Frame 1 reaches 30 and frame 2 is 20: 30 + 30 + 20 = 80.
      assertEquals(80, a.m_score0);
      assertFalse(a.m_gameOver);
      // The third throw of the last frame ends the game with 30 + 30 + 30 = 90.
      assertEquals(OVER, score(a, 2, 2, 10));
      assertEquals(90, a.m_score0);
      assertTrue(a.m_gameOver);

      // spare, then a strike, then an open last frame, which ends the game after two throws
      a.scoreInit();
      assertEquals(-1, score(a, 0, 0, 7));
      assertEquals(7, a.m_score0);
      assertEquals(SPARE, score(a, 0, 1, 3));
      assertEquals(10, a.m_score0);
      assertEquals(STRIKE, score(a, 1, 0, 10));
      assertEquals(30, a.m_score0);
      assertEquals(-1, score(a, 2, 0, 4));
      // Frame 0's spare takes frame 1's 10 and makes 20; frame 1's strike takes the 4 and makes
      // 14.
      assertEquals(20 + 14 + 4, a.m_score0);
      assertFalse(a.m_gameOver);
      assertEquals(OVER, score(a, 2, 1, 5));
      assertEquals(20 + 19 + 9, a.m_score0);
      assertTrue(a.m_gameOver);

      // with an opponent the player's last throw does not end the game, the robot's does
      a.m_op = 0;
      a.m_award = false;
      assertEquals(-1, score(a, 2, 1, 5));
      assertFalse(a.m_gameOver);
      }

   /** A throw that knocks k standing pins over: they lie on the lane, away from the rest. */
   static void roll(App a, int k) throws Exception
      {
      // as ballAim does: the standing pins on their spots, no prompt yet
      Method setup = App.class.getDeclaredMethod("pinSetup");
      // pinSetup is private, so it is reached through reflection.
      setup.setAccessible(true);
      setup.invoke(a);
      a.m_award = false;
      Field ap = PhOb.class.getDeclaredField("m_ap");
      ap.setAccessible(true);
      // Lays down the first k pins that are not disabled: the rotation set through m_ap and a
      // height of 0.1 put each on its side, spaced 0.8 along z from -4, with no linear or angular
      // velocity.
      for (int i = 0; i < App.PINN && k > 0; i++)
         {
         PhOb p = a.m_pin[i];
         if (p.m_disabled)
            continue;
         Xquaternion q = (Xquaternion) ap.get(p);
         q.set(0, 0, 0.70710677F);
         q.m_w = 0.70710677F;
         p.moveTo(App.AXM, 0.1F, -4 + i*0.8F);
         p.velocity(0, 0, 0);
         p.avelocity(0, 0, 0);
         k--;
         }
      // The ball goes to x AXM, height BALLR and z -12 before ballRoll scores the throw.
      a.m_ball.moveTo(App.AXM, App.BALLR, -12);
      a.ballRoll();
      }

   /**
    * Counts the disabled pins; after an open first throw this equals the pins knocked down, and
    * after a re-rack it is 0.
    */
   static int down(App a)
      {
      int n = 0;
      for (PhOb p : a.m_pin)
         if (p.m_disabled)
            n++;
      return n;
      }

   @Test
   public void framesAndTurns() throws Exception
      {
      App a = game();
      // Starts a game against opponent 0, so the turn passes to the robot after each of the
      // player's frames.
      a.initGame(0);
      a.m_reset = false;
      // Zeroes the prefs from SCORETOPOFF up to SCOREPN so the final checks see only this game's
      // scores.
      Arrays.fill(a.m_prefs, App.SCORETOPOFF, App.SCOREPN, (byte) 0);
      // a strike ends the frame and passes the turn; the robot bowls the same frame
      roll(a, 10);
      assertEquals(10, a.m_prefs[P]);
      assertTrue(a.m_robot);
      assertEquals(0, a.m_frame);
      assertEquals(0, a.m_throw);
      assertEquals(0, down(a));
      // The robot's first throw of 3 leaves those 3 pins disabled for its second throw.
      roll(a, 3);
      assertEquals(3, a.m_prefs[R]);
      assertTrue(a.m_robot);
      assertEquals(1, a.m_throw);
      assertEquals(3, down(a));
      // The robot's open frame passes the turn back, and frame 1 starts with a full rack.
      roll(a, 4);
      assertEquals(4, a.m_prefs[R + 1]);
      assertFalse(a.m_robot);
      assertEquals(1, a.m_frame);
      assertEquals(0, a.m_throw);
      assertEquals(0, down(a));
      // a spare: two throws and the turn passes
      roll(a, 7);
      roll(a, 3);
      assertTrue(a.m_robot);
      assertEquals(1, a.m_frame);
      // Frame 0 is the strike plus 7 and 3, which makes 20, and the spare adds 10 still awaiting
      // its bonus: 30.
      assertEquals(30, a.m_score0);
      roll(a, 10);
      assertFalse(a.m_robot);
      assertEquals(2, a.m_frame);
      // last frame: a strike re-racks for up to two more throws
      roll(a, 10);
      assertEquals(1, a.m_throw);
      assertFalse(a.m_robot);
      assertEquals(0, down(a));
      roll(a, 10);
      assertEquals(2, a.m_throw);
      assertFalse(a.m_robot);
      roll(a, 10);
      // Frame 1's spare takes the 10 and makes 20, and frame 2 is 30: 20 + 20 + 30 = 70.
      assertEquals(70, a.m_score0);
      assertTrue(a.m_robot);
      assertEquals(2, a.m_frame);
      assertEquals(0, a.m_throw);
      // the robot's spare in the last frame earns a third throw, which ends the game
      roll(a, 6);
      roll(a, 4);
      assertEquals(2, a.m_throw);
      assertTrue(a.m_robot);
      assertEquals(0, down(a));
      // Set just before the last throw so the waits after the game get key 13 and return.
      m_keys = true;
      roll(a, 5);
      assertEquals(WON, prompt(a));
      // The game's end resets frame, turn and total, and clears the player's row to -1.
      assertEquals(0, a.m_frame);
      assertFalse(a.m_robot);
      assertEquals(0, a.m_score0);
      assertEquals(-1, a.m_prefs[P]);
      assertEquals(70, a.pwget(App.SCORETOPOFF));
      // The robot's 7, then 10 + 6 + 4 = 20, then 6 + 4 + 5 = 15 gives 42; the entries are two
      // bytes apart.
      assertEquals(7 + 20 + 15, a.pwget(App.SCORETOPOFF + 2));
      assertEquals(0, a.m_prefs[App.SCORETOPOFF + 4]);
      }

   @Test
   public void prefsWithoutStore() throws Exception
      {
      Xapp x = new Xapp();
      byte[] b = {1, 2, 3};
      // Reading a store that does not exist returns false and leaves the buffer as it was.
      assertFalse(x.xPrefsRead("nostore", b));
      assertArrayEquals(new byte[] {1, 2, 3}, b);
      assertTrue(x.xPrefsWrite("store", new byte[] {4, 5, 6}));
      assertTrue(x.xPrefsRead("store", b));
      assertArrayEquals(new byte[] {4, 5, 6}, b);
      // the second write replaces record 1
      assertTrue(x.xPrefsWrite("store", new byte[] {7, 8, 9}));
      assertTrue(x.xPrefsRead("store", b));
      assertArrayEquals(new byte[] {7, 8, 9}, b);
      // a record shorter than the buffer does not fill it
      assertFalse(x.xPrefsRead("store", new byte[4]));
      }
}
