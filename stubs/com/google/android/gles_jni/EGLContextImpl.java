// Stand-in for the platform's EGL context, whose real constructor loads the GL natives. Its GL is
// a GL10/GL11 that draws nothing: glGenBuffers and glGenTextures hand out fresh names, and every
// other call does nothing.
package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public class EGLContextImpl extends EGLContext
{
    static int m_names;
    long m_context;
    GL m_gl = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
        new Class<?>[] {GL11.class}, (proxy, method, args) ->
        {
            if (method.getName().equals("glGenBuffers") || method.getName().equals("glGenTextures"))
            {
                int[] names = (int[]) args[1];
                for (int i = 0; i < (Integer) args[0]; i++)
                {
                    names[(Integer) args[2] + i] = ++m_names;
                }
                return null;
            }
            // glGetError falls here and gives 0, so GL errors never show, unlike a real GL.
            return nothing(method);
        });

    public EGLContextImpl(long context)
    {
        m_context = context;
    }

    public GL getGL()
    {
        return m_gl;
    }

    /** What a call that does nothing returns: 0, false or null. */
    public static Object nothing(Method method)
    {
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
