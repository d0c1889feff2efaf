/*
 * Stores the four perspective values; setPerspective overwrites them together and checks none of
 * them.
 */
package altaria.microedition.m3g;

/**
 * Perspective only; AppView.xRenderCamera hands these values to gluPerspective. Until
 * setPerspective is called they are those Xapp starts with.
 */
public class Camera extends Node
{
  float m_fovy = 45;
  float m_ratio = 1;
  float m_near = 1;
  float m_far = 1000;

  public void setPerspective( float fovy, float ratio, float near, float far )
  {
    m_fovy = fovy;
    m_ratio = ratio;
    m_near = near;
    m_far = far;
  }
}
