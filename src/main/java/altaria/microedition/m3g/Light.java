/*
 * Each setter takes its argument and stores nothing, so a light keeps no colour, intensity or mode
 * that could be read back.
 */
package altaria.microedition.m3g;

/**
 * Lighting is baked into vertex colours by Mesh from its material, so a light only keeps its
 * place in the scene graph and its settings are not used.
 */
public class Light extends Node
{
  public void setAttenuation( float constant, float linear, float quadratic )
  {
  }

  public void setColor( int rgb )
  {
  }

  public void setIntensity( float intensity )
  {
  }

  public void setMode( int mode )
  {
  }

  public void setSpotAngle( float angle )
  {
  }

  public void setSpotExponent( float exponent )
  {
  }
}
