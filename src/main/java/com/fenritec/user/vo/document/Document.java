package com.fenritec.user.vo.document;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Document {

    @Expose
    @SerializedName("documentId")
    private int documentId;
    @Expose
    @SerializedName("tokenId")
    private int tokenId;
    @Expose
    @SerializedName("tokenNumber")
    private int tokenNumber;
    @Expose
    @SerializedName("queueName")
    private String queueName;
    @Expose
    @SerializedName("documentUrl")
    private String documentUrl;
    @Expose
    @SerializedName("createdOn")
    private long createdOn;

    public int getDocumentId() {
        return documentId;
    }

    public int getTokenId() {
        return tokenId;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public long getCreatedOn() {
        return createdOn;
    }
}
