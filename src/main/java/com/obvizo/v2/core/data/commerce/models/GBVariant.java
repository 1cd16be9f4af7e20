/*
 * One variant of a product, with a price and an options text.
 */
package com.obvizo.v2.core.data.commerce.models;

public class GBVariant {
    public GBProduct product;
    public String    optionsTextStats;
    public double    price;
}
