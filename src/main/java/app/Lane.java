/*
 * Simulates one bowling lane on a physics world: the constructor builds ten pin bodies, a ball, a
 * pinsetter sweep mesh and three collision planes, then racks the pins around m_lanex. The caller
 * runs animate once per frame, and it moves through the STATE_ values from idle to rolling,
 * falling, lifting, sweeping and lowering; only the rolling and falling states step the physics.
 * phStepDone overrides the PhWorld method to adjust the ball's floor friction, spin and sideways
 * drift. aim picks the ball's start point from the pins still enabled, and m_sweepx/y/z are the
 * shared sweep position that sweep() copies to the mesh.
 */
package app;

import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.VertexBuffer;

import physics.PhOb;
import physics.PhPlane;
import physics.PhWorld;

import x.X;
import x.Xquads;
import x.Xsprites;

class Lane extends PhWorld
{
    //---------------------------------------------------------------------
    static final float AX0 = 0.26248902f;
    /**
     * AX1 − AX0 = 1.0668 = ALLEYW, so these x bounds are one lane width apart and centred on AXM;
     * phStepDone treats them as the lane edges.
     */
    static final float AX1 = 1.329289f;
    static final float AZ0  = 9.589227f;
    static final float AZ1 = -9.567454f;

    static final float AXM = 0.795889f; // midpoint between AX0 and AX1
    static final float ALLEYW = 1.06680f; // width
    static final float ALLEYR = 0.53340f; // half width

    /**
     * ALLEYR + GUTTERWIDTH = 0.762, the distance from m_lanex to each side wall built in the
     * constructor.
     */
    static final float GUTTERWIDTH = 0.22860f;

    static final float ALLEYL0 = 18.28800f;
    static final float ALLEYL1 = 19.156681f;

    /**
     * FT is 12 × IN (12 × 0.0254 = 0.3048), and distances and speeds below are written in these
     * metre-based units.
     */
    static final float FT = 0.30480f;
    static final float IN = 0.02540f;
    static final float LBS= 0.45359240f;
    static final float M  = 1.00000f;

    //---------------------------------------------------------------------
    // phWorld values

    static final float TSTEPANIM= ( 1.00f / 60.00f );

    //---------------------------------------------------------------------

    static final float MSCALE = 0.5584873f;

    static final float BALLFRICTION = 0.00f;
    /**
     * 15 × LBS comes to about 6.804.
     */
    static final float BALLMASS = (15.00F*LBS);
    static final float BALLR = 0.10795f;

    //---------------------------------------------------------------------
    // pins:

    static final int PINN = 10;
    static final float PINBASESQ = 0.00025399998f; // pin base extent sq.
    static final float PINFRICTION = 0.00f;
    static final float PINHEIGHT = 0.38099998f;
    static final float PINMASS = 1.5286063f;

    static final float PINRADIUS = 0.049250603f;
    static final float PINRADIUS0 = 0.060528196f;
    static final float PINRADIUS1 = 0.0323342f;
    /**
     * pinUp counts a pin as knocked over when the y of its cap direction is below this value.
     */
    static final float PINUP = 0.28788358f;

    //---------------------------------------------------------------------
    // sweep:
    static final float SWEEPTOP = PINHEIGHT;

    //---------------------------------------------------------------------

    static final int STATE_IDLE    = 0;
    static final int STATE_ROLLING = 1;
    static final int STATE_FALL    = 2;
    static final int STATE_LIFT    = 3;
    static final int STATE_SWEEP   = 4;
    static final int STATE_LOWER   = 5;
    /**
     * m_state holds one of the STATE_ values above, and animate switches on it.
     */
    int m_state;

    /**
     * Countdown in milliseconds, reduced by xTms while idle and set to 500 when a reset ends.
     */
    int m_timer;
    /**
     * Raised when the ball passes the lane end, and cleared when a fresh rack is set after the
     * second throw or a clear lane.
     */
    int m_throw; // tracking second toss

    float m_lanex; // lane centerline x

