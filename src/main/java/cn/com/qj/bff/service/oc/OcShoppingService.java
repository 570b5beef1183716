/*
 * Persistence calls for carts and their lines. Save methods return the new record's id, and update
 * methods take a domain identified by its id field. Query methods take a map from field name to
 * wanted value and return a page with list and total.
 */
package cn.com.qj.bff.service.oc;

import java.util.List;
import java.util.Map;

import cn.com.qj.bff.domain.oc.OcShoppingDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsReDomain;
import cn.com.qj.bff.domain.oc.OcShoppingReDomain;
import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;

public interface OcShoppingService {
    Integer saveShopping(OcShoppingDomain ocShoppingDomain);

    void updateShopping(OcShoppingDomain ocShoppingDomain);

    void deleteShopping(Integer shoppingId);

    OcShoppingReDomain getShopping(Integer shoppingId);

    SupQueryResult<OcShoppingReDomain> queryShoppingPage(Map<String, Object> param);

    Integer saveShoppingGoods(OcShoppingGoodsDomain ocShoppingGoodsDomain);

    void updateShoppingGoods(OcShoppingGoodsDomain ocShoppingGoodsDomain);

    OcShoppingGoodsReDomain getShoppingGoods(Integer shoppingGoodsId);

    void deleteShoppingGoodsBatch(List<Integer> shoppingGoodsIds);

    SupQueryResult<OcShoppingGoodsReDomain> queryShoppingGoodsPage(Map<String, Object> param);
}
