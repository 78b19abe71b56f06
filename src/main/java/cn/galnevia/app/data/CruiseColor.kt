package cn.galnevia.app.data

/**
 * Signal-arrow ink. The wire protocol speaks English (`red`/`yellow`/`green`/`flash`),
 * and each colour carries its Chinese name in [word].
 */
enum class CruiseColor(val word: String) {
    /**
     * FLASH reuses YELLOW's word, so word is not unique per colour.
     */
    RED("红"), YELLOW("黄"), GREEN("绿"), FLASH("黄");

    companion object {
        /**
         * Unknown strings give null.
         */
        fun of(wire: String): CruiseColor? = when (wire) {
            "red" -> RED
            "yellow" -> YELLOW
            "green" -> GREEN
            "flash" -> FLASH
            else -> null
        }
    }
}
