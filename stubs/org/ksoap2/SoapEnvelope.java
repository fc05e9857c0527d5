// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is served by no registry): the SOAP
// version constant the client names.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
}
