/*
 * Gson-mapped holder for a mobile number, an int flag and a password string, each filled from and
 * written to its own JSON key.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddProfileMemberResponse
{
	@Expose
	@SerializedName("mobile")
	private String mobile;
	/**
	 * Bound to the JSON key "optEnabled", not the field name, so only that exact key fills it; a
	 * missing key leaves 0.
	 */
	@Expose
	@SerializedName("optEnabled")
	private int otpEnabled;
	@Expose
	@SerializedName("password")
	private String password;

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public int getOtpEnabled()
	{
		return otpEnabled;
	}

	public void setOtpEnabled(int otpEnabled)
	{
		this.otpEnabled = otpEnabled;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
