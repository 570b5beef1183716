/*
 * Contract built from selected cart lines: bill code, buyer, priced goods lines with rebate
 * shares, the money total dataBmoney and the settlement entries.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcContractDomain {
    private String contractBillcode;
    private String memberBcode;
    private String tenantCode;
    private String contractTypepro;
    private BigDecimal dataBmoney;
    private List<OcShoppingGoodsReDomain> goodsList;
    private List<OcContractSettlDomain> ocContractSettlList;
}
