package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

/**
 * 서버에 사용자 프로필(OTHERS 데이터, 리포트 발송 여부)을 저장하는 SetProfile 요청.
 */
public class SetProfileRequest extends NetworkRequest {

    /**
     * Kept here because buildUrl needs the user name for the u parameter.
     */
    private String userName = "";

    /**
     * Set Profile Request Constructor
     * 
     * @param inContext App Context
     * @param inUserName User name
     * @param inPassword Password
     * @param inOthers Other settings data
     * @param inSendReport Send report configuration
     */
    public SetProfileRequest(AppContext inContext, String inUserName, String inPassword, byte[] inOthers,
            boolean inSendReport) {
        super(inUserName, inPassword, inContext);

        this.userName = inUserName;

        addData("OTHERS", inOthers);

        // SEND_REPORT is sent as "Y" or "N". OTHERS goes as raw data, not as a URL parameter.
        StringBuffer lSendReportParam = new StringBuffer(inSendReport ? "Y" : "N");

        addParameter("SEND_REPORT", lSendReportParam.toString());
    }

    /**
     * Build Full URL for Set User Profile Request <br>
     * <br>
     * Parameters :<br>
     * &emsp; u=&emsp;&emsp;User id<br>
     * &emsp; ver=&emsp;&emsp;Application Version<br>
     * &emsp; os=&emsp;&emsp;Operating System<br>
     * &emsp; ip=&emsp;Local IP<br>
     * 
     * @see com.ixdaria.obc.NetworkRequest#buildUrl()
     */
    public String buildUrl() {
        // The base URL comes from the AppContext singleton, not from the context given to the
        // constructor.
        StringBuffer lUrl = new StringBuffer(AppContext.getInstance().getBaseUrl());

        lUrl.append("SetProfile.").append(Constants.SERVLET_EXTENSION);

        lUrl.append("?u=").append(OsInfo.urlEncode(userName));
        // The version is fixed at 5.0, and every value is URL-encoded. The result looks like base
        // + "SetProfile." + extension + "?u=...&ver=5.0&os=...&ip=...".
        lUrl.append("&ver=").append(OsInfo.urlEncode("5.0"));
        lUrl.append("&os=").append(OsInfo.urlEncode(Constants.OS_NAME));
        lUrl.append("&ip=").append(OsInfo.urlEncode(getClientIp()));

        return lUrl.toString();
    }
}
