/*
 * Shared base for screens that log in with Weibo, Renren or QQ. Each login method starts the SDK
 * flow with this activity as listener. On success the token goes into Global's shared token
 * objects, and an AsyncTask fetches the profile and avatar in the background, saving the image
 * through downloadAvatar. Each task's onPostExecute then calls the matching afterLogin method,
 * which starts LoadingActivity with the account type for result REQUEST_LOADING and calls the
 * onLogined hook. Weibo single sign-on only completes if onActivityResult reaches the SsoHandler,
 * so a subclass that overrides it must call super.
 */
package com.quatetra.avatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.user.GetUserInfoRequest;
import com.renren.mobile.rmsdk.user.GetUserInfoResponse;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.HttpManager;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLoginActivity extends FragmentActivity 
        implements WeiboAuthListener, RMConnectCenter.LoginListener, IUiListener {
    public static final int REQUEST_RENREN = 10001;
    /**
     * Request code passed with every LoadingActivity start below, so a subclass can recognise that
     * result.
     */
    public static final int REQUEST_LOADING = 10002;
    
    /**
     * Created anew in each loginWeibo call and kept so onActivityResult can pass the sign-on
     * result back to the same handler; null until the first Weibo login.
     */
    SsoHandler mSsoHandler = null;
    protected Tencent mTencent = null;
    WeiboAuth mWeiboAuth = null;

    /**
     * Hook called after each afterLogin method has started LoadingActivity; empty here, for
     * subclasses to override.
     */
    protected void onLogined() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.disableCheck();
        Global.init(this);
        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://avatar-app.example/", "");
        mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
        mTencent.setOpenId(Global.gTencentToken.openid);
        mTencent.setAccessToken(Global.gTencentToken.token.getToken(), Global.gTencentToken.expires_in);
        // QQ profile data is refreshed only when the restored token still forms a valid session.
        if(mTencent.isSessionValid()) {
            Utils.updateQQInfo(mTencent);
        }
    }

	public void loginWeibo() {
		MobclickAgent.onEvent(BaseLoginActivity.this, "LoginWeibo");
        mSsoHandler = new SsoHandler(BaseLoginActivity.this, mWeiboAuth);
        mSsoHandler.authorize(BaseLoginActivity.this);
	}
	
	public void loginRenren() {
		MobclickAgent.onEvent(BaseLoginActivity.this, "LoginRenren");
        // The listener is set before login so that Renren reports back to this activity's
        // onLoginSuccess or onLoginCanceled.
        Global.gRenren.setLoginListener(BaseLoginActivity.this);
        Global.gRenren.login(this, true);
	}
	
	public void loginTencent() {
		MobclickAgent.onEvent(BaseLoginActivity.this, "LoginTencent");
		// This activity is its own IUiListener, so the result arrives in onComplete(JSONObject),
		// onError or onCancel.
		mTencent.login(BaseLoginActivity.this, "all", BaseLoginActivity.this);
	}
	
	@Override	
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Weibo client's result must reach the handler, which then calls onComplete(Bundle),
        // onCancel or onWeiboException; the null check covers results that arrive before any Weibo
        // login.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    protected void afterLoginWeibo() {
        Intent intent = new Intent(BaseLoginActivity.this, LoadingActivity.class);
        intent.putExtra("type", BasePeople.TYPE_WEIBO);
        startActivityForResult(intent, REQUEST_LOADING);
        onLogined();
    }

	@Override
	public void onLoginSuccess() {
		MobclickAgent.onEvent(BaseLoginActivity.this, "RenrenLoginSucc");
		new GetRenrenInfoTask().execute();
	}

    protected void afterLoginRenren() {
        Intent intent = new Intent(BaseLoginActivity.this, LoadingActivity.class);
        intent.putExtra("type", BasePeople.TYPE_RENREN);
        startActivityForResult(intent, REQUEST_LOADING);
        onLogined();
    }

	@Override
	public void onLoginCanceled() {
		Toast.makeText(getApplicationContext(), "人人登录失败", Toast.LENGTH_LONG).show();
	}

	/**
	 * QQ success callback from IUiListener, separate from the Weibo onComplete(Bundle) overload.
	 * All three fields must be present; a missing one throws JSONException, which is logged and
	 * leaves the login unfinished, with no info task and no LoadingActivity.
	 */
	@Override
	public void onComplete(JSONObject root) {
        try {
        	String openid = root.getString("openid");
            String token = root.getString("access_token");	
            String expires_in = root.getString("expires_in");	
            // The live Tencent instance is updated first, then the shared token in Global, which
            // keepAccessToken saves so later screens that read Global see the new session.
            mTencent.setOpenId(openid);
            mTencent.setAccessToken(token, expires_in);
			MobclickAgent.onEvent(BaseLoginActivity.this, "TencentLoginSucc"); 
            Global.gTencentToken.openid = openid;
            Global.gTencentToken.token.setExpiresIn(expires_in);
            Global.gTencentToken.expires_in = expires_in;
            Global.gTencentToken.token.setToken(token);
            Global.gTencentToken.keepAccessToken(BaseLoginActivity.this);
            Utils.updateQQInfo(mTencent);
	    	new GetTencentInfoTask().execute();        	
        } catch(JSONException e) {   
        	Log.e("Login", Log.getStackTraceString(e));
        }
	}
	
	protected void afterLoginTencent() {
		Intent intent = new Intent(BaseLoginActivity.this, LoadingActivity.class);
		intent.putExtra("type", BasePeople.TYPE_QQ);
		startActivityForResult(intent, REQUEST_LOADING);
        onLogined();
	}

	@Override
	public void onError(UiError arg0) {
		Toast.makeText(getApplicationContext(), "QQ登录失败", Toast.LENGTH_LONG).show();
	}
	
    /**
     * Started after a QQ login: fetches nickname, id and avatar URL, reports the account to the
     * match endpoint and stores the avatar, with a progress dialog shown meanwhile.
     */
    class GetTencentInfoTask extends AsyncTask<Void, Void, Void> {
    	ProgressDialogFragment dialog = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在更新帐号信息");
            try{
                // show can throw, for example once the fragment manager has saved its state; the
                // exception is ignored, so the task still runs without a dialog.
                dialog.show(getSupportFragmentManager(), "dialog");                         
            }catch(Exception e){
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                dialog.dismiss();
            }catch(Exception e){
            }
            // Reached whether or not any lookup succeeded, because doInBackground swallows its
            // errors, so the login always moves on to LoadingActivity.
            afterLoginTencent();
        }
		@Override
		protected Void doInBackground(Void... params) {
            String avatar_url = null;
            try {
                String url = "https://open.t.qq.com/api/user/info?format=json&oauth_consumer_key="
                		+ "YOUR_TENCENT_APP_ID"
                		+ "&access_token="
                		+ Global.gTencentToken.token.getToken()
                		+ "&oauth_version=2.a&scope=all&clientip=&openid="
                		+ Global.gTencentToken.openid;
                String response = Utils.getUrl(url);
                if (response != null) {
                	JSONObject root = new JSONObject(response);
                	JSONObject data = root.getJSONObject("data");
                    Global.gTencentToken.username = data.getString("nick");
                    Global.gTencentToken.uid = data.getString("name");
                    Global.gTencentToken.keepAccessToken(BaseLoginActivity.this);
                    avatar_url = data.getString("head");
                    // The /100 suffix is appended to the head URL returned by the first API.
                    avatar_url += "/100";
                }
            } catch(Exception e) {
            }
            // The graph API is tried when the first call returned nothing or threw before
            // avatar_url was set; a missing field there also throws, leaving avatar_url null.
            if (avatar_url == null) {
            	try {
                    String url = "https://graph.qq.com/user/get_user_info?oauth_consumer_key="
                    		+ "YOUR_TENCENT_APP_ID" 
                    		+ "&access_token="
                    		+ Global.gTencentToken.token.getToken()
                    		+ "&openid="
                    		+ Global.gTencentToken.openid;
                    String response = Utils.getUrl(url);
                    if (response != null) {
                    	JSONObject root = new JSONObject(response);
                        Global.gTencentToken.username = root.getString("nickname");
                        Global.gTencentToken.keepAccessToken(BaseLoginActivity.this);
                        avatar_url = root.getString("figureurl_qq_2");
                        // Takes the first non-empty value of figureurl_qq_2, figureurl_2 and
                        // figureurl_qq_1.
                        if (TextUtils.isEmpty(avatar_url))
                            avatar_url = root.getString("figureurl_2");
                        if (TextUtils.isEmpty(avatar_url))
                        	avatar_url = root.getString("figureurl_qq_1");
                    }
            	} catch(Exception e) {
            	    
                }
            }
            try {
        	    String url = "https://open.avatar-app.example/taotao/v1/match?type=2&openid="
		        	        + Global.gTencentToken.openid
		        	        + "&uid=" + Global.gTencentToken.uid
		        	        + "&token=" + Global.gTencentToken.token.getToken()
		        	        + "&expired=" + Global.gTencentToken.token.getExpiresTime()
		        	        + "&imei=" + Global.IMEI;
        	    String jsonStr = "[]";
                // Posts the account details with an empty JSON array as body, using doJSONLPost
                // above FROYO and doJSONLPost2 on FROYO or older; the response is ignored and
                // failures are swallowed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    Utils.doJSONLPost(url, jsonStr);
                } else {
                    Utils.doJSONLPost2(url, jsonStr);
                }
        	} catch (Exception e) {   
        	}
            // The QQ avatar is always stored under the fixed name q00, while the Renren and Weibo
            // names include the user id.
            String avatar_content = "q00";
            downloadAvatar(avatar_url, avatar_content);
            return null;
		}
    }
    
    class GetRenrenInfoTask extends AsyncTask<Void, Void, Void> {
    	ProgressDialogFragment dialog = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在更新帐号信息");
            try{
                dialog.show(getSupportFragmentManager(), "dialog");                         
            }catch(Exception e){
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                dialog.dismiss();
            }catch(Exception e){
            }
            afterLoginRenren();
        }
		@Override
		protected Void doInBackground(Void... params) {
        	String avatar_url = null;
            // The stored file name is r followed by the Renren user id, for example r12345 for id
            // 12345.
            String avatar_content = "r" + Global.gRenren.getUserId();
        	GetUserInfoRequest request = new GetUserInfoRequest();
            request.setUid(Global.gRenren.getUserId());
            request.setType(6144);
            try {
                GetUserInfoResponse response = Global.gRenren
                        .request(request);
                // An RRException or a null response leaves avatar_url null, and downloadAvatar
                // then stores nothing.
                if (response != null) {
                	avatar_url = response.getMainUrl();
                }
            } catch(RRException e) {
			}
            downloadAvatar(avatar_url, avatar_content);
            return null;
		}
    }
    
    class GetWeiboInfoTask extends AsyncTask<Void, Void, Void> {
    	ProgressDialogFragment dialog = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在更新帐号信息");
            try{
                dialog.show(getSupportFragmentManager(), "dialog");                         
            }catch(Exception e){
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                dialog.dismiss();
            }catch(Exception e){
            }
            afterLoginWeibo();
        }
		@Override
		protected Void doInBackground(Void... params) {
			String avatar_url = null;
            // The stored file name is w followed by the Weibo uid, for example w678 for uid 678.
            String avatar_content = "w" + Global.gWeiboToken.uid;
            WeiboParameters wParams = new WeiboParameters();
            wParams.add("uid", Global.gWeiboToken.uid);
            wParams.add("access_token", Global.gWeiboToken.token.getToken());
            try {
                String response = HttpManager
                        .openUrl(
                                "https://api.weibo.com/2/users/show.json", 
                                "GET", wParams, null);
                if (response != null) {
                    JSONObject root = new JSONObject(response);
                    // A reply with an error key saves no name and leaves avatar_url null.
                    if(root.has("error")){
                    	String errorStr = root.getString("error");
                    	if ("expired_token".equalsIgnoreCase(errorStr)) {
                    	}
                    } else {
                        Global.gWeiboToken.username = root.getString("name");
                        Global.gWeiboToken.keepAccessToken(BaseLoginActivity.this, null);
                        avatar_url = root.getString("avatar_large");
                    }
                }
                // Inside the try, so a parse failure or missing field skips the download entirely.
                downloadAvatar(avatar_url, avatar_content);
            } catch(Exception e) {
			}
            return null;
		}
    }
    
    /**
     * Fetches the image at avatar_url and stores it with Utils.storeFile under the name
     * avatar_content. An empty URL, or a reply of four bytes or fewer, stores nothing. Bytes that
     * do not decode as a bitmap are still stored as fetched. A decoded image is recompressed only
     * when makeBitmapSquare returns a different bitmap; otherwise the original bytes are kept. All
     * exceptions are swallowed, so a failure simply leaves no file.
     */
    public void downloadAvatar(String avatar_url, String avatar_content) {
        try {
            if(!TextUtils.isEmpty(avatar_url)) {
                byte[] data = Utils.getImageRawByte(avatar_url);
                if(data != null && data.length > 4){
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        Bitmap bmp2 = Utils.makeBitmapSquare(bmp);
                        if (bmp2 != bmp) {
                            bmp = bmp2;
                            data = Utils.compressBitmap(bmp);
                        }
                    }
                    Utils.storeFile(BaseLoginActivity.this, data, avatar_content);
                    // bmp is the squared bitmap when one was made, and it is recycled only after
                    // the bytes have been stored.
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

	/**
	 * WeiboAuthListener and IUiListener both declare onCancel(), so this one method handles a
	 * cancelled Weibo login and a cancelled QQ login.
	 */
	@Override
	public void onCancel() {
        Toast.makeText(getApplicationContext(), "取消认证",
                Toast.LENGTH_LONG).show();
	}

	/**
	 * Weibo success callback, reached through the SsoHandler. A valid token is stored in Global
	 * and saved before GetWeiboInfoTask runs, because that task reads the uid and token from
	 * Global; otherwise the code value from the bundle is shown.
	 */
	@Override
	public void onComplete(Bundle values) {
		// 从 Bundle 中解析 Token
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
        if (accessToken.isSessionValid()) {
            Global.gWeiboToken.token = accessToken;
            Global.gWeiboToken.uid = accessToken.getUid();
            Global.gWeiboToken.keepAccessToken(BaseLoginActivity.this, null);
			MobclickAgent.onEvent(BaseLoginActivity.this, "WeiboLoginSucc");         	
            new GetWeiboInfoTask().execute();
        } else {
            String code = values.getString("code");
            Toast.makeText(getApplicationContext(), "认证失败 : " + code,
                    Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void onWeiboException(WeiboException weiboexception) {
        Toast.makeText(getApplicationContext(),
                "认证异常 : " + weiboexception.getMessage(), Toast.LENGTH_LONG)
                .show();
	}
}
