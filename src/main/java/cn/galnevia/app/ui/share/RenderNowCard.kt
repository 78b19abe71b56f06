package cn.galnevia.app.ui.share

import android.graphics.Bitmap

/** 渲染当前这版卡片(和预览同一套 renderer) */
internal fun renderNowCard(
    target: RideReportShareTarget, style: RideReportCardStyle, items: Set<RideReportCardItem>,
    isPhoto: Boolean, current: Bitmap?, brandIcon: Bitmap?, cardNick: String,
) = RideReportCardRenderer.render(
    target.data,
    style, items,
    if (isPhoto) current else null,
    brandIcon, cardNick,
)
