/*
 * The id field starts as null until a model sets it.
 */
package com.obvizo.v2.core.data.commerce.models;

public abstract class AbsCommerceBaseModel {
    public String id;
}
