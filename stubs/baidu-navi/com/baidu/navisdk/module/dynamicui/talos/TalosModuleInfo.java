/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.module.dynamicui.talos.TalosModuleInfo (not served): which dynamic-UI module to show. */
package com.baidu.navisdk.module.dynamicui.talos;

public class TalosModuleInfo {
    private final String packageName, moduleName;

    public TalosModuleInfo(String packageName, String moduleName) {
        this.packageName = packageName;
        this.moduleName = moduleName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getModuleName() {
        return moduleName;
    }
}
