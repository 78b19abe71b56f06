/*
 * Wraps one Android MediaCodec encoder or decoder behind methods that return status ints, arrays
 * or null instead of throwing. The factory methods pick a codec through helper lookups, then
 * create it on a per-instance worker thread with a timeout. A creation error, a creation timeout
 * or a stop/release timeout sets a process-wide flag, and every later factory call then returns
 * null. Callers configure, may create an input surface, start, and drive the dequeue, queue and
 * release buffer loop. Most failures are kept in lastExceptionStatus, and dequeueOutputBuffer
 * caches buffer info and output format for getBufferInfo and getFormatInfo. stopAndRelease or
 * release ends the instance and quits its worker thread.
 */
package io.agora.base.internal.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only released is volatile; the other mutable fields are read and written with no locking, and
 * the worker thread touches only released and the codec it is handed.
 */
final class NativeMediaCodec {

    private static final String TAG = "NativeMediaCodec";

    public static final int BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
    public static final int BUFFER_FLAG_CODEC_CONFIG = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
    public static final int BUFFER_FLAG_END_OF_STREAM = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

    public static final int INFO_TRY_AGAIN_LATER = MediaCodec.INFO_TRY_AGAIN_LATER;
    public static final int INFO_OUTPUT_FORMAT_CHANGED = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    public static final int INFO_OUTPUT_BUFFERS_CHANGED = MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
    /**
     * Custom statuses returned in place of a thrown exception; codecExceptionStatus chooses
     * between them, and both are negative so they cannot be mistaken for a buffer index.
     */
    public static final int INFO_CODEC_EXCEPTION = -10000;
    public static final int INFO_CODEC_FALLBACK_EXCEPTION = -10001;

    private static final String FEATURE_LowLatency = "low-latency";
    private static final String FEATURE_QP_BOUNDS = "qp-bounds";
    /**
     * Both timeouts are in milliseconds and bound how long the caller thread waits on the worker
     * thread, not how long the codec call itself may run.
     */
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
    private static final int CREATE_CODEC_TIMEOUT_MS = 2000;
    /**
     * Sentinel for a QP bound the caller leaves unset; when both bounds equal it, applyQpCapConfig
     * adds no keys.
     */
    private static final int QP_NOT_CONFIGURED = -1;
    /**
     * Static, so it is shared by every instance in the process; the shown code sets it once and
     * never clears it.
     */
    private static final AtomicBoolean mediaCodecUnavailable = new AtomicBoolean(false);

    private final String codecName;
    private final VideoCodecType mimeType;
    private final Map<String, String> params;
    private final MediaCodecInfo mediaCodecInfo;
    /**
     * The worker thread runs createByCodecName, stop and release so that a hanging call can be
     * abandoned after a timeout rather than blocking the caller.
     */
    private final HandlerThread codecHandlerThread;
    private final Handler codecHandler;
    private Surface inputSurface;
    /**
     * Null until creation succeeds and set back to null by release and stopAndRelease; most
     * methods return -1 or null while it is null.
     */
    private MediaCodec codec;
    /**
     * Reused by every dequeueOutputBuffer call; its fields are copied into the last* fields below
     * only when a real buffer index comes back.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * 0 after the last tracked call succeeded, otherwise INFO_CODEC_EXCEPTION or
     * INFO_CODEC_FALLBACK_EXCEPTION from the last failing call.
     */
    private int lastExceptionStatus;
    /**
     * Volatile because the creation task on the worker thread reads it while the caller thread
     * sets it during release.
     */
    private volatile boolean released;

    /**
     * Snapshot of the BufferInfo from the latest dequeueOutputBuffer call that returned an index
     * of zero or more; getBufferInfo reads it.
     */
    private int lastOffset;
    private int lastSize;
    private long lastPresentationTimeUs;
    private int lastFlags;

