package cn.galnevia.app.ui.common

/**
 * 品牌车标风格。
 *
 * - [Soft]：品牌色 10% 底色、22% 描边，车标/单字用品牌色。
 * - [Solid]：品牌色实心填满徽底，车标/单字反白。
 */
enum class BrandLogoStyle { Soft, Solid }
