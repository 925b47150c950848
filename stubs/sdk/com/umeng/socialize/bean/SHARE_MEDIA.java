// Stand-in for the umeng share SDK (com.umeng.socialize), which is not on Maven: only the members the app calls.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * The SDK's enum has more platforms than these.
	 */
	QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA, TWITTER, FACEBOOK, LINE, INSTAGRAM, WHATSAPP
}
