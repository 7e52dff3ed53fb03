/*
 * Checks how a raw public feed is turned into the item shape that DataModel parses, and how a
 * listing page address becomes an app deep link. Entries that are not listings or whose address is
 * not accepted are dropped. Fields the feed lacks are not invented.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicFeedTest {
    @Test
    public void adaptKeepsOfficialListingsOnlyAndBuildsHitsFromSkins() throws Exception {
        // Only the second entry should survive: the bare number, the entry whose first path
        // segment is a long number and the one on another host are all dropped.
        JSONObject adapted = PublicFeed.adapt(DataModelTest.json("{'items': [7,"
                + "{'url': 'https://id5.cbg.163.com/cgi/mweb/equip/12/ab-3', 'listed_at': '2026-03-10 08:00',"
                + " 'price_cents': 900, 'skins': ['x', '', 'y'], 'bargain': null, 'wardrobe': []},"
                + "{'url': 'https://id5.cbg.163.com/cgi/mweb/equip/123456789/ab', 'hits': []},"
                + "{'url': 'https://evil.example/cgi/mweb/equip/12/ab'}],"
                + "'daily_minima': {'x': []}}"));
        assertEquals(1, adapted.getJSONArray("items").length());
        JSONObject item = adapted.getJSONArray("items").getJSONObject(0);
        // The listing id joins the two path segments after equip, 12 and ab-3, as "12:ab-3", and
        // listed_at is carried over as created_at.
        assertEquals("12:ab-3", item.getString("listing_id"));
        assertEquals("2026-03-10 08:00", item.getString("created_at"));
        // The empty skin name is skipped, so ['x', '', 'y'] gives two hits with y second.
        assertEquals(2, item.getJSONArray("hits").length());
        assertEquals("y", item.getJSONArray("hits").getJSONObject(1).getString("skin"));
        // A null bargain stays as an explicit JSON null. No publicity end or sale references are
        // added, while daily_minima passes through.
        assertTrue(item.isNull("bargain") && item.has("bargain"));
        assertFalse(item.has("publicity_end_at"));
        assertFalse(adapted.has("sale_references"));
        assertTrue(adapted.has("daily_minima"));

        DataModel.Item parsed = DataModel.parseItem(item);
        assertEquals(900, parsed.priceCents);
        try {
            // A feed without an items array throws JSONException instead of giving an empty
            // result.
            PublicFeed.adapt(new JSONObject());
            throw new AssertionError("a feed without items was adapted");
        } catch (JSONException missing) {
            // Expected.
        }
    }

    @Test
    public void officialLinksTakeOnlyTheOfficialHttpsListingPage() {
        // The server id 12 and order id ab-3 come from the path. The default port 443 written out
        // and a query are both accepted.
        assertEquals("netease-cbgplatform://show_equip_detail?cbg_product=id5&serverid=12&game_ordersn=ab-3",
                OfficialLinks.product("https://id5.cbg.163.com:443/cgi/mweb/equip/12/ab-3?x=1").toString());
        // Each of these gives null: plain http, another port, a user part, an underscore in the
        // order id, a host that only begins with the expected one, and null itself.
        assertNull(OfficialLinks.product("http://id5.cbg.163.com/cgi/mweb/equip/12/ab-3"));
        assertNull(OfficialLinks.product("https://id5.cbg.163.com:8443/cgi/mweb/equip/12/ab-3"));
        assertNull(OfficialLinks.product("https://me@id5.cbg.163.com/cgi/mweb/equip/12/ab-3"));
        assertNull(OfficialLinks.product("https://id5.cbg.163.com/cgi/mweb/equip/12/ab_3"));
        assertNull(OfficialLinks.product("https://id5.cbg.163.com.evil/cgi/mweb/equip/12/ab-3"));
        assertNull(OfficialLinks.product(null));
    }
}
