/*
 * Builds and sends asynchronous HTTP requests to the app's backend through the xUtils library,
 * with one method per endpoint. Each method creates a RequestParams from a URL constant in
 * DMUrlConfig and adds the caller's values as query-string parameters. It then passes the request
 * and the caller's CommonCallback<String> to x.http().get or x.http().post. Every method returns
 * void, so the response text reaches the caller only through that callback. The shared instance
 * comes from getManager, and because the class keeps no per-instance state its request methods can
 * be called in any order.
 */
package it.cloud.dami.http;

import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DMHttpManager {
	/**
	 * Set lazily by getManager and null until its first call; it is the only field, so the
	 * instance itself carries no request state.
	 */
	private static DMHttpManager theManager;
	
	/**
	 * Private, so code outside the class can get an instance only through getManager.
	 */
	private DMHttpManager(){
		
	}
	
	public static final DMHttpManager getManager(){
		// On the first call the field is null and a new instance is stored; each later call finds
		// it set and returns that same object.
		if(theManager == null)
			theManager = new DMHttpManager();
		return theManager;
	}
	
	/**
	 * 注册
	 * @param telephone_num 注册手机号码
	 * @param pwd 注册时候的密码
	 * @param code 验证码
	 * @param registCallback 注册的回调
	 */
	public void regist(String telephone_num,String pwd,String code,CommonCallback<String> registCallback){
		// The phone number goes under the name "account", the same name login and findPWD use for
		// the user identifier.
		RequestParams params = new RequestParams(DMUrlConfig.REGISTURL);
		params.addQueryStringParameter("account",telephone_num);
		params.addQueryStringParameter("pwd",pwd);
		params.addQueryStringParameter("code",code);
		// "type" is always the fixed string "0" here, the same literal that findPWD, resetTel,
		// cashTel, cashBank and qqLogin send.
		params.addQueryStringParameter("type","0");
		// post returns at once without blocking, and its returned handle is not kept, so the
		// outcome is seen only in registCallback.
		x.http().post(params, registCallback);
	}
	
	/**
	 * The session argument is sent under the name "token", which is the name every authenticated
	 * call in this class uses; sex is a String here, while modifyInfo takes an int.
	 */
	public void setUserInfo(String nickname,String sex,String session,CommonCallback<String> setUserInfoCallback){
		RequestParams params = new RequestParams(DMUrlConfig.SETUSERINFO);
		params.addQueryStringParameter("nickname",nickname);
		params.addQueryStringParameter("sex",sex);
		params.addQueryStringParameter("token",session);
		
		x.http().post(params, setUserInfoCallback);
	}
	
	/**
	 * 登陆接口
	 * @param usr 用户名
	 * @param pwd 密码
	 * @param loginCallback 登陆的回调
	 */
	public void login(String usr ,String pwd, CommonCallback<String> loginCallback){
		// Unlike most calls here, login sends no token, because it is the kind of call a token
		// would come from.
		RequestParams params = new RequestParams(DMUrlConfig.LOGINURL);
		params.addQueryStringParameter("account",usr);
		params.addQueryStringParameter("pwd",pwd);
		x.http().post(params, loginCallback);
	}
	
	/**
	 * 创建直播
	 * @param token
	 * @param sendLiveCallback
	 */
	public void createSendLive(String token,CommonCallback<String> sendLiveCallback){
		// Only the token is posted; the room title and location are sent later by startSendLive to
		// a separate URL.
		RequestParams params = new RequestParams(DMUrlConfig.CREATELIVEURL);
		params.addQueryStringParameter("token",token);
		x.http().post(params, sendLiveCallback);
	}
	
	/**
	 * 开启Live接口
	 * @param token
	 * @param roomName 直播间标题
	 * @param location
	 * @param sendLiveCallback 开启直播的回调
	 */
	public void startSendLive(String token,String roomName,String location,CommonCallback<String> sendLiveCallback){
		RequestParams params = new RequestParams(DMUrlConfig.STARTLIVEURL);
		// roomName goes under "room_name"; all three values are added as given, so a null or empty
		// title is passed through unchanged.
		params.addQueryStringParameter("room_name",roomName);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("location",location);
		x.http().post(params, sendLiveCallback);
	}
	
	/**
	 * 结束直播
	 * @param token
	 * @param endLiveCallback 结束直播的回调
	 */
	public void stopSendLive(String token,CommonCallback<String> endLiveCallback){
		// Posts to CANCLELIVEURL with the token only, while stopLive posts to STOPLIVEURL with a
		// room id; the two are separate endpoints.
		RequestParams params = new RequestParams(DMUrlConfig.CANCLELIVEURL);
		params.addQueryStringParameter("token",token);
		x.http().post(params, endLiveCallback);
	}
	/**
	 * 
	 * @param oldPWD
	 * @param newPWD
	 * @param token
	 * @param updatePWDCallback
	 */
	public void updatePWD(String oldPWD,String newPWD,String token,CommonCallback<String> updatePWDCallback){
		// Old and new passwords travel in one request together with the token, under "oldpwd" and
		// "newpwd".
		RequestParams params = new RequestParams(DMUrlConfig.UPDATE_PASSWORD);
		params.addQueryStringParameter("oldpwd",oldPWD);
		params.addQueryStringParameter("newpwd",newPWD);
		params.addQueryStringParameter("token",token);
		x.http().post(params, updatePWDCallback);
	}
	/**
	 * findPWD
	 * @param telephone_num
	 * @param newPWD
	 * @param code
	 * @param findPWDCallback
	 */
	public void findPWD(String telephone_num,String newPWD,String code,CommonCallback<String> findPWDCallback){
		// Uses the same parameter names as regist (account, pwd, code, type "0") but targets
		// FIND_PASSWORD, so newPWD is sent as "pwd".
		RequestParams params = new RequestParams(DMUrlConfig.FIND_PASSWORD);
		params.addQueryStringParameter("account",telephone_num);
		params.addQueryStringParameter("pwd",newPWD);
		params.addQueryStringParameter("type","0");
		params.addQueryStringParameter("code",code);
		x.http().post(params, findPWDCallback);
	}
	
	/**
	 * 修改个人信息，需要token
	 * @param image 用户头像地址
	 * @param nickName 用户昵称
	 * @param sex 用户性别
	 * @param location 用户地址
	 * @param sign 用户签名
	 * @param token
	 * @param modifyInfoCallback
	 */
	public void modifyInfo(String image,String nickName,int sex,String location,String sign,String token,CommonCallback<String> modifyInfoCallback){
		RequestParams params = new RequestParams(DMUrlConfig.MODIFY_INFO);
		params.addQueryStringParameter("image",image);
		params.addQueryStringParameter("nick_name",nickName);
		// sex is an int and is turned into its decimal text by string concatenation; for example 1
		// becomes "1".
		params.addQueryStringParameter("sex",sex+"");
		params.addQueryStringParameter("location",location);
		params.addQueryStringParameter("sign",sign);
		params.addQueryStringParameter("token",token);
		x.http().post(params,modifyInfoCallback);
	}
	
	/**
	 * 查看用户信息
	 * @param uid 用户的uid
	 * @param lookInfoCallback
	 */
	public void lookInfo(int uid,CommonCallback<String> lookInfoCallback){
		// A GET with no token, so it needs no session; a uid of 1024 is sent as "1024".
		RequestParams params = new RequestParams(DMUrlConfig.LOOK_INFO);
		params.addQueryStringParameter("uid",uid+"");
		x.http().get(params,lookInfoCallback);
	}
	/**
	 * 
	 * @param token
	 * @param push
	 * @param setPushCallback
	 */
	public void setPush(String token,String push,CommonCallback<String> setPushCallback){
		RequestParams params = new RequestParams(DMUrlConfig.SET_PUSH);
		// push is forwarded exactly as the caller gives it; this method does no checking or
		// conversion.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("push",push);
		x.http().post(params, setPushCallback);
	}
	

	
	/**
	 * 获取直播间用户列表
	 * @param roomId 房间id
	 * @param index
	 * @param getUserInfoCallback
	 */
	public void getUserInfo(String roomId,int index,CommonCallback<String> getUserInfoCallback){
		RequestParams params = new RequestParams(DMUrlConfig.LIVEROOMUSERURL);
		// The room id is sent as "rid", and index is the caller's paging offset written as decimal
		// text.
		params.addQueryStringParameter("rid",roomId);
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,getUserInfoCallback);
	}
	
	/**
	 * 关注
	 * @param token
	 * @param uid
	 * @param focusCallback
	 */
	public void focusOther(String token,int uid,CommonCallback<String> focusCallback){
		RequestParams params = new RequestParams(DMUrlConfig.FOCUS);
		params.addQueryStringParameter("token",token);
		// The user being followed goes under "oid", not "uid"; the caller's own identity comes
		// only from the token.
		params.addQueryStringParameter("oid",uid+"");
		x.http().post(params, focusCallback);
	}
	
	/**
	 * Same parameters as focusOther, posted to DISFOCUS instead of FOCUS.
	 */
	public void cancleFocus(String token,int uid,CommonCallback<String> cancleFocusCallback){
		RequestParams params = new RequestParams(DMUrlConfig.DISFOCUS);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("oid",uid+"");
		x.http().post(params, cancleFocusCallback);
	}
	/**
	 * 查看关注列表
	 * @param index 请求列表的偏移量
	 * @param focusListCallback
	 */
	public void focusList(String token,int index,CommonCallback<String> focusListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.FOCUS_LIST);
		// index is passed through as given; this method keeps no paging state, so the caller must
		// track the offset between calls.
		params.addQueryStringParameter("index",index+"");
		params.addQueryStringParameter("token",token);
		x.http().get(params,focusListCallback);
	}
	
	/**
	 * Same request shape as focusList (token plus decimal index, sent by GET); only the URL
	 * constant differs.
	 */
	public void fansList(String token,int index,CommonCallback<String> fansListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.FANS_LIST);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,fansListCallback);
	}
	/**
	 * gainList, sendList and allList all have this shape, a token plus decimal index sent by GET,
	 * and differ only in their URL constant.
	 */
	public void gainList(String token,int index,CommonCallback<String> gainListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.GAIN_LIST);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,gainListCallback);
	}
	/**
	 * Same pattern as gainList, aimed at SEND_LIST.
	 */
	public void sendList(String token,int index,CommonCallback<String> sendListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.SEND_LIST);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,sendListCallback);
	}
	
	/**
	 * Same pattern again, aimed at ALL_LIST.
	 */
	public void allList(String token,int index,CommonCallback<String> allListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.ALL_LIST);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,allListCallback);
	}
	
	/**
	 * 
	 * @param token
	 * @param gifted
	 * @param num
	 * @param id 接收礼物的id
	 * @param sendGiftCallback
	 */
	public void sendOutGift(String token,String gifted,String num,String id,CommonCallback<String> sendGiftCallback){
		RequestParams params = new RequestParams(DMUrlConfig.SEND_GIFT);
		// The argument named gifted is sent as "giftid" and id as "revid"; num is a String, so the
		// caller must format the count itself.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("giftid",gifted);
		params.addQueryStringParameter("num",num);
		params.addQueryStringParameter("revid",id);
		x.http().post(params,sendGiftCallback);
	}
	/**
	 * 查看关注信息
	 * @param token
	 * @param oid
	 * @param searchFocusInfoCallback
	 */
	public void searchFocusInfo(String token,String oid,CommonCallback<String> searchFocusInfoCallback){
		RequestParams params = new RequestParams(DMUrlConfig.FOCUS_INFO);
		// oid is a String here, while focusOther and cancleFocus take the target as an int.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("oid",oid);
		x.http().get(params, searchFocusInfoCallback);
	}
	/**
	 * 
	 * @param token
	 * @param uid
	 * @param oid
	 * @param searchAllInfoCallback
	 */
	public void searchAllInfo(String token,String uid,String oid,CommonCallback<String> searchAllInfoCallback){
		RequestParams params = new RequestParams(DMUrlConfig.SEARCH_ALL_INFO);
		// Sends both uid and oid with the token, so the request names the requester and the other
		// user explicitly.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		params.addQueryStringParameter("oid",oid);
		x.http().get(params, searchAllInfoCallback);
	}
	
	/**
	 * 
	 * @param token
	 * @param oid 被禁言的uid
	 * @param forceSilenceCallback
	 */
	public void forceSilence(String token,String oid,CommonCallback<String> forceSilenceCallback){
		RequestParams params = new RequestParams(DMUrlConfig.FORBIDEN_SILENCE);
		// The user to silence goes under "oid"; the request is a POST because it changes state on
		// the server.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("oid",oid);
		x.http().post(params, forceSilenceCallback);
	}
	
	public void stopLive(String token,String roomid,CommonCallback<String> stopLiveCallback){
		// Needs the room id as well as the token, unlike stopSendLive, which sends only the token.
		RequestParams params = new RequestParams(DMUrlConfig.STOPLIVEURL);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("roomid",roomid);
		x.http().post(params, stopLiveCallback);
	}
	

	/**
	 * 获取私人聊天信息
	 * @param token
	 * @param uid
	 * @param other 聊天对象的 ID
	 * @param index
	 * @param getPChatMsgCallback
	 */
	public void getPChatMsg(String token,String uid,String other,String index,CommonCallback<String> getPChatMsgCallback){
		RequestParams params = new RequestParams(DMUrlConfig.PRIVATE_CHAT_MSG);
		// index is a String here, unlike the list methods that take an int; the caller supplies it
		// already formatted.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		params.addQueryStringParameter("oid",other);
		params.addQueryStringParameter("index",index);
		x.http().get(params, getPChatMsgCallback);
	}
	
	/**
	 * 发送私聊信息
	 * @param token
	 * @param uid
	 * @param oid 聊天对象的 ID
	 * @param msg 聊天内容
	 * @param sendPChatMsgCallback
	 */
	public void  sendPChatMsg(String token ,String uid,String oid,String msg,CommonCallback<String> sendPChatMsgCallback){
		RequestParams params = new RequestParams(DMUrlConfig.PRIVATE_CHAT_SEND);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		params.addQueryStringParameter("oid",oid);
		// The message text is added as a query-string parameter even though the request is a POST.
		params.addQueryStringParameter("msg",msg);
		x.http().post(params,sendPChatMsgCallback);
	}
	/**
	 * 添加黑名单
	 * @param token
	 * @param uid
	 * @param blackid
	 * @param addBlackListCallback
	 */
	public void addBlackList(String token,String uid,String blackid,CommonCallback<String> addBlackListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.PRIVATE_ADD_BLACK);
		// uid and blackid together identify who blocks whom.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		params.addQueryStringParameter("blackid",blackid);
		x.http().post(params,addBlackListCallback);
	}
	

	/**
	 * 修改昵称
	 * @param token
	 * @param uid
	 * @param nickName
	 * @param updateNickNameCallback
	 */
	public void updateNickName(String token,int uid,String nickName,CommonCallback<String> updateNickNameCallback){
		RequestParams params = new RequestParams(DMUrlConfig.UPDATE_NICK);
		// updateNickName, updateSex, updateLocation and updateSign each post a single profile
		// field with token and uid, while modifyInfo sends every field at once.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("nick_name",nickName);
		x.http().post(params,updateNickNameCallback);
	}
	
	/**
	 * 修改性别
	 * @param token
	 * @param uid
	 * @param sex
	 * @param updateSexCallback
	 */
	public void updateSex(String token,int uid,String sex,CommonCallback<String> updateSexCallback){
		RequestParams params = new RequestParams(DMUrlConfig.UPDATE_SEX);
		// sex is a String in this method but an int in modifyInfo.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("sex",sex);
		x.http().post(params,updateSexCallback);
	}
	
	
	/**
	 * Same shape as the other single-field updates, sending the location under "location".
	 */
	public void updateLocation(String token,int uid,String location,CommonCallback<String> updateLocationCallback){
		RequestParams params = new RequestParams(DMUrlConfig.UPDATE_LOCATION);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("location",location);
		x.http().post(params,updateLocationCallback);
	}
	
	/**
	 * 
	 * @param token
	 * @param uid
	 * @param sign
	 * @param updateSignCallback
	 */
	public void updateSign(String token,int uid,String sign,CommonCallback<String> updateSignCallback){
		RequestParams params = new RequestParams(DMUrlConfig.UPDATE_SIGN);
		// The signature text goes under "sign", the same name modifyInfo uses.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("sign",sign);
		x.http().post(params,updateSignCallback);
	}
	
	
	/**
	 * 私信列表
	 * @param token
	 * @param uid
	 * @param index
	 * @param letterListCallback
	 */
	public void letterList(String token,int uid,int index,CommonCallback<String> letterListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.LETTER_LIST);
		// Both uid and index are ints turned into decimal text; index 0 is sent as "0".
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,letterListCallback);
	}
	
	/**
	 * 删除私信
	 * @param token
	 * @param uid
	 * @param oid
	 * @param deletePchatMsgCallback
	 */
	public void deletePchat(String token,int uid,int oid,CommonCallback<String> deletePchatMsgCallback){
		RequestParams params = new RequestParams(DMUrlConfig.DELETE_PRIVATE_CHAT);
		// oid picks the conversation partner whose private messages are deleted for uid.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("oid",oid + "");
		
		x.http().post(params,deletePchatMsgCallback);
	}
	
	/**
	 * Same paging shape as letterList, a token, uid and index sent by GET, aimed at BLACK_LIST.
	 */
	public void blackList(String token,int uid,int index,CommonCallback<String> blackListCallback){
		RequestParams params = new RequestParams(DMUrlConfig.BLACK_LIST);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,blackListCallback);
	}

	
	/**
	 * 
	 * @param token
	 * @param roomid
	 * @param checkCallback
	 */
	public void checkToken(String token,String roomid,CommonCallback<String> checkCallback){
		// roomid is joined straight onto the base URL with no separator added, so any separator
		// must already end CHECK_TOKEN; a null roomid is joined as the text "null".
		RequestParams params = new RequestParams(DMUrlConfig.CHECK_TOKEN + roomid);
		params.addQueryStringParameter("token",token);
		x.http().get(params,checkCallback);
	}

	/**
	 * Paged list of cash records, using the same token, uid and index shape as letterList.
	 */
	public void cashRecord(String token,int uid,int index,CommonCallback<String> cashRecordCallback){
		RequestParams params = new RequestParams(DMUrlConfig.CASH_RECORD);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("index",index+"");
		x.http().get(params,cashRecordCallback);
	}
	/**
	 * reset tel
	 * @param token
	 * @param uid
	 * @param code
	 * @param resetTelCallback
	 */
	public void resetTel(String token,int uid,String code,CommonCallback<String> resetTelCallback){
		RequestParams params = new RequestParams(DMUrlConfig.RESET_TEL);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("code",code);
		// The verification code is sent without a new phone number; only the token, uid, code and
		// the fixed type "0" go out.
		params.addQueryStringParameter("type","0");
		x.http().post(params,resetTelCallback);
	}
	/**
	 * cash Tel
	 * @param token
	 * @param uid
	 * @param code
	 * @param cash_tel 提现绑定的手机号码
	 * @param cashTelCallback
	 */
	public void cashTel(String token,int uid,String code,String cash_tel,CommonCallback<String> cashTelCallback){
		RequestParams params = new RequestParams(DMUrlConfig.CASH_TEL);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("code",code);
		// cash_tel is sent under its own name next to the verification code, and type is fixed to
		// "0" as in resetTel.
		params.addQueryStringParameter("cash_tel",cash_tel);
		params.addQueryStringParameter("type","0");
		x.http().post(params,cashTelCallback);
	}
	/**
	 * 绑定银行卡
	 * @param token
	 * @param uid
	 * @param bank 银行名
	 * @param card_no 卡号
	 * @param real_name 真实姓名
	 * @param addCardCallback
	 */
	public void addCard(String token,int uid,String bank,String card_no,String real_name,CommonCallback<String> addCardCallback){
		RequestParams params = new RequestParams(DMUrlConfig.ADD_CARD);
		// Bank name, card number and real name are forwarded as given, with no formatting or
		// checking in this method.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("bank",bank);
		params.addQueryStringParameter("card_no",card_no);
		params.addQueryStringParameter("real_name",real_name);
		x.http().post(params,addCardCallback);
	}
	/**
	 * 充值
	 * @param token
	 * @param uid
	 * @param itemid 充值类别
	 * @param rechargeCallback
	 */
	public void recharge(String token,int uid,String itemid,CommonCallback<String> rechargeCallback){
		RequestParams params = new RequestParams(DMUrlConfig.RECHARGE);
		// itemid is passed through as a String.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("itemid",itemid);
		x.http().post(params,rechargeCallback);
	}
	
	/**
	 * Sends no parameters at all, so neither a token nor a uid is needed to read the gift
	 * configuration.
	 */
	public void getGiftConfig(CommonCallback<String> getGiftConfigCallback){
		RequestParams params = new RequestParams(DMUrlConfig.GIFT_CONFIG);
		x.http().get(params, getGiftConfigCallback);
	}
	
	/**
	 * 删除黑名单
	 * @param token
	 * @param uid 本人id
	 * @param blackid 解除黑名单的id
	 * @param delBlackCallback
	 */
	public void delBlack(String token,int uid,String blackid,CommonCallback<String> delBlackCallback){
		RequestParams params = new RequestParams(DMUrlConfig.DEL_BLACK);
		// The reverse of addBlackList, but uid is an int here where addBlackList takes a String.
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		params.addQueryStringParameter("blackid",blackid);
		x.http().post(params,delBlackCallback);
	}
	
	
	/**
	 * 微信登录接口
	 * @param code
	 * @param accessTokenCallback
	 */
	public void accessToken(String code,CommonCallback<String> accessTokenCallback){
		RequestParams params = new RequestParams(DMUrlConfig.ACCESS_TOKEN);
		// The caller's code is sent by GET together with fixed appid and secret values and
		// grant_type "authorization_code", the parameter names of the OAuth2 authorization-code
		// exchange.
		params.addQueryStringParameter("code",code);
		params.addQueryStringParameter("appid","YOUR_WEIXIN_APPID");
		params.addQueryStringParameter("secret","YOUR_WEIXIN_APPSECRET");
		params.addQueryStringParameter("grant_type","authorization_code");
		x.http().get(params, accessTokenCallback);
	}
	
	/**
	 * Posts an access token, refresh token and openid; a WeChat login calls accessToken first and
	 * passes values from its response here.
	 */
	public void weixinLogin(String access_token,String refresh_token,String openid,CommonCallback<String> weixinLoginCallback){
		RequestParams params = new RequestParams(DMUrlConfig.WEIXIN_LOGIN);
		params.addQueryStringParameter("access_token",access_token);
		params.addQueryStringParameter("refresh_token",refresh_token);
		params.addQueryStringParameter("openid",openid);
		x.http().post(params,weixinLoginCallback);
	}
	
	/**
	 * Unlike weixinLogin it sends no refresh token, and it adds the fixed type "0".
	 */
	public void qqLogin(String access_token,String openid,CommonCallback<String> qqLoginCallback){
		RequestParams params = new RequestParams(DMUrlConfig.QQ_LOGIN);
		params.addQueryStringParameter("access_token",access_token);
		params.addQueryStringParameter("openid",openid);
		params.addQueryStringParameter("type","0");
		x.http().post(params,qqLoginCallback);
	}
	
	public void getRechargeConfig(String token,String uid,CommonCallback<String> getRechargeConfigCallback){
		// uid is a String here, unlike the int uid most payment calls take.
		RequestParams params = new RequestParams(DMUrlConfig.RECHARGE_GIFTCONFIG);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		x.http().get(params,getRechargeConfigCallback);
	}
	
	/**
	 * 提现展示
	 * @param token
	 * @param uid
	 * @param showCashCallback
	 */
	public void showCash(String token,int uid,CommonCallback<String> showCashCallback){
		// A read-only GET of withdrawal details for the given token and uid.
		RequestParams params = new RequestParams(DMUrlConfig.SHOW_CASH);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		x.http().get(params,showCashCallback);
	}
	
	/**
	 * 
	 * @param token
	 * @param uid
	 * @param checkTelCallback
	 */
	public void checkTel(String token,int uid,CommonCallback<String> checkTelCallback){
		// Sends only the token and uid; the phone state comes back in the callback's response.
		RequestParams params = new RequestParams(DMUrlConfig.CHECK_TEL);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		x.http().get(params,checkTelCallback);
	}
	
	/**
	 * 查看别人的信息
	 * @param uid
	 * @param searchCallback
	 */
	public void searchInfo(int uid,CommonCallback<String> searchCallback){
		// Same request shape as lookInfo, a uid alone sent by GET with no token, but aimed at
		// SEARCH_INFO.
		RequestParams params = new RequestParams(DMUrlConfig.SEARCH_INFO);
		params.addQueryStringParameter("uid",uid + "");
		x.http().get(params,searchCallback);
	} 
	
	
	/**
	 * 
	 * @param token
	 * @param uid
	 * @param money
	 * @param code
	 * @param cashBankCallback
	 */
	public void cashBank(String token,int uid,String money,String code,CommonCallback<String> cashBankCallback){
		RequestParams params = new RequestParams(DMUrlConfig.CASH_BANK);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid + "");
		// money is a String, so the caller formats the amount; type is fixed to "0" as in the
		// other code-checked calls.
		params.addQueryStringParameter("money",money);
		params.addQueryStringParameter("code",code);
		params.addQueryStringParameter("type","0");
		x.http().post(params,cashBankCallback);
	} 
	
	/**
	 * uptype is an int turned into decimal text, and it is the only parameter here that tells one
	 * upload-token request apart from another.
	 */
	public void getQiNiuToken(String token,String uid,int uptype,CommonCallback<String> getQiNiuTokenCallback){
		RequestParams params = new RequestParams(DMUrlConfig.UPLOAD_QINIU);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		params.addQueryStringParameter("uptype",uptype + "");
		x.http().get(params,getQiNiuTokenCallback);
	}
	
	
	public void letterUnread(String token,String uid,CommonCallback<String> letterUnreadCallback){
		// A GET with the token and a String uid, asking for the unread count in the
		// private-message list.
		RequestParams params = new RequestParams(DMUrlConfig.LETTER_UNREAD);
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("uid",uid);
		x.http().get(params,letterUnreadCallback);
	}
}
