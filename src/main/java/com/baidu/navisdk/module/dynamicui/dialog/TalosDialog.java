/*
 * Shows a Talos module, picked by a TalosModuleInfo's package and module names, in a full-screen
 * transparent dialog. The constructor styles the window, builds the Talos root container and puts
 * it in the layout's container frame, then hooks show and dismiss. Showing sets the shared
 * isShowing flag and subscribes to the message bus. Dismissing clears the flag and unsubscribes,
 * so the bus listener is registered only while the dialog is on screen, and some bus events close
 * the dialog.
 */
package com.baidu.navisdk.module.dynamicui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.navisdk.carlife.common.BaseDialog;
import com.baidu.navisdk.embed.R;
import com.baidu.navisdk.framework.BNContextManager;
import com.baidu.navisdk.framework.message.MessageBus;
import com.baidu.navisdk.framework.message.bean.StateEvent;
import com.baidu.navisdk.module.dynamicui.talos.TalosModuleInfo;
import com.baidu.navisdk.skyeye.event.SkyEyeEvent;
import com.baidu.navisdk.skyeye.event.SkyEyeStatusEvent;
import com.baidu.navisdk.ui.util.ViewUtils;
import com.baidu.talos.TalosManager;
import com.baidu.talos.playground.container.BMTalosRootContainer;
import com.baidu.talos.view.Container;
import com.baidu.talos.view.TalosContainerViewInitParams;

public class TalosDialog extends BaseDialog {
    private FrameLayout frameContainer;
    private BMTalosRootContainer rootContainer;
    private TalosModuleInfo talosBean;
    /**
     * Static, so it is shared by every TalosDialog and reflects the latest show or dismiss of any
     * instance.
     */
    public static boolean isShowing = false;
    
    /** 事件中台 */
    private MessageBus.EventListener messageListener = new MessageBus.EventListener() {
        // Receives only the three event classes given in registerEvents. A StateEvent closes the
        // dialog only in the START state, any SkyEyeEvent closes it, and a SkyEyeStatusEvent
        // closes it only when its status equals 1 << 8, that is 256.
        @Override
        public void onEvent(Object arg) {
            // 收到以下事件时关闭对话框
            if (arg instanceof StateEvent) {
                StateEvent msgState = (StateEvent) arg;
                if (msgState.state == StateEvent.State.START) {
                    dismiss();
                }
            } else if (arg instanceof SkyEyeEvent) {
                dismiss();
            } else if (arg instanceof SkyEyeStatusEvent) {
                SkyEyeStatusEvent state = (SkyEyeStatusEvent) arg;
                if (state.status == 1 << 8) {
                    dismiss();
                }
            }
        }
    };
    
    /**
     * The bean must be non-null, since initTalosContainer reads its names. Field initializers run
     * right after super(), so stateListener and eventListener are already set when the container
     * is built.
     */
    public TalosDialog(Context context, TalosModuleInfo bean) {
        super(context);
        talosBean = bean;
        // Window setup runs before initTalosContainer calls setContentView.
        setupWindow();
        initTalosContainer();
        
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isShowing = true;
                registerEvents();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                unregisterEvents();
            }
        });
    }
    
    private void registerEvents() {
        MessageBus.getInstance().register(messageListener, StateEvent.class, SkyEyeEvent.class, SkyEyeStatusEvent.class);
    }
    
    private void unregisterEvents() {
        MessageBus.getInstance().unregister(messageListener);
    }
    
    private void setupWindow() {
        // Match-parent size, zero decor padding and a transparent background let the content cover
        // the whole window.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getDecorView().setMinimumWidth(1000000);
        setCanceledOnTouchOutside(true);
        // Layout-fullscreen flags and a transparent status bar let content draw behind the status
        // bar. On API 28 and above the short-edges cutout mode also extends it into a display
        // cutout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }
    
    private void initTalosContainer() {
        TalosContainerViewInitParams params = new TalosContainerViewInitParams.Builder()
                .packageName(talosBean.getPackageName())
                .moudleName(talosBean.getModuleName())
                .stateListener(stateListener)
                .keepLoading(false).build();
        Bundle bundle = new Bundle();
        
        // The container gets the context from BNContextManager, while the layout below is inflated
        // with the dialog's own context. It also gets an empty Bundle and keepLoading false.
        rootContainer = (BMTalosRootContainer) TalosManager.getTalosContainerViewManager()
                .createTalosContainer(
                        BNContextManager.getInstance().getContext(), params, bundle);
        View view = ViewUtils.inflate(getContext(), R.layout.bnav_talos_dialog);
        setContentView(view);
    
        // The layout must hold a FrameLayout with id container, or the cast or addView throws.
        frameContainer = (FrameLayout) view.findViewById(R.id.container);
        frameContainer.addView(rootContainer);
        rootContainer.setEventListener(eventListener);
    }
    
    /**
     * Neither listener overrides any method, so container events and state changes are received
     * but ignored.
     */
    private BMTalosRootContainer.OnEventListener eventListener = new BMTalosRootContainer.OnEventListener() {
    };
    
    private Container.StateListener stateListener = new Container.StateListener() {
    };
}
