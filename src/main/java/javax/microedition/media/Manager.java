/*
 * Creates players by passing the name straight to X.m_sys.xAudioCreate and returning its result.
 */
package javax.microedition.media;

import x.X;

public class Manager
{
   /**
    * The type is not needed; the platform finds the sound by name.
    */
   public static Player createPlayer(String name,String type)
   {
      return X.m_sys.xAudioCreate(name);
   }
}
