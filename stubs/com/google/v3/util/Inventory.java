// Stand-in for the in-app billing helper's Inventory (com.google.v3.util): the purchases a
// query found.
package com.google.v3.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    Inventory(List<Purchase> owned) {
        for (Purchase p : owned) {
            purchases.put(p.getSku(), p);
        }
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