    PhPlane m_lane;
    Mesh    m_ballm;
    PhOb    m_ball;
    PhOb[]  m_pin;
    /**
     * Sweep position: x stays fixed, y runs between 0 and SWEEPTOP, and z runs between −2 FT and
     * 0.
     */
    float   m_sweepx, m_sweepy, m_sweepz;
    Mesh    m_sweep;

    // UI:
    Xquads m_markers;

    //---------------------------------------------------------------------
    // entrypoints:

    Lane( final float x, final Mesh pinm, Mesh pins,
          final Mesh ballm, Mesh balls,
          final Mesh sweepm, final Xsprites shadows )
    {
        int i;
        float vec[]; 

        m_lanex  = x;
        m_pin    = new PhOb[PINN];
        m_sweep  = meshCopy( sweepm );
        // The offset is m_lanex − AXM, so for the lane built at AXM the sweep sits at x 0.
        m_sweepx = (m_lanex - AXM);
        m_sweepy = SWEEPTOP;
        m_sweepz = 0.00f;
        // Pushes the start position to the copied mesh before any animation runs.
        sweep();

        // shadow meshes only on larger screens
        pins  = ( xScreenWidth > 320 && xScreenHeight > 320 ) ? pins  : null;
        balls = ( xScreenWidth > 320 && xScreenHeight > 320 ) ? balls : null;

        vec = new float[ 3 ];
        // Every pin copy starts at the source mesh's translation, and pinSetup then moves the
        // enabled pins onto the rack.
        pinm.getTranslation( vec );
        for ( i = 0; i < PINN; i++ ) {
          final Mesh pinx = meshCopy( pinm );
          if ( ! xLighting ) {
              xLightFix( pinx );
          }
          pinx.setTranslation( vec[0], vec[1], vec[2] );
          m_pin[i] = pinCreate( pinx,
                                     pins != null ? (Mesh)pins.duplicate() : null
                                   );
          add( m_pin[i] );
          m_pin[i].post();
        } // next pin.
        pinSetup();

        // Floor plane with normal +y at height 0; phStepDone later switches its friction between
        // 0.04 and 0.29.
        m_lane = addPlane( new PhPlane(), 0,1,0, 0.00f, 0.50f, 0.29f);
        // The side walls face inward at m_lanex − 0.762 and m_lanex + 0.762, outside both gutters.
        addPlane( new PhPlane(),  1,0,0, (m_lanex-ALLEYR-GUTTERWIDTH),+0.40f,0.20f);
        addPlane( new PhPlane(), -1,0,0, (m_lanex+ALLEYR+GUTTERWIDTH),+0.40f,0.20f);

        ballm.getScale( vec );
        // The physics radius is the mesh's x scale times MSCALE, while BALLR is passed separately.
        final float radius = (vec[0]*MSCALE);
        final Mesh ballx = meshCopy( ballm );
        if ( ! xLighting ) {
            xLightFix( ballx );
        }
        m_ballm = ballx;
        m_ball  = PhOb.createSphere( radius,
                                      BALLMASS,
                                      ballx,
                                      BALLR,
                                      BALLFRICTION,
                                      balls != null ? (Mesh)balls.duplicate() : null
                                    );
        add( m_ball );
        // start out setup:
        m_ball.moveTo( m_lanex, BALLR, -40.047455f );
        m_ball.off();

        if ( shadows != null ) {
            markers( shadows );
        }
    }

    void markers( final Xsprites shadows )
    {
        int row, x,y;

        // Fourteen slots, two shown per row for the seven rows.
        m_markers = shadows.newSprite(14);
        shadows.removeQ( m_markers );

        // Rows start at x −224 and step 72 apart; y0 = xScreenHeight − 1728.
        x = -7 * 32;
        y = xScreenHeight - (54*32);
        for ( row=0; row < 7; row++ ) {
          // Each row shows a DOT at screen-height y and an ARROW at the row's own y.
          shadows.seekXy( x, xScreenHeight );
          shadows.show( DOT );
          shadows.seekXy( x,y );
          shadows.show( ARROW );
          x += (int)(4.5f*16); // x-space between markers
      
          // With steps of 120, rows 0 to 6 sit at y0, y0−120, y0−240, y0−360, y0−240, y0−120, y0:
          // a V shape that is symmetric about row 3.
          if ( row < 3 ) {
              y -= (int)(7.5f*16);
          } else {
              y += (int)(7.5f*16);
          }            
        } // next row.

        // Placed at the lane centre at AZ0, where aim starts the ball, and laid flat by a −90°
        // turn about x.
        m_markers.setXyz( m_lanex, 0,AZ0 );
        m_markers.m_mesh.setOrientation( -90.00f, 1,0,0 );
        m_markers.update( 0.001953125f, 0.0021166666f, null );
    }

