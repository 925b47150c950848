/*
 * Shares an image, and on some platforms a URL or text, to one social platform through the Umeng
 * share SDK, and the whole share is started by the constructor. Construction stores the activity,
 * registers app keys for Sina Weibo, QQ/Qzone, WeChat and Twitter with PlatformConfig, and then
 * postShare picks a per-platform method from the ShareType. Each of those methods builds a
 * ShareAction on the activity with the shared umShareListener, which shows a success, failure or
 * cancel toast taken from the activity's string resources.
 */
package com.tallerix.w05.utils;

import android.app.Activity;
import android.widget.Toast;

import com.prireto.p0063.R;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareUtils {
    private Activity activity;

    /**
     * App credential pairs passed to the PlatformConfig static setters in configPlatforms; they
     * are registered again on every construction.
     */
    private final String QQ_ID = "YOUR_QQ_APP_ID";
    private final String QQ_KEY = "YOUR_QQ_APP_KEY";

    private final String WEICHAR_ID = "YOUR_WEIXIN_APP_ID";
    private final String WEICHAR_Secret = "YOUR_WEIXIN_APP_SECRET";

    private final String SINA_ID = "YOUR_SINA_APP_KEY";
    private final String SINA_Secret = "YOUR_SINA_APP_SECRET";

    private final String TWITTER_ID = "YOUR_TWITTER_CONSUMER_KEY";
    private final String TWITTER_Secret = "YOUR_TWITTER_CONSUMER_SECRET";

    private final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
    private final String FACEBOOK_Secret = "YOUR_FACEBOOK_APP_SECRET";


    /**
     * Private so that a ShareUtils can only be built with an activity and a share request, which
     * the public constructor carries out at once.
     */
    private ShareUtils() {
    }

    public ShareUtils(Activity activity, ShareType shareType, final String shareTitle, final String shareContent,
                      String url, UMImage shareImage) {
        // The activity must be set first, because both the ShareAction builders and the listener's
        // toasts read it. Field initializers, umShareListener among them, run before this body, so
        // the listener already exists when postShare runs.
        this.activity = activity;
        configPlatforms();
        postShare(shareTitle, shareContent, url, shareImage, shareType);

    }


    /**
     * Only global static configuration is changed here; the calls keep no per-instance state, so
     * repeated constructions just register the same keys again.
     */
    private void configPlatforms() {

        // 新浪微博 appkey appsecret
        PlatformConfig.setSinaWeibo(SINA_ID, SINA_Secret);
        // QQ和Qzone appid appkey
        addQQQZonePlatform();
        //微信
        addWXPlatform();
        //推特
        addTwitterPlatform();
    }


    private void addTwitterPlatform() {
        PlatformConfig.setTwitter(TWITTER_ID, TWITTER_Secret);
    }

    private void addQQQZonePlatform() {
        PlatformConfig.setQQZone(QQ_ID, QQ_KEY);
    }

    private void addWXPlatform() {
        PlatformConfig.setWeixin(WEICHAR_ID, WEICHAR_Secret);
    }

    /*QQ会话*/
    private void setShareOfQQ(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // Only the target URL and the image go into the QQ message; the title and content
        // parameters are not passed on.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener)
                .withTargetUrl(url).withMedia(shareImage).share();
    }

    /*QQ空间*/
    private void setShareOfQZone(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // Qzone gets the title as its text, plus the URL and the image; shareContent is not used.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).setCallback(umShareListener)
                .withText(shareTitle).withTargetUrl(url).withMedia(shareImage)
                .share();
    }

    /*微信会话*/
    private void setWeichar(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // The WeChat chat and Moments methods send the image alone, with no text or link.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(umShareListener)
                .withMedia(shareImage)
                .share();
    }

    /*朋友圈 */
    private void setShareOfCircle(String shareTitle, String shareContent, String url, UMImage shareImage) {
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener)
                .withMedia(shareImage)
                .share();
    }

    /*新浪分享*/
    private void setShareOfsina(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // Sina is given a single space as both text and title, so the caller's strings are not
        // sent and the post is carried by the image.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener)
                .withText(" ").withTitle(" ").withMedia(shareImage).share();
    }

    /*
    *推特
    * */
    private void setShareOfTwitter(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // Twitter, Facebook and Line use fixed title strings rather than shareTitle, and Twitter
        // and Facebook also use fixed text.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.TWITTER).setCallback(umShareListener)
                .withTitle("This is title").withText("This is text").withMedia(shareImage)
                .share();
    }

    /*
    *Facebook
    * */
    private void setShareOfFacebook(String shareTitle, String shareContent, String url, UMImage shareImage) {
        new ShareAction(activity).setPlatform(SHARE_MEDIA.FACEBOOK).setCallback(umShareListener)
                .withTitle("This is title").withText("This is text").withMedia(shareImage)
                .share();
    }

    /*
   *Line
   * */
    private void setShareOfLine(String shareTitle, String shareContent, String url, UMImage shareImage) {
        new ShareAction(activity).setPlatform(SHARE_MEDIA.LINE).setCallback(umShareListener)
                .withTitle("This is title")
                .withMedia(shareImage)
                .share();
    }

    /*
	 *Instagram
	 * */
    private void setShareOfInstagram(String shareTitle, String shareContent, String url, UMImage shareImage) {
        // Instagram is given empty title and text, so only the image carries content.
        new ShareAction(activity).setPlatform(SHARE_MEDIA.INSTAGRAM).setCallback(umShareListener)
                .withTitle("")
                .withText("")
                .withMedia(shareImage)
                .share();
    }

    /*
     *Whatsapp
     * */
    private void setShareOfWatsapp(String shareTitle, String shareContent, String url, UMImage shareImage) {
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WHATSAPP).setCallback(umShareListener)
                .withMedia(shareImage)
                .share();
    }


    // 1. QQ好友 2、微信好友 3、朋友圈 4、QQ空间 5. 新浪微博 6. Twitter、7. Facebook、8. Line、9. InstagRam
    private void postShare(String shareTitle, String shareContent, String url, UMImage shareImage, ShareType type) {
        // MESSENGER and SNAPCHAT have no case and reach default, so for them nothing is shared and
        // the listener never fires.
        switch (type) {
            case QQ:
                setShareOfQQ(shareTitle, shareContent, url, shareImage);
                break;

            case WEICHAR:
                setWeichar(shareTitle, shareContent, url, shareImage);
                break;

            case WEICHAR_CIRCLE:
                setShareOfCircle(shareTitle, shareContent, url, shareImage);
                break;

            case QQ_ZONG:
                setShareOfQZone(shareTitle, shareContent, url, shareImage);
                break;

            case SINA:
                setShareOfsina(shareTitle, shareContent, url, shareImage);
                break;


            //推特
            case TWITTER:
                setShareOfTwitter(shareTitle, shareContent, url, shareImage);
                break;

            //Facebook
            case FACEBOOK:
                setShareOfFacebook(shareTitle, shareContent, url, shareImage);
                break;

            //Line
            case LINE:
                setShareOfLine(shareTitle, shareContent, url, shareImage);
                break;

            //Instagram
            case INSTAGRAM:
                setShareOfInstagram(shareTitle, shareContent, url, shareImage);
                break;

            //Whatssapp
            case WHATSAPP:
                setShareOfWatsapp(shareTitle, shareContent, url, shareImage);
                break;

            default:
                break;
        }
    }

    //分享回调 接口
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // All three callbacks read the activity's resources, so the activity must still be
            // usable when the SDK reports back.
            String shareSuccess = activity.getResources().getString(R.string.share_success);
            Toast.makeText(activity, shareSuccess, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            String shareFail = activity.getResources().getString(R.string.share_fail);
            Toast.makeText(activity, shareFail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            String shareCancel = activity.getResources().getString(R.string.share_cancel);
            Toast.makeText(activity, shareCancel, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Selects the platform in postShare. Ten values have a matching share method; the last two
     * have none.
     */
    public enum ShareType {
        QQ,
        WEICHAR,
        WEICHAR_CIRCLE,
        QQ_ZONG,
        SINA,
        TWITTER,
        FACEBOOK,
        LINE,
        INSTAGRAM,
        WHATSAPP,
        MESSENGER,
        SNAPCHAT
    }
}
