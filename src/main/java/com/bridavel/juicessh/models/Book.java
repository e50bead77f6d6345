/*
 * Builds a Book from a JSON object: the nested "book" entry supplies title, description, icon and
 * author, and the affiliate URL sits beside it at the top level. fromJson is the only shown code
 * that fills the public fields, and the getters read them back.
 */
package com.bridavel.juicessh.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    public String title;
    public String description;
    public String icon;
    public String author;
    public String affiliateUrl;

    /**
     * Parse a book from a JSON object holding a "book" entry and an optional affiliate URL.
     * @param json Object created from json.
     */
    public static Book fromJson(JSONObject json) {
        // Any JSONException, such as a missing or non-object "book" entry, makes the whole parse
        // return null rather than a partly filled Book. A key that is merely absent leaves its
        // field null.
        try {
            Book book = new Book();

            // Parse "book" object
            JSONObject bookJson = json.getJSONObject("book");
            if (bookJson.has("title")) {
                book.title = bookJson.getString("title");
            }

            if (bookJson.has("asin")) {
                bookJson.getString("asin");
            }

            if (bookJson.has("description")) {
                book.description = bookJson.getString("description");
            }

            if (bookJson.has("icon")) {
                book.icon = bookJson.getString("icon");
            }

            if (bookJson.has("author")) {
                book.author = bookJson.getString("author");
            }

            if (bookJson.has("isbn")) {
                bookJson.getString("isbn");
            }

            // The affiliate URL is read from the outer object, not from "book".
            if (json.has("affiliateurl")) {
                book.affiliateUrl = json.getString("affiliateurl");
            }

            return book;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAuthor() {
        return this.author;
    }
    public String getDescription() {
        return this.description;
    }
    public String getIcon() {
        return this.icon;
    }
    public String getTitle() {
        return this.title;
    }
    public String getAffiliateUrl() {
        return this.affiliateUrl;
    }

}
