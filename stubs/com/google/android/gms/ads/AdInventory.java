// Stand-in for the Google Mobile Ads SDK (the ad service cannot be had here): the ads it serves
// come from an inventory file, ad-inventory.properties shipped in stubs/, or the file that the
// system property ads.inventory names. One line an ad unit:
// <unit id>=<headline>|<body>|<call to action>|<ad source name>|<currency>|<value in micros>|<precision>
// An empty field is a missing asset (an empty ad source name: no loaded adapter info).
package com.google.android.gms.ads;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

final class AdInventory {
    private AdInventory() {
    }

    /** The entry's fields for the unit id, or null when the inventory has no such unit (no fill). */
    static String[] find(String adUnitId) {
        Properties inventory = new Properties();
        String file = System.getProperty("ads.inventory");
        try (InputStream in = file != null ? new FileInputStream(file)
                : AdInventory.class.getClassLoader().getResourceAsStream("ad-inventory.properties")) {
            if (in != null) {
                inventory.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
        String entry = inventory.getProperty(adUnitId);
        if (entry == null) {
            return null;
        }
        String[] fields = entry.split("\\|", -1);
        return fields.length == 7 ? fields : null;
    }
}