    //---------------------------------------------------------------

    Mesh meshCopy( final Mesh m )
    {
        final Mesh r;

        // Callers apply xLightFix to the returned copy when lighting is off.
        r = (Mesh) m.duplicate();
        if ( ! X.xLighting ) {
            m.m_vb = (VertexBuffer) m.m_vb.duplicate();
        }
        return r;
    }

    //-----------------------------------------------------------------------
    // corrective calculations:

    @Override
    public void phStepDone()
    {
        float f0;
  
        // lower lane friction over the first part of the lane:
        if ( m_ball.m_lp.m_z > -2.4107733f ) {
             m_lane.m_friction = 0.04f;
        } else {
             m_lane.m_friction = 0.29f;
        }

        // keep the roll spin at least in step with the forward speed:
        f0 = (9.263548f * m_ball.m_lv.m_z);
        if ( m_ball.m_av.m_x < f0 ) {
            m_ball.m_av.m_x = f0;
        }

        // enforce lane margins:
        if ( m_lanex == AXM ) {
            f0 = m_ball.m_lp.m_x;

            // Past an edge, the sideways speed changes by 0.0254 each step away from the centre.
            // For example, a ball at x 0.2 has lv.x lowered, which pushes it further toward the
            // left gutter.
            if ( f0 < AX0 ) {
                 m_ball.m_lv.m_x -= ( 1.00f * IN );
            } else if ( f0 > AX1 ) {
                 m_ball.m_lv.m_x += ( 1.00f * IN );
            }

            // in the gutter: stop sideways motion and damp the spin
            if ( f0 <= 0.15453902f || f0 >= 1.4372389f ) {
                m_ball.m_lv.m_x = 0.00f;
                m_ball.m_av.m_z *= (1.00f - xTsec);
            }
        }
    }

    //------------------------------------------------------------------------

    void pin( final int i, final float x, final float z )
    {
        final PhOb pin;

        // Here i is the 1-based pin number, unlike the 0-based indices used in pinUp and in
        // animate's loops.
        pin = m_pin[i - 1];
        if ( ! pin.m_disabled ) {
            // x is taken relative to the lane centreline, and y is the pin's resting groundOffset.
            pin.moveTo( m_lanex+x, pin.m_groundOffset, z );
        }
    }

    //---------------------------------------------------------------

    PhOb pinCreate( final Mesh a, final Mesh b )
    {
        return PhOb.createCylinder( MSCALE,
                                     PINMASS,
                                     a,
                                     PINRADIUS,
                                     PINRADIUS0,
                                     PINRADIUS1,
                                     PINHEIGHT,
                                     0.17018f,
                                     PINFRICTION,
                                     PINBASESQ,
                                     b
                                    );
    }

    //-----------------------------------------------------------------------

    void pinSetup()
    {
        // Rows run further along −z in steps of 0.263965. Side offsets are ±0.5 FT in row two, 0
        // and ±1 FT in row three, and ±0.5 FT and ±1.5 FT (0.4572) in the back row.
        pin(  1, 0.0f, -8.698773f );

        pin(  3,(0.5f*FT), -8.962738f );
        pin(  2,(-0.5f*FT),-8.962738f );

        pin(  6,(1.0f*FT), -9.226703f );
        pin(  5,0.0f     , -9.226703f );
        pin(  4,(-1.0f*FT),-9.226703f );

        pin( 10,0.4572f,   -9.490667f );
        pin(  9,(0.5f*FT), -9.490667f );
        pin(  8,(-0.5f*FT),-9.490667f );
        pin(  7,-0.4572f,  -9.490667f );
    }

