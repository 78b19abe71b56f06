/*
 * Stand-in for Baidu Map SDK's com.baidu.mapsdkplatform.comapi.util.PermissionCheck (not served):
 * the map key check. It stands for a licence server that always refuses, so no check ever passes.
 */
package com.baidu.mapsdkplatform.comapi.util;

public class PermissionCheck {
    /** Result of a refused key check. */
    public static final int REFUSED = 101;
    /** Result before any check ran. */
    public static final int NOT_CHECKED = -1;

    private static volatile int result = NOT_CHECKED;

    private PermissionCheck() {}

    /** Runs the key check (always refused) and returns its result. */
    public static int permissionCheck() {
        result = REFUSED;
        return result;
    }

    /** The result of the last check; 0 would mean accepted. */
    public static int getPermissionResult() {
        return result;
    }
}
