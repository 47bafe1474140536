/*
 * Sets up EGL and OpenGL ES 2 on an Android Surface, then uses that setup to clear the surface to
 * opaque black once. attachSurface stores the surface and both shader sources, then calls
 * initialize. initialize creates the display, context, window surface and linked program, and
 * stores them in the public fields. release later reads those same fields to tear everything down.
 * Because of this, release and swapBuffers depend on a successful initialize having run first.
 */
package com.syvanex.view;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.Objects;

public class GlRenderer {

    public EGLDisplay display;
    public Surface surface;
    public EGLContext context;
    public EGLSurface eglSurface;

    public String vertexShaderSource;
    public String fragmentShaderSource;
    public int[] vertexShaderHandles;
    public int[] fragmentShaderHandles;
    public int program;

    public int surfaceWidth;
    public int surfaceHeight;

    private static final String TAG = "SDOpenGL";

    /**
     * Needs surface, vertexShaderSource and fragmentShaderSource set before the call. Each failing
     * step logs, destroys whatever was created before it in reverse order, and returns false. On
     * success the context is current on the calling thread and the program is in use.
     */
    public final boolean initialize() {
        SDAVSource.native_debug_msg(TAG, "-- initialize BEGIN --");

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (Objects.equals(display, EGL14.EGL_NO_DISPLAY)) {
            SDAVSource.native_debug_msg(TAG, "No egl display: " + EGL14.eglGetError());
            return false;
        }

        // eglInitialize writes the major version into index 0 and the minor version into index 1
        // of the same array.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            SDAVSource.native_debug_msg(TAG, "Cannot initialize egl: " + EGL14.eglGetError());
            return false;
        }

