/*
 * Hosts the game under Robolectric for tests and scripted runs. start collects uncaught throwables
 * from every thread, registers the raw sounds with ShadowMediaPlayer, creates the activity,
 * bridges X.m_sys to the view, drives the lifecycle, surface and focus, then records the game
 * thread. Every wait and input helper sleeps in real time and advances the main looper's clock by
 * the same amount, so the game thread and main-thread callbacks both progress. run replays a text
 * script through the same helpers, and stop ends the activity and waits for the recorded thread to
 * finish.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import altaria.microedition.m3g.AppView;

/**
 * Plays the host's part under Robolectric: starts the activity, gives the view its surface (GL
 * runs on the renderer stand-in in stubs/) and window focus, bridges the plain-class-path X.m_sys
 * to the view, makes the raw sounds known to MediaPlayer, feeds input and idles the main looper
 * while the game runs.
 */
public class Host
{
   /**
    * Each name is looked up as a raw resource and registered with a 500 ms duration and no
    * preparation delay.
    */
   static final String[] SOUNDS = {"ball_roll", "roll", "ball_hit_pins", "ball_hit_pin_wall",
      "ambient_alley_loop", "gameover_music", "title_music", "click", "shot_strike"};

   public ActivityController<Main> m_controller;
   public Main m_activity;
   public AppView m_view;
   /**
    * Throwables from any thread land here; additions are synchronized because several threads may
    * fail at once.
    */
   public final List<Throwable> m_errors = new ArrayList<Throwable>();
   /**
    * Portrait by default; the size goes to the first surfaceChanged.
    */
   public int m_width = 480, m_height = 800;

