/*
 * Builds test sounds: an endlessly looping AudioTrack sine, and a 3-second WAV file written by
 * hand with little-endian header fields.
 */
package cn.galnevia.app.rally.intercom

import android.media.AudioAttributes
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.sin

/** 试音/测音用的短时生音与临时 WAV。 */
internal object Tone {
    /** 以 1 秒正弦缓冲循环播放的 AudioTrack。 */
    fun track(attrs: AudioAttributes, hz: Double): android.media.AudioTrack {
        val rate = 16_000
        // 16,000 samples at 16 kHz make one second; amplitude 6000 stays well inside the 16-bit
        // range.
        val samples = ShortArray(rate) { i ->
            (sin(2 * Math.PI * hz * i / rate) * 6000).toInt().toShort()
        }
        val track = android.media.AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(
                android.media.AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(samples.size * 2)
            .setTransferMode(android.media.AudioTrack.MODE_STATIC)
            .build()
        track.write(samples, 0, samples.size)
        // A loop count of -1 makes the static buffer repeat until the track is stopped.
        track.setLoopPoints(0, samples.size, -1)
        return track
    }

    /** 3 秒 520Hz 单声道 16bit WAV 写到 file,返回绝对路径。 */
    fun wav(file: File): String {
        val seconds = 3
        val rate = 16_000
        // 3 × 16,000 samples × 2 bytes = 96,000 PCM bytes.
        val pcm = ByteArray(seconds * rate * 2)
        for (i in 0 until seconds * rate) {
            val value = (sin(2 * Math.PI * 520 * i / rate) * 6000).toInt()
            pcm[i * 2] = value.toByte()
            pcm[i * 2 + 1] = (value shr 8).toByte()
        }
        RandomAccessFile(file, "rw").use { f ->
            f.setLength(0)
            f.writeBytes("RIFF")
            // The RIFF size counts everything after this field: 36 header bytes plus 96,000,
            // giving 96,036.
            f.write(le32(36 + pcm.size))
            f.writeBytes("WAVEfmt ")
            f.write(le32(16))
            f.write(le16(1))
            f.write(le16(1))
            f.write(le32(rate))
            // Byte rate is 16,000 samples × 2 bytes = 32,000; the next field, block align, is 2
            // bytes per mono frame.
            f.write(le32(rate * 2))
            f.write(le16(2))
            f.write(le16(16))
            f.writeBytes("data")
            f.write(le32(pcm.size))
            f.write(pcm)
        }
        return file.absolutePath
    }

    /**
     * The lowest byte comes first, so 16 is written as 10 00 00 00.
     */
    private fun le32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
}
