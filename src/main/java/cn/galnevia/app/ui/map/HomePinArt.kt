package cn.galnevia.app.ui.map

/**
 * Pin artwork.
 */
sealed interface HomePinArt {

    /** Bubble marker with a name, a sub line, a thumbnail and a tail position. */
    data class Bubble(val name: String, val sub: String, val thumb: String, val selected: Boolean, val tail: Float = 0.5f) : HomePinArt

    /** POI marker. */
    data class Poi(val name: String) : HomePinArt

    /** Cluster marker with a name and a count. */
    data class Cluster(val name: String, val count: Int, val top: Boolean) : HomePinArt

    /** The minimal dot marker. */
    data object Dot : HomePinArt

    companion object {
        const val SHADOW_PAD = 8f
        const val DOT_SIDE = 14f
        /**
         * Exceeds DOT_SIDE by 12: 26 against 14.
         */
        const val DOT_HIT = 26f

        const val BUBBLE_PAD_L = 4f
        const val BUBBLE_PAD_R = 10f
        const val BUBBLE_THUMB_W = 36f
        const val BUBBLE_TEXT_GAP = 7f
        const val BUBBLE_BODY_H = 46f
        /**
         * Equals BUBBLE_BODY_H plus TAIL_H: 46 + 6 = 52.
         */
        const val BUBBLE_TOTAL_H = 52f
        const val TAIL_W = 12f
        const val TAIL_H = 6f
        /**
         * The other horizontal bubble sizes sum to 57 (4 + 36 + 7 + 10), well under this cap.
         */
        const val BUBBLE_MAX_W = 176f

        const val NAME_SP = 13f
        const val SUB_SP = 11f

        const val CLUSTER_H = 38f
        const val CLUSTER_BADGE = 28f
        const val POI_H = 22f
    }
}
