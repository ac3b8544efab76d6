/*
 * Describes one queue of a business as decoded by Gson, each field bound to a JSON key spelled the
 * same as the field. Every numeric field is a primitive int, so any key missing from the JSON
 * leaves 0, while String fields stay null. Business holds one instance through its businessQueue
 * field.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BusinessQueue
{
	@Expose
	@SerializedName("queueId")
	private int queueId;
	@Expose
	@SerializedName("queueName")
	private String queueName;
	/**
	 * An int here, while AlertMessage carries its queueStatus as a String. Any conversion between
	 * the two is left to callers.
	 */
	@Expose
	@SerializedName("queueStatus")
	private int queueStatus;
	@Expose
	@SerializedName("queueConfigId")
	private int queueConfigId;
	/**
	 * Business has same-named booking and payment fields of its own. Neither class copies values
	 * into the other, so the two can disagree unless callers set both.
	 */
	@Expose
	@SerializedName("enableAdvanceBooking")
	private int enableAdvanceBooking;
	@Expose
	@SerializedName("enableAdvanceBookingForToday")
	private int enableAdvanceBookingForToday;
	/**
	 * A missing key gives 0, which reads the same as zero booking days.
	 */
	@Expose
	@SerializedName("advanceBookingDays")
	private int advanceBookingDays;
	@Expose
	@SerializedName("tags")
	private String tags;
	/**
	 * An int here, where Business holds avgWaitTime as an Integer, so a 0 here may mean the key
	 * was absent.
	 */
	@Expose
	@SerializedName("avgWaitTime")
	private int avgWaitTime;
	/**
	 * timings, metadata and contact are raw text. Nothing here parses them, so any structure
	 * inside them is for callers to decode.
	 */
	@Expose
	@SerializedName("timings")
	private String timings;
	@Expose
	@SerializedName("metadata")
	private String metadata;
	@Expose
	@SerializedName("contact")
	private String contact;
	/**
	 * subQueues is an int count taken as sent; nothing here checks it against other data.
	 */
	@Expose
	@SerializedName("subQueues")
	private int subQueues;
	@Expose
	@SerializedName("isConfirmed")
	private int isConfirmed;
	/**
	 * Both are ints here, but in Business forcePayment is an Integer, so moving a null from
	 * Business into setForcePayment would throw on unboxing.
	 */
	@Expose
	@SerializedName("enablePayments")
	private int enablePayments;
	@Expose
	@SerializedName("forcePayment")
	private int forcePayment;
	@Expose
	@SerializedName("queuingSystem")
	private int queuingSystem;
	@Expose
	@SerializedName("isFavorite")
	private int isFavorite;
	/**
	 * profileImage and thumbnail are separate keys, and either can be null independently of the
	 * other.
	 */
	@Expose
	@SerializedName("profileImage")
	private String profileImage;
	@Expose
	@SerializedName("thumbnail")
	private String thumbnail;
	@Expose
	@SerializedName("locationName")
	private String locationName;

	public int getQueueId()
	{
		return queueId;
	}

	public void setQueueId(int queueId)
	{
		this.queueId = queueId;
	}

	public String getQueueName()
	{
		return queueName;
	}

	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	public int getQueueStatus()
	{
		return queueStatus;
	}

	public void setQueueStatus(int queueStatus)
	{
		this.queueStatus = queueStatus;
	}

	public int getQueueConfigId()
	{
		return queueConfigId;
	}

	public void setQueueConfigId(int queueConfigId)
	{
		this.queueConfigId = queueConfigId;
	}

	public int getAvgWaitTime()
	{
		return avgWaitTime;
	}

	public void setAvgWaitTime(int avgWaitTime)
	{
		this.avgWaitTime = avgWaitTime;
	}

	public int getEnableAdvanceBooking()
	{
		return enableAdvanceBooking;
	}

	public void setEnableAdvanceBooking(int enableAdvanceBooking)
	{
		this.enableAdvanceBooking = enableAdvanceBooking;
	}

	public int getEnableAdvanceBookingForToday()
	{
		return enableAdvanceBookingForToday;
	}

	public void setEnableAdvanceBookingForToday(int enableAdvanceBookingForToday)
	{
		this.enableAdvanceBookingForToday = enableAdvanceBookingForToday;
	}

	public int getAdvanceBookingDays()
	{
		return advanceBookingDays;
	}

	public void setAdvanceBookingDays(int advanceBookingDays)
	{
		this.advanceBookingDays = advanceBookingDays;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getTimings()
	{
		return timings;
	}

	public void setTimings(String timings)
	{
		this.timings = timings;
	}

	public String getMetadata()
	{
		return metadata;
	}

	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	public String getContact()
	{
		return contact;
	}

	public void setContact(String contact)
	{
		this.contact = contact;
	}

	public int getSubQueues()
	{
		return subQueues;
	}

	public void setSubQueues(int subQueues)
	{
		this.subQueues = subQueues;
	}

	public int getIsConfirmed()
	{
		return isConfirmed;
	}

	public void setIsConfirmed(int isConfirmed)
	{
		this.isConfirmed = isConfirmed;
	}

	public int getEnablePayments()
	{
		return enablePayments;
	}

	public void setEnablePayments(int enablePayments)
	{
		this.enablePayments = enablePayments;
	}

	public int getForcePayment()
	{
		return forcePayment;
	}

	public void setForcePayment(int forcePayment)
	{
		this.forcePayment = forcePayment;
	}

	public int getQueuingSystem()
	{
		return queuingSystem;
	}

	public void setQueuingSystem(int queuingSystem)
	{
		this.queuingSystem = queuingSystem;
	}

	public int getIsFavorite()
	{
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public String getProfileImage()
	{
		return profileImage;
	}

	public void setProfileImage(String profileImage)
	{
		this.profileImage = profileImage;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}
}
