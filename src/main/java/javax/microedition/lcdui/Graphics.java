/*
 * Keeps no state: setColor stores nothing, so fillRect has no colour to use.
 */
package javax.microedition.lcdui;

/**
 * Drawing goes through the platform's 3D rendering, so this is only the target handed to
 * Graphics3D.bindTarget; 2D calls draw nothing.
 */
public class Graphics
{
   public void fillRect(int x,int y,int width,int height)
   {
   }

   public void setColor(int rgb)
   {
   }
}
