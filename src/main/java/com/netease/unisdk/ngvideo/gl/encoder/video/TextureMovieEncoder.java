/*
 * Recording is driven from the caller's thread through startRecording, frameAvailable and
 * stopRecording, which only post START, FRAME and STOP messages to a Handler on a thread this
 * class starts; all codec, muxer and EGL work runs there, in message order. mFence hands the new
 * Handler back to startRecording and guards mRunning. prepare builds the codec, muxer, EGL context
 * and input filter. Each frame first drains ready output, then draws and swaps into the codec's
 * surface. finish drains to end of stream, releases everything and quits the looper, after which
 * run clears the Handler so a later recording starts a fresh thread.
 */
package com.netease.unisdk.ngvideo.gl.encoder.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.gl.camera.CameraFilter;
import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Encodes the preview's frames into an H.264 mp4 on its own thread, drawing each frame's texture
 * into the encoder's input surface with a GL context shared with the preview. The texture is the
 * camera's own (OES) one, or once a filter is set, the camera filter's output, drawn again
 * through that filter.
 */
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "TextureMovieEncoder";
    private static final String MIME = "video/avc";
    private static final int MSG_START = 0;
    private static final int MSG_FRAME = 1;
    private static final int MSG_STOP = 2;

    /**
     * Lock and wait object for the handoff between startRecording and run, and for mRunning and
     * the clearing of mHandler.
     */
    private final Object mFence = new Object();
    /**
     * Volatile because it is set and cleared on the encoder thread but read without the lock by
     * stopRecording and frameAvailable.
     */
    private volatile Handler mHandler;
    private boolean mRunning;

    /**
     * Written by the preview thread; frameAvailable copies its current value into each frame
     * message, so a later change never alters a queued frame.
     */
    private volatile int mTextureId;
    private int mPreviewWidth, mPreviewHeight;
    private FloatBuffer mCubeBuffer, mTextureBuffer;
    private Context mContext;
    private FilterType mFilterType;

    // the encoder thread's own
    private EncoderConfig mConfig;
    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    /**
     * Stays -1 until the codec reports its output format, because the muxer track can only be
     * added from that format.
     */
    private int mTrack;
    private boolean mMuxerStarted;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private Surface mInputSurface;
    private GPUFilter mInput;

    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final EGLContext eglContext;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.eglContext = sharedContext;
        }
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setCubeBuffer(FloatBuffer buffer) {
        mCubeBuffer = buffer;
    }

    public void setTextureBuffer(FloatBuffer buffer) {
        mTextureBuffer = buffer;
    }

    /** From the next recording on, frames are drawn through a new filter of this type. */
    public void setFilter(Context context, FilterType type) {
        mContext = context;
        mFilterType = type;
    }

    /** Starts the encoder thread and a new file; ignored while recording. */
    public void startRecording(EncoderConfig config) {
        synchronized (mFence) {
            // A second start while a thread is alive is dropped, so at most one encoder thread and
            // one file exist at a time.
            if (mRunning) {
                return;
            }
            mRunning = true;
            new Thread(this, TAG).start();
            // The wait repeats until run has published its Handler, which also guards against
            // wakeups that arrive before then.
            while (mHandler == null) {
                try {
                    mFence.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Posted after leaving the lock; START is the first message the new thread sees, so
        // prepare runs before any frame.
        mHandler.obtainMessage(MSG_START, config).sendToTarget();
    }

    /** Finishes the file on the encoder thread, then tells the listener there. */
    public void stopRecording(OnEncoderFinishListener listener) {
        // Read once into a local because the encoder thread may set mHandler to null at any moment
        // after the check.
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(MSG_STOP, listener).sendToTarget();
        }
    }

    /** Encodes the current texture as the frame st has just delivered; ignored while not recording. */
    public void frameAvailable(SurfaceTexture st) {
        Handler handler = mHandler;
        long timestamp = st.getTimestamp();
        // A zero timestamp is skipped, so such a frame never reaches the codec with time 0.
        if (handler == null || timestamp == 0) {
            return;
        }
        // A fresh array per frame, since the message is handled later on another thread and a
        // shared array could be overwritten first.
        float[] matrix = new float[16];
        st.getTransformMatrix(matrix);
        handler.obtainMessage(MSG_FRAME, mTextureId, 0, new Object[] {matrix, timestamp}).sendToTarget();
    }

    @Override
    public void run() {
        // The looper must exist before the Handler below is created on this thread.
        Looper.prepare();
        synchronized (mFence) {
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        if (msg.what == MSG_START) {
                            prepare((EncoderConfig) msg.obj);
                        } else if (msg.what == MSG_FRAME) {
                            Object[] frame = (Object[]) msg.obj;
                            drawFrame(msg.arg1, (float[]) frame[0], (Long) frame[1]);
                        } else if (msg.what == MSG_STOP) {
                            finish((OnEncoderFinishListener) msg.obj);
                        }
                    } catch (Exception e) {
                        NgLog.e(TAG, "encoder error : " + e.getMessage());
                        // A failed stop still releases the codec, muxer and EGL and quits the
                        // looper, and the listener is told, so the caller is not left waiting.
                        if (msg.what == MSG_STOP) {
                            release();
                            ((OnEncoderFinishListener) msg.obj).onEncoderFinish();
                        }
                    }
                }
            };
            // Wakes startRecording, which is blocked in mFence.wait until mHandler is no longer
            // null.
            mFence.notifyAll();
        }
        Looper.loop();
        // loop returns only after release quits the looper; clearing both fields here lets the
        // next startRecording create a new thread.
        synchronized (mFence) {
            mHandler = null;
            mRunning = false;
        }
    }

    private void prepare(EncoderConfig config) throws Exception {
        mConfig = config;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        // 30 frames per second with a key frame interval of 1 second, so the stream has a sync
        // frame about every 30 frames.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType(MIME);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface is requested after configure and before start, the only point where
        // MediaCodec allows it.
        mInputSurface = mCodec.createInputSurface();
        mCodec.start();
        mMuxer = new MediaMuxer(config.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The muxer is not started here; drain starts it once the codec's output format is known.
        mTrack = -1;
        mMuxerStarted = false;

        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, count, 0);
        // Sharing config.eglContext makes the preview's textures, whose ids arrive in frame
        // messages, usable in this context.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], config.eglContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the codec's input surface, so each eglSwapBuffers hands one
        // frame to the encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mInputSurface,
                new int[] {EGL14.EGL_NONE}, 0);
        // The context must be current before the filter's init and before any GL call on this
        // thread.
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        // With no filter type the camera's OES texture is drawn by a CameraFilter with the default
        // shaders; otherwise FilterManager builds the chosen filter.
        mInput = mFilterType == null
                ? new CameraFilter(FilterManager.getDefaultVertex(), FilterManager.getDefaultFragment())
                : FilterManager.createFilterForType(mContext, mFilterType);
        mInput.init();
        // Input is sized to the preview and output to the encoded size, so a 1280x720 preview can
        // be scaled into, say, a 640x360 video.
        mInput.onInputSizeChanged(mPreviewWidth, mPreviewHeight);
        mInput.onOutputSizeChanged(config.width, config.height);
    }

    private void drawFrame(int textureId, float[] matrix, long timestamp) {
        if (mCodec == null) {
            return;
        }
        // Output that is already ready is passed to the muxer first, so the codec keeps free
        // buffers for the new frame.
        drain(false);
        GLES20.glViewport(0, 0, mConfig.width, mConfig.height);
        // Only CameraFilter uses the camera's transform matrix; any other filter draws its input
        // texture as given.
        if (mInput instanceof CameraFilter) {
            ((CameraFilter) mInput).setTextureTransformMatrix(matrix);
        }
        mInput.onDrawFrame(textureId, mCubeBuffer, mTextureBuffer);
        // The SurfaceTexture timestamp, in nanoseconds, becomes the frame's presentation time in
        // the file; the swap then submits the frame.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestamp);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    private void finish(OnEncoderFinishListener listener) {
        // With no codec, prepare never got that far, so there is nothing to drain and only the
        // cleanup runs.
        if (mCodec != null) {
            drain(true);
        }
        release();
        listener.onEncoderFinish();
    }

    /** Hands the encoded output to the muxer; at the end of the stream, waits for all of it. */
    private void drain(boolean endOfStream) {
        if (endOfStream) {
            // Ending the input stream makes the codec flush its remaining frames and finally emit
            // a buffer marked end of stream.
            mCodec.signalEndOfInputStream();
        }
        while (true) {
            // Waits up to 10000 microseconds, 10 ms, for each output buffer.
            int index = mCodec.dequeueOutputBuffer(mInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // During recording an empty queue ends the drain; at end of stream the loop keeps
                // polling until the final buffer arrives.
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format carries the codec's config data, so the track is added and the muxer
                // started exactly when the format is announced.
                mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mCodec.getOutputBuffer(index);
                // Config buffers get size 0 so they are not written as samples; their data already
                // reached the muxer through the format.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mInfo.size = 0;
                }
                // Samples that come before the muxer has started are dropped rather than written.
                if (mInfo.size != 0 && mMuxerStarted) {
                    data.position(mInfo.offset);
                    data.limit(mInfo.offset + mInfo.size);
                    mMuxer.writeSampleData(mTrack, data, mInfo);
                }
                // Each dequeued buffer is returned to the codec, written or not, so the codec can
                // reuse it.
                mCodec.releaseOutputBuffer(index, false);
                // Only the end-of-stream flag stops the drain in that mode; other negative index
                // values just loop again.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void release() {
        if (mInput != null) {
            // The filter's GL objects are freed while the EGL context is still current, before it
            // is destroyed below.
            mInput.destroy();
            mInput = null;
        }
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        if (mMuxer != null) {
            // The muxer is stopped only if it was started, since stopping an unstarted MediaMuxer
            // throws.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is made not current before the surface and context are destroyed and the
            // display terminated.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
            mEglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        // Quitting the looper ends Looper.loop in run, which then clears mHandler and mRunning.
        Looper.myLooper().quit();
    }
}
