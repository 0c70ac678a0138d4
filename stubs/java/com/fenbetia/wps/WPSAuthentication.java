/* Stand-in for the location SDK's credentials type (outside code): a user name and a realm. */
package com.fenbetia.wps;

public class WPSAuthentication {

    public final String username;
    public final String realm;

    public WPSAuthentication(String username, String realm) {
        this.username = username;
        this.realm = realm;
    }
}
