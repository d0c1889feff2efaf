/*
 * Runs a one-lane bowling game, alone or against one of four computer opponents, on an m3g scene
 * graph, with physics taken from the central background lane. run() alternates ballAim and
 * ballRoll. ballAim turns drags, keys or the opponent's aim() into a release offset and pull-back.
 * ballRoll launches the ball, steps physics, shows the scoreboard and advances throw, frame and
 * bowler. Saved state lives in the m_prefs byte array: settings, frame and throw, knocked-down
 * pins, one row of pin counts per bowler, and recent results; pload reads it, xPrefsSave writes
 * it, and score() both records into it and draws from it. Menus opened from either phase may set
 * m_reset, which makes both phases return early so play restarts from aiming.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Material;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.VertexBuffer;

import physics.PhOb;
import physics.PhPlane;
import physics.PhWorld;

import x.X;
import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.Xquads;
import x.Xsound;
import x.Xsprites;
import x.Xvector;

public class App extends Xapp
{
/**
 * Lengths are meters and masses kilograms, built from FT, IN and LBS: PINHEIGHT 0.381 is 15 IN,
 * BALLR 0.10795 is 4.25 IN, ALLEYW 1.0668 is 42 IN and ALLEYL0 18.288 is 60 FT. The ball travels
 * toward negative z; AZ0 is where the aimed ball rests and the roll ends once the ball passes AZ1.
 */
static final float PI = 3.1415927F, M = 1.0F, FT = 0.3048F,
      LBS = 0.4535924F, IN = 0.0254F,
      MSCALE = 0.5584873F,
      MSCALEBG = 0.21987645F,
      GUTTERWIDTH = 0.2286F, PINHEIGHT = 0.38099998F, PINUP = 0.2855976F,
      PINRADIUS = 0.049250603F, PINRADIUS0 = 0.060528196F, PINRADIUS1 = 0.0323342F,
      PINBASESQ = 0.00025399998F,
      PINMASS = 1.5286063F, PINFRICTION = 0.0F, RELVEL = 1.25F,
      BALLR = 0.10795F, BALLFRICTION = 0.0F,
      ALLEYW = 1.0668F, ALLEYL0 = 18.288F,
      ALLEYL1 = 19.156681F, ALLEYR = 0.5334F,
      MU = 0.5584873F,
      ROBOTX = 0.41488904F,
      ROBOTY0 = 0.6096F,
      ROBOTY1 = -0.8128F,
      ROBOTZ = 9.589227F,
      AX0 = 0.26248902F,
      AX1 = 1.329289F,
      AXM = 0.795889F,
      AZAIM = 9.894027F,
      AZ0 = 9.589227F, AZ1 = -9.567454F,
      TILT = 5.0F;
/**
 * SCOREPIN and SCOREOFF are offsets into m_prefs: bytes 0 to 5 hold settings, SCOREPIN to
 * SCOREPIN+PINN-1 (8 to 17) hold pin-down flags, and the score rows start at SCOREOFF, directly
 * after them.
 */
static final int CFOV = 15, ALLEY1 = 1, ALLEYN = 8, BKGR = 1024,
      EJECTR = 120, FLITE = 3, MARGIN = 16, OPICN = 10, OPN = 4, PINN = 10,
      SCOREPIN = 8, SCOREOFF = 18, SCORETN = 5, SCORETOPN = 7, SLOWMO = 0;
static final boolean LIGHTBG = false, REFLECT = true, STILL = false,
      SCORETEST = false, BGON = true, AUTOSHOOT = false,
      TITLE = true;

static final String BUYLINK = "market://details?id=YOUR_APP_ID";

/**
 * Each score row has two slots per frame plus a bonus slot for the last frame. With 10 frames
 * SCOREN is 21, the two rows end at SCORETOPOFF 60, and seven recent results of five bytes each
 * bring SCOREPN to 95; with 3 frames the figures are 7, 32 and 67.
 */
static final int FRAMEN = XLITE ? 3 : 10,
      SCOREN = FRAMEN*2 +1,
      SCORETOPOFF = SCOREN*2 +SCOREOFF,
      SCOREPN = SCORETOPOFF +SCORETN*SCORETOPN;

