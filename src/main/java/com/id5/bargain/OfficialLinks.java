/*
 * Turns an official listing web address into the platform's product-detail deep link, returning
 * null for any address failing the checks.
 */
package com.id5.bargain;

import android.net.Uri;

final class OfficialLinks {
    // 只从可信的官方 HTTPS 地址提取参数，再组装 deep link。
    static Uri product(String official) {
        try {
            Uri uri = Uri.parse(official);
            if (!"https".equals(uri.getScheme()) ||
                    !"id5.cbg.163.com".equals(uri.getHost()) || uri.getUserInfo() != null ||
                    uri.getPort() != -1 && uri.getPort() != 443) return null;
            String path = uri.getPath();
            if (path == null || !path.matches("/cgi/mweb/equip/[0-9]{1,8}/[A-Za-z0-9-]{1,100}")) return null;
            // Splitting /cgi/mweb/equip/12/ab-3 yields an empty first element, so parts[4] is 12
            // and parts[5] is ab-3.
            String[] parts = path.split("/");
            return new Uri.Builder().scheme("netease-cbgplatform").authority("show_equip_detail")
                    .appendQueryParameter("cbg_product", "id5")
                    .appendQueryParameter("serverid", parts[4])
                    .appendQueryParameter("game_ordersn", parts[5]).build();
        } catch (RuntimeException malformed) { return null; }
    }
}
