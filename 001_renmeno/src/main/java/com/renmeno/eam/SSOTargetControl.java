/*
 * Decides whether a request path needs authentication, using path patterns loaded by initACL.
 * Patterns are sorted into three sets: lowercased extensions that are excluded, paths that are
 * excluded, and paths that require authentication. needAuthentication checks them in that order,
 * so an exclusion wins over a required path. authorize walks a path upward one segment at a time
 * until an entry matches. initACL clears all earlier state, so each call replaces the previous
 * pattern list.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class SSOTargetControl
{
    /**
     * Paths that require authentication; TreeSet lookups use ACFile's ordering, so contains
     * depends on it.
     */
    private Set _acl = new TreeSet();
    private Set _deny = new TreeSet();
    /**
     * Extensions without the leading dot, lowercased, taken from patterns of the form '!*.ext'.
     */
    private Set _denyExtension = new TreeSet();
    /**
     * Set by initACL when both path sets are empty; extension exclusions alone do not clear it.
     */
    boolean always = false;

    public void reset()
    {
        _acl.clear();
        _deny.clear();
        _denyExtension.clear();
    }

    public void initACL(List acl)
    {
        reset();
        if(acl != null){
            ACFile acf = null;

            for(Iterator itr = acl.iterator(); itr.hasNext(); ){
                String file = ((String) itr.next()).trim();
                
                // Anything after '?' is dropped, so 'a.jsp?x=1' is loaded as 'a.jsp'.
                if(file.indexOf('?') >= 0) file = file.substring(0, file.indexOf('?'));
                // The pattern must be longer than '!*.' itself: '!*.CSS' stores 'css', while a
                // bare '!*.' falls to the next branch as a path exclusion.
                if(file.length() > 3 && file.startsWith("!*.")){
                    _denyExtension.add(file.substring(3).toLowerCase());
                }
                else if(file.startsWith("!")){
                    _deny.add(new ACFile(file.substring(1)));
                }
                else{
                    acf = new ACFile(file);
                    _acl.add(acf);
                }
            }
        }

        always = _acl.size() == 0 && _deny.size() == 0;

        for(Iterator ir = _acl.iterator(); ir.hasNext(); ){
            ACFile acf = (ACFile) ir.next();
        }
    }

    // returns true if it must be authenticated.
    public boolean needAuthentication(String resource)
    {
        // With no path patterns loaded, every resource needs authentication, and extension
        // exclusions are never consulted.
        if(always)
            return true;

        // The query is stripped the same way as in initACL, so patterns and requests are compared
        // on the path alone.
        if(resource.indexOf('?') >= 0) resource = resource.substring(0, resource.indexOf('?'));
        ACFile target = new ACFile(resource);

        String ext = target.getExt();
        // The extension is lowercased before lookup, so case in the request does not matter.
        if(ext != null && _denyExtension.contains(ext.toLowerCase()))
            return false;
        // Exclusions are tested before the required set, so a path that matches both is not
        // authenticated.
        if(authorize(_deny, target))
            return false;
        return authorize(_acl, target);
    }

    /**
     * Returns true if the path or any parent prefix is in acl. Each step cuts at the last '/'. For
     * '/jsp/org/login/x.jsp' it tries the full path, then '/jsp/org/login', '/jsp/org' and '/jsp'.
     * Once the last '/' is at index 0 or absent, only ACFile.ALL is checked.
     */
    private boolean authorize(Set acl, ACFile file)
    {
        if(acl.contains(file))
            return true;

        int idx = file.file.lastIndexOf('/');
        if(idx <= 0){
            if(acl.contains(ACFile.ALL))
                return true;
            else
                return false;
        }
        else
            return authorize(acl, new ACFile(file.file.substring(0, idx), false));
    }

    /**
     * Demonstration that splits a semicolon-separated pattern string, loads it and prints the
     * decision for sample paths with and without query strings.
     */
    public static void main(String[] args)
    {
        SSOTargetControl control = new SSOTargetControl();

        // The repeated '!*.css' collapses into one entry because the patterns are held in sets.
        String ssoTargets = "/;!/jsp/dispx.jsp;!/jsp/org/login/*;!*.css;!*.js;!*.jpg;!*.css;!*.png;!*.gif";

        List targets = new ArrayList();

        if(null != ssoTargets){
            StringTokenizer tokenizer = new StringTokenizer(ssoTargets, ";");
            while (tokenizer.hasMoreTokens())
                targets.add(tokenizer.nextToken());
        }

        control.initACL(targets);
        System.out.println(ssoTargets);
        
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/Main.jsp")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/Main.jsp?k=abcde")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/org/login/LoginParseEx.jsp")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/org/login/LoginParseEx.jsp?k=abcde")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/dispx.jsp")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/dispx.jsp?k=abcde")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/jsp/org/login/ShowOtherOfficer.jsp?UI=001009905&INTRA=1&EMPCODE=sampleuser01&REGISTPROCESS=no")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/js/LOGINSCRIPT2.JS")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/loginpage/test.jsp")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/loginpage/test.html")+ "]");
        System.out.println("needAuthentication3[" + control.needAuthentication("/loginpage/test.htm")+ "]");
    }    
}
