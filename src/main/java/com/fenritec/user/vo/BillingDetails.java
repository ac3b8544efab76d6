/*
 * Gson-mapped record of one billing entry: ids for the entry, its token and queue, an amount, a
 * tax and a total, and customer fields. The id fields mix boxed Integer, which stays null when its
 * JSON key is absent, with primitive int, which falls back to 0. Callers must null-check the
 * Integer ones before unboxing them.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BillingDetails
{
	/**
	 * billingDetailsId and billingId come from separate keys; as Integer, either one can be null
	 * after parsing.
	 */
	@Expose
	@SerializedName("billingDetailsId")
	private Integer billingDetailsId;
	@Expose
	@SerializedName("billingId")
	private Integer billingId;
	@Expose
	@SerializedName("tokenId")
	private Integer tokenId;
	@Expose
	@SerializedName("billingType")
	private Integer billingType;
	/**
	 * amount, tax and total are each stored as given. Nothing here derives total from the other
	 * two, so with amount 100 and tax 18, total stays whatever was set, or 0 if it never was.
	 */
	@Expose
	@SerializedName("amount")
	private double amount;
	@Expose
	@SerializedName("tax")
	private double tax;
	@Expose
	@SerializedName("total")
	private double total;
	@Expose
	@SerializedName("billName")
	private String billName;
	/**
	 * customerType, customerId and queueId are ints, so a missing key reads as 0, which can't be
	 * told apart from a real value of 0.
	 */
	@Expose
	@SerializedName("customerType")
	private int customerType;
	@Expose
	@SerializedName("customerId")
	private int customerId;
	@Expose
	@SerializedName("queueId")
	private int queueId;
	/**
	 * billingHead is free text held as sent; nothing here checks it.
	 */
	@Expose
	@SerializedName("billingHead")
	private String billingHead;

	public Integer getBillingDetailsId()
	{
		return billingDetailsId;
	}

	public void setBillingDetailsId(Integer billingDetailsId)
	{
		this.billingDetailsId = billingDetailsId;
	}

	public Integer getBillingId()
	{
		return billingId;
	}

	public void setBillingId(Integer billingId)
	{
		this.billingId = billingId;
	}

	public Integer getTokenId()
	{
		return tokenId;
	}

	public void setTokenId(Integer tokenId)
	{
		this.tokenId = tokenId;
	}

	public Integer getBillingType()
	{
		return billingType;
	}

	public void setBillingType(Integer billingType)
	{
		this.billingType = billingType;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getTax()
	{
		return tax;
	}

	public void setTax(double tax)
	{
		this.tax = tax;
	}

	public double getTotal()
	{
		return total;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}

	public String getBillName()
	{
		return billName;
	}

	public void setBillName(String billName)
	{
		this.billName = billName;
	}

	public int getCustomerType()
	{
		return customerType;
	}

	public void setCustomerType(int customerType)
	{
		this.customerType = customerType;
	}

	public int getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId(int customerId)
	{
		this.customerId = customerId;
	}

	public int getQueueId()
	{
		return queueId;
	}

	public void setQueueId(int queueId)
	{
		this.queueId = queueId;
	}

	public String getBillingHead()
	{
		return billingHead;
	}

	public void setBillingHead(String billingHead)
	{
		this.billingHead = billingHead;
	}
}
