package cn.galnevia.app.ui.offroad

/**
 * 底部主操作: 未保存 → 保存; 已保存的铺装轨迹 → 复刻;
 * 其余 → 去找同路越野段。
 */
internal enum class ImportPrimaryAction {
    Save, Replicate, FindEntries;

    companion object {
        /**
         * Saved state is tested first, so an unsaved paved track still gets Save.
         */
        fun of(saved: Boolean, imp: OffroadImport): ImportPrimaryAction =
            if (!saved) Save else if (imp.isPaved) Replicate else FindEntries
    }
}
