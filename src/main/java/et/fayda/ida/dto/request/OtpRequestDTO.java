/*
 * Bean filled by Jackson from the JSON body of /otp/request. Members absent from the body leave
 * their fields null.
 */
package et.fayda.ida.dto.request;

import java.util.List;

/**
 * OTP request sent to ida.otp.url; individualId and individualIdType name whose OTP it is.
 */
public class OtpRequestDTO {

    private String id;
    private String version;
    private String transactionID;
    private String requestTime;
    private String individualId;
    private String individualIdType;
    /**
     * Channel names. IdaStub answers maskedEmail for email and maskedMobile for phone, compared
     * without case, and ignores any other name. The list is null when the body has none, and the
     * tests expect such a request to come back with maskedEmail only.
     */
    private List<String> otpChannel;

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

    public List<String> getOtpChannel() {
        return otpChannel;
    }

    public void setOtpChannel(List<String> otpChannel) {
        this.otpChannel = otpChannel;
    }
}