        // Key/value pairs ending in EGL_NONE: an ES 2 renderable config that supports window
        // surfaces, with 8 bits for each of red, green, blue and alpha.
        int[] attribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        };

        // Only one matching config is asked for, and config[0] is the one used for both the
        // context and the surface.
        EGLConfig[] config = new EGLConfig[1];
        int[] num_config = new int[1];

        if (!EGL14.eglChooseConfig(display, attribs, 0, config, 0, config.length, num_config, 0)) {
            SDAVSource.native_debug_msg(TAG, "Cannot find config: " + EGL14.eglGetError());
            return false;
        }

        // Client version 2 matches the ES2 bit requested above and the GLES20 calls made below.
        int[] ctxAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        context = EGL14.eglCreateContext(display, config[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
        if (context == null || Objects.equals(context, EGL14.EGL_NO_CONTEXT)) {
            SDAVSource.native_debug_msg(TAG, "Cannot create context: " + EGL14.eglGetError());
            return false;
        }

        int[] surfaceAttrs = { EGL14.EGL_NONE };
        // Exceptions thrown by surface creation are turned into EGL_NO_SURFACE, so they and a
        // plain failed return share the cleanup below.
        try {
            eglSurface = EGL14.eglCreateWindowSurface(display, config[0], surface, surfaceAttrs, 0);
        } catch (Exception e) {
            SDAVSource.native_debug_msg(TAG, "Cannot create window surface: " + EGL14.eglGetError() + " Stack: " + ErrorLogger.stackTrace(e));
            eglSurface = EGL14.EGL_NO_SURFACE;
        }

        if (Objects.equals(eglSurface, EGL14.EGL_NO_SURFACE)) {
            SDAVSource.native_debug_msg(TAG, "Cannot create surface: " + EGL14.eglGetError());
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        // GLES20 calls act on the current context, so shader compilation must come after this
        // step.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            SDAVSource.native_debug_msg(TAG, "Cannot make current: " + EGL14.eglGetError());
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        vertexShaderHandles = new int[1];
        if (!compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource, vertexShaderHandles)) {
            SDAVSource.native_debug_msg(TAG, "Cannot load vertex shader: " + EGL14.eglGetError());
            
            // The context is unbound before the surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        fragmentShaderHandles = new int[1];
        if (!compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource, fragmentShaderHandles)) {
            SDAVSource.native_debug_msg(TAG, "Cannot load fragment shader: " + EGL14.eglGetError());
            
            GLES20.glDeleteShader(vertexShaderHandles[0]);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        // glCreateProgram returns 0 when it fails.
        program = GLES20.glCreateProgram();
        if (program == 0) {
            SDAVSource.native_debug_msg(TAG, "Cannot create shader program: " + EGL14.eglGetError());
            
            GLES20.glDeleteShader(fragmentShaderHandles[0]);
            GLES20.glDeleteShader(vertexShaderHandles[0]);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        GLES20.glAttachShader(program, vertexShaderHandles[0]);
        GLES20.glAttachShader(program, fragmentShaderHandles[0]);
        GLES20.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A status of 0 means linking failed; cleanup deletes the program, then both shaders, then
        // the EGL objects.
        if (linkStatus[0] == 0) {
            SDAVSource.native_debug_msg(TAG, "Cannot link shader program: " + EGL14.eglGetError());
            
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(fragmentShaderHandles[0]);
            GLES20.glDeleteShader(vertexShaderHandles[0]);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            return false;
        }

        // The size is read only once here, so later changes to the surface size are not reflected
        // in these fields.
        GLES20.glUseProgram(program);
        int[] tempResult = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, tempResult, 0);
        surfaceWidth = tempResult[0];
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, tempResult, 0);
        surfaceHeight = tempResult[0];

        SDAVSource.native_debug_msg(TAG, "-- initialize DONE --");
        return true;
    }

    /**
     * Writes the new shader name into shaderId[0], so the caller must pass at least one slot.
     * Returns false when glCreateShader gives 0, or when the compile status is not GL_TRUE; in the
     * second case the shader info log is logged and the name stays in the slot.
     */
    public static boolean compileShader(int type, String source, int... shaderId) {
        int[] result = new int[1];

        shaderId[0] = GLES20.glCreateShader(type);
        if (shaderId[0] == 0) {
            return false;
        }

        GLES20.glShaderSource(shaderId[0], source);
        GLES20.glCompileShader(shaderId[0]);

        GLES20.glGetShaderiv(shaderId[0], GLES20.GL_COMPILE_STATUS, result, 0);
        if (result[0] != GLES20.GL_TRUE) {
            SDAVSource.native_debug_msg(TAG, "Shader compile fail: " + GLES20.glGetShaderInfoLog(shaderId[0]));
            return false;
        }

        return true;
    }

    /**
     * Deletes GL objects in the reverse of their creation order, then unbinds the context before
     * destroying the surface and context. Both handle arrays must already exist, which means
     * initialize must have run before this.
     */
    public final void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteShader(fragmentShaderHandles[0]);
        GLES20.glDeleteShader(vertexShaderHandles[0]);

        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
    }

    /**
     * A null or invalid surface skips initialize, and so does a failed initialize; in either case
     * nothing is drawn. When initialize succeeds, the surface is cleared, shown once, and then
     * released, so no context stays live after this method returns.
     */
    public final void attachSurface(Surface attachedSurface) {
        boolean initialResult = false;
        if (attachedSurface != null && attachedSurface.isValid()) {
            surface = attachedSurface;

            // This vertex shader passes a_position straight through with w = 1.0.
            vertexShaderSource = "attribute vec3 a_position;" +
                    "void main() {" +
                    "   gl_Position = vec4(a_position, 1.0);" +
                    "}";
            // This fragment shader outputs opaque black for every fragment.
            fragmentShaderSource = "precision mediump float;" +
                    "void main() {" +
                    "   gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);" +
                    "}";

            initialResult = initialize();
        }
        if (!initialResult) {
            return;
        }

        // The clear alone fills the surface with black; no draw call uses the program.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        EGL14.eglSwapBuffers(display, eglSurface);

        release();
    }

    public final int getProgram() {
        return program;
    }
    
    /**
     * Presents the back buffer, using the display and surface stored by initialize.
     */
    public final void swapBuffers() {
        EGL14.eglSwapBuffers(display, eglSurface);
    }
}
