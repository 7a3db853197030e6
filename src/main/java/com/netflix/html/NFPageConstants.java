/*
 * Holds page path names as constants; most come in pairs where the BASE form is the bare name and
 * the other adds a leading slash, e.g. GENRE_PAGE_BASE "Genre" and GENRE_PAGE "/Genre".
 */
package com.netflix.html;

/**
 * Constants for Reference Page naming, names, etc.
 */
public interface NFPageConstants {
	String DEFAULT = "/Default";

	String MOVIE_PAGE_BASE = "Movie";
	String MOVIE_PAGE = "/Movie";

	/**
	 * The base form keeps its inner slash; only the leading slash differs from TV_MOVIE_DISPLAY.
	 */
	String TV_MOVIE_DISPLAY_BASE = "TV/Movie";
	String TV_MOVIE_DISPLAY = "/TV/Movie";

	String WN_MOVIE_DISPLAY_BASE = "WiMovie";
	String WN_MOVIE_DISPLAY = "/WiMovie";

	String MOVIE_DISPLAY = "/MovieDisplay";
	String MOBILE_MOVIE_DISPLAY = "/Mobile/MovieDisplay";

	String ACTOR_PAGE_BASE = "RoleDisplay";
	String ACTOR_PAGE = "/RoleDisplay";

	String GENRE_PAGE_BASE = "Genre";
	String GENRE_PAGE = "/Genre";

	String SUB_GENRE_PAGE_BASE = "SubGenre";
	String SUB_GENRE_PAGE = "/SubGenre";

	String BROWSE_SELECTION_PAGE_BASE = "BrowseSelection";
	String BROWSE_SELECTION_PAGE = "/BrowseSelection";

	String BROWSE_GENRE_PAGE_BASE = "BrowseGenres";
	String BROWSE_GENRE_PAGE = "/BrowseGenres";

	String GENRE_LIST_BASE = "GenreList";
	String GENRE_LIST = "/GenreList";

	String SUB_GENRE_LIST_BASE = "SubGenreList";
	String SUB_GENRE_LIST = "/SubGenreList";

	/**
	 * Has no slashed partner.
	 */
	String COMMUNITY_API_PATH = "CommunityAPI";
}
