/*
 * Plain bean for the nested request member: an otp and a timestamp, both kept as the text given,
 * with no parsing or checks.
 */
package et.fayda.ida.dto.request;

public class RequestDTO {

    private String otp;
    private String timestamp;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
