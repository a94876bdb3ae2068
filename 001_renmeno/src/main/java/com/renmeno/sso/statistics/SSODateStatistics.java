/*
 * Holds success and failure counters for one service agent within a time bucket given by year,
 * month, day and hour, where unused finer fields stay zero. Equality, hashing and ordering use
 * only the bucket fields and the agent, never the counters, so one instance can act as a map or
 * set key while its counts keep growing. The hash is cached in a volatile field, and each setter
 * of an identity field clears it so that it is recomputed.
 */
package com.renmeno.sso.statistics;

public class SSODateStatistics implements Comparable{
    
    private int year; 
    private int month;
    private int day;
    private int hour;
    private String serviceAgent;
    private int successCount;
    private int failCount;
    
    /**
     * Zero means the hash has not been computed yet; a computed result of zero is simply
     * recomputed on every call.
     */
    private volatile int hashCode =0;
    
    public SSODateStatistics(){
        year = month =day = hour = 0;
        successCount = failCount = 0;
    }
    
    public SSODateStatistics(String serviceAgent){
        this.serviceAgent = serviceAgent;
        year = month =day = hour = 0;        
    }
    
    /**
     * Day and hour stay zero, so this instance covers a whole month.
     */
    public SSODateStatistics(String serviceAgent, int year, int month ){
        this.serviceAgent = serviceAgent;
        this.year = year;
        this.month = month;
        this.day = hour = 0;
    }
    
    public SSODateStatistics(String serviceAgent, int year, int month, int day ){
        this.serviceAgent = serviceAgent;
        this.year = year;
        this.month = month;
        this.day = day;
        hour = 0;
    }
    
    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
        hashCode = 0;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
        hashCode = 0;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
        hashCode = 0;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
        hashCode = 0;
    }

    public String getServiceAgent() {
        return serviceAgent;
    }

    public void setServiceAgent(String serviceAgent) {
        this.serviceAgent = serviceAgent;
        hashCode = 0;
    }
    
    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Counters are not part of identity, so changing them leaves the cached hash alone.
     */
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
    
    public void increaseSuccessCount() {
        successCount++;
    }
    
    /**
     * Adds a batch of results at once, for example when merging another instance's count into this
     * one.
     */
    public void increaseSuccessCount(int count){
        successCount+=count;
    }
    
    public void increaseFailCount() {
        failCount++;
    }
    
    public void increaseFailCount(int count) {
        failCount+=count;
    }
    
    public String toString(){
        StringBuffer sb = new StringBuffer();
        // Prints the bucket as year/month/day/hour, so a month-level bucket ends in "/0/0".
        sb.append(year).append("/").append(month).append("/").append(day).append("/").append(hour).append(" ");
        sb.append("Service Agent [").append(serviceAgent).append("] ");
        sb.append(" success count : ").append(successCount).append(" fail count : ").append(failCount);
        return sb.toString();        
    }
    
    public boolean equals( Object obj ) {
        // A null or any other type compares unequal.
        if ( !(obj instanceof SSODateStatistics))
            return false;
        SSODateStatistics statistics  = (SSODateStatistics)obj;
        // Success and fail counts are deliberately left out, so two buckets with different tallies
        // are still equal.
        return ( statistics.serviceAgent.equals(serviceAgent) 
                && statistics.year == year
                && statistics.month == month
                && statistics.day == day
                && statistics.hour == hour);
    }

    public int hashCode() {
        
        // computed once and cached until an identity field changes
        if ( 0 == hashCode){
            // Worked example: year 1, month 2, day 3 and hour 4 give 630, then 23312, then 862547,
            // then 31914243, before the agent's hash is mixed in with int wraparound.
            int result = 17;
            result = 37*result + year;
            result = 37*result + month;
            result = 37*result + day;
            result = 37*result + hour;
            result = 37*result + serviceAgent.hashCode();
            hashCode = result;
        }
        return hashCode;
    }
    
    public int compareTo( Object o ){
        
        // Any argument that is not an instance orders this object first.
        int result = -1;
        
        if (!( o instanceof SSODateStatistics))
            return result;
        
        
        SSODateStatistics object = (SSODateStatistics)o;
        // Orders chronologically from year down to hour, then by agent name in String natural
        // order.
        result = year - object.year;        
        if ( result == 0 ) {
            result = month - object.month;
            if ( result == 0 ) {
                result = day - object.day;
                if ( result == 0 ) {
                    result = hour - object.hour;
                    if ( result == 0 )
                        result = serviceAgent.compareTo(object.getServiceAgent());
                }               
            }
        }
        
        return result;
    }
    
 
}
