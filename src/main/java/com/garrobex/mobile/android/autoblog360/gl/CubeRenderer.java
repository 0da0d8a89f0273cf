/*
 * Renders a textured cube from an eye placed around the origin by rotation angles, and overlays
 * flat hotspot markers. The public volatile angles and scale factor are read on each frame, so
 * they can be set from another thread. For each hotspot, two face angles become a 3D point, the
 * Projector turns that point into window coordinates, which are stored back on the HotSpot, and a
 * square is drawn at that pixel spot in a temporary orthographic projection. GLSurfaceView calls
 * onSurfaceChanged before the first onDrawFrame, and drawing relies on the viewport, aspect ratio
 * and view height it sets.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.garrobex.mobile.android.autoblog360.model.HotSpot;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CubeRenderer implements GLSurfaceView.Renderer {

        private static final String TAG = "CubeRenderer";

        // hardcoded hotspot positions
        float[] hotspotX = { 40, -37, -47, -64, -78, 181.85794f, 6 };
        float[] hotspotY = { 25, 10, 20, 20, 36, 20.419703f, 100 };

        // context
        private Context mContext;

        // cube and other objects
        private Cube mCube;
        private Square mSquare;
        /**
         * The caller's array is kept, not copied, and each frame writes screen positions into its
         * objects while hotspots are shown. It must be non-null while mIsShowHotSpots is true.
         */
        public HotSpot[] mHotSpots;
        /**
         * When false, frames draw only the cube and the hotspot screen positions stop being
         * updated.
         */
        public boolean mIsShowHotSpots;

        // view properties
        private float mViewWidth;
        private float mViewHeight;
        private float mAspectRatio;

        // camera properties
        public volatile float mAngleOfRotationX;
        public volatile float mAngleOfRotationY;
        /**
         * Divides the 45 degree field of view, so 2.0 narrows it to 22.5 degrees (zooming in) and
         * 0.5 widens it to 90.
         */
        public volatile float mScaleFactor;

        private float mEyeX;
        private float mEyeY;
        /**
         * The eye position used by the next gluLookAt, recomputed from the angles after each use.
         */
        private float mEyeZ;

        private Projector mProjector;
        /**
         * Holds two 4-float vectors: the point to project at offset 0 and the projected result at
         * offset 4.
         */
        private float[] mScratch;

        public CubeRenderer(Context context, String images[], HotSpot[] hotSpots) {
                // context
                mContext = context;

                // cube
                mCube = new Cube(context, images);

                // square
                mSquare = new Square();

                // Matches angle 0 in the frame formulas: sin 0 gives x and y of 0, and 0.5 times
                // cos 0 gives z 0.5.
                mEyeX = 0;
                mEyeY = 0;
                mEyeZ = 0.5f;
                mScaleFactor = 1.0f;

                mProjector = new Projector();

                mScratch = new float[8];
                mHotSpots = hotSpots;
                mIsShowHotSpots = true;
        }

        /**
         * Textures are loaded here because a GL context exists only once the surface is created.
         * GLSurfaceView calls this again after losing the context, which reloads them.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // cube texture
                mCube.loadGLTexture(mContext);

                // square texture
                mSquare.loadGLTexture(mContext, gl);

                // opengl settings
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glShadeModel(GL10.GL_SMOOTH);
                gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
                gl.glClearDepthf(1.0f);
                gl.glEnable(GL10.GL_DEPTH_TEST);
                gl.glDepthFunc(GL10.GL_LEQUAL);
                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

                // projection
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // Rebuilt every frame so that a changed mScaleFactor takes effect at once,
                // replacing the matrix set in onSurfaceChanged.
                GLU.gluPerspective(gl, 45.0f / mScaleFactor, mAspectRatio,
                                0.1f, 10.0f);
                // Captured while the perspective matrix is loaded, because beginDrawing later
                // swaps in an orthographic one for the hotspots.
                mProjector.getCurrentProjection(gl);

                // model view
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();

                // where we are, where we look at, and up vector
                GLU.gluLookAt(gl, mEyeX, mEyeY, mEyeZ, 0, 0, 0, 0, 1.0f, 0);
                // For an X angle of 90 the eye is (0.5, y, 0). The values set here take effect on
                // the next frame, because gluLookAt above has already used the previous ones.
                mEyeX = 0.5f * (float) Math.sin(mAngleOfRotationX * (Math.PI / 180));
                // X and Z follow only the X angle. With an X angle of 0 and a Y angle of 30, the
                // next eye is (0, 0.25, 0.5).
                mEyeY = 0.5f * (float) Math.sin(mAngleOfRotationY * (Math.PI / 180));
                mEyeZ = 0.5f * (float) Math.cos(mAngleOfRotationX * (Math.PI / 180));

                // With depth testing off the cube writes no depth, so hotspots drawn after it are
                // never hidden behind its faces.
                gl.glDisable(GL10.GL_DEPTH_TEST);

                // draw cube
                mCube.draw();

                gl.glEnable(GL10.GL_DEPTH_TEST);

                // check if we need to draw hot spots
                if (mIsShowHotSpots) {
                        // draw cube hot spots
                        for (int i = 0; i < this.mHotSpots.length; i++) {

                                // make a tmp matrix
                                gl.glPushMatrix();

                                // this is where it should show up in world
                                float tmpX = 0;
                                // Reset for each hotspot, then filled from its faceX and faceY
                                // angles, which are in degrees.
                                float tmpY = 0;
                                float tmpZ = 0;

                                // for x axis in faceX basic
                                if (this.mHotSpots[i].getFaceX() < 0) {
                                        // Both branches equal sin(faceX), since sine is odd: faceX
                                        // -30 gives -0.5 and 30 gives 0.5.
                                        tmpX = -(float) Math.sin(Math.toRadians(Math.abs(this.mHotSpots[i]
                                                        .getFaceX())));
                                } else {
                                        tmpX = (float) Math.sin(Math.toRadians(this.mHotSpots[i]
                                                        .getFaceX()));
                                }

                                // for y and z axis in faceY basic
                                if (Math.abs(this.mHotSpots[i].getFaceY()) <= 90) {
                                        // Within ±90 both branches give -sin(faceY), and z is
                                        // -cos(faceX). For example, faceX 0 and faceY 30 give (0,
                                        // -0.5, -1).
                                        if (this.mHotSpots[i].getFaceY() < 0) {
                                                tmpY = (float) Math.sin(Math.toRadians(Math.abs(this.mHotSpots[i]
                                                                .getFaceY())));
                                        } else {
                                                tmpY = -(float) Math.sin(Math.toRadians(this.mHotSpots[i]
                                                                .getFaceY()));
                                        }

                                        tmpZ = -(float) Math.cos(Math.toRadians(Math.abs(this.mHotSpots[i]
                                                        .getFaceX())));
                                } else {
                                        // Beyond ±90, y is shifted by one and z flips sign. faceY
                                        // 120 gives y = -1 - 0.866 = -1.866, and faceY -120 gives
                                        // y = 1 - 0.866 = 0.134.
                                        if (this.mHotSpots[i].getFaceY() < 0) {
                                                tmpY = 1 + (float) Math.sin(Math.toRadians(this.mHotSpots[i]
                                                                .getFaceY()));
                                        } else {
                                                tmpY = -1 - (float) Math.sin(Math.toRadians(this.mHotSpots[i]
                                                                .getFaceY()));
                                        }
                                        tmpZ = (float) Math.cos(Math.toRadians(Math.abs(this.mHotSpots[i]
                                                        .getFaceX())));
                                }

                                // translate to x, y, z
                                gl.glTranslatef(tmpX, tmpY, tmpZ);

                                // get corresponding screen co-ordinates
                                mProjector.getCurrentModelView(gl);
                                // The model-view, including the translation, is captured just
                                // before this call, because beginDrawing then loads an identity
                                // model-view.
                                beginDrawing(gl);
                                // Projects the homogeneous origin (0, 0, 0, 1) of the translated
                                // model-view, which is the hotspot's world point.
                                mScratch[0] = 0;
                                mScratch[1] = 0;
                                mScratch[2] = 0;
                                mScratch[3] = 1;
                                mProjector.project(mScratch, 0, mScratch, 4);
                                tmpX = mScratch[4];
                                tmpY = mScratch[5];
                                // The window coordinates are reused below as a translation in the
                                // pixel-sized orthographic space. Depth is negated because that
                                // space keeps eye z between 0 and -1, so a window depth of 0.3
                                // lands at z -0.3.
                                tmpZ = mScratch[6];

                                // save the screen's x, y, z in hotspot
                                this.mHotSpots[i].setScreenX(mScratch[4]);
                                // Flips Y so the stored value counts from the top: with a view
                                // height of 800, a projected y of 200 is stored as 600.
                                this.mHotSpots[i].setScreenY(mViewHeight - mScratch[5]);
                                this.mHotSpots[i].setScreenZ(mScratch[6]);

                                // translate it back to 3D
                                gl.glTranslatef(tmpX, tmpY, -tmpZ);

                                // scale hotspot to a fixed size
                                gl.glScalef(30.0f, 30.0f, 1);

                                // draw hotspot
                                mSquare.draw(gl);

                                // restore view
                                endDrawing(gl);

                                // reset gl matrix
                                gl.glPopMatrix();
                        }
                }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (height == 0) {
                        height = 1;
                } // prevent a divide by zero

                // init dimensions
                mViewWidth = width;
                // Kept for beginDrawing's orthographic bounds and for flipping the Y of hotspot
                // screen positions.
                mViewHeight = height;

                // viewport
                gl.glViewport(0, 0, width, height);
                // The Projector gets the same viewport as GL, so projected coordinates are pixels
                // of this surface.
                mProjector.setCurrentView(0, 0, width, height);

                // projection
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // A 1080 by 1920 surface gives 0.5625, and onDrawFrame reuses this value when it
                // rebuilds the projection.
                mAspectRatio = width / (float) height;
                GLU.gluPerspective(gl, 45.0f, mAspectRatio,
                                0.1f, 10.0f);
                mProjector.getCurrentProjection(gl);

                // model view
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
        }

        /**
         * Pushes both matrix stacks and sets a grid where one unit is one pixel. Every call must
         * be paired with endDrawing, which pops both.
         */
        private void beginDrawing(GL10 gl) {
                // store the current projection
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glPushMatrix();

                // setup the coordinate system between the range (0,0) and
                // (width, height)
                gl.glLoadIdentity();
                gl.glOrthof(0, mViewWidth, 0, mViewHeight, 0, 1);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glPushMatrix();
                gl.glLoadIdentity();
        }

        /**
         * Pops in the same two modes that beginDrawing pushed, and leaves model-view mode active
         * for the caller's own glPopMatrix.
         */
        private void endDrawing(GL10 gl) {
                // restore the original projection
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glPopMatrix();
                
                // restore the original modelView
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glPopMatrix();
        }
}
