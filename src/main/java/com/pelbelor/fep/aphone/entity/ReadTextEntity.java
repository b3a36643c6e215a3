package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A text of a homework to read aloud, and whether it is finished.
 */
public class ReadTextEntity implements Serializable {

    public int id;

    public int if_finished;
}
