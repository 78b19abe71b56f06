/*
 * Small-screen variant of the 2D guide panel that inflates and styles its layout through the
 * GuidePanelContext style adapter, keyed by the "guide" tag. bind runs the parent binding, then
 * looks up the main guide container, the icon, the default-link text and other views and rounds
 * the container's corners. The update methods work on those lookups and skip any view that was not
 * found. updateIcon shows, hides and animates the icon from the show model, and updateLinkText
 * shows the default link unless a refresh pass is in progress.
 */
package com.baidu.navisdk.pronavi.ui.guidepanel

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.baidu.navisdk.embed.R
import com.baidu.navisdk.pronavi.data.vm.routeguide.classic.RouteGuideShowModel
import com.baidu.navisdk.pronavi.ui.base.GuidePanelContext
import com.baidu.navisdk.ui.util.ViewUtils

@SuppressLint("ViewConstructor")
class RGGuidePanelSmallScreen @JvmOverloads constructor(
    ctx: GuidePanelContext,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    RGGuidePanel2DView(ctx.getContext(), attrs, defStyle, ctx) {
    /**
     * Kept so updateCornerRadius and updateIcon can reach the style adapter and the Android
     * context outside bind.
     */
    var mContext: GuidePanelContext = ctx
    private var mainGuideContainer: View? = null
    private var progressLayout: View? = null
    private var guideIcon: ImageView? = null
    private var guideDefaultLink: TextView? = null
    private var lottieView: View? = null
    override fun layoutId() = R.layout.nsdk_layout_rg_mapmode_guide_panel_small_screen

    override fun inflateView(context: Context?, ctx: GuidePanelContext?) {
        // Without a context, inflation falls back to the parent; otherwise the style adapter
        // inflates layoutId into this view under TAG_GUIDE.
        if (null == ctx) {
            super.inflateView(context, ctx)
            return
        }
        ctx.getStyleAdapter().inflateLayout(context, layoutId(), this, TAG_GUIDE)
    }

    override fun updateCornerRadius(radius: Int?) {
        // The radius argument is not used; the corner radius always comes from the small-screen
        // dimen resource, as in bind.
        mContext.getStyleAdapter().applyCornerRadius(TAG_GUIDE, mainGuideContainer, R.dimen.nsdk_rg_guide_panel_ss_corner_radius)
    }

    override fun bind(ctx: GuidePanelContext?) {
        super.bind(ctx)
        mainGuideContainer = findViewById(R.id.bn_rg_main_guide_view)
        progressLayout = findViewById(R.id.bn_rg_main_guide_progress_ll)
        lottieView = findViewById(R.id.bnav_rg_ss_guide_panel_lottie_anim_view)
        guideIcon = findViewById(R.id.guide_2d_border_icon)
        guideDefaultLink = findViewById(R.id.guide_2d_default_link)
        ctx?.getStyleAdapter()?.applyCornerRadius(
            TAG_GUIDE,
            mainGuideContainer,
            R.dimen.nsdk_rg_guide_panel_ss_corner_radius
        )
    }

    /**
     * Loaded on the first wait-animation request and reused after that.
     */
    private var waitAnimation: Animation? = null
    override fun updateIcon(showModel: RouteGuideShowModel) {
        super.updateIcon(showModel)
        guideIcon?.setImageResource(showModel.getIconRes())
        // An icon resource of 0 means no icon: the else branch clears any animation and hides the
        // view.
        if (showModel.getIconRes() != 0) {
            guideIcon?.visibility = VISIBLE
            if (showModel.isShowWaitAnim()) {
                //需要保证不需要多次setAnimation,这样太卡
                if (guideIcon?.animation?.hasStarted() == true && guideIcon?.animation?.hasEnded() == false) return
                if (waitAnimation == null) {
                    waitAnimation = ViewUtils.loadAnimation(
                        mContext.getContext(),
                        R.anim.nsdk_anim_satellite_progress_wait
                    )
                }
                waitAnimation?.interpolator = LinearInterpolator()
                // Clearing first makes startAnimation run the cached animation from its beginning.
                guideIcon?.clearAnimation()
                guideIcon?.startAnimation(waitAnimation)
            } else {
                // The wait animation is no longer wanted, so it is stopped while the icon stays
                // visible.
                guideIcon?.clearAnimation()
            }
        } else {
            guideIcon?.clearAnimation()
            guideIcon?.visibility = GONE
        }
    }

    override fun updateLinkText(showModel: RouteGuideShowModel) {
        //复刷处理
        if (isRefreshTag()) {
            return
        }
        // TextUtils.isEmpty is true for both null and empty text, and either one hides the link
        // view.
        if (TextUtils.isEmpty(showModel.getDefaultLink())) {
            guideDefaultLink?.visibility = GONE
        } else {
            guideDefaultLink?.text = showModel.getDefaultLink()
            guideDefaultLink?.visibility = VISIBLE
        }
    }

    protected companion object {
        /**
         * The same tag is passed to inflateLayout and applyCornerRadius, so the style adapter
         * handles the inflated layout and its corner styling under one key.
         */
        const val TAG_GUIDE = "guide"
    }
}
