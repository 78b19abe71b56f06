/*
 * Declares three composable harnesses and a stub installer, all with empty bodies, so calling them
 * renders nothing and changes no state.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

import androidx.compose.runtime.Composable

/** 空实现的 harness 占位 */
@Composable
fun ClubHarness(name: String) {}
@Composable
fun RoutePhotoStatesHarness() {}
@Composable
fun AvatarOthersHarness() {}

/**
 * Ignores ctx, key and tint, so every call returns the same value.
 */
fun avatarFixtureUrl(ctx: Context, key: String, tint: Int = 0): String = ""

fun installClubFullStub(ctx: Context) {}
