/*
 * Serves the buyer-facing cart endpoints as JSON handlers: they read request parameters, reject
 * blank or missing ones, and hand the real work to the matching ...Com method inherited from
 * ShoppingComCon. A few handlers first call queryShoppingPage on the same request just to confirm
 * the caller already has cart data before changing quantities or opening the settlement page.
 * Batch handlers parse a JSON string into a list and either pass the whole list on or loop over
 * it. importGoodsList resolves each row through the search controller and builds a settlement
 * preview only when every row passes its checks.
 */
package cn.com.qj.bff.controller.order;

import cn.com.qj.bff.controller.es.SearchengineCon;
import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.core.bean.HtmlJsonReBean;
import cn.com.qj.bff.domain.oc.GoodsBean;
import cn.com.qj.bff.domain.oc.OcContractDomain;
import cn.com.qj.bff.domain.oc.OcContractSettlDomain;
import cn.com.qj.bff.domain.oc.OcShoppingDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsReDomain;
import cn.com.qj.bff.domain.oc.OcShoppingReDomain;
import cn.com.qj.bff.domain.oc.RsSkuDomain;
import cn.com.qj.bff.domain.order.AppImportGoodsListDomian;
import cn.com.qj.bff.domain.order.GoodsBeanDomain;
import cn.com.qj.bff.domain.rs.RsSkuReDomain;
import cn.com.qj.bff.service.oc.OcShoppingService;

import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;
import com.yqbsoft.laser.service.tool.util.JsonUtil;
import com.yqbsoft.laser.service.tool.util.ListUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户端购物车服务接口
 *
 */
@Controller
@RequestMapping(value = "/web/oc/shopping", name = "用户端购物车服务")
public class ShoppingCon extends ShoppingComCon {
    /**
     * Search controller used only by importGoodsList to find each imported goods number and read
     * the SKU code of the first hit.
     */
    @Autowired
    private SearchengineCon searchengineCon;

    /**
     * Prefix for every log key written here, so entries read like "oc.shopping.con.saveShopping".
     */
    private static String CODE = "oc.shopping.con";

    /**
     * Used directly only in addBatchShoppingGoodsByNo, to remove the member's existing lines
     * before the new batch is added.
     */
    @Autowired
    private OcShoppingService ocShoppingService;

    /**
     * Overrides the base-class hook so inherited logic sees this controller's context as
     * "shopping".
     */
    @Override
    protected String getContext() {
        return "shopping";
    }


