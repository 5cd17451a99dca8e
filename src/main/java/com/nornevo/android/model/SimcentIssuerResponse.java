/*
 * Holds a map of string keys to string values for issuer script tags; the getter returns the
 * stored map itself, not a copy.
 */
package com.nornevo.android.model;

import java.util.Map;

public class SimcentIssuerResponse {

    private Map<String, String> issuerScriptTagValue;

    public Map<String, String> getIssuerScriptTagValue() {
        return issuerScriptTagValue;
    }

    public void setIssuerScriptTagValue(Map<String, String> issuerScriptTagValue) {
        this.issuerScriptTagValue = issuerScriptTagValue;
    }
}
