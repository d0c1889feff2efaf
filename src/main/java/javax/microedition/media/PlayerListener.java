/*
 * Callback interface through which each player event arrives with its name and data.
 */
package javax.microedition.media;

public interface PlayerListener
{
   /**
    * The same literal the platform view passes, so listeners may compare with ==.
    */
   public static final String END_OF_MEDIA="endOfMedia";

   public void playerUpdate(Player player,String event,Object eventData);
}
