package cn.galnevia.app.data

/** Keystore 密钥已不存在：密封值再也无法解开。 */
class SecretGone(why: String) : Exception(why)
