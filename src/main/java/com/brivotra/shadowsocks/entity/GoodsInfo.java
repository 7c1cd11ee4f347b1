/*
 * Describes one product from the server's list, with getters for the server's fields and setters
 * only for the fields that the device fills in after looking up the store listing.
 * google_product_id is the key that joins a server product to its store entry. Prices come on two
 * scales: present_price and regular_price in cents, gp_price in currency units.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * A membership product. Prices from the server are in cents; local_price, exchange_price,
 * exchange_src, gp_price and price_currency_code are filled in on the device from the store's
 * SKU details, and select marks the product chosen on screen.
 */
public class GoodsInfo implements Serializable {
    public int id;
    public String name;
    /**
     * "subscription" or "boost_service".
     */
    private String type;
    public String google_product_id;
    /**
     * The current price in cents, e.g. 499 for a product sold at 4.99.
     */
    public int present_price;
    /**
     * The same cents scale as present_price.
     */
    private int regular_price;
    private int service_days;
    private String description;
    /**
     * The product of the other type that this one is compared with.
     */
    private int related_good_id;
    /**
     * Null until the device sets it from the store listing, so a read before that lookup gets
     * null.
     */
    private String local_price;
    private String exchange_price;
    private String exchange_src;
    /**
     * The store price in currency units, e.g. 4.99.
     */
    private double gp_price;
    private String price_currency_code;
    /**
     * Defaults to false, so no product counts as chosen until setSelect marks one.
     */
    private boolean select;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getGoogle_product_id() {
        return google_product_id;
    }

    public int getPresent_price() {
        return present_price;
    }

    public int getRegular_price() {
        return regular_price;
    }

    public int getService_days() {
        return service_days;
    }

    public String getDescription() {
        return description;
    }

    public int getRelated_good_id() {
        return related_good_id;
    }

    public String getLocal_price() {
        return local_price;
    }

    public void setLocal_price(String local_price) {
        this.local_price = local_price;
    }

    public String getExchange_price() {
        return exchange_price;
    }

    public void setExchange_price(String exchange_price) {
        this.exchange_price = exchange_price;
    }

    public String getExchange_src() {
        return exchange_src;
    }

    public void setExchange_src(String exchange_src) {
        this.exchange_src = exchange_src;
    }

    public double getGp_price() {
        return gp_price;
    }

    public void setGp_price(double gp_price) {
        this.gp_price = gp_price;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
