/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.carlife.common.BaseDialog (not served): the SDK's plain dialog base. */
package com.baidu.navisdk.carlife.common;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }
}
