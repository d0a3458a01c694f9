/*
 * Shared string constants: the server endpoint that requests are posted to, the preferences file
 * name, and the keys for stored login and user fields.
 */
package com.telvezo.constant;

public interface App_constant {
    String url = "https://operations-portal.example/api_operation_v3";
    String url_old = "http://operations-portal.example/api_operation";
    String USERNAME = "username";
    String PASSWORD = "password";
    String MyPREFERENCES = "wizforward";
    String ROLE_ID = "role_id";
    String USER_ID = "user_id";
    String DISPLAY_NAME = "display_name";



}
