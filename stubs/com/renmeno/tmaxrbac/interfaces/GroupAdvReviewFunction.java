// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): review functions. EAMFilter
// only keeps the instance and calls none of them.
package com.renmeno.tmaxrbac.interfaces;

public interface GroupAdvReviewFunction {
}
