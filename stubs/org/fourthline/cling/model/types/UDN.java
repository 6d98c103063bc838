// Stand-in for the Cling UPnP library's UDN (Cling is not served).
package org.fourthline.cling.model.types;

/**
 * Equality here is by object identity, unlike Cling's UDN, which compares the identifier strings.
 */
public class UDN {
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }
}
