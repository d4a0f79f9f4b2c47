/*
 * Mutable bean with a no-argument constructor and a getter and setter per field, so Jackson can
 * fill it from the JSON body of /api/ekyc. A member missing from the JSON leaves its field null.
 */
package et.fayda.ida.dto.request;

/**
 * eKYC request; individualId and individualIdType name whose eKYC it is, request is the part sent encrypted.
 */
public class AuthRequestDTO {

    private String id;
    private String version;
    private String transactionID;
    private String requestTime;
    private String individualId;
    private String individualIdType;
    /**
     * This field is primitive, so a body without consentObtained reads as false and is never null.
     */
    private boolean consentObtained;
    /**
     * IdaStub's eKYC refuses a request unless its thumbprint is the unpadded URL-safe Base64 of
     * the SHA-256 of the stub's own certificate.
     */
    private String thumbprint;
    /**
     * The tests post the OTP here at top level, but RequestDTO carries an otp field of its own as
     * well.
     */
    private String otp;
    /**
     * This is null when the body has no request member.
     */
    private RequestDTO request;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getIndividualId() {
        return individualId;
    }

    public void setIndividualId(String individualId) {
        this.individualId = individualId;
    }

    public String getIndividualIdType() {
        return individualIdType;
    }

    public void setIndividualIdType(String individualIdType) {
        this.individualIdType = individualIdType;
    }

    public boolean isConsentObtained() {
        return consentObtained;
    }

    public void setConsentObtained(boolean consentObtained) {
        this.consentObtained = consentObtained;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public RequestDTO getRequest() {
        return request;
    }

    public void setRequest(RequestDTO request) {
        this.request = request;
    }
}
