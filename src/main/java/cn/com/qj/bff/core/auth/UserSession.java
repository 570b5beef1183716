/*
 * Holds the signed-in user's codes. The sign-in filter puts one in the HTTP session under the
 * attribute userSession.
 */
package cn.com.qj.bff.core.auth;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserSession implements Serializable {
    private String userPcode;
    private String memberCcode;
    private String tenantCode;
    private String channelCode;
}
