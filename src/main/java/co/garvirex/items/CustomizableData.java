/*
 * Holds a division's name, its id and a list of subcategory strings.
 */
package co.garvirex.items;

import java.util.ArrayList;

public class CustomizableData {
    String divname;
    String divid;
    ArrayList<String> subCategories;
}
