/*
 * Wraps an identityRequest as a map from field name to value, so any set of identity fields fits
 * without a fixed type.
 */
package et.fayda.ida.dto.request;

import java.util.Map;

public class EncryptionRequestDto {

    private Map<String, Object> identityRequest;

    public Map<String, Object> getIdentityRequest() {
        return identityRequest;
    }

    public void setIdentityRequest(Map<String, Object> identityRequest) {
        this.identityRequest = identityRequest;
    }
}
