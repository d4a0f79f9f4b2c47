/*
 * Returns a signature over the given text as a string; AuthServiceImpl makes it a detached RS256
 * JWS.
 */
package et.fayda.ida.service;

public interface AuthService {

    String getSignature(String data) throws Exception;
}
