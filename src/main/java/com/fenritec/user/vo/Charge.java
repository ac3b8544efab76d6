package com.fenritec.user.vo;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

/**
 * amount and discount are double, so fractional values such as 0.1 are not held exactly.
 */
public class Charge
{
	@a_2
	@c(a = "amount")
	private double amount;
	@a_2
	@c(a = "billingHead")
	private String billingHead;
	@a_2
	@c(a = "billingId")
	private int billingId;
	/**
	 * discount is stored apart from amount; nothing here subtracts it, so amount is not reduced by
	 * this value.
	 */
	@a_2
	@c(a = "discount")
	private double discount;
	@a_2
	@c(a = "gatewayOrderId")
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
