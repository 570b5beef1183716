/*
 * Adds nothing to GoodsBean; the same fields under the order package.
 */
package cn.com.qj.bff.domain.order;

import cn.com.qj.bff.domain.oc.GoodsBean;

public class GoodsBeanDomain extends GoodsBean {
}
