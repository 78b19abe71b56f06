package cn.galnevia.app.data

/** 逆地理查询结果：成功（带 place）/ 失败（带原因 kind）。成功 place 即使全空也是 [Ok]（与失败可区分）。 */
sealed interface RegeoOutcome {
    /**
     * An Ok with an empty place still means the lookup succeeded.
     */
    data class Ok(val place: RegeoPlace) : RegeoOutcome
    data class Fail(val kind: String) : RegeoOutcome
}
