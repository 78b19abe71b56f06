package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.galnevia.app.data.RoutePhoto
import cn.galnevia.app.ui.clubs.clubImageModel

import coil.compose.AsyncImage

/** 路线照片查看器的单张页内容——撑满页、原图等比（不裁剪）。 */
fun RoutePhotoViewerPage(photos: List<RoutePhoto>): @Composable PagerScope.(Int) -> Unit = { i ->
    AsyncImage(
        model = clubImageModel(photos[i].url),
        contentDescription = "路线照片 ${i + 1}",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}
