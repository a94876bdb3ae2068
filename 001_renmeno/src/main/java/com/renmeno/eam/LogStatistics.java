package com.renmeno.eam;

import java.io.Serializable;

/**
 * 접근 로그 통계 정보 객체
 */
public class LogStatistics implements Serializable {
    /** 대상 서비스 명 */
    public String id;
    /** 대상 접근 자원 */
    public String resource;
    /** 발생 년도 */
    public int year;
    /** 발생 월 */
    public int month;
    /** 발생 일 */
    public int day;
    /** 해당 년월일의 발생 시간 */
    public int hour;
    /** 해당 접근 자원에 대한 접근 수 */
    public int accessCount;
}
