/*
 * Renders the card from the target's data, passing the given bitmap on only when isPhoto is true,
 * otherwise null.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap

internal fun renderPreviewCard(
    target: RideReportShareTarget, style: RideReportCardStyle, items: Set<RideReportCardItem>,
    isPhoto: Boolean, current: Bitmap?, brandIcon: Bitmap?, cardNick: String,
) = RideReportCardRenderer.render(
    target.data, style, items,
    if (isPhoto) current else null, brandIcon, cardNick,
)
