/*
 * Builds a NewTrial server request. On top of what ServerRequest sets from mba and uid, it adds
 * timezone, alias, email and language parameters, and it appends mba, Base64-encoded, as the u
 * parameter of the stub URI.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

public class NewTrialRequest extends ServerRequest {
    
    private String host;

    public NewTrialRequest(BackupContext servlet, String mba, 
            String uid, String timezone, String alias, String email, String language) {
        super(mba, uid, servlet);
        super.add("TIMEZONE", timezone);
        super.add("ALIAS", alias);
        super.add("EMAIL", email);
        super.add("LANGUAGE", language);

        host = mba;
    }
    
    public void initHttpClient(String referralKey) {
        super.add("ReferralKey", referralKey);
    }

    public String getStubURI() {
        String rpcURI = getRPCStubURI(" NewTrial".trim()) +
        "&u=" + Base64Codec.encode(host);
        return rpcURI;
    }
}
