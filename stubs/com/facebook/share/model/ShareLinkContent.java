// Stand-in for the Facebook SDK's share model (a sign-in service): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	/**
	 * Public fields here, unlike the SDK's getters; the ShareDialog stub reads them.
	 */
	public final String title, description;
	public final Uri url;

	private ShareLinkContent(Builder b) {
		title = b.title;
		description = b.description;
		url = b.url;
	}

	public static class Builder {
		private String title, description;
		private Uri url;

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			this.url = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
