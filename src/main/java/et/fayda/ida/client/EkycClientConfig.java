/*
 * Builds the EkycClient bean from the AuthService, OtpService and EkycService beans, which Spring
 * resolves by type from the context, such as the implementations registered in IdaConfig.
 */
package et.fayda.ida.client;

import et.fayda.ida.service.AuthService;
import et.fayda.ida.service.EkycService;
import et.fayda.ida.service.OtpService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EkycClientConfig {
    
    @Bean
    public EkycClient ekycClient(
            AuthService authService,
            OtpService otpService,
            EkycService ekycService) {
        return new EkycClient(authService, otpService, ekycService);
    }
}
