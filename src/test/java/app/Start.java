/*
 * Runs the game under Robolectric as a single test. Host starts it, plays a script read from the
 * file named by the script property or else from the bundled swipe.txt, prints its state and is
 * stopped before anything is checked.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric: `mvn -B test -Dtest=Start -Dscript=FILE` plays the
 * script (see Host.run) on the running game and prints its state; without -Dscript it plays
 * swipe.txt, one throw.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
   @Test
   public void run() throws Exception
      {
      Host host = new Host().start();
      String name = System.getProperty("script");
      Reader script = name == null ? new InputStreamReader(Start.class.getResourceAsStream("/swipe.txt"))
         : new FileReader(name);
      host.run(script);
      System.out.println("game: " + host.state());
      host.stop();
      assertEquals("[]", host.m_errors.toString());
      // A named script skips this check. The default one must leave the sum of m_throw and m_frame
      // above zero.
      assertTrue(name != null || host.app().m_throw + host.app().m_frame > 0);
      }
}
