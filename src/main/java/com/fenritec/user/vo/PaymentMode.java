/*
 * Maps one JSON entry onto seven annotated fields through Gson, keyed by names equal to the field
 * names, and adds a selected flag kept only in memory. Each getter and setter touches one field
 * and nothing else.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentMode {


    /**
     * gatewayName and paymentModeCode are free strings here; the class does not check them against
     * any set of known values.
     */
    @Expose
    @SerializedName("gatewayName")
    private String gatewayName;
    /**
     * paymentModeId and countryId are boxed, so an absent key gives null. Comparing two of these
     * ids with == compares references, not values, outside Java's small Integer cache: two
     * separately boxed 1000 values are not ==, so use equals.
     */
    @Expose
    @SerializedName("paymentModeId")
    private Integer paymentModeId;
    @Expose
    @SerializedName("paymentModeName")
    private String paymentModeName;
    @Expose
    @SerializedName("paymentModeStatus")
    private String paymentModeStatus;
    @Expose
    @SerializedName("countryId")
    private Integer countryId;
    @Expose
    @SerializedName("paymentModeIcon")
    private String paymentModeIcon;
    @Expose
    @SerializedName("paymentModeCode")
    private String paymentModeCode;


    private boolean selected;




    /**
     *
     * @return
     * The gatewayName
     */
    public String getGatewayName() {
        return gatewayName;
    }

    /**
     *
     * @param gatewayName
     * The gatewayName
     */
    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    /**
     *
     * @return
     * The paymentModeId
     */
    public Integer getPaymentModeId() {
        return paymentModeId;
    }

    /**
     *
     * @param paymentModeId
     * The paymentModeId
     */
    public void setPaymentModeId(Integer paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    /**
     *
     * @return
     * The paymentModeName
     */
    public String getPaymentModeName() {
        return paymentModeName;
    }

    /**
     *
     * @param paymentModeName
     * The paymentModeName
     */
    public void setPaymentModeName(String paymentModeName) {
        this.paymentModeName = paymentModeName;
    }

    /**
     *
     * @return
     * The paymentModeStatus
     */
    public String getPaymentModeStatus() {
        return paymentModeStatus;
    }

    /**
     *
     * @param paymentModeStatus
     * The paymentModeStatus
     */
    public void setPaymentModeStatus(String paymentModeStatus) {
        this.paymentModeStatus = paymentModeStatus;
    }

    /**
     *
     * @return
     * The countryId
     */
    public Integer getCountryId() {
        return countryId;
    }

    /**
     *
     * @param countryId
     * The countryId
     */
    public void setCountryId(Integer countryId) {
        this.countryId = countryId;
    }

    /**
     *
     * @return
     * The paymentModeIcon
     */
    public String getPaymentModeIcon() {
        return paymentModeIcon;
    }

    /**
     *
     * @param paymentModeIcon
     * The paymentModeIcon
     */
    public void setPaymentModeIcon(String paymentModeIcon) {
        this.paymentModeIcon = paymentModeIcon;
    }

    /**
     *
     * @return
     * The paymentModeCode
     */
    public String getPaymentModeCode() {
        return paymentModeCode;
    }

    /**
     *
     * @param paymentModeCode
     * The paymentModeCode
     */
    public void setPaymentModeCode(String paymentModeCode) {
        this.paymentModeCode = paymentModeCode;
    }


    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes only this instance; nothing here clears selected on other PaymentMode objects, so
     * keeping a single selection across a list is up to the caller.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
