/*
 * Only fields; m_color starts with all four components 0.
 */
package altaria.microedition.m3g;

/**
 * Linear fog as AppView draws it: colour RGBA in 0..1, from nearDistance to farDistance.
 */
public class Fog extends Object3D
{
  float[] m_color = new float[4];
  float nearDistance = 0;
  float farDistance = 1;
}
