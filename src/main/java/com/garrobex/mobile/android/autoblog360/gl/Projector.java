/*
 * Projects object-space points to window coordinates with GLU.gluProject. It uses a viewport set
 * by setCurrentView and model-view and projection matrices copied out of a MatrixTrackingGL by the
 * two getters. The three arrays are shared state, so setCurrentView and both getters must all run
 * after the renderer has set the matrices it wants hit-tested; project reads whatever they last
 * stored.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

/**
 * Maps object coordinates to window coordinates the way GL does, from matrices captured off a
 * MatrixTrackingGL. Each getter keeps a copy, so later matrix calls do not change what project
 * uses until the getter is called again.
 */
public class Projector {

    /**
     * Filled only by getCurrentModelView, as 16 column-major floats in the layout gluProject
     * reads.
     */
    private float[] mModelView = new float[16];
    private float[] mProjection = new float[16];
    /**
     * Viewport as x, y, width, height, the order gluProject expects.
     */
    private int[] mView = new int[4];

    /**
     * Must describe the same viewport as the renderer's glViewport call, or the window x and y
     * that project returns are offset from where the point is drawn.
     */
    public void setCurrentView(int x, int y, int width, int height) {
        mView[0] = x;
        mView[1] = y;
        mView[2] = width;
        mView[3] = height;
    }

    /**
     * @param gl the GL the renderer was given, which must be a MatrixTrackingGL
     */
    public void getCurrentProjection(GL10 gl) {
        ((MatrixTrackingGL) gl).getMatrix(mProjection, GL10.GL_PROJECTION);
    }

    /**
     * @param gl the GL the renderer was given, which must be a MatrixTrackingGL
     */
    public void getCurrentModelView(GL10 gl) {
        ((MatrixTrackingGL) gl).getMatrix(mModelView, GL10.GL_MODELVIEW);
    }

    /**
     * Projects the point (obj[objOffset], obj[objOffset + 1], obj[objOffset + 2]) into win: window
     * x, y (from the bottom left of the view) and depth, which is in [0, 1] for points between the
     * near and far planes and greater than 1 for points behind the camera. obj and win may be the
     * same array.
     */
    public void project(float[] obj, int objOffset, float[] win, int winOffset) {
        // gluProject writes x, y and depth into win at winOffset, and returns GL_FALSE only when
        // the transformed point's w is zero.
        if (GLU.gluProject(obj[objOffset], obj[objOffset + 1], obj[objOffset + 2], mModelView, 0,
                mProjection, 0, mView, 0, win, winOffset) == GL10.GL_FALSE) {
            // a point in the camera's own plane has no window position; depth 1 marks it as
            // not hittable
            win[winOffset + 2] = 1;
        }
    }
}
