// Stand-in for Baidu Navi SDK's com.baidu.navisdk.module.cloudconfig.CloudConfigManager (not served): the server-pushed switches, here their defaults.
package com.baidu.navisdk.module.cloudconfig

class CloudConfigManager private constructor() {
    class Config {
        @JvmField var disableStyleAttrParse: Boolean = false
    }

    val config = Config()

    companion object {
        private val INSTANCE = CloudConfigManager()

        @JvmStatic fun getInstance(): CloudConfigManager = INSTANCE
    }
}
