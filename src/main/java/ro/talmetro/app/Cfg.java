/*
 * OAuth server client ID that MainActivity passes to requestIdToken for Google sign-in.
 */
package ro.talmetro.app;

public class Cfg {

    public static final String GSI_SERVER_CLIENT_ID = "YOUR_GSI_SERVER_CLIENT_ID.apps.googleusercontent.com";
}
