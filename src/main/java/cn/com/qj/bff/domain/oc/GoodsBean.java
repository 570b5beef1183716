/*
 * One goods entry from the batch cart JSON. A SKU is named by skuId or skuCode, and a missing
 * goodsNum counts as 1.
 */
package cn.com.qj.bff.domain.oc;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GoodsBean {
    private Integer skuId;
    private String skuCode;
    private Integer goodsNum;
    private BigDecimal goodsWeight;
    private String shoppingGoodsPm;
    private String contractGoodsGtype;
    private String channelCode;
    /**
     * The tests send nck here to add a line beyond stock.
     */
    private String checkGoodsNum;
    private String goodsDay;
}