    boolean pinUp( final int i )
    {
        final PhOb pin = m_pin[i];

        if ( pin.m_disabled )      return false;
        if ( pin.m_cap.m_direction.m_y < PINUP ) return false;
        return true;
    }

    //---------------------------------------------------------------
    // animation:

    void sweep()
    {
        m_sweep.setTranslation( m_sweepx, m_sweepy, m_sweepz );
    }

    //---------------------------------------------------------------

    boolean animate( final boolean stop )
    {
        PhOb pin;
        boolean alldown;
        int i, up;
        float f0, f1;

        // Returns true while the lane is idle or busy, and false only on the frame that
        // STATE_LOWER completes.
        switch ( m_state ) {

          case STATE_IDLE:
        // While stop is set, the lane stays idle and the timer does not count down.
        if ( stop ) {
            break;
        }

        // m_timer starts at 0, so the first call without stop throws at once; later throws wait
        // 500 ms.
        if ( (m_timer -= xTms) > 0 ) {
            break;
        }

        aim();
        m_state = STATE_ROLLING;
        m_ball.on();

        break;
    //-------------------------------------------------------
      case STATE_ROLLING:

        stepAll( xTsec );
        // Past z −9.675405, which is behind the back row at −9.490667, the ball is switched off
        // and the throw is counted; pins keep simulating in STATE_FALL.
        if ( m_ball.m_lp.m_z < -9.675405f ) {
             m_ball.off();
             m_state  = STATE_FALL;
             m_throw += 1; // tally
        }

        break;
    //-------------------------------------------------------
      case STATE_FALL:

        stepAll( xTsec );

        // The sweep drops at 0.5 per second from 0.381 to 0, taking about 0.76 s.
        m_sweepy -= ( (0.5f*M) * xTsec );
        if ( m_sweepy < 0.00f ) {
             m_sweepy = 0.00f;
             m_state = STATE_LIFT;
        }
        sweep();

        break;
    //-------------------------------------------------------
      case STATE_LIFT:

        f0 = (0.5f*M) * xTsec;
        m_sweep.setTranslation( m_sweepx,m_sweepy,0 );

        // raise standing pins until all are lifted:
        alldown = true;
        // Here alldown means every standing pin is lifted. Each pin rises 0.5 per second until its
        // y reaches 0.762 (2.5 FT), and the state ends on the first frame in which no pin moved.
        // Physics is not stepped, so the moved pins stay where they are put.
        for ( i = 0; i < PINN; i++ ) {
          if ( ! pinUp( i ) ) continue;
          pin = m_pin[i];
          f1  = pin.m_lp.m_y + f0;
          if ( f1 < 0.762f ) {
              pin.moveTo( pin.m_lp.m_x,f1,
                          pin.m_lp.m_z);
              alldown = false;
          }
        } // next pin.
        if ( alldown ) {
            m_state = STATE_SWEEP;
        }

        break;
    //-------------------------------------------------------
      case STATE_SWEEP:

        alldown = false;
        up      = 0;

        // The sweep moves along −z at 1 per second and stops at −0.6096 (−2 FT).
        m_sweepz -= xTsec;
        if ( m_sweepz < -2.00f * FT ) {
             m_sweepz = (-2.00f * FT);
             alldown = true;
        }
        sweep();

        // Standing pins are only counted. The others are pushed along −z at 1 per second until
        // they pass −10.786654, and are then switched off.
        for ( i = 0; i < PINN; i++ ) {
          if ( pinUp( i ) ) {
           up++;
           continue;
          } 
          pin = m_pin[i];
          if ( pin.m_disabled ) continue;
          f0  = pin.m_lp.m_z;
          // Any pin still being pushed clears alldown, even after the sweep has reached its limit,
          // so this state ends only when both are done.
          if ( f0 > -10.786654f ) {
               pin.moveTo( pin.m_lp.m_x,
                                    pin.m_lp.m_y,
                                                (f0 - xTsec) );
               // we need to know when they are all swept
               alldown = false;
               continue;
          }
          pin.off();
        } // next pin.

        if ( alldown ) {
            // new frame: no pins standing, or second throw done
            if ( up == 0 || m_throw == 2 ) {
                resetAll();
                m_ball.off();

                pinSetup();

                // lift the fresh pins so they can be lowered into place
                for ( i = 0; i < PINN; i++ ) {
                    // 2 FT + 0.1524 = 0.762, the same height at which LIFT stops, so LOWER brings
                    // new and kept pins down the same distance.
                    pin = m_pin[ i ];
                    pin.moveTo( pin.m_lp.m_x,
                                 pin.m_lp.m_y+2.00f*FT + 0.1524f,
                                 pin.m_lp.m_z );
                }

                m_throw = 0;
            }

            m_state = STATE_LOWER;
        }

        break;
    //-------------------------------------------------------
      case STATE_LOWER:

        // The sweep climbs back to SWEEPTOP at 0.5 per second and returns to z 0 at 1 per second.
        f0 = (0.5f*M) * xTsec;
        m_sweepy += f0;
        if ( m_sweepy > SWEEPTOP ) {
             m_sweepy = SWEEPTOP;
        }
        m_sweepz += xTsec;
        if ( m_sweepz > 0.00f ) {
             m_sweepz = 0.00f;
        }
        sweep();

        // lower standing pins onto the lane:
        alldown = true;
        // Standing pins drop 0.5 per second and are clamped at groundOffset; alldown stays true
        // only on a frame where every standing pin was clamped.
        for ( i = 0; i < PINN; i++ ) {
          if ( ! pinUp( i ) ) continue;
          pin = m_pin[i];
          f1  = pin.m_lp.m_y - f0;
          if ( f1 < pin.m_groundOffset ) {
              f1 = pin.m_groundOffset;
          } else {
              alldown = false;
          }
          pin.moveTo( pin.m_lp.m_x,f1,
                      pin.m_lp.m_z );
        } // next pin.

        if ( alldown ) {
            m_timer = 500;
            m_state = STATE_IDLE;
            return false;
        }

        break;

      //-------------------------------------------------------
        } // end switch.

        return true;
    }

