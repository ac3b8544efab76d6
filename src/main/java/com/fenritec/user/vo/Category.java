/*
 * Holds one category decoded by Gson, including its list of CategoryTag entries. The first six
 * fields carry @Expose without @SerializedName, so Gson matches them by field name, unless the
 * Gson instance sets a field naming policy.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category
{
	@Expose
	private Integer categoryId;
	@Expose
	private String categoryName;
	@Expose
	private String categoryIconUrl;
	@Expose
	private Integer categoryStatus;
	@Expose
	private String verticalType;
	@Expose
	private Integer cityId;
	/**
	 * A list here, unlike the String tags in Business. A missing key leaves null rather than an
	 * empty list, so callers must null-check before iterating.
	 */
	@Expose
	@SerializedName("tags")
	private ArrayList<CategoryTag> tags;
	@Expose
	@SerializedName("categoryLabel")
	private String categoryLabel;
	/**
	 * Public and unannotated, read and written directly with no accessor; it stays 0 until set.
	 */
	public int imageResource;

	/**
	 * @return The categoryId
	 */
	public Integer getCategoryId()
	{
		return categoryId;
	}

	/**
	 * @param categoryId The categoryId
	 */
	public void setCategoryId(Integer categoryId)
	{
		this.categoryId = categoryId;
	}

	/**
	 * @return The categoryName
	 */
	public String getCategoryName()
	{
		return categoryName;
	}

	/**
	 * @param categoryName The categoryName
	 */
	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	/**
	 * @return The categoryIconUrl
	 */
	public String getCategoryIconUrl()
	{
		return categoryIconUrl;
	}

	/**
	 * @param categoryIconUrl The categoryIconUrl
	 */
	public void setCategoryIconUrl(String categoryIconUrl)
	{
		this.categoryIconUrl = categoryIconUrl;
	}

	/**
	 * @return The categoryStatus
	 */
	public Integer getCategoryStatus()
	{
		return categoryStatus;
	}

	/**
	 * @param categoryStatus The categoryStatus
	 */
	public void setCategoryStatus(Integer categoryStatus)
	{
		this.categoryStatus = categoryStatus;
	}

	/**
	 * @return The verticalType
	 */
	public String getVerticalType()
	{
		return verticalType;
	}

	/**
	 * @param verticalType The verticalType
	 */
	public void setVerticalType(String verticalType)
	{
		this.verticalType = verticalType;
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

	public ArrayList<CategoryTag> getTags()
	{
		return tags;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show
	 * through getTags.
	 */
	public void setTags(ArrayList<CategoryTag> tags)
	{
		this.tags = tags;
	}

	public String getCategoryLabel()
	{
		return categoryLabel;
	}

	public void setCategoryLabel(String categoryLabel)
	{
		this.categoryLabel = categoryLabel;
	}
}
