/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNTTSManager (not served): guidance speaks through the player the app hands it. */
package com.baidu.navisdk.adapter;

public interface IBNTTSManager {
    abstract class IBNOuterTTSPlayerCallback {
        /** Speak [text]; preempt 1 cuts what is playing. Returns 1 when taken. */
        public abstract int playTTSText(String text, String tag, int preempt, String extra);

        public abstract void stopTTS();

        public abstract void pauseTTS();

        public abstract boolean hasInitialized();

        /** 0 not ready, 1 idle, 2 speaking. */
        public abstract int getTTSState();

        public abstract String getCurTTSSpeech();
    }

    void initTTS(IBNOuterTTSPlayerCallback callback);
}
