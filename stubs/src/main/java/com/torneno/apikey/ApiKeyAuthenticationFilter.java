/*
 * Stand-in for the host's sign-in: finds the user whose API key is in the Appian-API-Key header and makes it the
 * current user of the request; no or an unknown key answers 401. Like the host's web filters, it reads request
 * bodies as UTF-8 when the client names no charset.
 */
package com.torneno.apikey;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.standin.Host;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiKeyAuthenticationFilter implements Filter {
    public static final String API_KEY_HEADER = "Appian-API-Key";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        String apiKey = ((HttpServletRequest) request).getHeader(API_KEY_HEADER);
        Optional<Host.User> user = Host.current().users.stream()
            .filter(u -> apiKey != null && apiKey.equals(u.apiKey))
            .findFirst();
        if (user.isEmpty()) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        SecurityContextProvider.set(new SecurityContext(user.get(), false));
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityContextProvider.set(null);
        }
    }

    @Override
    public void destroy() {
    }
}
