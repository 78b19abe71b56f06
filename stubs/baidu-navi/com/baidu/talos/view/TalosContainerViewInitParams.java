/* Stand-in for Baidu's dynamic-UI engine com.baidu.talos.view.TalosContainerViewInitParams (not served): what a container is made for. */
package com.baidu.talos.view;

public class TalosContainerViewInitParams {
    public final String packageName, moduleName;
    public final Container.StateListener stateListener;
    public final boolean keepLoading;

    TalosContainerViewInitParams(Builder b) {
        packageName = b.packageName;
        moduleName = b.moduleName;
        stateListener = b.stateListener;
        keepLoading = b.keepLoading;
    }

    public static class Builder {
        private String packageName, moduleName;
        private Container.StateListener stateListener;
        private boolean keepLoading;

        public Builder packageName(String v) {
            packageName = v;
            return this;
        }

        public Builder moudleName(String v) {
            moduleName = v;
            return this;
        }

        public Builder stateListener(Container.StateListener v) {
            stateListener = v;
            return this;
        }

        public Builder keepLoading(boolean v) {
            keepLoading = v;
            return this;
        }

        public TalosContainerViewInitParams build() {
            return new TalosContainerViewInitParams(this);
        }
    }
}
