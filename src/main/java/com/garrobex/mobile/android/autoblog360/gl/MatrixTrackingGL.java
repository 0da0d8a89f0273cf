/*
 * Sits between GLSurfaceView and the renderer as a pass-through GL10: every method forwards to the
 * wrapped object first. The matrix methods then repeat the same operation on one of three
 * MatrixStack mirrors, chosen by the last glMatrixMode. Fixed-point arguments are converted with
 * FIXED_TO_FLOAT before they are mirrored. Frustum and ortho matrices are built with
 * android.opengl.Matrix in a scratch array and multiplied onto the current mirror. getMatrix then
 * returns a copy of whichever mirror the caller names.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps the GL that GLSurfaceView hands to its renderer. Every call goes on to the wrapped GL
 * unchanged; the matrix calls are also replayed on a copy of the model view, projection and
 * texture stacks, so that the current matrices can be read back (GL ES 1.0 has no way to query
 * them). Calls made through GLES10 directly bypass the copy, so matrix calls must go through here.
 */
public class MatrixTrackingGL implements GL10 {

    /** Fixed point (16.16) to float. */
    private static final float FIXED_TO_FLOAT = 1.0f / 65536.0f;

    private GL10 mGL;

    private MatrixStack mModelView;
    private MatrixStack mProjection;
    private MatrixStack mTexture;
    /** The stack glMatrixMode selected; GL starts in GL_MODELVIEW. */
    private MatrixStack mCurrent;

    /**
     * Scratch space for the frustum and ortho matrices, shared by all calls, so those calls must
     * not run concurrently.
     */
    private float[] mMatrix = new float[16];

    public MatrixTrackingGL(GL gl) {
        // The GL handed in must implement GL10, or this cast throws ClassCastException.
        mGL = (GL10) gl;
        // Each stack starts with an identity top, matching GL's initial state for all three modes.
        mModelView = new MatrixStack();
        mProjection = new MatrixStack();
        mTexture = new MatrixStack();
        mCurrent = mModelView;
    }

    /**
     * Copies the current (top) matrix of a stack into m, column major as GL keeps it.
     * 
     * @param mode GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE
     */
    public void getMatrix(float[] m, int mode) {
        // The top matrix is copied into m from index 0, so m needs at least 16 elements, and mode
        // must be one of the three listed.
        stackFor(mode).getMatrix(m, 0);
    }

    /**
     * Maps a GL matrix-mode constant to its mirror; any other value yields null, which
     * glMatrixMode checks before switching.
     */
    private MatrixStack stackFor(int mode) {
        switch (mode) {
        case GL_MODELVIEW:
            return mModelView;
        case GL_PROJECTION:
            return mProjection;
        case GL_TEXTURE:
            return mTexture;
        default:
            return null;
        }
    }

    // tracked calls

    public void glMatrixMode(int mode) {
        mGL.glMatrixMode(mode);
        // GL ignores a mode it does not know, keeping the previous one
        MatrixStack stack = stackFor(mode);
        if (stack != null) {
            mCurrent = stack;
        }
    }

    public void glLoadIdentity() {
        mGL.glLoadIdentity();
        // Only the top entry of the selected mirror is reset; entries below it, saved by push,
        // stay as they were.
        mCurrent.loadIdentity();
    }

    public void glLoadMatrixf(float[] m, int offset) {
        mGL.glLoadMatrixf(m, offset);
        // Copies 16 floats from m starting at offset, in the same column-major layout GL reads.
        mCurrent.loadMatrix(m, offset);
    }

    public void glLoadMatrixf(FloatBuffer m) {
        mGL.glLoadMatrixf(m);
        // toFloats uses absolute gets from the current position, so the mirror takes the same 16
        // values GL read and the copy does not move the buffer position.
        mCurrent.loadMatrix(toFloats(m), 0);
    }

    public void glLoadMatrixx(int[] m, int offset) {
        mGL.glLoadMatrixx(m, offset);
        // Each 16.16 fixed value is divided by 65536, so 0x00010000 becomes 1.0 and 0x00008000
        // becomes 0.5.
        mCurrent.loadMatrix(toFloats(m, offset), 0);
    }

