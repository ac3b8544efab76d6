/*
 * Holds one business as decoded from JSON by Gson, along with extra queue, token, booking and
 * payment state. Fields tagged @Expose with @SerializedName map to the named JSON keys. The rest
 * carry no annotations, so whether Gson touches them depends on how the Gson instance is built.
 * With excludeFieldsWithoutExposeAnnotation they are skipped and keep their Java defaults;
 * otherwise they map by field name. A nested BusinessQueue can be attached through businessQueue.
 * Nothing in this class copies values between it and that queue.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Business
{
	@Expose
	@SerializedName("businessId")
	private Integer businessId;
	@Expose
	@SerializedName("businessCategoryId")
	private Integer businessCategoryId;
	@Expose
	@SerializedName("businessName")
	private String businessName;
	/**
	 * Latitude and longitude are kept as String. Nothing in this class parses them, so code that
	 * needs numbers must convert them and handle a null or malformed value.
	 */
	@Expose
	@SerializedName("businessLatitude")
	private String businessLatitude;
	@Expose
	@SerializedName("businessLongitude")
	private String businessLongitude;
	@Expose
	@SerializedName("businessLogoUrl")
	private String businessLogoUrl;
	@Expose
	@SerializedName("mobile")
	private String mobile;
	@Expose
	@SerializedName("countryCode")
	private String countryCode;
	@Expose
	@SerializedName("contactId")
	private String contactId;
	@Expose
	@SerializedName("address")
	private String address;
	@Expose
	@SerializedName("cityName")
	private String cityName;
	/**
	 * Boxed, so a response without cityId leaves null here; unboxing it to int would throw
	 * NullPointerException.
	 */
	@Expose
	@SerializedName("cityId")
	private Integer cityId;
	/**
	 * A single String here, while Category keeps its tags as a list of CategoryTag objects.
	 */
	@Expose
	@SerializedName("tags")
	private String tags;
	/**
	 * openQueues and avgWaitTime are Integer and can be null, while totalPeopleWaiting below is an
	 * int that reads 0 when its key is missing.
	 */
	@Expose
	@SerializedName("openQueues")
	private Integer openQueues;
	@Expose
	@SerializedName("avgWaitTime")
	private Integer avgWaitTime;
	@Expose
	@SerializedName("verticalType")
	private String verticalType;
	/**
	 * For example, {"totalPeopleWaiting":5} gives 5 and {} gives 0, so absence and zero look the
	 * same.
	 */
	@Expose
	@SerializedName("totalPeopleWaiting")
	private int totalPeopleWaiting;
	@Expose
	@SerializedName("liveSlot")
	private String liveSlot;
	/**
	 * Has no annotation and is separate from the annotated image field and from businessLogoUrl;
	 * it is filled only by setQueueImage, or by Gson matching the field name.
	 */
	private String queueImage;

  /**
   * These three public fields have no accessors and are read and written directly from outside.
   * They default to false, null and false until something sets them.
   */
  public boolean isCheckingAvailability;
  public String mCheckAvailMessage;
  public boolean isJoinLater;
  /**
   * statusType, tokenId, tokenNumber and dateTime carry no annotations. tokenId and tokenNumber
   * are ints and start at 0; the two Strings start at null.
   */
  private String statusType;
  private int tokenId;
  private int tokenNumber;
  private String dateTime;

	/**
	 * Integer here but int in BusinessQueue. Passing a null value from here to
	 * BusinessQueue.setQueueId would throw NullPointerException on unboxing.
	 */
	private Integer queueId;
	private String queueName;
	/**
	 * Bound to the JSON key "image", distinct from queueImage above.
	 */
	@Expose
	@SerializedName("image")
	private String image;

	public String getVerticalType()
	{
		return verticalType;
	}

	public void setVerticalType(String verticalType)
	{
		this.verticalType = verticalType;
	}


	/**
	 * enableAdvanceBooking is an int (defaults to 0), but enableAdvanceBookingForToday is an
	 * Integer (defaults to null). A check on the second therefore needs a null test before any
	 * comparison to a number.
	 */
	private int enableAdvanceBooking;
	private Integer enableAdvanceBookingForToday;
	/**
	 * Annotated and read from the key "location", a different key from address and cityName.
	 */
	@Expose
	@SerializedName("location")
	private String location;
	/**
	 * Like the two fields above, these carry no annotations; of the fields from here down, only
	 * location, fenritecCertified and isFavorite do.
	 */
	private int enablePayments;
	/**
	 * Boxed, so a forcePayment never set is null; compare it with equals or null-check it before
	 * unboxing.
	 */
	private Integer forcePayment;
	/**
	 * An int under the key "fenritecCertified"; a response without the key reads 0.
	 */
	@Expose
	@SerializedName("fenritecCertified")
	private int fenritecCertified;
	/**
	 * Boxed like forcePayment, so a missing value is null rather than 0.
	 */
	private Integer bookingCharge;
	/**
	 * Unannotated nested queue. It stays null until setBusinessQueue is called, or until Gson
	 * fills it from a "businessQueue" key when field-name mapping is in effect.
	 */
	private BusinessQueue businessQueue;
	/**
	 * An int flag under the key "isFavorite"; BusinessQueue has its own isFavorite, and the two
	 * are never synced here.
	 */
	@Expose
	@SerializedName("isFavorite")
	private int isFavorite;

	/**
	 * @return The businessId
	 */
	public Integer getBusinessId()
	{
		return businessId;
	}

	/**
	 * @param businessId The businessId
	 */
	public void setBusinessId(Integer businessId)
	{
		this.businessId = businessId;
	}

	/**
	 * @return The businessCategoryId
	 */
	public Integer getBusinessCategoryId()
	{
		return businessCategoryId;
	}

	/**
	 * @param businessCategoryId The businessCategoryId
	 */
	public void setBusinessCategoryId(Integer businessCategoryId)
	{
		this.businessCategoryId = businessCategoryId;
	}

	/**
	 * @return The businessName
	 */
	public String getBusinessName()
	{
		return businessName;
	}

	/**
	 * @param businessName The businessName
	 */
	public void setBusinessName(String businessName)
	{
		this.businessName = businessName;
	}


	/**
	 * @return The businessLatitude
	 */
	public String getBusinessLatitude()
	{
		return businessLatitude;
	}

	/**
	 * @param businessLatitude The businessLatitude
	 */
	public void setBusinessLatitude(String businessLatitude)
	{
		this.businessLatitude = businessLatitude;
	}

	/**
	 * @return The businessLongitude
	 */
	public String getBusinessLongitude()
	{
		return businessLongitude;
	}

	/**
	 * @param businessLongitude The businessLongitude
	 */
	public void setBusinessLongitude(String businessLongitude)
	{
		this.businessLongitude = businessLongitude;
	}

	/**
	 * @return The businessLogoUrl
	 */
	public String getBusinessLogoUrl()
	{
		return businessLogoUrl;
	}

	/**
	 * @param businessLogoUrl The businessLogoUrl
	 */
	public void setBusinessLogoUrl(String businessLogoUrl)
	{
		this.businessLogoUrl = businessLogoUrl;
	}

	/**
	 * @return The mobile
	 */
	public String getMobile()
	{
		return mobile;
	}

	/**
	 * @param mobile The mobile
	 */
	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	/**
	 * @return The countryCode
	 */
	public String getCountryCode()
	{
		return countryCode;
	}

	/**
	 * @param countryCode The countryCode
	 */
	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	/**
	 * @return The contactId
	 */
	public String getContactId()
	{
		return contactId;
	}

	/**
	 * @param contactId The contactId
	 */
	public void setContactId(String contactId)
	{
		this.contactId = contactId;
	}

	/**
	 * @return The address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @param address The address
	 */
	public void setAddress(String address)
	{
		this.address = address;
	}


	/**
	 * @return The cityName
	 */
	public String getCityName()
	{
		return cityName;
	}

	/**
	 * @param cityName The cityName
	 */
	public void setCityName(String cityName)
	{
		this.cityName = cityName;
	}

	/**
	 * @return The cityId
	 */
	public Integer getCityId()
	{
		return cityId;
	}

	/**
	 * @param cityId The cityId
	 */
	public void setCityId(Integer cityId)
	{
		this.cityId = cityId;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public Integer getOpenQueues()
	{
		return openQueues;
	}

	public void setOpenQueues(Integer openQueues)
	{
		this.openQueues = openQueues;
	}

	public Integer getAvgWaitTime()
	{
		return avgWaitTime;
	}

	public void setAvgWaitTime(Integer avgWaitTime)
	{
		this.avgWaitTime = avgWaitTime;
	}

	public int getTotalPeopleWaiting()
	{
		return totalPeopleWaiting;
	}

	public void setTotalPeopleWaiting(int totalPeopleWaiting)
	{
		this.totalPeopleWaiting = totalPeopleWaiting;
	}


	/**
	 * Returns the Integer as stored, possibly null; it is not taken from businessQueue.
	 */
	public Integer getQueueId()
	{
		return queueId;
	}

	public void setQueueId(Integer queueId)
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

	public String getQueueImage()
	{
		return queueImage;
	}

	public void setQueueImage(String queueImage)
	{
		this.queueImage = queueImage;
	}

  public String getDateTime()
  {
    return dateTime;
  }

  public void setDateTime(String dateTime)
  {
    this.dateTime = dateTime;
  }

  public int getTokenId()
  {
    return tokenId;
  }

  public void setTokenId(int tokenId)
  {
    this.tokenId = tokenId;
  }

  public int getTokenNumber()
  {
    return tokenNumber;
  }

  public void setTokenNumber(int tokenNumber)
  {
    this.tokenNumber = tokenNumber;
  }

  public String getStatusType()
  {
    return statusType;
  }

  public void setStatusType(String statusType)
  {
    this.statusType = statusType;
  }

  public int getEnableAdvanceBooking()
	{
		return enableAdvanceBooking;
	}

	public void setEnableAdvanceBooking(int enableAdvanceBooking)
	{
		this.enableAdvanceBooking = enableAdvanceBooking;
	}

	public Integer getEnableAdvanceBookingForToday()
	{
		return enableAdvanceBookingForToday;
	}

	public void setEnableAdvanceBookingForToday(Integer enableAdvanceBookingForToday)
	{
		this.enableAdvanceBookingForToday = enableAdvanceBookingForToday;
	}

	public String getLiveSlot()
	{
		return liveSlot;
	}

	public void setLiveSlot(String liveSlot)
	{
		this.liveSlot = liveSlot;
	}

	/**
	 * enablePayments is an int, so a response without it reads 0 (no online payments).
	 */
	public int getEnablePayments()
	{
		return enablePayments;
	}

	public void setEnablePayments(int enablePayments)
	{
		this.enablePayments = enablePayments;
	}

	public Integer getForcePayment()
	{
		return forcePayment;
	}

	public void setForcePayment(Integer forcePayment)
	{
		this.forcePayment = forcePayment;
	}

	/**
	 * Returns the attached queue, or null when none has been set.
	 */
	public BusinessQueue getBusinessQueue()
	{
		return businessQueue;
	}

	public void setBusinessQueue(BusinessQueue businessQueue)
	{
		this.businessQueue = businessQueue;
	}

	public int getFenritecCertified()
	{
		return fenritecCertified;
	}

	public void setFenritecCertified(int fenritecCertified)
	{
		this.fenritecCertified = fenritecCertified;
	}

	public Integer getBookingCharge()
	{
		return bookingCharge;
	}

	public void setBookingCharge(Integer bookingCharge)
	{
		this.bookingCharge = bookingCharge;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public int getIsFavorite()
	{
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}
}
