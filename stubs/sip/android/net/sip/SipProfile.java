// Stand-in for Android's SIP stack (absent from android-all 15): a local or peer SIP account.
package android.net.sip;

public class SipProfile {
    private final String userName;
    private final String domain;
    private int port = 5060;
    private String password;
    private boolean autoRegistration = true;

    private SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port == 5060 ? "" : ":" + port);
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    boolean getAutoRegistration() {
        return autoRegistration;
    }

    public static class Builder {
        private final SipProfile profile;

        /**
         * Accepts any name and domain, unlike Android's Builder, which throws ParseException for
         * an invalid one.
         */
        public Builder(String username, String serverDomain) {
            profile = new SipProfile(username, serverDomain);
        }

        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setAutoRegistration(boolean flag) {
            profile.autoRegistration = flag;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
