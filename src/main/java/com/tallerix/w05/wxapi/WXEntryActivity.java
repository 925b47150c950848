package com.tallerix.w05.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * WeChat callback entry activity.
 */
public class WXEntryActivity extends WXCallbackActivity {
}
