package cn.galnevia.app.ui.offroad

/** 导入副本在存储里的身份。 */
internal object OffroadImportIdentity {
    /** 可写回存储的 id；未存的草稿由 [OffroadImportStore.update] 跳过。 */
    fun storedDraft(oi: OffroadImport): String? = oi.id.takeIf { it.isNotEmpty() }
}
