/*
 * Turns a media type and numeric id into a catalogue page URL, returning null for non-positive ids
 * or any type other than "movie" or "tv".
 */
package com.soltelor.streamiq.tv;

/**
 * Builds public catalogue page links for movies and shows.
 */
public final class CatalogueLinks {
    private CatalogueLinks() {}

    public static String tmdb(String type, long id) {
        if (id <= 0 || (!"movie".equals(type) && !"tv".equals(type))) return null;
        return "https://www.themoviedb.org/" + type + "/" + id;
    }

    public static String trakt(String type, long id, boolean enabled) {
        if (!enabled || id <= 0 || (!"movie".equals(type) && !"tv".equals(type))) return null;
        // The site uses plural path segments, so ("tv", 42) gives /shows/42.
        return "https://trakt.tv/" + ("movie".equals(type) ? "movies" : "shows") + "/" + id;
    }
}
