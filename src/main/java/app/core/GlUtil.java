/*
 * Builds a GLES 2.0 program: each shader source is created and compiled, then both shaders are
 * attached and linked. A compile or link failure throws RuntimeException carrying GL's info log,
 * while a failed create yields 0. Every call needs a current GL context on the calling thread, and
 * setTexParameters acts on whatever texture is bound at that moment.
 */
package app.core;

import android.opengl.GLES20;

public class GlUtil {

    /**
     * Reads and clears one pending error flag; zero means no error, and any other code aborts with
     * the caller's label followed by the raw number.
     */
    public static void checkGlError(String str) {
        int glGetError = GLES20.glGetError();
        if (glGetError != 0) {
            throw new RuntimeException(str + ": glError " + glGetError);
        }
    }

    public static void setTexParameters() {
        // Four fixed parameters are applied to the currently bound texture target; the numbers go
        // to GL unchanged.
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
    }

    public static int createProgram(String str, String str2) {
        int loadShader = loadShader(35633, str);
        // A 0 handle means the shader could not be created, which does not throw, so the method
        // stops and returns 0 for the caller to check.
        if (loadShader == 0) {
            return 0;
        }
        int loadShader2 = loadShader(35632, str2);
        if (loadShader2 == 0) {
            return 0;
        }
        int glCreateProgram = GLES20.glCreateProgram();
        // If program creation itself returns 0, that 0 is returned as is.
        if (glCreateProgram != 0) {
            GLES20.glAttachShader(glCreateProgram, loadShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(glCreateProgram, loadShader2);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(glCreateProgram);
            int[] iArr = new int[1];
            GLES20.glGetProgramiv(glCreateProgram, 35714, iArr, 0);
            // Any link status other than 1 counts as failure; the log is read before the program
            // is deleted, because it can't be read after.
            if (iArr[0] != 1) {
                String glGetProgramInfoLog = GLES20.glGetProgramInfoLog(glCreateProgram);
                GLES20.glDeleteProgram(glCreateProgram);
                throw new RuntimeException("Could not link program: " + glGetProgramInfoLog);
            }
        }
        return glCreateProgram;
    }

    public static int loadShader(int i, String str) {
        int glCreateShader = GLES20.glCreateShader(i);
        if (glCreateShader != 0) {
            GLES20.glShaderSource(glCreateShader, str);
            GLES20.glCompileShader(glCreateShader);
            int[] iArr = new int[1];
            GLES20.glGetShaderiv(glCreateShader, 35713, iArr, 0);
            // A compile status of 0 is failure; the shader is deleted before the throw, so callers
            // get either a compiled handle or 0.
            if (iArr[0] == 0) {
                String glGetShaderInfoLog = GLES20.glGetShaderInfoLog(glCreateShader);
                GLES20.glDeleteShader(glCreateShader);
                throw new RuntimeException("Could not compile shader " + i + ":" + glGetShaderInfoLog);
            }
        }
        return glCreateShader;
    }
}
