/* Stand-in for the host's Spring configuration of API keys. */
package com.torneno.apikey;

import com.torneno.apikey.access.MembershipCheck;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApiKeySpringConfig {
    @Bean
    public MembershipCheck membershipCheck() {
        return new MembershipCheck();
    }
}
