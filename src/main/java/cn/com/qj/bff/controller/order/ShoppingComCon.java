/*
 * Shared cart, checkout and order logic that works from the logged-in user's session, from SKU
 * records and from cart records. The member, tenant and channel come from the "userSession"
 * session attribute. Ownership of a cart or cart line is decided by comparing its memberBcode with
 * the session's user pcode. Goods being added are first looked up and stock-checked through
 * RsSkuService, then merged into or appended to the member's cart for the chosen channel.
 * Settlement multiplies each line's price by its weight or quantity, and placing an order saves a
 * contract through OcContractService before deleting the ordered lines. The class is abstract, so
 * a subclass must supply getContext.
 */
package cn.com.qj.bff.controller.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import cn.com.qj.bff.core.auth.UserSession;
import cn.com.qj.bff.core.bean.HtmlJsonReBean;
import cn.com.qj.bff.domain.oc.GoodsBean;
import cn.com.qj.bff.domain.oc.OcContractDomain;
import cn.com.qj.bff.domain.oc.OcContractSettlDomain;
import cn.com.qj.bff.domain.oc.OcShoppingDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsReDomain;
import cn.com.qj.bff.domain.oc.OcShoppingReDomain;
import cn.com.qj.bff.domain.rs.RsSkuReDomain;
import cn.com.qj.bff.service.oc.OcContractService;
import cn.com.qj.bff.service.oc.OcShoppingService;
import cn.com.qj.bff.service.rs.RsSkuService;
import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;
import com.yqbsoft.laser.service.tool.util.JsonUtil;
import com.yqbsoft.laser.service.tool.util.ListUtil;
import com.yqbsoft.laser.service.tool.util.StringUtils;

public abstract class ShoppingComCon {
    protected final Logger logger = LoggerFactory.getLogger(ShoppingComCon.class);

    @Autowired
    private OcShoppingService ocShoppingService;

    @Autowired
    private OcContractService ocContractService;

    @Autowired
    private RsSkuService rsSkuService;

    protected abstract String getContext();

