/*
 * Gives callers one object for both jobs: requestOtp and performEkyc hand their DTO unchanged to
 * OtpService or EkycService and return that service's map as it is. Any exception passes straight
 * up. The class keeps no state beyond the services given to its constructor.
 */
package et.fayda.ida.client;

import et.fayda.ida.dto.request.AuthRequestDTO;
import et.fayda.ida.dto.request.OtpRequestDTO;
import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.EkycService;
import et.fayda.ida.service.OtpService;

import java.util.Map;

/**
 * The entry to the IDA jobs: requests OTPs and performs eKYCs through the services.
 */
public class EkycClient {

    private final AuthService authService;
    private final OtpService otpService;
    private final EkycService ekycService;

    /**
     * A null service is only noticed when its method is called.
     */
    public EkycClient(AuthService authService, OtpService otpService, EkycService ekycService) {
        this.authService = authService;
        this.otpService = otpService;
        this.ekycService = ekycService;
    }

    public Map<String, Object> requestOtp(OtpRequestDTO otpRequestDTO) throws Exception {
        return otpService.requestOtp(otpRequestDTO);
    }

    public Map<String, Object> performEkyc(AuthRequestDTO authRequestDTO) throws Exception {
        return ekycService.performEkyc(authRequestDTO);
    }
}
