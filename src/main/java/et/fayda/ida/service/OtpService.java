/*
 * One OTP request: takes the request DTO and returns the reply as a map, and it may throw any
 * exception.
 */
package et.fayda.ida.service;

import et.fayda.ida.dto.request.OtpRequestDTO;

import java.util.Map;

public interface OtpService {

    Map<String, Object> requestOtp(OtpRequestDTO otpRequestDTO) throws Exception;
}
