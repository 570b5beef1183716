/*
 * Runs a SKU search by copying two entries of the caller's map into a fresh filter and returning
 * the page that RsSkuService.querySkuPage gives for it.
 */
package cn.com.qj.bff.controller.es;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import cn.com.qj.bff.domain.rs.RsSkuReDomain;
import cn.com.qj.bff.service.rs.RsSkuService;
import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;

@Controller
public class SearchengineCon {
    @Autowired
    private RsSkuService rsSkuService;

    public SupQueryResult<RsSkuReDomain> find(HttpServletRequest request, Map<String, Object> param) {
        Map<String, Object> skuParam = new HashMap<>();
        // Only searchParam and channelCodeStr reach the service, renamed to skuNo and channelCode;
        // every other entry in param is dropped and the request is not read.
        skuParam.put("skuNo", param.get("searchParam"));
        skuParam.put("channelCode", param.get("channelCodeStr"));
        return rsSkuService.querySkuPage(skuParam);
    }
}
