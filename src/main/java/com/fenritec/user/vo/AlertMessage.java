package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is a wrapper type or String, so any value never set stays null rather than 0.
 */
public class AlertMessage
{

	@Expose
	@SerializedName("id")
	private Integer id;
	@Expose
	@SerializedName("queueId")
	private Integer queueId;
	@Expose
	@SerializedName("message")
	private String message;
	/**
	 * Dates and times stay as raw strings; nothing here parses them or checks their format or
	 * order.
	 */
	@Expose
	@SerializedName("liveDate")
	private String liveDate;
	@Expose
	@SerializedName("endDate")
	private String endDate;
	@Expose
	@SerializedName("startTime")
	private String startTime;
	@Expose
	@SerializedName("endTime")
	private String endTime;
	/**
	 * Unboxing status, stopQueue or allDay into an int throws NullPointerException while that
	 * field is still null.
	 */
	@Expose
	@SerializedName("status")
	private Integer status;
	@Expose
	@SerializedName("stopQueue")
	private Integer stopQueue;
	@Expose
	@SerializedName("allDay")
	private Integer allDay;
	@Expose
	@SerializedName("reasonId")
	private Integer reasonId;
	/**
	 * Here queueStatus is a String, whereas BusinessQueue holds queueStatus as an int; convert
	 * when moving values between them.
	 */
	@Expose
	@SerializedName("queueStatus")
	private String queueStatus;
	/**
	 * customMessage is stored apart from message; setting one does not change the other.
	 */
	@Expose
	@SerializedName("customMessage")
	private String customMessage;


	/**
	 * @return The id
	 */
	public Integer getId()
	{
		return id;
	}

	/**
	 * @param id The id
	 */
	public void setId(Integer id)
	{
		this.id = id;
	}

	/**
	 * @return The queueId
	 */
	public Integer getQueueId()
	{
		return queueId;
	}

	/**
	 * @param queueId The queueId
	 */
	public void setQueueId(Integer queueId)
	{
		this.queueId = queueId;
	}

	/**
	 * @return The message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param message The message
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}


	/**
	 * @return The liveDate
	 */
	public String getLiveDate()
	{
		return liveDate;
	}

	/**
	 * @param liveDate The liveDate
	 */
	public void setLiveDate(String liveDate)
	{
		this.liveDate = liveDate;
	}

	/**
	 * @return The endDate
	 */
	public String getEndDate()
	{
		return endDate;
	}

	/**
	 * @param endDate The endDate
	 */
	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * @return The startTime
	 */
	public String getStartTime()
	{
		return startTime;
	}

	/**
	 * @param startTime The startTime
	 */
	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * @return The endTime
	 */
	public String getEndTime()
	{
		return endTime;
	}

	/**
	 * @param endTime The endTime
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * @return The status
	 */
	public Integer getStatus()
	{
		return status;
	}

	/**
	 * @param status The status
	 */
	public void setStatus(Integer status)
	{
		this.status = status;
	}

	/**
	 * @return The stopQueue
	 */
	public Integer getStopQueue()
	{
		return stopQueue;
	}

	/**
	 * @param stopQueue The stopQueue
	 */
	public void setStopQueue(Integer stopQueue)
	{
		this.stopQueue = stopQueue;
	}

	/**
	 * @return The allDay
	 */
	public Integer getAllDay()
	{
		return allDay;
	}

	/**
	 * @param allDay The allDay
	 */
	public void setAllDay(Integer allDay)
	{
		this.allDay = allDay;
	}


	/**
	 * @return The reasonId
	 */
	public Integer getReasonId()
	{
		return reasonId;
	}

	/**
	 * @param reasonId The reasonId
	 */
	public void setReasonId(Integer reasonId)
	{
		this.reasonId = reasonId;
	}

	public String getQueueStatus()
	{
		return queueStatus;
	}

	public void setQueueStatus(String queueStatus)
	{
		this.queueStatus = queueStatus;
	}

	public String getCustomMessage()
	{
		return customMessage;
	}

	public void setCustomMessage(String customMessage)
	{
		this.customMessage = customMessage;
	}
}
