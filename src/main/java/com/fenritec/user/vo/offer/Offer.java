package com.fenritec.user.vo.offer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Offer {

    @Expose
    @SerializedName("offerName")
    private String offerName;
    @Expose
    @SerializedName("offerDescription")
    private String offerDescription;
    @Expose
    @SerializedName("imageLink")
    private String imageLink;
    @Expose
    @SerializedName("parameter")
    private String parameter;
    @Expose
    @SerializedName("value")
    private String value;
    @Expose
    @SerializedName("infoUrl")
    private String infoUrl;

    public String getOfferName() {
        return offerName;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getParameter() {
        return parameter;
    }

    public String getValue() {
        return value;
    }

    public String getInfoUrl() {
        return infoUrl;
    }
}
