/*
 * Opens a store page whose path comes from a string resource. MarketLinks decides between Amazon,
 * an alternate store and, by default, Google Play. openLink gets an app link and a web fallback.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.widget.Toast;

public class Market56559 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market56559_sublink);
        if (MarketLinks.isAmazon()) {
            String id = MarketLinks.getAmazonId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (id.length() > 0)
                MarketLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketLinks.isAlternate()) {
            String link = MarketLinks.getAlternateLink(context, sublink);
            // A null or empty alternate link opens nothing, with no message.
            if (link != null && !link.equals("")) {
                MarketLinks.openLink(context, link, link);
            }
        } else {
            String appLink = "market://" + sublink;
            String webLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + sublink;
            } else {
                webLink = "http://play.google.com/store/" + sublink;
            }
            MarketLinks.openLink(context, appLink, webLink);
        }
    }
}
