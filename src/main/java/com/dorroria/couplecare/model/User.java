package com.dorroria.couplecare.model;

/**
 * The profile that ProfileDialog sends: gender is "female" or "male".
 */
public class User {
    public String nickname;
    public String gender;
}
