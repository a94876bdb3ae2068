/*
 * Parses a query-style string such as "a=1&b=x=y" into a map by splitting on '&' and then at each
 * segment's first '='.
 */
package com.renmeno.sso.configuration;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ConfigurationUtil {
    public static HashMap convertConfigurationToHashMap(String config){
        // A null input is rejected, while an empty string gives an empty map.
        if(null==config) throw new IllegalArgumentException();
        
        HashMap<String,String> configMap=new HashMap();
        StringTokenizer token=new StringTokenizer(config,"&");
        while(token.hasMoreTokens()){
            String tokenMessage=token.nextToken();
            // Because the split is at the first '=', "b=x=y" maps "b" to "x=y". A duplicate key
            // keeps its last value, and "k=" stores an empty value.
            int index=tokenMessage.indexOf("=");
            if(index<0) continue;//ignore;
            String key=tokenMessage.substring(0,index);
            String value=tokenMessage.substring(index+1);
            configMap.put(key,value);
        }
        return configMap;
    }
}
