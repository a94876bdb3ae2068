/*
 * Builds RequestMap instances for three kinds of stored value (token, single-session data, logout
 * URL) under two storage modes, in-memory map or HTTP session. createMap validates the pair and
 * picks the implementation; the public methods then apply the clustering or non-clustering setup
 * that in-memory maps need. Creating an in-memory token map also replaces a single static
 * InvalidTokenChecker.
 */
package com.renmeno.sso.server;

import java.net.URL;
import java.security.InvalidParameterException;

public class RequestMapFactory {

    /**
     * Shared by all calls; keeping the last checker lets the next token-map creation destroy it
     * before starting its replacement.
     */
    private static InvalidTokenChecker managedTokenThread;

    private static RequestMap createMap( SessionContextManager sessionContextManager, int managedType, int valueType,
            int tokenValidTime, String cookieName )
        throws InvalidParameterException
    {
        RequestMap requestMap = null;
        // A type outside the listed constants throws InvalidParameterException, which is
        // unchecked.
        if ( managedType != SessionContextManager.MANAGED_MAPMEMORY
                && managedType != SessionContextManager.MANAGED_HTTPSESSION ) throw new InvalidParameterException();
        if ( valueType != SessionContextManager.TOKEN && valueType != SessionContextManager.SINGLESESSION
                && valueType != SessionContextManager.LOGOUT_URL ) throw new InvalidParameterException();

        // Single-session and logout-URL maps always come from SynchronizedRequestMapSelf, even
        // when managedType asks for HTTP session storage.
        if ( valueType == SessionContextManager.SINGLESESSION || valueType == SessionContextManager.LOGOUT_URL ) {
            requestMap = SynchronizedRequestMapSelf.getInstance( valueType, cookieName );
            return requestMap;
        }

        if ( managedType == SessionContextManager.MANAGED_MAPMEMORY ) {
            requestMap = SynchronizedRequestMapSelf.getInstance( valueType, cookieName );
            // Only TOKEN can reach this point, as the other value types returned above; the new
            // checker uses tokenValidTime.
            if ( valueType == SessionContextManager.TOKEN ) {
                if ( managedTokenThread != null ) managedTokenThread.destroy();
                managedTokenThread = new InvalidTokenChecker( sessionContextManager, tokenValidTime );
                managedTokenThread.start();
            }
        }
        else if ( managedType == SessionContextManager.MANAGED_HTTPSESSION ) {
            // valueType is always TOKEN here, so the attribute name resolves to "tmaxsso_tokn".
            String attributeName = getAttributeNamebyResourceType( valueType );
            requestMap = SynchronizedRequestMapbySession.getInstance( attributeName );
        }
        return requestMap;
    }

    public static RequestMap createSynchronizedRequestMap( SessionContextManager sessionContextManager,
            SessionIndexManager sessionIndexManager, int managedType, int valueType, int tokenValidTime,
            String cookieName )
    {
        RequestMap requestMap = null;
        requestMap = createMap( sessionContextManager, managedType, valueType, tokenValidTime, cookieName );

        // The cast holds because createMap returns a SynchronizedRequestMapSelf for in-memory
        // storage.
        if ( managedType == SessionContextManager.MANAGED_MAPMEMORY ) {
            // Clustering 설정이 없으면 init을 이용해서 초기화 해줍니다.
            if ( valueType == SessionContextManager.TOKEN ) {
                ( (SynchronizedRequestMapSelf) requestMap ).initNonClustering( sessionIndexManager );
            }
        }
        return requestMap;
    }

    public static RequestMap createSynchronizedRequestMapbySession( SessionContextManager sessionContextManager,
            int managedType, int valueType )
    {
        RequestMap requestMap = null;
        // Passes tokenValidTime -1 and a null cookie name; with in-memory TOKEN storage the -1
        // reaches the new InvalidTokenChecker.
        requestMap = createMap( sessionContextManager, managedType, valueType, -1, null );
        return requestMap;
    }

    public static RequestMap createSynchronizedRequestMapClustering( SessionContextManager sessionContextManager,
            SessionIndexManager sessionIndexManager, int managedType, int valueType, int tokenValidTime,
            String cookieName, int clusteringReceiverPort, String clusteringPartnerIp, int clusteringPartnerPort,
            URL clusteringPartnerBaseAddr, int senderInterval, int senderThreadInterval, int senderOnceUnit )
    {
        RequestMap requestMap = null;
        requestMap = createMap( sessionContextManager, managedType, valueType, tokenValidTime, cookieName );
        // Unlike the non-clustering path, every in-memory value type gets the clustering setup,
        // not only TOKEN.
        if ( managedType == SessionContextManager.MANAGED_MAPMEMORY ) {
            ( (SynchronizedRequestMapSelf) requestMap ).initWithClustering( sessionIndexManager,
                    clusteringReceiverPort, clusteringPartnerIp, clusteringPartnerPort, clusteringPartnerBaseAddr,
                    senderInterval, senderThreadInterval, senderOnceUnit );
        }
        return requestMap;
    }

    /**
     * Returns null for a type that matches none of the three constants.
     */
    private static String getAttributeNamebyResourceType( int resourceType ) {
        String attributeName = null;
        if ( SessionContextManager.TOKEN == resourceType ) {
            attributeName = "tmaxsso_tokn";
        }
        else if ( SessionContextManager.SINGLESESSION == resourceType ) {
            attributeName = "tmaxsso_sessinfo";
        }
        else if ( SessionContextManager.LOGOUT_URL == resourceType ) {
            attributeName = "tmaxsso_logout";
        }
        return attributeName;
    }
}
