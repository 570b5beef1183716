// Stand-in for the platform's sign-in: a request carrying the header userPcode is signed in as that user.
package cn.com.qj.bff.stub;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import cn.com.qj.bff.core.auth.UserSession;

@Component
public class SignInStub extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (null != request.getHeader("userPcode")) {
            UserSession userSession = new UserSession();
            userSession.setUserPcode(request.getHeader("userPcode"));
            userSession.setMemberCcode(request.getHeader("memberCcode"));
            userSession.setTenantCode(request.getHeader("tenantCode"));
            userSession.setChannelCode(request.getHeader("channelCode"));
            request.getSession().setAttribute("userSession", userSession);
        }
        chain.doFilter(request, response);
    }
}
