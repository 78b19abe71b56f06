/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNLicenseListener (not served): the answer of a licence check. */
package com.baidu.navisdk.adapter;

public interface IBNLicenseListener {
    void onSuccess(boolean granted);

    void onError(int errorCode, String msg);
}
