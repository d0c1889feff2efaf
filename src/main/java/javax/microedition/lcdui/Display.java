/*
 * Returns one shared Display for any midlet; setCurrent calls the canvas's showNotify and keeps no
 * record of it.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The platform view shows the midlet's canvas itself, so there is one display; making a canvas
 * current tells it that it is shown.
 */
public class Display
{
   static Display m_display;

   public static Display getDisplay(MIDlet midlet)
   {
      if(m_display==null) m_display=new Display();
      return m_display;
   }

   public void setCurrent(Canvas canvas)
   {
      canvas.showNotify();
   }
}
