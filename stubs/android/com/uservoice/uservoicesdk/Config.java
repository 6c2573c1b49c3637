// Plain stand-in of the UserVoice support SDK's Config, written for this project (see UserVoice.java).
package com.uservoice.uservoicesdk;

/** The support site the app is set up with. */
public class Config {

    private final String site;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }
}
