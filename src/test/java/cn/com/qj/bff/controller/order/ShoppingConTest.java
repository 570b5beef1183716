/*
 * Drives the cart controller end to end through MockMvc. Each call POSTs form parameters to
 * /web/oc/shopping/<name>.json, signed in by request headers, and parses the JSON reply: either
 * the success/msg/dataObj envelope or a bare result. Tests cover carts; adding lines by id, code,
 * number or spec; batch and import uploads; count and selection updates; pricing, ordering and
 * rebate sharing. They also cover refusals for a signed-out user, another buyer's records, short
 * stock and malformed input. Names, prices and stock come from the SKU data behind RsSkuService,
 * so the literal sums hold only for that data.
 */
package cn.com.qj.bff.controller.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * All tests share one application context. Each test therefore signs in as its own user name, so
 * its carts and lines stay out of the others' listings and totals.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ShoppingConTest {
    @Autowired
    private MockMvc mockMvc;

    /**
     * Used only to parse response bodies.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Posts to the named endpoint and parses the reply. params alternate name and value, each sent
     * through toString, so an odd count throws ArrayIndexOutOfBoundsException and a null throws
     * NullPointerException.
     */
    private JsonNode call(String user, String path, Object... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/web/oc/shopping/" + path + ".json");
        if (null != user) {
            // The userPcode header signs the request in as that user, with tenant t1 and channel
            // c1. A null user leaves the request signed out.
            request.header("userPcode", user).header("tenantCode", "t1").header("channelCode", "c1");
        }
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i].toString(), params[i + 1].toString());
        }
        String body = mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Endpoints that write nothing give an empty body. MissingNode lets tests check that with
        // isMissingNode, and path lookups on it return MissingNode instead of failing.
        return body.isEmpty() ? MissingNode.getInstance() : mapper.readTree(body);
    }

    private String msg(JsonNode result) {
        return result.path("msg").asText();
    }

    private List<Integer> add(String user, String goodsBeanListJson) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Ids of the new lines, in the order of the posted array, which later tests rely on when
        // indexing.
        call(user, "addBatchShoppingsGoods", "goodsBeanListJson", goodsBeanListJson).path("dataObj").forEach(id -> ids.add(id.asInt()));
        return ids;
    }

    // skuId:goodsNum of each of the user's cart lines
    private String lines(String user) throws Exception {
        List<String> lines = new ArrayList<>();
        // Lines come in the order the query lists them, which the assertions take as the order
        // they were added. memberBcode narrows the listing to this user.
        call(user, "queryShoppingGoodsPage", "memberBcode", user).path("list")
                .forEach(line -> lines.add(line.path("skuId").asText() + ":" + line.path("goodsNum").asText()));
        return String.join(" ", lines);
    }

    @Test
    void cart() throws Exception {
        int shoppingId = call("cart", "saveShopping").path("dataObj").asInt();
        assertTrue(call("cart", "updateShopping", "shoppingId", shoppingId, "channelCode", "c2").path("success").asBoolean());
        JsonNode shopping = call("cart", "getShopping", "shoppingId", shoppingId);
        assertEquals("c2", shopping.path("channelCode").asText());
        // memberBcode was never sent; the controller fills it from the signed-in user.
        assertEquals("cart", shopping.path("memberBcode").asText());
        // A state change names the state it expects to find. A new cart is in state 0, so
        // expecting 5 is refused and nothing changes.
        assertEquals("状态不符", msg(call("cart", "updateShoppingState", "shoppingId", shoppingId, "dataState", 1, "oldDataState", 5)));
        call("cart", "updateShoppingState", "shoppingId", shoppingId, "dataState", 1, "oldDataState", 0);
        JsonNode page = call("cart", "queryShoppingPage");
        // A total of 1 shows that the listing holds only this user's carts.
        assertEquals(1, page.path("total").asInt());
        assertEquals(1, page.path("list").get(0).path("dataState").asInt());
        call("cart", "deleteShopping", "shoppingId", shoppingId);
        assertEquals(0, call("cart", "queryShoppingPage").path("total").asInt());
    }

    @Test
    void counts() throws Exception {
        add("count", "[{\"skuId\":101},{\"skuId\":102,\"goodsNum\":3}]");
        // shoppingList answers with just the skuIds of the user's lines, and wishLists counts the
        // same two lines.
        assertEquals("[101,102]", call("count", "shoppingList").path("list").toString());
        assertEquals(2, call("count", "wishLists").path("total").asInt());
    }

    @Test
    void addSku() throws Exception {
        call("add", "addShoppingGoods", "skuId", 101, "goodsNum", 2);
        // Adding a SKU already in the cart raises that line's count instead of opening a second
        // line, so 101 ends at 2 + 1 = 3.
        call("add", "addShoppingGoodss", "skuId", 101, "goodsNum", 1);
        // With no goodsNum the count defaults to 1.
        call("add", "addShoppingGoodsForCh", "skuId", 102);
        call("add", "addShoppingGoodsByCode", "skuCode", "SKU103", "goodsNum", 2);
        call("add", "addShoppingGoodsByNo", "skuNo", "NO104");
        call("add", "addShoppingGoodsForNo", "skuNo", "NO102");
        assertEquals("101:3 102:2 103:2 104:1", lines("add"));
        JsonNode line = call("add", "queryShoppingGoodsPage", "memberBcode", "add", "skuId", 103).path("list").get(0);
        // Name and price come from the SKU record, not from the request.
        assertEquals("香蕉", line.path("goodsName").asText());
        assertEquals("8.8", line.path("pricesetNprice").asText());
    }

    @Test
    void addBySpec() throws Exception {
        // G1 with spec 1kg resolves to SKU 102, as the final listing shows.
        call("spec", "addShoppingGoodsBySpec", "goodsCode", "G1", "specStr", "1kg");
        // In this batch each entry's goodsName carries the spec. 500g exists (SKU 101) and is
        // added; 2kg does not exist.
        JsonNode result = call("spec", "addBatchShoppingGoodsBySpec", "rsSkuDomainListJson",
                "[{\"goodsCode\":\"G1\",\"goodsName\":\"2kg\"},{\"goodsCode\":\"G1\",\"goodsName\":\"500g\"}]");
        // A partly failed batch still reports failure. msg holds the error, and dataObj maps
        // goodsCode-spec to each failed entry's error, here only G1-2kg.
        assertEquals("规格不存在{\"G1-2kg\":\"规格不存在\"}", msg(result) + result.path("dataObj").toString());
        assertEquals("102:1 101:1", lines("spec"));
    }

    @Test
    void addInBatches() throws Exception {
        call("batch", "addBatchShoppingGoods", "goodsBeanListJson", "[{\"skuId\":101,\"goodsNum\":2}]");
        call("batch", "addBatchShoppingsGoods", "goodsBeanListJson", "[{\"skuCode\":\"SKU102\"}]");
        call("batch", "addBatchShoppingGoodsNew", "goodsBeanListJson", "[{\"skuId\":103}]");
        // Importing 2 more of 103 merges into its existing line: 1 + 2 = 3.
        call("batch", "importShoppingGoods", "goodsBeannStr", "[{\"skuId\":103,\"goodsNum\":2}]");
        // This endpoint takes a single JSON object, not an array.
        call("batch", "addShoppingGoodsCode", "goodsBeanStr", "{\"skuId\":104}");
        // A gift line (contractGoodsGtype 1 with a promotion) stays apart from the ordinary 101
        // line. Posting it twice leaves it at 1, hence the trailing 101:1.
        String gift = "[{\"skuId\":101,\"contractGoodsGtype\":\"1\",\"shoppingGoodsPm\":\"GIFT\"}]";
        call("batch", "addBatchGiftGoodsByNo", "goodsBeanListJson", gift);
        call("batch", "addBatchGiftGoodsByNo", "goodsBeanListJson", gift);
        assertEquals("101:2 102:1 103:3 104:1 101:1", lines("batch"));
    }

    @Test
    void cartLines() throws Exception {
        // Stores a line from the given fields and returns its id in dataObj.
        int id = call("line", "insertShoppingGoods", "skuId", 500, "goodsName", "X", "pricesetNprice", 3).path("dataObj").asInt();
        // A new line starts selected.
        assertEquals(1, call("line", "getShoppingGoods", "shoppingGoodsId", id).path("checkState").asInt());
        call("line", "updateShoppingGoods", "shoppingGoodsId", id, "goodsName", "Yy");
        // Changes arrive as one JSON object that carries the line id.
        call("line", "updateShoppingGood", "goodsStr", "{\"shoppingGoodsId\":" + id + ",\"goodsNum\":4}");
        // The line is in state 0, so expecting 1 is refused.
        assertEquals("状态不符", msg(call("line", "updateShoppingGoodsState", "shoppingGoodsId", id, "dataState", 2, "oldDataState", 1)));
        call("line", "updateShoppingGoodsState", "shoppingGoodsId", id, "dataState", 2, "oldDataState", 0);
        // Filtering on Y finds Yy, so text filters match by containment. memberBcode was filled
        // from the session.
        JsonNode line = call("line", "queryShoppingGoodsPage", "memberBcode", "line", "goodsName", "Y").path("list").get(0);
        assertEquals("line:Yy:4:2", line.path("memberBcode").asText() + ":" + line.path("goodsName").asText() + ":"
                + line.path("goodsNum").asText() + ":" + line.path("dataState").asText());
        int second = call("line", "insertShoppingGoods", "skuId", 501).path("dataObj").asInt();
        int third = call("line", "insertShoppingGoods", "skuId", 502).path("dataObj").asInt();
        call("line", "deleteShoppingGoods", "shoppingGoodsId", id);
        // The batch delete takes ids as one comma-separated string.
        call("line", "deleteShoppingGoodsBatch", "shoppingGoodsIdStr", second + "," + third);
        assertEquals("", lines("line"));
    }

    @Test
    void quantities() throws Exception {
        List<Integer> ids = add("qty", "[{\"skuId\":101},{\"skuId\":102},{\"skuId\":103}]");
        // amount replaces the count (1 becomes 5, not 6), and goodsDay ends up in the line's memo,
        // as the last assertion reads.
        call("qty", "updateShoppingGoodsNum", "shoppingGoodsId", ids.get(0), "amount", 5, "goodsDay", "3");
        // Both list forms take JSON arrays of line id and new goodsNum, under different parameter
        // names.
        call("qty", "updateShoppingGoodsNumList", "shoppingGoodsStr", "[{\"shoppingGoodsId\":" + ids.get(1) + ",\"goodsNum\":6}]");
        call("qty", "updateShoppingGoodsNumBatch", "goodsListStr", "[{\"shoppingGoodsId\":" + ids.get(2) + ",\"goodsNum\":7}]");
        assertEquals("101:5 102:6 103:7", lines("qty"));
        assertEquals("3", call("qty", "getShoppingGoods", "shoppingGoodsId", ids.get(0)).path("memo").asText());
    }

    @Test
    void checkStateAndPromotion() throws Exception {
        List<Integer> ids = add("check", "[{\"skuId\":101},{\"skuId\":102}]");
        // Selection can be set for a comma-separated list of ids.
        call("check", "updateShoppingGoodsCheckState", "shoppingGoodsIdStr", ids.get(0) + "," + ids.get(1), "checkState", 0);
        assertEquals(2, call("check", "queryShoppingGoodsPage", "memberBcode", "check", "checkState", 0).path("total").asInt());
        String shoppingCode = call("check", "getShoppingGoods", "shoppingGoodsId", ids.get(0)).path("shoppingCode").asText();
        // Selection can also be set for every line of one cart by its shoppingCode. Both lines
        // came from one add call, and both flip to 1, so they share this cart.
        call("check", "updateShoppingGoodsCheckState", "shoppingCode", shoppingCode, "checkState", 1);
        assertEquals(2, call("check", "queryShoppingGoodsPage", "memberBcode", "check", "checkState", 1).path("total").asInt());
        // promotionCode is stored as the line's shoppingGoodsPm.
        call("check", "updateShoppingGoodsPmInfo", "shoppingGoodsId", ids.get(1), "promotionCode", "PM7");
        assertEquals("PM7", call("check", "getShoppingGoods", "shoppingGoodsId", ids.get(1)).path("shoppingGoodsPm").asText());
    }

    @Test
    void settlement() throws Exception {
        List<Integer> ids = add("settle", "[{\"skuId\":101,\"goodsNum\":2},{\"skuId\":102,\"goodsWeight\":0.5},{\"skuId\":103}]");
        // Prices only the two chosen lines and leaves out 103. It returns carts with their lines,
        // total and the requested contractPmode. 36.5 is 25.0 for two of 101 plus 11.5 for 102 at
        // weight 0.5.
        JsonNode shopping = call("settle", "queryShoppingToContract", "shoppingGoodsIdStr", ids.get(0) + "," + ids.get(1), "contractPmode", "1").get(0);
        assertEquals("36.5:2:1", shopping.path("dataBmoney").asDouble() + ":" + shopping.path("shoppingGoodsList").size()
                + ":" + shopping.path("contractPmode").asText());
        assertEquals(11.5, shopping.path("shoppingGoodsList").get(1).path("contractGoodsMoney").asDouble());
        assertEquals(25.0, call("settle", "queryToContract", "skuId", 101, "goodsNum", 2).get(0).path("dataBmoney").asDouble());
        // goodsNum defaults to 1, so this is one unit at 8.8, the price addSku saw.
        assertEquals(8.8, call("settle", "queryToContractCode", "skuCode", "SKU103").get(0).path("dataBmoney").asDouble());
        // Entries may mix skuId and skuCode. 58.5 is 12.5 for one of 101 plus 46.0 for two of 102,
        // at the 23.0 each that 48.0 − 25.0 gives in the tests below.
        assertEquals(58.5, call("settle", "queryToContractCodeList", "goodsBeanStr",
                "[{\"skuId\":101},{\"skuCode\":\"SKU102\",\"goodsNum\":2}]").get(0).path("dataBmoney").asDouble());
    }

    @Test
    void importGoodsList() throws Exception {
        // Rows name SKUs by number (NO101 is 101) and carry counts as text.
        JsonNode result = call("imp", "importGoodsList", "channelCodeStr", "c1", "data",
                "[{\"goodsNo\":\"NO101\",\"goodsNum\":\"2\"},{\"goodsNo\":\"NO102\",\"goodsNum\":\"1\"}]");
        // When every row passes, dataObj is a list of contract lists. 48.0 is 25.0 for two of 101
        // plus 23.0 for one of 102.
        assertEquals(48.0, result.path("dataObj").get(0).get(0).path("dataBmoney").asDouble());
        result = call("imp", "importGoodsList", "channelCodeStr", "c1", "data", "[{\"goodsNo\":\"NO101\",\"goodsNum\":\"2\"},"
                + "{\"goodsNo\":\"NOX\",\"goodsNum\":\"1\"},{\"goodsNo\":\"NO101\",\"goodsNum\":\"1\"},{\"goodsNo\":\"NO102\",\"goodsNum\":\"a\"},{\"goodsNo\":\"NO103\"}]");
        // With any bad row, dataObj holds only messages, each prefixed with the row's zero-based
        // index. They cover an unknown number, a number repeated within the same upload, a
        // non-digit count, and a missing count, which is refused the same way.
        assertEquals("[\"1:NOX不存在。\",\"2:NO101已经存在。\",\"3:NO102的数量不是纯数字。\",\"4:NO103的数量不是纯数字。\"]", result.path("dataObj").toString());
    }

    @Test
    void orderFromCart() throws Exception {
        List<Integer> ids = add("order", "[{\"skuId\":101,\"goodsNum\":2},{\"skuId\":102},{\"skuId\":103}]");
        // Unselecting the 103 line keeps it out of the order.
        call("order", "updateShoppingGoodsCheckState", "shoppingGoodsIdStr", ids.get(2), "checkState", 0);
        JsonNode contract = call("order", "saveContractByOcShopping", "contractTypepro", "01").path("dataObj");
        assertTrue(contract.path("contractBillcode").asText().startsWith("CT"));
        // Two of 101 at 25.0 plus one of 102 at 23.0.
        assertEquals(48.0, contract.path("dataBmoney").asDouble());
        assertEquals(2, contract.path("goodsList").size());
        // Ordered lines leave the cart; the unselected one stays.
        assertEquals("103:1", lines("order"));
        // With only the unselected line left, there is nothing to order.
        assertEquals("请选择商品", msg(call("order", "saveContractByOcShopping")));
    }

    @Test
    void rebateSharing() throws Exception {
        // Shared tail of the ocContract JSON: three lines worth 10 × 1, 10 × 1 and 5 at weight 2.
        String goods = "\"goodsList\":[{\"pricesetNprice\":10,\"goodsNum\":1},{\"pricesetNprice\":10,\"goodsNum\":1},{\"pricesetNprice\":5,\"goodsWeight\":2}]}";
        JsonNode contract = call("reb", "querySettlementToReb", "ocContract",
                "{\"memberBcode\":\"reb\",\"ocContractSettlList\":[{\"contractSettlGmoney\":10}]," + goods).path("dataObj");
        List<String> shares = new ArrayList<>();
        contract.path("goodsList").forEach(line -> shares.add(line.path("contractGoodsRebmoney").asText()));
        // The settlement's 10 is split over the lines. Equal shares round to 3.33, and the last
        // line takes the remainder, 10 − 3.33 − 3.33 = 3.34, so the shares add back to 10.
        assertEquals("[3.33, 3.33, 3.34]", shares.toString());
        // The same lines with a rebate of 31 are refused, where 10 passed.
        assertEquals("返利金额有误", msg(call("reb", "querySettlementToReb", "ocContract",
                "{\"memberBcode\":\"reb\",\"ocContractSettlList\":[{\"contractSettlGmoney\":31}]," + goods)));
        // The contract's memberBcode must be the signed-in user; reb2 posting for reb is refused.
        assertEquals("账户不一致", msg(call("reb2", "querySettlementToReb", "ocContract",
                "{\"memberBcode\":\"reb\",\"ocContractSettlList\":[{\"contractSettlGmoney\":1}]," + goods)));
    }

    @Test
    void signInRequired() throws Exception {
        // Writes refuse a signed-out request with a message.
        assertEquals("未登录", msg(call(null, "saveShopping")));
        assertEquals("未登录", msg(call(null, "insertShoppingGoods", "skuId", 101)));
        assertEquals("未登录", msg(call(null, "deleteShoppingGoodsBatch", "shoppingGoodsIdStr", "1")));
        // The cart listing answers a signed-out request with an empty list, and queryToContract
        // answers with an empty body.
        assertEquals(0, call(null, "queryShoppingPage").path("list").size());
        assertTrue(call(null, "queryToContract", "skuId", 101).isMissingNode());
        assertEquals("未登录", msg(call(null, "addBatchGiftGoodsByNo", "goodsBeanListJson", "[{\"skuId\":101}]")));
    }

    @Test
    void otherBuyersRecordsRefused() throws Exception {
        // The intruder has a cart of its own, so the refusals below come from ownership checks,
        // not from a missing cart.
        int id = add("owner", "[{\"skuId\":101}]").get(0);
        add("intruder", "[{\"skuId\":102}]");
        int shoppingId = call("owner", "getShoppingGoods", "shoppingGoodsId", id).path("shoppingId").asInt();
        assertEquals("越权操作", msg(call("intruder", "updateShopping", "shoppingId", shoppingId, "channelCode", "c2")));
        assertEquals("越权操作", msg(call("intruder", "updateShoppingGoods", "shoppingGoodsId", id, "goodsNum", 9)));
        assertEquals("越权操作", msg(call("intruder", "updateShoppingGoodsNum", "shoppingGoodsId", id, "amount", 9)));
        assertEquals("越权操作", msg(call("intruder", "deleteShoppingGoods", "shoppingGoodsId", id)));
        // The batch delete gives no message to check; the owner's intact listing below shows the
        // line survived.
        call("intruder", "deleteShoppingGoodsBatch", "shoppingGoodsIdStr", id);
        assertEquals("越权操作", msg(call("intruder", "updateShoppingGoodsNumBatch", "goodsListStr", "[{\"shoppingGoodsId\":" + id + ",\"goodsNum\":9}]")));
        assertEquals("越权操作", msg(call("intruder", "updateShoppingGoodsState", "shoppingGoodsId", id, "dataState", 3)));
        assertEquals("越权操作", msg(call("intruder", "updateShoppingState", "shoppingId", shoppingId, "dataState", 3)));
        assertEquals("越权操作", msg(call("intruder", "deleteShopping", "shoppingId", shoppingId)));
        // Reads of another buyer's records give an empty body, and a query filtered to the owner's
        // line id finds nothing.
        assertTrue(call("intruder", "getShopping", "shoppingId", shoppingId).isMissingNode());
        assertTrue(call("intruder", "getShoppingGoods", "shoppingGoodsId", id).isMissingNode());
        assertEquals(0, call("intruder", "queryShoppingGoodsPage", "shoppingGoodsId", id).path("total").asInt());
        assertEquals("101:1", lines("owner"));
        // Both records are still in state 0, so the refused changes to state 3 never happened.
        assertEquals("0:0", call("owner", "getShopping", "shoppingId", shoppingId).path("dataState").asText() + ":"
                + call("owner", "getShoppingGoods", "shoppingGoodsId", id).path("dataState").asText());
    }

    @Test
    void stockRules() throws Exception {
        // An unknown skuId is refused, with the id in the message.
        assertEquals("商品不存在:999", msg(call("stock", "addShoppingGoods", "skuId", 999)));
        // Six of 104 is more than its stock, so the add is refused and no line is stored.
        assertEquals("库存不足", msg(call("stock", "addShoppingGoods", "skuId", 104, "goodsNum", 6)));
        assertEquals("", lines("stock"));
        // checkGoodsNum nck skips the stock check for this add, so the line is stored; here
        // dataObj is a list of new line ids.
        int id = call("stock", "addShoppingGoodsCode", "goodsBeanStr", "{\"skuId\":104,\"goodsNum\":6,\"checkGoodsNum\":\"nck\"}").path("dataObj").get(0).asInt();
        assertEquals("104:6", lines("stock"));
        // Later steps still check stock. Ordering, raising the count to 7 singly or by list, and
        // pricing six of 104 all fail, the last with an empty body.
        assertEquals("库存不足", msg(call("stock", "saveContractByOcShopping")));
        assertEquals("库存不足", msg(call("stock", "updateShoppingGoodsNum", "shoppingGoodsId", id, "amount", 7)));
        assertEquals("库存不足", msg(call("stock", "updateShoppingGoodsNumList", "shoppingGoodsStr", "[{\"shoppingGoodsId\":" + id + ",\"goodsNum\":7}]")));
        assertTrue(call("stock", "queryToContract", "skuId", 104, "goodsNum", 6).isMissingNode());
    }

    @Test
    void badInput() throws Exception {
        // Selection updates need both a target (ids or shoppingCode) and a checkState; either one
        // missing is refused.
        assertEquals("参数不能为空", msg(call("bad", "updateShoppingGoodsCheckState", "checkState", 1)));
        assertEquals("参数不能为空", msg(call("bad", "updateShoppingGoodsCheckState", "shoppingGoodsIdStr", "1")));
        assertEquals("数据格式错误", msg(call("bad", "updateShoppingGoodsNumBatch", "goodsListStr", "[{")));
        // An empty array is rejected like malformed JSON.
        assertEquals("数据格式错误", msg(call("bad", "addBatchShoppingsGoods", "goodsBeanListJson", "[]")));
    }
}
