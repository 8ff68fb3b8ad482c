/* Stand-in for the host's Spring configuration of customization files. */
package com.torneno.designdeployments.icf;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsIcfSpringConfig {
    @Bean
    public RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf() {
        return new RemoveSensitiveValuesFromIcf();
    }
}
