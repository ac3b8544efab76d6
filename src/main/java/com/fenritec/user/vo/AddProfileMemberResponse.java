package com.fenritec.user.vo;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class AddProfileMemberResponse
{
	@a_2
	@c(a = "mobile")
	private String mobile;
	/**
	 * The key string is "optEnabled" while the field and its accessors say otp; renaming one
	 * leaves the other unchanged.
	 */
	@a_2
	@c(a = "optEnabled")
	private int otpEnabled;
	@a_2
	@c(a = "password")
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
