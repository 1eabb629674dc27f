/*
 * Holds one product's id, name, price, colour, size, weight, rating, description and tags in
 * public fields. Its image and thumbnail URLs are private and reachable only through getters. The
 * long constructor fills the fields; the empty one leaves them all null.
 */
package app.belvira.leather.model;

import java.util.ArrayList;

public class OrderDetails {

    public String id;
    public String name;
    public String price;
    public String color;
    public String size;
    public String weight;
    public String rating;
    public String description;
    public ArrayList<String> tags;
    private String imageUrl;
    private String thumbnailUrl;

    public OrderDetails() {
        // Empty constructor
    }

    /**
     * Takes description before name, unlike the field order. The tags list is stored as given, not
     * copied, so later changes to the caller's list show through getTags.
     */
    public OrderDetails(String id, String description, String name, String price, String color, String status,
                        String type, String size, String weight, String rating, String reviewCount, String shortDescription, String featured,
                        String catalogVisibility, ArrayList<String> tags, String imageUrl, String thumbnailUrl) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.color = color;
        this.size = size;
        this.weight = weight;
        this.rating = rating;
        this.tags = tags;
        this.description = description;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getColor() {
        return color;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public String getWeight() {
        return weight;
    }

    public String getRating() {
        return rating;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getSize() {
        return size;
    }

    public String getPrice() {
        return price;
    }

}
