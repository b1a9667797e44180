package com.priralin.dailyconfesson.util;

public class Constants {

    /**
     * The web API's root, from the "dailyconfession.host" setting (a system property), so runs
     * and tests can point the app at a server on this machine.
     */
    public static final String HOST_URL = System.getProperty("dailyconfession.host", "http://127.0.0.1:8080/");

    public static final String API_BLESSING_PICTURE = "api/blessingPicture";
    public static final String API_GET_ALL_PICS = "api/getAllPics";
    public static final String API_REGISTRATION = "api/registration";
    public static final String API_AUTHORIZATION = "api/authorization";
    public static final String API_GET_AVATAR = "api/getAvatar";
    public static final String API_ADD_LIKE = "api/addLike";
    public static final String API_GET_LIKE = "api/getLike";
    public static final String API_UNLIKE = "api/unlike";
    public static final String API_ADD_COMMENT = "api/addComment";
    public static final String API_GET_COMMENTS_FOR_PIC = "api/getCommentsForPic";
    public static final String API_GET_LIKED_PICS = "api/getLikedPics";
    public static final String API_GET_LIKED_BY_USER_PICS = "api/getLikedByUserPics";

    public static final String PICS_URL = HOST_URL + "pics/";
    public static final String AVATARS_URL = HOST_URL + "avatars/";

    /**
     * Comments containing any of these (lowercase) words are dropped.
     */
    public static final String[] bannedWords = {"damn", "hell", "idiot", "stupid"};

    public static boolean adsInterstitial = false;
}
