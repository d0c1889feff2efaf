/*
 * Plays the bowling game end to end through Host. Each test starts the activity, waits on live
 * game state with until, and feeds keys or swipes, asserting positions, velocities, lane states
 * and score slots along the way. start also reads the sprite atlas out of Xsprites by reflection,
 * so that prompt can match the on-screen prompt's texture coordinates against atlas entries and
 * tell which message showed. scored latches whether the score card appeared while it waits. The
 * @After stop always shuts the host, so a failed test does not leave a game thread running.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import physics.PhOb;
import x.X;
import x.Xsprites;
import x.Xvector;

/**
 * The game through its Activity: launch and aiming, the background lanes, a swipe, the roll and
 * its spin, the score card and its prompts, and the robot's turn.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
   /** Metres per pixel of a sideways drag on the 480-pixel-wide screen, as ballAim has it. */
   static final float SX = 1.5239999F/480*2.25F;

   Host m_host;
   App m_app;
   /**
    * Four shorts per atlas entry, used by prompt as x, y, width and height.
    */
   short[] m_atlas;
   /**
    * Set by scored whenever the score card is seen on during its wait.
    */
   boolean m_card;

   static Xvector v(Object o)
      {
      return (Xvector) o;
      }

   void until(Host.Cond c, String what)
      {
      // Every wait is capped at 30 seconds and fails with a message naming the event awaited.
      assertTrue(what, m_host.waitFor(c, 30000));
      }

   App start() throws Exception
      {
      m_host = new Host().start();
      m_app = m_host.app();
      Field f = Xsprites.class.getDeclaredField("m_xywh");
      f.setAccessible(true);
      // Field.get returns the private array itself, so entries read later are the ones the sprites
      // use.
      m_atlas = (short[]) f.get(m_app.m_sprites);
      return m_app;
      }

   @After
   public void stop()
      {
      // m_host stays null if start threw before creating it.
      if (m_host != null)
         m_host.stop();
      }

   /** The atlas entry 102-105 the prompt shows, or -1. */
   int prompt()
      {
      short[] t = m_app.m_prompt.m_texturec, r = m_atlas;
      for (int id = 102; id <= 105; id++)
         {
         // For example, entry 103 occupies r[412] to r[415]; it matches when the prompt's first
         // corner (t[0], t[1]) is that entry's x and y and its opposite corner (t[6], t[7]) is x
         // plus width and y plus height.
         int i = id*4;
         if (t[0] == r[i] && t[1] == r[i+1] && t[6] == r[i] + r[i+2] && t[7] == r[i+1] + r[i+3])
            return id;
         }
      return -1;
      }

   /** Waits until done, noting whether the score card showed and the last prompt shown. */
   int scored(Host.Cond done)
      {
      // A one-element array lets the lambda record the prompt id.
      int[] id = {-1};
      m_card = false;
      until(() ->
         {
         // |= latches the flag, so a card shown only briefly still counts.
         m_card |= m_app.m_scoreq.isOn();
         int p = m_app.m_prompt.isOn() ? prompt() : -1;
         // Polls where no prompt shows leave the last seen id in place, so the result is the most
         // recent prompt.
         if (p != -1)
            id[0] = p;
         return done.ok();
         }, "the throw is scored");
      return id[0];
      }

   void key(boolean down, int code)
      {
      // Unlike Host.key, this sends a single event with no wait, so the test can hold a key across
      // several waits.
      if (down)
         m_host.m_view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
      else
         m_host.m_view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
      }

   /** The launch, the background lanes and spin during the roll. */
   @Test
   public void launchAimsLanesBowlAndSpinHooks() throws Exception
      {
      App a = start();
      // sprites, models, the lane in play and the ball placed for aiming
      assertTrue(a.m_sprites.m_fontHeight > 0);
      assertNotNull(a.m_sprites.m_ap.getTexture(0));
      for (int id = 58; id <= 62; id++)
         assertNotNull("alley mesh " + id, X.xWorld.find(id));
      // Every slot from 2 to 6 except 4 holds a Lane.
      for (int l = 2; l <= 6; l++)
         assertEquals(l != 4, a.m_lanes[l] != null);
      Xvector p = v(a.m_ball.m_lp), lv = v(a.m_ball.m_lv), av = v(a.m_ball.m_av);
      // p, lv and av are the ball's own vectors, so the waits read live values.
      until(() -> !a.m_ball.m_disabled && p.m_z == App.AZ0, "the ball is placed for aiming");
      assertEquals(App.AXM, p.m_x, 0.0255);
      assertEquals(0.2159, p.m_y, 1e-4);
      float[] c = new float[3];
      // Some frames run before the camera is read.
      m_host.waitMs(100);
      a.xCamera.getTranslation(c);
      assertEquals(p.m_x, c[0], 1e-4);
      assertEquals(15.685226, c[2], 1e-3);
      for (PhOb pin : a.m_pin)
         assertFalse(pin.m_disabled);
      assertEquals(App.AXM, v(a.m_pin[0].m_lp).m_x, 1e-4);
      assertEquals(-8.698773, v(a.m_pin[0].m_lp).m_z, 1e-4);
      assertEquals(0.17, a.m_pin[0].m_groundOffset, 0.03);
      assertFalse(a.m_robot);

      // a background lane bowls, sweeps and lowers its pins, and another throw starts by itself
      Lane l = a.m_lanea;
      List<Integer> states = new ArrayList<Integer>();
      until(() ->
         {
         int s = l.m_state;
         // Only changes are recorded, so states is the sequence of distinct consecutive states;
         // ROLLING, ROLLING, FALL, for example, gives [ROLLING, FALL].
         if (states.isEmpty() || states.get(states.size() -1) != s)
            states.add(s);
         return s == Lane.STATE_IDLE && states.contains(Lane.STATE_LOWER);
         }, "a background lane bowls");
      // indexOf gives first occurrences: rolling comes first, then falling, and sweeping comes
      // before lowering.
      assertTrue(states.toString(), states.indexOf(Lane.STATE_ROLLING) == 0
         && states.indexOf(Lane.STATE_FALL) == 1 && states.indexOf(Lane.STATE_SWEEP) > 1
         && states.indexOf(Lane.STATE_LOWER) > states.indexOf(Lane.STATE_SWEEP));
      assertTrue(l.m_ball.m_disabled);
      // Once idle, the sweep is back at SWEEPTOP with sweepz 0, and every standing pin rests at
      // its ground offset.
      assertEquals(Lane.SWEEPTOP, l.m_sweepy, 0);
      assertEquals(0, l.m_sweepz, 0);
      int up = 0;
      for (int i = 0; i < Lane.PINN; i++)
         if (!l.m_pin[i].m_disabled)
            {
            up++;
            assertTrue(l.pinUp(i));
            assertEquals(l.m_pin[i].m_groundOffset, v(l.m_pin[i].m_lp).m_y, 1e-4);
            }
      // Pins may be missing only after a first throw; otherwise the rack must be full.
      assertTrue(up > 0 && (l.m_throw == 1 || up == Lane.PINN));
      boolean[] cleared = {false};
      assertTrue("the next lane bowls", m_host.waitFor(() ->
         {
         Lane n = a.m_lanea;
         // cleared latches once m_lanea is a different Lane, so the wait passes only when a new
         // lane is rolling, not the old one again.
         cleared[0] |= n != l;
         return cleared[0] && n != null && n.m_state == Lane.STATE_ROLLING;
         }, 60000));

      // hold centre to draw back, let go to throw, then left during the roll hooks the ball once
      key(true, KeyEvent.KEYCODE_DPAD_CENTER);
      until(() -> p.m_z > 12, "the held key draws the ball back");
      key(false, KeyEvent.KEYCODE_DPAD_CENTER);
      until(() -> lv.m_z < 0, "the released key throws");
      assertEquals(0, av.m_z, 0);
      assertEquals(-9.144, lv.m_z, 0.05);
      // Left is tapped for 20 ms at a time, up to 20 times, until spin appears; a further tap must
      // leave the spin at about -30, so the hook applies once per roll.
      for (int i = 0; i < 20 && av.m_z == 0; i++)
         m_host.key(KeyEvent.KEYCODE_DPAD_LEFT, 20);
      assertEquals(-30, av.m_z, 2);
      assertTrue(lv.m_x < -0.2);
      m_host.key(KeyEvent.KEYCODE_DPAD_LEFT, 20);
      assertEquals(-30, av.m_z, 2);
      assertEquals("[]", m_host.m_errors.toString());
      }

   /** A swipe throws; the ball rolls, the pins are scored and the robot bowls its turn. */
   @Test
   public void swipeRollsScoresAndRobotBowls() throws Exception
      {
      App a = start();
      // Setting m_op gives the game an opponent, so the turn later passes to the robot.
      a.m_op = 0; // an opponent, as initGame(0) sets it
      Xvector p = v(a.m_ball.m_lp), lv = v(a.m_ball.m_lv), av = v(a.m_ball.m_av);
      until(() -> !a.m_ball.m_disabled && p.m_z == App.AZ0, "the ball is placed for aiming");
      // The wait lets the aimed ball settle before the swipe.
      m_host.waitMs(500);

      // draw back then push: a straight throw, its speed from the draw-back
      m_host.drag(240, 600, 240, 700, 240, 300);
      until(() -> lv.m_z < 0, "the swipe throws the ball");
      assertEquals(0, a.m_dx, 0);
      assertTrue("drawn back " + a.m_dz, a.m_dz < -0.9144);
      // Speed is five times the draw-back; a draw-back of -1.0, for example, must give a velocity
      // of about -5.0, within 0.5.
      assertEquals(5*a.m_dz, lv.m_z, 0.5);
      assertEquals(0, av.m_z, 0);
      float[] c = new float[3];
      a.xCamera.getTranslation(c);
      assertEquals(15.685226, c[2], 1e-3);

      // the camera moves near the pins once the ball is well down the lane
      until(() -> { a.xCamera.getTranslation(c); return c[2] < 0; }, "the camera moves to the pins");
      assertEquals(-1.9474545, c[2], 1e-3);
      assertTrue(p.m_z < -1.94);

      // pins fall and are counted; the card shows; a strike prompts STRIKE
      int id = scored(() -> a.m_throw == 1 || a.m_robot);
      assertTrue(m_card);
      // The SCOREOFF slot holds the pins knocked down by the player's first throw.
      int k = a.m_prefs[App.SCOREOFF];
      assertTrue("pins down " + k, k > 0);
      if (k < 10)
         {
         assertEquals(-1, id);
         int down = 0;
         for (PhOb pin : a.m_pin)
            down += pin.m_disabled ? 1 : 0;
         assertEquals(k, down);
         assertEquals(k, a.m_score0);

         // leave one pin standing as if nine had fallen, aim at it and knock it over: a spare
         until(() -> !a.m_ball.m_disabled && p.m_z == App.AZ0, "the ball is placed again");
         PhOb pin = null;
         // The standing pin nearest the ball in x is kept as the target.
         for (PhOb q : a.m_pin)
            if (!q.m_disabled && (pin == null
               || Math.abs(v(q.m_lp).m_x - p.m_x) < Math.abs(v(pin.m_lp).m_x - p.m_x)))
               pin = q;
         // Every other standing pin is taken off and the count forced to 9, so one more pin makes
         // a spare.
         for (PhOb q : a.m_pin)
            if (!q.m_disabled && q != pin)
               q.off();
         a.m_prefs[App.SCOREOFF] = 9;
         // This converts the sideways gap into pixels; with SX of about 0.00714, a pin 0.3 to the
         // right gives a dx of 42.
         int dx = Math.round((v(pin.m_lp).m_x - p.m_x)/SX);
         // The finger moves sideways to aim, then down to draw back and up to throw, all in the
         // aimed column.
         m_host.drag(240, 600, 240 + dx, 600, 240 + dx, 700, 240 + dx, 300);
         id = scored(() -> a.m_robot);
         assertEquals(X.SPARE, id);
         assertEquals(1, a.m_prefs[App.SCOREOFF +1]);
         }
      else
         assertEquals(X.STRIKE, id);
      // the frame is counted and the turn passes to the robot
      assertTrue(a.m_robot);
      assertEquals(0, a.m_frame);
      assertEquals(0, a.m_throw);
      // A strike and a spare both leave 10 in score0 at this point.
      assertEquals(10, a.m_score0);

      // the robot's picture fades, then it aims at the full rack and throws a hook
      boolean[] faded = {false};
      until(() ->
         {
         float f = a.m_opq.m_mesh.getAlphaFactor();
         // faded latches only if the robot's picture is seen on with an alpha factor strictly
         // between 0.2 and 0.8, which shows that it was mid-fade.
         faded[0] |= a.m_opq.isOn() && f > 0.2 && f < 0.8;
         return !a.m_ball.m_disabled && lv.m_z < 0;
         }, "the robot throws");
      assertTrue(faded[0]);
      assertTrue(a.m_opAlpha <= 0.1);
      assertEquals(0.1524, a.m_dx, 1e-6);
      assertEquals(0.83969337, p.m_x, 0.15);
      assertEquals(30, av.m_z, 1);
      assertEquals(0.3048, lv.m_x, 0.05);
      // The robot's first-throw slot follows the player's SCOREN slots and holds -1 until the
      // throw is scored.
      int slot = App.SCOREOFF + App.SCOREN;
      scored(() -> a.m_prefs[slot] != -1);
      until(() -> a.m_score1 == a.m_prefs[slot], "the robot's pins count");
      assertEquals("[]", m_host.m_errors.toString());
      }
}
