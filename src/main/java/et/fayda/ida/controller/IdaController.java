/*
 * Maps two POST paths onto EkycClient: /otp/request binds an OtpRequestDTO and /api/ekyc binds an
 * AuthRequestDTO from the JSON body, and the returned map becomes the JSON reply. Exceptions are
 * not caught here, so Spring's own error handling answers them.
 */
package et.fayda.ida.controller;

import et.fayda.ida.client.EkycClient;
import et.fayda.ida.dto.request.AuthRequestDTO;
import et.fayda.ida.dto.request.OtpRequestDTO;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IdaController {

    @Autowired
    private EkycClient ekycClient;

    @PostMapping("/otp/request")
    public Map<String, Object> requestOtp(@RequestBody OtpRequestDTO otpRequestDTO) throws Exception {
        return ekycClient.requestOtp(otpRequestDTO);
    }

    @PostMapping("/api/ekyc")
    public Map<String, Object> performEkyc(@RequestBody AuthRequestDTO authRequestDTO) throws Exception {
        return ekycClient.performEkyc(authRequestDTO);
    }
}
