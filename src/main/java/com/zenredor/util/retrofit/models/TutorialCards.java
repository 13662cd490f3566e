/*
 * Serializable Gson model of one tutorial card: its id, order, picture URL, creation value and
 * list of translations. Every number is a boxed Integer, so a missing key stays null instead of 0,
 * and unboxing such a value throws.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TutorialCards implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;
    /**
     * Because this is an Integer, a card without card_order holds null, so any ordering by it has
     * to handle null values.
     */
    @Expose
    @SerializedName("card_order")
    private Integer cardOrder;
    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;
    @Expose
    @SerializedName("date_created")
    private Integer dateCreated;
    /**
     * Starts as null and stays null when the key is missing, so callers of getTranslations must
     * check for null before looping.
     */
    @Expose
    @SerializedName("translations")
    private List<TutorialTranslation> translations = null;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The cardOrder
     */
    public Integer getCardOrder() {
        return cardOrder;
    }

    /**
     * 
     * @param cardOrder
     *     The card_order
     */
    public void setCardOrder(Integer cardOrder) {
        this.cardOrder = cardOrder;
    }

    /**
     * 
     * @return
     *     The pictureUrl
     */
    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * 
     * @param pictureUrl
     *     The picture_url
     */
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    /**
     * 
     * @return
     *     The dateCreated
     */
    public Integer getDateCreated() {
        return dateCreated;
    }

    /**
     * 
     * @param dateCreated
     *     The date_created
     */
    public void setDateCreated(Integer dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * 
     * @return
     *     The translations
     */
    public List<TutorialTranslation> getTranslations() {
        // Returns the stored list itself, so changes made by the caller show up in this card.
        return translations;
    }

    /**
     * 
     * @param translations
     *     The translations
     */
    public void setTranslations(List<TutorialTranslation> translations) {
        this.translations = translations;
    }

}
