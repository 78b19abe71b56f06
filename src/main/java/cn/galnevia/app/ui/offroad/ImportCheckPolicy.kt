package cn.galnevia.app.ui.offroad

/** 初步检测: 已检测 → 无需处理; 未检测 + 已登录 → 直接检测; 未登录且已保存 → 等待登录; 否则先提示登录。 */
internal enum class ImportCheckPolicy {
    None, Check, AskLogin, WaitLogin;

    companion object {
        /**
         * Order matters: a checked import wins even when logged out, and login outranks saved.
         */
        fun of(imp: OffroadImport, saved: Boolean, loggedIn: Boolean) = when {
            imp.checked -> None
            loggedIn -> Check
            saved -> WaitLogin
            else -> AskLogin
        }
    }
}
