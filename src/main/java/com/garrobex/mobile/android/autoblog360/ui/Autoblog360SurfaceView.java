/*
 * Turns touch gestures and device orientation into camera changes on a CubeRenderer by writing its
 * public angle and scale fields from the UI and sensor callbacks. Every touch event goes to the
 * ScaleGestureDetector for pinch zoom. A single-finger move past the touch slop turns the camera,
 * and an ACTION_UP with no drag is hit-tested against the renderer's hotspots. Sensor readings
 * become a device-to-world rotation matrix in one of three modes, and turnCamera applies only the
 * change in heading and elevation since the previous reading. initView must run before any touch
 * or sensor callback, since every path dereferences mRenderer.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.garrobex.mobile.android.autoblog360.gl.CubeRenderer;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;

/**
 * Shows the interior cube. A drag turns the camera, a pinch zooms, a tap on a shown hotspot is
 * reported to the CollisionListener. While the sensors are on, turning the device turns the
 * camera by the same amount, on top of whatever the drags did.
 */
public class Autoblog360SurfaceView extends GLSurfaceView implements SensorEventListener {

    /** Told the index, in the renderer's hotspots, of the hotspot a tap hit. */
    public interface CollisionListener {
        /**
         * Called from onTouchEvent with the lowest index whose hotspot contains the tap, so
         * overlapping hotspots report only one.
         */
        void collidedWith(int index);
    }

    /** Degrees the camera turns for each pixel dragged, at scale 1. */
    private static final float TOUCH_SCALE_FACTOR = 180.0f / 320;
    /** Zoom range; the renderer's field of view is 45 degrees divided by the scale. */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 4.0f;
    /** The camera's up and down angle stays in this range, where the renderer's eye rises steadily. */
    private static final float MAX_ANGLE_Y = 90.0f;

    /** Values of the "sensor_id" pref. */
    private static final int SENSOR_MODE_ROTATION_VECTOR = 0;
    /**
     * Mode 1 uses the accelerometer and magnetometer alone; mode 2 also integrates the gyroscope
     * between their readings.
     */
    private static final int SENSOR_MODE_ACC_MAG = 1;
    private static final int SENSOR_MODE_ACC_MAG_GYRO = 2;
    /** Weight of each new accelerometer or magnetometer reading in the smoothed value. */
    private static final float FILTER_ALPHA = 0.15f;
    /** Weight of the accelerometer + magnetometer orientation against the integrated gyroscope. */
    private static final float FUSION_WEIGHT = 0.02f;
    /**
     * SensorEvent timestamps are in nanoseconds; this turns their differences into seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    private CubeRenderer mRenderer;
    private CollisionListener mListener;

    // touch
    private ScaleGestureDetector mScaleDetector;
    /**
     * Scaled to the screen density. A move that stays within this many pixels of the down point on
     * both axes is still a tap.
     */
    private int mTouchSlop;
    private float mPreviousX;
    private float mPreviousY;
    /**
     * Set once the gesture moves past the slop or a second finger lands; ACTION_UP hit-tests only
     * while it is false.
     */
    private boolean mIsDragged;

    // sensors
    private SensorManager mSensorManager;
    /**
     * Set by turnSensorsOff and kept across pause, so onResume knows whether to restart the
     * sensors.
     */
    private boolean mIsSensorsOff;
    /**
     * Tracks onResume and onPause, so turnSensorsOff never registers listeners while the view is
     * paused.
     */
    private boolean mIsResumed;
    /**
     * One of the SENSOR_MODE values, chosen again on each startSensors.
     */
    private int mSensorMode;
    /**
     * Low-pass filtered readings. Each mHas flag stays false until its sensor has reported once,
     * and smooth takes that first reading unfiltered.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;
    /** Device to world rotation, row major 3x3 as SensorManager gives it. */
    private float[] mRotationMatrix = new float[9];
    /** Mode 2: the gyroscope-integrated rotation, pulled toward the accelerometer + magnetometer one. */
    private float[] mFusedMatrix = new float[9];
    /**
     * False until the first accelerometer + magnetometer matrix seeds mFusedMatrix; gyroscope
     * events before that are dropped.
     */
    private boolean mHasFused;
    /**
     * Nanosecond time of the previous gyroscope event. Zero means there was none yet, so the first
     * event only records its time.
     */
    private long mGyroTimestamp;
    /**
     * Scratch arrays reused on every gyroscope event so the callback allocates nothing: a rotation
     * vector (x, y, z, w), its matrix and the product before it is copied back.
     */
    private float[] mDeltaVector = new float[4];
    private float[] mDeltaMatrix = new float[9];
    private float[] mProduct = new float[9];
    /** The view direction's heading and elevation at the last reading, in degrees. */
    private boolean mHasOrientation;
    private float mLastHeading;
    private float mLastElevation;