    //-----------------------------------------------------------------------
    // places the ball at the foul line, aimed at the standing pins

    void aim()
    {
        PhOb a;
        boolean wide;
        int count, last, c, spread;
        float sum, x, vx;

        wide  = false;
        last  = 0;
        count = 0;
        sum   = 0.00f;

        // Because the loop counts down, last ends on the lowest-numbered enabled pin, while sum
        // and count cover every enabled pin.
        for ( c = PINN-1; c >= 0; c-- ) {
          a = m_pin[c];
          if ( a.m_disabled ) continue;
          ++count;
          sum += a.m_lp.m_x;
          last = c;
        }

        x = m_pin[last].m_lp.m_x;
        if ( count == PINN ) {
             // full rack: throw with sideways speed and spin
             vx = FT;
             // With a full rack the start x is fixed near the centre, which overrides the
             // pin-based x above.
             x  = m_lanex + 0.04380433f;
        } else {
             final float mean = sum / count;
             final float off  = mean - x;
             // For example, if the lowest enabled pin is at m_lanex and the mean is m_lanex + 0.2,
             // then off is 0.2 ≥ 0.1572006, so the ball starts at that pin with spread 90. If the
             // mean is m_lanex + 0.1, the ball starts at the mean with spread 40.
             if ( ( off < 0.00f ? -off : off ) >= 0.1572006f ) {
                  wide = true;
             } else {
                  x = mean;
             }
             vx = 0.00f;
        }

        // pins spread wide: allow more random offset
        spread = wide ? 90 : 40;

        // The random offset is a whole number times 0.001572006: up to ±0.0629 for a spread of 40,
        // or ±0.1415 for 90.
        m_ball.moveTo( x + xRanRange( -spread, spread ) * 0.001572006f, BALLR, AZ0 );
        // −9.144 is 30 FT per second along −z; the sideways FT and the z spin of 30 are given only
        // to a full-rack throw.
        m_ball.velocity( vx, 0.00f, -9.144f );
        m_ball.avelocity( 0.00f, 0.00f, ( vx != 0.00f ) ? 30.00f : 0.00f );
    }
}
