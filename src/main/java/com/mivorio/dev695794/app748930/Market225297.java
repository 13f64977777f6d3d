/*
 * Opens the store page named by a string resource, choosing Amazon, an alternate store or the Play
 * Store according to what MarketUtils reports.
 */
package com.mivorio.dev695794.app748930;

import android.content.Context;
import android.widget.Toast;

public class Market225297 {
	public void runIntent(final Context context) {
		final String link = context.getApplicationContext().getResources().getString(R.string.Market225297_sublink);

		if (MarketUtils.isAmazon()) {
			final String id = MarketUtils.extractId(link);
			// An empty extracted id shows a toast instead of opening anything.
			if (id.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternateStore()) {
			String url = MarketUtils.resolveLink(context, link);
			if (url != null && !url.equals("")) {
				MarketUtils.openLink(context, url, url);
			}
		} else {
			String marketUrl;
			// Links starting with details? or developer? go under the apps path over http, dev?
			// goes under the same path over https, and anything else goes under the store root.
			// The market: form is passed first.
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				marketUrl = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				marketUrl = "https://play.google.com/store/apps/" + link;
			} else {
				marketUrl = "http://play.google.com/store/" + link;
			}
			MarketUtils.openLink(context, "market://" + link, marketUrl);
		}

	}
}
