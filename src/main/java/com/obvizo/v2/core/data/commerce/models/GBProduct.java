/*
 * A product with a title and the ids of its collections.
 */
package com.obvizo.v2.core.data.commerce.models;

import java.util.ArrayList;
import java.util.List;

public class GBProduct extends AbsCommerceBaseModel {
    public String       title;
    public List<String> collectionIds = new ArrayList<>();

    public String getCollectionIdFromIndex(int index) {
        // Throws for an index outside the list, which starts empty.
        return collectionIds.get(index);
    }
}