    public void glLoadMatrixx(IntBuffer m) {
        mGL.glLoadMatrixx(m);
        mCurrent.loadMatrix(toFloats(m), 0);
    }

    public void glMultMatrixf(float[] m, int offset) {
        mGL.glMultMatrixf(m, offset);
        // Post-multiplies like GL: with top T and argument M the result is T·M, so M applies to
        // vertices first.
        mCurrent.multMatrix(m, offset);
    }

    public void glMultMatrixf(FloatBuffer m) {
        mGL.glMultMatrixf(m);
        mCurrent.multMatrix(toFloats(m), 0);
    }

    public void glMultMatrixx(int[] m, int offset) {
        mGL.glMultMatrixx(m, offset);
        // Fixed-point matrices are converted whole before multiplying, so the mirror always works
        // in floats.
        mCurrent.multMatrix(toFloats(m, offset), 0);
    }

    public void glMultMatrixx(IntBuffer m) {
        mGL.glMultMatrixx(m);
        mCurrent.multMatrix(toFloats(m), 0);
    }

    public void glPushMatrix() {
        mGL.glPushMatrix();
        // The mirror's push duplicates the top into a new entry, so later changes can be undone by
        // the matching pop.
        mCurrent.push();
    }

    public void glPopMatrix() {
        mGL.glPopMatrix();
        // Going back to the saved entry discards whatever changed since the matching push, in GL
        // and in the mirror alike.
        mCurrent.pop();
    }

    public void glTranslatef(float x, float y, float z) {
        mGL.glTranslatef(x, y, z);
        // Matrix.translateM right-multiplies by a translation, as glTranslatef does; translating
        // by (0, 0, -5) from identity leaves the last column as (0, 0, -5, 1).
        mCurrent.translate(x, y, z);
    }

    public void glTranslatex(int x, int y, int z) {
        mGL.glTranslatex(x, y, z);
        // Fixed-point arguments are scaled the same way as matrices, so x = 131072 moves by 2.0.
        mCurrent.translate(x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT, z * FIXED_TO_FLOAT);
    }

    public void glRotatef(float angle, float x, float y, float z) {
        mGL.glRotatef(angle, x, y, z);
        // The angle is in degrees for both GL and Matrix.setRotateM, which normalizes the axis;
        // rotating 90 about (0, 1, 0) turns the -z axis toward -x.
        mCurrent.rotate(angle, x, y, z);
    }

    public void glRotatex(int angle, int x, int y, int z) {
        mGL.glRotatex(angle, x, y, z);
        // The angle is fixed point too, so 90 degrees arrives as 90 × 65536 = 5898240.
        mCurrent.rotate(angle * FIXED_TO_FLOAT, x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT,
                z * FIXED_TO_FLOAT);
    }

    public void glScalef(float x, float y, float z) {
        mGL.glScalef(x, y, z);
        // scaleM scales the first three columns of the top in place, the same as post-multiplying
        // by a scale matrix.
        mCurrent.scale(x, y, z);
    }

    public void glScalex(int x, int y, int z) {
        mGL.glScalex(x, y, z);
        mCurrent.scale(x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT, z * FIXED_TO_FLOAT);
    }

