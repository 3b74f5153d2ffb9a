/*
 * Holds three distinct int codes that callers compare by value; the class has no other members.
 */
package it.cloud.dami.custom.citypicker.model;

/**
 * 定位状态
 * 正在定位、定位成功、定位失败
 */
public class LocateState {

    public static final int LOCATING = 111;
    public static final int SUCCESS  = 888;
    public static final int FAILED   = 666;
}
