/*
 * Adapts a game object to Android: a SurfaceView that owns an EGL and OpenGL ES 1.x context and
 * draws meshes with it, turns key, touch and trackball input into Xevent entries, and serves
 * audio, private files, images and raw resources through Android APIs. GL setup is lazy. Surface
 * callbacks and the EGL error check only clear the flags m_glInit and m_glInitSurface, and
 * xRenderBegin rebuilds whatever they mark as stale. Each rebuild of the context bumps m_glGen.
 * Buffers and textures store the generation they were uploaded under, so stale names are generated
 * again. A frame must run xRenderBegin, then camera, clear and mesh calls, then xRenderEnd.
 * m_paint gates the draw calls, and surfaceDestroyed waits on it.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;

import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

import static x.X.KEY_A;
import static x.X.KEY_B;
import static x.X.KEY_BACK;
import static x.X.KEY_DOWN;
import static x.X.KEY_DRAG;
import static x.X.KEY_LEFT;
import static x.X.KEY_RIGHT;
import static x.X.KEY_TOUCH;
import static x.X.KEY_UNTOUCH;
import static x.X.KEY_UP;

/** View for Xmidlet, implements Xsys */
public class AppView extends SurfaceView implements Xsys, SurfaceHolder.Callback, 
    android.media.MediaPlayer.OnCompletionListener,
    android.media.MediaPlayer.OnErrorListener
{
    static final float[] m_lightDir = {0.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Number of EGL configs requested from eglChooseConfig; glStart uses only the first one
     * returned.
     */
    private static final int NCONFIGS = 1;
    static final boolean FLOAT_NORMALS = false;
    
    /**
     * When true, glStart asks for a depth buffer of at least 16 bits; otherwise it asks for 0.
     */
    static final boolean DEPTH = true;
    static final boolean SPOOL = false;
    static final int DRAGMIN = 0;
    /**
     * Usage hint passed to every glBufferData call in this class.
     */
    static final int USAGE = android.opengl.GLES11.GL_STATIC_DRAW;
    Activity m_activity;
    public AdView m_adView;
    public AdRequest m_adRequest; 
    public boolean m_ads;
    SoundPool m_audioPool;
    /**
     * Multiplier from view pixels to canvas coordinates, set in surfaceChanged and never above 1;
     * onTouchEvent applies it to every touch position.
     */
    float m_scale;
    Xmidlet m_midlet;
    GL10 m_gl;
    float[] m_light = new float[4];
    int m_width;
    int m_height;
    /**
     * Together with m_lastAp, identifies the last mesh drawn with full state setup. xRenderMesh
     * takes its short path when both match, and xRenderBegin clears this at the start of each
     * frame.
     */
    VertexBuffer m_lastVb;
    Appearance m_lastAp;
    boolean m_focus;
    /**
     * True from a successful xRenderBegin until xRenderEnd. The camera, clear and mesh calls
     * return at once while it is false, and surfaceDestroyed polls it.
     */
    boolean m_paint;
    /**
     * While true, xRenderBegin returns without starting a frame.
     */
    boolean m_pause;
    /**
     * False means xRenderBegin must tear down and recreate the whole EGL display and context. It
     * is cleared by the surface callbacks, by glFinish, and by glErrCheck on a lost surface or
     * context.
     */
    boolean m_glInit;
    /**
     * Context generation, incremented by each glStart, so it is at least 1 once rendering has
     * begun. A VertexArray, IndexBuffer or Texture2D whose m_init differs from it gets a fresh GL
     * name. For example, after a second glStart (generation 2), an array uploaded under generation
     * 1 is generated and uploaded again.
     */
    int m_glGen;
    /**
     * False means the next xRenderBegin must create the window surface and reset fixed GL state.
     * It is cleared by glStart and surfaceChanged.
     */
    boolean m_glInitSurface;
    /**
     * Fallback modes used by xRenderMesh when the Appearance has no CompositingMode or
     * PolygonMode.
     */
    CompositingMode m_cmDefault;
    PolygonMode m_pmDefault;
    /**
     * Scratch transform whose matrix receives each model transform before it is transposed and
     * loaded into GL.
     */
    Transform m_t;
    boolean m_tiltFailed;
    EGL10 mEgl;
    EGLDisplay mEglDisplay;
    EGLContext mEglContext;
    EGLConfig mEglConfig;
    EGLSurface mEglSurface;
    boolean m_dragged;
    float m_trackx;
	float m_tracky;
	/**
	 * Last touch position, kept so that ACTION_MOVE can report the delta since the previous event.
	 */
	int m_dragx;
	int m_dragy;
    
    /**
     * Builds a ready view. The context must be an Activity, or the cast throws ClassCastException.
     */
    public AppView(Context context, Xmidlet game)
    {
    	super(context);
    	m_activity = (Activity) context;
    	init(game);
    }

    /**
     * Layout constructor. It does not call init, so until init runs no surface callback is
     * registered and m_midlet is null.
     */
    public AppView(Context context, AttributeSet as)
    {
    	super(context, as);
    	m_activity = (Activity) context;
    }
    
    /**
     * Acts only when the ads flag is on, the requested state differs from m_ads and a banner
     * exists. m_ads changes at once on the calling thread. The visibility change is posted to the
     * UI thread, where Android requires view changes, and reads m_ads when it runs, so it applies
     * the latest value.
     */
    public void xAds(final boolean visible)
    {
    	if (x.X.XADS && m_ads != visible && m_adView != null)
    	{
    		m_ads = visible;
    		m_activity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					m_adView.setVisibility(m_ads ? View.VISIBLE : View.INVISIBLE);
				}
			});
    	}
    }
    
    /**
     * Binds the game, stores this view in the static m_sys field, and registers this view for
     * surface callbacks, which drive all later GL state. It must run before the surface appears.
     */
    public void init(Xmidlet game)
    {
    	m_midlet = game;
    	x.X.m_sys = this;
    	
        x.Xevent.init();
    	
    	setFocusable(true);
    	SurfaceHolder holder = getHolder();
    	holder.addCallback(this);
    	holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    	m_cmDefault = new CompositingMode();
    	m_pmDefault = new PolygonMode();
    	m_t = new Transform();
    }
    
	/**
	 * Releases EGL objects in reverse order of creation: unbind the surface, destroy it, destroy
	 * the context, terminate the display. Each step is skipped when its object is null, so calling
	 * it repeatedly, or before glStart, does nothing further. m_glInitSurface is left alone
	 * because glStart resets it.
	 */
	void glFinish()
	{
		if (mEglSurface != null)
		{
			// The surface is released from being current before it is destroyed.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, 
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
	
		if (mEglContext != null)
		{
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
	
		if (mEglDisplay != null)
		{
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
		
		m_glInit = false;
	}
	
	/**
	 * Reads the EGL error left by the last call (eglSwapBuffers in xRenderEnd). A lost surface or
	 * context only clears m_glInit, which makes the next xRenderBegin rebuild everything. Other
	 * codes are ignored.
	 */
	private void glErrCheck()
	{
		int error = mEgl.eglGetError();
		switch (error)
		{
		case EGL10.EGL_SUCCESS:
			break;
		case EGL10.EGL_BAD_CURRENT_SURFACE:
		case EGL11.EGL_CONTEXT_LOST:
		case EGL10.EGL_BAD_SURFACE:
			// Handled in xRenderBegin
			m_glInit = false;
			break;
		default:
			break;
		}
	}
    
    /**
     * Deletes the single GL buffer name held in a one-element array and zeroes it. A null array or
     * a 0 entry means nothing is allocated.
     */
    private void glFreeBuffer(int[] impl)
	{
    	if (impl != null && impl[0] != 0)
    	{
			GL11 gl = (GL11) m_gl;
			gl.glDeleteBuffers(1, impl, 0);
			impl[0] = 0;
		}
	}
    
    private void glFreeVa(VertexArray va)
    {
    	// A name from an older context is not this context's to delete.
    	if (va != null && va.m_init == m_glGen)
    	{
        	glFreeBuffer((int[]) va.m_impl);
    		// Zeroing m_init makes it differ from every generation, which is at least 1, so the
    		// next glVa call generates a new name.
    		va.m_init = 0;
    	}
    }
   
    /**
     * Returns the GL name of the index buffer, uploading lazily. A null buffer yields 0, which
     * unbinds. A generation mismatch generates a new name and uploads. m_update alone re-uploads
     * into the existing name. Otherwise the stored name is returned untouched.
     */
    private int glIb(IndexBuffer ib)
    {
        if (ib == null) return 0;
        
        int[] impl = (int[]) ib.m_impl;
        
        boolean gen = ib.m_init != m_glGen;
        
        if (gen || ib.m_update)
        {
            if (impl == null)
            {
                ib.m_impl = impl = new int[1];
            }
            
            GL11 gl = (GL11) m_gl;
    
    		if (gen)
    		{
            	gl.glGenBuffers(1, impl, 0);
    		}
    		
    		gl.glBindBuffer(android.opengl.GLES11.GL_ELEMENT_ARRAY_BUFFER, impl[0]);
            // The size is in bytes and indices are 16-bit, so only the first m_n shorts are sent;
            // for example, m_n = 36 uploads 72 bytes.
            gl.glBufferData(android.opengl.GLES11.GL_ELEMENT_ARRAY_BUFFER, 2 * ib.m_n, ShortBuffer.wrap(ib.m_short), USAGE);
            
            ib.m_init = m_glGen;
            ib.m_update = false;
		}
        
        return impl[0];
    }
    
	/**
	 * Requires glStart to have made a context and m_surfaceHolder to be set, which xRenderBegin
	 * checks. It binds a new window surface and sets state that every draw relies on.
	 */
	void glInitSurface()
	{
		if (mEglSurface != null)
		{
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
	    // Any earlier surface was destroyed above, so the window never has two EGL surfaces at
	    // once.
	    mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, m_surfaceHolder, null);
	    
	    mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
	
	    m_gl = (GL10) mEglContext.getGL();
	    // m_width stays 0 until surfaceChanged, and in that case the viewport is left at its
	    // default.
	    if (m_width != 0)
	    {
	        m_gl.glViewport(0, 0, m_width, m_height);
	    }
	    
	    m_gl.glDisable(GL10.GL_DITHER);
	    m_gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        m_gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
	    // The vertex array state is enabled once per surface here; xRenderMesh disables the
	    // texture, normal and color arrays as needed but never this one.
	    m_gl.glEnableClientState(android.opengl.GLES10.GL_VERTEX_ARRAY);
	    m_gl.glDisable(GL10.GL_LIGHTING);
	}
	
    void glStart()
    {
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        
        // We can now initialize EGL for that display
        int[] version = new int[2];
        mEgl.eglInitialize(mEglDisplay, version);
        EGLConfig[] configs = new EGLConfig[NCONFIGS];
        int[] num_config = new int[1];
        
        int[] configSpec = { 
        	EGL10.EGL_DEPTH_SIZE, DEPTH ? 16 : 0,
        	EGL10.EGL_NONE };
        // Only configs with a depth size of at least the requested bits qualify, and configs[0] is
        // whichever EGL ranks first.
        mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, NCONFIGS, num_config);
        mEglConfig = configs[0];
        
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
        
        // A new context owns none of the earlier GL names. Bumping the generation invalidates
        // every stored m_init, and clearing the surface flag makes glInitSurface bind the new
        // context.
        m_glInitSurface = false;
        m_glGen++;
    }
   
    /**
     * Uploads a vertex array from whichever storage it has, checked in this order: float buffer,
     * short buffer, byte array. The byte size is element size times count; for example, 30 floats
     * upload 120 bytes, and 30 shorts upload 60 bytes. It returns the GL name, or 0 for null, with
     * the same generation and update rules as glIb.
     */
    private int glVa(VertexArray va)
    {
        if (va == null) return 0;
        
        int[] impl = (int[]) va.m_impl;
        
        boolean gen = va.m_init != m_glGen;
        
        if (gen || va.m_update)
        {
            if (impl == null)
            {
                va.m_impl = impl = new int[1];
            }
            
            GL11 gl = (GL11) m_gl;
    
            if (gen)
        	{ 
            	gl.glGenBuffers(1, impl, 0);
            }
            
            gl.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, impl[0]);
            if (va.m_float != null)
            {
                // Rewind before upload
            	va.m_float.position(0);
            	// The size comes from limit, not capacity, so only the filled part is uploaded.
            	gl.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, 4 * va.m_float.limit(), 
            			va.m_float, USAGE);
            }
            else if (va.m_sb != null)
            {
            	gl.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, 2 * va.m_sb.limit(), 
            			va.m_sb, USAGE);
            }
            else
            {
            	gl.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, va.m_byte.length, 
            			ByteBuffer.wrap(va.m_byte), USAGE);
            }
            
            va.m_init = m_glGen;
            va.m_update = false;
        }
        
        return impl[0];
    }
    
    /**
     * Like glVa, but it converts signed byte or short data to floats before upload, mapping the
     * type's maximum to scale. With scale 2, byte 127 becomes 2.0 and byte -64 becomes about
     * -1.008; short 32767 becomes exactly scale.
     */
    private int glVaFloat(VertexArray va, float scale)
    {
        if (va == null) return 0;
        
        int[] impl = (int[]) va.m_impl;
        
        boolean gen = va.m_init != m_glGen;
        
        if (gen || va.m_update)
        {
            if (impl == null)
            {
                va.m_impl = impl = new int[1];
            }
            
            GL11 gl = (GL11) m_gl;
    
            if (gen)
            {
            	gl.glGenBuffers(1, impl, 0);
            }
            
            gl.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, impl[0]);
            
            // Byte data takes priority; otherwise m_short must be present, or the loop throws
            // NullPointerException.
            if (va.m_byte != null)
            {
                byte[] bytes = va.m_byte;
                int length = bytes.length;
                float[] floats = new float[length];
                float mul = scale / 127.0f;
                for (int i = 0; i < length; i++)
                {
                	floats[i] = bytes[i] * mul; 
                }
                gl.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, 4 * length, 
                		FloatBuffer.wrap(floats), USAGE);
            }
            else
            {
                short[] shorts = va.m_short;
                int length = shorts.length;
                float[] floats = new float[length];
                float mul = scale / 32767.0f;
                for (int i = 0; i < length; i++)
                {
                	floats[i] = shorts[i] * mul; 
                }
                gl.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, 4 * length, 
                		FloatBuffer.wrap(floats), USAGE);
            }
            
            va.m_init = m_glGen;
            va.m_update = false;
		}
        return impl[0];
    }
    
	/**
	 * Maps Android key codes to game keys. Unlisted keys fall back to the key's Unicode character.
	 * Keys with no character give 0, which makes onKeyDown and onKeyUp return false and leave the
	 * key to Android's default handling.
	 */
	private int keyMap(int code, KeyEvent e)
	{
		switch (code)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			return KEY_BACK;
		}
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_ESCAPE:
		{
			return KEY_B;
		}
		case KeyEvent.KEYCODE_DPAD_LEFT:
		{
			return KEY_LEFT;
		}

		case KeyEvent.KEYCODE_DPAD_RIGHT:
		{
			return KEY_RIGHT;
		}

		case KeyEvent.KEYCODE_DPAD_UP:
		{
			return KEY_UP;
		}

		case KeyEvent.KEYCODE_DPAD_DOWN:
		{
			return KEY_DOWN;
		}
		
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		{
			return KEY_A;
		}
		
		default:
		{
			return (char) e.getUnicodeChar();
		}
		}
	}

    /**
     * Walks the Xsound linked list for the sound whose Player wraps this MediaPlayer and reports
     * endOfMedia to it, stopping at the first match.
     */
    public void onCompletion(MediaPlayer mp)
	{
		for (Xsound sound = Xsound.m_sounds; sound != null; sound = sound.m_next)
		{
			Player player = sound.m_player;
			if (player != null && player.m_object == mp)
			{
				sound.playerUpdate(player, "endOfMedia", null);
				break;
			}
		}
	}
    
    /**
     * Any media error disposes all sounds. Returning false makes MediaPlayer call onCompletion
     * afterwards.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Xsound.dispose();
		return false;
	}
    
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// Auto-repeats are consumed without an event, so holding a key yields one press.
		if (event.getRepeatCount() != 0) return true;
		int key = keyMap(keyCode, event);
		if (key == 0) return false;
		x.Xevent.xEventAdd(key, true, 0, 0, 0, 0);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	int key = keyMap(keyCode, event);
		if (key == 0) return false;
		x.Xevent.xEventAdd(key, false, 0, 0, 0, 0);
        return true;
    }

    /**
     * Positions are scaled by m_scale into canvas coordinates. Actions that carry pointer-index
     * bits match no case and are consumed without an event.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
		int action = event.getAction();
		int x = (int) (m_scale * event.getX());
		int y = (int) (m_scale * event.getY());
	
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			m_dragged = false;
			m_dragx = x;
			m_dragy = y;
			Xevent.xEventAdd(KEY_TOUCH, true, x, y, 0, 0);
			break;
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Xevent.xEventAdd(KEY_UNTOUCH, true, x, y, 0, 0);
			break;
		
		case MotionEvent.ACTION_MOVE:
			// The delta is measured from the previous event and its y is flipped so that upward is
			// positive; a move from (100,200) to (110,180) sends dx 10 and dy 20.
			Xevent.xEventAdd(KEY_DRAG, true, x, y, x - m_dragx, m_dragy - y);
			m_dragx = x;
			m_dragy = y;
			m_dragged = true;
			break;
		}
	
		return true;
    }
    
    /**
     * A trackball press maps to KEY_A down and up. Motion sends key 0 with the relative movement
     * times 6, with y negated so upward is positive; a getX of 0.5 gives 3.
     */
    public boolean onTrackballEvent(MotionEvent event)
	{
	    int action = event.getAction();
	    switch (action)
	    {
	     case MotionEvent.ACTION_DOWN:
	    	 Xevent.xEventAdd(KEY_A, true,  0, 0, 0, 0);
	    	 break;
	     case MotionEvent.ACTION_UP:
	     case MotionEvent.ACTION_CANCEL:
	    	 Xevent.xEventAdd(KEY_A, false, 0, 0, 0, 0);
	    	 break;
	     case MotionEvent.ACTION_MOVE:
	    	 Xevent.xEventAdd(0, false, 0, 0, (int) (6 * event.getX()), (int) (-6 * event.getY()));
	    	 break;
		}
	    return true;
	}
    
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// While focus is lost, xRenderBegin draws nothing.
		m_focus = hasWindowFocus;
		
	}

	/** Pause / resume */
	public void pause(boolean pause)
	{
		// Resuming calls startApp, the same as start().
		if (pause) m_midlet.pauseApp(); else m_midlet.startApp();
	}
	
	public void start()
	{
		m_midlet.startApp();
	}
	
	public void stop()
	{
		m_midlet.destroyApp(true);
	}

	// Surface stuff
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	m_width = width;
    	m_height = height;
    	
    	// Touch and canvas scale, never above 1
    	float dpi = getResources().getDisplayMetrics().density;
    	// A density of 0 is treated as 1 so that the division below stays finite.
    	if (dpi == 0) dpi = 1;
    	x.X.xDpi = dpi;
    	// Example: density 1 gives 2.0, which is clamped to 1, so the canvas equals the pixel
    	// size. Density 3 gives about 0.667, so a 1080×1920 surface becomes a 720×1280 canvas.
    	// m_width and m_height keep the real pixels for the viewport.
    	m_scale = 2.0f / dpi;
    	if (m_scale > 1)
    	{
    		m_scale = 1;
    	}
    	else
    	{
    		width = (int) (m_scale * width);
    		height = (int) (m_scale * height);
    	}
    	
    	Xcanvas canvas = m_midlet.m_canvas;
    	canvas.m_width = width;
    	canvas.m_height = height;
    	canvas.sizeChanged(width, height);
    	
        m_glInitSurface = false;
        
        // Small surfaces force a full GL restart
        if (width <= 240 || height <= 240)
        {
        	// The test uses the scaled size, so a 720-pixel-wide surface at density 3 measures 480
        	// here and keeps its context.
        	m_glInit = false;
        }
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
    	// Requests a full rebuild; the holder is kept for glInitSurface.
    	m_glInit = false;
    	m_surfaceHolder = holder;
    }
    
    SurfaceHolder m_surfaceHolder;
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Polls every 10 ms until a frame in progress reaches xRenderEnd, so the holder is not
        // dropped mid-frame. The wait ends only if rendering runs on a thread other than the one
        // delivering this callback.
        while (m_paint)
        {
            SystemClock.sleep(10);
        }
    
        // A null holder makes xRenderBegin skip frames until surfaceCreated supplies a new one.
        m_surfaceHolder = null;
        m_glInit = false;
    }
    
	/** Platform to system audio creation */
	public Player xAudioCreate(String file)
	{
		Player player;
		try
		{
			// The name is looked up in res/raw. If it is missing, MediaPlayer.create returns null,
			// the next call throws, and the catch turns that into a null Player; any other failure
			// also gives null.
			int id = m_activity.getResources().getIdentifier(file, "raw", m_activity.getPackageName());
		    MediaPlayer mediaPlayer = MediaPlayer.create(m_activity, id);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			player = new Player();
			player.m_object = mediaPlayer;
		}
		catch (Throwable e)
		{
			player = null;
		}
		return player;
	}
	
	public boolean xAudioIsPlaying(Player player)
	{
		// Requires a non-null Player made by xAudioCreate.
		MediaPlayer mp = (MediaPlayer) player.m_object;	    
	    return mp.isPlaying();
	}
	
	public void xAudioStart(Player player)
	{
		MediaPlayer mp = (MediaPlayer) player.m_object;		
		try 
		{
			// Start failures, such as a call in the wrong player state, are swallowed.
			mp.start();
		} 
		catch (Throwable e) 
		{
		}
	}
	
	public void xAudioStop(Player player)
	{
		MediaPlayer mp = (MediaPlayer) player.m_object;
		// stop leaves the player unable to start until it is prepared again. stop itself is
		// outside the try, so an exception it throws reaches the caller.
		mp.stop();
		try 
		{
			mp.prepare();  // Needs this to replay
			mp.seekTo(0);
		} 
		catch (Exception e) 
		{
		}
	}

    /** Exit */
    public void xExited()
    {
    	// Releases EGL before finishing the Activity.
    	glFinish();
    	m_activity.finish();
    }
    
    /** Record store read */
    public boolean xFileRead(String filename, byte[] bytes)
    {
    	try
    	{
    		// Reads the app's private file with a single read call of at most bytes.length bytes.
    		// True means opening and reading threw nothing; how many bytes arrived is not
    		// reported.
    		InputStream is = m_activity.openFileInput(filename);
    		is.read(bytes, 0, bytes.length);
    		is.close();
    		return true;
    	}
    	catch (Throwable oh)
    	{
    		return false;
    	}
    }
    
    /** Record store write */
    public boolean xFileWrite(String filename, byte[] bytes)
    {
    	OutputStream os = null;
    	try
    	{
    		// Mode 0 is private and replaces any earlier content. On failure the catch closes the
    		// stream if it was opened.
    		os = m_activity.openFileOutput(filename, 0);
    		os.write(bytes, 0, bytes.length);
    		os.close();
    		return true;
    	}
    	catch (Throwable oh)
    	{
    		try { if (os != null) os.close(); } catch (Throwable e) {}
    		return false;
    	}
    }
    
    /** Convert encoded image to platform image */
	public void xImageDecode(Image2D image, byte[] bytes)
	{
		// Bytes that can't be decoded make decodeByteArray return null, and getWidth then throws.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();	
        Bitmap.Config config = bitmap.getConfig();
        // ARGB_8888 bitmaps are tagged RGBA, and any other config is tagged RGB. Images at least
        // 1024 wide are halved when either screen side is under 480; for example, 1024×512 becomes
        // 512×256.
        if (config == Bitmap.Config.ARGB_8888)
        {
        	image.m_format = Image2D.RGBA;
        	if (w >= 1024)
        	{
        		// Halve large images on small screens
        		if (x.X.xScreenWidth < 480 || x.X.xScreenHeight < 480) 
        		{
        			w >>= 1;
        			h >>= 1;
        			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        		}
        	}
        }
        else
        {
        	image.m_format = Image2D.RGB;
        }
        
        image.m_width = w;
        image.m_height = h;
		image.m_impl = bitmap;
	}
  
    public void xImageRgba(Image2D img, byte[] rgba, int offset, int len, int width, int height)
    {
        // Needs offset + width*height*3 bytes for RGB, or *4 for other formats. Pixels are packed
        // as 0xAARRGGBB; for example, bytes (255,0,0,128) in RGBA become 0x80FF0000, and RGB bytes
        // (0x10,0x20,0x30) become 0x102030.
        int[] rgb = new int[width * height];
        
        int i = 0;
        int j = offset;
        Bitmap bm; 
        if (img.m_format == Image2D.RGB)
        {
            while (i < rgb.length)
            {
                int r = rgba[j++] & 0xff; 
                int g = rgba[j++] & 0xff; 
                int b = rgba[j++] & 0xff; 
                rgb[i++] = r << 16 | g << 8 | b;
            }
            bm = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
        }
        else
        {
            while (i < rgb.length)
            {
                int r = rgba[j++] & 0xff; 
                int g = rgba[j++] & 0xff; 
                int b = rgba[j++] & 0xff; 
                int a = rgba[j++] & 0xff; 
                rgb[i++] = a << 24 | r << 16 | g << 8 | b;
            }
            
            bm = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
            // Any format other than RGB ends up tagged RGBA.
            img.m_format = Image2D.RGBA;
        }
        
        img.m_impl = bm;
    }

    /** Free mesh GPU resources */
	public void xMeshDelete(Xmesh mesh)
	{
		VertexBuffer vb = mesh.m_mesh.m_vb;
		if (vb == null) return;
		
		// Returns without freeing anything while either real surface side is at most 240 pixels.
		if (m_width <= 240 || m_height <= 240)
        {
			return;
        }
	
		glFreeVa(vb.m_verts);
		glFreeVa(vb.m_tcoords);
		glFreeVa(vb.m_colors);
		
		IndexBuffer ib = mesh.m_mesh.m_ib; 
		// Only names from the current generation are deleted, the same rule glFreeVa applies to
		// vertex arrays.
		if (ib != null && ib.m_init == m_glGen)
		{
			glFreeBuffer((int[]) ib.m_impl);
			ib.m_init = 0;
		}
	}

    /** Render start */
	public void xRenderBegin()
	{
		// A frame starts only with a surface, window focus and no pause. Otherwise m_paint stays
		// false and the later render calls do nothing.
		if (m_surfaceHolder == null || !m_focus || m_pause) return;
		m_paint = true;
		
        if (!m_glInit)
        {
            // The old display and context are released before glStart creates new ones. Since
            // glStart clears m_glInitSurface, a full rebuild always recreates the surface too.
            glFinish();
            m_glInit = true;
            glStart();
        }
        
        if (!m_glInitSurface)
        {
            glInitSurface();
            m_glInitSurface = true;
        }
        
        // Clearing this forces the frame's first mesh through the full state setup, which matters
        // after any context rebuild.
        m_lastVb = null;
	}

    /** Set up perspective camera */
	public void xRenderCamera(Camera camera)
	{
	    if (!m_paint) return;
	    
	    GL11 gl = (GL11) m_gl;
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    
	    // Replaces the projection matrix and leaves matrix mode at PROJECTION; the full path of
	    // xRenderMesh switches back to MODELVIEW.
	    GLU.gluPerspective(gl, camera.m_fovy, camera.m_ratio, camera.m_near, camera.m_far);
	}
	
    /** Clear scene */
	public void xRenderClear(Background background)
	{
	    if (!m_paint) return;
	    
	    GL10 gl = m_gl;
	    // Depth is always cleared. Color is cleared only when enabled, with alpha fixed at 1.
	    int mask = GL10.GL_DEPTH_BUFFER_BIT;
	    if (background.m_colorClearEnabled)
	    {
	        gl.glClearColor(background.m_r, background.m_g, background.m_b, 1.0f);
	        mask |= GL10.GL_COLOR_BUFFER_BIT;
	    }
	    gl.glClear(mask);
	}
	
    /** Render end */
	public void xRenderEnd()
	{
	    if (!m_paint) return;
	
		// The error check follows the swap, so a lost surface found here triggers a rebuild on the
		// next frame. m_paint clears last, which releases surfaceDestroyed only after the swap.
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	    glErrCheck();
		
	    m_paint = false;
	}
	
    /** Render a mesh */
	public void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform t)
	{
		if (!m_paint) return;
	    
	    GL11 gl = (GL11) m_gl;
	    
	    VertexArray va = vb.m_verts;
	    
	    // Check if same buffer as the last one, can skip some states if so
	    if (vb == m_lastVb && ap == m_lastAp)
	    {
	        // Buffers, texture and render state from the last full call are still bound, and that
	        // call left the matrix mode at MODELVIEW. So only the model matrix, vertex pointer and
	        // index buffer, which may differ between submeshes, are set again here.
	        t.get(m_t.m);
	        m_t.transpose();
	        gl.glLoadMatrixf(m_t.m, 0);
	        // Short positions are placed by the modelview as M·T(bias)·S(scale)·v, so they are
	        // scaled first and then offset; a short 100 with scale 0.01 and bias 1 lands at 2.0.
	        if (va.m_float == null)
	        {
	        	float[] vbias = vb.m_vbias;
	        	if (vbias != null)
	        	{
	        	    gl.glTranslatef(vbias[0], vbias[1], vbias[2]);
	        	}
	        	float scale = vb.m_vscale;
	        	if (scale != 1.0f)
	        	{
	        		gl.glScalef(scale, scale, scale);
	        	}
	        	
	        	// Offset 0 reads from the bound ARRAY_BUFFER, which is still the vertex buffer
	        	// because the full path binds it last.
	        	gl.glVertexPointer(3, android.opengl.GLES10.GL_SHORT, 0, 0);
	        }
	        else
	        {
	        	gl.glVertexPointer(3, android.opengl.GLES10.GL_FLOAT, 0, 0);
	        }
	        // glIb may re-upload a changed index buffer; it binds ELEMENT_ARRAY_BUFFER and returns
	        // the name that is bound again here.
	        gl.glBindBuffer(android.opengl.GLES11.GL_ELEMENT_ARRAY_BUFFER, glIb(ib));
	 
	        gl.glDrawElements(ib.m_triangles ? android.opengl.GLES10.GL_TRIANGLES : android.opengl.GLES10.GL_TRIANGLE_STRIP, 
	                          ib.m_n, android.opengl.GLES10.GL_UNSIGNED_SHORT, 0);
	
	        return;
	    }
	    // Recorded so that the next call with the same pair can take the short path.
	    m_lastVb = vb;
	    m_lastAp = ap;
	    
	    Texture2D texture = ap.m_texture;
	    int verts = glVa(va);
	    // Texture coordinates are uploaded only for textured appearances.
	    int tcoords = texture == null ? 0 : glVa(vb.m_tcoords);
	    int colors = glVa(vb.m_colors);
	    int indices = glIb(ib);
	
	    if (texture != null)
	    {
	    	gl.glEnableClientState(android.opengl.GLES11.GL_TEXTURE_COORD_ARRAY);
	    	gl.glEnable(android.opengl.GLES11.GL_TEXTURE_2D);
	    	gl.glActiveTexture(android.opengl.GLES10.GL_TEXTURE0);

	    	int[] impl = (int[]) texture.m_impl;
	    	// The texture name follows the same generation and update rules as the buffers. An
	    	// unchanged texture only rebinds.
	    	boolean gen = texture.m_init != m_glGen;
        	if (gen || texture.m_update)
	        {
        		if (impl == null)
        		{
        			texture.m_impl = impl = new int[1];
        		}
        		
		    	if (gen)
		    	{
		    		gl.glGenTextures(1, impl, 0);
		    	}
		    	
			    gl.glBindTexture(android.opengl.GLES11.GL_TEXTURE_2D, impl[0]);
			    
			    gl.glTexParameterf(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES10.GL_TEXTURE_WRAP_S, 
	            				   texture.m_wrapS == Texture2D.WRAP_REPEAT ? android.opengl.GLES10.GL_REPEAT : 
		    					   android.opengl.GLES10.GL_CLAMP_TO_EDGE);
			    
			    
			    gl.glTexParameterf(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES10.GL_TEXTURE_WRAP_T,
	            				   texture.m_wrapT == Texture2D.WRAP_REPEAT ? android.opengl.GLES10.GL_REPEAT : 
		    					   android.opengl.GLES10.GL_CLAMP_TO_EDGE);
			    
			    // The Bitmap was stored in m_impl by xImageDecode or xImageRgba.
			    Bitmap bitmap = (Bitmap) texture.m_image.m_impl;
				if (texture.m_imageFilter == Texture2D.FILTER_LINEAR)
				{
					gl.glTexParameterf(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES10.GL_TEXTURE_MAG_FILTER, 
									   android.opengl.GLES10.GL_LINEAR);
				}
				else
				{
					gl.glTexParameterf(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES10.GL_TEXTURE_MAG_FILTER, 
									   android.opengl.GLES10.GL_NEAREST);
				}
					
				// Any level filter other than base level means mipmaps. On screens larger than 320
				// in both sides, GL_GENERATE_MIPMAP builds the levels; it is set before
				// texImage2D, because generation happens at upload.
				boolean mipmap = (texture.m_levelFilter != Texture2D.FILTER_BASE_LEVEL);
				boolean generate = (x.X.xScreenWidth > 320 && x.X.xScreenHeight > 320);
				
				int minFilter;
				
				if (mipmap)
				{
					// GL_<image>_MIPMAP_<level>: the first filter is within a level, the second between
					// levels.
					if (texture.m_levelFilter == Texture2D.FILTER_NEAREST)
					{
						minFilter = texture.m_imageFilter == Texture2D.FILTER_LINEAR ? android.opengl.GLES11.GL_LINEAR_MIPMAP_NEAREST :
									android.opengl.GLES11.GL_NEAREST_MIPMAP_NEAREST;
					}
					else
					{
						// A linear level filter always gives trilinear filtering, whatever the
						// image filter is.
						minFilter = android.opengl.GLES11.GL_LINEAR_MIPMAP_LINEAR;
					}

					if (generate)
					{
						gl.glTexParameterf(android.opengl.GLES10.GL_TEXTURE_2D, android.opengl.GLES11.GL_GENERATE_MIPMAP, 1);
					}
				}
				else
				{
					minFilter = texture.m_imageFilter == Texture2D.FILTER_LINEAR ? android.opengl.GLES10.GL_LINEAR :
								android.opengl.GLES10.GL_NEAREST;
					if (generate)
					{
						gl.glTexParameterf(android.opengl.GLES10.GL_TEXTURE_2D, android.opengl.GLES11.GL_GENERATE_MIPMAP, 0);
					}
				}
				
				gl.glTexParameterf(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES10.GL_TEXTURE_MIN_FILTER, 
								   minFilter);
				
				GLUtils.texImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
				
				// Builds the mip chain by hand by halving the width. Height is set equal to width,
				// so each level is square. A 256-wide bitmap adds levels 1 to 8 (128 down to 1).
				// Each intermediate bitmap is recycled once the next one exists, the source bitmap
				// is skipped at level 1, and the last level is recycled after the loop.
				if (mipmap && !generate)
				{
					int width = bitmap.getWidth() >> 1;
			        Bitmap bitmap2 = bitmap;

			        for (int level = 1; width > 0; level++)
			        {
			        	bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
			        	GLUtils.texImage2D(android.opengl.GLES10.GL_TEXTURE_2D, level, bitmap, 0);
			        	if (level != 1)
			        	{
			        		bitmap2.recycle();
			        	}
			        	bitmap2 = bitmap;
				        width >>= 1;
			        }
			        bitmap.recycle();
				}
				
				texture.m_init = m_glGen;
				texture.m_update = false;
			}
        	else
        	{
        		gl.glBindTexture(android.opengl.GLES11.GL_TEXTURE_2D, impl[0]);
        	}
	
			// Texture coordinates pass through a matrix that applies scale first and then bias,
			// with scale on s and t only.
			gl.glMatrixMode(android.opengl.GLES10.GL_TEXTURE);
	    	gl.glLoadIdentity();
	    	float[] tbias = vb.m_tbias;
	    	if (tbias != null)
	    	{
	    	    gl.glTranslatef(tbias[0], tbias[1], tbias[2]);
	    	}
	    	float scale = vb.m_tscale;
	    	if (scale != 1.0f)
	    	{
	    		gl.glScalef(scale, scale, 1);
	    	}
	    	
	    	gl.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, tcoords);
	        // Coordinates are read as shorts, with the component count taken from the array.
	        gl.glTexCoordPointer(vb.m_tcoords.m_numComponents, android.opengl.GLES10.GL_SHORT, 0, 0);
	    }
	    else
	    {
	    	gl.glDisable(android.opengl.GLES11.GL_TEXTURE_2D);
	    	gl.glDisableClientState(android.opengl.GLES11.GL_TEXTURE_COORD_ARRAY);
	    }
	
	    CompositingMode cm = ap.m_cm;
	    if (cm == null) cm = m_cmDefault;
	    
	    // Fragments pass when alpha ≥ threshold; a threshold of 0 turns the test off.
	    if (cm.alphaThreshold != 0)
	    {
	        gl.glEnable(android.opengl.GLES10.GL_ALPHA_TEST);
	        gl.glAlphaFunc(android.opengl.GLES10.GL_GEQUAL, cm.alphaThreshold);
	    }
	    else
	    {
	        gl.glDisable(android.opengl.GLES10.GL_ALPHA_TEST);
	    }
	    
		if (cm.depthTestEnabled)
		{
			gl.glEnable(android.opengl.GLES10.GL_DEPTH_TEST);
		}
		else
		{
			gl.glDisable(android.opengl.GLES10.GL_DEPTH_TEST);
		}
	
	    // ALPHA blends over the background, ALPHA_ADD adds the source weighted by its alpha, and
	    // any other mode draws opaque.
	    if (cm.m_blending == CompositingMode.ALPHA)
	    {
	        gl.glEnable(android.opengl.GLES10.GL_BLEND);
	        gl.glBlendFunc(android.opengl.GLES10.GL_SRC_ALPHA, android.opengl.GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    }
	    else if (cm.m_blending == CompositingMode.ALPHA_ADD)
	    {
	        gl.glEnable(android.opengl.GLES10.GL_BLEND);
	        gl.glBlendFunc(android.opengl.GLES10.GL_SRC_ALPHA, android.opengl.GLES10.GL_ONE);
	    }
	    else
	    {
	        gl.glDisable(android.opengl.GLES10.GL_BLEND);
	    }
	    
	    PolygonMode pm = ap.m_pm;
	    if (pm == null) pm = m_pmDefault;

        if (pm.m_shading == PolygonMode.SHADE_SMOOTH)
        {
            gl.glShadeModel(android.opengl.GLES10.GL_SMOOTH);
        }
        else
        {
            gl.glShadeModel(android.opengl.GLES10.GL_FLAT);
        }
        
        
	    // Only back-face culling is supported; any other culling mode turns culling off. Winding
	    // matters only when culling is on.
	    if (pm.m_culling == PolygonMode.CULL_BACK)
	    {
	        gl.glEnable(android.opengl.GLES10.GL_CULL_FACE);
	        gl.glCullFace(android.opengl.GLES10.GL_BACK);
	        if (pm.m_winding == PolygonMode.WINDING_CCW)
	        {
	            gl.glFrontFace(android.opengl.GLES10.GL_CCW);
	        }
	        else
	        {
	            gl.glFrontFace(android.opengl.GLES10.GL_CW);
	        }
	    }
	    else
	    {
			gl.glDisable(android.opengl.GLES10.GL_CULL_FACE);
	    }
	
	    Fog fog = ap.m_fog;
	    if (fog == null)
	    {
	        gl.glDisable(android.opengl.GLES10.GL_FOG);
	    }
	    else
	    {
	        gl.glEnable(android.opengl.GLES10.GL_FOG);
	        // Linear fog between nearDistance and farDistance, with the color read as four floats
	        // from offset 0.
	        gl.glFogfv(android.opengl.GLES10.GL_FOG_COLOR, fog.m_color, 0);
	        gl.glFogf(android.opengl.GLES10.GL_FOG_MODE, android.opengl.GLES10.GL_LINEAR);
	        gl.glFogf(android.opengl.GLES10.GL_FOG_START, fog.nearDistance);
	        gl.glFogf(android.opengl.GLES10.GL_FOG_END, fog.farDistance);
	    }
	    
	    // Normals and lighting are turned off on every full draw, so all meshes are drawn unlit.
	    gl.glDisableClientState(android.opengl.GLES11.GL_NORMAL_ARRAY);
	    gl.glDisable(android.opengl.GLES10.GL_LIGHTING);
	    // Per-vertex colors are four unsigned bytes each; without them, the buffer's constant
	    // color is used.
	    if (colors != 0)
	    {
	 	    gl.glEnableClientState(android.opengl.GLES10.GL_COLOR_ARRAY);
	 	    gl.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, colors);
	        gl.glColorPointer(4, android.opengl.GLES10.GL_UNSIGNED_BYTE, 0, 0);
	    }
	    else
	    {
	    	gl.glDisableClientState(android.opengl.GLES11.GL_COLOR_ARRAY);
	        gl.glColor4f(vb.m_r, vb.m_g, vb.m_b, vb.m_a);
	    }
	    
	    // Load model matrix
	    gl.glMatrixMode(android.opengl.GLES10.GL_MODELVIEW);
	    t.get(m_t.m);
	    // Transposed into the column-major order that glLoadMatrixf reads.
	    m_t.transpose();
	    gl.glLoadMatrixf(m_t.m, 0);
	    
	    // Set vertex pointer
	    gl.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, verts);
	    if (va.m_float == null)
        {
        	float[] vbias = vb.m_vbias;
        	if (vbias != null)
        	{
        	    gl.glTranslatef(vbias[0], vbias[1], vbias[2]);
        	}
        	float scale = vb.m_vscale;
        	if (scale != 1.0f)
        	{
        		gl.glScalef(scale, scale, scale);
        	}
        	
			gl.glVertexPointer(3, android.opengl.GLES10.GL_SHORT, 0, 0);
        }
        else
        {
        	gl.glVertexPointer(3, android.opengl.GLES10.GL_FLOAT, 0, 0);
        }
	    
	    // Draw
        gl.glBindBuffer(android.opengl.GLES11.GL_ELEMENT_ARRAY_BUFFER, indices);

        // Draws m_n 16-bit indices as a triangle list or a strip, according to the buffer's flag.
        gl.glDrawElements(ib.m_triangles ? android.opengl.GLES10.GL_TRIANGLES : android.opengl.GLES10.GL_TRIANGLE_STRIP, 
	                     ib.m_n, android.opengl.GLES10.GL_UNSIGNED_SHORT, 0);
	}

    /** Open a resource file */
	public InputStream xResOpen(String file)
	{
		// Drops a leading slash and everything from the first dot; for example, "/level1.dat"
		// becomes "level1". An empty name throws StringIndexOutOfBoundsException. A name not found
		// in res/raw gives null.
		if (file.charAt(0) == '/')
		{
			file = file.substring(1);
		}
		int i = file.indexOf('.');
		if (i != -1)
		{
			file = file.substring(0, i);
		}
		
		Resources resources = m_activity.getResources();
		int id = resources.getIdentifier(file, "raw", m_activity.getPackageName());
		return id == 0 ? null : resources.openRawResource(id);
	}
	
    public long xTimeMs()
    {
    	// Wall-clock time, which jumps if the device clock is changed.
    	return System.currentTimeMillis();
    }
    
	public void xUrlShow(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Throws ActivityNotFoundException when no app can view the URL.
		m_activity.startActivity(intent);
	}
	
    public void xWait(int ms)
    {
    	// SystemClock.sleep waits the full time even if the thread is interrupted.
    	SystemClock.sleep(ms);
    }

	public void xInApp() {}
	public void xInApped() {}

	/**
	 * Tilt input is not supported; the result is false for either argument.
	 */
	public boolean xTiltEnable(boolean enable) {
		return false;
	}
}
