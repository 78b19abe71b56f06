package cn.galnevia.app.data

/** 字符串 K-V 的最小抽象（明文槽与密封槽各一个）。 */
interface SecretKv {
    /**
     * Null means no value. SecretStore also maps a thrown exception to absent.
     */
    fun get(key: String): String?
    fun put(key: String, value: String): Boolean      // false = 本次未持久化
    fun remove(key: String): Boolean
}
