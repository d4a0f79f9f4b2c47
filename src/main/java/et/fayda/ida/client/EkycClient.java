package et.fayda.ida.client;

import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.EkycService;
import et.fayda.ida.service.OtpService;

/**
 * Holds the three services that the IDA jobs go through.
 */
public class EkycClient {

    private final AuthService authService;
    private final OtpService otpService;
    private final EkycService ekycService;

    public EkycClient(AuthService authService, OtpService otpService, EkycService ekycService) {
        this.authService = authService;
        this.otpService = otpService;
        this.ekycService = ekycService;
    }
}
