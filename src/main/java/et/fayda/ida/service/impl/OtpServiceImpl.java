/*
 * Requests an OTP from the identity service. requestOtp fills fixed envelope fields, defaults the
 * channel to email, signs the JSON through AuthService, attaches an auth-manager token as bearer
 * header and cookie, and posts to the configured OTP URL, returning the response body map. Request
 * failures are logged and rethrown. A token failure is not thrown; the request then goes out
 * without auth headers.
 */
package et.fayda.ida.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import et.fayda.ida.dto.request.OtpRequestDTO;
import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.OtpService;

import io.mosip.kernel.core.http.RequestWrapper;
import io.mosip.kernel.core.util.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class OtpServiceImpl implements OtpService {

    private static final Logger logger = LoggerFactory.getLogger(OtpServiceImpl.class);

    @Autowired
    private Environment env;

    @Autowired
    private AuthService authService;

    /**
     * Used for the request body and for debug logging, with java.time values written as ISO text.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Mutates the caller's DTO: id, requestTime, version and a constant transaction ID overwrite
     * whatever the caller set. The result may be null if the body is empty.
     */
    @Override
    public Map<String, Object> requestOtp(OtpRequestDTO otpRequestDTO) throws Exception {
        try {
            logger.debug("[OTP] Received OTP request DTO: {}", mapper.writeValueAsString(otpRequestDTO));

            otpRequestDTO.setId("mosip.identity.otp");
            otpRequestDTO.setRequestTime(DateUtils.formatToISOString(DateUtils.getUTCCurrentDateTime()));
            otpRequestDTO.setTransactionID("1234567890");
            otpRequestDTO.setVersion("1.0");
            // A null list and an empty list both become a single "email" channel.
            if (otpRequestDTO.getOtpChannel() == null || otpRequestDTO.getOtpChannel().isEmpty()) {
                otpRequestDTO.setOtpChannel(Collections.singletonList("email"));
            }

            String reqJson = mapper.writeValueAsString(otpRequestDTO);
            logger.debug("[OTP] Request JSON to OTP endpoint: {}", reqJson);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The signature covers exactly reqJson, the same string sent as the body.
            headers.add("signature", authService.getSignature(reqJson));

            // 🔽 Add Authorization Token
            String authToken = generateAuthToken();
            // generateAuthToken never returns null, so isEmpty is enough here.
            if (!authToken.isEmpty()) {
                headers.set("Authorization", "Bearer " + authToken);
                headers.set("Cookie", "Authorization=" + authToken);
                logger.debug("[OTP] Authorization token added to headers");
            } else {
                logger.warn("[OTP] No auth token retrieved, headers may fail");
            }

            HttpEntity<String> httpEntity = new HttpEntity<>(reqJson, headers);
            String url = env.getProperty("ida.otp.url");
            logger.info("[OTP] Sending OTP request to URL: {}", url);

            RestTemplate restTemplate = new RestTemplate();
            // Non-2xx statuses raise RestClientException subclasses under the default error
            // handler, which the catch logs and rethrows.
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, Map.class);

            logger.info("[OTP] Response status: {}", response.getStatusCode());
            logger.info("[OTP] Response headers: {}", response.getHeaders());
            logger.info("[OTP] Response body: {}", mapper.writeValueAsString(response.getBody()));

            return response.getBody();

        } catch (Exception e) {
            logger.error("[OTP] Failed to request OTP", e);
            throw e;
        }
    }

    /**
     * Returns "" on every failure path, including a missing cookie, so callers check emptiness
     * rather than null.
     */
    private String generateAuthToken() {
        try {
            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("clientId", env.getProperty("clientId", "default-client"));
            requestBody.put("secretKey", env.getProperty("secretKey", "default-secret"));
            requestBody.put("appId", env.getProperty("appId", "regproc"));

            RequestWrapper<ObjectNode> request = new RequestWrapper<>();
            request.setRequesttime(DateUtils.getUTCCurrentDateTime());
            request.setRequest(requestBody);

            logger.debug("[Auth] Requesting auth token");

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<RequestWrapper<ObjectNode>> entity = new HttpEntity<>(request, headers);

            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(
                    env.getProperty("ida.authmanager.url"),
                    HttpMethod.POST,
                    entity,
                    String.class
            );

            logger.debug("[Auth] Token response status: {}", response.getStatusCode());
            logger.debug("[Auth] Token response body: {}", response.getBody());
            logger.debug("[Auth] Response headers: {}", response.getHeaders());

            // Only the first cookie beginning with "Authorization=" is used. For example,
            // "Authorization=xyz; HttpOnly" yields "xyz".
            List<String> cookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
            if (cookies != null) {
                for (String cookie : cookies) {
                    if (cookie.startsWith("Authorization=")) {
                        int start = "Authorization=".length();
                        int end = cookie.indexOf(';');
                        String token = cookie.substring(start, end < 0 ? cookie.length() : end);
                        logger.info("[Auth] Extracted token");
                        return token;
                    }
                }
            }

            logger.warn("[Auth] No Authorization cookie found in response");
            return "";

        } catch (Exception e) {
            logger.error("[Auth] Failed to generate auth token", e);
            return "";
        }
    }
}
