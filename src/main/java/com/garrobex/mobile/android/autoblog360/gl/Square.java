/*
 * Holds a textured square in direct, native-order float buffers built once in the constructor, and
 * draws it with the fixed-function pipeline. loadGLTexture must run on the GL thread before draw,
 * because draw binds the texture name that loadGLTexture generated. draw turns blending and the
 * two client arrays on only for its own call and switches them off afterwards. Other drawing
 * therefore starts from the same state it had before.
 */
package com.garrobex.mobile.android.autoblog360.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.garrobex.mobile.android.autoblog360.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A flat square from (-1, -1) to (1, 1) at z = 0, textured with the hotspot pin. Scaled by
 * HotSpot.SCALE_FACTOR it covers exactly the hotspot's hit box.
 */
public class Square {

    /** Triangle strip order: bottom left, bottom right, top left, top right. */
    private static final float[] VERTICES = {
            -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0
    };

    /** A bitmap's first row is t = 0, so the image top is t = 0. */
    private static final float[] TEXTURE_COORDS = {
            0, 1, 1, 1, 0, 0, 1, 0
    };

    /**
     * One texture name, filled by glGenTextures in loadGLTexture; it stays zero until then.
     */
    private int[] mTextures = new int[1];
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;

    public Square() {
        // Four bytes per float. The GL10 pointer calls need direct buffers in native byte order.
        mVertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(VERTICES);
        // Rewound so that GL reads from the first vertex rather than from the end that put left
        // behind.
        mVertexBuffer.position(0);

        mTextureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureBuffer.put(TEXTURE_COORDS);
        mTextureBuffer.position(0);
    }

    /** Uploads the pin image. Must run on the GL thread with a current context. */
    public void loadGLTexture(Context context, GL10 gl) {
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.hotspot_exterior_extrapadding);

        // Generating and binding first makes the parameter calls and texImage2D below apply to
        // this texture.
        gl.glGenTextures(1, mTextures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels are now in GL memory, so the Java bitmap can be freed at once.
        bitmap.recycle();
    }

    /** Draws the square with the current matrices, blending the pin's transparent parts. */
    public void draw(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
        gl.glEnable(GL10.GL_BLEND);
        // GLUtils uploads premultiplied alpha
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

        // As a strip, the four vertices make two triangles that together cover the whole square.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_BLEND);
    }
}
