/*
 * Runs whole sessions on Host's game thread. It changes settings through the menus, saves on stop
 * and restores in a new Host, finishes a game loaded from a saved file into the recent scores, and
 * pauses the activity while checking the view's inputs against the event queue. The helpers reuse
 * MenusTest's key, menu and stack waits: roll throws one ball and waits until it is scored, and
 * settle waits until the frame count stops. Each Host ends through stop(), which also requires no
 * recorded errors.
 */
package app;

import static app.MenusTest.BACK;
import static app.MenusTest.DOWN;
import static app.MenusTest.LIMIT;
import static app.MenusTest.OK;
import static app.MenusTest.UP;
import static app.MenusTest.field;
import static app.MenusTest.mainMenu;
import static app.MenusTest.playing;
import static app.MenusTest.sound;
import static app.MenusTest.waitAiming;
import static app.MenusTest.waitIn;
import static app.MenusTest.waitMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x.X;
import x.Xevent;

/**
 * The game across its life: settings and saved games, the recent scores, pause, resume and exit,
 * and the input mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
   @Before
   public void fresh()
      {
      // each test is a fresh install; these settings are statics that outlive a game
      X.xSoundOff = false;
      X.xMusicOff = false;
      }

   static void stop(Host h)
      {
      h.stop();
      assertEquals("[]", h.m_errors.toString());
      }

   /** Red, green and blue of the ball's first vertex as lit for drawing. */
   static int[] ballRgb(App a)
      {
      // Colours are signed bytes, so & 255 reads each as 0 to 255.
      byte[] c = a.m_ballm.getVertexBuffer().getColors().m_byte;
      return new int[] {c[0] & 255, c[1] & 255, c[2] & 255};
      }

   /** Throws a fast straight ball by holding the centre key and waits until it is scored. */
   static void roll(Host h)
      {
      App a = h.app();
      // Folds frame and throw into one number that changes on any advance, so frame 1 throw 1
      // gives 3; the wait also ends when the turn passes to the robot or the game ends.
      int n = a.m_throw + 2 * a.m_frame;
      h.key(OK, 1300);
      waitIn(h, "ballRoll");
      // 40000 ms gives the ball twice LIMIT to run and be scored.
      assertTrue(h.waitFor(() -> a.m_throw + 2 * a.m_frame != n || a.m_robot || a.m_gameOver, 40000));
      }

   @Test
   public void settingsChangeAndSurviveRelaunchWithTheGame() throws Exception
      {
      Host h = new Host().start();
      App a = h.app();
      // no saved game: blue ball of 15 lb, sound and music on
      assertEquals(3, a.m_ballColor);
      // Once the lit colour is drawn, blue exceeds red.
      assertTrue(h.waitFor(() -> ballRgb(a)[2] > ballRgb(a)[0], LIMIT));
      mainMenu(h);
      // DOWN from Continue reaches Settings, which opens the SMBWC menu.
      h.key(DOWN, 100);
      h.key(OK, 100);
      waitMenu(h, "SMBWC");
      // Continue is selected; down wraps to Sound
      h.key(DOWN, 100);
      h.key(OK, 100);
      assertTrue(h.waitFor(() -> X.xSoundOff, LIMIT));
      h.key(DOWN, 100);
      h.key(OK, 100);
      assertTrue(h.waitFor(() -> X.xMusicOff, LIMIT));
      h.key(DOWN, 100);
      h.key(OK, 100);
      assertTrue(h.waitFor(() -> a.m_ballColor == 0, LIMIT));
      // colour 0 leaves the ball untinted
      assertTrue(h.waitFor(() -> ballRgb(a)[0] == ballRgb(a)[2] && ballRgb(a)[1] == ballRgb(a)[2], LIMIT));
      h.key(DOWN, 100);
      h.key(OK, 100);
      assertTrue(h.waitFor(() -> a.m_ballWeight == 16, LIMIT));
      // The physics mass follows the weight, scaled by App.LBS.
      assertEquals(16 * App.LBS, (float) field(a.m_ball, "m_mass"), 1e-4f);
      h.key(DOWN, 100);
      // The last DOWN reaches Continue, which closes the menu.
      h.key(OK, 100);
      waitAiming(h);
      assertTrue(X.xSoundOff && X.xMusicOff);

      // a throw moves the game on; the game is saved when it stops
      roll(h);
      waitAiming(h);
      stop(h);
      // Copies are taken after stop, once the game has been saved, to compare with the restored
      // game.
      byte[] prefs = a.m_prefs.clone();
      boolean[] down = new boolean[App.PINN];
      for (int i = 0; i < App.PINN; i++)
         down[i] = a.m_pin[i].m_disabled;
      Context ctx = RuntimeEnvironment.getApplication();
      // The file holds 4 header bytes followed by SCOREPN bytes of prefs, the same layout the
      // recent-scores test writes.
      assertEquals(4 + App.SCOREPN, ctx.getFileStreamPath("vegasbowling").length());

      // a new process starts with the defaults; the saved game brings back the rest
      X.xSoundOff = false;
      X.xMusicOff = false;
      Host h2 = new Host().start();
      App b = h2.app();
      assertTrue(X.xSoundOff && X.xMusicOff);
      assertEquals(0, b.m_ballColor);
      assertEquals(16, b.m_ballWeight);
      assertEquals(16 * App.LBS, (float) field(b.m_ball, "m_mass"), 1e-4f);
      assertEquals(a.m_frame, b.m_frame);
      assertEquals(a.m_throw, b.m_throw);
      assertEquals(a.m_robot, b.m_robot);
      assertEquals(a.m_op, b.m_op);
      for (int i = 0; i < App.PINN; i++)
         assertEquals(down[i], b.m_pin[i].m_disabled);
      assertArrayEquals(prefs, b.m_prefs);
      stop(h2);
      }

   @Test
   public void recentScoresRecordAFinishedGame() throws Exception
      {
      // a saved solo game in the last of the lite edition's 3 frames, second ball: the first
      // left pins 7 and 10
      byte[] p = new byte[App.SCOREPN];
      // Bytes 1 to 5 hold the saved state for this setup, and the App check below confirms that
      // frame 2 is loaded.
      p[1] = 2;
      p[2] = 1;
      p[3] = -1;
      p[4] = 3;
      p[5] = 15;
      // Indices 6 and 9 are pins 7 and 10 and get 0, while every other pin gets 1.
      for (int i = 0; i < App.PINN; i++)
         p[App.SCOREPIN + i] = (byte) (i == 6 || i == 9 ? 0 : 1);
      // Both score rows are cleared to -1, then the player's first five throws are set to 3, 4, 5,
      // 2 and 8.
      Arrays.fill(p, App.SCOREOFF, App.SCOREOFF + 2 * App.SCOREN, (byte) -1);
      System.arraycopy(new byte[] {3, 4, 5, 2, 8}, 0, p, App.SCOREOFF, 5);
      // Written before the Host starts, so the game loads it as a saved game; mode 0 is
      // Context.MODE_PRIVATE.
      try (OutputStream o = RuntimeEnvironment.getApplication().openFileOutput("vegasbowling", 0))
         {
         o.write(new byte[] {0, 0, 0, (byte) App.SCOREPN});
         o.write(p);
         }
      Host h = new Host().start();
      App a = h.app();
      assertEquals(2, a.m_frame);
      // a straight ball passes between pins 7 and 10: the game is over
      roll(h);
      waitIn(h, "waitKey ballRoll");
      assertTrue(a.m_gameOver);
      // Frames 0 and 1 are 3 + 4 and 5 + 2, and frame 2's first ball is 8: 7 + 7 + 8 = 22, plus
      // the second ball just thrown.
      int score = 22 + a.m_prefs[App.SCOREOFF + 5];
      assertEquals(score, a.m_score0);
      // Nothing enters the recent scores until the key after the game is read.
      assertEquals(0, a.pwget(App.SCORETOPOFF));
      // waitKey looks at the queue every 133 ms, and a release read with its press undoes it
      h.key(BACK, 300);
      waitIn(h, "waitKey topScores");
      // The new score is first; the next entry, two bytes on, stays 0.
      assertEquals(score, a.pwget(App.SCORETOPOFF));
      assertEquals(0, a.pwget(App.SCORETOPOFF + 2));
      assertEquals(-1, a.m_prefs[App.SCORETOPOFF + 4]);
      assertEquals(0, a.pwget(App.SCORETOPOFF + App.SCORETN));
      // the table closes; the lite edition shows its Upgrade box, then a new game starts
      h.key(BACK, 300);
      waitIn(h, "xRender about");
      h.key(BACK, 100);
      waitAiming(h);
      // The new game starts at frame 0 with an empty row, while the recent score is kept.
      assertEquals(0, a.m_frame);
      assertEquals(-1, a.m_prefs[App.SCOREOFF]);
      assertEquals(score, a.pwget(App.SCORETOPOFF));
      stop(h);
      }

   /** Frames drawn once the count has stood still for 300 ms. */
   static int settle(Host h)
      {
      // Samples m_fpsFrames every 300 ms until two samples match or LIMIT runs out; n starts at -1
      // to force at least one pass.
      App a = h.app();
      int n = -1;
      for (long end = System.currentTimeMillis() + LIMIT; n != a.m_fpsFrames && System.currentTimeMillis() < end; )
         {
         n = a.m_fpsFrames;
         h.waitMs(300);
         }
      return n;
      }

   /**
    * Presses and releases one key on the view: the press must be handled and queue the given key,
    * and the release must leave the last event's key at 0 with nothing queued.
    */
   static void key(Host h, int code, int key)
      {
      assertTrue(h.m_view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
      assertEquals(key, Xevent.xEventGet().m_key);
      h.m_view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
      // the release clears the held key
      assertEquals(0, Xevent.xEventLast().m_key);
      assertNull(Xevent.xEventGet());
      }

   static void event(int key, int x, int y, int dx, int dy)
      {
      // Compares all five fields as one string, so a mismatch shows them side by side.
      Xevent e = Xevent.xEventGet();
      assertEquals(key + " " + x + " " + y + " " + dx + " " + dy, e.m_key + " " + e.m_x + " " + e.m_y + " " + e.m_dx + " " + e.m_dy);
      }

   @Test
   public void pauseHoldsFramesInputMapsResumeGoesOnExitFinishes() throws Exception
      {
      Host h = new Host().start();
      App a = h.app();
      h.m_controller.pause();
      // With the activity paused the frame count stops; settle finds where it stopped, and 500 ms
      // later it has not moved.
      int n = settle(h);
      h.waitMs(500);
      assertEquals(n, a.m_fpsFrames);

      // while the game is held, its queue keeps what the view makes of each input
      key(h, KeyEvent.KEYCODE_BACK, 8);
      key(h, KeyEvent.KEYCODE_MENU, 6);
      key(h, KeyEvent.KEYCODE_DPAD_LEFT, 1);
      key(h, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
      key(h, KeyEvent.KEYCODE_DPAD_UP, 3);
      key(h, KeyEvent.KEYCODE_DPAD_DOWN, 4);
      key(h, KeyEvent.KEYCODE_DPAD_CENTER, 5);
      key(h, KeyEvent.KEYCODE_ENTER, 5);
      key(h, KeyEvent.KEYCODE_5, '5');
      key(h, KeyEvent.KEYCODE_1, '1');
      // Volume keys are not handled, so the view returns false and queues nothing.
      assertFalse(h.m_view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
      assertNull(Xevent.xEventGet());
      h.touch(MotionEvent.ACTION_DOWN, 100, 200);
      event(7, 100, 200, 0, 0);
      // From (100, 200) to (110, 180), dx is 110 - 100 = 10 and dy is 200 - 180 = 20.
      h.touch(MotionEvent.ACTION_MOVE, 110, 180);
      // y grows up in the deltas
      event(11, 110, 180, 10, 20);
      h.touch(MotionEvent.ACTION_UP, 110, 180);
      event(12, 110, 180, 0, 0);
      // A move of (1, -2) queues deltas 6 and 12: x times 6, and y flipped and times 6.
      h.trackball(MotionEvent.ACTION_MOVE, 1, -2);
      event(0, 0, 0, 6, 12);
      // A trackball press queues key 5, the same as the centre key and Enter.
      h.trackball(MotionEvent.ACTION_DOWN, 0, 0);
      event(5, 0, 0, 0, 0);
      h.trackball(MotionEvent.ACTION_UP, 0, 0);
      assertEquals(0, Xevent.xEventLast().m_key);
      assertNull(Xevent.xEventGet());

      h.m_controller.resume();
      // Once resumed, frames run again past n + 10.
      assertTrue(h.waitFor(() -> a.m_fpsFrames > n + 10, LIMIT));
      // Exit is two up from Continue
      mainMenu(h);
      h.key(UP, 100);
      h.key(UP, 100);
      h.key(OK, 100);
      // Exit finishes the activity, and the game thread ends.
      assertTrue(h.waitFor(() -> h.m_activity.isFinishing() && !h.m_game.isAlive(), LIMIT));
      stop(h);

      // started again in the same process, the game has its sound
      Host h2 = new Host().start();
      assertTrue(h2.waitFor(() -> playing(sound("ambient_alley_loop")), LIMIT));
      stop(h2);
      }
}
