/*
 * One SKU record. Cart calls may name it by skuId, skuCode or skuNo, and its goodsName and
 * pricesetNprice are copied onto new cart lines.
 */
package cn.com.qj.bff.domain.rs;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RsSkuReDomain {
    private Integer skuId;
    private String skuCode;
    private String skuNo;
    private String goodsCode;
    private String goodsName;
    private String skuName;
    private BigDecimal pricesetNprice;
    private BigDecimal goodsSupplynum;
    private String channelCode;
    private String tenantCode;
}
