/*
 * Builds the vertex and texture-coordinate buffers for a six-face cube once, in the constructor.
 * loadGLTexture must then run on the GL thread to create the textures before draw shows images.
 * draw binds each face's texture in turn and draws four vertices as a triangle strip starting at
 * face index times four. So VERTICES, the URL array and mTextures must all keep one face order.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import com.androidquery.AQuery;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The panorama cube, two units wide and centred on the origin, seen from inside. Its six faces
 * are, in the order of the image URLs: front (z = -1, straight ahead of the initial camera),
 * right (x = 1), back (z = 1), left (x = -1), top (y = 1) and bottom (y = -1). Each image is
 * mapped upright as seen from the centre; the top image's lower edge and the bottom image's upper
 * edge meet the front image.
 */
public class Cube {

    private static final int FACE_COUNT = 6;

    /** Four vertices a face, in triangle strip order: bottom left, bottom right, top left, top right. */
    private static final float[] VERTICES = {
            // front
            -1, -1, -1, 1, -1, -1, -1, 1, -1, 1, 1, -1,
            // right
            1, -1, -1, 1, -1, 1, 1, 1, -1, 1, 1, 1,
            // back
            1, -1, 1, -1, -1, 1, 1, 1, 1, -1, 1, 1,
            // left
            -1, -1, 1, -1, -1, -1, -1, 1, 1, -1, 1, -1,
            // top
            -1, 1, -1, 1, 1, -1, -1, 1, 1, 1, 1, 1,
            // bottom
            -1, -1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1
    };

    /** The same for every face: a bitmap's first row is t = 0, so the image top is t = 0. */
    private static final float[] FACE_TEXTURE_COORDS = {
            0, 1, 1, 1, 0, 0, 1, 0
    };

    /**
     * Must hold at least six URLs in face order; only the first six are used.
     */
    private String[] mFaceUrls;
    /**
     * Texture names, zero until loadGLTexture fills them; binding zero in draw gives untextured
     * faces.
     */
    private int[] mTextures = new int[FACE_COUNT];
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;

    public Cube(Context context, String[] faceUrls) {
        mFaceUrls = faceUrls;

        // Direct, native-order buffers are needed because GL reads them outside the Java heap; 4
        // is the byte size of a float, so 72 floats take 288 bytes.
        mVertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(VERTICES);
        // After put the position sits at the end; rewinding to 0 lets glVertexPointer start at the
        // first vertex.
        mVertexBuffer.position(0);

        // 6 faces × 8 coordinates × 4 bytes = 192 bytes; each face repeats the same eight
        // coordinates so they line up with its four vertices in VERTICES.
        mTextureBuffer = ByteBuffer.allocateDirect(FACE_COUNT * FACE_TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < FACE_COUNT; i++) {
            mTextureBuffer.put(FACE_TEXTURE_COORDS);
        }
        mTextureBuffer.position(0);
    }

    /**
     * Uploads each face's image from AQuery's cache, where the loading screen put it. Must run on
     * the GL thread with a current context. A face whose image is not cached stays untextured.
     */
    public void loadGLTexture(Context context) {
        final AQuery aQuery = new AQuery(context);
        // One name for each face, generated before the loop so each pass binds its own texture.
        GLES10.glGenTextures(FACE_COUNT, mTextures, 0);
        for (int i = 0; i < FACE_COUNT; i++) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextures[i]);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            // clamping keeps the opposite edge from bleeding into the seams between faces
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);

            // the bitmap belongs to AQuery's memory cache, so it is not recycled here
            final Bitmap bitmap = aQuery.getCachedImage(mFaceUrls[i]);
            if (bitmap != null) {
                // Only level 0 is uploaded, with no mipmaps, which the GL_LINEAR min filter set
                // above does not need.
                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        }
    }

    /** Draws the six faces with the current matrices. */
    public void draw() {
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        // Three floats per vertex and two per texture coordinate, tightly packed (stride 0).
        GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVertexBuffer);
        GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, mTextureBuffer);

        for (int i = 0; i < FACE_COUNT; i++) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextures[i]);
            // Face i uses vertices 4i to 4i+3; for the top face (i = 4) that is vertices 16 to 19.
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, i * 4, 4);
        }

        // Client states are turned off again so later draws that use no arrays don't read these
        // buffers.
        GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
    }
}
