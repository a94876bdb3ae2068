// Stand-in for the maker's SAML 2.0 library: base of the assertion statements.
package com.renmeno.saml2;

public abstract class Statement extends SAMLEncodable {
}
