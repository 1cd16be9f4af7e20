package com.obvizo.v2.core.data.sharing;

public class FacebookManager {

    // No social login for commerce: the profile is only a type here
    public static class GBUserFacebookProfile {
    }
}
