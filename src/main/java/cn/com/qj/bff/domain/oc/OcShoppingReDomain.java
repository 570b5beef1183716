/*
 * Cart with its lines, their money total dataBmoney and the requested contractPmode, as the
 * contract-pricing calls return it.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcShoppingReDomain extends OcShoppingDomain {
    private List<OcShoppingGoodsReDomain> shoppingGoodsList;
    private BigDecimal dataBmoney;
    private String contractPmode;
}
