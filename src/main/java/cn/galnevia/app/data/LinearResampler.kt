/*
 * Converts 16-bit sample blocks from rate from to rate to by linear interpolation, carrying
 * position and the last sample across calls.
 */
package cn.galnevia.app.data

import kotlin.math.floor

/**
 * 流式线性插值重采样（from → to），块与块之间保持位置和上一块的末尾样本。
 */
class LinearResampler(private val from: Int, private val to: Int) {
    /**
     * Input samples advanced per output sample; for example 48000 to 16000 gives 3.0.
     */
    private val step = from.toDouble() / to
    private var pos = 0.0
    private var last: Short = 0
    private var hasLast = false

    fun process(input: ShortArray, n: Int): ShortArray {
        // Upper bound on the output size for n inputs plus slack; trimmed by copyOf(k).
        val out = ShortArray(((n + 1) / step).toInt() + 2)
        var k = 0
        while (true) {
            val i = floor(pos).toInt()
            if (i + 1 >= n) break
            // Negative i means pos lies between the previous block's last sample and input[0].
            val a = if (i < 0) { if (hasLast) last.toDouble() else input[0].toDouble() } else input[i].toDouble()
            val b = input[i + 1]
            val frac = pos - i
            out[k++] = (a + (b - a) * frac).toInt().coerceIn(-32768, 32767).toShort()
            pos += step
        }
        if (n > 0) {
            last = input[n - 1]
            hasLast = true
        }
        // Rebases pos onto the next block's indices, leaving it in [-1, 0) when the loop ended
        // past n-1, so the next call interpolates from last.
        pos -= n
        return out.copyOf(k)
    }
}