    // 购物车服务
    /**
     * 增加购物车服务
     *
     * @param request
     * @param ocShoppingDomain 购物车信息
     * @return
     */
    @RequestMapping(value = "saveShopping.json", name = "增加购物车服务")
    @ResponseBody
    public HtmlJsonReBean saveShopping(HttpServletRequest request, OcShoppingDomain ocShoppingDomain) {
        // A missing body returns an error bean with message "null" instead of reaching the shared
        // save logic.
        if (null == ocShoppingDomain) {
            logger.error(CODE + ".saveShopping", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return saveShoppingCom(request, ocShoppingDomain);
    }

    /**
     * 获取购物车服务信息
     *
     * @param shoppingId 购物车信息ID
     * @return
     */
    @RequestMapping(value = "getShopping.json", name = "获取购物车服务信息")
    @ResponseBody
    public OcShoppingReDomain getShopping(HttpServletRequest request, String shoppingId) {
        // The return type is the domain object itself, so a blank id gives a null response body
        // rather than an error bean.
        if (StringUtils.isBlank(shoppingId)) {
            logger.error(CODE + ".getShopping", "param is null");
            return null;
        }
        return getShoppingCom(request, shoppingId);
    }

    /**
     * 更新购物车服务
     *
     * @param request
     * @param ocShoppingDomain 购物车信息
     * @return
     */
    @RequestMapping(value = "updateShopping.json", name = "更新购物车服务")
    @ResponseBody
    public HtmlJsonReBean updateShopping(HttpServletRequest request, OcShoppingDomain ocShoppingDomain) {
        if (null == ocShoppingDomain) {
            logger.error(CODE + ".updateShopping", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return updateShoppingCom(request, ocShoppingDomain);
    }

    /**
     * 删除购物车服务
     *
     * @param shoppingId 购物车信息ID
     * @return
     */
    @RequestMapping(value = "deleteShopping.json", name = "删除购物车服务")
    @ResponseBody
    public HtmlJsonReBean deleteShopping(HttpServletRequest request, String shoppingId) {
        if (StringUtils.isBlank(shoppingId)) {
            logger.error(CODE + ".deleteShopping", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return deleteShoppingCom(request, shoppingId);
    }


    /**
     * Counts for the current member's cart without adding a channel filter, unlike shoppingList
     * below, which also narrows by the current channel.
     */
    @RequestMapping(value = "wishLists.json", name = "渠道购物车数量")
    @ResponseBody
    public SupQueryResult<Integer> wishLists(HttpServletRequest request) {
        // assemMapParam may return null, so an empty map is used so that the member and tenant
        // keys below can always be put.
        Map<String, Object> param = assemMapParam(request);
        if (null == param) {
            param = new HashMap<>();
        }
        String memberCode = getMerchantCode(request);
        // Without a merchant code the count can't be scoped to a member, so the handler returns
        // null; the log key reuses the queryShoppingPage name.
        if (StringUtils.isBlank(memberCode)) {
            logger.error(CODE + ".queryShoppingPage", "memberCode");
            return null;
        }
        String tenantCode = getTenantCode(request);
        // The merchant code is stored under memberBcode, the key the shared count query filters
        // on; the order flag below asks for sorted results.
        param.put("memberBcode", memberCode);
        param.put("tenantCode", tenantCode);
        if(null!=param){
            param.put("order",true);

        }
        return wishListsCom(request, param);
    }


    @RequestMapping(value = "shoppingList.json", name = "购物车数量")
    @ResponseBody
    public SupQueryResult<Integer> shoppingList(HttpServletRequest request) {
        // Same flow as wishLists, with one difference: when the request carries a current channel,
        // the count is limited to it.
        Map<String, Object> param = assemMapParam(request);
        if (null == param) {
            param = new HashMap<>();
        }
        String channelCode = getNowChannel(request);
        // A blank channel leaves channelCode out of the map, so the count then covers all channels
        // for the member.
        if (StringUtils.isNotBlank(channelCode)) {
            param.put("channelCode", channelCode);
        }
        String memberCode = getMerchantCode(request);
        if (StringUtils.isBlank(memberCode)) {
            logger.error(CODE + ".queryShoppingPage", "memberCode");
            return null;
        }
        String tenantCode = getTenantCode(request);
        param.put("memberBcode", memberCode);
        param.put("tenantCode", tenantCode);
        if(null!=param){
            param.put("order",true);

        }
        return shoppingListCom(request, param);
    }
    /**
     * 查询购物车服务分页列表
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "queryShoppingPage.json", name = "查询购物车服务分页列表")
    @ResponseBody
    public SupQueryResult<OcShoppingReDomain> queryShoppingPage(HttpServletRequest request) {
        // assemMapBuyParam builds the buyer-scoped filter; other handlers in this class call this
        // method only to check whether the cart has rows.
        Map<String, Object> param = assemMapBuyParam(request);
        param.put("order",true);
       return queryShoppingPageCom(request, param, null);
    }

    /**
     * 更新购物车商品的营销信息
     * @param request
     * @param shoppingGoodsId
     * @param promotionCode
     * @return
     */
    @RequestMapping(value = "updateShoppingGoodsPmInfo.json", name = "更新购物车商品的营销信息")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsPmInfo(HttpServletRequest request, String shoppingGoodsId, String promotionCode){
        // Both ids are required; the order of the checks after this one decides the message: a
        // missing line gives "无数据" before login is even checked.
        if (StringUtils.isBlank(shoppingGoodsId) || StringUtils.isBlank(promotionCode)) {
            logger.error(CODE + ".updateShoppingGoodsPmInfo", " param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "参数不能为空");
        }
        OcShoppingGoodsReDomain ocShoppingGoodsReDomain = getShoppingGoodsCom(shoppingGoodsId);
        if (null == ocShoppingGoodsReDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "无数据");
        }

        // Login is checked after the line is loaded, because the ownership test below compares
        // against that line's memberBcode.
        UserSession userSession = this.getUserSession(request);
        if(null == userSession){
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        String userPcode = userSession.getUserPcode();
        //校验越权操作
        if (!userPcode.equals(ocShoppingGoodsReDomain.getMemberBcode())) {
            logger.error(CODE + ".updateShoppingGoodsPmInfo", " userPcode：" + userPcode);
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        return updateShoppingGoodsPmInfoCom(request, shoppingGoodsId, promotionCode);
    }

    /**
     * 更新购物车商品的选中状态
     * @param request
     * @param shoppingGoodsIdStr
     * @param shoppingCode
     * @return
     */
    @RequestMapping(value = "updateShoppingGoodsCheckState.json", name = "更新购物车商品的选中状态")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsCheckState(HttpServletRequest request, String shoppingGoodsIdStr, String shoppingCode, Integer checkState) {
        // The two info logs bracket the shared call with epoch milliseconds, so their difference
        // is the time the update took.
        logger.info(CODE + ".queryShopping.updateShoppingGoodsCheckState.start",new Date().getTime());
        HtmlJsonReBean htmlJsonReBean = updateShoppingGoodsCheckStateCom(request,shoppingGoodsIdStr,shoppingCode,checkState);
        logger.info(CODE + ".queryShopping.updateShoppingGoodsCheckState.start",new Date().getTime());
        return htmlJsonReBean;
    }


    /**
     * 修改购物车数量
     * @param request
     * @param shoppingGoodsId 购物车商品服务信息ID
     * @param amount 商品件数
     * @param goodWeight
     * @return
     */
    @RequestMapping(value = "updateShoppingGoodsNum.json", name = "修改购物车数量")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsNum(HttpServletRequest request, Integer shoppingGoodsId, BigDecimal amount,BigDecimal goodWeight,String goodsDay) {
        // The id is required, and so is at least one of amount or weight; the shared method
        // receives both and may get null for either one.
        if (StringUtils.isBlank(shoppingGoodsId)||(null==amount&&null==goodWeight)) {
            logger.error(CODE + ".updateShoppingGoodsNum", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        // The paged cart query is run only as a guard: when the caller has no cart rows the
        // handler returns null and nothing is updated.
        SupQueryResult<OcShoppingReDomain> ocShoppingReDomainSupQueryResult = queryShoppingPage(request);
        if (ListUtil.isEmpty(ocShoppingReDomainSupQueryResult.getList())) {
            logger.error(CODE + ".updateShoppingGoodsNum", " ocShoppingReDomainSupQueryResult is null");
            return null;
        }
        return updateShoppingGoodsNumCom(request, shoppingGoodsId, amount, goodWeight,goodsDay);
    }


    /**
     * 批量修改购物车数量
     * @param request
     * @param shoppingGoodsStr 购物车商品服务信息IDlist，商品数量list，及商品数量是件数还是重量
     * @return
     */
    @RequestMapping(value = "updateShoppingGoodsNumList.json", name = "批量修改购物车数量")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsNumList(HttpServletRequest request, String shoppingGoodsStr) {
        // Expects a JSON array of cart lines, each carrying shoppingGoodsId, goodsNum, goodsWeight
        // and memo.
        if (StringUtils.isBlank(shoppingGoodsStr) ) {
            logger.error(CODE + ".updateShoppingGoodsNum", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "param is null");
        }
        SupQueryResult<OcShoppingReDomain> ocShoppingReDomainSupQueryResult = queryShoppingPage(request);
        // Unlike the single-line version, an empty cart yields an error bean with "购物车为空" instead
        // of null.
        if (ListUtil.isEmpty(ocShoppingReDomainSupQueryResult.getList())) {
            logger.error(CODE + ".updateShoppingGoodsNum", " ocShoppingReDomainSupQueryResult is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "购物车为空");
        }
        // Starts as a default bean, the result returned when every line updates; a failing line
        // replaces it.
        HtmlJsonReBean htmlJsonReBean = new HtmlJsonReBean();
        // The non-default binder is used here while the other handlers use the normal one, so
        // fields with default values may be treated differently when parsed.
        List<OcShoppingGoodsDomain> ocShoppingGoodsDomainList=JsonUtil.buildNonDefaultBinder().getJsonToList(shoppingGoodsStr,OcShoppingGoodsDomain.class);
        if(ListUtil.isNotEmpty(ocShoppingGoodsDomainList)){
            for(OcShoppingGoodsDomain ocShoppingGoodsDomain:ocShoppingGoodsDomainList){
                // Logs each line's id, count, weight and memo joined by dashes, e.g.
                // "12-3-null-x", before it is updated.
                logger.error(CODE + ".updateShoppingGoodsNum", ocShoppingGoodsDomain.getShoppingGoodsId()+"-"+ocShoppingGoodsDomain.getGoodsNum()+"-"+ocShoppingGoodsDomain.getGoodsWeight()+"-"+ocShoppingGoodsDomain.getMemo());
                // Each line's memo is passed in the goodsDay position. Lines are updated one at a
                // time, so lines before a failing one stay changed.
                HtmlJsonReBean reBean = updateShoppingGoodsNumCom(request, ocShoppingGoodsDomain.getShoppingGoodsId(), ocShoppingGoodsDomain.getGoodsNum(), ocShoppingGoodsDomain.getGoodsWeight(),ocShoppingGoodsDomain.getMemo());
                if (!reBean.isSuccess()) {
                    htmlJsonReBean = reBean;
                }
            }
        }
        return htmlJsonReBean;
    }


    /**
     * 更新购物车服务状态
     *
     * @param shoppingId    购物车信息ID
     * @param dataState     要变更的状态
     * @param oldDataState  原状态
     * @return
     */
    @RequestMapping(value = "updateShoppingState.json", name = "更新购物车服务状态")
    @ResponseBody
    public HtmlJsonReBean updateShoppingState(HttpServletRequest request, String shoppingId, Integer dataState, Integer oldDataState) {
        // dataState and oldDataState are passed through unchecked, so either may reach the shared
        // method as null.
        if (StringUtils.isBlank(shoppingId)) {
            logger.error(CODE + ".updateShoppingState", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return updateShoppingStateCom(request, shoppingId, dataState, oldDataState);
    }


    @RequestMapping(value = "saveContractByOcShopping.json", name = "从购物车中下单")
    @ResponseBody
    public HtmlJsonReBean saveContractByOcShopping(HttpServletRequest request, OcShoppingDomain ocShoppingDomain,String contractTypepro) {
        // contractTypepro is not validated and goes to the shared order creation unchanged.
        if (null == ocShoppingDomain) {
            logger.error(CODE + ".saveContractByOcShopping", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return saveContractByOcShoppingCom(request, ocShoppingDomain,contractTypepro);
    }


    // 购物车商品服务
    /**
     * 增加购物车商品服务
     *
     * @param request
     * @param ocShoppingGoodsDomain 购物车商品信息
     * @return
     */
    @RequestMapping(value = "insertShoppingGoods.json", name = "增加购物车商品服务")
    @ResponseBody
    public HtmlJsonReBean insertShoppingGoods(HttpServletRequest request, OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        if (null == ocShoppingGoodsDomain) {
            logger.error(CODE + ".insertShoppingGoods", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return insertShoppingGoodsCom(request, ocShoppingGoodsDomain);
    }

    /**
     * 通过规格增加购物车SKU服务
     *
     * @param request
     * @param goodsCode
     * @param specStr
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsBySpec.json", name = "通过规格增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsBySpec(HttpServletRequest request, String goodsCode, String specStr) {
        // Both the goods code and the spec string are required before the SKU is resolved by spec.
        if (StringUtils.isBlank(specStr) || StringUtils.isBlank(goodsCode)) {
            logger.error(CODE + ".addShoppingGoodsBySpec", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return addShoppingGoodsBySpecCom(request, goodsCode, specStr, null);
    }

    /**
     * 通过规格批量增加购物车SKU服务
     *
     * @param request
     * @param rsSkuDomainListJson
     * @return
     */
    @RequestMapping(value = "addBatchShoppingGoodsBySpec.json", name = "通过规格批量增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addBatchShoppingGoodsBySpec(HttpServletRequest request, String rsSkuDomainListJson) {
        if (StringUtils.isBlank(rsSkuDomainListJson)) {
            logger.error(CODE + ".addBatchShoppingGoodsBySpec", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        // Each element is read as an RsSkuDomain. Only its goodsCode and goodsName fields are used
        // below.
        List<RsSkuDomain> rsSkuDomainList = JsonUtil.buildNormalBinder().getJsonToList(rsSkuDomainListJson, RsSkuDomain.class);
        boolean flag = true;
        Map<String, Object> map=new HashMap<>();
        HtmlJsonReBean htmlJsonReBean = new HtmlJsonReBean();
        for (RsSkuDomain rsSkuDomain : rsSkuDomainList) {
            // The goodsName field is what gets passed in the spec-string position of the shared
            // spec lookup.
            HtmlJsonReBean reBean = addShoppingGoodsBySpecCom(request, rsSkuDomain.getGoodsCode(), rsSkuDomain.getGoodsName(), null);
            // Failure is detected by the error code alone. Processing goes on, so later items are
            // still added after one fails.
            if (HtmlJsonReBean.ERRORCODE.equals(reBean.getErrorCode())) {
                flag = false;
                htmlJsonReBean = reBean;
                // Failures are keyed by code and name joined with a dash, e.g. goodsCode G1 with
                // goodsName red maps "G1-red" to that item's message.
                map.put(rsSkuDomain.getGoodsCode()+"-"+rsSkuDomain.getGoodsName(),reBean.getMsg());
            }
        }
        // With any failure, the last failing bean is returned with the full failure map attached
        // as its data.
        if (!flag){
            htmlJsonReBean.setDataObj(map);
            return htmlJsonReBean;
        }
        // When all items succeed, a fresh default bean is returned rather than any per-item
        // result.
        return new HtmlJsonReBean();
    }

    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuId          商品SKUid
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @return
     */
    @RequestMapping(value = "addShoppingGoodss.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodss(HttpServletRequest request, Integer skuId, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght) {
        // Goes through the Cust variant of the shared add; addShoppingGoods below takes the same
        // parameters but uses the plain variant.
        return addShoppingGoodsCustCom(request, skuId, shoppingGoodsPm, goodsNum, goodsWeght, null);
    }

    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuId          商品SKUid
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @return
     */
    @RequestMapping(value = "addShoppingGoods.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoods(HttpServletRequest request, Integer skuId, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght) {
        return addShoppingGoodsCom(request, skuId, shoppingGoodsPm, goodsNum, goodsWeght, null);
    }

    /**
     * 批量增加购物车SKU服务
     *
     * @param request
     * @param goodsBeanListJson
     * @return
     */
    @RequestMapping(value = "addBatchShoppingGoods.json", name = "批量增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addBatchShoppingGoods(HttpServletRequest request, String goodsBeanListJson) {
        if (StringUtils.isBlank(goodsBeanListJson)) {
            logger.error(CODE + ".addBatchShoppingGoodsBySpec", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        List<GoodsBean> goodsBeanList = JsonUtil.buildNormalBinder().getJsonToList(goodsBeanListJson, GoodsBean.class);
        for (GoodsBean goodsBean : goodsBeanList) {
            // Every bean is marked with goods type "0" before adding; addBatchShoppingGoodsByNo
            // uses "1" as its type filter instead.
            goodsBean.setContractGoodsGtype("0");
        }
        return addShoppingGoodsComBean(request, goodsBeanList, null);
    }


    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuCode           商品SKU编号
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @param goodsType      商品类型
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsByCode.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsByCode(HttpServletRequest request, String skuCode, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght, String goodsType) {
        // Resolves the SKU by code within the caller's tenant, then adds it by id like
        // addShoppingGoods.
        if (StringUtils.isBlank(skuCode)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "skuCode为空");
        }
        RsSkuReDomain rsSkuReDomain = getRsByCode(skuCode, getTenantCode(request));
        if (null == rsSkuReDomain) {
            // An unknown SKU code gives an error bean with an empty message.
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "");
        }
        return addShoppingGoodsCom(request, rsSkuReDomain.getSkuId(), shoppingGoodsPm, goodsNum, goodsWeght, null);
    }

    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuNo             商品SKU货号
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @param goodsType      商品类型
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsByNo.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsByNo(HttpServletRequest request, String skuNo,
                                               String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght, String goodsType) {
        if (StringUtils.isBlank(skuNo)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "货号为空");
        }
        // The lookup by goods number is scoped by the member's Ccode, the current channel, the
        // tenant and the optional goods type.
        RsSkuReDomain rsSkuReDomain = getRsByNo(skuNo, getMemberCcode(request), getNowChannel(request), getTenantCode(request), goodsType);
        // Logs the lookup key on every call, whether or not a SKU is found.
        logger.error(CODE + ".addShoppingGoodsByNo", skuNo + ":" + getMemberCcode(request) + ":" + getNowChannel(request) + ":" + getTenantCode(request));
        if (null == rsSkuReDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "");
        }
        return addShoppingGoodsCom(request, rsSkuReDomain.getSkuId(), shoppingGoodsPm, goodsNum, goodsWeght, null);
    }


    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param goodsBeanListJson             商品SKU货号
     * @return
     */
    @RequestMapping(value = "addBatchGiftGoodsByNo.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addBatchShoppingGoodsByNo(HttpServletRequest request, String goodsBeanListJson) {
        if (StringUtils.isBlank(goodsBeanListJson)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "goodsBeanListJson为空");
        }
        List<GoodsBean> goodsBeanList = JsonUtil.buildNormalBinder().getJsonToList(goodsBeanListJson, GoodsBean.class);
        Map<String, Object> map = new HashMap<>();
        // Every bean gets the current channel. The filter's shoppingGoodsPm is overwritten on each
        // pass, so only the last bean's value stays in the query.
        for (GoodsBean goodsBean : goodsBeanList) {
            goodsBean.setChannelCode(getNowChannel(request));
            map.put("shoppingGoodsPm",goodsBean.getShoppingGoodsPm());
        }
        // The query finds this member's type "1" lines in the tenant matching that promotion
        // value; all of them are deleted before the new beans are added.
        map.put("memberBcode",getMerchantCode(request));
        map.put("contractGoodsGtype","1");
        map.put("tenantCode",getTenantCode(request));
        SupQueryResult<OcShoppingGoodsReDomain> ocShoppingGoodsReDomainSupQueryResult = queryShoppingGoodsPageCom(request, map);
        if(ocShoppingGoodsReDomainSupQueryResult != null && CollectionUtils.isNotEmpty(ocShoppingGoodsReDomainSupQueryResult.getList())){
            // Only the line ids are collected; the batch delete gets them as one list.
            List<Integer> collect = ocShoppingGoodsReDomainSupQueryResult.getList().stream().map(OcShoppingGoodsDomain::getShoppingGoodsId).collect(Collectors.toList());
            ocShoppingService.deleteShoppingGoodsBatch(collect);
        }


        // Adding happens after the delete, so calling again with the same list replaces those
        // lines instead of adding more.
        return addShoppingGoodsComBean(request, goodsBeanList, null);
    }


    /**
     * 导入商品清单
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "importGoodsList.json", name = "导入商品清单")
    @ResponseBody
    public HtmlJsonReBean importGoodsList(HttpServletRequest request,String data, String channelCodeStr) throws Exception {
        // Both the rows JSON and the channel string are required; errors here use the literal code
        // "error" rather than the ERRORCODE constant.
        if (StringUtils.isBlank(data)||StringUtils.isBlank(channelCodeStr)) {
            logger.error(CODE + ".importGoodsList", "param is null");
            return new HtmlJsonReBean("error", "传参为空");
        }
        logger.info("importGoodsList.input data", data);
        List<AppImportGoodsListDomian> appImportGoodsListDomianList = JsonUtil.buildNormalBinder().getJsonToList(data, AppImportGoodsListDomian.class);
       // A parse that yields null stops the import with "tolist有误".
       if (appImportGoodsListDomianList == null) {
            logger.error(CODE + ".appImportGoodsListDomianList", "param is null");
            return  new HtmlJsonReBean("error", "tolist有误");
        }
        String msg = "";
        List<String> errorList = new ArrayList<>();
        List<GoodsBeanDomain> goodsBeanDomainList=new ArrayList<>();
        List<String> goodsNoList=new ArrayList<>();
        // The index i goes into each error message, so messages are 0-based, e.g. the third row is
        // reported as "2:...".
        for(int i=0;i<appImportGoodsListDomianList.size();i++){
            GoodsBeanDomain goodsBeanDomain=new GoodsBeanDomain();
            // Each row's goods number is searched as an exact phrase within the given channels;
            // the search runs before the row's count is checked.
            Map map = new HashMap<>();
            map.put("ykflag", "true");
           map.put("channelCodeStr",channelCodeStr);
            map.put("searchType", "match_phrase");
            map.put("searchParam", appImportGoodsListDomianList.get(i).getGoodsNo());
            SupQueryResult supQueryResult= searchengineCon.find(request, map);
            String goodsNum = appImportGoodsListDomianList.get(i).getGoodsNum();
            // The count must be one or more ASCII digits: "12" passes, while "", "-1" and "1.5"
            // fail. A digit string beyond int range passes here but makes Integer.valueOf below
            // throw.
            boolean judge = null != goodsNum && goodsNum.matches("\\d+");
            // Checks run in order: count format, then existence, then duplicates. A row with a bad
            // count is reported for its count even if the goods do not exist.
            if (!judge){
                msg= i+":"+appImportGoodsListDomianList.get(i).getGoodsNo();
                msg +="的数量不是纯数字。";
                errorList.add(msg);
            }else if(supQueryResult.getList().size()==0 ){
                msg= i+":"+appImportGoodsListDomianList.get(i).getGoodsNo();
                msg +="不存在。";
                errorList.add(msg);
            }else if(goodsNoList.contains(appImportGoodsListDomianList.get(i).getGoodsNo())){
                msg= i+":"+appImportGoodsListDomianList.get(i).getGoodsNo();
                msg +="已经存在。";
                errorList.add(msg);
            }else {
                // The first hit is written to JSON and read back as a map so its skuCode can be
                // read by key. A missing key becomes the text "null" through String.valueOf.
                Map jsonToMap = JsonUtil.buildNormalBinder().getJsonToMap(JsonUtil.buildNormalBinder().toJson(supQueryResult.getList().get(0)), String.class, Object.class);
                goodsBeanDomain.setSkuCode(String.valueOf(jsonToMap.get("skuCode")));
                goodsBeanDomain.setGoodsNum(Integer.valueOf(appImportGoodsListDomianList.get(i).getGoodsNum()));
                goodsBeanDomain.setChannelCode(channelCodeStr);
                // Each accepted row gets the check flag "nck", its channel string and its
                // operations time as the goods day.
                goodsBeanDomain.setCheckGoodsNum("nck");
                goodsBeanDomain.setGoodsDay(appImportGoodsListDomianList.get(i).getOperationsTime());
                goodsBeanDomainList.add(goodsBeanDomain);
                goodsNoList.add(appImportGoodsListDomianList.get(i).getGoodsNo());
            }
        }

        // One bad row aborts the whole import. The response lists every error message and nothing
        // is priced.
        if(!errorList.isEmpty()){
            return new HtmlJsonReBean("error", "检查数据存在错误",errorList);
        }

        // The response data is a two-element list: the settlement preview for the accepted rows,
        // built with no payment mode, followed by the parsed input rows as received.
        List list=new ArrayList<>();
        list.add(queryToContractCodeList(request,JsonUtil.buildNormalBinder().toJson(goodsBeanDomainList),null));
        list.add(appImportGoodsListDomianList);
        return new HtmlJsonReBean(list) ;
    }




    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuId          商品SKUid
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsForCh.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsForCh(HttpServletRequest request, Integer skuId, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght) {
        return addShoppingGoodsCustCom(request, skuId, shoppingGoodsPm, goodsNum, goodsWeght, null);
    }

    /**
     * 增加购物车SKU服务
     *
     * @param request
     * @param skuNo             商品SKU货号
     * @param shoppingGoodsPm
     * @param goodsNum       商品件数
     * @param goodsWeght
     * @param goodsType      商品类型
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsForNo.json", name = "增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsForNo(HttpServletRequest request, String skuNo,
                                                String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght, String goodsType) {
        if (StringUtils.isBlank(skuNo)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "货号为空");
        }
        RsSkuReDomain rsSkuReDomain = getRsByNo(skuNo, getMemberCcode(request), getNowChannel(request), getTenantCode(request), goodsType);
        if (null == rsSkuReDomain) {
            logger.error(CODE + ".addShoppingGoodsForNo", skuNo + ":" + getMemberCcode(request) + ":" + getNowChannel(request) + ":" + getTenantCode(request));
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "");
        }
        return addShoppingGoodsCustCom(request, rsSkuReDomain.getSkuId(), shoppingGoodsPm, goodsNum, goodsWeght, null);
    }


    /**
     * 增加购物车商品服务
     * @param request
     * @param goodsBeanStr
     * @return
     */
    @RequestMapping(value = "addShoppingGoodsCode.json", name = "通过SKUcode增加购物车SKU服务,可传类型")
    @ResponseBody
    public HtmlJsonReBean addShoppingGoodsCode(HttpServletRequest request, String goodsBeanStr) {
      // Passes the raw JSON string and a null last argument to the shared code-based add, which
      // may carry a goods type per item.
      return  addShoppingGoodsCodeCom(request,goodsBeanStr,null);
    }


    // 购物车商品服务
    /**
     * 获取购物车商品服务信息
     *
     * @param shoppingGoodsId 购物车商品信息ID
     * @return
     */
    @RequestMapping(value = "getShoppingGoods.json", name = "获取购物车商品服务信息")
    @ResponseBody
    public OcShoppingGoodsReDomain  getShoppingGoods(HttpServletRequest request, String shoppingGoodsId) {
        if (StringUtils.isBlank(shoppingGoodsId)) {
            logger.error(CODE + ".getShoppingGoods", "param is null");
            return null;
        }
        // The string id is turned into an Integer here. A non-numeric id makes Integer.valueOf
        // throw before the lookup runs.
        return getOwnGoods(request, Integer.valueOf(shoppingGoodsId));
    }


    /**
     * 更新购物车商品服务
     *
     * @param request
     * @param ocShoppingGoodsDomain 购物车商品信息
     * @return
     */
    @RequestMapping(value = "updateShoppingGoods.json", name = "更新购物车商品服务")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoods(HttpServletRequest request, OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        if (null == ocShoppingGoodsDomain) {
            logger.error(CODE + ".updateShoppingGoods", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return updateShoppingGoodsCom(request, ocShoppingGoodsDomain);
    }

    /**
     * 更新购物车商品服务
     *
     * @param request
     * @param goodsStr 购物车商品信息
     * @return
     */
    @RequestMapping(value = "updateShoppingGood.json", name = "更新购物车商品服务")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGood(HttpServletRequest request, String goodsStr) {
        if (StringUtils.isBlank(goodsStr)) {
            logger.error(CODE + ".updateShoppingGoodsNumBatchCom", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        // Unlike updateShoppingGoods, the line arrives as a JSON string and is parsed with the
        // normal binder before the same shared update.
        OcShoppingGoodsDomain ocShoppingGoodsDomain=JsonUtil.buildNormalBinder().getJsonToObject(goodsStr,OcShoppingGoodsDomain.class);
        return updateShoppingGoodsCom(request, ocShoppingGoodsDomain);
    }


    /**
     * 删除购物车商品服务
     *
     * @param shoppingGoodsId 购物车商品信息ID
     * @return
     */
    @RequestMapping(value = "deleteShoppingGoods.json", name = "删除购物车商品服务")
    @ResponseBody
    public HtmlJsonReBean deleteShoppingGoods(HttpServletRequest request, String shoppingGoodsId) {
        if (StringUtils.isBlank(shoppingGoodsId)) {
            logger.error(CODE + ".deleteShoppingGoods", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return deleteShoppingGoodsCom(request, shoppingGoodsId);
    }

    /**
     * 批量删除购物车商品服务
     *
     * @param request
     * @param shoppingGoodsIdStr
     * @return
     */
    @RequestMapping(value = "deleteShoppingGoodsBatch.json", name = "批量删除购物车商品服务")
    @ResponseBody
    public HtmlJsonReBean deleteShoppingGoodsBatch(HttpServletRequest request, String shoppingGoodsIdStr) {
        if (StringUtils.isBlank(shoppingGoodsIdStr)) {
            logger.error(CODE + ".deleteShoppingGoodsBatch", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        // The buyer-scoped parameters from assemMapBuyParam go with the id string, so the shared
        // batch delete sees the caller's context.
        Map<String, Object> paramStr=assemMapBuyParam(request);
        return deleteShoppingGoodsBatchCom(shoppingGoodsIdStr, paramStr);
    }


    @RequestMapping(value = "updateShoppingGoodsNumBatch.json", name = "批量修改")

    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsNumBatch(HttpServletRequest request, String goodsListStr) {
        if (StringUtils.isBlank(goodsListStr)) {
            logger.error(CODE + ".updateShoppingGoodsNumBatch", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }

        // The whole JSON list string is handed on unparsed; parsing happens in the shared batch
        // method.
        return updateShoppingGoodsNumBatchCom(request, goodsListStr);
    }


    /**
     * 查询购物车商品服务分页列表
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "queryShoppingGoodsPage.json", name = "查询购物车商品服务分页列表")
    @ResponseBody
    public SupQueryResult<OcShoppingGoodsReDomain> queryShoppingGoodsPage(HttpServletRequest request) {
        Map<String, Object> param = assemMapParam(request);
        // The order and fuzzy flags are added only when the parameter map exists; otherwise null
        // is passed on.
        if (null != param) {
            param.put("order", true);
            param.put("fuzzy", true);
        }
        return queryShoppingGoodsPageCom(request, param);
    }

    /**
     * 更新购物车商品服务状态
     *
     * @param shoppingGoodsId 购物车商品信息ID
     * @param dataState       要变更的状态
     * @param oldDataState    原状态
     * @return
     */
    @RequestMapping(value = "updateShoppingGoodsState.json", name = "更新购物车商品服务状态")
    @ResponseBody
    public HtmlJsonReBean updateShoppingGoodsState(HttpServletRequest request, String shoppingGoodsId, Integer dataState, Integer oldDataState) {
        // dataState and oldDataState are not validated here, as with updateShoppingState.
        if (StringUtils.isBlank(shoppingGoodsId)) {
            logger.error(CODE + ".updateShoppingGoodsState", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        return updateShoppingGoodsStateCom(request, shoppingGoodsId, dataState, oldDataState);
    }


    /**
     * 购物车结算页面
     *
     * @param request
     * @param shoppingGoodsIdStr
     * @param contractPmode
     * @return
     */
    @RequestMapping(value = "queryShoppingToContract.json", name = "购物车结算页面")
    @ResponseBody
    public List<OcShoppingReDomain> queryShoppingToContract(HttpServletRequest request, String shoppingGoodsIdStr, String contractPmode) {
        if (StringUtils.isBlank(shoppingGoodsIdStr)) {
            logger.error(CODE + ".queryShoppingToContract", "param is null");
            return null;
        }
        // Settlement opens only when the caller has cart rows. A missing or empty result returns
        // null instead of a list.
        SupQueryResult<OcShoppingReDomain> ocShoppingReDomainSupQueryResult = queryShoppingPage(request);
        if (null == ocShoppingReDomainSupQueryResult || ListUtil.isEmpty(ocShoppingReDomainSupQueryResult.getList())) {
            logger.error(CODE + ".queryShoppingToContract", "ocShoppingReDomainSupQueryResult is null");
            return null;
        }
        return queryShoppingToContractCom(request, shoppingGoodsIdStr, null, contractPmode);
    }

    /**
     * 直接结算页面
     *
     * @param request
     * @param shoppingGoodsPm
     * @param goodsNum
     * @param goodsWeght
     * @param contractNbillcode 订单批次号
     * @return
     */
    @RequestMapping(value = "queryToContractCode.json", name = "直接结算页面通过skuCode,传类型")
    @ResponseBody
    public List<OcShoppingReDomain> queryToContractCode(HttpServletRequest request, String skuCode, String shoppingGoodsPm,
                                                        BigDecimal goodsNum, BigDecimal goodsWeght, String shoppingType, String contractNbillcode, String pricesetType,String contractPmode) throws Exception {
        if (StringUtils.isBlank(skuCode)) {
            logger.error(CODE + ".queryToContractCode", "param is null");
            return null;
        }
        // The SKU code is the only required field. Passing null before contractPmode leaves that
        // shared parameter unset.
        return queryToContractCodeCom(request, skuCode, shoppingGoodsPm, goodsNum, goodsWeght, shoppingType, contractNbillcode, pricesetType, null,contractPmode);
    }



    /**
     * 直接结算页面
     *
     * @param request
     * @param goodsBeanStr
     * @return
     */
    @RequestMapping(value = "queryToContractCodeList.json", name = "直接结算页面通过skuCodeList,传类型")
    @ResponseBody
    public List<OcShoppingReDomain> queryToContractCodeList(HttpServletRequest request, String goodsBeanStr,String contractPmode) throws Exception {
        if (StringUtils.isBlank(goodsBeanStr)) {
            logger.error(CODE + ".queryToContractCodeList", "param is null");
            return null;
        }
        // The same shared path is used internally by importGoodsList, which passes a built JSON
        // list and a null payment mode.
        return queryToContractCodeListCom(request, goodsBeanStr, null,contractPmode);
    }

    /**
     * 直接结算页面
     *
     * @param request
     * @param skuId
     * @param shoppingGoodsPm
     * @param goodsNum
     * @param goodsWeght
     * @return
     */
    @RequestMapping(value = "queryToContract.json", name = "直接结算页面")
    @ResponseBody
    public List<OcShoppingReDomain> queryToContract(HttpServletRequest request, Integer skuId, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeght,String contractPmode) throws Exception {
        if (null == skuId) {
            logger.error(CODE + ".queryToContract", "skuId is null");
            return null;
        }
        // Any exception from the shared call is logged and turned into a null response, so the
        // declared throws clause is not reached through this call.
        try {
            return queryToContractCom(request, skuId, shoppingGoodsPm, goodsNum, goodsWeght, null,contractPmode);
        } catch (Exception e) {
            logger.error(CODE + ".queryToContract.ex", e);
            return null;
        }
    }

    /**
     * 批量增加购物车SKU服务
     *
     * @param request
     * @param goodsBeanListJson
     * @return
     */
    @RequestMapping(value = "addBatchShoppingsGoods.json", name = "批量增加购物车SKU服务")
    @ResponseBody
    public HtmlJsonReBean addBatchShoppingsGoods(HttpServletRequest request, String goodsBeanListJson) {
        // Same as addBatchShoppingGoods but without setting a goods type, so each bean keeps the
        // type it arrived with.
        if (StringUtils.isBlank(goodsBeanListJson)) {
            logger.error(CODE + ".addBatchShoppingGoodsBySpec", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        List<GoodsBean> goodsBeanList = JsonUtil.buildNormalBinder().getJsonToList(goodsBeanListJson, GoodsBean.class);
        return addShoppingGoodsComBean(request, goodsBeanList, null);
    }


    /**
     * 商品导入购物车
     * @param request
     * @param goodsBeannStr
     * @return
     */
    @RequestMapping(value = "importShoppingGoods.json", name = "商品批量导入购物车")
    @ResponseBody
    public HtmlJsonReBean importShoppingGoods(HttpServletRequest request,String goodsBeannStr){
        if(StringUtils.isEmpty(goodsBeannStr)){
            logger.error(CODE + ".importShoppingGoods", "goodsBeannStr is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        List<GoodsBean> goodsBeanList = JsonUtil.buildNormalBinder().getJsonToList(goodsBeannStr, GoodsBean.class);
        // The parsed list goes to the shared import method with a null last argument, as in the
        // other batch adds.
        return importShoppingGoodsCom(request,goodsBeanList,null);
    }

    /**
     * 批量增加购物车SKU服务(再次购买)
     *
     * @param request
     * @param goodsBeanListJson
     * @return
     */
    @RequestMapping(value = "addBatchShoppingGoodsNew.json", name = "批量增加购物车SKU服务(再次购买)")
    @ResponseBody
    public HtmlJsonReBean addBatchShoppingGoodsNew(HttpServletRequest request, String goodsBeanListJson) {
        if (StringUtils.isBlank(goodsBeanListJson)) {
            logger.error(CODE + ".addBatchShoppingGoodsBySpec", "param is null");
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "null");
        }
        List<GoodsBean> goodsBeanList = JsonUtil.buildNormalBinder().getJsonToList(goodsBeanListJson, GoodsBean.class);
        // Uses the New variant of the shared bean add, which this endpoint names as the buy-again
        // path.
        return addShoppingGoodsComBeanNew(request, goodsBeanList, null);
    }

    /**
     * 查询返利平摊返利金额
     * @param request
     * @param ocContract
     * @return
     */
    @RequestMapping(value = "querySettlementToReb.json", name = "返利平摊返利金额")
    @ResponseBody
    public HtmlJsonReBean querySettlementToReb(HttpServletRequest request, String ocContract) {
        // Validation order: non-blank JSON, logged-in session, parsable contract, then non-empty
        // settlement and goods lists and a member code, and last an owner match.
        if (StringUtils.isBlank(ocContract)) {
            logger.error(CODE + ".querySettlementToReb", "param is null");
            return new HtmlJsonReBean("error", "param is null");
        }
        UserSession userSession = this.getUserSession(request);
        if(null == userSession){
            logger.error(CODE + ".querySettlementToReb.userSession", "未登录");
            return new HtmlJsonReBean("error", "未登录");
        }
        OcContractDomain ocContractDomain = JsonUtil.buildNormalBinder().getJsonToObject(ocContract, OcContractDomain.class);
        if (null == ocContractDomain) {
            // The logged value is the contract parsed from the request JSON, and it is null on
            // this path.
            logger.error(CODE + ".querySettlementToReb", "数据类型错误"+ JsonUtil.buildNonNullBinder().toJson(ocContractDomain));
            return new HtmlJsonReBean("error", "数据类型错误");
        }
        List<OcContractSettlDomain> settlDomains = ocContractDomain.getOcContractSettlList();
        // Settlement lines, goods and memberBcode are all needed, because the rebate calculation
        // spreads amounts over the goods.
        if (ListUtil.isEmpty(settlDomains) ||  ListUtil.isEmpty(ocContractDomain.getGoodsList()) || StringUtils.isBlank(ocContractDomain.getMemberBcode())) {
            logger.error(CODE + ".querySettlementToReb.settlDomains", JsonUtil.buildNonNullBinder().toJson(ocContractDomain));
            return new HtmlJsonReBean("error", "数据错误");
        }
        // The contract's memberBcode must match the session's userPcode, e.g. a contract for M2
        // sent by M1 gets "账户不一致".
        if(!ocContractDomain.getMemberBcode().equals(userSession.getUserPcode())){
            logger.error(CODE + ".querySettlementToReb.settlDomains.userPcode", "userPcode:"+userSession.getUserPcode()+"memberCode:"+ocContractDomain.getMemberBcode());
            return new HtmlJsonReBean("error", "账户不一致");
        }
        return querySettlementToComReb(request,ocContractDomain) ;
    }
}
