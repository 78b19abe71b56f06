package cn.galnevia.app.data

import javax.crypto.SecretKey

/**
 * 密钥槽抽象：负责“某个槽位的 SecretKey”的获取 / 生成 / 删除（使用方见 [KeystoreCipher]）。
 */
interface KeySlot {
    /** 取已有密钥；不存在返回 null。密钥不可恢复时抛 UnrecoverableKeyException。 */
    fun load(): SecretKey?

    /** 生成（或重生成）密钥并返回。 */
    fun generate(): SecretKey

    /** 删除密钥（令所有用它加密的数据永久不可读）。 */
    fun delete()
}
