/* Stand-in for the location SDK's credentials type (outside code): made from a user name and a realm. */
package com.fenbetia.wps;

public class WPSAuthentication {

    public WPSAuthentication(String username, String realm) {
    }
}
