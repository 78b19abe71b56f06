/* Stand-in for Baidu's licence SDK com.baidu.mapauto.auth.ILicenseAuthListener (not served). */
package com.baidu.mapauto.auth;

import java.util.Map;

public interface ILicenseAuthListener {
    void onError(int errorCode, String msg);

    void onSuccess(Map<String, Integer> functions);
}
