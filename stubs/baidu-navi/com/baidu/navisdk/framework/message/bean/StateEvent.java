/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.framework.message.bean.StateEvent (not served): a guidance state change. */
package com.baidu.navisdk.framework.message.bean;

public class StateEvent {
    public enum State { START, END }

    public final State state;

    public StateEvent(State state) {
        this.state = state;
    }
}
