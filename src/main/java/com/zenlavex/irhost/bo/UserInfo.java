/*
 * Plain holder of one login record: a name, two password forms, and the auto-login and status
 * flags. Each field has one getter and one setter, with no checks or conversion.
 */
package com.zenlavex.irhost.bo;

/**
 * One login record as UserInfoCache stores it.
 */
public class UserInfo {
	private String name;
	private String md5Password;
	private String sourcePassword;
	private int autoLogin;
	private int loginStatus;
	/**
	 * logined is a boolean, while autoLogin and loginStatus are ints whose values are chosen by
	 * whoever fills this object.
	 */
	private boolean logined;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMd5Password() {
		return md5Password;
	}
	public void setMd5Password(String md5Password) {
		this.md5Password = md5Password;
	}
	public String getSourcePassword() {
		return sourcePassword;
	}
	public void setSourcePassword(String sourcePassword) {
		this.sourcePassword = sourcePassword;
	}
	public int getAutoLogin() {
		return autoLogin;
	}
	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}
	public int getLoginStatus() {
		return loginStatus;
	}
	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}
	public boolean isLogined() {
		return logined;
	}
	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	/**
	 * The passwords are left out, since UserInfoCache logs this text.
	 */
	@Override
	public String toString() {
		// Adding a password field here would put it into the log output of every caller that
		// prints this object.
		return "UserInfo [name=" + name + ", autoLogin=" + autoLogin
				+ ", loginStatus=" + loginStatus + ", logined=" + logined + "]";
	}
}
