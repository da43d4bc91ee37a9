/*
 * Defines the three enums that describe a share event: what was done, what kind of content was
 * shared, and where it went. CollectLibModule turns integer codes from JavaScript into these
 * constants through explicit switches, not by ordinal.
 */
package cn.cydatix.android.logcollect;

public class AndroidPageShare {

    /**
     * 分享的类型，如点赞、分享至好友、分享至公开、评论、其他操作
     */
    public static enum ShareOp {
        /**
         * 点赞
         */
        like,
        /**
         * 分享给好友
         */
        sendToFriend,
        /**
         * 分享到公开
         */
        sendToPublic,
        /**
         * 评论
         */
        comment,
        /**
         * 其它操作
         */
        otherOpe
    }

    /**
     * 分享的内容类型，如图片、文字、视频、链接、其它
     */
    public static enum ShareContentType {
        /**
         * 图片
         */
        image,
        /**
         * 文字
         */
        text,
        /**
         * 视频
         */
        video,
        /**
         * 链接
         */
        link,
        /**
         * 其它
         */
        other
    }

    /**
     * 分享平台，如自身、新浪微博、微信、QQ、Facebook、twitter、短信、邮件、腾讯微博、支付宝、易信、人人、豆瓣
     */
    public static enum SharePlatform {
        /**
         * app自身
         */
        self,
        /**
         * In recordShareEvent, codes 1 to 5 reach sina through twitter; reordering the constants
         * here leaves that mapping unchanged.
         */
        sina,
        wechat,
        qq,
        facebook,
        twitter,
        /**
         * 短信
         */
        sms,
        /**
         * 电子邮件
         */
        email,
        /**
         * 腾讯微博
         */
        tencentWb,
        /**
         * 支付宝
         */
        alipay,
        yixin,
        /**
         * 人人
         */
        renren,
        /**
         * douban is reached by code 12, the highest platform code that recordShareEvent maps.
         */
        douban
    }

}