    // decoder
    private int outputWidth;
    /**
     * Filled only by refreshOutputFormat when a dequeue reports INFO_OUTPUT_FORMAT_CHANGED; all
     * stay 0 before that.
     */
    private int outputHeight;
    private int outputStride;
    private int outputSliceHeight;
    private int outputColorFormat;
    private boolean hasCrop;
    private int cropLeft;
    private int cropRight;
    private int cropTop;
    private int cropBottom;

    /**
     * The worker thread starts here, so each instance must later reach release or stopAndRelease
     * for that thread to quit.
     */
    private NativeMediaCodec(String codecName, VideoCodecType mimeType, MediaCodecInfo mediaCodecInfo, Map<String, String> params) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.mediaCodecInfo = mediaCodecInfo;
        this.params = params;
        codecHandlerThread = new HandlerThread("NativeMediaCodec-Worker-" + codecName);
        codecHandlerThread.start();
        codecHandler = new Handler(codecHandlerThread.getLooper());
    }


    @Nullable
    static NativeMediaCodec createEncoder(String videoCodec, Map<String, String> params, boolean textureInput) {
        // The flag is checked both before and after findCodecForType, because another instance can
        // set it while the lookup runs.
        if (mediaCodecUnavailable.get()) {
            Logging.w(TAG, "skip native encoder because MediaCodec is unavailable: " + videoCodec);
            return null;
        }
        VideoCodecType mimeType = VideoCodecType.valueOf(videoCodec);
        MediaCodecInfo info = VideoEncoderUtils.findCodecForType(mimeType, textureInput, HardwareVideoEncoderFactory.parseGoogleEnc(params), HardwareVideoEncoderFactory.parseSkipCodecByName(params));
        if (info == null) {
            return null;
        }
        if (mediaCodecUnavailable.get()) {
            Logging.w(TAG, "skip native encoder because MediaCodec became unavailable: " + videoCodec);
            return null;
        }
        NativeMediaCodec encoder = new NativeMediaCodec(info.getName(), mimeType, info, params);
        // On a failed creation, release still has to run so the worker thread started by the
        // constructor quits.
        if (!encoder.createByCodecNameWithTimeout()) {
            encoder.release();
            return null;
        }
        return encoder;
    }

    @Nullable
    static NativeMediaCodec createDecoder(String videoCodec, Map<String, String> params) {
        if (mediaCodecUnavailable.get()) {
            Logging.w(TAG, "skip native decoder because MediaCodec is unavailable: " + videoCodec);
            return null;
        }
        VideoCodecType mimeType = VideoCodecType.valueOf(videoCodec);
        MediaCodecInfo info = VideoDecoderUtils.findCodecForType(mimeType, HardwareVideoDecoderFactory.parseGoogleDec(params),
                HardwareVideoDecoderFactory.parseGoogleDav1dDec(params),
                HardwareVideoDecoderFactory.parseSkipCodecByName(params));
        if (info == null) {
            return null;
        }
        if (mediaCodecUnavailable.get()) {
            Logging.w(TAG, "skip native decoder because MediaCodec became unavailable: " + videoCodec);
            return null;
        }
        NativeMediaCodec decoder = new NativeMediaCodec(info.getName(), mimeType, info, params);
        if (!decoder.createByCodecNameWithTimeout()) {
            decoder.release();
            return null;
        }
        return decoder;
    }

    private static void markMediaCodecUnavailable(String codecName, String reason) {
        // compareAndSet makes only the first caller log; later calls leave the flag set and stay
        // silent.
        if (mediaCodecUnavailable.compareAndSet(false, true)) {
            Logging.e(TAG, "mark all native MediaCodec unavailable, trigger codec: " + codecName + ", reason: " + reason);
        }
    }

    /**
     * Posts createByCodecName to the front of the worker queue and waits at most
     * CREATE_CODEC_TIMEOUT_MS. A null result is taken as a timeout, and timedOut is then set so
     * that a codec the worker finishes creating later releases itself instead of being kept. The
     * task also drops its codec when released is already set. Returns true only when a codec was
     * stored in the codec field.
     */
    private boolean createByCodecNameWithTimeout() {
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        MediaCodec createdCodec;
        try {
            createdCodec = ThreadUtils.invokeAtFrontUninterruptibly(codecHandler, CREATE_CODEC_TIMEOUT_MS, () -> {
                MediaCodec createdByName = MediaCodec.createByCodecName(codecName);
                if (timedOut.get() || released) {
                    try {
                        createdByName.release();
                    } catch (RuntimeException e) {
                        Logging.e(TAG, "release late-created codec failed: " + codecName, e);
                    }
                    return null;
                }
                return createdByName;
            });
        } catch (Exception e) {
            // When the instance was already released, the failure is put down to shutdown, so the
            // global flag is left unset.
            if (!released) {
                markMediaCodecUnavailable(codecName, "create exception");
                Logging.e(TAG, "MediaCodec.createByCodecName failed: " + codecName, e);
            }
            return false;
        }
        // Null covers both the wait running out and the task dropping its codec because the
        // instance was released.
        if (createdCodec == null) {
            timedOut.set(true);
            if (!released) {
                markMediaCodecUnavailable(codecName, "create timeout");
                Logging.e(TAG, "MediaCodec.createByCodecName timeout: " + codecName + ", timeoutMs=" + CREATE_CODEC_TIMEOUT_MS);
            }
            return false;
        }
        codec = createdCodec;
        Logging.i(TAG, "MediaCodec.createByCodecName succeeded: " + codecName);
        return true;
    }

    /**
     * Plain prefix match; callers pass a lowercased name because the prefixes are lowercase.
     */
    private static boolean isQcomCodec(String codecName) {
        return codecName.startsWith("omx.qcom.")
                || codecName.startsWith("c2.qti.")
                || codecName.startsWith("c2.qcom.");
    }

    private static boolean isMtkCodec(String codecName) {
        return codecName.startsWith("omx.mtk.")
                || codecName.startsWith("c2.mtk.");
    }

    @Keep
    String getName() {
        return codecName;
    }

    @Keep
    static int[] getEncoderStyleInfo(String videoCodec, String mimeType, boolean useSurface) {
        int[] result = new int[2];
        VideoEncoder.EncoderStyle encoderStyle = BitrateAdjusterHelper.getEncoderStyle(videoCodec, mimeType, useSurface);
        result[0] = encoderStyle.bitrateAdjustment;
        result[1] = encoderStyle.isNeedResetWhenDownBps ? 1 : 0;
        return result;
    }

    /**
     * A VideoCodecStatus.ERROR classification maps to INFO_CODEC_EXCEPTION; any other
     * classification maps to INFO_CODEC_FALLBACK_EXCEPTION.
     */
    private static int codecExceptionStatus(RuntimeException e) {
        if (MediaCodecUtils.isMediaCodecException(e) == VideoCodecStatus.ERROR) {
            return INFO_CODEC_EXCEPTION;
        }
        return INFO_CODEC_FALLBACK_EXCEPTION;
    }

    @Keep
    int getLastExceptionStatus() {
        return lastExceptionStatus;
    }

    @Nullable
    @Keep
    static String getDeviceModel() {
        return Build.MODEL;
    }

    @Keep
    int[] getEncoderInfo(boolean isSurface) {
        int[] result = new int[15];
        result[0] = 0; // colorFormat
        result[1] = 16; // widthAlignment
        result[2] = 4; // heightAlignment
        result[3] = 0; // minWidth;
        result[4] = 0; // maxWidth;
        result[5] = 0; // minHeight;
        result[6] = 0; // maxHeight;
        result[7] = 0; // minBitrate;
        result[8] = 0; // maxBitrate;
        result[9] = 0; // maxInstances;
        result[10] = 0; // supportH264HighProfile;
        result[11] = 0; // supportH265MainProfile;
        result[12] = 0; // preferNV21;
        result[13] = 1; // supportBuiltinQcAsyncEncRefInv
        String mediaCodecName = codecName.toLowerCase();
        // Starts from the name-prefix test; the feature check below can only raise this to 1,
        // never lower it.
        result[14] = isQcomCodec(mediaCodecName) || isMtkCodec(mediaCodecName) ? 1 : 0; // supportDynamicQpRange
        if (mediaCodecInfo == null) {
            return result;
        }
        try {
            MediaCodecInfo.CodecCapabilities cap = mediaCodecInfo.getCapabilitiesForType(mimeType.mimeType());
            Integer colorFormat = MediaCodecUtils.selectColorFormat(isSurface ? MediaCodecUtils.TEXTURE_COLOR_FORMATS : MediaCodecUtils.encoderColorFormats(mediaCodecInfo.getName()), cap);
            result[0] = colorFormat == null ? 0 : colorFormat;
            result[12] = MediaCodecUtils.yuv420spPreferNV21(mediaCodecInfo.getName()) ? 1 : 0;

            MediaCodecInfo.VideoCapabilities v = cap.getVideoCapabilities();
            if (v != null) {
                // Math.max keeps each alignment at least 1 even if the capabilities report 0.
                result[1] = Math.max(v.getWidthAlignment(), 1);
                result[2] = Math.max(v.getHeightAlignment(), 1);
                Range<Integer> wr = v.getSupportedWidths();
                Range<Integer> hr = v.getSupportedHeights();
                Range<Integer> br = v.getBitrateRange();
                if (wr != null) {
                    result[3] = wr.getLower();
                    result[4] = wr.getUpper();
                }
                if (hr != null) {
                    result[5] = hr.getLower();
                    result[6] = hr.getUpper();
                }
                if (br != null) {
                    result[7] = br.getLower();
                    result[8] = br.getUpper();
                }
            }
            result[9] = cap.getMaxSupportedInstances();

            result[10] = HardwareVideoEncoderFactory.isH264HighProfileSupported(true, mediaCodecInfo) ? 1 : 0;
            MediaCodecInfo.CodecProfileLevel[] profileLevels = cap.profileLevels;
            // Sets result[11] when any listed profile level has profile value 2, and stops at the
            // first match.
            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : profileLevels) {
                if (codecProfileLevel.profile == 2) {
                    result[11] = 1;
                    break;
                }
            }

            // The feature query runs only on API S or later; older devices keep the prefix-based
            // answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (cap.isFeatureSupported(FEATURE_QP_BOUNDS)) {
                    result[14] = 1;
                }
            }
        } catch (Exception e) {
            Logging.e(TAG, "getEncoderInfo failed", e);
        }
        return result;
    }

    @Keep
    int configureDecoder(int width, int height, @Nullable Surface surface) {
        if (codec == null || mediaCodecInfo == null) {
            return -1;
        }
        MediaCodecInfo.CodecCapabilities cap;
        try {
            cap = mediaCodecInfo.getCapabilitiesForType(mimeType.mimeType());
        } catch (IllegalArgumentException e) {
            Logging.e(TAG, "getCapabilitiesForType", e);
            return -1;
        }
        Integer colorFormat = null;
        if (surface == null) {
            if (cap != null && cap.colorFormats != null) {
                Logging.i(TAG, "supportedColorFormat : " + Arrays.toString(cap.colorFormats));
            }
            colorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, cap);
            if (colorFormat == null) {
                Logging.e(TAG, "selectColorFormat failed");
                return -2;
            }
        }
        boolean supportLowLatency = false;
        // Low latency is requested only on API R or later and only when the capabilities report
        // the feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (cap != null && cap.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                supportLowLatency = true;
            }
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType.mimeType(), width, height);
            if (surface == null) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            }
            if (supportLowLatency) {
                format.setInteger(FEATURE_LowLatency, 1);
            }
            // The same custom string supplies both extra format keys and the configure flags; when
            // params has no such key, get returns null and the helpers receive null.
            String customString = params.get("av_dec_video_hwdec_config");
            MediaCodecUtils.applyCustomConfig(format, customString);
            int flags = MediaCodecUtils.applyCustomFlags(customString);
            Logging.i(TAG, "configure decoder flags: " + flags + ", format: " + format);
            codec.configure(format, surface, null, flags);
            Logging.i(TAG, "configure done");
            return 0;
        } catch (Exception e) {
            Logging.e(TAG, "configure decoder", e);
            return -1;
        }
    }

    @Keep
    public int configureEncoder(int width, int height, int bitrate, int frameRate, int colorFormat, int bitrateMode, int avcProfile, int avcLevel, int keyFramePeriod, int videoQpMin, int videoQpMax) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType.mimeType(), width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFramePeriod);

            // profile
            if (avcProfile != 0) {
                format.setInteger(MediaFormat.KEY_PROFILE, avcProfile);
            }
            // level
            if (avcLevel != 0) {
                format.setInteger(MediaFormat.KEY_LEVEL, avcLevel);
            }

            String customString = params.get("av_enc_video_hwenc_config");
            MediaCodecUtils.applyCustomConfig(format, customString);
            applyQpCapConfig(format, videoQpMin, videoQpMax);

            Logging.i(TAG, "configure encoder format: " + format);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            lastExceptionStatus = 0;
            return 0;
        } catch (Exception e) {
            lastExceptionStatus = (e instanceof RuntimeException) ? codecExceptionStatus((RuntimeException) e) : INFO_CODEC_FALLBACK_EXCEPTION;
            Logging.e(TAG, "configure encoder", e);
            return lastExceptionStatus;
        }
    }

    private void applyQpCapConfig(MediaFormat format, int videoQpMin, int videoQpMax) {
        // Example: min 10 and max -1 on a codec matching neither prefix sets only the three MIN
        // keys to 10.
        if (videoQpMin == QP_NOT_CONFIGURED && videoQpMax == QP_NOT_CONFIGURED) {
            return;
        }
        // Lowercased because both prefix tests compare against lowercase prefixes.
        String codecSpecialName = codecName.toLowerCase();
        Logging.i(TAG, "applyQpCapConfig, min qp = " + videoQpMin + ", max qp = " + videoQpMax + ", codecName = " + codecName);
        // Codecs matching the first prefix list take separate I-frame and P-frame vendor keys,
        // both given the same bound.
        if (isQcomCodec(codecSpecialName)) {
            if (videoQpMin != QP_NOT_CONFIGURED) {
                format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", videoQpMin);
                format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", videoQpMin);
            }
            if (videoQpMax != QP_NOT_CONFIGURED) {
                format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-max", videoQpMax);
                format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", videoQpMax);
            }
        } else if (isMtkCodec(codecSpecialName)) {
            if (videoQpMin != QP_NOT_CONFIGURED) {
                format.setInteger("vendor.mtk.venc.dynamic.qpbound.min", videoQpMin);
            }
            if (videoQpMax != QP_NOT_CONFIGURED) {
                format.setInteger("vendor.mtk.venc.dynamic.qpbound.max", videoQpMax);
            }
        } else {
            // Any other codec gets the standard platform QP keys, with the overall, I-frame and
            // P-frame variants set to one value.
            if (videoQpMin != QP_NOT_CONFIGURED) {
                format.setInteger(MediaFormat.KEY_VIDEO_QP_MIN, videoQpMin);
                format.setInteger(MediaFormat.KEY_VIDEO_QP_I_MIN, videoQpMin);
                format.setInteger(MediaFormat.KEY_VIDEO_QP_P_MIN, videoQpMin);
            }
            if (videoQpMax != QP_NOT_CONFIGURED) {
                format.setInteger(MediaFormat.KEY_VIDEO_QP_MAX, videoQpMax);
                format.setInteger(MediaFormat.KEY_VIDEO_QP_I_MAX, videoQpMax);
                format.setInteger(MediaFormat.KEY_VIDEO_QP_P_MAX, videoQpMax);
            }
        }
    }

    @Nullable
    public Surface createInputSurface() {
        try {
            releaseInputSurface();
            inputSurface = codec.createInputSurface();
            return inputSurface;
        } catch (Exception e) {
            Logging.e(TAG, "create input surface failed", e);
            return null;
        }
    }

    private void releaseInputSurface() {
        // The field is cleared before release is called, so a release that throws still leaves no
        // reference to the old surface.
        Surface surface = inputSurface;
        inputSurface = null;
        if (surface != null) {
            surface.release();
        }
    }

    @Keep
    int start() {
        if (codec == null) {
            return -1;
        }
        try {
            codec.start();
            return 0;
        } catch (Exception e) {
            Logging.e(TAG, "start codec failed", e);
            return -1;
        }
    }

    @Keep
    int stopAndRelease() {

        try {
            releaseInputSurface();
        } catch (RuntimeException e) {
            Logging.e(TAG, "release input surface failed", e);
        }
        // The local copy shadows the field and is the codec the worker task captures after the
        // field has been set to null.
        MediaCodec codec = this.codec;
        released = true;
        this.codec = null;
        if (codec == null) {
            shutdownCodecHandler();
            return 0;
        }
        try {
            Integer status = ThreadUtils.invokeAtFrontUninterruptibly(codecHandler, MEDIA_CODEC_RELEASE_TIMEOUT_MS, () -> {
                int result = -1;
                int stopResult;
                try {
                    Logging.i(TAG, "stop MediaCodec: " + codecName);
                    codec.stop();
                    stopResult = 0;
                } catch (Exception e) {
                    Logging.e(TAG, "stop MediaCodec failed: " + codecName, e);
                    stopResult = -1;
                }
                try {
                    Logging.i(TAG, "release MediaCodec: " + codecName);
                    codec.release();
                    result = stopResult;
                } catch (Exception e) {
                    Logging.e(TAG, "release MediaCodec failed: " + codecName, e);
                }
                return result;
            });
            if (status == null) {
                markMediaCodecUnavailable(codecName, "stop or release timeout");
                Logging.e(TAG, "MediaCodec stop or release timeout: " + codecName + ", timeoutMs=" + MEDIA_CODEC_RELEASE_TIMEOUT_MS);
                return -1;
            }
            Logging.i(TAG, "MediaCodec stop and release done: " + codecName + ", status=" + status);
            return status;
        } catch (Exception e) {
            Logging.e(TAG, "stop or release MediaCodec failed: " + codecName, e);
            return -1;
        } finally {
            shutdownCodecHandler();
        }
    }

    @Keep
    int flush() {
        if (codec == null) {
            return -1;
        }
        try {
            codec.flush();
            lastExceptionStatus = 0;
            return 0;
        } catch (RuntimeException e) {
            Logging.e(TAG, "flush codec failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    int signalEndOfInputStream() {
        if (codec == null) {
            return -1;
        }
        try {
            codec.signalEndOfInputStream();
            lastExceptionStatus = 0;
            return 0;
        } catch (RuntimeException e) {
            Logging.e(TAG, "signal end of input stream failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    void release() {
        try {
            releaseInputSurface();
        } catch (RuntimeException e) {
            Logging.e(TAG, "release input surface failed", e);
        }
        released = true;
        MediaCodec codec = this.codec;
        this.codec = null;
        if (codec != null) {
            try {
                codec.release();
            } catch (RuntimeException e) {
                Logging.e(TAG, "release codec failed", e);
                lastExceptionStatus = codecExceptionStatus(e);
            }
        }
        shutdownCodecHandler();
        Logging.i(TAG, "release NativeMediaCodec: " + codecName);
    }

    private void shutdownCodecHandler() {
        // Drops pending tasks before quitting; a task already running still finishes on the worker
        // thread.
        codecHandler.removeCallbacksAndMessages(null);
        codecHandlerThread.quitSafely();
    }

    @Keep
    int dequeueInputBuffer(long timeoutUs) {
        if (codec == null) {
            return -1;
        }
        try {
            int index = codec.dequeueInputBuffer(timeoutUs);
            lastExceptionStatus = 0;
            return index;
        } catch (RuntimeException e) {
            Logging.e(TAG, "dequeue input buffer failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    ByteBuffer getInputBuffer(int index) {
        if (codec == null) {
            lastExceptionStatus = 0;
            return null;
        }
        try {
            ByteBuffer buffer = codec.getInputBuffer(index);
            lastExceptionStatus = 0;
            return buffer;
        } catch (Exception e) {
            Logging.e(TAG, "get input buffer failed", e);
            lastExceptionStatus = (e instanceof RuntimeException) ? codecExceptionStatus((RuntimeException) e) : INFO_CODEC_FALLBACK_EXCEPTION;
            return null;
        }
    }

    @Keep
    int queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (codec == null) {
            return -1;
        }
        try {
            codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            lastExceptionStatus = 0;
            return 0;
        } catch (RuntimeException e) {
            Logging.e(TAG, "queue input buffer failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    int dequeueOutputBuffer(long timeoutUs) {
        if (codec == null) {
            return -1;
        }
        try {
            int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (index >= 0) {
                lastOffset = bufferInfo.offset;
                lastSize = bufferInfo.size;
                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                lastFlags = bufferInfo.flags;
            } else if (index == INFO_OUTPUT_FORMAT_CHANGED) {
                refreshOutputFormat();
            }
            lastExceptionStatus = 0;
            return index;
        } catch (RuntimeException e) {
            Logging.e(TAG, "dequeue output buffer failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    long[] getBufferInfo() {
        return new long[]{lastOffset, lastSize, lastPresentationTimeUs, lastFlags};
    }

    @Keep
    ByteBuffer getOutputBuffer(int index) {
        if (codec == null) {
            lastExceptionStatus = 0;
            return null;
        }
        try {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            lastExceptionStatus = 0;
            return buffer;
        } catch (Exception e) {
            Logging.e(TAG, "get output buffer failed", e);
            lastExceptionStatus = (e instanceof RuntimeException) ? codecExceptionStatus((RuntimeException) e) : INFO_CODEC_FALLBACK_EXCEPTION;
            return null;
        }
    }

    @Keep
    int releaseOutputBuffer(int index, boolean render) {
        if (codec == null) {
            return -1;
        }
        try {
            codec.releaseOutputBuffer(index, render);
            lastExceptionStatus = 0;
            return 0;
        } catch (RuntimeException e) {
            Logging.e(TAG, "release output buffer failed", e);
            lastExceptionStatus = codecExceptionStatus(e);
            return lastExceptionStatus;
        }
    }

    @Keep
    int[] getFormatInfo() {
        return new int[]{
                outputWidth, outputHeight,
                outputStride, outputSliceHeight,
                outputColorFormat, hasCrop ? 1 : 0,
                cropLeft, cropRight, cropTop, cropBottom
        };
    }

    @Keep
    public int setParameterInt(String key, int value) {
        try {
            Bundle params = new Bundle();
            params.putInt(key, value);
            codec.setParameters(params);
            return 0;
        } catch (Exception e) {
            Logging.e(TAG, "set parameter int failed", e);
            return -1;
        }
    }

    /**
     * Reads the current output format with fallbacks. Missing width or height becomes 0, missing
     * stride becomes the width and missing slice height becomes the height. For example, 1280 by
     * 720 with neither key gives stride 1280 and slice height 720.
     */
    private void refreshOutputFormat() {
        if (codec == null) {
            return;
        }
        MediaFormat format = codec.getOutputFormat();
        outputWidth = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        outputHeight = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        outputStride = format.containsKey("stride") ? format.getInteger("stride") : outputWidth;
        outputSliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : outputHeight;
        outputColorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
        // Crop is used only when all four keys exist; otherwise the crop fields keep their earlier
        // values.
        hasCrop = format.containsKey("crop-left") && format.containsKey("crop-right")
                && format.containsKey("crop-top") && format.containsKey("crop-bottom");
        if (hasCrop) {
            cropLeft = format.getInteger("crop-left");
            cropRight = format.getInteger("crop-right");
            cropTop = format.getInteger("crop-top");
            cropBottom = format.getInteger("crop-bottom");
        }
    }
}
