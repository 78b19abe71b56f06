// Stand-in for Baidu Navi SDK's com.baidu.navisdk.ui.adapter.style.CornerStyle (not served): the panel size style that dimensions are read for.
package com.baidu.navisdk.ui.adapter.style

class CornerStyle