    /**
     * getSession(false) returns null instead of creating a session, so an anonymous request yields
     * a null UserSession and leaves no new session behind.
     */
    protected UserSession getUserSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return null == session ? null : (UserSession) session.getAttribute("userSession");
    }

    /**
     * Null-safe accessor: when nobody is logged in, the four getters below return null instead of
     * throwing.
     */
    private String fromSession(HttpServletRequest request, Function<UserSession, String> getter) {
        UserSession userSession = getUserSession(request);
        return null == userSession ? null : getter.apply(userSession);
    }

    /**
     * The user pcode is the value stored as memberBcode on carts, lines and contracts, so it is
     * the owner key for every ownership check in this class.
     */
    protected String getMerchantCode(HttpServletRequest request) {
        return fromSession(request, UserSession::getUserPcode);
    }

    protected String getMemberCcode(HttpServletRequest request) {
        return fromSession(request, UserSession::getMemberCcode);
    }

    protected String getTenantCode(HttpServletRequest request) {
        return fromSession(request, UserSession::getTenantCode);
    }

    protected String getNowChannel(HttpServletRequest request) {
        return fromSession(request, UserSession::getChannelCode);
    }

    /**
     * Keeps only the first value of each request parameter; for ?a=1&a=2 the map holds a="1".
     */
    protected Map<String, Object> assemMapParam(HttpServletRequest request) {
        Map<String, Object> param = new HashMap<>();
        request.getParameterMap().forEach((key, values) -> param.put(key, values[0]));
        return param;
    }

    /**
     * The session values are put after the request parameters, so they replace any memberBcode or
     * tenantCode the client sent; both become null when nobody is logged in.
     */
    protected Map<String, Object> assemMapBuyParam(HttpServletRequest request) {
        Map<String, Object> param = assemMapParam(request);
        param.put("memberBcode", getMerchantCode(request));
        param.put("tenantCode", getTenantCode(request));
        return param;
    }

    /**
     * Looks up a SKU by code within the tenant and returns the first match or null.
     */
    protected RsSkuReDomain getRsByCode(String skuCode, String tenantCode) {
        Map<String, Object> param = param("skuCode", skuCode);
        param.put("tenantCode", tenantCode);
        return firstSku(param);
    }

    protected RsSkuReDomain getRsByNo(String skuNo, String memberCcode, String channelCode, String tenantCode, String goodsType) {
        Map<String, Object> param = param("skuNo", skuNo);
        param.put("memberCcode", memberCcode);
        param.put("channelCode", channelCode);
        param.put("tenantCode", tenantCode);
        param.put("goodsType", goodsType);
        return firstSku(param);
    }

    /**
     * Returns element 0 of the list that querySkuPage returns for this filter, or null when the
     * list is empty; which record comes first is up to the service.
     */
    private RsSkuReDomain firstSku(Map<String, Object> param) {
        List<RsSkuReDomain> list = rsSkuService.querySkuPage(param).getList();
        return ListUtil.isEmpty(list) ? null : list.get(0);
    }

    /**
     * Returns a mutable HashMap so callers can keep adding filter keys.
     */
    private static Map<String, Object> param(String key, Object value) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, value);
        return param;
    }

    // 购物车
    protected HtmlJsonReBean saveShoppingCom(HttpServletRequest request, OcShoppingDomain ocShoppingDomain) {
        // Owner and tenant are always taken from the session and overwrite whatever the domain
        // carried; the channel falls back to the session channel only when blank.
        // saveGoodsToShopping casts the data of the returned bean to Integer and uses it as the
        // new cart id.
        UserSession userSession = getUserSession(request);
        if (null == userSession) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        ocShoppingDomain.setMemberBcode(userSession.getUserPcode());
        ocShoppingDomain.setTenantCode(userSession.getTenantCode());
        if (StringUtils.isBlank(ocShoppingDomain.getChannelCode())) {
            ocShoppingDomain.setChannelCode(userSession.getChannelCode());
        }
        return new HtmlJsonReBean(ocShoppingService.saveShopping(ocShoppingDomain));
    }

    protected OcShoppingReDomain getShoppingCom(HttpServletRequest request, String shoppingId) {
        // Integer.valueOf throws NumberFormatException for a non-numeric id; a missing cart and
        // another member's cart both give null.
        OcShoppingReDomain ocShoppingReDomain = getOwnShopping(request, Integer.valueOf(shoppingId));
        if (null == ocShoppingReDomain) {
            return null;
        }
        ocShoppingReDomain.setShoppingGoodsList(getGoodsOfShopping(ocShoppingReDomain.getShoppingId()));
        return ocShoppingReDomain;
    }

    private List<OcShoppingGoodsReDomain> getGoodsOfShopping(Integer shoppingId) {
        // Lines are filtered by shoppingId alone; their owner follows from the cart the caller
        // already checked.
        return ocShoppingService.queryShoppingGoodsPage(param("shoppingId", shoppingId)).getList();
    }

    protected HtmlJsonReBean updateShoppingCom(HttpServletRequest request, OcShoppingDomain ocShoppingDomain) {
        // The stored owner is copied back onto the update so the request cannot reassign the cart
        // to another member.
        OcShoppingReDomain ocShoppingReDomain = getOwnShopping(request, ocShoppingDomain.getShoppingId());
        if (null == ocShoppingReDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        ocShoppingDomain.setMemberBcode(ocShoppingReDomain.getMemberBcode());
        ocShoppingService.updateShopping(ocShoppingDomain);
        return new HtmlJsonReBean();
    }

    /**
     * A null pcode (not logged in) never matches, and the comparison is exact String equality.
     */
    private boolean isOwner(HttpServletRequest request, String memberBcode) {
        String userPcode = getMerchantCode(request);
        return null != userPcode && userPcode.equals(memberBcode);
    }

    /**
     * Collapses a null id, a missing cart and a foreign cart into the same null, so callers answer
     * all three with the same error.
     */
    private OcShoppingReDomain getOwnShopping(HttpServletRequest request, Integer shoppingId) {
        OcShoppingReDomain shopping = null == shoppingId ? null : ocShoppingService.getShopping(shoppingId);
        return null == shopping || !isOwner(request, shopping.getMemberBcode()) ? null : shopping;
    }

    protected HtmlJsonReBean deleteShoppingCom(HttpServletRequest request, String shoppingId) {
        if (null == getOwnShopping(request, Integer.valueOf(shoppingId))) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        ocShoppingService.deleteShopping(Integer.valueOf(shoppingId));
        return new HtmlJsonReBean();
    }

    /**
     * Unlike getOwnShopping, this path reports a missing record separately from a foreign one.
     * oldDataState acts as an expected-state check: with oldDataState 0 and a stored state 1 the
     * update is refused, while a null oldDataState skips the check.
     */
    protected HtmlJsonReBean updateShoppingStateCom(HttpServletRequest request, String shoppingId, Integer dataState, Integer oldDataState) {
        OcShoppingReDomain ocShoppingReDomain = ocShoppingService.getShopping(Integer.valueOf(shoppingId));
        if (null == ocShoppingReDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "无数据");
        }
        if (!isOwner(request, ocShoppingReDomain.getMemberBcode())) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        if (null != oldDataState && !oldDataState.equals(ocShoppingReDomain.getDataState())) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "状态不符");
        }
        // The whole loaded record is written back with only dataState changed.
        ocShoppingReDomain.setDataState(dataState);
        ocShoppingService.updateShopping(ocShoppingReDomain);
        return new HtmlJsonReBean();
    }

    /**
     * An anonymous request gets an empty result. The caller's param map is passed to the service
     * as is, and each returned cart is then filled with its lines, one extra query per cart.
     */
    protected SupQueryResult<OcShoppingReDomain> queryShoppingPageCom(HttpServletRequest request, Map<String, Object> param, String goodsClass) {
        if (null == getUserSession(request)) {
            return new SupQueryResult<>();
        }
        SupQueryResult<OcShoppingReDomain> supQueryResult = ocShoppingService.queryShoppingPage(param);
        supQueryResult.getList().forEach(shopping -> shopping.setShoppingGoodsList(getGoodsOfShopping(shopping.getShoppingId())));
        return supQueryResult;
    }

    // 购物车数量
    protected SupQueryResult<Integer> shoppingListCom(HttpServletRequest request, Map<String, Object> param) {
        // Collects the skuId of every line of every returned cart, and total is the number of
        // lines, not the sum of quantities: two carts each holding a line for sku 7 give list [7,
        // 7] and total 2.
        SupQueryResult<Integer> supQueryResult = new SupQueryResult<>();
        for (OcShoppingReDomain ocShoppingReDomain : queryShoppingPageCom(request, param, null).getList()) {
            ocShoppingReDomain.getShoppingGoodsList().forEach(goods -> supQueryResult.getList().add(goods.getSkuId()));
        }
        supQueryResult.setTotal(supQueryResult.getList().size());
        return supQueryResult;
    }

    protected SupQueryResult<Integer> wishListsCom(HttpServletRequest request, Map<String, Object> param) {
        return shoppingListCom(request, param);
    }

    // 购物车商品
    protected HtmlJsonReBean insertShoppingGoodsCom(HttpServletRequest request, OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        // With a null channel, saveGoodsToShopping uses the session's current channel.
        if (null == getUserSession(request)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        return new HtmlJsonReBean(saveGoodsToShopping(request, ocShoppingGoodsDomain, null));
    }

    /**
     * Find-or-create the member's cart for one channel, then either merge the goods into a
     * matching line or save them as a new line. Returns the id of the line that was updated or
     * created.
     */
    private Integer saveGoodsToShopping(HttpServletRequest request, OcShoppingGoodsDomain goods, String channelCode) {
        OcShoppingDomain shopping = new OcShoppingDomain();
        // An explicit channel wins; a blank one falls back to the session channel.
        shopping.setChannelCode(StringUtils.isBlank(channelCode) ? getNowChannel(request) : channelCode);
        Map<String, Object> param = param("memberBcode", getMerchantCode(request));
        param.put("tenantCode", getTenantCode(request));
        param.put("channelCode", shopping.getChannelCode());
        // When several carts match, the first one returned is used; when none does, one is created
        // through saveShoppingCom and read back by the id it returns.
        List<OcShoppingReDomain> shoppingList = ocShoppingService.queryShoppingPage(param).getList();
        OcShoppingReDomain ocShoppingReDomain = ListUtil.isNotEmpty(shoppingList) ? shoppingList.get(0)
                : ocShoppingService.getShopping((Integer) saveShoppingCom(request, shopping).getDataObj());
        // Defaults the quantity to 1 so the addition in the merge below never sees a null
        // quantity.
        if (null == goods.getGoodsNum()) {
            goods.setGoodsNum(BigDecimal.ONE);
        }
        for (OcShoppingGoodsReDomain old : getGoodsOfShopping(ocShoppingReDomain.getShoppingId())) {
            // Lines merge only when skuId, contract goods type and promotion all match, with
            // Objects.equals treating two nulls as equal. An existing line with quantity 2 that
            // receives 3 more becomes 5, and its id is returned without creating a line.
            if (Objects.equals(old.getSkuId(), goods.getSkuId()) && Objects.equals(old.getContractGoodsGtype(), goods.getContractGoodsGtype())
                    && Objects.equals(old.getShoppingGoodsPm(), goods.getShoppingGoodsPm())) {
                old.setGoodsNum(old.getGoodsNum().add(goods.getGoodsNum()));
                ocShoppingService.updateShoppingGoods(old);
                return old.getShoppingGoodsId();
            }
        }
        // A new line copies the cart's id, code and owner, and starts with checkState 1, the value
        // saveContractByOcShoppingCom selects for ordering.
        goods.setShoppingId(ocShoppingReDomain.getShoppingId());
        goods.setShoppingCode(ocShoppingReDomain.getShoppingCode());
        goods.setMemberBcode(ocShoppingReDomain.getMemberBcode());
        goods.setCheckState(1);
        return ocShoppingService.saveShoppingGoods(goods);
    }

    protected OcShoppingGoodsReDomain getShoppingGoodsCom(String shoppingGoodsId) {
        // Integer.valueOf throws NumberFormatException for a non-numeric id.
        return ocShoppingService.getShoppingGoods(Integer.valueOf(shoppingGoodsId));
    }

    protected OcShoppingGoodsReDomain getOwnGoods(HttpServletRequest request, Integer shoppingGoodsId) {
        // Returns null for a null id, a missing line or a line owned by someone else.
        OcShoppingGoodsReDomain goods = null == shoppingGoodsId ? null : ocShoppingService.getShoppingGoods(shoppingGoodsId);
        return null == goods || !isOwner(request, goods.getMemberBcode()) ? null : goods;
    }

    protected HtmlJsonReBean updateShoppingGoodsCom(HttpServletRequest request, OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        if (null == ocShoppingGoodsDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "数据格式错误");
        }
        OcShoppingGoodsReDomain goods = getOwnGoods(request, ocShoppingGoodsDomain.getShoppingGoodsId());
        if (null == goods) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        // The stored owner is copied onto the update so the line stays with its member.
        ocShoppingGoodsDomain.setMemberBcode(goods.getMemberBcode());
        ocShoppingService.updateShoppingGoods(ocShoppingGoodsDomain);
        return new HtmlJsonReBean();
    }

    protected HtmlJsonReBean deleteShoppingGoodsCom(HttpServletRequest request, String shoppingGoodsId) {
        OcShoppingGoodsReDomain goods = getOwnGoods(request, Integer.valueOf(shoppingGoodsId));
        if (null == goods) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        // The single line is deleted through the batch call as a one-element list.
        ocShoppingService.deleteShoppingGoodsBatch(Collections.singletonList(goods.getShoppingGoodsId()));
        return new HtmlJsonReBean();
    }

    protected HtmlJsonReBean deleteShoppingGoodsBatchCom(String shoppingGoodsIdStr, Map<String, Object> param) {
        // The memberBcode in param is the owner filter for the lookup, so it must be present. With
        // a blank id string, every line matching param is deleted.
        if (null == param || StringUtils.isBlank(param.get("memberBcode"))) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        ocShoppingService.deleteShoppingGoodsBatch(getGoodsIds(queryGoodsIn(param, shoppingGoodsIdStr)));
        return new HtmlJsonReBean();
    }

    private List<OcShoppingGoodsReDomain> queryGoodsIn(Map<String, Object> param, String shoppingGoodsIdStr) {
        List<OcShoppingGoodsReDomain> goodsList = ocShoppingService.queryShoppingGoodsPage(param).getList();
        if (StringUtils.isBlank(shoppingGoodsIdStr)) {
            return goodsList;
        }
        List<String> ids = Arrays.asList(shoppingGoodsIdStr.replace(" ", "").split(","));
        return goodsList.stream().filter(goods -> ids.contains(String.valueOf(goods.getShoppingGoodsId()))).collect(Collectors.toList());
    }

    private static List<Integer> getGoodsIds(List<OcShoppingGoodsReDomain> goodsList) {
        return goodsList.stream().map(OcShoppingGoodsDomain::getShoppingGoodsId).collect(Collectors.toList());
    }

    protected HtmlJsonReBean updateShoppingGoodsStateCom(HttpServletRequest request, String shoppingGoodsId, Integer dataState, Integer oldDataState) {
        // Same flow as updateShoppingStateCom: missing, foreign and state-mismatch cases each
        // return their own error.
        OcShoppingGoodsReDomain goods = ocShoppingService.getShoppingGoods(Integer.valueOf(shoppingGoodsId));
        if (null == goods) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "无数据");
        }
        if (!isOwner(request, goods.getMemberBcode())) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        if (null != oldDataState && !oldDataState.equals(goods.getDataState())) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "状态不符");
        }
        goods.setDataState(dataState);
        ocShoppingService.updateShoppingGoods(goods);
        return new HtmlJsonReBean();
    }

    protected SupQueryResult<OcShoppingGoodsReDomain> queryShoppingGoodsPageCom(HttpServletRequest request, Map<String, Object> param) {
        if (null == getUserSession(request)) {
            return new SupQueryResult<>();
        }
        // Writes the session owner into the caller's map, replacing any memberBcode it held, so
        // the map is changed for the caller too.
        param.put("memberBcode", getMerchantCode(request));
        return ocShoppingService.queryShoppingGoodsPage(param);
    }

    // 加入购物车
    protected HtmlJsonReBean addShoppingGoodsComBean(HttpServletRequest request, List<GoodsBean> goodsBeanList, String goodsClass) {
        // Every bean is resolved and stock-checked before anything is saved, so one bad bean means
        // nothing is added.
        if (null == getUserSession(request)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        if (ListUtil.isEmpty(goodsBeanList)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "数据格式错误");
        }
        HtmlJsonReBean htmlJsonReBean = buildGoodsList(request, goodsBeanList);
        if (!htmlJsonReBean.isSuccess()) {
            return htmlJsonReBean;
        }
        // buildGoodsList emits exactly one line per bean in input order, so index i of goodsList
        // matches index i of goodsBeanList and the bean's channel is applied to its own line.
        List<OcShoppingGoodsReDomain> goodsList = (List<OcShoppingGoodsReDomain>) htmlJsonReBean.getDataObj();
        List<Integer> shoppingGoodsIds = new ArrayList<>();
        for (int i = 0; i < goodsList.size(); i++) {
            shoppingGoodsIds.add(saveGoodsToShopping(request, goodsList.get(i), goodsBeanList.get(i).getChannelCode()));
        }
        // Holds one id per bean; a bean merged into an existing line contributes that line's id.
        return new HtmlJsonReBean(shoppingGoodsIds);
    }

    private HtmlJsonReBean buildGoodsList(HttpServletRequest request, List<GoodsBean> goodsBeanList) {
        List<OcShoppingGoodsReDomain> goodsList = new ArrayList<>();
        for (GoodsBean goodsBean : goodsBeanList) {
            // skuId takes precedence over skuCode. The code lookup is scoped to the session
            // tenant, while the id lookup uses the id alone; a bean with neither gives null.
            RsSkuReDomain rsSkuReDomain = null != goodsBean.getSkuId() ? firstSku(param("skuId", goodsBean.getSkuId()))
                    : StringUtils.isBlank(goodsBean.getSkuCode()) ? null : getRsByCode(goodsBean.getSkuCode(), getTenantCode(request));
            if (null == rsSkuReDomain) {
                // Stops at the first unresolved bean, and the message names the id or code that
                // failed.
                return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "商品不存在:"
                        + (null != goodsBean.getSkuId() ? goodsBean.getSkuId() : goodsBean.getSkuCode()));
            }
            // Missing quantity defaults to 1.
            BigDecimal goodsNum = null == goodsBean.getGoodsNum() ? BigDecimal.ONE : BigDecimal.valueOf(goodsBean.getGoodsNum());
            // The marker "nck" in checkGoodsNum skips the stock check for that bean.
            if (!"nck".equals(goodsBean.getCheckGoodsNum()) && isOverStock(rsSkuReDomain, goodsNum)) {
                return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "库存不足");
            }
            OcShoppingGoodsReDomain goods = new OcShoppingGoodsReDomain();
            goods.setSkuId(rsSkuReDomain.getSkuId());
            goods.setGoodsName(rsSkuReDomain.getGoodsName());
            // The price comes from the SKU record, not from the request.
            goods.setPricesetNprice(rsSkuReDomain.getPricesetNprice());
            goods.setGoodsNum(goodsNum);
            goods.setGoodsWeight(goodsBean.getGoodsWeight());
            goods.setShoppingGoodsPm(goodsBean.getShoppingGoodsPm());
            goods.setContractGoodsGtype(goodsBean.getContractGoodsGtype());
            // The bean's goodsDay is stored in the line's memo field; updateGoodsNum writes the
            // same field.
            goods.setMemo(goodsBean.getGoodsDay());
            goodsList.add(goods);
        }
        return new HtmlJsonReBean(goodsList);
    }

    private boolean isOverStock(RsSkuReDomain rsSkuReDomain, BigDecimal goodsNum) {
        // True only when the quantity exceeds the supply: with supply 5, quantity 5 passes and 6
        // fails. A null SKU or a null quantity counts as not over stock.
        return null != rsSkuReDomain && null != goodsNum && goodsNum.compareTo(rsSkuReDomain.getGoodsSupplynum()) > 0;
    }

    private static GoodsBean goodsBean(Integer skuId, String skuCode, String shoppingGoodsPm, BigDecimal goodsNum, BigDecimal goodsWeight) {
        GoodsBean goodsBean = new GoodsBean();
        goodsBean.setSkuId(skuId);
        goodsBean.setSkuCode(skuCode);
        goodsBean.setShoppingGoodsPm(shoppingGoodsPm);
        // intValue truncates toward zero, so a quantity of 2.7 becomes 2 before validation.
        goodsBean.setGoodsNum(null == goodsNum ? null : goodsNum.intValue());
        goodsBean.setGoodsWeight(goodsWeight);
        return goodsBean;
    }

    protected HtmlJsonReBean addShoppingGoodsCom(HttpServletRequest request, Integer skuId, String shoppingGoodsPm,
                                                 BigDecimal goodsNum, BigDecimal goodsWeight, String goodsClass) {
        return addShoppingGoodsComBean(request, Collections.singletonList(goodsBean(skuId, null, shoppingGoodsPm, goodsNum, goodsWeight)), goodsClass);
    }

    protected HtmlJsonReBean addShoppingGoodsCustCom(HttpServletRequest request, Integer skuId, String shoppingGoodsPm,
                                                     BigDecimal goodsNum, BigDecimal goodsWeight, String goodsClass) {
        // Same path as addShoppingGoodsCom.
        return addShoppingGoodsCom(request, skuId, shoppingGoodsPm, goodsNum, goodsWeight, goodsClass);
    }

    protected HtmlJsonReBean addShoppingGoodsCodeCom(HttpServletRequest request, String goodsBeanStr, String goodsClass) {
        // JSON that cannot be parsed into a GoodsBean gives the format error.
        GoodsBean goodsBean = JsonUtil.buildNormalBinder().getJsonToObject(goodsBeanStr, GoodsBean.class);
        if (null == goodsBean) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "数据格式错误");
        }
        return addShoppingGoodsComBean(request, Collections.singletonList(goodsBean), goodsClass);
    }

    protected HtmlJsonReBean addShoppingGoodsComBeanNew(HttpServletRequest request, List<GoodsBean> goodsBeanList, String goodsClass) {
        return addShoppingGoodsComBean(request, goodsBeanList, goodsClass);
    }

    protected HtmlJsonReBean importShoppingGoodsCom(HttpServletRequest request, List<GoodsBean> goodsBeanList, String goodsClass) {
        return addShoppingGoodsComBean(request, goodsBeanList, goodsClass);
    }

    protected HtmlJsonReBean addShoppingGoodsBySpecCom(HttpServletRequest request, String goodsCode, String specStr, String goodsClass) {
        // Resolves one SKU from its goods code plus a skuName equal to the spec string within the
        // session tenant, then adds one unit of it.
        Map<String, Object> param = param("goodsCode", goodsCode);
        param.put("skuName", specStr);
        param.put("tenantCode", getTenantCode(request));
        RsSkuReDomain rsSkuReDomain = firstSku(param);
        if (null == rsSkuReDomain) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "规格不存在");
        }
        return addShoppingGoodsCom(request, rsSkuReDomain.getSkuId(), null, BigDecimal.ONE, null, goodsClass);
    }

    // 数量、选中、营销
    protected HtmlJsonReBean updateShoppingGoodsNumCom(HttpServletRequest request, Integer shoppingGoodsId, BigDecimal goodsNum,
                                                       BigDecimal goodsWeight, String goodsDay) {
        // Only the owner may change a line; otherwise the update is refused before stock is
        // checked.
        OcShoppingGoodsReDomain goods = getOwnGoods(request, shoppingGoodsId);
        if (null == goods) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
        }
        return updateGoodsNum(goods, goodsNum, goodsWeight, goodsDay);
    }

    private HtmlJsonReBean updateGoodsNum(OcShoppingGoodsReDomain goods, BigDecimal goodsNum, BigDecimal goodsWeight, String goodsDay) {
        // Stock is checked against the line's SKU looked up by id; a null goodsNum skips the
        // check.
        if (isOverStock(firstSku(param("skuId", goods.getSkuId())), goodsNum)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "库存不足");
        }
        // Builds a fresh domain holding only the id, quantity, weight and memo rather than writing
        // back the loaded line.
        OcShoppingGoodsDomain ocShoppingGoodsDomain = new OcShoppingGoodsDomain();
        ocShoppingGoodsDomain.setShoppingGoodsId(goods.getShoppingGoodsId());
        ocShoppingGoodsDomain.setGoodsNum(goodsNum);
        ocShoppingGoodsDomain.setGoodsWeight(goodsWeight);
        ocShoppingGoodsDomain.setMemo(goodsDay);
        ocShoppingService.updateShoppingGoods(ocShoppingGoodsDomain);
        return new HtmlJsonReBean();
    }

    protected HtmlJsonReBean updateShoppingGoodsNumBatchCom(HttpServletRequest request, String goodsListStr) {
        // Null from the JSON parse gives the format error.
        List<OcShoppingGoodsDomain> goodsList = JsonUtil.buildNonDefaultBinder().getJsonToList(goodsListStr, OcShoppingGoodsDomain.class);
        if (null == goodsList) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "数据格式错误");
        }
        // Lines are processed in order and the loop stops at the first foreign line or stock
        // failure; lines before it stay updated.
        for (OcShoppingGoodsDomain ocShoppingGoodsDomain : goodsList) {
            OcShoppingGoodsReDomain goods = getOwnGoods(request, ocShoppingGoodsDomain.getShoppingGoodsId());
            if (null == goods) {
                return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "越权操作");
            }
            HtmlJsonReBean htmlJsonReBean = updateGoodsNum(goods, ocShoppingGoodsDomain.getGoodsNum(),
                    ocShoppingGoodsDomain.getGoodsWeight(), ocShoppingGoodsDomain.getMemo());
            if (!htmlJsonReBean.isSuccess()) {
                return htmlJsonReBean;
            }
        }
        return new HtmlJsonReBean();
    }

    protected HtmlJsonReBean updateShoppingGoodsCheckStateCom(HttpServletRequest request, String shoppingGoodsIdStr, String shoppingCode,
                                                              Integer checkState) {
        String userPcode = getMerchantCode(request);
        if (null == userPcode) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        // A check state is required, along with either explicit ids or a cart code.
        if (null == checkState || (StringUtils.isBlank(shoppingGoodsIdStr) && StringUtils.isBlank(shoppingCode))) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "参数不能为空");
        }
        Map<String, Object> param = param("memberBcode", userPcode);
        // When ids are given, shoppingCode is not added and the lines are looked up by owner
        // alone, then filtered by id.
        if (StringUtils.isBlank(shoppingGoodsIdStr)) {
            param.put("shoppingCode", shoppingCode);
        }
        for (OcShoppingGoodsReDomain goods : queryGoodsIn(param, shoppingGoodsIdStr)) {
            // Each matching line is written back with only checkState changed.
            goods.setCheckState(checkState);
            ocShoppingService.updateShoppingGoods(goods);
        }
        return new HtmlJsonReBean();
    }

    protected HtmlJsonReBean updateShoppingGoodsPmInfoCom(HttpServletRequest request, String shoppingGoodsId, String promotionCode) {
        OcShoppingGoodsDomain ocShoppingGoodsDomain = new OcShoppingGoodsDomain();
        // Integer.valueOf throws NumberFormatException for a non-numeric id; the update holds only
        // the id and the promotion code.
        ocShoppingGoodsDomain.setShoppingGoodsId(Integer.valueOf(shoppingGoodsId));
        ocShoppingGoodsDomain.setShoppingGoodsPm(promotionCode);
        ocShoppingService.updateShoppingGoods(ocShoppingGoodsDomain);
        return new HtmlJsonReBean();
    }

    // 结算
    private static BigDecimal sumMoney(List<OcShoppingGoodsReDomain> goodsList) {
        // Sets contractGoodsMoney on each line as a side effect and returns the total. Weight wins
        // over quantity when present: price 2.50 with no weight and quantity 3 gives 7.50. An
        // empty list returns zero.
        BigDecimal sum = BigDecimal.ZERO;
        for (OcShoppingGoodsReDomain goods : goodsList) {
            goods.setContractGoodsMoney(goods.getPricesetNprice().multiply(null == goods.getGoodsWeight() ? goods.getGoodsNum() : goods.getGoodsWeight()));
            sum = sum.add(goods.getContractGoodsMoney());
        }
        return sum;
    }

    private static OcShoppingReDomain settle(OcShoppingReDomain ocShoppingReDomain, List<OcShoppingGoodsReDomain> goodsList, String contractPmode) {
        // Attaches the lines, stores their money total as dataBmoney and sets the payment mode on
        // the given cart.
        ocShoppingReDomain.setShoppingGoodsList(goodsList);
        ocShoppingReDomain.setDataBmoney(sumMoney(goodsList));
        ocShoppingReDomain.setContractPmode(contractPmode);
        return ocShoppingReDomain;
    }

    protected List<OcShoppingReDomain> queryShoppingToContractCom(HttpServletRequest request, String shoppingGoodsIdStr, String goodsClass,
                                                                  String contractPmode) {
        // Returns null, not an empty list, when nobody is logged in.
        String userPcode = getMerchantCode(request);
        if (null == userPcode) {
            return null;
        }
        List<OcShoppingReDomain> shoppingList = new ArrayList<>();
        // Groups the member's lines, all of them when the id string is blank, by cart.
        // LinkedHashMap keeps carts in the order their first line appeared, and each group is
        // settled against its stored cart record.
        queryGoodsIn(param("memberBcode", userPcode), shoppingGoodsIdStr).stream()
                .collect(Collectors.groupingBy(OcShoppingGoodsDomain::getShoppingId, LinkedHashMap::new, Collectors.toList()))
                .forEach((shoppingId, goodsList) -> shoppingList.add(settle(ocShoppingService.getShopping(shoppingId), goodsList, contractPmode)));
        return shoppingList;
    }

    protected List<OcShoppingReDomain> queryToContractCom(HttpServletRequest request, Integer skuId, String shoppingGoodsPm, BigDecimal goodsNum,
                                                          BigDecimal goodsWeight, String goodsClass, String contractPmode) {
        // The result is computed from the SKU record and is not saved to any cart.
        return settleGoodsBeans(request, Collections.singletonList(goodsBean(skuId, null, shoppingGoodsPm, goodsNum, goodsWeight)), contractPmode);
    }

    protected List<OcShoppingReDomain> queryToContractCodeCom(HttpServletRequest request, String skuCode, String shoppingGoodsPm, BigDecimal goodsNum,
                                                              BigDecimal goodsWeight, String shoppingType, String contractNbillcode,
                                                              String pricesetType, String goodsClass, String contractPmode) {
        // Same as queryToContractCom, but the SKU is found by code within the session tenant.
        return settleGoodsBeans(request, Collections.singletonList(goodsBean(null, skuCode, shoppingGoodsPm, goodsNum, goodsWeight)), contractPmode);
    }

    protected List<OcShoppingReDomain> queryToContractCodeListCom(HttpServletRequest request, String goodsBeanStr, String goodsClass,
                                                                  String contractPmode) {
        // A JSON list of beans; a null or empty parse makes settleGoodsBeans return null.
        return settleGoodsBeans(request, JsonUtil.buildNormalBinder().getJsonToList(goodsBeanStr, GoodsBean.class), contractPmode);
    }

    private List<OcShoppingReDomain> settleGoodsBeans(HttpServletRequest request, List<GoodsBean> goodsBeanList, String contractPmode) {
        // Returns null when nobody is logged in, when the list is empty, or when any bean fails
        // lookup or stock check; the error message is not passed on.
        if (null == getUserSession(request) || ListUtil.isEmpty(goodsBeanList)) {
            return null;
        }
        HtmlJsonReBean htmlJsonReBean = buildGoodsList(request, goodsBeanList);
        if (!htmlJsonReBean.isSuccess()) {
            return null;
        }
        // The goods are wrapped in a new, unsaved cart object, so the result always holds exactly
        // one entry.
        return Collections.singletonList(settle(new OcShoppingReDomain(), (List<OcShoppingGoodsReDomain>) htmlJsonReBean.getDataObj(), contractPmode));
    }

    // 下单
    protected HtmlJsonReBean saveContractByOcShoppingCom(HttpServletRequest request, OcShoppingDomain ocShoppingDomain, String contractTypepro) {
        UserSession userSession = getUserSession(request);
        if (null == userSession) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "未登录");
        }
        // Orders only the member's selected lines (checkState 1) of the given cart code; with no
        // such lines it stops with the select-goods error.
        Map<String, Object> param = param("memberBcode", userSession.getUserPcode());
        param.put("checkState", 1);
        param.put("shoppingCode", ocShoppingDomain.getShoppingCode());
        List<OcShoppingGoodsReDomain> goodsList = queryGoodsIn(param, null);
        if (ListUtil.isEmpty(goodsList)) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "请选择商品");
        }
        // Every line is stock-checked before the contract is created, so a single shortage blocks
        // the whole order.
        for (OcShoppingGoodsReDomain goods : goodsList) {
            if (isOverStock(firstSku(param("skuId", goods.getSkuId())), goods.getGoodsNum())) {
                return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "库存不足");
            }
        }
        OcContractDomain ocContractDomain = new OcContractDomain();
        ocContractDomain.setMemberBcode(userSession.getUserPcode());
        ocContractDomain.setTenantCode(userSession.getTenantCode());
        ocContractDomain.setContractTypepro(contractTypepro);
        ocContractDomain.setGoodsList(goodsList);
        // sumMoney also fills each line's contractGoodsMoney before the contract is saved.
        ocContractDomain.setDataBmoney(sumMoney(goodsList));
        // The bill code returned by the save is stored on the contract returned to the caller.
        ocContractDomain.setContractBillcode(ocContractService.saveContract(ocContractDomain));
        // The ordered lines are removed from the cart only after the contract has been saved.
        ocShoppingService.deleteShoppingGoodsBatch(getGoodsIds(goodsList));
        return new HtmlJsonReBean(ocContractDomain);
    }

    // 返利平摊
    protected HtmlJsonReBean querySettlementToComReb(HttpServletRequest request, OcContractDomain ocContractDomain) {
        // The rebate is the sum of the non-null settlement amounts; null amounts are skipped.
        BigDecimal rebate = ocContractDomain.getOcContractSettlList().stream().map(OcContractSettlDomain::getContractSettlGmoney)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<OcShoppingGoodsReDomain> goodsList = ocContractDomain.getGoodsList();
        // Must run before the loop, because sumMoney sets the contractGoodsMoney that each share
        // is computed from.
        BigDecimal total = sumMoney(goodsList);
        // Guards the division below against a zero total and refuses a rebate larger than the
        // goods total.
        if (total.signum() == 0 || rebate.compareTo(total) > 0) {
            return new HtmlJsonReBean(HtmlJsonReBean.ERRORCODE, "返利金额有误");
        }
        BigDecimal rest = rebate;
        for (int i = 0; i < goodsList.size(); i++) {
            OcShoppingGoodsReDomain goods = goodsList.get(i);
            // Every line but the last gets rebate times its money divided by the total, rounded
            // half-up to 2 places; the last gets what is left, so the shares add up to the rebate
            // exactly. Rebate 10 over lines of 10 and 20 gives 3.33, then 10 minus 3.33, which is
            // 6.67.
            BigDecimal share = i == goodsList.size() - 1 ? rest
                    : rebate.multiply(goods.getContractGoodsMoney()).divide(total, 2, RoundingMode.HALF_UP);
            goods.setContractGoodsRebmoney(share);
            rest = rest.subtract(share);
        }
        // dataBmoney holds the goods total before rebate.
        ocContractDomain.setDataBmoney(total);
        return new HtmlJsonReBean(ocContractDomain);
    }
}
