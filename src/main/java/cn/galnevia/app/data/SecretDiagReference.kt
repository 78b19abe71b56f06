package cn.galnevia.app.data

/**
 * 把 [SecretStore.Event] 转给 [ProfileStore.secretDiag] 的函数引用。
 */
internal val secretDiag: (SecretStore.Event) -> Unit = ProfileStore::secretDiag
