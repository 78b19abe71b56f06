// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.ui.guidepanel.helper.GuideHelperCallback (not served): told when the bottom container has been shown or hidden.
package com.baidu.navisdk.pronavi.ui.guidepanel.helper

interface GuideHelperCallback {
    fun onBottomContainerShown() {}

    fun onBottomContainerHidden() {}
}