    public Autoblog360SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the zoom by the pinch's step factor and clamps it: at 3.5, a 1.25
                // step gives 4.375, which is held at 4.0.
                mRenderer.mScaleFactor = Math.max(MIN_SCALE,
                        Math.min(mRenderer.mScaleFactor * detector.getScaleFactor(), MAX_SCALE));
                return true;
            }
        });
    }

    /**
     * Makes the renderer for the six face images (front, right, back, left, top, bottom) and the
     * hotspots. A GL wrapper must be set before this.
     */
    public void initView(Context context, String[] faceUrls, HotSpot[] hotspots) {
        mRenderer = new CubeRenderer(context, faceUrls, hotspots);
        // GLSurfaceView accepts setRenderer only once and then starts its GL thread, so initView
        // must be called exactly once per view.
        setRenderer(mRenderer);
    }

    public void setListener(CollisionListener listener) {
        mListener = listener;
    }

    public void showHotSpots(boolean show) {
        // Also gates tap hit-testing in onTouchEvent, so hidden hotspots never report taps.
        mRenderer.mIsShowHotSpots = show;
    }

    /** Turns the camera back to the front face, unzoomed. */
    public void reset() {
        mRenderer.mAngleOfRotationX = 0;
        mRenderer.mAngleOfRotationY = 0;
        mRenderer.mScaleFactor = 1.0f;
    }

    /** Sensors are only listened to while they are on and the view is resumed. */
    public void turnSensorsOff(boolean off) {
        mIsSensorsOff = off;
        // While paused, only the flag changes and onResume reads it. While resumed, listeners are
        // always dropped first, so turning the sensors on twice does not register twice.
        // Restarting also re-reads the pref and clears the orientation baseline.
        if (mIsResumed) {
            stopSensors();
            if (!off) {
                startSensors();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        if (!mIsSensorsOff) {
            startSensors();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        // Unregisters whatever is registered, whatever mIsSensorsOff says, so no readings arrive
        // while paused.
        stopSensors();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Given every event first, so it tracks the pinch even when the switch below ignores that
        // event.
        mScaleDetector.onTouchEvent(e);

        final float x = e.getX();
        final float y = e.getY();
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPreviousX = x;
            mPreviousY = y;
            mIsDragged = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // a pinch is never a tap
            mIsDragged = true;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // the finger that stays down carries on the drag from where it is
            final int index = e.getActionIndex() == 0 ? 1 : 0;
            mPreviousX = e.getX(index);
            mPreviousY = e.getY(index);
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves during a pinch change only the zoom, not the angles.
            if (e.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
                break;
            }
            final float dx = x - mPreviousX;
            final float dy = y - mPreviousY;
            // small jitters of a tap do not count until they leave the touch slop
            if (!mIsDragged && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                break;
            }
            mIsDragged = true;
            // dragging right turns the camera left and dragging down tilts it up, so the
            // picture follows the finger
            mRenderer.mAngleOfRotationX += dx * TOUCH_SCALE_FACTOR / mRenderer.mScaleFactor;
            turnUpDown(-dy * TOUCH_SCALE_FACTOR / mRenderer.mScaleFactor);
            // Updated only after a counted move. A slow start builds up until it leaves the slop,
            // then its whole offset from the down point is applied at once.
            mPreviousX = x;
            mPreviousY = y;
            break;
        case MotionEvent.ACTION_UP:
            // Only a gesture that never dragged or pinched counts as a tap, and only while
            // hotspots are shown and someone is listening.
            if (!mIsDragged && mRenderer.mIsShowHotSpots && mListener != null) {
                final HotSpot[] hotSpots = mRenderer.mHotSpots;
                for (int i = 0; i < hotSpots.length; i++) {
                    if (hotSpots[i].collidesWith(x, y)) {
                        mListener.collidedWith(i);
                        break;
                    }
                }
            }
            break;
        }
        return true;
    }

    private void turnUpDown(float degrees) {
        // Clamps the running up/down angle to [-90, 90]. For example, 80 + 25 gives 90, and the
        // extra 15 is dropped, so a turn back starts from 90.
        mRenderer.mAngleOfRotationY = Math.max(-MAX_ANGLE_Y,
                Math.min(mRenderer.mAngleOfRotationY + degrees, MAX_ANGLE_Y));
    }

    /**
     * Listens to the sensors the "sensor_id" pref names. With none stored (or an unknown value),
     * the rotation vector where the device has one, else accelerometer + magnetometer.
     */
    private void startSensors() {
        // -1 stands for no stored value and falls through to the default below. The pref is read
        // on every start, so a changed setting takes effect at the next resume or sensor toggle.
        mSensorMode = SharedPrefs.getIntPref(getContext(), SharedPrefs.SENSOR_ID, -1);
        if (mSensorMode < SENSOR_MODE_ROTATION_VECTOR || mSensorMode > SENSOR_MODE_ACC_MAG_GYRO) {
            mSensorMode = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                    ? SENSOR_MODE_ROTATION_VECTOR : SENSOR_MODE_ACC_MAG;
        }
        // Clears the filter, fusion and orientation state, so an earlier session's readings are
        // not blended in and the first new reading only sets a baseline.
        mHasOrientation = false;
        mHasGravity = false;
        mHasGeomagnetic = false;
        mHasFused = false;
        mGyroTimestamp = 0;

        if (mSensorMode == SENSOR_MODE_ROTATION_VECTOR) {
            registerSensor(Sensor.TYPE_ROTATION_VECTOR);
        } else {
            registerSensor(Sensor.TYPE_ACCELEROMETER);
            registerSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mSensorMode == SENSOR_MODE_ACC_MAG_GYRO) {
                registerSensor(Sensor.TYPE_GYROSCOPE);
            }
        }
    }

    /** A sensor the device lacks is not registered (SensorManager returns false). */
    private void registerSensor(int type) {
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(type),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopSensors() {
        // Removes this listener from every sensor at once.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the current mode's sensors are registered, so each case runs only in its own mode.
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ROTATION_VECTOR:
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            turnCamera(mRotationMatrix);
            break;
        case Sensor.TYPE_ACCELEROMETER:
            // smooth always returns true, so the flag turns true after the first reading.
            mHasGravity = smooth(mGravity, event.values, mHasGravity);
            accMagChanged();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            mHasGeomagnetic = smooth(mGeomagnetic, event.values, mHasGeomagnetic);
            accMagChanged();
            break;
        case Sensor.TYPE_GYROSCOPE:
            gyroChanged(event);
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // the readings are used whatever their accuracy
    }

    /** Low-pass filter; the first reading is taken as it is. Returns true. */
    private boolean smooth(float[] smoothed, float[] values, boolean hasValue) {
        for (int i = 0; i < 3; i++) {
            smoothed[i] = hasValue ? smoothed[i] + FILTER_ALPHA * (values[i] - smoothed[i]) : values[i];
        }
        return true;
    }

    private void accMagChanged() {
        // Needs both vectors. getRotationMatrix returns false when it cannot compute a rotation
        // from them, and then nothing changes.
        if (!mHasGravity || !mHasGeomagnetic
                || !SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic)) {
            return;
        }
        // Mode 1 turns the camera directly. Mode 2 only seeds or corrects the gyroscope's matrix,
        // and its gyroscope events turn the camera.
        if (mSensorMode == SENSOR_MODE_ACC_MAG) {
            turnCamera(mRotationMatrix);
        } else if (!mHasFused) {
            System.arraycopy(mRotationMatrix, 0, mFusedMatrix, 0, 9);
            mHasFused = true;
        } else {
            // pulls the gyroscope's estimate slowly toward the drift-free one
            for (int i = 0; i < 9; i++) {
                // Element-wise blend that closes 2% of the gap per reading: an element at 0.50
                // against 1.00 moves to 0.51.
                mFusedMatrix[i] += FUSION_WEIGHT * (mRotationMatrix[i] - mFusedMatrix[i]);
            }
        }
    }

    /** Mode 2: turns the fused rotation by the gyroscope's rate over the time since its last reading. */
    private void gyroChanged(SensorEvent event) {
        // Gyroscope data is dropped until an accelerometer + magnetometer matrix exists to
        // integrate from.
        if (!mHasFused) {
            return;
        }
        if (mGyroTimestamp != 0) {
            // For example, events 20,000,000 ns apart give dt = 0.02 s.
            final float dt = (event.timestamp - mGyroTimestamp) * NS2S;
            // Angular speed in rad/s; dividing the readings by it gives the unit rotation axis.
            final float omega = (float) Math.sqrt(event.values[0] * event.values[0]
                    + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            // At zero speed the axis is undefined and the rotation is the identity, so the matrix
            // is left as it is.
            if (omega > 0) {
                // Builds the unit quaternion for turning θ = omega·dt about the axis as
                // (axis·sin(θ/2), cos(θ/2)). Dividing by omega normalises the axis; 1 rad/s for
                // 0.02 s gives θ = 0.02 rad.
                final float sinHalf = (float) Math.sin(omega * dt / 2) / omega;
                mDeltaVector[0] = event.values[0] * sinHalf;
                mDeltaVector[1] = event.values[1] * sinHalf;
                mDeltaVector[2] = event.values[2] * sinHalf;
                mDeltaVector[3] = (float) Math.cos(omega * dt / 2);
                SensorManager.getRotationMatrixFromVector(mDeltaMatrix, mDeltaVector);
                // the rotation is in device axes, so it applies on the right
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Row-major product mFusedMatrix × mDeltaMatrix, built in mProduct because
                        // writing into mFusedMatrix would overwrite entries still needed.
                        mProduct[row * 3 + col] = mFusedMatrix[row * 3] * mDeltaMatrix[col]
                                + mFusedMatrix[row * 3 + 1] * mDeltaMatrix[3 + col]
                                + mFusedMatrix[row * 3 + 2] * mDeltaMatrix[6 + col];
                    }
                }
                System.arraycopy(mProduct, 0, mFusedMatrix, 0, 9);
            }
        }
        // Stored on every path, including zero speed, so the next dt spans just one interval.
        mGyroTimestamp = event.timestamp;
        // Runs on every gyroscope event, so in mode 2 the camera follows at the gyroscope's rate.
        turnCamera(mFusedMatrix);
    }

    /**
     * Turns the camera by how much the direction out of the back of the device turned since the
     * last reading: heading (clockwise from north) to the left and right, elevation up and down.
     * 
     * @param r device to world rotation (world x east, y north, z up), row major
     */
    private void turnCamera(float[] r) {
        // the device's -z axis in world coordinates
        final float east = -r[2];
        final float north = -r[5];
        final float up = -r[8];
        // Is 1 for an exact rotation. Dividing by it, and clamping, keeps asin's argument in [-1,
        // 1] after the fused matrix's blending and rounding.
        final float length = (float) Math.sqrt(east * east + north * north + up * up);
        // atan2(east, north) is 0 facing north and 90 facing east, within (-180, 180].
        final float heading = (float) Math.toDegrees(Math.atan2(east, north));
        // Between -90 and 90; positive when the back of the device points above the horizon.
        final float elevation = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(up / length, 1))));

        if (mHasOrientation) {
            float turn = heading - mLastHeading;
            // across north the heading jumps by 360
            if (turn > 180) {
                // For example, heading 170 then -170 gives a raw -340, corrected to +20 degrees.
                turn -= 360;
            } else if (turn < -180) {
                turn += 360;
            }
            // turning right lowers the renderer's angle, tilting up lowers its eye
            mRenderer.mAngleOfRotationX -= turn;
            // Shares the ±90 clamp with drags, so tilting beyond it moves nothing until the device
            // tilts back.
            turnUpDown(-(elevation - mLastElevation));
        }
        // Stored even on the first reading, which only sets the baseline, so turning sensors on
        // never makes the view jump.
        mLastHeading = heading;
        mLastElevation = elevation;
        mHasOrientation = true;
    }
}
