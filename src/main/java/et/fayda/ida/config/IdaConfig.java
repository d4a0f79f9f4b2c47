/*
 * Loads application.properties from the classpath into the Spring environment and registers the
 * auth, OTP and eKYC service implementations plus the signature, key-manager and crypto helpers as
 * beans. Each is built with its no-argument constructor and, under the default singleton scope,
 * shared as one instance wherever it is injected, such as into the EkycClient bean.
 */
package et.fayda.ida.config;

import et.fayda.ida.helper.CryptoCore;
import et.fayda.ida.helper.CryptoUtility;
import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.EkycService;
import et.fayda.ida.service.OtpService;
import et.fayda.ida.service.impl.AuthServiceImpl;
import et.fayda.ida.service.impl.EkycServiceImpl;
import et.fayda.ida.service.impl.OtpServiceImpl;
import et.fayda.ida.util.KeyMgrUtil;
import et.fayda.ida.util.SignatureUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:application.properties")
public class IdaConfig {
    
    @Bean
    public AuthService authService() {
        return new AuthServiceImpl();
    }
    
    @Bean
    public OtpService otpService() {
        return new OtpServiceImpl();
    }
    
    @Bean
    public EkycService ekycService() {
        return new EkycServiceImpl();
    }
    
    @Bean
    public SignatureUtil signatureUtil() {
        return new SignatureUtil();
    }
    
    @Bean
    public KeyMgrUtil keyMgrUtil() {
        return new KeyMgrUtil();
    }
    
    @Bean
    public CryptoUtility cryptoUtility() {
        return new CryptoUtility();
    }
    
    @Bean
    public CryptoCore cryptoCore() {
        return new CryptoCore();
    }
}
