package com.pelbelor.fep.aphone.entity;

/**
 * The server's answer to an uploaded picture (a photo picker's upload; none is made here).
 */
public class UploadAvatarEntity {
}
