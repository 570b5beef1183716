/*
 * One uploaded import row; goodsNum is text and must be all digits.
 */
package cn.com.qj.bff.domain.order;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AppImportGoodsListDomian {
    private String goodsNo;
    private String goodsNum;
    private String operationsTime;
}
