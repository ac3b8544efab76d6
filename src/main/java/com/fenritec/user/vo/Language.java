/*
 * Maps one JSON object onto four fields through Gson annotations whose keys equal the field names.
 * All fields are boxed, so a key that is absent leaves its field null.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language {

    @Expose
    @SerializedName("cityId")
    private Integer cityId;
    @Expose
    @SerializedName("languageId")
    private Integer languageId;
    /**
     * Kept as a number rather than a boolean, so callers compare it themselves. Unboxing a null
     * here into an int throws NullPointerException.
     */
    @Expose
    @SerializedName("isDefault")
    private Integer isDefault;
    /**
     * Stored exactly as received; nothing here trims or checks it.
     */
    @Expose
    @SerializedName("languageName")
    private String languageName;

    /**
     * 
     * @return
     *     The cityId
     */
    public Integer getCityId() {
        return cityId;
    }

    /**
     * 
     * @param cityId
     *     The cityId
     */
    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }

    /**
     * 
     * @return
     *     The languageId
     */
    public Integer getLanguageId() {
        return languageId;
    }

    /**
     * 
     * @param languageId
     *     The languageId
     */
    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    /**
     * 
     * @return
     *     The isDefault
     */
    public Integer getIsDefault() {
        return isDefault;
    }

    /**
     * 
     * @param isDefault
     *     The isDefault
     */
    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * 
     * @return
     *     The languageName
     */
    public String getLanguageName() {
        return languageName;
    }

    /**
     * 
     * @param languageName
     *     The languageName
     */
    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

}
