package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class City {

    @Expose
    @SerializedName("cityId")
    private int cityId;
    @Expose
    @SerializedName("cityName")
    private String cityName;
    @Expose
    @SerializedName("categories")
    private List<Category> categories;

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
