package cn.galnevia.app.data

/** 支付宝支付流程的结果分类。 */
enum class AlipayVerdict { Settle, Cancelled, Ignore, NetworkError, Failed }
