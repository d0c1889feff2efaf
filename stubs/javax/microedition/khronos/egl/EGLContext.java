// Stand-in for the platform's EGL, whose natives load only on a device (the renderer is not
// rebuilt). getEGL gives an EGL10/EGL11 that answers the calls AppView makes and draws nothing:
// a display, one config, a context (an EGLContextImpl, which holds the GL stand-in), a new window
// surface each time and EGL_SUCCESS; every other call does nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

import com.google.android.gles_jni.EGLContextImpl;

public abstract class EGLContext
{
    private static final EGL m_egl = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
        new Class<?>[] {EGL11.class}, (proxy, method, args) ->
        {
            switch (method.getName())
            {
            case "eglGetDisplay":
                return new EGLDisplay() {};
            case "eglChooseConfig":
                ((EGLConfig[]) args[2])[0] = new EGLConfig() {};
                ((int[]) args[4])[0] = 1;
                return true;
            case "eglCreateContext":
                return new EGLContextImpl(1);
            case "eglCreateWindowSurface":
                return new EGLSurface() {};
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            default:
                return EGLContextImpl.nothing(method);
            }
        });

    public static EGL getEGL()
    {
        return m_egl;
    }

    public abstract GL getGL();
}
