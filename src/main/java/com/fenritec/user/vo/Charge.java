/*
 * Gson-mapped charge with an amount, a discount, a billing id and head, and a gateway order id,
 * each under its same-named JSON key.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Charge
{
	@Expose
	@SerializedName("amount")
	private double amount;
	@Expose
	@SerializedName("billingHead")
	private String billingHead;
	@Expose
	@SerializedName("billingId")
	private int billingId;
	/**
	 * Stored apart from amount; nothing here subtracts it, so any net figure is for callers to
	 * compute.
	 */
	@Expose
	@SerializedName("discount")
	private double discount;
	/**
	 * Null when the key is absent.
	 */
	@Expose
	@SerializedName("gatewayOrderId")
	private String gatewayOrderId;

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public String getBillingHead()
	{
		return billingHead;
	}

	public void setBillingHead(String billingHead)
	{
		this.billingHead = billingHead;
	}

	public int getBillingId()
	{
		return billingId;
	}

	public void setBillingId(int billingId)
	{
		this.billingId = billingId;
	}

	public double getDiscount()
	{
		return discount;
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}

	public String getGatewayOrderId()
	{
		return gatewayOrderId;
	}

	public void setGatewayOrderId(String gatewayOrderId)
	{
		this.gatewayOrderId = gatewayOrderId;
	}
}
