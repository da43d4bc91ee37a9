/*
 * Holds the details of one share action (title, operation, content type, target platform and id)
 * and renders them as one pipe-separated line. The three enum fields come from AndroidPageShare.
 * The constructor sets all five fields and each has a getter and setter. toString reads the
 * current values, so a later setter call changes what it writes. Nothing is validated, so any
 * field may be null.
 */
package cn.cydatix.android.logcollect;

import cn.cydatix.android.logcollect.AndroidPageShare.ShareContentType;
import cn.cydatix.android.logcollect.AndroidPageShare.ShareOp;
import cn.cydatix.android.logcollect.AndroidPageShare.SharePlatform;

/***
 *@description share event
 *
 */
public class EventShareProperty {

	private String shareTitle;//分享的标题，介绍一下分享的内容
	private AndroidPageShare.ShareOp shareOperation;//发生的分享动作
	private AndroidPageShare.ShareContentType  shareType;//分享的内容类型
	private AndroidPageShare.SharePlatform sharePlatform;//分享的平台
	private String shareId;				//分享的ID

	/**
	 * Takes each value as given with no null checks; a null title or id later prints as "null" in
	 * toString, while a null enum drops its whole segment.
	 */
	public EventShareProperty(String shareTitle,ShareOp shareOperation,
			ShareContentType shareType,SharePlatform sharePlatform,String shareId ) {
		super();
		this.shareTitle = shareTitle;
		this.shareOperation = shareOperation;
		this.shareType = shareType;
		this.sharePlatform = sharePlatform;
		this.shareId = shareId;
	}

	public String getShareTitle() {
		return shareTitle;
	}
	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}
	public AndroidPageShare.ShareOp getShareOperation() {
		return shareOperation;
	}
	public void setShareOperation(AndroidPageShare.ShareOp shareOperation) {
		this.shareOperation = shareOperation;
	}
	public AndroidPageShare.ShareContentType  getShareType() {
		return shareType;
	}
	public void setShareType(AndroidPageShare.ShareContentType  shareType) {
		this.shareType = shareType;
	}
	public AndroidPageShare.SharePlatform getSharePlatform() {
		return sharePlatform;
	}
	public void setSharePlatform(AndroidPageShare.SharePlatform sharePlatform) {
		this.sharePlatform = sharePlatform;
	}
	public String getShareId() {
		return shareId;
	}
	public void setShareId(String shareId) {
		this.shareId = shareId;
	}
	@Override
	public String toString() {
		// Output is title|operation|type|platform|id| with a "|" after every segment, the last one
		// included. Example: "Hi", sendToFriend, image, wechat, "42" gives
		// "Hi|sendToFriend|image|wechat|42|".
		StringBuilder sb = new StringBuilder();
		sb.append(shareTitle).append("|");
		// Each branch writes the same text as the constant's identifier. If the operation is null
		// or matches none of the five listed constants, neither a word nor its "|" is written, so
		// the later segments move one place left.
		if(ShareOp.like == shareOperation){
			sb.append("like").append("|");
		}else if(ShareOp.sendToFriend == shareOperation){
			sb.append("sendToFriend").append("|");
		}else if(ShareOp.sendToPublic == shareOperation){
			sb.append("sendToPublic").append("|");
		}else if(ShareOp.comment == shareOperation){
			sb.append("comment").append("|");
		}else if(ShareOp.otherOpe == shareOperation){
			sb.append("otherOpe").append("|");
		}

		if(ShareContentType.image == shareType){
			sb.append("image").append("|");
		}else if(ShareContentType.text == shareType){
			sb.append("text").append("|");
		}else if(ShareContentType.video == shareType){
			sb.append("video").append("|");
		}else if(ShareContentType.link == shareType){
			sb.append("link").append("|");
		}else if(ShareContentType.other == shareType){
			sb.append("other").append("|");
		}

		// Thirteen platforms are matched; a null or any other platform adds nothing, as with the
		// two checks above.
		if(SharePlatform.self == sharePlatform){
			sb.append("self").append("|");
		}else if(SharePlatform.sina == sharePlatform){
			sb.append("sina").append("|");
		}else if(SharePlatform.wechat == sharePlatform){
			sb.append("wechat").append("|");
		}else if(SharePlatform.qq == sharePlatform){
			sb.append("qq").append("|");
		}else if(SharePlatform.facebook == sharePlatform){
			sb.append("facebook").append("|");
		}else if(SharePlatform.twitter == sharePlatform){
			sb.append("twitter").append("|");
		}else if(SharePlatform.sms == sharePlatform){
			sb.append("sms").append("|");
		}else if(SharePlatform.email == sharePlatform){
			sb.append("email").append("|");
		}else if(SharePlatform.tencentWb == sharePlatform){
			sb.append("tencentWb").append("|");
		}else if(SharePlatform.alipay == sharePlatform){
			sb.append("alipay").append("|");
		}else if(SharePlatform.yixin == sharePlatform){
			sb.append("yixin").append("|");
		}else if(SharePlatform.renren == sharePlatform){
			sb.append("renren").append("|");
		}else if(SharePlatform.douban == sharePlatform){
			sb.append("douban").append("|");
		}

		// A null shareId is appended as "null". Neither the id nor the title is escaped, so a "|"
		// inside either adds an extra segment.
		sb.append(shareId).append("|");
		return sb.toString();
	}

}
