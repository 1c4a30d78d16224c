/*
 * Holds one recommended product as parsed by Picky.requestRecom. The number and name are set at
 * construction; every other field is set only when the server sent a non-null value, so unset
 * fields read as null.
 */
package com.rentanix.rat;

public class PickyProduct {
    
    /**
     * Sent as the item parameter when clickProduct reports a click on this product.
     */
    private String productNo;
    private String productName;
    private String categoryName1;
    private String categoryName2;
    private String categoryName3;
    private String shopId;
    /**
     * Prices are kept as the strings the server sent, with no numeric parsing, so formatting and
     * arithmetic are up to the caller.
     */
    private String price;
    private String regularPrice;
    /**
     * Filled from the server's discount key rather than a key named after this field.
     */
    private String discountPrice;
    /**
     * Stores whatever thumb text the server sent; nothing here checks that it is a usable URL.
     */
    private String thumbUrl;
    private String date;
    
    public PickyProduct(String productNo, String productName) {
        this.productNo = productNo;
        this.productName = productName;
    }
    
    public String getProduct_no() {
        return productNo;
    }
    
    public String getProduct_name() {
        return productName;
    }
    
    public String getThumbUrl() {
        return thumbUrl;
    }
    
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    
    public String getCategory_name1() {
        return categoryName1;
    }
    
    public void setCategory_name1(String categoryName1) {
        this.categoryName1 = categoryName1;
    }
    
    public String getCategory_name2() {
        return categoryName2;
    }
    
    public void setCategory_name2(String categoryName2) {
        this.categoryName2 = categoryName2;
    }
    
    public String getCategory_name3() {
        return categoryName3;
    }
    
    public void setCategory_name3(String categoryName3) {
        this.categoryName3 = categoryName3;
    }
    
    public String getDate() {
        return date;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    public String getShop_id() {
        return shopId;
    }
    
    public void setShop_id(String shop_id) {
        this.shopId = shop_id;
    }
    
    public String getPrice() {
        return price;
    }
    
    public void setPrice(String price) {
        this.price = price;
    }
    
    public String getRegular_price() {
        return regularPrice;
    }
    
    public void setRegular_price(String regularPrice) {
        this.regularPrice = regularPrice;
    }
    
    public String getDiscount_price() {
        return discountPrice;
    }
    
    public void setDiscount_price(String discountPrice) {
        this.discountPrice = discountPrice;
    }
    
}
