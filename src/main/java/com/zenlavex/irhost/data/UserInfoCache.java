/*
 * Keeps one user record in the "UserInfoCache" preferences file: name, md5 password, auto-login
 * flag, login status and logged-in flag, plus an md5 type per username. The first saveUser
 * overwrites the whole record. The boolean overload, exit and cancelAutoLogin each change a single
 * field, and getUser rebuilds a UserInfo from whatever is stored. The full save and the read both
 * lock on LOCK, so a read inside it does not overlap a full save.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.util.LogUtil;

public class UserInfoCache extends BaseCache {

	private static final String TAG = "UserInfoCache";

	private static final String KEY = "UserInfoCache";

	/**
	 * Public so other classes can synchronize on the same interned string as the save and read
	 * methods here.
	 */
	public static final String LOCK = "userLock";

	private static final String NAME = "name";

	private static final String AUTO_LOGIN = "auto";

	private static final String MD5 = "md5";
	private static final String PWD = "pwd";
	private static final String PWD_SOURCE = "pwdSource";

	private static final String ISLOGIN = "isLogined";

	private static final String LOGIN_STATUS = "loginStatus";

	/**
	 * Nothing is written for a null context, a null user, or an empty or null name. Otherwise the
	 * fields are overwritten in one commit; the plain password is not kept, only its md5.
	 */
	public static void saveUser(Context context, UserInfo userInfo) {
		LogUtil.d(TAG, "saveUser()-userInfo:" + userInfo);
		if (context == null || userInfo == null) {
			return;
		}
		String name = userInfo.getName();
		if (name == null || name.length() <= 0) {
			return;
		}
		synchronized (LOCK) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(NAME, name);
				e.putString(PWD, userInfo.getMd5Password());
				// With the source password removed, getUser afterwards returns null for it.
				e.remove(PWD_SOURCE);
				e.putInt(AUTO_LOGIN, userInfo.getAutoLogin());
				e.putInt(LOGIN_STATUS, userInfo.getLoginStatus());
				e.putBoolean(ISLOGIN, userInfo.isLogined());
				e.commit();
			}
			e = null;
		}
	}

	/**
	 * Only the logged-in flag changes; the name, password and other fields keep their stored
	 * values.
	 */
	public static void saveUser(Context context, boolean isLogin) {
		LogUtil.d(TAG, "saveUser()-isLogined:" + isLogin);
		synchronized (LOCK) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putBoolean(ISLOGIN, isLogin);
				e.commit();
			}
			e = null;
		}
	}

	/**
	 * Returns null only for a null context or missing preferences. With nothing saved it still
	 * returns a user with a null name and password, auto login 1, login status -1 and logged-in
	 * false.
	 */
	public static UserInfo getUser(Context context) {
		UserInfo user = null;
		if (context != null) {
			String name = null;
			String pwd = null;
			String sourcepwd = null;
			int autoLogin = 1;
			int loginStatus = -1;
			synchronized (LOCK) {
				SharedPreferences sp = context.getSharedPreferences(KEY,
						Context.MODE_PRIVATE);
				if (sp != null) {
					name = sp.getString(NAME, null);
					pwd = sp.getString(PWD, null);
					sourcepwd = sp.getString(PWD_SOURCE, null);
					autoLogin = sp.getInt(AUTO_LOGIN, 1);
					loginStatus = sp.getInt(LOGIN_STATUS, -1);
					boolean islogin = sp.getBoolean(ISLOGIN, false);
					user = new UserInfo();
					user.setName(name);
					user.setMd5Password(pwd);
					user.setSourcePassword(sourcepwd);
					user.setAutoLogin(autoLogin);
					user.setLoginStatus(loginStatus);
					user.setLogined(islogin);
				}
				sp = null;
			}
		}
		return user;
	}

	/**
	 * Clears only the logged-in flag and keeps the name and password, so getUser still returns
	 * them.
	 */
	public static void exit(Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean(ISLOGIN, false);
				e.commit();
				e = null;
			}
			sp = null;
		}
	}

	public static void cancelAutoLogin(Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				// Only a stored status of 0 changes, to 1. Any other status, including the default
				// -1 when none is stored, leaves an empty commit.
				int loginStatus = sp.getInt(LOGIN_STATUS, -1);
				if(loginStatus==0){
					loginStatus=1;
					e.putInt(LOGIN_STATUS, loginStatus);					
				}								
				e.commit();
				e = null;
			}
			sp = null;
		}
	}

	/**
	 * 保存md5类型
	 */
	public static void saveMD5Type(Context context, String username, int md5type) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				// The key joins the username with "md5", so "user1" gives "user1md5", kept in the
				// same file as the user record.
				e.putInt(username + MD5, md5type);
				e.commit();
			}
			e = null;
		}
	}

	/**
	 * 获取md5类型
	 */
	public static int getMD5Type(Context context, String username) {
		// 0 is the result for a null context or for a username with no saved type.
		int md5type = 0;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			if (sp != null) {
				md5type = sp.getInt(username + MD5, 0);
			}
			sp = null;
		}
		return md5type;
	}

}
