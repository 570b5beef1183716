/*
 * One cart line, linked to its cart by shoppingId and shoppingCode. checkState 1 selects it for
 * ordering and 0 leaves it in the cart; memo keeps the goodsDay sent with a count update.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OcShoppingGoodsDomain {
    private Integer shoppingGoodsId;
    private Integer shoppingId;
    private String shoppingCode;
    private String memberBcode;
    private Integer skuId;
    private String goodsName;
    private BigDecimal pricesetNprice;
    private BigDecimal goodsNum;
    private BigDecimal goodsWeight;
    private String contractGoodsGtype;
    private String shoppingGoodsPm;
    private Integer checkState;
    private String memo;
    private Integer dataState;
}
