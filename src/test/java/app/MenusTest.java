/*
 * Drives the running game through Host with key presses and taps, then polls the game thread's
 * stack and the sprite tree to learn which menu or loop it is in. calls and in read the game
 * thread's App and Xapp frames, menu reads the user ids of a fully faded-in menu group, and the
 * wait helpers poll these until LIMIT ms pass. Each test gets a fresh Host in start, and stop
 * requires that Host recorded no errors. The sound and music flags are statics, so they are reset
 * before each test to keep one test's settings out of the next.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import x.X;
import x.Xsound;

/**
 * The menus on the running game (main, new game, help, upgrade) and its music, driven by keys and
 * touch on the view.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest
{
   /**
    * Android key codes sent through Host.key: BACK opens the main menu, UP and DOWN move the
    * selection, and OK picks the selected item.
    */
   static final int BACK = KeyEvent.KEYCODE_BACK, UP = KeyEvent.KEYCODE_DPAD_UP,
      DOWN = KeyEvent.KEYCODE_DPAD_DOWN, OK = KeyEvent.KEYCODE_DPAD_CENTER;
   /**
    * Milliseconds each wait allows before its assertion fails; the game runs in real time, so
    * every check is a poll rather than a fixed sleep.
    */
   static final long LIMIT = 20000;
   Host m_host;

   @Before
   public void start() throws Exception
      {
      // each test is a fresh install; these settings are statics that outlive a game
      X.xSoundOff = false;
      X.xMusicOff = false;
      // start returns the Host, so the started host is what the tests share through m_host.
      m_host = new Host().start();
      }

   @After
   public void stop()
      {
      // Stopping comes before the error check so that errors the game thread records while
      // shutting down are caught too; an empty list prints as [].
      m_host.stop();
      assertEquals("[]", m_host.m_errors.toString());
      }

   /** The game thread's calls in App and Xapp, innermost first. */
   static String calls(Host h)
      {
      // Names are joined with single spaces and the string starts with one, so in() can pad its
      // pattern and match whole names only.
      String s = " ";
      // This is a snapshot of another thread's stack and can already be stale when read, which is
      // why callers poll it.
      for (StackTraceElement e : h.m_game.getStackTrace())
         if (e.getClassName().equals("app.App") || e.getClassName().equals("x.Xapp"))
            s += e.getMethodName() + " ";
      return s;
      }

   /**
    * True while the game's calls hold these names in a row: "help" is inside help(),
    * "xRender help" is help's own loop, past its fade-in.
    */
   static boolean in(Host h, String names)
      {
      // With calls " xRender help run ", the pattern "xRender help" matches only when xRender is
      // called directly from help, and "help" cannot match the tail of a longer name.
      return calls(h).contains(" " + names + " ");
      }

   static void waitIn(Host h, String names)
      {
      // The failure message carries the game's current calls, showing where it was instead.
      assertTrue("not in " + names + ":" + calls(h), h.waitFor(() -> in(h, names), LIMIT));
      }

   /** The item ids of the menu on screen once it is fully shown, else "". */
   static String menu(Host h)
      {
      // The last Group among the sprite group's children is taken as the menu; other kinds of
      // children are skipped.
      Group g = null, s = h.app().m_sprites.m_group;
      for (int i = 0; i < s.getChildCount(); i++)
         if (s.getChild(i) instanceof Group)
            g = (Group) s.getChild(i);
      String ids = "";
      // An alpha below 1 means the menu is still fading, so "" is returned until it settles; each
      // item's user id is read as one character, and a null child shows as "?".
      if (g != null && g.getAlphaFactor() == 1)
         for (int i = 0; i < g.getChildCount(); i++)
            {
            Node n = g.getChild(i);
            ids += n == null ? "?" : (char) n.getUserID();
            }
      return ids;
      }

   static void waitMenu(Host h, String ids)
      {
      assertTrue("menu " + ids + " not shown: " + menu(h), h.waitFor(() -> menu(h).equals(ids), LIMIT));
      }

   /** Opens the main menu with the back key. */
   static void mainMenu(Host h)
      {
      // The six ids are the main menu's items in order, with Continue second.
      h.key(BACK, 100);
      waitMenu(h, "NCSHAE");
      }

   /** Back to aiming, no menu left on screen. */
   static void waitAiming(Host h)
      {
      // All three must hold at once: no menu group on screen, menuMain off the stack and ballAim
      // on it, so a menu that is still fading out does not pass.
      assertTrue(h.waitFor(() -> menu(h).isEmpty() && !in(h, "menuMain") && in(h, "ballAim"), LIMIT));
      }

   static Object field(Object o, String name) throws Exception
      {
      // Walks up from the runtime class so that private fields declared in a superclass are found;
      // at Object the NoSuchFieldException is rethrown, so a wrong name fails the test instead of
      // looping.
      for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
         try
            {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
            }
         catch (NoSuchFieldException e)
            {
            if (c == Object.class)
               throw e;
            }
      }

   static Xsound sound(String name)
      {
      // Xsound.m_sounds is a list linked through m_next; the first sound with a matching file name
      // is returned, or null if none matches.
      for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
         if (s.m_filename.equals(name))
            return s;
      return null;
      }

   /** The sound is playing, by its own flag and by its MediaPlayer. */
   static boolean playing(Xsound s)
      {
      // A null sound reads as not playing; checking both the flag and the MediaPlayer catches the
      // two disagreeing.
      return s != null && s.m_playing && ((MediaPlayer) s.m_player.m_object).isPlaying();
      }

   @Test
   public void mainMenuOpensFromBackKeyAndCornerAndContinueCloses()
      {
      Host h = m_host;
      mainMenu(h);
      // Checked right after the menu shows, while the game is still inside menuMain.
      assertTrue(in(h, "menuMain"));
      // Continue is selected when the menu opens
      h.key(OK, 100);
      waitAiming(h);

      // the eject icon in the top-left corner
      h.tap(20, 20);
      waitMenu(h, "NCSHAE");
      // touch Continue: its frame's first vertex is at the item's top, in mesh y (up)
      Group g = null;
      // Walks the siblings through m_next from the first child and keeps the last Group, as menu()
      // does by index.
      for (Node n = h.app().m_sprites.m_group.getChild(0); n != null; n = n.m_next)
         if (n instanceof Group)
            g = (Group) n;
      // find looks the item up by its user id, 'C' for Continue.
      short[] v = ((Mesh) g.find('C')).getVertexBuffer().m_verts.m_short;
      // Mesh y grows upward and screen y downward, so y is flipped with xScreenHeight - 1 - v[1];
      // the offsets put the tap inside the item. For example, a vertex at (40, 700) on an
      // 800-pixel screen is tapped at (60, 109).
      h.tap(v[0] + 20, X.xScreenHeight - 1 - v[1] + 10);
      waitAiming(h);
      }

   @Test
   public void newGameWithOpponentShowsPreviewStartsGameAndHandsMusicOn() throws Exception
      {
      Host h = m_host;
      App a = h.app();
      mainMenu(h);
      // UP moves from Continue to New Game, the item above it.
      h.key(UP, 100);
      h.key(OK, 100);
      // SLTBD is the new-game menu's list of items.
      waitMenu(h, "SLTBD");
      // no saved game: opponent 0, Lisa, is highlighted; Tommy is next
      h.key(DOWN, 100);
      // Waits until m_opq is on and the preview picture shows the expected colour; pixel returns 0
      // until the image exists, so the wait simply keeps polling.
      assertTrue(h.waitFor(() -> a.m_opq.isOn() && pixel(a) == 0xff40a040, LIMIT));
      h.key(OK, 100);
      // media time stands still from here (the main looper is not idled) until the game is back
      long end = System.currentTimeMillis() + LIMIT;
      // Loops until neither menu is on the game's stack or LIMIT passes; a timeout is not asserted
      // here, and the checks below fail instead.
      while ((in(h, "menuNewGame") || in(h, "menuMain")) && System.currentTimeMillis() < end)
         Thread.sleep(10);
      // Opponent 1 is the one reached with a single DOWN; the new game starts at frame 0, throw 0,
      // with the player to bowl.
      assertEquals(1, a.m_op);
      assertEquals(0, a.m_frame);
      assertEquals(0, a.m_throw);
      assertFalse(a.m_robot);
      // Both score rows, the player's and then the robot's, are SCOREN bytes each, and all of them
      // are -1, which is an empty card.
      for (int i = App.SCOREOFF; i < App.SCOREOFF + 2 * App.SCOREN; i++)
         assertEquals(-1, a.m_prefs[i]);

      // the new game's music plays, with the alley loop queued after it
      Xsound music = sound("gameover_music"), loop = sound("ambient_alley_loop");
      assertTrue(playing(music));
      assertSame(loop, field(music, "m_playNext"));
      assertFalse(playing(loop));
      // it hands on to the loop, which plays three times
      assertTrue(h.waitFor(() -> !playing(music) && playing(loop), LIMIT));
      // m_rpt counts the repeats still to come: 2 when the loop starts, then 1 after its first
      // replay.
      assertEquals(2, field(loop, "m_rpt"));
      // field throws a checked exception that this lambda cannot pass on, so any failure counts as
      // not yet.
      assertTrue(h.waitFor(() -> {
         try
            { return playing(loop) && (int) field(loop, "m_rpt") == 1; }
         catch (Exception e)
            { return false; }
         }, LIMIT));
      // Once its repeats run out the loop stops, and the game music has not started again.
      assertTrue(h.waitFor(() -> !loop.m_playing, LIMIT));
      assertFalse(playing(music));

      // the new game takes its first ball
      h.key(OK, 1300);
      waitIn(h, "ballRoll");
      }

   /**
    * Reads pixel (1, 1) of the bitmap behind m_opt's image through two private fields; any
    * failure, such as the image not being made yet, returns 0, which callers treat as not shown.
    */
   static int pixel(App a)
      {
      try
         { return ((Bitmap) field(field(a.m_opt, "m_image"), "m_impl")).getPixel(1, 1); }
      catch (Exception e)
         { return 0; }
      }

   @Test
   public void helpShowsTextAndScrolls()
      {
      Host h = m_host;
      mainMenu(h);
      // Two DOWNs from Continue reach Help.
      h.key(DOWN, 100);
      h.key(DOWN, 100);
      h.key(OK, 100);
      waitIn(h, "xRender help");
      Group s = h.app().m_sprites.m_group;
      // The help text is the sprite group's last child.
      Mesh q = (Mesh) s.getChild(s.getChildCount() - 1);
      short[] v = q.getVertexBuffer().m_verts.m_short;
      int quads = 0;
      // Each quad takes 12 shorts; one counts as laid out when its first and seventh values
      // differ, so more than 300 means the text is in place.
      for (int i = 0; i < v.length; i += 12)
         if (v[i] != v[i + 6])
            quads++;
      assertTrue("help text: " + quads + " quads", quads > 300);
      // top is a copy, while v stays the live buffer and holds the scrolled positions after each
      // key.
      short[] top = v.clone();
      h.key(DOWN, 500);
      short[] down = v.clone();
      assertFalse(java.util.Arrays.equals(top, down));
      h.key(UP, 500);
      assertFalse(java.util.Arrays.equals(down, v));
      h.key(BACK, 100);
      waitAiming(h);
      }

   @Test
   public void upgradeBoxPressOpensStoreLinkAndStaysLite()
      {
      Host h = m_host;
      mainMenu(h);
      // Three DOWNs from Continue reach Upgrade, the A item.
      for (int i = 0; i < 3; i++)
         h.key(DOWN, 100);
      h.key(OK, 100);
      waitIn(h, "xRender about");
      // No activity has been started before the box is touched.
      assertNull(shadowOf(h.m_activity).getNextStartedActivity());
      // a press inside the box opens the store; its release closes the box
      h.tap(X.xScreenWidth / 2, X.xScreenHeight / 2);
      // This wait's result is not asserted; the assertNotNull below fails if no activity was
      // started.
      h.waitFor(() -> shadowOf(h.m_activity).peekNextStartedActivity() != null, LIMIT);
      Intent i = shadowOf(h.m_activity).getNextStartedActivity();
      assertNotNull(i);
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(App.BUYLINK, i.getDataString());
      waitAiming(h);
      // The store is opened only once, by the press.
      assertNull(shadowOf(h.m_activity).getNextStartedActivity());
      // The game stays the lite edition after the store opens.
      assertTrue(X.XLITE);
      }
}
