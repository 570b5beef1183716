/*
 * Cart or contract line, plus the line's money and its share of a settlement rebate.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcShoppingGoodsReDomain extends OcShoppingGoodsDomain {
    private BigDecimal contractGoodsMoney;
    private BigDecimal contractGoodsRebmoney;
}
