/*
 * Looks SKUs up by a map from field names to wanted values and returns a page.
 */
package cn.com.qj.bff.service.rs;

import java.util.Map;

import cn.com.qj.bff.domain.rs.RsSkuReDomain;
import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;

public interface RsSkuService {
    SupQueryResult<RsSkuReDomain> querySkuPage(Map<String, Object> param);
}
