/* Stand-in for Agora RTC SDK's io.agora.rtc2.UserInfo (engine is native, cannot load here): a user's uid and account. */
package io.agora.rtc2;

public class UserInfo {
    public int uid;
    public String userAccount;
}
