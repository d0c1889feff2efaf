/*
 * Android activity that builds an AppView around a new Xmidlet, shows it, and forwards resume,
 * pause and destroy to it.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import altaria.microedition.m3g.AppView;
import x.Xmidlet;

/**
 * The start: shows the game's view and hands it the activity's lifecycle.
 */
public class Main extends Activity
{
   AppView m_view;

   protected void onCreate(Bundle state)
      {
      super.onCreate(state);
      m_view = new AppView(this, new Xmidlet());
      setContentView(m_view);
      }

   protected void onResume()
      {
      super.onResume();
      // super runs first on resume and last on pause, so the view runs only while the activity is
      // resumed.
      m_view.pause(false);
      }

   protected void onPause()
      {
      m_view.pause(true);
      super.onPause();
      }

   protected void onDestroy()
      {
      m_view.stop();
      super.onDestroy();
      }
}
