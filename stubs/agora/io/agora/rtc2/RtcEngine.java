/*
 * Stand-in for Agora RTC SDK's io.agora.rtc2.RtcEngine (its engine is native code that cannot load
 * on this JVM). No audio is carried. Each create() makes an engine that keeps its config, handler
 * and switches; engines joined to the same channel name in this process see each other: a join
 * answers onConnectionStateChanged / onJoinChannelSuccess and tells the others onUserJoined and
 * onUserInfoUpdated, a leave tells them onUserOffline, a mute tells them onRemoteAudioStateChanged.
 * Handlers are called on the main thread. The static destroy() ends the engine created last.
 */
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_REFUSED = -5;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<RtcEngine> ALIVE = new ArrayList<>();
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final Map<String, Integer> UIDS = new HashMap<>();
    private static final Map<Integer, String> ACCOUNTS = new HashMap<>();
    private static int nextUid = 1000;

    private final RtcEngineConfig config;
    private final IRtcEngineEventHandler handler;
    private final Set<Integer> remoteMuted = new HashSet<>();
    private String channel;
    private int uid;
    private String token;
    private long joinedAt;
    private boolean audioEnabled, localEnabled = true, localMuted, speaker, echoTesting, publishMic = true;
    private int audioProfile, ainsMode, volumeIntervalMs, recordingTestMs;
    private boolean ains;
    private String playbackTestFile;
    private final List<String> parameters = new ArrayList<>();

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
        this.handler = config.mEventHandler != null ? config.mEventHandler : new IRtcEngineEventHandler() {};
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null) throw new IllegalArgumentException("context is null");
        RtcEngine e = new RtcEngine(config);
        ALIVE.add(e);
        return e;
    }

    /**
     * Gives a fixed string, where the real SDK gives its release version.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    /** Ends the engine created last (leaving its channel), then runs [onReleased] on a worker thread. */
    public static void destroy(Runnable onReleased) {
        RtcEngine e;
        synchronized (RtcEngine.class) {
            e = ALIVE.isEmpty() ? null : ALIVE.remove(ALIVE.size() - 1);
        }
        if (e != null) e.leaveChannel();
        if (onReleased != null) new Thread(onReleased, "rtc-destroy").start();
    }

    private void post(Runnable r) {
        MAIN.post(r);
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    // ── audio switches (kept) ──

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int setAudioProfile(int profile) {
        audioProfile = profile;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean on) {
        speaker = on;
        return 0;
    }

    public int enableAudioVolumeIndication(int intervalMs, int smooth, boolean reportVad) {
        // Only the interval is kept and no onAudioVolumeIndication ever follows, while the real
        // engine reports the speakers at that interval.
        volumeIntervalMs = intervalMs;
        return 0;
    }

    public int setAINSMode(boolean enabled, int mode) {
        ains = enabled;
        ainsMode = mode;
        return 0;
    }

    public int setParameters(String p) {
        parameters.add(p);
        return 0;
    }

    /**
     * Nothing is recorded or reported here, while the real test reports the recording volume
     * through onAudioVolumeIndication.
     */
    public int startRecordingDeviceTest(int indicationIntervalMs) {
        recordingTestMs = indicationIntervalMs;
        return 0;
    }

    public int startPlaybackDeviceTest(String file) {
        if (file == null || file.isEmpty()) return ERR_INVALID_ARGUMENT;
        playbackTestFile = file;
        return 0;
    }

    public int stopRecordingDeviceTest() {
        recordingTestMs = 0;
        return 0;
    }

    public int stopPlaybackDeviceTest() {
        playbackTestFile = null;
        return 0;
    }

    // ── channel ──

    public int joinChannelWithUserAccount(String token, String channelId, String account, ChannelMediaOptions options) {
        // Any token joins here, and uids count up from 1000 within this process, while the real
        // engine has its servers check the token and assign the uid.
        if (channelId == null || channelId.isEmpty() || account == null || account.isEmpty()) return ERR_INVALID_ARGUMENT;
        final List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            if (channel != null || echoTesting) return ERR_JOIN_CHANNEL_REJECTED;
            Integer u = UIDS.get(account);
            if (u == null) {
                u = nextUid++;
                UIDS.put(account, u);
                ACCOUNTS.put(u, account);
            }
            uid = u;
            this.token = token;
            channel = channelId;
            joinedAt = SystemClock.elapsedRealtime();
            publishMic = options == null || options.publishMicrophoneTrack == null || options.publishMicrophoneTrack;
            List<RtcEngine> members = CHANNELS.get(channelId);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelId, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        final int me = uid;
        final String ch = channelId;
        post(() -> {
            handler.onConnectionStateChanged(2, 0);
            handler.onConnectionStateChanged(3, 1);
            handler.onJoinChannelSuccess(ch, me, 0);
            for (RtcEngine o : others) {
                handler.onUserJoined(o.uid, 0);
                handler.onUserInfoUpdated(o.uid, info(o.uid));
                if (o.sending()) handler.onRemoteAudioStateChanged(o.uid, 2, 0, 0);
            }
        });
        for (RtcEngine o : others) {
            o.post(() -> {
                o.handler.onUserJoined(me, o.elapsed());
                o.handler.onUserInfoUpdated(me, info(me));
                if (sending()) o.handler.onRemoteAudioStateChanged(me, 2, 0, o.elapsed());
            });
        }
        return 0;
    }

    private static UserInfo info(int uid) {
        UserInfo i = new UserInfo();
        i.uid = uid;
        synchronized (RtcEngine.class) {
            i.userAccount = ACCOUNTS.get(uid);
        }
        return i;
    }

    private boolean sending() {
        return audioEnabled && publishMic && localEnabled && !localMuted;
    }

    private List<RtcEngine> others() {
        synchronized (RtcEngine.class) {
            List<RtcEngine> out = new ArrayList<>();
            List<RtcEngine> members = channel == null ? null : CHANNELS.get(channel);
            if (members != null) for (RtcEngine o : members) if (o != this) out.add(o);
            return out;
        }
    }

    public int leaveChannel() {
        final List<RtcEngine> others = others();
        final int me = uid;
        synchronized (RtcEngine.class) {
            if (channel == null) return 0;
            List<RtcEngine> members = CHANNELS.get(channel);
            if (members != null) {
                members.remove(this);
                if (members.isEmpty()) CHANNELS.remove(channel);
            }
            channel = null;
        }
        // No onLeaveChannel follows, unlike the real engine, which sends it once the leave is
        // done.
        post(() -> handler.onConnectionStateChanged(1, 5));
        for (RtcEngine o : others) o.post(() -> o.handler.onUserOffline(me, 0));
        return 0;
    }

    public int renewToken(String token) {
        if (token == null || token.isEmpty()) return ERR_INVALID_ARGUMENT;
        this.token = token;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        boolean before = sending();
        localMuted = muted;
        tellSending(before);
        return 0;
    }

    public int enableLocalAudio(boolean on) {
        boolean before = sending();
        localEnabled = on;
        tellSending(before);
        return 0;
    }

    /** Tells the others when this engine starts or stops sending audio. */
    private void tellSending(boolean before) {
        final boolean now = sending();
        if (now == before || channel == null) return;
        final int me = uid;
        for (RtcEngine o : others()) {
            o.post(() -> o.handler.onRemoteAudioStateChanged(me, now ? 2 : 0, now ? 6 : 5, o.elapsed()));
        }
    }

    public int muteRemoteAudioStream(int remoteUid, boolean muted) {
        if (muted) remoteMuted.add(remoteUid);
        else remoteMuted.remove(remoteUid);
        return 0;
    }

    public int getUserInfoByUid(int remoteUid, UserInfo out) {
        if (out == null) return ERR_INVALID_ARGUMENT;
        synchronized (RtcEngine.class) {
            String account = ACCOUNTS.get(remoteUid);
            if (account == null) return ERR_INVALID_ARGUMENT;
            out.uid = remoteUid;
            out.userAccount = account;
        }
        return 0;
    }

    // ── echo test ──

    public int startEchoTest(EchoTestConfiguration c) {
        if (c == null || c.channelId == null || c.channelId.isEmpty()) return ERR_INVALID_ARGUMENT;
        if (channel != null || echoTesting) return ERR_REFUSED;
        // Only a flag is set: nothing is played back, and the interval, view and token are
        // ignored, while the real test plays the user's audio back after intervalInSeconds.
        echoTesting = true;
        return 0;
    }

    public int stopEchoTest() {
        if (!echoTesting) return ERR_REFUSED;
        echoTesting = false;
        return 0;
    }
}
