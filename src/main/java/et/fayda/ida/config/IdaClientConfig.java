/*
 * Turns on binding of IdaClientProperties from configuration so it can be injected as a bean.
 */
package et.fayda.ida.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(IdaClientProperties.class)
public class IdaClientConfig {
    // This class enables the IdaClientProperties
}
