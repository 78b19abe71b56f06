package cn.galnevia.app.ui.offroad

/** 公开能力的失败也走同一份错误分类：[OffroadFailure.of] 会直接取出其中的 [OffroadFailure]。 */
class OffroadException(val failure: OffroadFailure) : Exception()
