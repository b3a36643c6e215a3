package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * The logged-in user, as the server's request 2 returns it.
 */
public class UserEntity implements Serializable {

    public long user_id;

    public String real_name;
}
