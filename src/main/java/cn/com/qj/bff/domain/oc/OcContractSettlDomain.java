/*
 * One settlement entry. Its contractSettlGmoney is the rebate shared out over the contract lines.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcContractSettlDomain {
    private BigDecimal contractSettlGmoney;
}
