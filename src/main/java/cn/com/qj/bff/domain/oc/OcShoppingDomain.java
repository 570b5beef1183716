/*
 * A buyer's cart header. State changes compare dataState with the state the caller expects before
 * changing it.
 */
package cn.com.qj.bff.domain.oc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcShoppingDomain {
    private Integer shoppingId;
    private String shoppingCode;
    private String memberBcode;
    private String channelCode;
    private String tenantCode;
    private Integer dataState;
}
