package com.fenritec.user.vo.freemium;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FreemiumPlansResponse {

    @Expose
    @SerializedName("tiers")
    private List<FreemiumTier> tiers;

    public List<FreemiumTier> getTiers() {
        return tiers;
    }
}
