/*
 * Picks a SKU by goods code, with goodsName carrying the spec text.
 */
package cn.com.qj.bff.domain.oc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RsSkuDomain {
    private String goodsCode;
    private String goodsName;
}
