/*
 * Wraps an Android SurfaceTexture on its own HandlerThread and hands each new frame's texture
 * transform and timestamp to a native peer. The constructor blocks until that thread has asked
 * native code for a GL texture, built the SurfaceTexture on it and reported it back, and frame
 * callbacks then arrive on the same thread. Frames are gated by a handshake: once a frame is
 * latched, updatable stays false until updateNextTexImage, and a frame arriving meanwhile is
 * marked pending and replayed then. release zeroes nativePeer, and most methods then return early.
 */
package io.agora.base.internal.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

class NativeSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "NativeSurfaceTexture";

    /**
     * Set to null by release, so callers copy it into a local before checking it.
     */
    private Handler mThreadHandler;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Not read in this class; setRotation and setMirror only use these to mark the cached
     * transform dirty.
     */
    protected int mNativeRotation;
    protected boolean mNativeMirror;
    /**
     * Held weakly; when no provider is reachable, frames use rotation 0, back camera, orientation
     * 0 and no meta info.
     */
    private WeakReference<VideoFrameExtraInfoProvider> extraInfoProviderRef = new WeakReference<>(null);
    /**
     * Native handle; 0 means released, and it is checked before each native call.
     */
    private volatile long nativePeer;
    /**
     * True while the consumer can take another frame; cleared after each latched frame and set
     * again by updateNextTexImage.
     */
    private volatile boolean updatable = true;
    private volatile boolean listenerEnable = false;
    /**
     * Guarded by stateLock; records that a frame arrived while updatable was false.
     */
    private boolean hasPendingFrame = false;
    private final Object stateLock = new Object();

    private final float[] texMatrixArray = new float[16];
    private final float[] prevTexMatrixArray = new float[16];
    /**
     * Null until the first frame builds it, then reused while the inputs stay the same.
     */
    private float[] cachedFinalMatrixArray;
    /**
     * Starts true so that the first frame always builds the cached matrix.
     */
    private boolean transformDirty = true;
    private boolean prevFrontCamera;
    private int prevCameraNativeOrientation;
    private boolean prevIsCamera1;

    /**
     * Rechecks the flag under the lock because another onFrameAvailable may have consumed the
     * pending frame before this posted replay runs.
     */
    private final Runnable consumePendingFrameRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (stateLock) {
                if (!hasPendingFrame) {
                    return;
                }
            }
            onFrameAvailable(surfaceTexture);
        }
    };

    /**
     * Starts a thread named after the peer and waits on invokeAtFrontUninterruptibly, so when the
     * constructor returns, setup has either set surfaceTexture or failed.
     */
    NativeSurfaceTexture(long peer) {
        nativePeer = peer;
        Logging.i(TAG, "create peer=" + peer);
        final HandlerThread handler = new HandlerThread("NativeSurfaceTexture@" + peer);
        handler.start();
        mThreadHandler = new Handler(handler.getLooper());
        ThreadUtils.invokeAtFrontUninterruptibly(mThreadHandler, new Runnable() {
            @Override
            public void run() {
                Logging.i(TAG, "HandlerThread started for peer=" + peer);
                // The peer is read once here; release may zero nativePeer meanwhile, so it is
                // checked again after texture creation.
                final long currentPeer = nativePeer;
                if (currentPeer == 0L) {
                    Logging.w(TAG, "prepare ignored after release");
                    return;
                }
                final int texId = nativePrepareAndCreateTexture(nativePeer);
                // A texture id of 0 means native creation failed; surfaceTexture then stays null,
                // and later frames, getSurface and setDefaultBufferSize do nothing or return null.
                if (texId == 0 || nativePeer == 0L) {
                    Logging.w(TAG, "prepare failed peer=" + currentPeer + " texId=" + texId);
                    return;
                }
                // 基于OpenGLES的texId，创建SurfaceTexture对象
                surfaceTexture = new SurfaceTexture(texId);
                // 在本对象的线程上监听图像可用
                surfaceTexture.setOnFrameAvailableListener(NativeSurfaceTexture.this, mThreadHandler);

                nativeOnSurfaceCreated(currentPeer, surfaceTexture);
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Runs on the private thread, either from the SurfaceTexture listener or replayed by
        // consumePendingFrameRunnable.
        if (nativePeer == 0L) {
            return;
        }
        if (!listenerEnable) {
            Logging.w(TAG, "onFrameAvailable >> check failed for !listenerEnable");
            return;
        }

        int frameRotation = 0;
        boolean frontCamera = false;
        int cameraNativeOrientation = 0;
        boolean isCamera1 = false;

        // The latch and the flag change happen together under stateLock, so updateNextTexImage
        // cannot interleave between them.
        synchronized (stateLock) {
            if (surfaceTexture == null) {
                hasPendingFrame = false;
                return;
            }
            // 上一帧尚未被消费时，记下待处理帧，等 updateNextTexImage 再处理
            if (!updatable) {
                hasPendingFrame = true;
                return;
            }
            try {
                // 即将最新的图像提升为目标纹理的内容，并从队列中删除该缓冲区。
                // 该函数必须在启用了SurfaceTexture的OpenGL ES上下文中以及要更新纹理对象的context中进行调用。
                EglBaseLock.lock(new Runnable() {
                    @Override
                    public void run() {
                        surfaceTexture.updateTexImage();
                    }
                });
            } catch (IllegalStateException e) {
                // A failed latch clears the pending mark and leaves updatable true, so the next
                // frame is tried as usual.
                Logging.e(TAG, "updateTexImage failed", e);
                hasPendingFrame = false;
                return;
            }

            hasPendingFrame = false;
            // Holds back further latches until the consumer calls updateNextTexImage.
            updatable = false;
        }

        // 读取当前帧的纹理变换矩阵
        surfaceTexture.getTransformMatrix(texMatrixArray);
        VideoFrameExtraInfoProvider extraInfoProvider = extraInfoProviderRef.get();
        if (extraInfoProvider != null) {
            frameRotation = extraInfoProvider.getFrameRotation();
            frontCamera = extraInfoProvider.isFrontCamera();
            cameraNativeOrientation = extraInfoProvider.getCameraNativeOrientation();
            isCamera1 = extraInfoProvider.isCamera1();
        }

        // Rebuilds only when forced, when any matrix bit changed or when the camera values changed;
        // otherwise the cached result is reused.
        if (transformDirty || !matrixEquals(texMatrixArray, prevTexMatrixArray)
                || frontCamera != prevFrontCamera || isCamera1 != prevIsCamera1
                || cameraNativeOrientation != prevCameraNativeOrientation) {
            System.arraycopy(texMatrixArray, 0, prevTexMatrixArray, 0, 16);
            prevFrontCamera = frontCamera;
            prevIsCamera1 = isCamera1;
            prevCameraNativeOrientation = cameraNativeOrientation;
            Matrix texMatrix = RendererCommon.convertMatrixToAndroidGraphicsMatrix(texMatrixArray);
            Matrix transformMatrix = new Matrix();
            // Builds a correction about the texture centre: a point is shifted by -0.5, rotated,
            // mirrored in x for a front camera, then shifted back; for example, with a front
            // camera and no rotation, corner (0,0) goes to (-0.5,-0.5), then (0.5,-0.5), then
            // (1,0).
            transformMatrix.preTranslate(0.5f, 0.5f);
            if (frontCamera) {
                transformMatrix.preScale(-1f, 1.0f);
            }
            // Camera1 frames get no rotation here; for other cameras the native orientation is
            // undone, for example 90 gives preRotate(-90).
            transformMatrix.preRotate(isCamera1 ? 0 : -cameraNativeOrientation);
            transformMatrix.preTranslate(-0.5f, -0.5f);
            Matrix finalMatrix = new Matrix(texMatrix);
            // 应用该矩阵
            finalMatrix.preConcat(transformMatrix);
            // 最终的纹理矩阵
            cachedFinalMatrixArray = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(finalMatrix);
            transformDirty = false;
        }

        // Timestamp of the image just latched, in nanoseconds.
        long ts = surfaceTexture.getTimestamp();
        Object metaInfo = null;
        if (extraInfoProvider != null) {
            metaInfo = extraInfoProvider.getVideoFrameMetaInfo();
        }

        // The rotation and mirror passed here come from the provider, not from mNativeRotation or
        // mNativeMirror.
        nativeOnFrameAvailableUpdated(nativePeer, cachedFinalMatrixArray,
                ts, frameRotation, cameraNativeOrientation, frontCamera, metaInfo);
    }


    // 判断 texture-to-OpenGL transform matrix 纹理到gl矩阵变换 是否相等。
    private static boolean matrixEquals(float[] a, float[] b) {
        for (int i = 0; i < 16; i++) {
            // Comparing raw bits treats the same NaN as equal and 0.0 and -0.0 as different,
            // unlike ==; any bit change forces a rebuild.
            if (Float.floatToRawIntBits(a[i]) != Float.floatToRawIntBits(b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts without waiting; the size is applied later on the private thread and skipped if
     * release ran first.
     */
    void setDefaultBufferSize(final int width, final int height) {
        final Handler handler = mThreadHandler;
        if (nativePeer == 0L || handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (nativePeer != 0L && surfaceTexture != null) {
                    // 设置此SurfaceTexture的图像缓冲区的默认大小。
                    surfaceTexture.setDefaultBufferSize(width, height);
                }
            }
        });
    }

    /**
     * Blocks until the flag is set on the private thread, so frames handled after this returns see
     * the new value.
     */
    void enableListener(final boolean enable) {
        Logging.i(TAG, "enableListener " + enable);
        final Handler handler = mThreadHandler;
        if (handler == null) {
            return;
        }
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                listenerEnable = enable;
            }
        });
    }

    /**
     * Blocks until teardown has run on the private thread, then quits its looper and drops the
     * handler, so later calls return early.
     */
    void release() {
        final Handler handler = mThreadHandler;
        if (handler == null) {
            return;
        }
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                Logging.i(TAG, "release peer=" + nativePeer + ", listenerEnable=" + listenerEnable);
                // Clearing queued messages first keeps pending-frame replays and buffer-size posts
                // from running on a released texture.
                handler.removeCallbacksAndMessages(null);
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                if (surfaceTexture != null) {
                    // The listener is detached before release so that no callback reaches the dead
                    // texture.
                    surfaceTexture.setOnFrameAvailableListener(null);
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                nativeOnSurfaceDestroyed(nativePeer);
                // Zeroed only after the destroy callback, which still receives the live peer.
                nativePeer = 0L;
                listenerEnable = false;
            }
        });
        handler.getLooper().quitSafely();
        mThreadHandler = null;
    }

    /**
     * Returns the cached Surface without switching threads; otherwise it builds the Surface once
     * on the private thread and caches it, or returns null after release or failed setup.
     */
    Surface getSurface() {
        final Handler handler = mThreadHandler;
        if (nativePeer == 0L || handler == null) {
            return null;
        }
        if (surface != null) {
            return surface;
        }
        // 创建一个用于渲染到该 SurfaceTexture 的 Surface
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<Surface>() {
            @Override
            public Surface call() throws Exception {
                if (nativePeer == 0L || surfaceTexture == null) {
                    return null;
                }
                surface = new Surface(surfaceTexture);
                return surface;
            }
        });
    }

    SurfaceTexture getSurfaceTexture() {
        if (nativePeer == 0L) {
            return null;
        }
        // A plain field read with no switch to the private thread, so it may be null while setup
        // has failed or during release.
        return surfaceTexture;
    }

    /**
     * Only marks the cached transform dirty; the rotation itself is not used to build the matrix.
     */
    public void setRotation(int rotation) {
        this.mNativeRotation = rotation;
        transformDirty = true;
    }

    public void setMirror(boolean mirror) {
        this.mNativeMirror = mirror;
        transformDirty = true;
    }

    public void setVideoFrameExtraInfoProvider(VideoFrameExtraInfoProvider provider) {
        // Changing the provider does not mark the transform dirty; the next frame rebuilds only if
        // the camera values it reports differ.
        extraInfoProviderRef = new WeakReference<>(provider);
    }

    /**
     * Called once the consumer is done with the last frame: it reopens the latch and, if a frame
     * was held back, posts a replay outside stateLock; otherwise the next listener callback
     * latches directly.
     */
    public void updateNextTexImage() {
        final Handler handler = mThreadHandler;
        if (nativePeer == 0L || handler == null) {
            return;
        }
        synchronized (stateLock) {
            updatable = true;
            if (!hasPendingFrame) {
                return;
            }
        }
        handler.post(consumePendingFrameRunnable);
    }

    /**
     * Returns the GL texture id, and 0 on failure, as checked in the constructor.
     */
    private native int nativePrepareAndCreateTexture(long nativePeer);
    private native void nativeOnFrameAvailableUpdated(long nativePeer, float[] mtx, long ts,
                                                      int rotation, int orientation, boolean mirrored, Object metaInfo);

    private native void nativeOnSurfaceCreated(long nativePeer, SurfaceTexture st);
    private native void nativeOnSurfaceDestroyed(long nativePeer);
}
