/* Stand-in for the host's Spring configuration of queries. */
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueryCommonSpringConfig {
    @Bean
    public QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter() {
        return new QueryCdtToBeanConverter<>();
    }
}
