package com.mivorio.dev695794.app748930;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store links for Market225297: which store the device uses, and opening a link in it. */
public class MarketUtils {

	/** Devices whose own store stands in for Google Play, and that store's details link. */
	private static final String[][] ALTERNATE_STORES = {
			{"huawei", "appmarket://details?id="},
			{"xiaomi", "mimarket://details?id="},
	};

	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isAlternateStore() {
		return alternateStorePrefix() != null;
	}

	private static String alternateStorePrefix() {
		for (String[] store : ALTERNATE_STORES) {
			if (store[0].equalsIgnoreCase(Build.MANUFACTURER)) {
				return store[1];
			}
		}
		return null;
	}

	/** The package id named by a sublink such as "details?id=…", or "" when it names none. */
	public static String extractId(final String link) {
		int query = link.indexOf('?');
		if (query < 0) {
			return "";
		}
		for (String param : link.substring(query + 1).split("&")) {
			if (param.startsWith("id=")) {
				return param.substring(3);
			}
		}
		return "";
	}

	/** The link to this app in the device's alternate store, or "" when the sublink names no app. */
	public static String resolveLink(final Context context, final String link) {
		String prefix = alternateStorePrefix();
		String id = extractId(link);
		return prefix == null || id.length() == 0 ? "" : prefix + id;
	}

	/** Opens primaryUri, or webFallbackUrl when nothing on the device handles primaryUri. */
	public static boolean openLink(final Context context, final String primaryUri, final String webFallbackUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webFallbackUrl));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
