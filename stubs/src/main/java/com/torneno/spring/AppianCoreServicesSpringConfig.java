/* Stand-in for the host's Spring configuration of core services. */
package com.torneno.spring;

import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.type.ExtendedTypeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianCoreServicesSpringConfig {
    @Bean
    public ApplicationService applicationService() {
        return new ApplicationService();
    }

    @Bean
    public ExtendedTypeService extendedTypeService() {
        return new ExtendedTypeService();
    }
}
