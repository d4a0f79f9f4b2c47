/*
 * Holds the endpoint URLs, the SSL flag, the encoding and thumbprint settings, and three biometric
 * capture blocks bound from properties under the ida prefix. Spring Boot fills each field through
 * its setter, so a key like ida.otp-url lands in otpUrl and ida.capture-face.timeout lands in the
 * timeout of the face CaptureRequest. Values are read back through the getters exactly as bound,
 * and nothing here validates or transforms them.
 */
package et.fayda.ida.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "ida")
public class IdaClientProperties {
    
    /**
     * Each URL and string setting stays null when its property is absent, since no default is
     * assigned.
     */
    private String otpUrl;
    private String authUrl;
    private String ekycUrl;
    private String certificateUrl;
    private String authmanagerUrl;
    private String internalJwtSignUrl;
    /**
     * Defaults to false when ida.ssl-verify is not set, because a primitive boolean cannot be
     * null.
     */
    private boolean sslVerify;
    private String thumbprintFormat;
    private String encodingUrlsafe;
    
    // Biometric capture configurations
    private CaptureRequest captureFinger = new CaptureRequest();
    /**
     * Like captureFinger, each capture block starts as an empty CaptureRequest, so nested keys
     * bind into an existing instance and the getter returns non-null unless a setter has been
     * given null.
     */
    private CaptureRequest captureIris = new CaptureRequest();
    private CaptureRequest captureFace = new CaptureRequest();
    
    // Getters and setters
    public String getOtpUrl() {
        return otpUrl;
    }
    
    public void setOtpUrl(String otpUrl) {
        this.otpUrl = otpUrl;
    }
    
    public String getAuthUrl() {
        return authUrl;
    }
    
    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }
    
    public String getEkycUrl() {
        return ekycUrl;
    }
    
    public void setEkycUrl(String ekycUrl) {
        this.ekycUrl = ekycUrl;
    }
    
    public String getCertificateUrl() {
        return certificateUrl;
    }
    
    public void setCertificateUrl(String certificateUrl) {
        this.certificateUrl = certificateUrl;
    }
    
    public String getAuthmanagerUrl() {
        return authmanagerUrl;
    }
    
    public void setAuthmanagerUrl(String authmanagerUrl) {
        this.authmanagerUrl = authmanagerUrl;
    }
    
    public String getInternalJwtSignUrl() {
        return internalJwtSignUrl;
    }
    
    public void setInternalJwtSignUrl(String internalJwtSignUrl) {
        this.internalJwtSignUrl = internalJwtSignUrl;
    }
    
    public boolean isSslVerify() {
        return sslVerify;
    }
    
    public void setSslVerify(boolean sslVerify) {
        this.sslVerify = sslVerify;
    }
    
    public String getThumbprintFormat() {
        return thumbprintFormat;
    }
    
    public void setThumbprintFormat(String thumbprintFormat) {
        this.thumbprintFormat = thumbprintFormat;
    }
    
    public String getEncodingUrlsafe() {
        return encodingUrlsafe;
    }
    
    public void setEncodingUrlsafe(String encodingUrlsafe) {
        this.encodingUrlsafe = encodingUrlsafe;
    }
    
    public CaptureRequest getCaptureFinger() {
        return captureFinger;
    }
    
    /**
     * Replaces the whole finger block, so any nested values bound earlier into the previous
     * instance are dropped with it.
     */
    public void setCaptureFinger(CaptureRequest captureFinger) {
        this.captureFinger = captureFinger;
    }
    
    public CaptureRequest getCaptureIris() {
        return captureIris;
    }
    
    public void setCaptureIris(CaptureRequest captureIris) {
        this.captureIris = captureIris;
    }
    
    public CaptureRequest getCaptureFace() {
        return captureFace;
    }
    
    public void setCaptureFace(CaptureRequest captureFace) {
        this.captureFace = captureFace;
    }
    
    // Inner class for capture configuration
    public static class CaptureRequest {
        /**
         * The class is static so it can be created without an enclosing instance; the same
         * structure serves finger, iris and face, each bound under its own nested key such as
         * ida.capture-iris.
         */
        private String domainUri;
        /**
         * The three int settings read as 0 when their property is missing, so a caller cannot tell
         * an unset value from an explicit 0.
         */
        private int requestedScore;
        private int timeout;
        private String type;
        private int deviceId;
        private String name;
        private String value;
        private String bioSubType;
        /**
         * Like the other string fields here, env stays null unless its nested env key is
         * configured for that capture block.
         */
        private String env;
        
        public String getDomainUri() {
            return domainUri;
        }
        
        public void setDomainUri(String domainUri) {
            this.domainUri = domainUri;
        }
        
        public int getRequestedScore() {
            return requestedScore;
        }
        
        public void setRequestedScore(int requestedScore) {
            this.requestedScore = requestedScore;
        }
        
        public int getTimeout() {
            return timeout;
        }
        
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
        
        public String getType() {
            return type;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        public int getDeviceId() {
            return deviceId;
        }
        
        public void setDeviceId(int deviceId) {
            this.deviceId = deviceId;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getValue() {
            return value;
        }
        
        public void setValue(String value) {
            this.value = value;
        }
        
        public String getBioSubType() {
            return bioSubType;
        }
        
        public void setBioSubType(String bioSubType) {
            this.bioSubType = bioSubType;
        }
        
        public String getEnv() {
            return env;
        }
        
        public void setEnv(String env) {
            this.env = env;
        }
    }
}
