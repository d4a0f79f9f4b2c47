/*
 * One eKYC call: takes the request DTO and returns the reply as a map, and it may throw any
 * exception.
 */
package et.fayda.ida.service;

import et.fayda.ida.dto.request.AuthRequestDTO;

import java.util.Map;

public interface EkycService {

    Map<String, Object> performEkyc(AuthRequestDTO authRequestDTO) throws Exception;
}