    public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
        mGL.glFrustumf(left, right, bottom, top, zNear, zFar);
        // glFrustumf multiplies rather than replaces, so the mirror does too, and without a
        // preceding glLoadIdentity the frustum combines with what is there. For example, left -1,
        // right 1, bottom -1, top 1, near 1, far 10 gives a diagonal of 1, 1, -11/9, with -1 in
        // row 3 of column 2 and -20/9 in row 2 of column 3.
        Matrix.frustumM(mMatrix, 0, left, right, bottom, top, zNear, zFar);
        mCurrent.multMatrix(mMatrix, 0);
    }

    public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
        mGL.glFrustumx(left, right, bottom, top, zNear, zFar);
        // All six bounds are converted from 16.16 fixed point before the matrix is built, so a
        // near value of 65536 means 1.0.
        Matrix.frustumM(mMatrix, 0, left * FIXED_TO_FLOAT, right * FIXED_TO_FLOAT,
                bottom * FIXED_TO_FLOAT, top * FIXED_TO_FLOAT, zNear * FIXED_TO_FLOAT,
                zFar * FIXED_TO_FLOAT);
        mCurrent.multMatrix(mMatrix, 0);
    }

    public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
        mGL.glOrthof(left, right, bottom, top, zNear, zFar);
        // Same pattern as the frustum: orthoM builds the matrix and it is post-multiplied; left
        // -2, right 2 gives an x scale of 2 / (2 - -2) = 0.5.
        Matrix.orthoM(mMatrix, 0, left, right, bottom, top, zNear, zFar);
        mCurrent.multMatrix(mMatrix, 0);
    }

    public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
        mGL.glOrthox(left, right, bottom, top, zNear, zFar);
        Matrix.orthoM(mMatrix, 0, left * FIXED_TO_FLOAT, right * FIXED_TO_FLOAT,
                bottom * FIXED_TO_FLOAT, top * FIXED_TO_FLOAT, zNear * FIXED_TO_FLOAT,
                zFar * FIXED_TO_FLOAT);
        // Fixed-point bounds are converted first, exactly as in glFrustumx.
        mCurrent.multMatrix(mMatrix, 0);
    }

    /** Reads 16 floats from the buffer's position, leaving the position where it was. */
    private float[] toFloats(FloatBuffer m) {
        // Exactly 16 values are read; a buffer with fewer than 16 left before its limit makes get
        // throw IndexOutOfBoundsException.
        float[] result = new float[16];
        for (int i = 0; i < 16; i++) {
            result[i] = m.get(m.position() + i);
        }
        return result;
    }

    private float[] toFloats(int[] m, int offset) {
        // Reads m[offset] through m[offset + 15], scaling each one from fixed point.
        float[] result = new float[16];
        for (int i = 0; i < 16; i++) {
            result[i] = m[offset + i] * FIXED_TO_FLOAT;
        }
        return result;
    }

    private float[] toFloats(IntBuffer m) {
        float[] result = new float[16];
        for (int i = 0; i < 16; i++) {
            // Absolute reads, as in the float overload, so the IntBuffer position stays where GL
            // expects it.
            result[i] = m.get(m.position() + i) * FIXED_TO_FLOAT;
        }
        return result;
    }

    // calls passed on unchanged

    public void glActiveTexture(int texture) {
        // None of these calls touch the matrix stacks, so the mirrors stay in step without seeing
        // them.
        mGL.glActiveTexture(texture);
    }

    public void glAlphaFunc(int func, float ref) {
        mGL.glAlphaFunc(func, ref);
    }

    public void glAlphaFuncx(int func, int ref) {
        mGL.glAlphaFuncx(func, ref);
    }

    public void glBindTexture(int target, int texture) {
        mGL.glBindTexture(target, texture);
    }

    public void glBlendFunc(int sfactor, int dfactor) {
        mGL.glBlendFunc(sfactor, dfactor);
    }

    public void glClear(int mask) {
        mGL.glClear(mask);
    }

    public void glClearColor(float red, float green, float blue, float alpha) {
        mGL.glClearColor(red, green, blue, alpha);
    }

    public void glClearColorx(int red, int green, int blue, int alpha) {
        mGL.glClearColorx(red, green, blue, alpha);
    }

    public void glClearDepthf(float depth) {
        mGL.glClearDepthf(depth);
    }

    public void glClearDepthx(int depth) {
        mGL.glClearDepthx(depth);
    }

    public void glClearStencil(int s) {
        mGL.glClearStencil(s);
    }

    public void glClientActiveTexture(int texture) {
        mGL.glClientActiveTexture(texture);
    }

    public void glColor4f(float red, float green, float blue, float alpha) {
        mGL.glColor4f(red, green, blue, alpha);
    }

    public void glColor4x(int red, int green, int blue, int alpha) {
        mGL.glColor4x(red, green, blue, alpha);
    }

    public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        mGL.glColorMask(red, green, blue, alpha);
    }

    public void glColorPointer(int size, int type, int stride, Buffer pointer) {
        mGL.glColorPointer(size, type, stride, pointer);
    }

    public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
        mGL.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
    }

    public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) {
        mGL.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data);
    }

    public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) {
        mGL.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
    }

    public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
        mGL.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
    }

    public void glCullFace(int mode) {
        mGL.glCullFace(mode);
    }

    public void glDeleteTextures(int n, int[] textures, int offset) {
        mGL.glDeleteTextures(n, textures, offset);
    }

    public void glDeleteTextures(int n, IntBuffer textures) {
        mGL.glDeleteTextures(n, textures);
    }

    public void glDepthFunc(int func) {
        mGL.glDepthFunc(func);
    }

    public void glDepthMask(boolean flag) {
        mGL.glDepthMask(flag);
    }

    public void glDepthRangef(float zNear, float zFar) {
        mGL.glDepthRangef(zNear, zFar);
    }

    public void glDepthRangex(int zNear, int zFar) {
        mGL.glDepthRangex(zNear, zFar);
    }

    public void glDisable(int cap) {
        mGL.glDisable(cap);
    }

    public void glDisableClientState(int array) {
        mGL.glDisableClientState(array);
    }

    public void glDrawArrays(int mode, int first, int count) {
        // Draws use whatever matrices GL holds; the mirrors only report them and never feed back
        // into GL.
        mGL.glDrawArrays(mode, first, count);
    }

    public void glDrawElements(int mode, int count, int type, Buffer indices) {
        mGL.glDrawElements(mode, count, type, indices);
    }

    public void glEnable(int cap) {
        mGL.glEnable(cap);
    }

    public void glEnableClientState(int array) {
        mGL.glEnableClientState(array);
    }

    public void glFinish() {
        mGL.glFinish();
    }

    public void glFlush() {
        mGL.glFlush();
    }

    public void glFogf(int pname, float param) {
        mGL.glFogf(pname, param);
    }

    public void glFogfv(int pname, float[] params, int offset) {
        mGL.glFogfv(pname, params, offset);
    }

    public void glFogfv(int pname, FloatBuffer params) {
        mGL.glFogfv(pname, params);
    }

    public void glFogx(int pname, int param) {
        mGL.glFogx(pname, param);
    }

    public void glFogxv(int pname, int[] params, int offset) {
        mGL.glFogxv(pname, params, offset);
    }

    public void glFogxv(int pname, IntBuffer params) {
        mGL.glFogxv(pname, params);
    }

    public void glFrontFace(int mode) {
        mGL.glFrontFace(mode);
    }

    public void glGenTextures(int n, int[] textures, int offset) {
        mGL.glGenTextures(n, textures, offset);
    }

    public void glGenTextures(int n, IntBuffer textures) {
        mGL.glGenTextures(n, textures);
    }

    public int glGetError() {
        // Errors come from the wrapped GL alone; a push on a full stack raises an error here while
        // the mirror just ignores the same push.
        return mGL.glGetError();
    }

    public void glGetIntegerv(int pname, int[] params, int offset) {
        // Integer queries go straight to the wrapped GL; the mirrors are not consulted.
        mGL.glGetIntegerv(pname, params, offset);
    }

    public void glGetIntegerv(int pname, IntBuffer params) {
        mGL.glGetIntegerv(pname, params);
    }

    public String glGetString(int name) {
        return mGL.glGetString(name);
    }

    public void glHint(int target, int mode) {
        mGL.glHint(target, mode);
    }

    public void glLightModelf(int pname, float param) {
        mGL.glLightModelf(pname, param);
    }

    public void glLightModelfv(int pname, float[] params, int offset) {
        mGL.glLightModelfv(pname, params, offset);
    }

    public void glLightModelfv(int pname, FloatBuffer params) {
        mGL.glLightModelfv(pname, params);
    }

    public void glLightModelx(int pname, int param) {
        mGL.glLightModelx(pname, param);
    }

    public void glLightModelxv(int pname, int[] params, int offset) {
        mGL.glLightModelxv(pname, params, offset);
    }

    public void glLightModelxv(int pname, IntBuffer params) {
        mGL.glLightModelxv(pname, params);
    }

    public void glLightf(int light, int pname, float param) {
        mGL.glLightf(light, pname, param);
    }

    public void glLightfv(int light, int pname, float[] params, int offset) {
        mGL.glLightfv(light, pname, params, offset);
    }

    public void glLightfv(int light, int pname, FloatBuffer params) {
        mGL.glLightfv(light, pname, params);
    }

    public void glLightx(int light, int pname, int param) {
        mGL.glLightx(light, pname, param);
    }

    public void glLightxv(int light, int pname, int[] params, int offset) {
        mGL.glLightxv(light, pname, params, offset);
    }

    public void glLightxv(int light, int pname, IntBuffer params) {
        mGL.glLightxv(light, pname, params);
    }

    public void glLineWidth(float width) {
        mGL.glLineWidth(width);
    }

    public void glLineWidthx(int width) {
        mGL.glLineWidthx(width);
    }

    public void glLogicOp(int opcode) {
        mGL.glLogicOp(opcode);
    }

    public void glMaterialf(int face, int pname, float param) {
        mGL.glMaterialf(face, pname, param);
    }

    public void glMaterialfv(int face, int pname, float[] params, int offset) {
        mGL.glMaterialfv(face, pname, params, offset);
    }

    public void glMaterialfv(int face, int pname, FloatBuffer params) {
        mGL.glMaterialfv(face, pname, params);
    }

    public void glMaterialx(int face, int pname, int param) {
        mGL.glMaterialx(face, pname, param);
    }

    public void glMaterialxv(int face, int pname, int[] params, int offset) {
        mGL.glMaterialxv(face, pname, params, offset);
    }

    public void glMaterialxv(int face, int pname, IntBuffer params) {
        mGL.glMaterialxv(face, pname, params);
    }

    public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {
        mGL.glMultiTexCoord4f(target, s, t, r, q);
    }

    public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {
        mGL.glMultiTexCoord4x(target, s, t, r, q);
    }

    public void glNormal3f(float nx, float ny, float nz) {
        mGL.glNormal3f(nx, ny, nz);
    }

    public void glNormal3x(int nx, int ny, int nz) {
        mGL.glNormal3x(nx, ny, nz);
    }

    public void glNormalPointer(int type, int stride, Buffer pointer) {
        mGL.glNormalPointer(type, stride, pointer);
    }

    public void glPixelStorei(int pname, int param) {
        mGL.glPixelStorei(pname, param);
    }

    public void glPointSize(float size) {
        mGL.glPointSize(size);
    }

    public void glPointSizex(int size) {
        mGL.glPointSizex(size);
    }

    public void glPolygonOffset(float factor, float units) {
        mGL.glPolygonOffset(factor, units);
    }

    public void glPolygonOffsetx(int factor, int units) {
        mGL.glPolygonOffsetx(factor, units);
    }

    public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        mGL.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public void glSampleCoverage(float value, boolean invert) {
        mGL.glSampleCoverage(value, invert);
    }

    public void glSampleCoveragex(int value, boolean invert) {
        mGL.glSampleCoveragex(value, invert);
    }

    public void glScissor(int x, int y, int width, int height) {
        mGL.glScissor(x, y, width, height);
    }

    public void glShadeModel(int mode) {
        mGL.glShadeModel(mode);
    }

    public void glStencilFunc(int func, int ref, int mask) {
        mGL.glStencilFunc(func, ref, mask);
    }

    public void glStencilMask(int mask) {
        mGL.glStencilMask(mask);
    }

    public void glStencilOp(int fail, int zfail, int zpass) {
        mGL.glStencilOp(fail, zfail, zpass);
    }

    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
        mGL.glTexCoordPointer(size, type, stride, pointer);
    }

    public void glTexEnvf(int target, int pname, float param) {
        mGL.glTexEnvf(target, pname, param);
    }

    public void glTexEnvfv(int target, int pname, float[] params, int offset) {
        mGL.glTexEnvfv(target, pname, params, offset);
    }

    public void glTexEnvfv(int target, int pname, FloatBuffer params) {
        mGL.glTexEnvfv(target, pname, params);
    }

    public void glTexEnvx(int target, int pname, int param) {
        mGL.glTexEnvx(target, pname, param);
    }

    public void glTexEnvxv(int target, int pname, int[] params, int offset) {
        mGL.glTexEnvxv(target, pname, params, offset);
    }

    public void glTexEnvxv(int target, int pname, IntBuffer params) {
        mGL.glTexEnvxv(target, pname, params);
    }

    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        mGL.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    public void glTexParameterf(int target, int pname, float param) {
        mGL.glTexParameterf(target, pname, param);
    }

    public void glTexParameterx(int target, int pname, int param) {
        mGL.glTexParameterx(target, pname, param);
    }

    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        mGL.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    }

    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
        // GL reads client arrays at draw time, so the caller keeps the buffer and must not change
        // it before the draw call.
        mGL.glVertexPointer(size, type, stride, pointer);
    }

    public void glViewport(int x, int y, int width, int height) {
        // Viewport changes affect no matrix, so the mirrors need no update.
        mGL.glViewport(x, y, width, height);
    }

    /**
     * One matrix stack, column major 4x4 matrices as GL keeps them. Like GL, a push on a full
     * stack and a pop of the last matrix are ignored.
     */
    private static class MatrixStack {

        /** GL ES 1.0 guarantees 16 model view and 2 projection entries; this covers both. */
        private static final int DEPTH = 32;

        /**
         * DEPTH slots of 16 floats each, 512 floats in all; mTop is the float offset of the top
         * slot, so the first push moves it from 0 to 16.
         */
        private float[] mMatrices = new float[DEPTH * 16];
        private int mTop;
        /**
         * Scratch output for multiplyMM, whose result must not overlap either of its inputs.
         */
        private float[] mTemp = new float[16];
        /**
         * Scratch for the rotation that rotate builds before multiplying it in.
         */
        private float[] mRotation = new float[16];

        MatrixStack() {
            // Only slot 0 is set to identity; higher slots stay zero until a push copies into
            // them.
            Matrix.setIdentityM(mMatrices, 0);
        }

        void getMatrix(float[] m, int offset) {
            // The source offset is mTop itself because mTop counts floats, not slots.
            System.arraycopy(mMatrices, mTop, m, offset, 16);
        }

        void loadIdentity() {
            // setIdentityM writes 16 floats at mTop, resetting only the current slot.
            Matrix.setIdentityM(mMatrices, mTop);
        }

        void loadMatrix(float[] m, int offset) {
            // offset lets a caller pass a matrix stored inside a larger array; 16 floats are
            // copied from there.
            System.arraycopy(m, offset, mMatrices, mTop, 16);
        }

        /** top = top * m, as glMultMatrix does. */
        void multMatrix(float[] m, int offset) {
            Matrix.multiplyMM(mTemp, 0, mMatrices, mTop, m, offset);
            // With top T = scale(2) and m = translate(1, 0, 0), the top becomes T·m, whose last
            // column is (2, 0, 0, 1).
            System.arraycopy(mTemp, 0, mMatrices, mTop, 16);
        }

        void push() {
            // The last slot starts at 496, and a push is allowed only while mTop + 16 is below
            // 512, so pushes stop once mTop reaches 496.
            if (mTop + 16 < mMatrices.length) {
                // The new top starts as a copy of the old one, as glPushMatrix does.
                System.arraycopy(mMatrices, mTop, mMatrices, mTop + 16, 16);
                mTop += 16;
            }
        }

        void pop() {
            // At mTop 0 the pop is dropped, so the bottom slot keeps whatever matrix was last
            // loaded into it.
            if (mTop > 0) {
                mTop -= 16;
            }
        }

        void translate(float x, float y, float z) {
            // translateM with one array and an offset updates the top in place, changing only its
            // last column.
            Matrix.translateM(mMatrices, mTop, x, y, z);
        }

        void rotate(float angle, float x, float y, float z) {
            // setRotateM fills the whole scratch matrix, so nothing needs clearing between calls.
            Matrix.setRotateM(mRotation, 0, angle, x, y, z);
            multMatrix(mRotation, 0);
        }

        void scale(float x, float y, float z) {
            Matrix.scaleM(mMatrices, mTop, x, y, z);
        }
    }
}
