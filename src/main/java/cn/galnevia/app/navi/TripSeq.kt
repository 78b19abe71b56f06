package cn.galnevia.app.navi

/**
 * 行程序列锁：每次开始新行程 [begin]、收束 [end] 时递增一代序号。回调抵达时用 [isCurrent]
 * 判定其所属行程是否已被取消/替换——匹配才处理，否则丢弃。
 */
class TripSeq {
    private var cur = 0
    fun begin(): Int { cur += 1; return cur }
    /**
     * end also advances the sequence, so callbacks from the finished trip fail isCurrent.
     */
    fun end() { cur += 1 }
    fun isCurrent(seq: Int): Boolean = seq == cur
}
