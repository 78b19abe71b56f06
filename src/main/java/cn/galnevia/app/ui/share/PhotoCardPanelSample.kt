/*
 * Builds a card bitmap by passing the caller's arguments to PhotoCardRenderer.render, with
 * PhotoCardPlaceholder's bitmap inserted as the third argument.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap

fun sampleCardBitmap(
    cardData: PhotoCardData,
    selected: Set<PhotoStat>,
    brandIcon: Bitmap,
    cardNick: String,
): Bitmap = PhotoCardRenderer.render(cardData, selected, PhotoCardPlaceholder.bitmap(), brandIcon, cardNick)
