/*
 * Builds the new-trial check URL from the platform's service path, the request extension and a
 * query holding version 3.3, the URL-encoded OS name and getIpAddress.
 */
package com.ixdaria.backup;

public class CheckNewTrialRequest extends AbstractRemoteRequest {
    public CheckNewTrialRequest(ObcConfig _cfg) {
        super(_cfg);
    }

    public final String getCheckNewTrialUrl() {
        return config.getPlatform().getServicePath()
                + "CheckNewTrialEnable." + AppConstants.REQUEST_EXTENSION + "?" + "ver=" + "3.3" + "&os="
                + UrlCodec.encode(AppConstants.OS_NAME) + "&ip=" + getIpAddress();
    }
}
