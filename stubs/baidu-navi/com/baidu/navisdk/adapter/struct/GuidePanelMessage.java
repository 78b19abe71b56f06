/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.GuidePanelMessage (not served): the text the guide panel shows. */
package com.baidu.navisdk.adapter.struct;

public class GuidePanelMessage {
    public final String text;

    public GuidePanelMessage(String text) {
        this.text = text;
    }
}
