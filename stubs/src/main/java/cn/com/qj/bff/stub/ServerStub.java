// Stand-in for the platform's order centre (carts, cart lines, contracts) and resource centre (SKUs), in memory.
package cn.com.qj.bff.stub;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.com.qj.bff.domain.oc.OcContractDomain;
import cn.com.qj.bff.domain.oc.OcShoppingDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsDomain;
import cn.com.qj.bff.domain.oc.OcShoppingGoodsReDomain;
import cn.com.qj.bff.domain.oc.OcShoppingReDomain;
import cn.com.qj.bff.domain.rs.RsSkuReDomain;
import cn.com.qj.bff.service.oc.OcContractService;
import cn.com.qj.bff.service.oc.OcShoppingService;
import cn.com.qj.bff.service.rs.RsSkuService;
import com.yqbsoft.laser.service.suppercore.transformer.SupQueryResult;
import com.yqbsoft.laser.service.tool.util.StringUtils;
import lombok.SneakyThrows;

@Service
public class ServerStub implements OcShoppingService, OcContractService, RsSkuService {
    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, OcShoppingDomain> shoppings = new ConcurrentSkipListMap<>();
    private final Map<Integer, OcShoppingGoodsDomain> shoppingGoods = new ConcurrentSkipListMap<>();
    private final Map<String, OcContractDomain> contracts = new ConcurrentSkipListMap<>();
    private final List<RsSkuReDomain> skus;

    @SneakyThrows
    public ServerStub() {
        skus = Arrays.asList(mapper.readValue(new ClassPathResource("rs-sku.json").getInputStream(), RsSkuReDomain[].class));
    }

    @Override
    public Integer saveShopping(OcShoppingDomain ocShoppingDomain) {
        OcShoppingDomain shopping = mapper.convertValue(ocShoppingDomain, OcShoppingDomain.class);
        shopping.setShoppingId(ids.incrementAndGet());
        if (StringUtils.isBlank(shopping.getShoppingCode())) {
            shopping.setShoppingCode("SP" + shopping.getShoppingId());
        }
        if (null == shopping.getDataState()) {
            shopping.setDataState(0);
        }
        shoppings.put(shopping.getShoppingId(), shopping);
        return shopping.getShoppingId();
    }

    @Override
    public void updateShopping(OcShoppingDomain ocShoppingDomain) {
        update(shoppings.get(ocShoppingDomain.getShoppingId()), ocShoppingDomain);
    }

    @Override
    public void deleteShopping(Integer shoppingId) {
        shoppings.remove(shoppingId);
        shoppingGoods.values().removeIf(goods -> shoppingId.equals(goods.getShoppingId()));
    }

    @Override
    public OcShoppingReDomain getShopping(Integer shoppingId) {
        return mapper.convertValue(shoppings.get(shoppingId), OcShoppingReDomain.class);
    }

    @Override
    public SupQueryResult<OcShoppingReDomain> queryShoppingPage(Map<String, Object> param) {
        return query(shoppings.values(), param, OcShoppingReDomain.class);
    }

    @Override
    public Integer saveShoppingGoods(OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        OcShoppingGoodsDomain goods = mapper.convertValue(ocShoppingGoodsDomain, OcShoppingGoodsDomain.class);
        goods.setShoppingGoodsId(ids.incrementAndGet());
        if (null == goods.getDataState()) {
            goods.setDataState(0);
        }
        shoppingGoods.put(goods.getShoppingGoodsId(), goods);
        return goods.getShoppingGoodsId();
    }

    @Override
    public void updateShoppingGoods(OcShoppingGoodsDomain ocShoppingGoodsDomain) {
        update(shoppingGoods.get(ocShoppingGoodsDomain.getShoppingGoodsId()), ocShoppingGoodsDomain);
    }

    @Override
    public OcShoppingGoodsReDomain getShoppingGoods(Integer shoppingGoodsId) {
        return mapper.convertValue(shoppingGoods.get(shoppingGoodsId), OcShoppingGoodsReDomain.class);
    }

    @Override
    public void deleteShoppingGoodsBatch(List<Integer> shoppingGoodsIds) {
        shoppingGoodsIds.forEach(shoppingGoods::remove);
    }

    @Override
    public SupQueryResult<OcShoppingGoodsReDomain> queryShoppingGoodsPage(Map<String, Object> param) {
        return query(shoppingGoods.values(), param, OcShoppingGoodsReDomain.class);
    }

    @Override
    public String saveContract(OcContractDomain ocContractDomain) {
        String contractBillcode = "CT" + ids.incrementAndGet();
        contracts.put(contractBillcode, mapper.convertValue(ocContractDomain, OcContractDomain.class));
        return contractBillcode;
    }

    @Override
    public SupQueryResult<RsSkuReDomain> querySkuPage(Map<String, Object> param) {
        return query(skus, param, RsSkuReDomain.class);
    }

    @SneakyThrows
    private void update(Object stored, Object changes) {
        if (null != stored) {
            mapper.updateValue(stored, changes);
        }
    }

    private <T> SupQueryResult<T> query(Collection<?> records, Map<String, Object> param, Class<T> type) {
        boolean fuzzy = "true".equals(String.valueOf(param.get("fuzzy")));
        SupQueryResult<T> result = new SupQueryResult<>();
        result.setList(records.stream().filter(record -> matches(new BeanWrapperImpl(record), param, fuzzy))
                .map(record -> mapper.convertValue(record, type)).collect(Collectors.toList()));
        result.setTotal(result.getList().size());
        return result;
    }

    private boolean matches(BeanWrapperImpl record, Map<String, Object> param, boolean fuzzy) {
        return param.entrySet().stream().filter(entry -> null != entry.getValue() && record.isReadableProperty(entry.getKey()))
                .allMatch(entry -> {
                    Object value = record.getPropertyValue(entry.getKey());
                    String text = String.valueOf(entry.getValue());
                    return fuzzy && value instanceof String ? ((String) value).contains(text) : text.equals(String.valueOf(value));
                });
    }
}