// opponent pictures, OPICN per opponent
static final String[] m_opic =
{
"girlb1_0001", "girlb1_0002", "girlb1_0003", "girlb1_0004", "girlb1_0005",
"girlb2_0001", "girlb2_0002", "girlb2_0003", "girlb2_0004", "girlb2_0005",
"mana1_0001", "mana1_0002", "mana1_0003", "mana1_0004", "mana1_0005",
"mana2_0001", "mana2_0002", "mana2_0003", "mana2_0004", "mana2_0005",
"girla1_0001", "girla1_0002", "girla1_0003", "girla1_0004", "girla1_0005",
"girla2_0001", "girla2_0002", "girla2_0003", "girla2_0004", "girla2_0005",
"manb1_0001", "manb1_0002", "manb1_0003", "manb1_0004", "manb1_0005",
"manb2_0001", "manb2_0002", "manb2_0003", "manb2_0004", "manb2_0005",
};

   /**
    * 20 FT and 25 FT back, 4 FT and 3 FT up; cameraAim uses CAMHEIGHT and the roll camera uses
    * CAMHEIGHT1.
    */
   final float CAMDIST0 = 6.096F, CAMDIST1 = 7.62F,
                CAMHEIGHT = 1.2192F, CAMHEIGHT1 = 0.9144F;

   /**
    * m_reset is raised by new game, undo or exit from a menu and makes ballAim and ballRoll return
    * early; m_gameOver is derived by score() from the recorded throws.
    */
   boolean m_reset, m_gameOver, m_lite, m_big;
   /**
    * m_op is -1 for solo or 0 to 3 for an opponent; m_frame and m_throw are 0-based; m_score0 and
    * m_score1 are the player's and opponent's running totals from score().
    */
   int m_ballColor, m_ballWeight, m_frame, m_score0, m_score1, m_op, m_throw;
   /**
    * m_award stops a strike or spare banner from repeating within one throw; m_robot is true while
    * the opponent bowls.
    */
   boolean m_award, m_robot;
   /**
    * m_dx and m_dz are the release results ballAim leaves for ballRoll, m_x1 and m_z1 the rearmost
    * point of the current swing, and m_opAlpha the opponent picture's unclamped fade value, which
    * starts at 2.
    */
   float m_dx, m_dz, m_x1, m_z1, m_camx, m_camz, m_opAlpha;
   Mesh m_ballm;
   Lane m_lanea;
   /**
    * Background lanes, indexed 1 to 7; slot 4 is the playing lane and is nulled once init has
    * taken its parts.
    */
   Lane m_lanes[];
   PhPlane m_lane;
   PhWorld m_ph;
   PhOb m_ball;
   PhOb m_pin[];
   float m_lanex;
   Xquads m_eject, m_prompt, m_scoreq, m_opq, m_opqr;
   Texture2D m_opt;
   StringBuffer m_sb;
   /**
    * Everything saved under the one preference key; see SCOREPIN, SCOREOFF and SCORETOPOFF for the
    * layout.
    */
   byte[] m_prefs;

   /**
    * Picks the opponent's release x from the standing pins. The descending loop leaves first at
    * the lowest-numbered standing pin. With all ten up it aims at a fixed x and sets m_dx to
    * 0.1524 so ballRoll hooks the ball. Otherwise it aims at the average x of the standing pins,
    * unless the lowest pin lies at least 0.1572006 from that average; that counts as a split and
    * keeps the lowest pin's x.
    */
   float aim()
   {
      int n = 0, first = 0;
      float sum = 0;
      for (int i = PINN-1; i >= 0; i--)
      {
         PhOb p = m_pin[i];
         if (!p.m_disabled)
         {
            n++;
            sum += p.m_lp.m_x;
            first = i;
         }
      }
      float x = m_pin[first].m_lp.m_x;
      boolean split;
      if (n == PINN)
      {
         m_dx = 0.1524F;
         x = 0.83969337F;
         split = false;
      }
      else
      {
         float avg = sum/n;
         float d = avg -x;
         if ((d < 0 ? -d : d) >= 0.1572006F)
            split = true;
         else
         {
            x = avg;
            split = false;
         }
      }
      // stronger opponents aim with less error
      int err = (4 -m_op)*10;
      // Aim is looser when the player trails the opponent or on a full rack.
      if (m_score0 < m_score1 || n == 10)
         err <<= 1;
      if (split)
         err = 90;
      // Error is in steps of 0.001572006: opponent 3 gets up to 10 steps either way, doubled to 20
      // (about 0.031) under the condition above, opponent 0 gets 40, and a split uses 90
      // regardless.
      return x +xRanRange(-err, err)*0.001572006F;
   }

   /**
    * Keeps one background lane animating, then renders a frame; xRender()'s result is returned so
    * callers stop when rendering ends. A lane is picked only when wait is false and none is
    * running: landscape screens draw the index from xRanRange(1, 7), portrait from xRanRange(2,
    * 6), and drawing slot 4, which is null, leaves nothing running that frame.
    */
   boolean animate(boolean wait)
   {
      if (!wait)
      if (m_lanea == null)
        m_lanea = m_lanes[xScreenWidth > xScreenHeight ? xRanRange(1, 7) : xRanRange(2, 6)];
      if (m_lanea != null)
      if (!m_lanea.animate(wait))
         m_lanea = null;

      return xRender();
   }

   /**
    * Runs the aiming phase until release, a reset from the menu, or the end of rendering. For the
    * player, a touch drag, key-0 pointer motion or held keys move the ball and the camera follows.
    * For the opponent, the phase waits for the picture to fade, then places the ball at aim().
    * m_dx and m_dz are set only for the player; the opponent's m_dx comes from aim().
    */
   void ballAim()
   {
      // ----- animate background & aim ball -----
      bmusic(null);
      m_dx = 0;
      m_award = false;
      m_reset = false;
      // Standing pins are moved back to their spots before each throw; knocked-out pins stay out.
      pinSetup();
      m_ball.reset();
      // Random start within 0.0254 of AXM: up to 100 steps of 0.000254 either way.
      float x = xRanRange(-100, 100)*0.00025399998F +AXM;
      m_x1 = x;
      m_z1 = AZ0;

      if (m_robot)
         opShow();
      else
         opOff();

      float z;
      if (!m_robot)
      {
         colorBall(m_ballm, m_ballColor);
         z = AZ0;
      }
      else
      {
         // The opponent's ball waits hidden farther back at z 12.942027, drawn in color 0 instead
         // of the player's color.
         z = 12.942027F;
         m_ball.off();
         if (m_ballColor != 0)
            colorBall(m_ballm, 0);
      }
      // Drag sensitivity follows the shorter screen side: 720 pixels give sx of about 0.00476 per
      // pixel, and z moves twice as fast as x.
      float sx = 1.5239999F/(xScreenWidth > xScreenHeight ? xScreenHeight : xScreenWidth)*2.25F,
         sy = 2*sx, pull = 0, s = 0;
      boolean throwit = false, drag = false, moved = false, keyed = false, menu = false;

      for (;;)
      {
         // pull measures recent forward drag and decays one unit per second, so only a quick push
         // exceeds RELVEL.
         pull -= xTsec;
         Xevent e;
         while ((e = Xevent.xEventGet()) != null)
         {
            switch (e.m_key)
            {
            case 0:
               if (!m_robot)
               {
                  x += e.m_dx*sx;
                  z -= e.m_dy*sy;
               }
               break;
            // A drag toward the pins adds to pull. Any backward or still step makes the current
            // point the new swing start and clears pull.
            case KEY_DRAG:
               if (!m_robot && drag)
               {
                  x += e.m_dx*sx;
                  float dz = e.m_dy*sy;
                  z -= dz;
                  if (dz > 0)
                     pull += dz;
                  else
                  {
                     m_x1 = x;
                     m_z1 = z;
                     pull = 0;
                  }
                  moved = true;
               }
               break;
            case KEY_UNTOUCH:
               if (drag)
               {
                  // released after a swipe far or long enough: throw
                  if (moved && (z > AZAIM || pull > RELVEL))
                  {
                     pull = 9999.0F;
                     throwit = true;
                  }
                  drag = false;
                  moved = false;
               }
               break;
            case KEY_B:
            case KEY_BACK:
               menu = true;
               break;
            case KEY_TOUCH:
               // After release, touches are ignored; otherwise a touch starts a swing from where
               // the ball is now.
               if (!throwit)
               {
                  if (eject(e))
                     menu = true;
                  m_z1 = z;
                  m_x1 = x;
                  drag = true;
               }
               break;
            case KEY_RESIZE:
               ejectDraw();
               break;
            }
         }
         // Held keys are read from xEventLast(). After a pull-back key has been used, any other
         // last key releases the ball.
         if (!m_robot)
         {
           e = Xevent.xEventLast();
           if (e != null)
           {
             if (keyed)
                throwit = true;
             switch (e.m_key)
             {
             // Left and right move 0.5 per second and pull-back 1.5 per second; the spin keys
             // change s by 12 per second within -8 to 8.
             case KEY_LEFT:
             case '4':
               x -= xTsec*0.5F;
               break;
             case KEY_RIGHT:
             case '6':
               x += xTsec*0.5F;
               break;
             case KEY_UP:
               throwit = true;
               break;
             case KEY_DOWN:
             case KEY_A:
             case '8':
               z += xTsec*1.5F;
               throwit = false;
               keyed = true;
               break;
             case '1': // spin left
               s -= xTsec*12;
               if (s < -8)
                  s = -8;
               break;
             case '3': // spin right
               s += xTsec*12;
               if (s > 8)
                  s = 8;
               break;
             }
           }
         }
         // Pushing against a side limit clamps x and adds spin toward that side at the spin-key
         // rate.
         if (x < AX0)
         {
            s -= xTsec*12;
            x = AX0;
            if (s < -8)
               s = -8;
         }
         else if (x > AX1)
         {
            s += xTsec*12;
            x = AX1;
            if (s > 8)
               s = 8;
         }
         // Pull-back stops at z 12.027627. Going in front of AZ0 releases only with enough pull;
         // otherwise the ball is held at AZ0.
         if (z > 12.027627F)
            z = 12.027627F;
         else if (z < AZ0)
         {
            if (pull > RELVEL)
              throwit = true;
            else
              z = AZ0;
         }
         // Keeps the rearmost point reached; ballRoll derives speed from it.
         if (z > m_z1)
         {
            m_x1 = x;
            m_z1 = z;
         }
         m_ball.avelocity(0, 0, s);
         m_ball.step(xTsec);
         m_ball.moveTo(x, 0.2159F, z);
         cameraAim(x);

         // Starting from the opponent alpha of 2 set by opShow, the throw comes about 1.9 seconds
         // later, when alpha falls to 0.1.
         if (m_robot)
         {
            opAlpha(m_opAlpha-xTsec);
            if (m_opAlpha <= .1F)
            {
               m_ball.moveTo(aim(), 0.2159F, z);
               m_ball.on();
               throwit = true;
            }
         }
         // menuMain clears m_reset, and only new game, undo or exit set it again; in that case the
         // aim ends without a throw.
         if (menu)
         {
            menuMain(false);
            if (m_reset)
               z = AZ0;
            menu = false;
            if (m_reset)
               return;
         }
         // While dragging or keyed, animate starts no new background lane. The loop ends on
         // release or when rendering stops.
         if (animate(drag || keyed) && !throwit)
            continue;
         if (!m_robot)
         {
            // Without spin, the sideways move from swing start to release becomes m_dx, and
            // anything under 0.1524 counts as zero. With spin, the hook is s times 0.0381, so the
            // maximum 8 gives 0.3048, one FT. m_dz is the pull-back depth, zero or negative.
            if (s == 0)
            {
               m_dx = x-m_x1;
               if (m_dx > -0.1524F && m_dx < 0.1524F)
                   m_dx = 0;
            }
            else
               m_dx = s*.0381F;
            m_dz = AZ0 -m_z1;
         }
         return;
      }
   }

   /**
    * Launches the ball from m_dx and m_dz and steps the lane physics until the ball passes AZ1.
    * Then it shows the scoreboard for three seconds, records a finished game, takes out fallen
    * pins and advances throw, frame and bowler.
    */
   void ballRoll()
   {
      // ----- animate background & ball roll -----
      psavePins();
      float vz = -9.144F;

      if (!m_robot)
      {
         // For the player, the lateral offset is capped at one FT and becomes spin at 98.42519 per
         // unit, so FT gives 30. The pull-back depth times 5 gives vz, kept between -9.144 and
         // -4.572.
         if (m_dx > FT)
            m_dx = FT;
         else if (m_dx < -FT)
            m_dx = -FT;
         float dx = m_dx;
         float s = 98.42519F*dx;
         float z = m_dz*5F;
         // Example: a pull-back of 0.5 gives z -2.5, above -4.572, so the ball rolls at the slow
         // -4.572 and any spin smaller than 9 in size, zero included, becomes 9. A pull-back of
         // 1.83 gives -9.15, past -9.144, so vz stays -9.144.
         if (z > -4.572F)
         {
            if (s < 0 && s > -9)
               s = -9;
            else if (s >= 0 && s < 9)
               s = 9;
            vz = -4.572F;
         }
         else if (!(z < -9.144F))
            vz = z;
         m_ball.velocity(dx, 0, vz);
         m_ball.avelocity(0, 0, s);
      }
      else if (m_dx >= 0.1524F)
      {
         m_ball.velocity(FT, 0, -9.144F);
         m_ball.avelocity(0, 0, 30);
      }
      else if (m_dx <= -0.1524F)
      {
         m_ball.velocity(-FT, 0, -9.144F);
         m_ball.avelocity(0, 0, -30);
      }
      else
        m_ball.velocity(0, 0, -9.144F);

      boolean rollSound = false, camera = false, pan = false;
      float z;
      do
      {
      // The roll sound starts once, when the ball has dropped to rolling height 0.11049; slower
      // throws use the ball_roll sound.
      if (!rollSound)
      if (m_ball.m_lp.m_y <= 0.11049F)
      {
         if (vz >= -6.096F)
            Xsound.play(0, "ball_roll", 10);
         else
            playSound("roll");
         rollSound = true;
      }

      // Finishes fading the opponent picture during the roll.
      if (m_robot)
      if (m_opAlpha > 0)
      {
         opAlpha(m_opAlpha -xTsec);
      }

      Xevent e = Xevent.xEventGet();
      if (e != null)
      {
         // Sideways pointer motion or left and right keys request spin; spin() accepts one kick,
         // near the release point.
         if (e.m_dx != 0)
            spin(e.m_dx < 0 ? -1 : 1);
         switch (e.m_key)
         {
         case KEY_LEFT:
         case '4':
            spin(-1);
            break;
         case KEY_RIGHT:
         case '6':
            spin(1);
            break;
         case KEY_B:
         case KEY_BACK:
            menuMain(true);
            // Holds here while KEY_A stays the last event and no new event arrives.
            while (Xevent.xEventGet() == null)
            {
               Xevent last = Xevent.xEventLast();
               if (last == null || last.m_key != KEY_A || !animate(true))
                  break;
            }
            if (m_reset)
               return;
            break;
         case KEY_TOUCH:
            if (eject(e))
            {
               menuMain(true);
               if (m_reset)
                  return;
            }
            break;
         case KEY_RESIZE:
            ejectDraw();
            break;
         }
      }
      // Steps the whole playing lane, ball and pins together.
      m_ph.stepAll(xTsec);

      z = m_ball.m_lp.m_z;
      // move the camera near the pins once the ball is far enough
      float camz = -1.9474545F;
      // The jump happens once. pan stays set, so the camera holds at z -1.9474545 for the rest of
      // the roll.
      if (z < -1.9474545F && !pan)
      {
         camera = true;
         pan = true;
      }
      if (camera)
      {
         if (!pan)
            camz = CAMDIST1 +z;
         xCamera.setTranslation(AXM, CAMHEIGHT1, camz);
         camera = false;
      }
      }
      while (animate(true) && z > AZ1);
      // When stopping, leave before scoring.
      if (m_stop)
         return;

      // ----- show score -----
      Xquads sq = m_scoreq;
      m_ball.off();
      // t counts down three seconds of scoreboard. score() runs every frame so the count follows
      // pins still falling, and banners start once t drops below 2.9.
      float t = 3F;
      boolean pause = false, hitSound = false;
      float alpha = 0;
      do
      {
      int pins = score(t < 2.9);

      Xevent e = Xevent.xEventGet();
      if (e != null)
      {
         switch(e.m_key)
         {
         case KEY_UNTOUCH:
            pause = false;
            break;
         case KEY_B:
         case KEY_BACK:
            menuMain(true);
            if (m_reset)
               t = 0;
            break;
         case KEY_TOUCH:
            if (eject(e))
            {
               menuMain(true);
               if (m_reset)
                  t = 0;
               break;
            }
            // A press outside the eject corner pauses the countdown until KEY_UNTOUCH arrives.
            pause = true;
            break;
         case KEY_RESIZE:
            ejectDraw();
            m_prompt.off();
            break;
         }
      }
      // The impact sound plays once, chosen by the fallen count on the first scoring frame.
      if (!hitSound)
      {
         if (pins >= 3)
            playSound("ball_hit_pins");
         else
            playSound("ball_hit_pin_wall");
         hitSound = true;
      }
      // A pause also halts physics and the fade. Unpaused, the overlay fades in over half a
      // second.
      if (!pause)
      {
         alpha += 2F*xTsec;
         if (alpha > 1)
            alpha = 1;
         sq.setAlpha(alpha);
         t -= xTsec;
         m_ph.stepAll(xTsec);
      }
      }
      while (animate(true) && t > 0);
      // At game end the board stays until a key. waitKey does not count down while pressed and
      // otherwise allows Integer.MAX_VALUE ms.
      if (m_gameOver)
         if (!m_reset)
           waitKey(Integer.MAX_VALUE);
      m_scoreq.off();
      m_prompt.off();
      if (m_reset)
        return;
      // Records the finished game in the recent list, then shows that list.
      if (m_gameOver)
      {
         topInsert(m_score0, m_score1, m_op);
         if (!m_reset)
            topScores();
      }
      // Pins tilted below PINUP are taken out so the next throw and aim() see only upright pins; n
      // counts the pins still standing.
      int n = 0;
      for (int i = 0; i < PINN; i++)
      {
         PhOb pin = m_pin[i];
         if (!pin.m_disabled)
         {
            if (pin.m_cap.m_direction.m_y < PINUP)
               pin.off();
            else
               n++;
         }
      }
      m_throw++;
      // i is the start of the current bowler's score row, used for the last-frame bonus check.
      int i = SCOREOFF;
      if (m_robot)
         i += SCOREN;
      // A frame ends when no pins stand, after the second throw, or at game end.
      if (n == 0 || m_throw >= 2 || m_gameOver)
      {
         // the last frame allows a bonus throw after a strike or spare
         if (m_frame == FRAMEN -1 && (m_throw == 1 ||
           m_throw == 2 && m_prefs[i+(FRAMEN -1)*2] + m_prefs[i+(FRAMEN -1)*2+1] >= 10))
         {
            // Last-frame examples: 7 then 3 leaves no pins at m_throw 2 with a sum of 10, so the
            // rack is reset for a third throw. A strike then 3 sums to 13, so the third throw
            // faces the seven pins left. 4 then 5 sums to 9 and ends the frame.
            if (n == 0)
               m_ph.resetAll();
            return;
         }
         m_frame++;
         m_throw = 0;
         m_ph.resetAll();
         // Solo play never hands over. Otherwise the turn toggles, and the frame steps back when
         // the opponent takes over, so both bowl the same frame before it advances.
         if (m_op == -1)
            m_robot = false;
         else if (m_robot = !m_robot)
            m_frame--;
         // A finished game restarts at frame 0 with empty rows.
         if (m_gameOver)
         {
            m_frame = 0;
            scoreInit();
         }
      }
   }

   void debugX()
   {

   }

   /**
    * Finds mesh ob in the loaded world and scales it evenly, optionally dropping its normals; -1
    * returns null.
    */
   Mesh bgfix(int ob, boolean normals, float scale)
   {
      if (ob == -1)
         return null;
      Mesh m = (Mesh) xWorld.find(ob);
      m.setScale(scale, scale, scale);
      if (!normals)
         m.getVertexBuffer().setNormals(null);
      return m;
   }

   /**
    * Plays s once on channel 1 if given, then queues the ambient loop; does nothing while music is
    * off.
    */
   void bmusic(String s)
   {
      if (xMusicOff)
         return;
      if (s != null)
         Xsound.play(1, s, 1);
      Xsound.playNext(1, "ambient_alley_loop", 3);
   }

   void playSound(String s) { Xsound.play(0, s, 1); }

   void buy()
   {
      String s = BUYLINK;
      if (s != null)
        m_sys.xUrlShow(s);
   }

   /**
    * Camera behind the aimed ball at lateral x; landscape screens sit farther back, at z 17.209227
    * instead of 15.685226.
    */
   void cameraAim(float x)
   {
      xCamera.setTranslation(x, CAMHEIGHT, xScreenWidth > xScreenHeight ? 17.209227F : 15.685226F);
   }

   /**
    * Both move the camera from the accumulated m_camx and m_camz, which init seeds with AXM and
    * 15.685226.
    */
   void cameraXmove(float x)
   {
      m_camx += x;
      xCamera.setTranslation(m_camx, CAMHEIGHT, m_camz);
   }

   void cameraZmove(float d)
   {
      m_camz += d;
      xCamera.setTranslation(m_camx, CAMHEIGHT, m_camz);
   }

   /**
    * Splits c so the ambient and diffuse parts add back to c, forcing the alpha byte opaque, and
    * writes both into the material taken from the mesh's first appearance.
    */
   void color(Mesh m, int c)
   {
      Appearance ap = m.getAppearance(0);
      Material ma = ap.getMaterial();
      int r = (c >> 16)&0xff,
        g = (c >> 8)&0xff, b = c&0xff;
      // Example 0xFFC0C0 gives ambient 0x33 0x26 0x26 and diffuse 0xCC 0x9A 0x9A.
      int r0 = r/5,
        g0 = g/5,
        b0 = b/5;
      // ambient gets a fifth of the color, diffuse the rest
      ma.setColor(Material.AMBIENT, 0xff000000 +(r0<<16) +(g0<<8) +b0);
      ma.setColor(Material.DIFFUSE, 0xff000000 +((r -r0)<<16) +((g -g0)<<8) +(b -b0));
      m.setAppearance(0, ap);
   }

   /**
    * Color codes 0 to 3; any other value leaves the material as it is.
    */
   void colorBall(Mesh m, int c)
   {
    switch (c)
    {
    case 0:
      color(m, 0xFFFFFF);
      break;
    case 1:
      color(m, 0xFFC0C0);
      break;
    case 2:
      color(m, 0xC0FFC0);
      break;
    case 3:
      color(m, 0xC0C0FF);
      break;
    }
   }

   /**
    * Labels menu item q with the current color name and tints the ball to match as a preview.
    */
   void colorBallMenu(Xmenu m, Xquads q)
   {
      switch (m_ballColor)
      {
      case 0:
         m.set(q, "Color: black");
         colorBall(m_ballm, 0);
         break;
      case 1:
         m.set(q, "Color: red");
         colorBall(m_ballm, 1);
         break;
      case 2:
         m.set(q, "Color: green");
         colorBall(m_ballm, 2);
         break;
      case 3:
         m.set(q, "Color: blue");
         colorBall(m_ballm, 3);
         break;
      }
   }

   /**
    * True for a press inside the EJECTR-pixel square at the top left, where ejectDraw places the
    * menu icon; null gives false.
    */
   boolean eject(Xevent e)
   {
      if (e == null) return false;
      return e.m_x < EJECTR && e.m_y < EJECTR;
   }

   /**
    * Draws the menu icon MARGIN pixels from the corner, or at -100 when X.m_atv is set; redrawn
    * after each KEY_RESIZE.
    */
   void ejectDraw()
   {
      Xsprites s = m_sprites;
      s.setCurrent(m_eject);
      if (X.m_atv)
        s.seek(0, -100, -100);
      else
        s.seek(0, MARGIN, MARGIN);
      s.show(IMENU);
      s.update();
   }

   /**
    * Shows a centered info box until an event other than KEY_DRAG or KEY_TOUCH. In the lite build,
    * KEY_A or a touch inside the box, tested against a box around the screen center, opens
    * BUYLINK.
    */
   private void about()
   {
      Xsprites sprites = m_sprites;
      Xquads nw = sprites.newSprite(125);
      int w = sprites.stringWidth("Copyright 2022 Example Studio")+48,
        f = sprites.m_fontHeight,
        h = f*5;
      // Lite text needs twice the five-line height.
      if (XLITE)
            h += h;
      sprites.box(w, h);
      sprites.seekXy(0, f);
      sprites.showCenter("Vegas Bowling 1.0.9", w);
      if (XLITE)
      {
         sprites.showCenter("Lite", w);
         sprites.showCenter(" ", w);
         if (BUYLINK == null)
         {
           sprites.showCenter("Buy full version for", w);
           sprites.showCenter("10 frame game, undo", w);
         }
         else
         {
           sprites.showCenter("Press to buy full game", w);
           sprites.showCenter("(10 frames, ad free, undo)", w);
         }
         sprites.showCenter(" ", w);
      }
      sprites.showCenter("Copyright 2022 Example Studio", w);
      sprites.showCenter("support@studio.example", w);
      sprites.update();
      // Unary minus applies before the shift: a 800-pixel screen and h of 100 give -700 >> 1,
      // which is -350.
      int y = -(xScreenHeight -h)>>1;

      // A box wider than the screen is scaled to fit, and y moves by the height the scaling
      // removes.
      if (w > xScreenWidth)
      {
         float a = xScreenWidth/(float) w;
         nw.m_mesh.setScale(a, a, a);
         w = (int) (w *a);
         y += (int) (h -a*h);
      }

      nw.setXyz((xScreenWidth -w)>>1, y, 2);
      xFadeIn(nw.m_mesh);
      do
      {
      Xevent e = Xevent.xEventGet();
      if (e != null)
      {
         if (e.m_key == KEY_TOUCH)
         {
            // a press inside the box buys the full version
            if (XLITE && !eject(e))
            {
               int dx = e.m_x -(xScreenWidth>>1);
               if (dx < 0)
                  dx = -dx;
               int dy = e.m_y -(xScreenHeight>>1);
               if (dy < 0)
                  dy = -dy;
               if (dx < (w>>1) && dy < (h>>1))
                  buy();
            }
         }
         else if (XLITE && e.m_key == KEY_A)
            buy();
         // Any event but KEY_DRAG or KEY_TOUCH closes the box.
         if (e.m_key != KEY_DRAG && e.m_key != KEY_TOUCH)
            break;
      }
      }
      while (xRender());
      xFadeOut(nw.m_mesh);
      sprites.del(nw);
   }

   /**
    * Shows help.txt in a scrolling box until a quit key, a touch on the eject corner or above the
    * box, or a resize. The text is read into one StringBuffer with word-wrap newlines inserted,
    * and scrolling moves the offset start from which the box is redrawn.
    */
   private void help()
   {
      Xsprites sprites = m_sprites;
      Xquads q = sprites.newSprite(1500);
      int f = sprites.m_fontHeight;
      int w = xScreenWidth -80;
      int hmax = xScreenHeight -48;
      if (w > 800)
         w = 800;
      // The box height is a whole number of lines, capped at 1200 pixels.
      int lines = (hmax > 1200 ? 1200 : hmax)/f;
      int h = lines*f;
      sprites.box(w, h);
      int pos = q.getPos();
      int wrap = w -32;
      StringBuffer sb = new StringBuffer();
      int y = f;
      try
      {
         sb.append("help.txt");
         InputStream in = xResOpen(sb);
         sb.setLength(0);
         int x = 16;
         int ch;
         while ((ch = in.read()) != -1)
         {
            // Each byte becomes one char.
            char c = (char) ch;
            sb.append(c);
            if (c == '\n')
            {
               y += f;
               x = 16;
            }
            else if (c != '\r')
            {
               x += sprites.charWidth(c);
               // On overflow, the last space before the cursor becomes a newline, and x restarts
               // at 16 plus the width of the characters moved to the new line.
               if (x >= wrap)
               {
                  // word wrap at the last space
                  y += f;
                  int i = sb.length() -1;
                  x = 16;
                  for (; i >= 0 && sb.charAt(i) != ' '; i--)
                     x += sprites.charWidth(sb.charAt(i));
                  sb.setCharAt(i, '\n');
               }
            }
         }
         in.close();
      }
      catch (IOException e)
      {
      }
      // y/f is the text's line count, so maxTop is the highest top line: 50 lines in a 20-line box
      // give 31.
      int maxTop = y/f -1 -lines +2;
      int yDown = h -32;
      sprites.seekXy(wrap, yDown);
      sprites.show(IDOWN);
      sprites.seekXy(16, f);
      int hText = h -f;
      sprites.show(sb, 0, 16, hText);
      sprites.update();
      int x0 = (xScreenWidth -w)>>1;
      int y0 = (xScreenHeight -h)>>1;
      q.setXyz(x0, -y0, 0);
      int x1 = x0 +w;
      int xBar = x1 -32;
      int y1 = h +y0;
      xFadeIn(q.m_mesh);
      int top = 0, scroll = 0, start = 0;
      boolean quit = false;
      while (xRender() && !quit)
      {
         for (Xevent e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet())
         {
            // Vertical motion outside the scroll-bar column scrolls: events at (0,0) count eight
            // pixels per unit, others one.
            if (e.m_x < xBar)
            {
               if (e.m_x == 0 && e.m_y == 0)
                  scroll -= 8*e.m_dy;
               else
                  scroll += e.m_dy;
            }
            switch (e.m_key)
            {
            case '5':
            case KEY_A:
            case KEY_B:
            case KEY_BACK:
               quit = true;
               break;
            case KEY_TOUCH:
               if (eject(e) || e.m_y < y0)
                  quit = true;
               break;
            case KEY_RESIZE:
               ejectDraw();
               quit = true;
               break;
            }
         }
         // Held up or down keys, or a held touch on the bar's top or bottom 40 pixels, scroll one
         // line per frame.
         Xevent e = Xevent.xEventLast();
         if (e == null)
            continue;
         switch (e.m_key)
         {
         case KEY_UP:
         case '2':
            if (top > 0)
               scroll -= f;
            break;
         case KEY_DOWN:
         case '8':
            if (top < maxTop)
               scroll += f;
            break;
         case KEY_TOUCH:
            // scroll bar arrows
            if (e.m_x >= xBar && e.m_x <= x1 && e.m_y >= y0 && e.m_y <= y1)
            {
               if (e.m_y <= y0 +40)
                  scroll = -f;
               else if (e.m_y >= y1 -40)
                  scroll = f;
            }
            break;
         }
         // A negative scroll walks start back, adding f for each newline passed, until scroll
         // reaches f or start reaches 0. The forward walk then spends f per newline while scroll
         // stays positive, so start comes to rest just after a newline. Leftover pixels carry into
         // the next frame.
         if (scroll != 0)
         {
            if (scroll < 0)
            {
               for (; scroll < f && start > 0; start--)
               {
                  if (sb.charAt(start) == '\n')
                  {
                     scroll += f;
                     top--;
                  }
               }
            }
            while (scroll > 0 && top < maxTop)
            {
               if (sb.charAt(start) == '\n')
               {
                  scroll -= f;
                  top++;
               }
               start++;
            }
            sprites.setCurrent(q);
            sprites.seek(pos, 16, f);
            sprites.show(sb, start, 16, hText);
            if (top > 0)
            {
               sprites.seekXy(wrap, 4);
               sprites.show(IUP);
            }
            if (top < maxTop)
            {
               sprites.seekXy(wrap, yDown);
               sprites.show(IDOWN);
            }
            sprites.update();
         }
      }
      xFadeOut(q.m_mesh);
      sprites.del(q);
   }

   /**
    * Builds the scene once: splash, sprite sheets, pin and alley models, seven lanes whose central
    * one becomes the playing lane, menu icon and prompt sprites, the opponent picture with its
    * reflection, and saved state.
    */
   void init()
   {
      m_ballWeight = 15;
      m_camx = AXM;
      m_camz = 15.685226F;

      xTrans = new Group();

      xBackgroundColor(0);
      xCameraFovZminZmax(CFOV, 1, ZMAX);

      Xsprites xsprites = new Xsprites();
      m_sprites = xsprites;
      title();

      xLighting = false;
      xRanInit();
      xSinInit();
      // An xDpi of 2 or more selects the larger sprite sheet.
      m_big = xDpi >= 2;
      if (!m_big)
     xsprites.open("ap", 1F/512);
      else
     xsprites.open("ap2", 1F/512);
      // -----pinworld
      xLoad("pin9");
      // The pin mesh is read right after pin9 loads. If it is null, mesh 63 from the alley is
      // used; otherwise mesh 63 is removed.
      Mesh pinm = (Mesh) xWorld.getChild(0);
      // -----bgworld
      xLoad("alley11");
      cameraZmove(0);
      xCameraFovZminZmax(CFOV, 1, ZMAX);
      //  -----bg textures
      bgfix(58, false, MSCALEBG);
      Mesh side = bgfix(59, false, MSCALEBG);
      // Mesh 60 is also moved 0.1016, 4 IN, along z.
      bgfix(60, false, MSCALEBG).setTranslation(0, 0, 0.1016F);
      bgfix(61, false, MSCALEBG);
      Mesh lights = bgfix(62, false, MSCALEBG);
      Appearance sideAp = side.getAppearance(0);
      CompositingMode sideCm = new CompositingMode();
      sideCm.setDepthTestEnable(false);
      sideAp.setCompositingMode(sideCm);
    m_ballm = (Mesh) xWorld.find(64);
    mipmap(m_ballm);
    if (!xLighting)
        xLightFix(m_ballm);
    if (pinm == null)
       pinm = (Mesh) xWorld.find(63);
    else
      xWorld.removeChild((Mesh) xWorld.find(63));
      mipmap(pinm);
      if (!xLighting)
       xLightFix(pinm);

      Mesh pinReflect = reflect(pinm);
      Mesh ballReflect = reflect(m_ballm);

      // the middle lanes get reflections and markers
    m_lanes = new Lane[ALLEYN];
    // Lanes are 1.6256 apart around AXM, and those right of lane 4 shift a further 0.0762: lane 1
    // sits at -4.0809, lane 5 at 2.4977. Only lanes 3 to 5 get reflections and sprites.
    for (int l = 1; l <= 7; l++)
    {
      boolean b = l >= 3 && l <= 5;
      float x = (l-4)*1.6256F +AXM;
      if (l > 4)
         x += 0.0762F;
      m_lanes[l] = new Lane(x, pinm, b? pinReflect : null,
      m_ballm, b? ballReflect : null, lights, b? m_sprites: null);
    }

      // Lane 4 becomes the playing lane: App's pin, world, plane and ball fields point at its
      // parts, so ballRoll's physics steps act on it.
      Lane l = m_lanes[4];
      m_pin = l.m_pin;
      m_ph = l;
      m_lane = l.m_lane;
      m_lanex = l.m_lanex;
      m_ball = l.m_ball;
      // The loaded ball mesh leaves the world, and the lane's ball mesh becomes m_ballm.
      xWorld.removeChild(m_ballm);
      m_ballm = l.m_ballm;
      // own appearance and material so the ball color can change
      Appearance ap = (Appearance) m_ballm.getAppearance(0).duplicate();
      ap.setMaterial((Material) ap.getMaterial().duplicate());
      m_ballm.setAppearance(0, ap);

      // These loops run before slot 4 is cleared, so the playing lane's sweep, markers and ball
      // are added and posted too.
      for (int i = 1; i < ALLEYN; i++)
      if ((l = m_lanes[i]) != null)
         xWorld.addChild(l.m_sweep);
      for (int i = 1; i < ALLEYN; i++)
      if ((l = m_lanes[i]) != null)
        if (l.m_markers != null)
         xWorld.addChild(l.m_markers.m_mesh);
      for (int i = 1; i < ALLEYN; i++)
      if ((l = m_lanes[i]) != null)
         l.m_ball.post();
      // Nulled so animate() never picks the playing lane as background.
      m_lanes[4] = null;

      m_eject = xsprites.newSprite(1);
      ejectDraw();
      Xquads xq = xsprites.newSprite(1);
      m_prompt = xq;
      xq.off();
      // pload uses m_ballm and m_ball from the playing lane to restore color, weight and downed
      // pins, so it runs after they are set.
      pload();
      xWorld.addChild(xTrans);

      // opponent picture and its reflection
      Appearance apo = new Appearance();
      CompositingMode cm = new CompositingMode();
      // alpha blending, so the picture can fade
      cm.setBlending(CompositingMode.ALPHA);
      cm.setDepthTestEnable(false);
      cm.setDepthWriteEnable(false);
      apo.setCompositingMode(cm);

      // Both quads share this appearance and texture; opShow swaps the texture's image.
      apo.setTexture(0, m_opt = xLoadTexture(m_opic[0], 1));
      Xquads q = new Xquads(1, apo, null);
      m_opq = q;
      q.square(0, 256, 256, 0);
      q.update(1, 0.003571875F, null);
      q.setXyz(ROBOTX, ROBOTY0, ROBOTZ);
      xWorld.addChild(q.m_mesh);

      q = new Xquads(1, apo, null);
      m_opqr = q;
      // Mirrored copy at ROBOTY1 at quarter alpha, placed under xTrans.
      q.squareInvert(0, 256, 256, 0);
      q.update(1, 0.003571875F, null);
      q.setXyz(ROBOTX, ROBOTY1, ROBOTZ);
      q.setAlpha(.25F);
      xTrans.addChild(q.m_mesh);

      xq = xsprites.newSprite(200); // scores overlay
      m_scoreq = xq;
      xq.off();

      m_sb = new StringBuffer();

      pload();
      // Tilts the camera down by TILT about the x axis.
      xCamera.setOrientation(-TILT, 1, 0, 0);
   }

   /**
    * Starts a game against op, or solo for -1. It returns to frame 0 with the player first and
    * empty rows, and sets m_reset so the running phase ends and menuNewGame re-racks the pins.
    */
   void initGame(int op)
   {
      m_reset = true;
      m_op = op;
      m_frame = 0;
      m_throw = 0;
      m_robot = false;
      scoreInit();
      if (op != -1)
         opShow(op, 0); // -1 solo
      bmusic("gameover_music");
   }

   /**
    * Removes mesh ob from the world when it exists.
    */
   void mdel(int ob)
   {
      Mesh m = (Mesh) xWorld.find(ob);
      if (m != null)
        xWorld.removeChild(m);
   }

   /**
    * Fades menu m out at four alpha units per second, discarding events meanwhile, then deletes
    * it; it stops early if rendering ends.
    */
   void menuFade(Xmenu m)
   {
      float a;
      Xevent e = Xevent.xEventLast();
      // After KEY_RESIZE the menu is deleted without fading.
      if (e == null || e.m_key != KEY_RESIZE)
      for (a = 1;;)
      {
         a -= xTsec*4;
         if (a < 0)
            a = 0;
         m.setAlpha(a);
         Xevent.xEventGet();
         if (!xRender() || a <= 0)
            break;
      }
      m.del();
   }

   /**
    * Shows the pause menu and acts on one choice. undo puts Undo in place of Continue, but only in
    * the full version on the player's turn. New game, undo and exit set m_reset, which callers
    * check to abandon the current throw.
    */
   void menuMain(boolean undo)
   {
      Xsound.stopAll();
      if (XADS)
         m_sys.xAds(true);
      m_reset = false;
      int width = xScreenWidth, height = xScreenHeight;

      if (undo && (XLITE || m_robot))
         undo = false;
      Xmenu menu = new Xmenu(m_sprites, 6, "Continue   ");
      menu.add("New Game");
      if (undo)
         menu.add("Undo");
      else
         menu.add("Continue");
      menu.add("Settings");
      menu.add("Help");
      if (XLITE)
         menu.add("Upgrade", 'A', 7);
      else
         menu.add("About");
      menu.add("Exit");
      menu.select('C');
      menu.update();
      Group z = menu.m_group;
      Xsprites sprites = m_sprites;
      float a = 0;
      boolean quit = false;
      for (;;)
      {
      int c = menu.input();
      // While the menu is less than half faded in, inputs other than KEY_RESIZE are ignored. No
      // input, or an item already chosen, lands here; after a choice the menu fades out and
      // returns.
      if (a < .5F && c != KEY_RESIZE || c == 0)
      {
         // fade in, leave once an item was chosen
         if (a != 1)
         {
            // Fades in at two alpha units per second.
            float f = a +xTsec*2;
            if (f > 1)
               f = 1;
            z.setAlphaFactor(f);
            a = f;
         }
         // Returns only after a choice has set quit, or when rendering stops.
         if (xRender() && !quit)
            continue;
         if (XADS)
            m_sys.xAds(false);
         menuFade(menu);
         bmusic(null);
         return;
      }

      switch (c)
      {
      // About and Help hide the menu first; after they close, quit ends the menu as well.
      case 'A':
         xFadeOut(z);
         sprites.remove(z);
         z.setAlphaFactor(1);
         about();
         break;
      case 'C':
         break;
      // Asks the platform to exit and sets m_reset so the game phases return at once.
      case 'E':
         xExit();
         m_reset = true;
         break;
      case 'H':
         if (XADS)
            m_sys.xAds(false);
         xFadeOut(z);
         sprites.remove(z);
         help();
         break;
      case 'N':
         xFadeOut(z);
         sprites.remove(z);
         menuNewGame();
         if (XADS)
            m_sys.xAds(false);
         return;
      case 'S':
         xFadeOut(z);
         sprites.remove(z);
         menuSettings();
         if (XADS)
            m_sys.xAds(false);
         return;
      // Undo clears the current throw's slot so it can be bowled again. On a first throw the whole
      // rack resets; on a second, the pins psavePins flagged 0 (standing) are stood up again.
      // m_reset makes ballRoll return before m_throw advances.
      case 'U':
         if (!undo)
            continue;
         m_reset = true;
         int i = m_frame*2 +SCOREOFF;
         m_prefs[i +m_throw] = -1;
         if (m_throw == 0)
            m_ph.resetAll();
         else
         {
            // stand the pins of the first throw again
            for (int p = 0; p < PINN; p++)
               if (m_prefs[SCOREPIN+p] == 0)
                  m_pin[p].reset();
         }
         if (XADS)
            m_sys.xAds(false);
         menu.del();
         bmusic(null);
         return;
      case KEY_A:
      case KEY_B:
         break;
      // A touch counts only inside the eject corner, where it closes the menu.
      case KEY_TOUCH:
         if (!eject(Xevent.xEventLast()))
            continue;
         break;
      // With m_gtv set, back exits the app; otherwise it closes the menu.
      case KEY_BACK:
         if (m_gtv)
         {
            xExit();
            continue;
         }
         break;
      case KEY_RESIZE:
         // screen size changed: rebuild the menu
         if (width == xScreenWidth && height == xScreenHeight)
            continue;
         // The new menu lays itself out for the new size; the recursive call returns when it
         // closes.
         ejectDraw();
         menu.del();
         menuMain(undo);
         return;
      default:
         continue;
      }
      quit = true;
      }
   }

   /**
    * Lets the player pick solo or an opponent, previewing each picture as the selection moves, and
    * starts the game through initGame. It then fades picture and menu together over half a second.
    */
   void menuNewGame()
   {
      Xmenu menu = new Xmenu(m_sprites, 5, "Doc $1,000   ");
      menu.add("Solo");
      menu.add("Lisa $100");
      menu.add("Tommy $250");
      menu.add("Beth $500");
      menu.add("Doc $1,000");
      // Preselects the current opponent; an m_op outside -1 to 3 passes 0.
      menu.select(m_op == -1? 'S' : m_op == 0?'L' : m_op == 1? 'T' : m_op == 2? 'B'
      : m_op == 3? 'D' : 0);
      menu.update();
      boolean quit = false;
      int opi = -1;
      while (xRender() && !quit)
      {
        int c = menu.input();
        // Index 0 is Solo and index k previews opponent k-1, the numbering initGame receives.
        if (opi != menu.m_selectIndex)
        {
           opi = menu.m_selectIndex;
           if (opi == 0)
              opOff();
           else
              opShow(opi-1, 0);
        }
         switch (c)
         {
          case 'B':
            initGame(2);
            quit = true;
            break;
          case 'D':
            initGame(3);
            quit = true;
            break;
          case 'L':
            initGame(0);
            quit = true;
            break;
          case 'S':
            initGame(-1);
            quit = true;
            break;
          case 'T':
            initGame(1);
            quit = true;
            break;
          case KEY_B:
          case KEY_BACK:
          case KEY_RESIZE:
            quit = true;
            break;
          case KEY_TOUCH:
            if (eject(Xevent.xEventLast()))
               quit = true;
            break;
         }
      }
      // Fades from 1 at two units per second; m_opAlpha drives both picture and menu.
      m_opAlpha = 1;
      while (m_opAlpha > 0)
      {
         if (xRender())
         {
          opAlpha(m_opAlpha-xTsec*2);
          if (m_opAlpha >= 0)
          menu.setAlpha(m_opAlpha);
          }
         else
            break;
      }
      opOff();
      menu.del();
      // A chosen game re-racks every pin on the playing lane.
      if (m_reset)
      {
         m_ph.resetAll();
         pinSetup();
      }
      bmusic(null);
   }

   /**
    * Toggles sound and music, cycles ball color 0 to 3 and weight 12 to 16, applying each at once,
    * until Continue, back, a resize or the eject corner.
    */
   void menuSettings()
   {
      Xmenu menu = new Xmenu(m_sprites, 5, "Color: black   ");
      if (xSoundOff)
         menu.add("Sound: off");
      else
         menu.add("Sound: on ");
      if (xMusicOff)
         menu.add("Music: off");
      else
         menu.add("Music: on ");
      colorBallMenu(menu, menu.add("Color: blue", 'B', 14));
      menu.add("Weight: "+m_ballWeight);
      menu.add("Continue");
      menu.select('C');
      menu.update();
      boolean quit = false;

      while (xRender() && !quit)
      {
         int c = menu.input();
         switch(c)
          {
          case 'B':
            m_ballColor++;
            if (m_ballColor > 3)
               m_ballColor = 0;
            colorBallMenu(menu, menu.m_selected);
            Xsound.play("click");
            break;
          case 'C':
            quit = true;
            break;
          case 'M':
            xMusicOff = !xMusicOff;
            if (xMusicOff)
               menu.set(menu.m_selected, "Music: off");
            else
               menu.set(menu.m_selected, "Music: on ");
            Xsound.play("click");
            break;
          case 'S':
            // The click plays only when sound is turned on.
            xSoundOff = !xSoundOff;
            if (xSoundOff)
               menu.set(menu.m_selected, "Sound: off");
            else
            {
               menu.set(menu.m_selected, "Sound: on ");
               Xsound.play("click");
            }
            break;
          // Weight wraps from 16 to 12; mass is pounds times LBS, so 15 gives about 6.80 kg.
          case 'W':
            m_ballWeight++;
            if (m_ballWeight > 16)
              m_ballWeight = 12;
            menu.set(menu.m_selected, "Weight: "+m_ballWeight);
            m_ball.sphereMass(m_ballWeight*LBS);
            Xsound.play("click");
            break;
          case KEY_B:
          case KEY_BACK:
          case KEY_RESIZE:
            quit = true;
            break;
          case KEY_TOUCH:
            if (eject(Xevent.xEventLast()))
               quit = true;
            break;
          }
      }
      menuFade(menu);
      bmusic(null);
   }

   /**
    * Returns a duplicate of m after adding it to the world.
    */
   private Mesh meshCopy(Mesh m)
   {
      Mesh mdupe = (Mesh) m.duplicate();
      if (!xLighting)
         m.m_vb = (VertexBuffer) m.m_vb.duplicate();
      xWorld.addChild(mdupe);
      return mdupe;
   }

   /**
    * Puts a duplicate of m where mesh ob was: the copy takes ob's translation and user ID, and the
    * old mesh leaves the world.
    */
   private Mesh meshReplace(Mesh m, int ob)
   {
      Mesh dupe = (Mesh) m.duplicate();
      Mesh m1 = (Mesh) xWorld.find(ob);
      float[] t = new float[3];
      m1.getTranslation(t);
      dupe.setTranslation(t[0], t[1], t[2]);
      xWorld.removeChild(m1);
      dupe.setUserID(ob);
      xWorld.addChild(dupe);
      return dupe;
   }

   /**
    * Sets linear filtering for both level and texel selection on the first texture.
    */
   void mipmap(Mesh m)
   {
      Appearance a;
      a = m.getAppearance(0);
      a.getTexture(0).setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
   }

   /**
    * Stores a, then draws the picture at a clamped to 0..1 and the reflection at a quarter of
    * that, so values above 1 stay fully opaque. Below 1 both slide left by 1 - a: at 0.5, x is
    * ROBOTX - 0.5.
    */
   void opAlpha(float a)
   {
      m_opAlpha = a;
      if (a > 1)
         a = 1;
      else if (a < 0)
         a = 0;
      float a1 = a*.25F;
      m_opq.setAlpha(a);
      m_opqr.setAlpha(a1);
      // slide in from the side while fading
      float x = ROBOTX;
      if (a < 1)
         x -= 1 -a;
      m_opq.setXyz(x, ROBOTY0, ROBOTZ);
      m_opqr.setXyz(x, ROBOTY1, ROBOTZ);
   }

   void opOff()
   {
      m_opq.off();
      m_opqr.off();
   }

   /**
    * Shows the opponent, with a picture chosen from the last throws; solo hides it. The default
    * picture is 4, and 5 is added when xRan() exceeds 0x8000, which picks the second group of five
    * names for that opponent in m_opic.
    */
   void opShow()
   {
      if (m_op == -1)
         opOff();
      else
      {
         // pick the opponent's picture from the player's last results
         int opi = 4;
         // i is the player-row slot for the current throw; the opponent's slots sit SCOREN further
         // on.
         int i = m_frame*2 + SCOREOFF + m_throw;
         if (m_throw == 0)
         {
            // On the robot's first throw, f is the player's total this frame. A strike or spare
            // gives picture 1, and more than 3 gives 0 unless the robot struck in the previous
            // frame. After a strike the second slot holds -1.
            int f = m_prefs[i] + m_prefs[i+1];
            if (f == 10 || m_prefs[i] == 10)
               opi = 1;
            else if (f > 3 && !(m_frame > 0 && m_prefs[i+SCOREN-2] == 10))
               opi = 0;
         }
         else
         {
            // On the opponent's second throw, f is its own first throw this frame. Over 3 and
            // under 9 picks 2 or 3, 3 or fewer picks 1, and 9 or more keeps 4.
            byte f = m_prefs[i+SCOREN-1];
            if (f < 9)
            {
               if (f > 3)
                  opi = xRanRange(2, 3);
               else
                  opi = 1;
            }
         }
         if (xRan() > 0x8000)
            opi += 5;
         opShow(m_op, opi);
      }
   }

   /**
    * Loads picture op*OPICN+opi into the shared texture, keeping the old image if loading fails.
    * Alpha 2 keeps it opaque for the first second of a one-per-second fade.
    */
   void opShow(int op, int opi)
   {
      Image2D image = xLoadImage(m_opic[op*OPICN+opi]);
      if (image != null)
         m_opt.setImage(image);
      opAlpha(2);
      m_opq.on();
      m_opqr.on();
   }

   /**
    * Places a 1-based pin at dx from the lane center and depth z, at its ground offset; pins taken
    * out are left alone.
    */
   private void pin(int pin, float dx, float z)
   {
      PhOb p = m_pin[pin-1];
      if (!p.m_disabled)
         p.moveTo(m_lanex+dx, p.m_groundOffset, z);
   }

   /**
    * Builds one pin as a physics cylinder from the pin constants, with an optional reflection
    * mesh.
    */
   PhOb pinCreate(Mesh m, Mesh mReflect)
   {
      return PhOb.createCylinder(MSCALE, PINMASS, m,
        PINRADIUS, PINRADIUS0, PINRADIUS1, PINHEIGHT, 0.17018F, PINFRICTION, PINBASESQ, mReflect);
   }

   /**
    * Spots the standing pins in a triangle, pin 1 at the front: rows 0.263965 apart in z and pins
    * 0.3048 apart in x within each row.
    */
   private void pinSetup()
   {
      pin(1, 0, -8.698773F);
      pin(3, 0.1524F, -8.962738F);
      pin(2, -0.1524F, -8.962738F);
      pin(6, FT, -9.226703F);
      pin(5, 0, -9.226703F);
      pin(4, -FT, -9.226703F);
      pin(10, 0.4572F, -9.490667F);
      pin(9, 0.1524F, -9.490667F);
      pin(8, -0.1524F, -9.490667F);
      pin(7, -0.4572F, -9.490667F);
   }

   /**
    * True unless the 1-based pin has been taken out.
    */
   boolean pinUp(int pin)
   {
      PhOb p = m_pin[pin-1];
      return !p.m_disabled;
   }

   /**
    * Reads saved state and applies it, returning true; on failure it sets color 3 and empty rows
    * and returns false. In byte 0, flag 1 turns sound off, 2 resumes on the opponent's turn and 4
    * turns music off. Frame, throw and weight fall back when out of range, and mid-frame the pins
    * flagged down are taken out again.
    */
   boolean pload()
   {
      int i = 0;
      if (m_prefs == null)
         m_prefs = new byte[SCOREPN];
      if (xPrefsRead("vegasbowling", m_prefs))
      {
         byte b = m_prefs[0];
         if ((b&1) != 0)
            xSoundOff = true;
         if ((b&2) != 0)
            m_robot = true;
         if ((b&4) != 0)
            xMusicOff = true;
         m_frame = m_prefs[1];
         if (m_frame < 0 || m_frame > 10)
            m_frame = 0;
         m_throw = m_prefs[2];
         if (m_throw < 0 || m_throw > 3)
            m_throw = 0;
         m_op = m_prefs[3];
         m_ballColor = m_prefs[4];
         colorBall(m_ballm, m_ballColor);
         m_ballWeight = m_prefs[5];
         if (m_ballWeight < 12 || m_ballWeight > 16)
            m_ballWeight = 15;
         // Mass is set only for a non-default weight.
         if (m_ballWeight != 15)
            m_ball.sphereMass(m_ballWeight*LBS);
         if (m_throw != 0)
         {
            for (; i < PINN; i++)
               if (m_prefs[SCOREPIN+i] != 0)
                  m_pin[i].off();
         }
         return true;
      }
      m_ballColor = 3;
      scoreInit();
      return false;
   }

   /**
    * Shows sprite i in m_prompt, centered across the screen and in the space below y, scaled down
    * when wider than the screen. Example: screen height 800, y 200 and sprite height 100 put its
    * top at 450.
    */
   void prompt(int i, int y)
   {
      Xsprites s = m_sprites;
      s.setCurrent(m_prompt);
      m_prompt.on();
      int w = s.getWidth(i), y1 = y + ((xScreenHeight -y -s.getHeight(i))>>1);
      float a;
      if (w > xScreenWidth)
      {
         a = xScreenWidth/(float) w;
         s.seek(0, 0, y1);
      }
      else
      {
         a = 1;
         s.seek(0, (xScreenWidth -w)>>1, y1);
      }
      m_prompt.m_mesh.setScale(a, a, a);
      s.show(i);
      s.update();
   }

   /**
    * On a second throw, flags each pin 1 if taken out and 0 if standing; on a first throw the
    * previous flags stay. pload and Undo read these flags.
    */
   void psavePins()
   {
      if (m_throw != 0)
      for (int i = 0; i < PINN; i++)
      {
        if (m_pin[i].m_disabled)
          m_prefs[SCOREPIN+i] = 1;
        else
        m_prefs[SCOREPIN+i] = 0;
      }
   }

   /**
    * Reads a 16-bit little-endian value with the low byte unsigned and the high byte signed: 300,
    * stored as 44 and 1, reads as 44 + 256.
    */
   int pwget(int i)
   {
      return (m_prefs[i]&0xff) +
          (m_prefs[i+1] << 8);
   }

   /**
    * Stores the low 16 bits of v little-endian; values from -32768 to 32767 read back unchanged
    * through pwget.
    */
   void pwput(int i, int v)
   {
      m_prefs[i] = (byte) v;
      m_prefs[i+1] = (byte) (v >> 8);
   }

   /**
    * Draws a ws by hs white rectangle at x, y inside the box margin.
    */
   void drawRule(int x, int y, int ws, int hs)
   {
      m_sprites.seekXy(x+MARGIN, y+MARGIN);
      m_sprites.show(IWHITE, ws, hs);
   }

   /**
    * Builds a mirrored copy of m for a floor reflection. It gets a duplicated vertex buffer
    * without normals or colors, a duplicated appearance passed through Xquads.apAlpha with a new
    * polygon mode, the shared index buffer, and scale times MSCALE with y negated, drawn at alpha
    * factor 0.25.
    */
   Mesh reflect(Mesh m)
   {
      VertexBuffer vb = (VertexBuffer) m.getVertexBuffer().duplicate();
      vb.setNormals(null);
      vb.setColors(null);
      Appearance a = (Appearance) m.getAppearance(0).duplicate();
      Xquads.apAlpha(a);
      PolygonMode mode = new PolygonMode();
      mode.setWinding(169);
      a.setPolygonMode(mode);
      float[] scale = new float[3];
      m.getScale(scale);
      Mesh m0 = new Mesh(vb, m.getIndexBuffer(0), a);
      // mirrored upside down under the floor
      m0.setScale(scale[0]*MSCALE, -scale[1]*MSCALE, scale[2]*MSCALE);
      m0.setAlphaFactor(.25F);
      return m0;
   }

   // draws a rule and slants its last quad to mark a strike or spare
   void drawScoreMark(int x, int y, int ws, int hs, int x1)
   {
      m_sprites.seekXy(x+MARGIN, y+MARGIN);
      m_sprites.show(IWHITE, ws, hs);
      Xquads xq = m_scoreq;
      // With three floats per vertex, this offset and the one six floats later are x coordinates
      // of two vertices of the rule just drawn. Shifting both by x1 = cell slants it across the
      // cell, so a strike's two opposite slants cross as an X and a spare's single slant forms a
      // slash.
      int arrayIndex = (xq.m_vi-3)*3;

         xq.m_vertex[arrayIndex] += x1;
         xq.m_vertex[arrayIndex+6] += x1;
   }

   /**
    * Sets up, then opens the menu first when XADS is on or starts the music otherwise. It
    * alternates aiming and rolling until m_stop, skipping the roll after a reset so aiming
    * restarts, and saves state on the way out.
    */
   @Override
   public void run()
   {
      init();
      xWait(1000);
      if (XADS)
      {
      opOff();
      cameraAim(AXM);
      menuMain(false);
      }
      else
      bmusic(null);

      while (!m_stop)
      {
         ballAim();
         if (!m_reset)
            if (!m_stop)
               ballRoll();
      }
      xPrefsSave();
      Xsound.stopAll();
      m_sys.xExited();
   }

   /**
    * Both overloads reuse m_sb, so a returned buffer is overwritten by the next call.
    */
   private StringBuffer sbGet(String s)
   {
      m_sb.setLength(0);
      m_sb.append(s);
      return m_sb;
   }

   private StringBuffer sbGet(int i)
   {
      m_sb.setLength(0);
      m_sb.append(i);
      return m_sb;
   }

   /**
    * Records the fallen count for the current throw and redraws the whole scoreboard from m_prefs,
    * updating m_score0, m_score1 and m_gameOver. With prompt it also shows the game-end, strike or
    * spare banner. Returns the count.
    */
   int score(boolean prompt)
   {
      int cols = XLITE? 3 : 10;
      byte n = 0;
      // Counts tilted pins that are still enabled; pins taken out after the first throw are
      // excluded, so n covers only this throw.
      for (int i = 0; i < PINN; i++)
      {
         PhOb p = m_pin[i];
         if (!p.m_disabled && p.m_cap.m_direction.m_y < PINUP)
            n++;
      }
      Xsprites s = m_sprites;
      Xquads x = m_scoreq;
      s.setCurrent(x);
      x.on();
      s.seek(0, 0, 0);
      StringBuffer sb = m_sb;
      sb.setLength(0);

      // Cells fit SCOREN per row in the width, less 80 pixels above 480, capped at 36. For 10
      // frames, 720 pixels give cell 30, frames 60 wide, a box 630 wide and rows 75 high.
      int w0 = xScreenWidth,
       wAvail = w0 > 480? w0 - 80 : w0,
       cell = wAvail/SCOREN;
      if (cell > 36)
         cell = 36;
      int w2 = cell*2,
      wBox = w2*cols + cell;
      boolean two = m_op != -1;
      int hRow = w2 + (cell>>1),
      hBox = two? hRow*2 : hRow;
      // t is the 1-based throw number in the game and i its slot in the current bowler's row;
      // writing on every call lets the count follow pins that settle late.
      int t = m_frame*2 + m_throw +1;
      int i = t + SCOREOFF -1;
      if (m_robot)
        i += SCOREN;
      m_prefs[i] = n;
      int f = s.m_fontHeight;
      int w = wBox + MARGIN*2;
      int h = hBox + MARGIN*2;
      s.box(w, h);
      // grid
      drawRule(0, 0, wBox+1, 1);
      drawRule(0, cell, wBox+1, 1);
      drawRule(0, hRow, wBox+1, 1);
      if (two)
      {
         drawRule(0, hRow+cell, wBox+1, 1);
         drawRule(0, hRow*2, wBox+1, 1);
      }
      // Frame dividers, a half-height divider between each frame's two throw cells, and one before
      // the bonus cell.
      for (int j = 0; j < cols; j++)
         drawRule(j*w2, 0, 1, hBox+1);
      drawRule(wBox, 0, 1, hBox+1);
      for (int j = 0; j < cols; j++)
      {
         int xj = j*w2 + cell;
         drawRule(xj, 0, 1, cell);
         if (two)
            drawRule(xj, hRow, 1, cell);
      }
      int xLast = wBox - cell;
      drawRule(xLast, 0, 1, cell);
      if (two)
         drawRule(xLast, hRow, 1, cell);

      // pins of each throw
      int dy = (cell - f)>>1;
      int yText = (dy < 0? dy>>1 : dy) + 2;
      int off = SCOREOFF;
      for (int y = 0; y < hBox; y += hRow)
      {
         int j = 0, x1 = 0;
         while (j < SCOREN)
         {
            int k = off + j;
            int v = m_prefs[k];
            if (v == -1)
               break;
            if (v < 10)
            {
               if ((j&1) != 0 && m_prefs[k-1] + v == 10)
                  drawScoreMark(x1+cell, y, 2, cell, -cell);
               else
               {
                  char c = (char) (v + '0');
                  s.seekXy(x1 + MARGIN + ((cell - s.charWidth(c))>>1), y + MARGIN + yText);
                  s.showChar(c);
               }
            }
            else
            {
               drawScoreMark(x1, y, 2, cell, cell);
               int x2 = x1 + cell;
               drawScoreMark(x2, y, 2, cell, -cell);
               // a strike before the last frame skips the second throw
               if ((j&1) == 0 && j < (FRAMEN-1)*2)
               {
                  j++;
                  x1 = x2;
               }
            }
            x1 += cell;
            j++;
         }
         off += SCOREN;
      }

      // running totals
      int off2 = SCOREOFF;
      int v = 0;
      for (int y = cell + MARGIN + (((hRow - cell - f)>>1) + 2); y < hBox; y += hRow)
      {
         int total = 0;
         int j = 0;
         while (j < SCOREN-1)
         {
            int k = off2 + j;
            v = m_prefs[k];
            if (v == -1)
               break;
            if (v == 10)
            {
               // strike: add the next two throws
               int n1 = j+2;
               // In the last frame no slot is skipped after a strike, so the bonus reads the next
               // slots in order.
               if (j == (FRAMEN-1)*2)
                  n1 = j+1;
               byte b1 = m_prefs[off2 + n1];
               if (b1 != -1)
               {
                  v += b1;
                  if (b1 >= 10)
                  {
                     if (n1 < (FRAMEN-1)*2)
                        n1 += 2;
                     else
                        n1++;
                  }
                  else
                     n1++;
                  byte b = m_prefs[n1 + off2];
                  if (b != -1)
                     v += b;
               }
            }
            else
            {
               byte b1 = m_prefs[k+1];
               if (b1 != -1)
               {
                  v += b1;
                  // spare: add the next throw
                  if (v == 10)
                  {
                     byte b = m_prefs[k+2];
                     if (b != -1)
                        v += b;
                  }
               }
            }
            total += v;
            sb.setLength(0);
            sb.append(total);
            s.seekXy(j*cell + MARGIN + ((w2 - s.stringWidth(sb))>>1), y);
            s.show(sb, 0);
            j += 2;
         }
         // The first row's total is the player's, the second the opponent's.
         if (off2 < SCOREN + SCOREOFF)
         {
            off2 += SCOREN;
            m_score0 = total;
         }
         else
            m_score1 = total;
      }
      // Only the last bowler to play a frame can end the game: on the bonus throw, or on the
      // second last-frame throw when that frame's v stays under 10. For example, 4 and 5 end it,
      // while 7 and 3 do not.
      if (!two || m_robot)
         m_gameOver = t == SCOREN || t == SCOREN-1 && v < 10;
      else
         m_gameOver = false;
      s.update();
      x.setXyz((xScreenWidth -w)>>1, -40, 2);
      if (!prompt)
         return n;
      int yp = 40 + h;
      // With an opponent, a tie counts as won.
      if (m_gameOver)
      {
         if (two && m_score0 >= m_score1)
            prompt(WON, yp);
         else
            prompt(OVER, yp);
         bmusic("title_music");
      }
      else if (!m_award)
      {
         // A strike or spare banner shows once per throw; ballAim clears m_award.
         if (n == 10)
         {
            m_award = true;
            prompt(STRIKE, yp);
            if (!m_robot)
               Xsound.play("shot_strike");
         }
         else if (m_throw == 1 && n + m_prefs[i-1] == 10)
         {
            m_award = true;
            prompt(SPARE, yp);
            if (!m_robot)
               Xsound.play("shot_strike");
         }
      }
      return n;
   }

   /**
    * Marks both rows empty with -1 and zeroes the totals.
    */
   void scoreInit()
   {
      m_score0 =
        m_score1 = 0;
      for (int i = SCOREOFF; i < SCOREOFF+SCOREN*2; i++)
         m_prefs[i] = -1;
   }

   /**
    * Adds one spin kick of k: 12 IN per second sideways and 30k about z. It is ignored for the
    * opponent, once the ball is past AZ0, or once z spin is set, so a throw gets at most one kick.
    */
   void spin(float k)
   {
      float a = m_ball.m_lp.m_z;
      if (a < AZ0)
         return;
      if (m_robot)
         return;
      Xvector v = m_ball.m_av;
      if (v.m_z != 0) return;
      v = m_ball.m_lv;
      v.m_x += 12*k*IN;
      v = m_ball.m_av;
      v.m_z += k*30;
   }

   /**
    * Shows the title texture centered for a few frames during loading, sized to three quarters of
    * the shorter screen side over 512: an 800-pixel side scales by 1.171875.
    */
   private void title()
   {
    xRender();
      Texture2D t = xLoadTexture("title", 1);
      Appearance a = new Appearance();
      a.setTexture(0, t);
      Xquads x = new Xquads(1, a, null);
      x.square(0, 256, 256, 0);
      int w = xScreenWidth;
      if (w > xScreenHeight)
         w = xScreenHeight;
      w -= (w >> 2);
      float w0 = ((float) w/512);
      x.m_mesh.setScale(w0, w0, w0);
      x.update(1, 1, null);
      m_sprites.m_group.addChild(x.m_mesh);
      x.setXyz(xScreenWidth>>1, xScreenHeight>>1, 0);
      xRender();
      for (int i = 0; i < 5; i++)
        xRender();
      m_sprites.del(x);
   }

   /**
    * Appends a result to the recent list; each entry holds the player's and opponent's scores as
    * 16-bit pairs, then op. An entry with both scores zero counts as empty, so 0-0 games are
    * skipped. When all SCORETOPN entries are used, the list shifts one entry forward, dropping the
    * first, and the new entry goes last.
    */
   void topInsert(int s0, int s1, int op)
   {
      if (s0 == 0 && s1 == 0)
         return;

      int n = SCORETOPOFF,
        k = 0;
      for (;k < SCORETOPN && (pwget(n) != 0 || pwget(n+2) != 0); n += SCORETN)
        k++;
      if (k == SCORETOPN)
      {
         // full: drop the oldest
         n -= SCORETN;
         for (k = SCORETOPOFF; k < n; k++)
            m_prefs[k] = m_prefs[k+SCORETN];
      }

      pwput(n, s0);
      pwput(n+2, s1);
      m_prefs[n+4] = (byte) op;
   }

   /**
    * Shows the recent list until a key: player score, opponent score, and the stake won or lost by
    * opponent, with dashes for solo and empty entries. Lite builds follow it with the about box.
    */
   void topScores()
   {
      if (XADS)
      m_sys.xAds(true);
      int n = SCORETOPOFF;

      Xquads x = m_sprites.newSprite(120);
      int w = 300 > xScreenWidth? xScreenWidth : 300,
        f = m_sprites.m_fontHeight,
        h = f*11, y, z, r,
        w1 = w/4;
      byte op;
      m_sprites.box(w, h);
      m_sprites.seekXy(0, f);
      m_sprites.showCenter("Recent Scores", w);
      y = f*3;
      for (int i = 0; i < SCORETOPN; i++)
      {
         m_sprites.seekXy(0, y);
         z = pwget(n);
         r = pwget(n+2);
         op = m_prefs[n+4];
         n += SCORETN;
         StringBuffer sb;
         if (z == 0 && r == 0)
         {
            sb = sbGet("- ");
            op = -1;
         }
         else
            sb = sbGet(z);
         m_sprites.showRj(sb, w1);
         if (op >= 0)
         {
            sb = sbGet(r);
            m_sprites.showRj(sb, w1<<1);
            sb.setLength(0);
            // A tie counts as won.
            if (z < r)
               sb.append("-$");
            else
               sb.append("+$");
            switch (op)
            {
            case 0:
               sb.append("100");
               break;
            case 1:
               sb.append("250");
               break;
            case 2:
               sb.append("500");
               break;
            case 3:
               sb.append("1,000");
               break;
            }
            m_sprites.showRj(sb, w-MARGIN);
         }
         else
         {
            sb = sbGet("- ");
            m_sprites.showRj(sb, w1<<1);
            m_sprites.showRj(sb, w-MARGIN);
         }
         y += f;
      }
      m_sprites.update();
      y = -(xScreenHeight-h)>>1;
      if (w > xScreenWidth)
      {
         float w0 = xScreenWidth/(float) w;
         x.m_mesh.setScale(w0, w0, w0);
         w = (int) (w *w0);
         y += (int) (h -w0*h);
      }

      x.setXyz((xScreenWidth-w)>>1, y, 2);
      xFadeIn(x.m_mesh);
      waitKey(0);
      xFadeOut(x.m_mesh);
      m_sprites.del(x);
      if (XLITE)
        about();
      if (XADS)
        m_sys.xAds(false);
   }

   /**
    * Waits up to t ms (0 means 1000000) and returns the key code. The arrow keys and KEY_DRAG are
    * ignored, and KEY_UNTOUCH counts only after a KEY_TOUCH in the same wait. Returns 0 on a size
    * change or when rendering or waiting stops.
    */
   private char waitKey(int t)
   {
      boolean pressed = false;
      if (t == 0)
         t = 1000000;
      char c = 0;
      while (t > 0 && c == 0 && !m_sizeChanged && xRender() && xWait(100))
      {
        // Each pass drains every queued event; the last one of interest sets c.
        for (Xevent e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet())
        switch (e.m_key)
        {
      case KEY_LEFT:
      case KEY_RIGHT:
      case KEY_UP:
      case KEY_DOWN:
      case KEY_DRAG:
        break;
      case KEY_TOUCH:
        pressed = true;
        break;
      case KEY_RESIZE:
        ejectDraw();
        c = KEY_RESIZE;
        break;
      case KEY_UNTOUCH:
        if (pressed)
           c = KEY_UNTOUCH;
        break;
      default:
        c = (char) e.m_key;
      }
      // no timeout while pressed
      if (!pressed)
        t -= xTms;
      }
      xWait(0);
      return c;
   }

   /**
    * Packs the flags into byte 0, with 8 marking the full version, stores frame, throw, opponent,
    * color and weight, refreshes the pin flags and writes the array under the key pload reads.
    */
   @Override
   public void xPrefsSave()
   {
      if (m_prefs == null)
         m_prefs = new byte[SCOREPN];
      m_prefs[0] = (byte) ((XLITE? 0 : 8) | (xMusicOff? 4 : 0)
          | (m_robot? 2 : 0) | (xSoundOff? 1 : 0));
      m_prefs[1] = (byte) m_frame;
      m_prefs[2] = (byte) m_throw;
      m_prefs[3] = (byte) m_op;
      m_prefs[4] = (byte) m_ballColor;
      m_prefs[5] = (byte) m_ballWeight;
      psavePins();
      xPrefsWrite("vegasbowling", m_prefs);
   }
}