   /** Starts the activity and waits until the game aims its first ball. */
   public Host start() throws Exception
      {
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> { synchronized (m_errors) { m_errors.add(e); } });
      String pkg = "app.bowling";
      android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
      for (String s : SOUNDS)
         {
         int id = ctx.getResources().getIdentifier(s, "raw", pkg);
         // The data source must match the android.resource URI built from the package and resource
         // id.
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
            new ShadowMediaPlayer.MediaInfo(500, 0));
         }
      m_controller = Robolectric.buildActivity(Main.class).create();
      m_activity = m_controller.get();
      m_view = m_activity.m_view;
      // The bridge runs right after create, once the view exists, and before the remaining
      // lifecycle calls.
      bridge(m_view);
      m_controller.start().postCreate(null).resume().visible();
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(m_view).getFakeSurfaceHolder();
      // surfaceCreated is called by hand on every registered callback, then a size is emitted.
      for (SurfaceHolder.Callback cb : holder.getCallbacks())
         cb.surfaceCreated(holder);
      holder.emitSurfaceChanged(PixelFormat.RGB_565, m_width, m_height);
      m_view.onWindowFocusChanged(true);
      // The result is ignored; if the game never gets this far, later waits and calls fail
      // instead.
      waitFor(() -> app() != null && app().m_ball != null && app().m_lanea != null, 60000);
      // The game thread is the live plain Thread whose stack passes through App.run; it stays null
      // if none is found, which stop allows.
      for (Thread t : Thread.getAllStackTraces().keySet())
         if (t.getState() != Thread.State.TERMINATED && t.getClass() == Thread.class && isGame(t))
            m_game = t;
      return this;
      }

   /**
    * Classes under javax.* load outside Robolectric's sandbox and see their own x.X: point its
    * m_sys at the view, method by method.
    */
   static void bridge(final Object view) throws Exception
      {
      // The system class loader is the one outside the sandbox, so this sets that loader's copy of
      // X rather than the sandboxed one.
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      Class<?> xsys = cl.loadClass("x.Xsys");
      Object proxy = Proxy.newProxyInstance(cl, new Class<?>[] {xsys}, new InvocationHandler()
         {
         public Object invoke(Object p, Method m, Object[] a) throws Throwable
            {
            // equals, hashCode and toString are answered by the view itself.
            if (m.getDeclaringClass() == Object.class)
               return m.invoke(view, a);
            // Every other call goes to the view method with the same name and parameter types,
            // looked up at each call; if there is none, the call throws.
            return view.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(view, a);
            }
         });
      cl.loadClass("x.X").getField("m_sys").set(null, proxy);
      }

   /** The game's own thread, running App.run. */
   public Thread m_game;

   static boolean isGame(Thread t)
      {
      for (StackTraceElement e : t.getStackTrace())
         if (e.getClassName().equals("app.App") && e.getMethodName().equals("run"))
            return true;
      return false;
      }

   public App app()
      {
      // Null until both the view and the midlet's canvas exist.
      return m_activity.m_view == null || midlet().m_canvas == null ? null : (App) midlet().m_canvas.m_app;
      }

   x.Xmidlet midlet()
      {
      return (x.Xmidlet) getField(m_view, "m_midlet");
      }

   static Object getField(Object o, String name)
      {
      try
         {
         // The field is always looked up on AppView, whatever class o has.
         java.lang.reflect.Field f = AppView.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
         }
      catch (Exception e)
         {
         throw new RuntimeException(e);
         }
      }

   public interface Cond { boolean ok(); }

   /** Idles the main looper until cond holds; false after limitMs of real time. */
   public boolean waitFor(Cond cond, long limitMs)
      {
      // Deadlines use nanoTime converted to milliseconds, so wall-clock changes do not affect
      // them.
      long end = System.nanoTime() / 1000000 + limitMs;
      while (!cond.ok())
         {
         if (System.nanoTime() / 1000000 > end)
            return false;
         idle(1);
         }
      return true;
      }

   /** Lets the game run ms of real time, moving the main looper's clock along. */
   public void waitMs(long ms)
      {
      long end = System.nanoTime() / 1000000 + ms;
      while (System.nanoTime() / 1000000 < end)
         idle(5);
      }

   void idle(long ms)
      {
      try
         { Thread.sleep(ms); }
      catch (InterruptedException e)
         {}
      // The same span that was slept is then run on the main looper's clock, which keeps posted
      // callbacks in step with real time.
      ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
      }

   public void touch(int action, float x, float y)
      {
      long t = SystemClock.uptimeMillis();
      // Down time and event time are both now, with no meta state.
      MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
      m_view.onTouchEvent(e);
      e.recycle();
      }

   public void tap(float x, float y)
      {
      touch(MotionEvent.ACTION_DOWN, x, y);
      waitMs(100);
      touch(MotionEvent.ACTION_UP, x, y);
      waitMs(100);
      }

   /** A swipe through the points x0 y0 x1 y1 ..., in steps one frame apart. */
   public void drag(float... p)
      {
      touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
      waitMs(40);
      // Each segment gets 8 moves, 20 ms apart; drag(240, 600, 240, 700, 240, 300), for example,
      // moves down in 12.5-pixel steps, then up in 50-pixel steps, and ends 40 ms after the up
      // event.
      for (int j = 2; j + 1 < p.length; j += 2)
         for (int i = 1; i <= 8; i++)
            {
            touch(MotionEvent.ACTION_MOVE, p[j - 2] + (p[j] - p[j - 2]) * i / 8, p[j - 1] + (p[j + 1] - p[j - 1]) * i / 8);
            waitMs(20);
            }
      int n = p.length;
      // The up event lands on the last point.
      touch(MotionEvent.ACTION_UP, p[n - 2], p[n - 1]);
      waitMs(40);
      }

   public void key(int code, long holdMs)
      {
      m_view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
      waitMs(holdMs);
      m_view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
      waitMs(100);
      }

   public void trackball(int action, float x, float y)
      {
      long t = SystemClock.uptimeMillis();
      MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
      m_view.onTrackballEvent(e);
      e.recycle();
      }

   /**
    * One event a line: "drag x0 y0 x1 y1 ..." (a swipe through those points), "tap x y", "key NAME [ms]" (a KeyEvent
    * KEYCODE_ name), "ball dx dy" (trackball), "wait ms", "roll" (wait until the thrown ball
    * has rolled), '#' for a comment.
    */
   public void run(Reader script) throws IOException
      {
      BufferedReader r = new BufferedReader(script);
      String line;
      while ((line = r.readLine()) != null)
         {
         // A blank line splits to a single empty word, so the check below skips it like a comment.
         String[] w = line.trim().split("\\s+");
         if (w[0].length() == 0 || w[0].startsWith("#"))
            continue;
         switch (w[0])
            {
            case "drag":
               float[] p = new float[w.length - 1];
               for (int i = 0; i < p.length; i++)
                  p[i] = f(w[i + 1]);
               drag(p);
               break;
            case "tap":
               tap(f(w[1]), f(w[2]));
               break;
            case "key":
               // The hold defaults to 100 ms, and the name is resolved with the KEYCODE_ prefix.
               key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), w.length > 2 ? (long) f(w[2]) : 100);
               break;
            case "ball":
               trackball(MotionEvent.ACTION_MOVE, f(w[1]), f(w[2]));
               break;
            case "wait":
               waitMs((long) f(w[1]));
               break;
            case "roll":
               // throw plus twice frame counts the throws made; in frame 0 after one throw, n is
               // 1, and the wait ends when that count changes or the robot takes its turn, for up
               // to 120 seconds.
               final int n = app().m_throw + 2 * app().m_frame;
               waitFor(() -> app().m_throw + 2 * app().m_frame != n || app().m_robot, 120000);
               break;
            default:
               throw new IOException("unknown script line: " + line);
            }
         }
      }

   static float f(String s)
      {
      return Float.parseFloat(s);
      }

   /** Pauses and destroys the activity, and waits for the game thread to end. */
   public void stop()
      {
      // A short idle lets the pause be handled before stop and destroy.
      m_controller.pause();
      idle(10);
      m_controller.stop().destroy();
      // The wait passes at once if no game thread was found.
      waitFor(() -> m_game == null || !m_game.isAlive(), 30000);
      }

   public String state()
      {
      App a = app();
      return "frame " + a.m_frame + " throw " + a.m_throw + " score " + a.m_score0 + " : " + a.m_score1
         + (a.m_robot ? " robot's turn" : "") + (a.m_gameOver ? " game over" : "");
      }
}
