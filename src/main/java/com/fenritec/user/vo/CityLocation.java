/*
 * Pairs a Gson-mapped city location with the SQL table used to store it. The column-name constants
 * for the five mapped fields match their JSON keys. CREATE_TABLE also adds cityName and
 * filterCount columns, which have no field in this class.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CityLocation
{

	/**
	 * Boxed and may be null, but the locationId column is NOT NULL, so inserting a location with
	 * no id fails.
	 */
	@Expose
	@SerializedName("locationId")
	private Integer locationId;
	@Expose
	@SerializedName("locationName")
	private String locationName;
	/**
	 * Boxed Double, null when the key is missing. The REAL columns have no NOT NULL, so a null
	 * coordinate is stored as NULL.
	 */
	@Expose
	@SerializedName("locationLat")
	private Double locationLat;
	@Expose
	@SerializedName("locationLong")
	private Double locationLong;
	@Expose
	@SerializedName("cityId")
	private Integer cityId;

	/**
	 * Shared by CREATE_TABLE and any query built from these constants, so renaming it changes
	 * every statement that uses it.
	 */
	public static final String TABLE_NAME = "CityLocation";

	public static final String COL_LOCATION_ID = "locationId";
	public static final String COL_LOCATION_NAME = "locationName";
	public static final String COL_LAT = "locationLat";
	public static final String COL_LONG = "locationLong";
	public static final String COL_CITY_ID = "cityId";
	/**
	 * These two column names have no matching field or JSON key in this class.
	 */
	public static final String COL_CITY_NAME = "cityName";
	public static final String COL_FILTERED_COUNT = "filterCount";

	/**
	 * IF NOT EXISTS lets the statement run again without error, but it leaves an existing table's
	 * columns unchanged. locationId has NOT NULL and no unique constraint, so the table does not
	 * reject duplicate ids. filterCount starts at 0 for any row inserted without it.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+COL_LOCATION_ID+" INTEGER NOT NULL, "
			+COL_LOCATION_NAME+" TEXT , "
			+COL_LAT+" REAL , "
			+COL_LONG+" REAL , "
			+COL_CITY_ID+" INTEGER , "
			+COL_CITY_NAME+" TEXT , "
			+COL_FILTERED_COUNT+" INTEGER DEFAULT 0)";

	/**
	 * @return The locationId
	 */
	public Integer getLocationId()
	{
		return locationId;
	}

	/**
	 * @param locationId The locationId
	 */
	public void setLocationId(Integer locationId)
	{
		this.locationId = locationId;
	}

	/**
	 * @return The locationName
	 */
	public String getLocationName()
	{
		return locationName;
	}

	/**
	 * @param locationName The locationName
	 */
	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	/**
	 * @return The locationLat
	 */
	public Double getLocationLat()
	{
		return locationLat;
	}

	/**
	 * @param locationLat The locationLat
	 */
	public void setLocationLat(Double locationLat)
	{
		this.locationLat = locationLat;
	}

	/**
	 * @return The locationLong
	 */
	public Double getLocationLong()
	{
		return locationLong;
	}

	/**
	 * @param locationLong The locationLong
	 */
	public void setLocationLong(Double locationLong)
	{
		this.locationLong = locationLong;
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

}
